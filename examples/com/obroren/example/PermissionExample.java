/*
 * Fills a session map with fixed attributes (user, role, current and home AD, AD lists, a peer
 * URL), registers it with AccessController, then asks the returned AccessContext about four entity
 * IDs and prints each answer. The session is added before the context is fetched.
 */
package com.obroren.example;

import com.obroren.wtcommon.access.AccessContext;
import com.obroren.wtcommon.access.AccessController;
import com.obroren.wtcommon.access.ContextAwareEntity;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Example: opens a newer-format session with the switch at the URL given (the switch stand-in,
 * see the README) and prints the permission of a few UI elements of the policy file.
 */
public class PermissionExample {

    public static void main(String[] args) throws Exception {
        Map<String, Object> session = new HashMap<String, Object>();
        session.put("valid", Boolean.TRUE);
        session.put("user", "admin");
        session.put("userRole", "admin");
        session.put("currentAD", "AD255");
        // The same AD appears in two forms: its name under "currentAD" and its number under
        // "currentADId".
        session.put("currentADId", 255);
        session.put("pfAdmin", Boolean.TRUE);
        session.put("adCapable", Boolean.TRUE);
        session.put("trueADEnvironment", Boolean.TRUE);
        session.put("switchIsMember", Boolean.FALSE);
        session.put("homeAD", "AD0");
        session.put("adList", new String[] {"AD0", "AD255"});
        session.put("effectiveADList", new String[] {"AD0", "AD255"});
        session.put("userEffectiveADList", new String[] {"AD255"});
        session.put("sessionId", 1);
        // The first argument, when given, sets the URL; a malformed one makes the URL constructor
        // throw MalformedURLException, which main passes on.
        session.put("PeerUrl", new URL(args.length > 0 ? args[0] : "http://127.0.0.1:8080"));

        AccessController.addSession(session);
        AccessContext context = AccessController.getContext();
        String[] entities = {"Zoning.Edit", "Zoning.Browse", "Fabric.Interop", "Performance.EndToEnd"};
        for (final String id : entities) {
            // An anonymous entity whose only method returns the loop's id; id is final so the
            // anonymous class can capture it.
            ContextAwareEntity entity = new ContextAwareEntity() {
                public String getEntityID() {
                    return id;
                }
            };
            // Prints, for example, "Zoning.Edit: " followed by the string form of what checkAccess
            // returns.
            System.out.println(id + ": " + context.checkAccess(entity));
        }
    }
}
