package com.obroren.wtcommon.access;

import com.obroren.da.WTPolicyEntityDao;
import com.obroren.dm.access.WTPolicyEntity;
import com.obroren.wtcommon.debug.WTLogger;
import com.obroren.wtcommon.debug.WTModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Main controller to manage AccessContext instance.
 * 
 */
public final class AccessController {

    /**
     * Weak-keyed, so an entry can vanish once its session key is no longer strongly held
     * elsewhere; SessionList holds strong references to the sessions it contains.
     */
    private static final Map AccessContextMap = Collections
            .synchronizedMap(new WeakHashMap());
    /**
     * Map between login user plus session peer and SessionContext.
     */
    private static final Map SessionMap = Collections
            .synchronizedMap(new HashMap());

    private static final List SessionList = Collections
            .synchronizedList(new ArrayList());

    private static Map PolicyMap = null; 
    
    /**
     * Creates SessionContext based on the given parameter, and adds
     * SessionContext to manage.
     * 
     * @param sessionInfo
     *            session info
     */
    public static void addSession(Map sessionInfo) {
        
        // The policy map is loaded once on first use and never refreshed; this check is not
        // synchronized, so two first callers may both load it.
        if(PolicyMap == null) {
            PolicyMap = new WTPolicyEntityDao().getAllInstancesInMap();
        }
        
        addSession(new SessionContext(sessionInfo));
    }

    /**
     * No duplicated access context is allowed unless login user is different.
     * 
     * Add the given session context to manage if the SessionContext doesn't
     * exist.
     * 
     * @param session
     *            SessionContext object.
     */
    public synchronized static void addSession(SessionContext session) {

        WTLogger.getLogger(WTModule.ContextControl).debug("SessionList before adding session = " + SessionList);
        WTLogger.getLogger(WTModule.ContextControl).debug("SessionMap = " + SessionMap);
        
        // An empty SessionMap means no session is held, so the list is cleared to keep the two
        // in step.
        if (SessionMap.size() == 0) {
            SessionList.clear();
        }
        
        if (session == null) {
   
            WTLogger.getLogger(WTModule.ContextControl).warn("Session is null");
            throw new IllegalArgumentException(
                    "Session context cannot be null" + session);
        }

        SessionContext sc = (SessionContext) SessionMap.get(session
                .getUserName()
                + session.getSessionPeer());
        if (sc != null) {
            // An equal session already held means nothing to rebuild; a different one for the same
            // key replaces the old entry and gets a fresh AccessContext.
            if (sc.equals(session)) {
                return;
            } else {
                SessionList.remove(sc);
            }
        }

        AccessContext ctx = new AccessContext(session);

        WTLogger.getLogger(WTModule.ContextControl).debug("New Access Context = " + ctx);
        
        AccessContextMap.put(session, ctx);
        SessionMap.put(session.getUserName() + session.getSessionPeer(),
                session);
        SessionList.add(session);

        WTLogger.getLogger(WTModule.ContextControl).debug("SessionList after adding session = " + SessionList);
        WTLogger.getLogger(WTModule.ContextControl).debug("SessionMap = " + SessionMap);
    }

    /**
     * Removes the given SessionContext from manager..
     * 
     * @param session
     *            SessionContext.
     */
    public synchronized static void removeSession(SessionContext session) {
        WTLogger.getLogger(WTModule.ContextControl).debug("SessionList before removing session = " + SessionList);
        WTLogger.getLogger(WTModule.ContextControl).debug("SessionMap = " + SessionMap);
        if (session == null) {
            throw new IllegalArgumentException(
                    "Session context cannot null" + session);
        }
        // Membership in SessionList decides whether the session is managed; sessions only in the
        // maps are ignored.
        if (! SessionList.contains(session)) {
            return;
        }

        AccessContextMap.remove(session);
        SessionMap.remove(session.getUserName() + session.getSessionPeer());
        SessionList.remove(session);
        
        WTLogger.getLogger(WTModule.ContextControl).debug("SessionList after removing session = " + SessionList);
        WTLogger.getLogger(WTModule.ContextControl).debug("SessionMap = " + SessionMap);
        
    }

    /**
     * Gets SessionContext based on the login user and session peer.
     * 
     * @param loginUser
     *            login user name.
     * 
     * @param sessionPeer
     *            session peer string.
     */
    public synchronized static SessionContext getSession(String loginUser,
            String sessionPeer) {
        return (SessionContext) SessionMap.get(loginUser + sessionPeer);
    }

    /**
     * Removes all SessionContext managed by this manager.
     */
    public synchronized static void removeAllSessions() {
        AccessContextMap.clear();
        SessionMap.clear();
        SessionList.clear();
    }

    /**
     * Gets all SessionContexts.
     */
    public synchronized static List getAllSessions() {
        return new ArrayList(SessionList);
    }

    /**
     * Gets the corresponding AccessContext.
     * 
     * @param session
     *            SessionContext key for AccessContext.
     * 
     * @return AccessContext
     */
    public static AccessContext getContext(SessionContext session) {
        
        // Registers the session as a side effect, so asking for a context also adds it to
        // management; a null session throws here.
        addSession(session);                
        
        return (AccessContext) AccessContextMap.get(session);
    }

    /**
     * Gets the corresponding AccessContext.
     * 
     * @return AccessContext
     */
    public synchronized static AccessContext getContext() {

        WTLogger.getLogger(WTModule.ContextControl).debug("SessionList = " + SessionList);
        WTLogger.getLogger(WTModule.ContextControl).debug("AccessContextMap=" + AccessContextMap);
        
        // With several sessions, the first one in insertion order is used.
        if(SessionList.size() == 0) {
            return null;
        }
        
        SessionContext sc = (SessionContext) SessionList.get(0);

        if(sc == null) {
            return null;
        }
        
        AccessContext ac = (AccessContext) AccessContextMap.get(sc);

        if(ac != null) {
            WTLogger.getLogger(WTModule.ContextControl).debug("AccessContext=" + ac);
            return ac;
        } else {
            Set keys = AccessContextMap.keySet();
            // Fallback for a map lookup miss: only when exactly one context exists and its key
            // equals the first session is that context returned.
            if (AccessContextMap.size() == 1) {
                Iterator i = keys.iterator();
                while (i.hasNext()) {
                    SessionContext context = (SessionContext) i.next();
                    if (context.equals(sc)) {
                        Collection c = AccessContextMap.values();
                        Iterator valueIterator = c.iterator();
                        ac = (AccessContext) valueIterator.next();
                    } else {
                        return null;
                    }
                }
            }
        }
        
        
        WTLogger.getLogger(WTModule.ContextControl).debug("AccessContext=" + ac);
        return ac;
    }
    
    public static WTPolicyEntity getPolicyEntity(String entityID) {
        // Null until the first addSession(Map) call; calling before that throws a
        // NullPointerException.
        return (WTPolicyEntity) PolicyMap.get(entityID);
    }
}
