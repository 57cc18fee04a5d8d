package com.obroren.wtcommon.access;

import com.obroren.dm.access.PermissionType;
import com.obroren.dm.access.UIPermission;
import com.obroren.dm.access.UserRole;
import com.obroren.dm.access.WTPolicyEntity;
import com.obroren.wtcommon.debug.WTLogger;
import com.obroren.wtcommon.debug.WTModule;

import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 * It computes available UIPermission based on several contexts.
 * 
 */
public class AccessContext implements Context {

    private static final String ACCESS_CONTEXT = "Access Context";
    /**
     * Contains RBAC context
     */
    private RBACContext rbacContext;
    private ADContext adContext;
    private ModeContext modeContext;
    private SessionContext sessionContext;
    private VFContext vfContext;
    private PermissionAssessor assessor;
    private StringBuffer debugBuffer = new StringBuffer();
    private String debugEntityId = null;
    /**
     * Weak references, as in the other contexts; entities are those given to registerEntity.
     */
    private Vector<WeakReference<ContextListener>> listeners = new Vector<>();
    private Vector<WeakReference<ContextAwareEntity>> entities = new Vector<>();

    private static final String ACCESS_CONTEXT_PREFIX = "<Access Context>";
    
    public AccessContext(SessionContext sessionContext) {
        if (sessionContext == null) {
            throw new IllegalArgumentException("Invalid session context");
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
        return ACCESS_CONTEXT;
    }

    /**
     * Perform the computing based on user role.
     * 
     * @param entity
     *            ContextAwareEntity
     * 
     * @return permission
     */
    public Object checkAccess(ContextAwareEntity entity) {
        // The role is read from the session on every call, so a role change in the session takes
        // effect on the next check without rebuilding this context.
        UserRole role = getSessionContext().getUserRole();
        return assessor.assess(entity, role, this);
    }

    /**
     * Adds a listener.
     * 
     * @param l
     *            ContextListner object which will listen to context change
     *            event.
     */
    public synchronized void addContextChangeListener(ContextListener l) {
        listeners.add(new WeakReference<>(l));
    }

    public synchronized void removeAllContextChangeListener() {
        listeners.removeAllElements();
    }

    /**
     * Removes a listener.
     * 
     * @param l
     *            Listener
     */
    public synchronized void removeContextChangeListener(ContextListener l) {
        listeners.removeIf(r -> r.get() == l);
    }

    /**
     * Updates the AccessContext.
     * 
     */
    public void updateContext() {
        // Each call replaces the sub-contexts with new instances and reloads a mode matrix from
        // the peer; entities given to registerEntity are registered on the new ones, other
        // listeners of the old ones are not carried over.
        loadModeContext();
        loadRBACContext();
        loadADContext();
        loadVFContext();
        Vector<WeakReference<ContextAwareEntity>> registered = (Vector) entities.clone();
        entities.removeAllElements();
        for (WeakReference<ContextAwareEntity> r : registered) {
            ContextAwareEntity entity = r.get();
            if (entity != null) {
                registerEntity(entity);
            }
        }
        ContextEvent evt = new ContextEvent(this);
        for (WeakReference<ContextListener> r : (Vector<WeakReference<ContextListener>>) listeners.clone()) {
            ContextListener l = r.get();
            // skip listeners that have already been garbage collected
            if (l != null) {
                l.contextChanged(evt);
            }
        }
    }

    /**
     * Gets the corresponding SessionContext of this context.
     * 
     * @return SessionContext
     */
    public SessionContext getSessionContext() {
        return sessionContext;
    }

    /**
     * Gets the context ModeContext within this context.
     * 
     * @return ModeContext
     */
    public ModeContext getModeContext() {
        return modeContext;
    }

    /**
     * Gets the context RBACContext within this context.
     * 
     * @return RBACContext
     */
    public RBACContext getRBACContext() {
        return rbacContext;
    }

    /**
     * Get the context ADContext within this context
     * 
     * @return ADContext
     */
    public ADContext getADContext() {
        return adContext;
    }

    /**
     * Get the context VFContext within this context
     * 
     * @return VFContext
     */
    public VFContext getVFContext() {
        return vfContext;
    }

    /**
     * Registers a ContextAwareEntity with this context.
     * 
     * @param entity
     *            ContextAwareEntity instance.
     */
    public void registerEntity(ContextAwareEntity entity) {
        // Only entities that are also ContextListener instances get registered; any other entity
        // is silently ignored.
        if (entity instanceof ContextListener) {
            getModeContext().addContextChangeListener((ContextListener) entity);
            
            // Requires the policy map to be loaded by AccessController.addSession(Map) and to hold
            // an entry for this entity id; otherwise the lookup or the policy call fails with a
            // NullPointerException.
            WTPolicyEntity policyEnt = AccessController.getPolicyEntity(entity.getEntityID());
            // An entity that is both RBAC aware and AD aware is attached to the RBAC context only,
            // because the branches are exclusive.
            if (policyEnt.isRBACAware()) {
                getRBACContext().addContextChangeListener(
                    (ContextListener) entity);
            } else if (policyEnt.isADAware()) {
                getADContext().addContextChangeListener(
                    (ContextListener) entity);
            }
            entities.add(new WeakReference<>(entity));
        }
    }

    /**
     * De-Registers a ContextAwareEntity from this context.
     * 
     * @param entity
     *            ContextAwareEntity instance.
     */
    public void deregisterEntity(ContextAwareEntity entity) {
        // Removal is attempted on all three sub-contexts regardless of which ones registration
        // used.
        if (entity instanceof ContextListener) {
            entities.removeIf(r -> r.get() == entity);
            getRBACContext().removeContextChangeListener(
                (ContextListener) entity);
            getADContext().removeContextChangeListener((ContextListener) entity);
            getModeContext().removeContextChangeListener(
                (ContextListener) entity);
        }
    }

    /**
     * Registers a ContextAwareEntity with the given context.
     * 
     * @param entity
     *            ContextAwareEntity instance.
     * 
     * @param context
     *            subContext
     */
    public void registerEntity(ContextAwareEntity entity, Context context) {
        if (entity instanceof ContextListener) {
            context.addContextChangeListener((ContextListener) entity);
        }
    }

    /**
     * De-Registers a ContextAwareEntity from the given context.
     * 
     * @param entity
     *            ContextAwareEntity instance.
     */
    public void deregisterEntity(ContextAwareEntity entity, Context context) {
        if (entity instanceof ContextListener) {
            context.removeContextChangeListener((ContextListener) entity);
        }
    }

    /**
     * The assessor is created last, after every sub-context it reads is in place; the sub-contexts
     * themselves are built independently from the same session.
     */
    protected void initialize() {
        loadRBACContext();
        loadADContext();
        loadVFContext();
        loadModeContext();
        loadAccessAssessor();
    }

    protected void loadModeContext() {
        modeContext = new ModeContext(sessionContext);
    }

    protected void loadRBACContext() {
        rbacContext = new RBACContext(sessionContext);
    }

    protected void loadADContext() {
        adContext = new ADContext(sessionContext);
    }

    protected void loadVFContext() {
        vfContext = new VFContext(sessionContext);
    }

    protected void loadAccessAssessor() {
        assessor = new AccessAssessor();
    }

    public String getDebugEntityId() {
        return debugEntityId;
    }

    /**
     * Propagated only to sub-contexts that exist now; contexts rebuilt later by updateContext do
     * not inherit the id. The VF context is not given it.
     */
    public void setDebugEntityId(String debugEntityId) {
        this.debugEntityId = debugEntityId;
        if (this.rbacContext != null) {
            rbacContext.setDebugEntityId(debugEntityId);
        }
        if (this.adContext != null) {
            adContext.setDebugEntityId(debugEntityId);
        }
        if (this.modeContext != null) {
            modeContext.setDebugEntityId(debugEntityId);
        }
    }

    /**
     * It computes available permission based on the user role.
     * 
     */
    class AccessAssessor implements PermissionAssessor {

        /**
         * Starts from full access and narrows it step by step, so the result is never broader than
         * any single context that was consulted.
         */
        public UIPermission assess(ContextAwareEntity entity, UserRole role,
                Context context) {
            AccessContext ac = (AccessContext) context;
            debug(entity, "******** context aware entity = "
                    + entity.getEntityID() + ", user role = " + role + ", ad = "
                    + sessionContext.getADName() + ", switchIsMember = "
                    + sessionContext.isSwitchMember());
            UIPermission overallPermission = new UIPermission(
                    PermissionType.FullAccess);

            // debugBuffer is a field shared by all calls, so concurrent assessments on the same
            // AccessContext can interleave their debug text.
            debugBuffer.setLength(0);
            debugBuffer.append("********" + entity.getEntityID() + ":");

            // check whether entity is license aware
            if (ac.getModeContext().isEGMLicenseAware(entity)) {
                // record whether the EGM license is present
                overallPermission.setEGMLicensePresent(ac.getModeContext()
                        .isEGMLicenseAvailable());
            }

            // check whether entity is Mode aware
            if (ac.getModeContext().isModeAware(entity)) {
                UIPermission modePermission = (UIPermission) ac
                        .getModeContext().checkAccess(entity);
                // Mode permission applies only to entities the mode matrix marks as mode aware;
                // others skip this narrowing.
                overallPermission.limitPermission(modePermission);
                debugBuffer.append(" Mode Permission=" + modePermission);
            }

            // check RBAC permission
            UIPermission rbacPermission = (UIPermission) ac.getRBACContext()
                    .checkAccess(entity);
            // RBAC is always consulted, unlike the mode, AD and VF steps.
            overallPermission.limitPermission(rbacPermission);
            debugBuffer.append(" RBAC Permission = " + rbacPermission);

            // if vf is disabled, check AD permission
            if (!ac.getSessionContext().isVFEnabled()) {
                // check AD permission
                UIPermission adPermission = (UIPermission) ac.getADContext()
                        .checkAccess(entity);
                // AD and VF are mutually exclusive: the session's VF flag picks exactly one of
                // them.
                overallPermission.limitPermission(adPermission);
                debugBuffer.append(" AD Permission = " + adPermission);
            } else {
                // if vf enabled, check VF permission
                UIPermission vfPermission = (UIPermission) ac.getVFContext()
                        .checkAccess(entity);
                overallPermission.limitPermission(vfPermission);
                debugBuffer.append(" VF Permission = " + vfPermission);
            }

            debugBuffer
                    .append(" Overall Permission = " + overallPermission
                            + "\n\n");
            debug(entity, debugBuffer.toString());
            
            return overallPermission;
        }

        private void debug(ContextAwareEntity entity, String message) {
            // A null debug id logs every entity; otherwise only the entity with that id is logged.
            if (debugEntityId == null
                    || debugEntityId.equals(entity.getEntityID())) {
                WTLogger.getLogger(WTModule.ContextControl).debug(ACCESS_CONTEXT_PREFIX + message);
            }
        }
        
        private void debug(String message) {
            WTLogger.getLogger(WTModule.ContextControl).debug(ACCESS_CONTEXT_PREFIX + message);
        }
    }
}
