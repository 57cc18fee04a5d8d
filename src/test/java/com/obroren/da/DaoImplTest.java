/*
 * Tests how DaoImpl turns requests into XML text and how it turns XML responses into DTOs or
 * exceptions, with no live peer. Formatting is checked by comparing formatRequest and
 * formatRequests output against literal XML. For reads, answer writes a Response document into the
 * JUnit temp directory and registers it with the static DaoImpl.setFakeResponse, so the next DAO
 * call reads that file as its response. Each answer must therefore come before the call it feeds.
 * Because that setting is static, noFakeResponse clears it after every test.
 */
package com.obroren.da;

import static org.junit.jupiter.api.Assertions.*;

import com.obroren.transport.Property;
import com.obroren.transport.ValueMap;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DaoImpl over FileTransport: the requests it writes, and the responses it reads from fake
 * response files.
 */
class DaoImplTest {
    /**
     * XML declaration, with its trailing newline, that begins every formatted request and every
     * answer file.
     */
    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

    /**
     * JUnit makes a fresh directory for each test and deletes it afterwards, so answer files never
     * outlive their test.
     */
    @TempDir
    Path dir;

    /**
     * Built over an anonymous DataSource with no overrides; the tests below use it only through
     * formatting or a registered answer file.
     */
    private final DaoImpl dao = new DaoImpl(null, new FileTransport(new DataSource() {}, null));

    @AfterEach
    void noFakeResponse() {
        // The registered file is static, so it outlives this test instance; without this, the next
        // test would read an old answer.
        DaoImpl.setFakeResponse((File) null);
    }

    private void answer(String operations) throws Exception {
        // createTempFile picks a unique name on each call, so several answers in one test never
        // clash.
        Path f = Files.createTempFile(dir, "response", ".xml");
        // Wraps the operations in a single Response element, e.g. answer("<Error
        // code=\"-1\">busy</Error>\n") gives HEAD + "<Response>\n<Error
        // code=\"-1\">busy</Error>\n</Response>\n".
        Files.writeString(f, HEAD + "<Response>\n" + operations + "</Response>\n");
        DaoImpl.setFakeResponse(f.toFile());
    }

    private static DTO dto(String clas, String name, Object value) {
        DTO dto = new DtoImpl(clas, new HashMap());
        dto.addProperty(new Property(name, value));
        return dto;
    }

    /**
     * Argument order depends on the opcode, e.g. RENAME_INSTANCE takes the DTO and then a map of
     * new key values.
     */
    private static DaoRequest request(OpCode opcode, Object... args) {
        return new DaoRequest(opcode, args);
    }

    private static String instance(String clas, String body) {
        return "<Instance class=\"" + clas + "\">" + body + "</Instance>";
    }

    private static String prop(String name, String value) {
        return "<Property name=\"" + name + "\">" + value + "</Property>";
    }

    /**
     * A GetInstance operation holding an Obroren_TxnResponse with Id 12, seqNum 3 and the given
     * status; the tests pass "Done" and "Error".
     */
    private static String txnResponse(String status) {
        return "<Operation opcode=\"GetInstance\">" + instance("Obroren_TxnResponse", prop("Id", "12")
                + prop("seqNum", "3") + prop("status", status)) + "</Operation>\n";
    }

