package com.obroren.wtcommon.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obroren.dm.access.PermissionType;
import com.obroren.dm.access.UIPermission;
import com.obroren.dm.access.UserRole;
import com.obroren.stub.SwitchStandIn;
import com.obroren.web.secsan.SecureSANException;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AccessControllerTest {

    /**
     * JUnit makes a new folder for each test, so pages a test rewrites, such as NewSwitch.html and
     * Switch.html below, do not reach other tests.
     */
    @TempDir
    Path data;
    private HttpServer standIn;
    private URL url;

    /**
     * The test's entity is both the thing whose access is checked and a listener. events keeps
     * every ContextEvent delivered to it, in order.
     */
    static class Element implements ContextAwareEntity, ContextListener {
        final String id;
        final List<ContextEvent> events = new ArrayList<>();

        Element(String id) {
            this.id = id;
        }

        public String getEntityID() {
            return id;
        }

        public void contextChanged(ContextEvent event) {
            events.add(event);
        }
    }

    @BeforeEach
    void startStandIn() throws Exception {
        for (File f : new File("stubs/data").listFiles()) {
            Files.copy(f.toPath(), data.resolve(f.getName()));
        }
        standIn = SwitchStandIn.start(0, data.toFile());
        url = new URL("http://127.0.0.1:" + standIn.getAddress().getPort());
        // The registry is static, so a session left behind by an earlier test would change what
        // getContext returns.
        AccessController.removeAllSessions();
    }

    @AfterEach
    void stopStandIn() {
        AccessController.removeAllSessions();
        standIn.stop(0);
    }

    private Map<String, Object> peer(Map<String, Object> session) {
        session.put("PeerUrl", url);
        return session;
    }

    /**
     * Puts the role's number, as a string, in place of the textual userRole. SessionContextTest
     * shows that such a map is read as the 5.1 layout, with AD 0 and switch membership.
     */
    private Map<String, Object> older(UserRole role) throws Exception {
        Map<String, Object> m = peer(SessionContextTest.newerFormat());
        m.put("userRole", String.valueOf(role.getIntValue()));
        return m;
    }

    /**
     * Clears all sessions first, so getContext is the context of this single session. The cast
     * expects checkAccess to return a UIPermission.
     */
    private static PermissionType check(Map<String, Object> sessionInfo, String entity) {
        AccessController.removeAllSessions();
        AccessController.addSession(sessionInfo);
        UIPermission p = (UIPermission) AccessController.getContext().checkAccess(new Element(entity));
        return p.getPermission();
    }

    @Test
    void olderFormatUsesTheBuiltInTableAndAdDefaults() throws Exception {
        // Sessions from older() carry no AD choice of their own. As the test name says, they are
        // judged by the built-in role table and AD defaults.
        assertEquals(PermissionType.ReadOnly, check(older(UserRole.Operator), "Fabric.Topology"));
        assertEquals(PermissionType.FullAccess, check(older(UserRole.Admin), "Zoning.Edit"));
    }

    @Test
    void rbacAwarenessAndOpModeRules() throws Exception {
        Object[][] cases = {
            // Direct takes the last class; read-only op mode raises any access to full
            {UserRole.ZoneAdmin, "Fabric.View", PermissionType.NoAccess},
            {UserRole.Operator, "Fabric.View", PermissionType.FullAccess},
            // Strict keeps what every class allows; read-write needs the write facet
            {UserRole.ZoneAdmin, "Zoning.Edit", PermissionType.NoAccess},
            {UserRole.Operator, "Zoning.Edit", PermissionType.NoAccess},
            // Tolerant joins the classes; read-write needs any facet
            {UserRole.ZoneAdmin, "Zoning.Browse", PermissionType.FullAccess},
            {UserRole.Operator, "Security.Users", PermissionType.NoAccess},
            // write-only op mode
            {UserRole.Operator, "Port.Enable", PermissionType.FullAccess},
            {UserRole.User, "Port.Enable", PermissionType.NoAccess},
            {UserRole.ZoneAdmin, "Port.Enable", PermissionType.NoAccess},
            // no policy entry
            {UserRole.User, "No.Such.Entity", PermissionType.FullAccess},
        };
        for (Object[] c : cases) {
            // The message names the role and the entity, so a failing row of the table can be
            // found.
            assertEquals(c[2], check(older((UserRole) c[0]), (String) c[1]), c[0] + " " + c[1]);
        }
    }

    @Test
    void newerFormatReadsTheMatricesAndNarrowsByAd() throws Exception {
        // AD 0 with switch membership may edit zoning. AD 255 narrows editing to read-only while
        // browsing stays full. The unchanged builder session, in AD3 and not a member, gets no
        // access.
        Map<String, Object> ad0 = peer(SessionContextTest.newerFormat());
        ad0.put("currentADId", 0);
        ad0.put("switchIsMember", true);
        assertEquals(PermissionType.FullAccess, check(ad0, "Zoning.Edit"));

        Map<String, Object> ad255 = peer(SessionContextTest.newerFormat());
        ad255.put("currentADId", 255);
        assertEquals(PermissionType.ReadOnly, check(ad255, "Zoning.Edit"));
        assertEquals(PermissionType.FullAccess, check(ad255, "Zoning.Browse"));
        assertEquals(PermissionType.NoAccess, check(peer(SessionContextTest.newerFormat()), "Zoning.Edit"));
    }

    @Test
    void virtualFabricSessionsAndChassisCommands() throws Exception {
        // The ChassisAccess role decides chassis commands: Unknown gives none, and admin gives
        // full access.
        assertEquals(PermissionType.NoAccess, check(peer(SessionContextTest.vfFormat("Unknown")), "Chassis.Reboot"));
        assertEquals(PermissionType.FullAccess, check(peer(SessionContextTest.vfFormat("admin")), "Chassis.Reboot"));
        AccessController.removeAllSessions();

        AccessController.addSession(peer(SessionContextTest.vfFormat("Unknown")));
        AccessContext context = AccessController.getContext();
        // The session sits in LF 128, which is paired by index with user in
        // userAccessibleLFRoleList, so the starting role is User.
        assertEquals(UserRole.User, context.getSessionContext().getUserRole());
        assertEquals(PermissionType.FullAccess, ((UIPermission) context.checkAccess(new Element("Fabric.View"))).getPermission());
        Element listener = new Element("Fabric.View");
        context.getVFContext().addContextChangeListener(listener);

        // Moving to VF 1, which is paired with admin, is expected to make the role Admin and
        // notify the VF context's listener once, with that context as the source. VF 5 is not in
        // the accessible list and is refused.
        context.getVFContext().changeVFContext(1);
        assertEquals(1, context.getSessionContext().getSelectedVFId());
        assertEquals(UserRole.Admin, context.getSessionContext().getUserRole());
        assertEquals(1, listener.events.size());
        assertSame(context.getVFContext(), listener.events.get(0).getSource());
        assertThrows(SecureSANException.class, () -> context.getVFContext().changeVFContext(5));
    }

    @Test
    void managementModesAndTheEgmLicence() throws Exception {
        AccessController.addSession(peer(SessionContextTest.newerFormat()));
        AccessContext context = AccessController.getContext();
        // With the original pages, the interop entity is Invisible and no EGM licence is reported.
        assertEquals(PermissionType.Invisible, ((UIPermission) context.checkAccess(new Element("Fabric.Interop"))).getPermission());
        assertFalse(((UIPermission) context.checkAccess(new Element("Performance.EndToEnd"))).isEGMLicensePresent());

        Files.writeString(data.resolve("NewSwitch.html"), "McDataFabricMode=1\n");
        Files.writeString(data.resolve("Switch.html"), "isFcsEnabled=true\nisPrimaryFcs=false\nisEGMLicensed=true\n"
            + "licensedFeature=Web Tools,Enhanced Group Management\n");
        // The mode context is expected to re-read the rewritten pages when updated. With the
        // fabric mode flag, a non-primary FCS and the EGM licence written, the four entities below
        // change as listed and the licence flag turns on.
        context.getModeContext().updateContext();
        String[] entities = {"Fabric.Interop", "Switch.Admin", "Port.Enable", "Zoning.Browse"};
        PermissionType[] expected = {PermissionType.FullAccess, PermissionType.ReadOnly, PermissionType.Invisible, PermissionType.FullAccess};
        for (int i = 0; i < entities.length; i++) {
            assertEquals(expected[i], ((UIPermission) context.checkAccess(new Element(entities[i]))).getPermission(), entities[i]);
        }
        assertTrue(((UIPermission) context.checkAccess(new Element("Performance.EndToEnd"))).isEGMLicensePresent());
    }

    @Test
    void sessionBookkeeping() throws Exception {
        AccessController.addSession(older(UserRole.Admin));
        Map<String, Object> other = older(UserRole.User);
        other.put("user", "user");
        other.put("sessionId", 8);
        AccessController.addSession(other);
        // The sessions must still be found after a garbage collection, so the registry is expected
        // to keep both of them reachable.
        System.gc();
        // Sessions are looked up by user name together with the peer URL as a string.
        SessionContext session = AccessController.getSession("user", url.toString());
        assertEquals(8, session.getSessionId());
        assertEquals(2, AccessController.getAllSessions().size());
        AccessController.removeSession(session);
        assertNull(AccessController.getSession("user", url.toString()));
        assertEquals(1, AccessController.getAllSessions().size());
        AccessController.removeAllSessions();
        // With no session left, getContext is expected to return null.
        assertNull(AccessController.getContext());
    }

    @Test
    void registeredEntitiesHearTheirContexts() throws Exception {
        AccessController.addSession(peer(SessionContextTest.newerFormat()));
        AccessContext context = AccessController.getContext();
        Element rbacAware = new Element("Zoning.Edit");
        Element adAware = new Element("AD.Select");
        Element whole = new Element("Fabric.View");
        // Zoning.Edit and AD.Select are registered as entities, while whole listens to the context
        // itself and to its session context.
        context.registerEntity(rbacAware);
        context.registerEntity(adAware);
        context.addContextChangeListener(whole);
        context.getSessionContext().addContextChangeListener(whole);
        Context[] updated = {context.getModeContext(), context.getRBACContext(), context.getADContext(), context.getSessionContext()};
        // Each part is updated once, in this order. The expected events show that a mode update
        // reaches both registered entities, an RBAC update reaches only the RBAC-aware one, an AD
        // update reaches only the AD-aware one, and a session update reaches only its own
        // listener.
        for (Context c : updated) {
            c.updateContext();
        }
        assertEquals(List.of(updated[0], updated[1]), rbacAware.events.stream().map(ContextEvent::getSource).toList());
        assertEquals(List.of(updated[0], updated[2]), adAware.events.stream().map(ContextEvent::getSource).toList());
        context.deregisterEntity(adAware);
        // context.updateContext adds only the context itself to whole's events. rbacAware gets
        // nothing from it, since its third event comes from the RBAC update that follows.
        context.updateContext();
        assertEquals(List.of(updated[3], context), whole.events.stream().map(ContextEvent::getSource).toList());
        context.getRBACContext().updateContext();
        context.getADContext().updateContext();
        assertSame(context.getRBACContext(), rbacAware.events.get(2).getSource());
        // After deregistering, adAware's count stays at 2 even though the AD context was updated
        // again.
        assertEquals(2, adAware.events.size());
    }
}
