package com.obroren.web.secsan;

import com.obroren.util.PropertiesParser;
import com.obroren.web.net.Response;
import com.obroren.wtcommon.access.AccessContext;
import com.obroren.wtcommon.access.AccessController;
import com.obroren.wtcommon.access.SessionContext;
import com.obroren.wtcommon.util.SwitchConstantsIf;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Keeps the secure session with the switches; one per application.
 */
public class SecureSANManager {
    /**
     * The switch page that moves the session to another virtual fabric: a POST of vfId=N answered
     * with the session's key=value lines, or with ErrorMessage when the switch refuses.
     */
    public static final String CHANGE_VF_PAGE = "changeVF.html";

    /**
     * These values become Boolean. Any text other than "true", in any case, gives false.
     */
    private static final List<String> BOOLEAN_KEYS = Arrays.asList("valid", "pfAdmin", "adCapable",
            "trueADEnvironment", "switchIsMember", "vfEnabled", "vfSupported");
    /**
     * These values are parsed as Integer. A value that is not an integer throws
     * NumberFormatException out of changeVFContext.
     */
    private static final List<String> INT_KEYS = Arrays.asList("currentADId", "sessionId", "sessionLFId");
    /**
     * These values are split on commas into a String array. The parts are not trimmed.
     */
    private static final List<String> LIST_KEYS = Arrays.asList("adList", "effectiveADList", "userEffectiveADList",
            "activeLFList", "userAccessibleLFList", "userAccessibleLFRoleList");
    private static final String PEER_URL = "PeerUrl";

    private static SecureSANManager instance;

    private SecureSANManager() {
    }

    /**
     * Created lazily under the class lock, so all callers share one instance.
     */
    public static synchronized SecureSANManager getInstance() {
        if (instance == null) {
            instance = new SecureSANManager();
        }
        return instance;
    }

    /**
     * Asks the switch of the current session to move the session to that virtual fabric and
     * returns the session information of the answer, typed as SessionContext reads it.
     */
    public Map changeVFContext(int vfId) throws SecureSANException {
        AccessContext context = AccessController.getContext();
        if (context == null) {
            throw new SecureSANException("No current session");
        }
        SessionContext session = context.getSessionContext();
        Hashtable headers = new Hashtable();
        new SecSANConnection(this).addADToHeader(headers);
        // The body is the form text vfId=N, sent to the current session's peer.
        Response response = new SecureRequest(CHANGE_VF_PAGE, headers, "vfId=" + vfId)
                .sendWithRetry(session.getSessionPeerString());
        // Reached only after both tries have failed.
        if (response.getException() != null) {
            throw new SecureSANException("Cannot change to VF " + vfId, response.getException());
        }
        // String.valueOf turns null data into the text "null". It holds no '=', so it gives no
        // record and the next check throws.
        Iterator<Properties> records = new PropertiesParser(new ByteArrayInputStream(
                String.valueOf(response.getData()).getBytes(StandardCharsets.UTF_8))).iterator();
        if (!records.hasNext()) {
            throw new SecureSANException("No session information for VF " + vfId);
        }
        Properties record = records.next();
        // Only the first record is read. An ErrorMessage in it means the switch refused.
        if (record.getProperty(SwitchConstantsIf.ERRORMSG) != null) {
            throw new SecureSANException(record.getProperty(SwitchConstantsIf.ERRORMSG));
        }
        Map map = new HashMap();
        for (String key : record.stringPropertyNames()) {
            String value = record.getProperty(key);
            if (BOOLEAN_KEYS.contains(key)) {
                map.put(key, Boolean.valueOf(value));
            } else if (INT_KEYS.contains(key)) {
                map.put(key, Integer.valueOf(value));
            } else if (LIST_KEYS.contains(key)) {
                map.put(key, value.split(","));
            } else {
                map.put(key, value);
            }
        }
        // the session stays with the switch that was asked
        map.put(PEER_URL, session.getSessionPeer());
        return map;
    }
}