    @Test
    void formatsRequests() throws Exception {
        // The value "a<b" checks escaping: it must come out as a&lt;b.
        DaoRequest get = request(OpCode.GET_INSTANCE, dto("Obroren_Account", "name", "a<b"));
        String getXml = HEAD + "<Request opcode=\"GetInstance\">\n<Operation opcode=\"GetInstance\" "
                + "class=\"Obroren_Account\">\n<Property name=\"name\">a&lt;b</Property>\n</Operation>\n</Request>\n";
        assertEquals(getXml, dao.formatRequest(true, null, get));
        // One request given to formatRequests yields the same text as formatRequest, with no Multi
        // wrapper.
        assertEquals(getXml, dao.formatRequests(null, List.of(get)));

        HashMap newName = new HashMap();
        newName.put("name", "root");
        String rename = dao.formatRequest(true, null, request(OpCode.RENAME_INSTANCE, dto("Obroren_Account", "name",
                "admin"), newName));
        assertTrue(rename.contains("<Operation opcode=\"RenameInstance\" class=\"Obroren_Account\">"), rename);
        // New key values are written as properties whose names carry the prefix cal_new., here
        // cal_new.name.
        assertTrue(rename.contains("<Property name=\"cal_new.name\">root</Property>"), rename);

        // A plain class-name argument in place of a DTO gives an Operation that has a class
        // attribute and no properties.
        assertEquals(HEAD + "<Request opcode=\"EnumerateInstances\">\n<Operation opcode=\"EnumerateInstances\" "
                + "class=\"Obroren_RBAC\">\n</Operation>\n</Request>\n",
                dao.formatRequest(true, null, request(OpCode.ENUMERATE_INSTANCES, "Obroren_RBAC")));

        // A ValueMap with a null type is written as a bare Value element; one with a type adds a
        // type attribute, as the next assertion shows.
        List acl = List.of(new ValueMap(null, "admin,v,m"), new ValueMap("AD0", "V"));
        String assoc = dao.formatRequest(true, null, request(OpCode.CREATE_ASSOCIATED_INSTANCES,
                dto("Obroren_Account", "name", "admin"), "Obroren_RBAC", List.of(dto("Obroren_RBAC", "acl", acl))));
        assertTrue(assoc.contains("<Association name=\"Obroren_RBAC\">\n<Instance class=\"Obroren_RBAC\">\n"
                + "<Property name=\"acl\"><Value>admin,v,m</Value><Value type=\"AD0\">V</Value></Property>\n"
                + "</Instance>\n</Association>\n</Operation>\n"), assoc);
        // A null instance list is rejected while formatting, before any response is read.
        assertThrows(NullArgumentException.class, () -> dao.formatRequest(true, null,
                request(OpCode.DELETE_ASSOCIATED_INSTANCES, dto("Obroren_Account", "name", "admin"), "X", null)));
        // No answer file is registered in this test, yet an unregistered class name fails with
        // DataException.
        assertThrows(DataException.class, () -> dao.getAllInstances("Obroren_Unknown"));

        // A non-null txnId becomes a txnId attribute on the Request element.
        assertTrue(dao.formatRequest(true, "7", get).startsWith(HEAD + "<Request opcode=\"GetInstance\" txnId=\"7\">"));

        // With two requests, a single Multi Request holds both operations in the given order.
        String multi = dao.formatRequests("7", List.of(get, request(OpCode.ENUMERATE_INSTANCE_KEYS, "Obroren_RBAC")));
        assertTrue(multi.startsWith(HEAD + "<Request opcode=\"Multi\" txnId=\"7\">\n<Operation opcode=\"GetInstance\""),
                multi);
        assertTrue(multi.endsWith("<Operation opcode=\"EnumerateInstanceKeys\" class=\"Obroren_RBAC\">\n"
                + "</Operation>\n</Request>\n"), multi);
        // Splitting on "<Request" and subtracting one counts its occurrences, which must be
        // exactly one.
        assertEquals(1, multi.split("<Request").length - 1);
    }

    @Test
    void readsInstancesAssociationsAndWarnings() throws Exception {
        // The first instance has a two-valued acl property; the second carries an Error marked
        // warning="true".
        answer("<Operation opcode=\"EnumerateInstances\">\n"
                + instance("Obroren_RBAC", prop("Class", "RBAC_Zoning")
                        + prop("acl", "<Value>admin,v,m</Value><Value type=\"t\">user,v</Value>"))
                + instance("Obroren_RBAC", prop("Class", "RBAC_FICON") + "<Error code=\"5\" warning=\"true\">part</Error>")
                + "</Operation>\n");
        // Copied into a list so the instances can be indexed; their order follows the response.
        List dtos = new ArrayList(dao.getAllInstances("Obroren_RBAC"));
        assertEquals(2, dtos.size());
        DTO zoning = (DTO) dtos.get(0);
        assertEquals("RBAC_Zoning", zoning.getPropertyStringValue("Class"));
        List values = zoning.getProperty("acl").getValues();
        assertEquals(List.of(new ValueMap(null, "admin,v,m"), new ValueMap("t", "user,v")), values);
        DTO ficon = (DTO) dtos.get(1);
        // The warning does not throw. It becomes a Warning property on its own instance, with text
        // that contains code 5, while the other instance gets no such property.
        assertTrue(ficon.getProperty("Warning").getStringValue().contains("5"), ficon.toString());
        assertNull(zoning.getProperty("Warning"));

        // The associated instance sits inside an Association element within the owning instance;
        // getAllAssociatedInstances returns only the nested ones.
        answer("<Operation opcode=\"EnumerateAssociatedInstances\">\n" + instance("Obroren_Account", prop("name",
                "admin") + "<Association name=\"Obroren_RBAC\">" + instance("Obroren_RBAC", prop("Class", "RBAC_HA"))
                + "</Association>") + "</Operation>\n");
        Collection assoc = dao.getAllAssociatedInstances(dto("Obroren_Account", "name", "admin"), "Obroren_RBAC");
        // This comparison depends on DTO equality: a DTO of class Obroren_RBAC with the single
        // property Class=RBAC_HA.
        assertEquals(List.of(dto("Obroren_RBAC", "Class", "RBAC_HA")), new ArrayList(assoc));
    }

