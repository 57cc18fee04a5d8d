package com.obroren.web.secsan;

import com.obroren.wtcommon.access.AccessContext;
import com.obroren.wtcommon.access.AccessController;
import com.obroren.wtcommon.access.SessionContext;

import java.util.Hashtable;

/**
 * Adds the secure session's information to the headers of a request to the switch.
 */
public class SecSANConnection {
    /**
     * The header naming the admin domain a request works in.
     */
    public static final String AD_HEADER = "ADId";

    private SecureSANManager manager;

    public SecSANConnection(SecureSANManager manager) {
        this.manager = manager;
    }

    /**
     * Puts the selected AD id of the current session, when there is one, under AD_HEADER.
     */
    public void addADToHeader(Hashtable headers) {
        // Without a current session the headers are left as they are.
        SessionContext session = getCurrentSession();
        if (session != null) {
            // Replaces any ADId value already in the headers.
            headers.put(AD_HEADER, String.valueOf(session.getSelectedADId()));
        }
    }

    private SessionContext getCurrentSession() {
        // With no current context there is no session.
        AccessContext context = AccessController.getContext();
        return context == null ? null : context.getSessionContext();
    }
}
