/*
 * Runs DAOs from DaoFactory, and the RBAC, AD and mode-matrix DAOs, against an HTTP server that
 * SwitchStandIn starts from the files in stubs/data. The server, its URL and the session are
 * static: they are created once before all tests and the server is stopped after them. The session
 * is built from the map that SessionContextTest.newerFormat returns, with PeerUrl pointing at the
 * server. Every test talks to the same server, so state one test changes, such as admin's
 * description or an open transaction, stays there for the tests that run later.
 */
package com.obroren.da;

import static org.junit.jupiter.api.Assertions.*;

import com.obroren.dm.access.ADMatrix;
import com.obroren.dm.access.EMMode;
import com.obroren.dm.access.ModeMatrix;
import com.obroren.dm.access.PermissionType;
import com.obroren.dm.access.RBACClassType;
import com.obroren.dm.access.RBACMatrix;
import com.obroren.dm.access.UserRole;
import com.obroren.stub.SwitchStandIn;
import com.obroren.transport.Property;
import com.obroren.wtcommon.access.SessionContext;
import com.obroren.wtcommon.access.SessionContextTest;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The DAOs that talk to the switch, against the switch stand-in on a free loopback port.
 */
class SwitchDaoTest {
    private static HttpServer standIn;
    private static String url;
    private static SessionContext session;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Port 0 lets the system choose a free port; the port actually bound is read back on the
        // next line.
        standIn = SwitchStandIn.start(0, new File("stubs/data"));
        url = "http://127.0.0.1:" + standIn.getAddress().getPort();
        // Points the session at this server through the PeerUrl entry.
        Map<String, Object> m = SessionContextTest.newerFormat();
        m.put("PeerUrl", new URL(url));
        session = new SessionContext(m);
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop(0);
    }

    private static DAO dao() {
        // Each call asks the factory singleton for a DAO over a new UrlDataSource for the shared
        // server.
        return DaoFactory.getInstance().getDao(session, new UrlDataSource(url));
    }

    /**
     * With a null description only the key property is set, so the DTO can serve as a lookup or
     * delete key.
     */
    private static DTO account(String name, String description) {
        DTO dto = new DtoImpl("Obroren_Account", new HashMap());
        dto.addProperty(new Property("name", name));
        if (description != null) {
            dto.addProperty(new Property("description", description));
        }
        return dto;
    }

    @Test
    void runsInstanceAndAssociationOperations() throws Exception {
        DAO dao = dao();
        // The data files start with two accounts.
        assertEquals(2, dao.getAllInstances("Obroren_Account").size());
        assertEquals("Administrator", dao.getObject(account("admin", null)).getPropertyStringValue("description"));
        dao.setObject(account("admin", "Changed"));
        assertEquals("Changed", dao.getObject(account("admin", null)).getPropertyStringValue("description"));
        // Creating guest raises the count to three, and deleting it brings the count back to two.
        dao.createObject(account("guest", "Guest"));
        assertEquals(3, dao.getAllInstances("Obroren_Account").size());
        dao.deleteObject(account("guest", null));
        assertEquals(2, dao.getAllInstances("Obroren_Account").size());
        // Reading a deleted instance fails with OperationException.
        assertThrows(OperationException.class, () -> dao.getObject(account("guest", null)));
        assertThrows(DataException.class, () -> dao.getAllInstances("Obroren_Unknown"));

        DTO zoning = new DtoImpl("Obroren_RBAC", new HashMap());
        zoning.addProperty(new Property("Class", "RBAC_Zoning"));
        // Only Class is sent, yet the instance read back at 263 has four acl values, which the
        // server filled in.
        dao.createAssociatedInstances(account("admin", null), "Obroren_RBAC", List.of(zoning));
        List assoc = new ArrayList(dao.getAllAssociatedInstances(account("admin", null), "Obroren_RBAC"));
        assertEquals(1, assoc.size());
        assertEquals("RBAC_Zoning", ((DTO) assoc.get(0)).getPropertyStringValue("Class"));
        assertEquals(4, ((DTO) assoc.get(0)).getProperty("acl").getValues().size());
        // After the delete, the association list is empty again.
        dao.deleteAssociatedInstances(account("admin", null), "Obroren_RBAC", List.of(zoning));
        assertTrue(dao.getAllAssociatedInstances(account("admin", null), "Obroren_RBAC").isEmpty());
    }

    @Test
    void commitsATransaction() throws Exception {
        DAO dao = dao();
        // startTransaction returns the id that the later transaction calls take.
        String xid = dao.startTransaction(TransactionType.AD_TXN);
        assertEquals("Done", dao.setObjectTransaction(xid, account("user", "In transaction")).getStatus());
        // Until the commit, a plain read still sees the old description, Operator.
        assertEquals("Operator", dao.getObject(account("user", null)).getPropertyStringValue("description"));
        dao.commitTransaction(TransactionType.AD_TXN, xid);
        assertEquals("In transaction", dao.getObject(account("user", null)).getPropertyStringValue("description"));
        // Once committed, the id is stale and any further use of it fails.
        assertThrows(StaleTransactionException.class, () -> dao.setObjectTransaction(xid, account("user", "x")));
    }

    @Test
    void startingBesideAnOpenTransactionAbortsItOrNamesIt() throws Exception {
        DAO dao = dao();
        String first = dao.startTransaction(TransactionType.AD_TXN);
        // A callback that returns true lets the second start succeed with a new id, and the first
        // id becomes stale.
        String second = dao.startTransaction(TransactionType.AD_TXN, e -> true);
        assertNotEquals(first, second);
        assertThrows(StaleTransactionException.class, () -> dao.setObjectTransaction(first, account("user", "x")));
        // Without a callback, the open transaction blocks the start, and the exception names its
        // id.
        TransactionInProgressException busy = assertThrows(TransactionInProgressException.class,
                () -> dao.startTransaction(TransactionType.AD_TXN));
        assertEquals(second, busy.getTransactionId());
        // Aborting leaves no transaction open on the shared server for later tests.
        dao.abortTransaction(TransactionType.AD_TXN, second);
    }

    @Test
    void readsTheRbacAndAdMatrices() throws Exception {
        // The matrix read from the server must pass RBACMatrix.validate before any role queries
        // are made.
        RBACMatrix rbac = new RBACMatrixDao(session, new UrlDataSource(url)).getRBACMatrix();
        assertTrue(RBACMatrix.validate(rbac));
        RBACClassType zoning = RBACClassType.getType("RBAC_Zoning");
        assertEquals(PermissionType.FullAccess, rbac.query(zoning, UserRole.ZoneAdmin));
        assertEquals(PermissionType.ReadOnly, rbac.query(zoning, UserRole.User));
        assertEquals(PermissionType.NoAccess, rbac.query(RBACClassType.getType("RBAC_Security"), UserRole.User));

        ADMatrix ad = new ADMatrixDao(session, new UrlDataSource(url)).getADMatrix();
        // The AD matrix answers by class, AD number and flag; 0 and 255 have entries of their own,
        // and 7 falls into the remaining range.
        assertEquals(PermissionType.FullAccess, ad.query(zoning, 0, true));
        assertEquals(PermissionType.ReadOnly, ad.query(zoning, 255, true));
        assertEquals(PermissionType.NoAccess, ad.query(zoning, 7, true));
        assertEquals(PermissionType.ReadOnly, ad.query(zoning, 0, false));
        assertEquals(PermissionType.FullAccess, ad.query(RBACClassType.getType("RBAC_Fabric"), 0, false));
        assertTrue(ad.toString().contains("RBAC_Fabric"));
        // RBAC_FICON is absent from the text, while RBAC_Fabric is present.
        assertFalse(ad.toString().contains("RBAC_FICON"), ad.toString());
    }

    private static ModeMatrix modes(String switchUrl) {
        ModeMatrix modes = new ModeMatrix();
        // loadModeStatuses fills the matrix it is given from the server's pages; this helper
        // returns that matrix.
        new ModeMatrixDao(session, new UrlDataSource(switchUrl)).loadModeStatuses(modes);
        return modes;
    }

    @Test
    void readsModeStatusesFromThePages(@TempDir Path dir) throws Exception {
        ModeMatrix modes = modes(url);
        // With the default data, WTWithoutEGMLicense is the only mode that is on.
        assertEquals(List.of(EMMode.WTWithoutEGMLicense), modes.getOnModes());

        // A second server serves only these two pages from the temp directory, and the assertions
        // from 332 on follow from their values.
        Files.writeString(dir.resolve("NewSwitch.html"), "McDataFabricMode=13\n");
        Files.writeString(dir.resolve("Switch.html"), "isFcsEnabled=true\nisPrimaryFcs=false\nisEGMLicensed=true\n"
                + "licensedFeature=Zoning,Enhanced Group Management\n");
        HttpServer other = SwitchStandIn.start(0, dir.toFile());
        String otherUrl = "http://127.0.0.1:" + other.getAddress().getPort();
        // The finally block stops the second server even if loading fails.
        try {
            modes = modes(otherUrl);
        } finally {
            other.stop(0);
        }
        assertFalse(modes.isModeOn(EMMode.McDATAFabric));
        assertTrue(modes.isModeOn(EMMode.McDATAOpenFabric));
        assertTrue(modes.isModeOn(EMMode.OpenFabric));
        assertTrue(modes.isModeOn(EMMode.NonPrimaryFCS));
        // With isEGMLicensed=true, WTWithoutEGMLicense is off.
        assertFalse(modes.isModeOn(EMMode.WTWithoutEGMLicense));

        // The second server is already stopped, so this load reaches no pages; it returns a matrix
        // with no modes on and lets no exception escape.
        assertTrue(modes(otherUrl).getOnModes().isEmpty());
    }
}