    @Test
    void turnsErrorsIntoExceptions() throws Exception {
        // With no file registered, the read fails with NullDataException.
        DaoImpl.setFakeResponse((File) null);
        assertThrows(NullDataException.class, () -> dao.getAllInstances("Obroren_RBAC"));

        answer("<Error code=\"-1\">busy</Error>\n");
        // Comparing getClass exactly means that a subclass of DataException thrown for a top-level
        // Error would fail this check.
        assertEquals(DataException.class, assertThrows(DaoException.class,
                () -> dao.getAllInstances("Obroren_RBAC")).getClass());

        // Code -9999 on an Obroren_Transaction instance maps to TransactionInProgressException,
        // which carries that instance's Id, type, owned and abortable values (9, AD, true, false).
        answer("<Operation opcode=\"CreateInstance\">" + instance("Obroren_Transaction", prop("Id", "9")
                + prop("type", "AD") + prop("owned", "true") + prop("abortable", "false")
                + "<Error code=\"-9999\">in progress</Error>") + "</Operation>\n");
        TransactionInProgressException busy = assertThrows(TransactionInProgressException.class,
                () -> dao.startTransaction(TransactionType.AD_TXN, e -> true));
        assertEquals(TransactionType.AD_TXN, busy.getType());
        assertEquals("9", busy.getTransactionId());
        assertTrue(busy.isOwned());
        assertFalse(busy.isAbortable());

        DTO acct = dto("Obroren_Account", "name", "admin");
        // Code -9998 maps to StaleTransactionException.
        answer("<Operation opcode=\"GetInstance\">" + instance("Obroren_Account", prop("Id", "9")
                + "<Error code=\"-9998\">stale</Error>") + "</Operation>\n");
        assertThrows(StaleTransactionException.class, () -> dao.getObject(acct));

        // A PropertyError element becomes a PropertyException whose message contains the element's
        // text.
        answer("<Operation opcode=\"SetInstance\">" + instance("Obroren_Account", prop("name", "admin")
                + "<PropertyError name=\"role\">bad role</PropertyError>") + "</Operation>\n");
        assertTrue(assertThrows(PropertyException.class, () -> dao.setObject(acct)).getMessage().contains("bad role"));

        String failed = "<Operation opcode=\"GetInstance\">" + instance("Obroren_Account",
                "<Error code=\"-3\">no such</Error>") + "</Operation>\n";
        // Two failed operations that answer two requests give a DaoMultiException.
        answer(failed + failed);
        DaoRequest get = request(OpCode.GET_INSTANCE, acct);
        assertThrows(DaoMultiException.class, () -> dao.sendRequests(List.of(get, get)));
    }

    @Test
    void waitsForTransactions() throws Exception {
        List requests = List.of(request(OpCode.SET_INSTANCE, dto("Obroren_Account", "name", "admin")));
        answer(txnResponse("Done"));
        // A Done status lets doTransaction return normally; an Error status makes it throw
        // TransactionException.
        dao.doTransaction(TransactionType.AD_TXN, requests, TransactionAction.COMMIT);

        answer(txnResponse("Error"));
        assertThrows(TransactionException.class,
                () -> dao.doTransaction(TransactionType.AD_TXN, requests, TransactionAction.COMMIT));
    }
}
