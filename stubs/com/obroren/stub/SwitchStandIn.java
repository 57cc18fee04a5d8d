package com.obroren.stub;

import com.obroren.util.PropertiesParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A STAND-IN FOR THE SWITCH. The switch is a device and is not rebuilt here: this plain HTTP
 * server on the loopback address only lets the project's code run against something that
 * answers like it.
 * <ul>
 * <li>POST cal.xml: CAL requests (the shape of com.obroren.da.DataFormatter) answered in the
 * shape com.obroren.da.Parser reads, from an in-memory store of CAL instances: enumerate, keys,
 * enumerate selected, get, set, create, delete, rename, the association opcodes and
 * transactions. Errors: -1 for a bad request or opcode, -2 unknown class, -3 unknown instance,
 * -4 instance exists, -9998 unknown or closed transaction, -9999 a transaction of that type is
 * open (its Id and type, owned and abortable: this stand-in serves one client).</li>
 * <li>GET of any other page: the file of that name in the data folder, the query ignored
 * (Switch.html, NewSwitch.html, ...); 404 when there is none.</li>
 * <li>POST changeVF.html with vfId=N: the session record of Session.txt moved to that virtual
 * fabric, or ErrorMessage when its userAccessibleLFList lacks it.</li>
 * </ul>
 * Transactions: creating an Obroren_Transaction gives a new Id; a request carrying txnId is
 * queued in it and answered with its Obroren_TxnResponse instance (Id, seqNum, status Done);
 * setting the transaction's action to Commit (or Save, which keeps it open) runs the queued
 * requests, Abort drops them. The status turns to Error when a queued request failed.
 * <p>
 * Data folder: cal.txt holds the instances as records of key=value lines separated by blank
 * lines (read with PropertiesParser). In a record, _class names the CAL class and _keys (comma
 * separated) declares the key properties of that class (default Id); a record with nothing else
 * only declares the class. Other lines are properties; name[]=a|b is multi-valued, and a value
 * type:value of a multi-valued property carries a type.
 * <p>
 * Run: java com.obroren.stub.SwitchStandIn port dataFolder (port 0 takes any free port).
 */
public class SwitchStandIn {
    private static final String TXN = "Obroren_Transaction";
    private static final String TXN_RESPONSE = "Obroren_TxnResponse";

    private final File dataDir;
    private final Map<String, List<Map<String, Object>>> store = new LinkedHashMap<>();
    private final Map<String, List<String>> keys = new HashMap<>();
    private final Map<Object, Map<String, List<Object[]>>> associations = new IdentityHashMap<>();
    private final Map<String, Txn> txns = new HashMap<>();
    private int nextTxnId = 1;
    private Properties session;

    private static class Txn {
        List<Element> pending = new ArrayList<>();
        int seqNum;
        boolean open = true;
        String type;
        String status = "Done";
        String text;
    }

    private SwitchStandIn(File dataDir) throws IOException {
        this.dataDir = dataDir;
        File cal = new File(dataDir, "cal.txt");
        if (!cal.isFile()) {
            return;
        }
        try (InputStream in = new FileInputStream(cal)) {
            for (Iterator<Properties> it = new PropertiesParser(in).iterator(); it.hasNext();) {
                Properties p = it.next();
                String clas = (String) p.remove("_class");
                String k = (String) p.remove("_keys");
                List<Map<String, Object>> list = store.computeIfAbsent(clas, c -> new ArrayList<>());
                if (k != null) {
                    keys.put(clas, Arrays.asList(k.split(",")));
                }
                if (!p.isEmpty()) {
                    Map<String, Object> inst = new TreeMap<>();
                    for (String name : p.stringPropertyNames()) {
                        if (name.endsWith("[]")) {
                            List<String[]> values = new ArrayList<>();
                            for (String v : p.getProperty(name).split("\\|")) {
                                int c = v.indexOf(':');
                                values.add(c > 0 ? new String[] {v.substring(0, c), v.substring(c + 1)} : new String[] {null, v});
                            }
                            inst.put(name.substring(0, name.length() - 2), values);
                        } else {
                            inst.put(name, p.getProperty(name));
                        }
                    }
                    list.add(inst);
                }
            }
        }
    }

