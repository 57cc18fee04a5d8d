/*
 * Loads a mode matrix from the session peer when constructed and answers questions about mode
 * states, EGM licensing and per-entity mode permissions. updateContext refreshes the mode statuses
 * in the same matrix and then notifies weakly held listeners. checkAccess hands the entity to the
 * inner ModeAssessor, which walks every mode in the matrix and folds each mode's permission into
 * one UIPermission. The matrix must be loaded, which the constructor does through initialize,
 * before any query or assessment runs.
 */
package com.obroren.wtcommon.access;

import com.obroren.da.ModeMatrixDao;
import com.obroren.da.UrlDataSource;
import com.obroren.dm.access.EMMode;
import com.obroren.dm.access.ModeAwareType;
import com.obroren.dm.access.ModeMatrix;
import com.obroren.dm.access.PermissionType;
import com.obroren.dm.access.UIPermission;
import com.obroren.dm.access.UserRole;
import com.obroren.wtcommon.debug.WTLogger;
import com.obroren.wtcommon.debug.WTModule;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ModeContext implements Context {

    private static final String Mode_CONTEXT = "Mode Context";
    private static final String Mode_CONTEXT_PREFIX = "<Mode Context> ";
    private WTLogger logger = WTLogger.getLogger(WTModule.ContextControl);

    private ModeMatrix modeMatrix;
    private SessionContext sessionContext;
    /**
     * Listeners are held only through weak references, so registering here does not keep an entity
     * alive; cleared references stay in the vector and are skipped when firing.
     */
    private Vector<WeakReference<ContextListener>> listeners = new Vector<>();
    private String debugEntityId;
    private ModeAssessor assessor = new ModeAssessor();

    public ModeContext(SessionContext sessionContext) {
        // A session is required because both the matrix load and the status refresh build their
        // data source from its peer string.
        if (sessionContext == null) {
            throw new IllegalArgumentException("Invaild session context:" +  sessionContext);
        }
        this.sessionContext = sessionContext;
        initialize();
    }

    /**
     * Returns the name of this context.
     * 
     * @return Returns name of this context.
     */
    public String getName() {
        return Mode_CONTEXT;
    }

    /**
     * Gets mode permission.
     * 
     * @param mode
     *            mode type.
     * @param entity
     *            entity id
     * @return permission
     */
    public PermissionType getModePermission(EMMode.Type mode, String entity) {
        return modeMatrix.query(mode, entity);
    }

    public ModeMatrix getModeMatrix() {
        return modeMatrix;
    }

    /**
     * Adds a ContextListener.
     */
    public synchronized void addContextChangeListener(ContextListener l) {
        listeners.add(new WeakReference(l));
    }

    /**
     * Removes all added listeners.
     */
    public synchronized void removeAllContextChangeListener() {
        listeners.removeAllElements();
    }

    /**
     * Removes a ContextListener.
     */
    public synchronized void removeContextChangeListener(ContextListener l) {
        // Compares by identity, and removes every entry pointing at the listener, including
        // duplicates added more than once.
        listeners.removeIf(r -> r.get() == l);
    }

    public Object checkAccess(ContextAwareEntity entity) {
        // The role argument is null because ModeAssessor never reads it.
        return assessor.assess(entity, null, this);
    }

    public boolean isModeAware(ContextAwareEntity entity) {
        return modeMatrix.isModeAware(entity.getEntityID());
    }

    public boolean isEGMLicenseAware(ContextAwareEntity entity) {
        return modeMatrix.isEGMLicenseAware(entity.getEntityID());
    }

    public boolean isModeOn(EMMode.Type mode) {
        return modeMatrix.isModeOn(mode);
    }
    
    public boolean isEGMLicenseAvailable() {
        // Inverted check: the license counts as available exactly when the without-license mode is
        // off.
        return ! modeMatrix.isModeOn(EMMode.Type.WTWithoutEGMLicense);
    }
    
    public void setModeOn(EMMode.Type mode, boolean isOn) {
        modeMatrix.updateModeStatus(mode, isOn);
    }
    
    public boolean isInteropEnabled() {
        // True when at least one of the three fabric modes is on.
        return isModeOn(EMMode.McDATAFabric) || 
               isModeOn(EMMode.McDATAOpenFabric) ||
               isModeOn(EMMode.OpenFabric);
    }

    /**
     * Fires the Mode change event.
     * 
     * @param evt
     *            context change event.
     */
    protected void fireContextChange(ContextEvent evt) {
        // Iterates over a snapshot, so a listener that adds or removes listeners inside its
        // callback does not disturb this loop.
        Vector<WeakReference<ContextListener>> v = (Vector) listeners.clone();
        for (Iterator<WeakReference<ContextListener>> it = v.iterator(); it.hasNext();) {
            ContextListener l = it.next().get();
            // skip listeners that have already been garbage collected
            if (l != null) {
                l.contextChanged(evt);
            }
        }
    }

    /**
     * Refreshes the mode statuses and tells the listeners.
     */
    public void updateContext() {
        // Statuses are reloaded into the existing matrix object rather than replacing it, so
        // callers holding the result of getModeMatrix see the new statuses before listeners are
        // told.
        loadModesStatus();
        fireContextChange(new ContextEvent(this));
    }

    
    public String getDebugEntityId() {
        return debugEntityId;
    }

    public void setDebugEntityId(String debugEntityId) {
        this.debugEntityId = debugEntityId;
    }
    
    public void debug(String message) {
        logger.debug(Mode_CONTEXT_PREFIX + message);
    }
    
    public void debug(ContextAwareEntity entity, String message) {
        logger.debug(Mode_CONTEXT_PREFIX + "(" + entity.getEntityID() + ")" + message);
    }

    protected void initialize() {
        loadModeMatrix();
    }

    protected void loadModeMatrix() {
        // Called from the constructor; this replaces the whole matrix, while loadModesStatus only
        // updates statuses in place.
        modeMatrix = new ModeMatrixDao(sessionContext, new UrlDataSource(
                sessionContext.getSessionPeerString())).getModeMatrix();
        debug("Mode Matrix=" + modeMatrix);
    }

    protected void loadModesStatus() {
        new ModeMatrixDao(sessionContext, new UrlDataSource(
                sessionContext.getSessionPeerString()))
                .loadModeStatuses(modeMatrix);
    }

    class ModeAssessor implements PermissionAssessor {

        public UIPermission assess(ContextAwareEntity entity, UserRole role,
                Context context) {

            ModeContext mctx = (ModeContext) context;
            UIPermission permission = new UIPermission(
                    PermissionType.FullAccess);

            // Ensures the reset to Invisible happens only at the first visible-aware mode, so
            // later visible-aware modes add to the same result.
            boolean needResetForVisible = true;
            List<EMMode.Type> modes = mctx.getModeMatrix().getModes();

            for (int i = 0; i < modes.size(); i++) {
                EMMode.Type mode = modes.get(i);
                PermissionType p = mctx.getModePermission(mode, entity
                        .getEntityID());
                ModeAwareType mtype = mctx.getModeMatrix().getModeAwareType(
                        mode, entity.getEntityID());
                // Order of getModes matters: with modes [A limiting, B visible-aware], A first
                // narrows FullAccess, then B resets the result to Invisible, which discards A's
                // limit, and combines B's permission into it. Limits from modes after the first
                // visible-aware mode are kept.
                if (mtype == ModeAwareType.VisibleModeOn) {
                    if (needResetForVisible) {
                        permission.setPermission(PermissionType.Invisible);
                        needResetForVisible = false;
                    }
                    applyVisibleAwareness(entity, permission, p);
                } else {
                    applyLimitAwareness(entity, permission, p);
                }

                // Trace output is skipped for modes whose aware type is EGMLicenseRequiredOn.
                if(mtype != ModeAwareType.EGMLicenseRequiredOn) {
                    WTLogger.getLogger(WTModule.ContextControl).trace(
                            "Mode=" + mode + ", entity="
                                    + entity.getEntityID() + ", Permission ="
                                    + p + ", overall=" + permission);
                }
            }
            
            // Logged for every entity, because this path does not check debugEntityId.
            debug(entity, "Mode overall permission = " + permission);
            
            return permission;
        }

        private void applyLimitAwareness(ContextAwareEntity entity,
                UIPermission overall, PermissionType p) {
            overall.limitPermission(p);
        }

        private void applyVisibleAwareness(ContextAwareEntity entity,
                UIPermission overall, PermissionType p) {
            overall.combinePermission(p);
        }
    }
}
