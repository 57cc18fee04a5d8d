package com.obroren.wtcommon.access;

import com.obroren.dm.access.PermissionType;
import com.obroren.wtcommon.debug.WTLogger;
import com.obroren.wtcommon.debug.WTModule;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Vector;

public abstract class BaseContext implements Context {

    private Vector listeners = new Vector();

    /**
     * Returns the name of the context.
     * 
     * @return Returns name of this context.
     */
    public abstract String getName();

    /**
     * Adds a ContextListener to be notified when context status changes.
     * 
     * @param l
     *            ContextListener who is notified.
     */
    public synchronized void addContextChangeListener(ContextListener l) {
        WTLogger.getLogger(WTModule.ContextControl).debug(
            "Adding AD context change listener: " + l);
        // Listeners are held weakly, so a listener kept alive only by this context will be
        // collected and stop receiving events.
        listeners.add(new WeakReference(l));
    }

    /**
     * Remove all listeners.
     */
    public synchronized void removeAllContextChangeListener() {
        listeners.removeAllElements();
    }

    /**
     * Removes a ContextListener.
     * 
     * @param l the ContextListener.
     */
    public synchronized void removeContextChangeListener(ContextListener l) {
        WTLogger.getLogger(WTModule.ContextControl).debug(
            "Removing AD context change listener: " + l);
        for (Iterator it = listeners.iterator(); it.hasNext();) {
            if (((WeakReference) it.next()).get() == l) it.remove();
        }
    }

    /**
     * Fires the AD context change event
     * 
     * @param evt
     *            ContextEvent object.
     * 
     */
    protected void fireContextChange(ContextEvent evt) {
        WTLogger.getLogger(WTModule.ContextControl).debug(
            "AD Context change event being fired.");
        // Iterates a snapshot, so listeners may add or remove themselves during a notification
        // without a concurrent modification error.
        Vector v = (Vector) listeners.clone();
        for (Iterator it = v.iterator(); it.hasNext();) {
            WeakReference r = (WeakReference) it.next();
            ContextListener l1 = (ContextListener) r.get();
            WTLogger.getLogger(WTModule.ContextControl).debug(
                "Listener = " + l1);
            // skip listeners that have already been garbage collected
            if (l1 != null) {
                l1.contextChanged(evt);
            }
        }
    }

    /**
     * Updates the context data.
     * 
     */
    @Override
    public abstract void updateContext();

    /**
     * Returns a PermissionType, not a UIPermission; callers that cast the result to UIPermission
     * must not rely on this default.
     */
    public Object checkAccess(ContextAwareEntity entity) {
        // default implementation is that nothing is checked
        return PermissionType.FullAccess;
    }
}