    /**
     * Starts a stand-in on 127.0.0.1 and that port (0: any free port, see getAddress()) serving
     * that data folder; stop it with stop(0).
     */
    public static HttpServer start(int port, File dataDir) throws IOException {
        SwitchStandIn standIn = new SwitchStandIn(dataDir);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", standIn::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "stubs/data");
        HttpServer server = start(port, dir);
        System.out.println("Switch stand-in on http://127.0.0.1:" + server.getAddress().getPort() + " serving " + dir);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String file = path.substring(path.lastIndexOf('/') + 1);
        int code = 200;
        byte[] body;
        if (file.equals("cal.xml") && exchange.getRequestMethod().equals("POST")) {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                body = answer(request).getBytes(StandardCharsets.UTF_8);
            }
        } else if (file.equals("changeVF.html") && exchange.getRequestMethod().equals("POST")) {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                body = changeVF(request.trim().replaceFirst("^vfId=", "")).getBytes(StandardCharsets.UTF_8);
            }
        } else if (!file.isEmpty() && new File(dataDir, file).isFile()) {
            body = Files.readAllBytes(new File(dataDir, file).toPath());
        } else {
            code = 404;
            body = ("No page " + file).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Moves the session of Session.txt to the virtual fabric when the user may reach it, and
     * answers its key=value lines; otherwise ErrorCode and ErrorMessage.
     */
    private String changeVF(String vfId) throws IOException {
        if (session == null) {
            try (InputStream in = new FileInputStream(new File(dataDir, "Session.txt"))) {
                session = new PropertiesParser(in).iterator().next();
            }
        }
        if (!Arrays.asList(session.getProperty("userAccessibleLFList", "").split(",")).contains(vfId)) {
            return "ErrorCode=-1\nErrorMessage=No access to VF " + vfId + "\n";
        }
        session.setProperty("sessionLFId", vfId);
        StringBuilder out = new StringBuilder();
        for (String key : session.stringPropertyNames()) {
            out.append(key).append('=').append(session.getProperty(key)).append('\n');
        }
        return out.toString();
    }

    private String answer(String request) {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Response>\n");
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            Element root = builder.parse(new InputSource(new StringReader(request))).getDocumentElement();
            String xid = root.getAttribute("txnId");
            List<Element> ops = children(root, "Operation");
            if (!xid.isEmpty()) {
                out.append(operation(root.getAttribute("opcode"), inTransaction(xid, ops)));
            } else {
                for (Element op : ops) {
                    out.append(operation(op.getAttribute("opcode"), execute(op)));
                }
            }
        } catch (Exception e) {
            out.append("<Error code=\"-1\">").append(esc(String.valueOf(e))).append("</Error>\n");
        }
        return out.append("</Response>\n").toString();
    }

    private String inTransaction(String xid, List<Element> ops) {
        Txn t = txns.get(xid);
        boolean queues = ops.stream().anyMatch(op -> !op.getAttribute("class").equals(TXN_RESPONSE));
        if (t == null || (queues && !t.open)) {
            return error(TXN_RESPONSE, map("Id", xid), -9998, "No open transaction " + xid);
        }
        for (Element op : ops) {
            if (!op.getAttribute("class").equals(TXN_RESPONSE)) {
                t.pending.add(op);
                t.seqNum++;
            }
        }
        return txnResponse(xid, t);
    }

    private String execute(Element op) {
        String opcode = op.getAttribute("opcode");
        String clas = op.getAttribute("class");
        Map<String, Object> props = props(op);
        if (clas.equals(TXN)) {
            return transaction(opcode, props);
        }
        if (clas.equals(TXN_RESPONSE)) {
            Txn t = txns.get(str(props.get("Id")));
            return t == null ? error(clas, props, -9998, "No transaction") : txnResponse(str(props.get("Id")), t);
        }
        List<Map<String, Object>> list = store.get(clas);
        if (list == null) {
            return error(clas, props, -2, "No such class: " + clas);
        }
        StringBuilder sb = new StringBuilder();
        switch (opcode) {
            case "EnumerateInstances":
            case "EnumerateInstanceKeys":
                for (Map<String, Object> inst : list) {
                    sb.append(instance(clas, opcode.endsWith("Keys") ? keysOnly(clas, inst) : inst, ""));
                }
                return sb.toString();
            case "EnumerateSelectedInstance":
                for (Map<String, Object> inst : list) {
                    if (props.entrySet().stream().allMatch(e -> Objects.equals(str(e.getValue()), str(inst.get(e.getKey()))))) {
                        sb.append(instance(clas, inst, ""));
                    }
                }
                return sb.toString();
            case "CreateInstance":
                if (find(clas, props) != null) {
                    return error(clas, props, -4, "Instance exists");
                }
                for (String k : keysOf(clas)) {
                    if (props.get(k) == null) {
                        return error(clas, props, -3, "No key " + k);
                    }
                }
                list.add(new TreeMap<>(props));
                return instance(clas, props, "");
            default:
                break;
        }
        Map<String, Object> inst = find(clas, props);
        if (inst == null) {
            return error(clas, props, -3, "No such instance");
        }
        switch (opcode) {
            case "GetInstance":
                return instance(clas, inst, "");
            case "SetInstance":
                inst.putAll(props);
                return instance(clas, inst, "");
            case "DeleteInstance":
                list.remove(inst);
                associations.remove(inst);
                return instance(clas, inst, "");
            case "RenameInstance":
                Map<String, Object> renamed = new TreeMap<>(inst);
                for (Map.Entry<String, Object> e : props.entrySet()) {
                    if (e.getKey().startsWith("cal_new.")) {
                        renamed.put(e.getKey().substring(8), e.getValue());
                    }
                }
                if (find(clas, renamed) != null) {
                    return error(clas, props, -4, "Instance exists");
                }
                inst.putAll(renamed);
                return instance(clas, inst, "");
            case "EnumerateAssociatedInstances":
            case "EnumerateAssociatedInstanceKeys":
            case "CreateAssociatedInstances":
            case "DeleteAssociatedInstances":
                return associate(op, opcode, clas, inst);
            default:
                return error(clas, props, -1, "Unknown opcode " + opcode);
        }
    }

    private String associate(Element op, String opcode, String clas, Map<String, Object> inst) {
        Element a = children(op, "Association").get(0);
        String name = a.getAttribute("name");
        List<Object[]> refs = associations.computeIfAbsent(inst, i -> new HashMap<>())
                .computeIfAbsent(name, n -> new ArrayList<>());
        for (Element i : children(a, "Instance")) {
            String c = i.getAttribute("class");
            Map<String, Object> target = store.containsKey(c) ? find(c, props(i)) : null;
            if (target == null) {
                return error(c, props(i), -3, "No such instance");
            }
            refs.removeIf(r -> r[1] == target);
            if (opcode.equals("CreateAssociatedInstances")) {
                refs.add(new Object[] {c, target});
            }
        }
        StringBuilder sb = new StringBuilder("<Association name=\"" + esc(name) + "\">\n");
        for (Object[] r : refs) {
            String c = (String) r[0];
            if (store.get(c).stream().anyMatch(x -> x == r[1])) {
                Map<String, Object> target = (Map<String, Object>) r[1];
                sb.append(instance(c, opcode.endsWith("Keys") ? keysOnly(c, target) : target, ""));
            }
        }
        return instance(clas, inst, sb.append("</Association>\n").toString());
    }

    private String transaction(String opcode, Map<String, Object> props) {
        if (opcode.equals("CreateInstance")) {
            for (Map.Entry<String, Txn> e : txns.entrySet()) {
                if (e.getValue().open && Objects.equals(e.getValue().type, str(props.get("type")))) {
                    Map<String, Object> m = map("Id", e.getKey());
                    m.put("type", e.getValue().type);
                    m.put("owned", "true");
                    m.put("abortable", "true");
                    return error(TXN, m, -9999, "Transaction " + e.getKey() + " in progress");
                }
            }
            String id = String.valueOf(nextTxnId++);
            Txn t = new Txn();
            t.type = str(props.get("type"));
            txns.put(id, t);
            Map<String, Object> m = new TreeMap<>(props);
            m.put("Id", id);
            return instance(TXN, m, "");
        }
        Txn t = txns.get(str(props.get("Id")));
        if (t == null || !t.open) {
            return error(TXN, props, -9998, "No open transaction " + props.get("Id"));
        }
        if (opcode.equals("SetInstance")) {
            String action = String.valueOf(str(props.get("action")));
            if (!action.equalsIgnoreCase("Abort")) {
                for (Element op : t.pending) {
                    String result = execute(op);
                    if (result.contains("<Error ")) {
                        t.status = "Error";
                        t.text = "Failed: " + op.getAttribute("opcode") + " " + op.getAttribute("class");
                    }
                }
            }
            t.pending.clear();
            t.open = action.equalsIgnoreCase("Save");
        }
        return instance(TXN, props, "");
    }

    private String txnResponse(String xid, Txn t) {
        Map<String, Object> m = map("Id", xid);
        m.put("seqNum", String.valueOf(t.seqNum));
        m.put("status", t.status);
        if (t.text != null) {
            m.put("statusString", t.text);
        }
        return instance(TXN_RESPONSE, m, "");
    }

    private List<String> keysOf(String clas) {
        return keys.getOrDefault(clas, List.of("Id"));
    }

    private Map<String, Object> find(String clas, Map<String, Object> props) {
        for (Map<String, Object> inst : store.get(clas)) {
            if (keysOf(clas).stream().allMatch(k -> props.get(k) != null && Objects.equals(str(props.get(k)), str(inst.get(k))))) {
                return inst;
            }
        }
        return null;
    }

    private Map<String, Object> keysOnly(String clas, Map<String, Object> inst) {
        Map<String, Object> m = new TreeMap<>();
        for (String k : keysOf(clas)) {
            m.put(k, inst.get(k));
        }
        return m;
    }

    private static Map<String, Object> map(String name, Object value) {
        Map<String, Object> m = new TreeMap<>();
        m.put(name, value);
        return m;
    }

    private static Map<String, Object> props(Element e) {
        Map<String, Object> props = new TreeMap<>();
        for (Element p : children(e, "Property")) {
            List<Element> values = children(p, "Value");
            if (values.isEmpty()) {
                props.put(p.getAttribute("name"), p.getTextContent());
            } else {
                List<String[]> list = new ArrayList<>();
                for (Element v : values) {
                    list.add(new String[] {v.hasAttribute("type") ? v.getAttribute("type") : null, v.getTextContent()});
                }
                props.put(p.getAttribute("name"), list);
            }
        }
        return props;
    }

    private static List<Element> children(Element e, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static String str(Object value) {
        if (value instanceof List) {
            StringBuilder sb = new StringBuilder();
            for (Object v : (List<?>) value) {
                String[] tv = (String[]) v;
                sb.append(sb.length() > 0 ? "|" : "").append(tv[0] != null ? tv[0] + ":" : "").append(tv[1]);
            }
            return sb.toString();
        }
        return (String) value;
    }

    private static String operation(String opcode, String instances) {
        return "<Operation opcode=\"" + esc(opcode) + "\">\n" + instances + "</Operation>\n";
    }

    private static String instance(String clas, Map<String, Object> props, String extra) {
        StringBuilder sb = new StringBuilder("<Instance class=\"" + esc(clas) + "\">\n");
        for (Map.Entry<String, Object> e : props.entrySet()) {
            sb.append("<Property name=\"").append(esc(e.getKey())).append("\">");
            if (e.getValue() instanceof List) {
                for (Object v : (List<?>) e.getValue()) {
                    String[] tv = (String[]) v;
                    sb.append(tv[0] != null ? "<Value type=\"" + esc(tv[0]) + "\">" : "<Value>").append(esc(tv[1])).append("</Value>");
                }
            } else {
                sb.append(esc((String) e.getValue()));
            }
            sb.append("</Property>\n");
        }
        return sb.append(extra).append("</Instance>\n").toString();
    }

    private static String error(String clas, Map<String, Object> props, int code, String text) {
        return instance(clas, props, "<Error code=\"" + code + "\">" + esc(text) + "</Error>\n");
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
