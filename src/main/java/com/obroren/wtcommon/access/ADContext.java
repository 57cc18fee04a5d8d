/*
 * Decides how far the session's selected admin domain lets a UI entity be used. checkAccess hands
 * the entity to the inner assessor, which starts from full access and narrows it with one AD
 * matrix query for each RBAC class in the entity's policy. The matrix is loaded from the session
 * peer the first time it is needed and then kept for the life of the context. Debug output can be
 * limited to one entity id.
 */
package com.obroren.wtcommon.access;

import com.obroren.da.ADMatrixDao;
import com.obroren.da.UrlDataSource;
import com.obroren.dm.access.ADMatrix;
import com.obroren.dm.access.PermissionType;
import com.obroren.dm.access.RBACClassType;
import com.obroren.dm.access.UIPermission;
import com.obroren.dm.access.UserRole;
import com.obroren.dm.access.WTPolicyEntity;
import com.obroren.wtcommon.debug.WTLogger;
import com.obroren.wtcommon.debug.WTModule;

/**
 * Admin Domain context: narrows the permission of AD aware entities by the
 * AD matrix of the switch for the session's selected AD and switch membership.
 */
public class ADContext extends BaseContext {

    private static final String AD_CONTEXT = "AD Context";
    private static final String AD_CONTEXT_PREFIX = "<AD Context> ";

    private SessionContext sessionContext;
    private ADMatrix adMatrix;
    private String debugEntityId;
    private ADAssessor assessor = new ADAssessor();

    public ADContext(SessionContext sessionContext) {
        // A null session is refused at once, because every access check reads the role, the
        // selected AD id and the AD capability from it.
        if (sessionContext == null) {
            throw new IllegalArgumentException("Session Context cannot be null");
        }
        this.sessionContext = sessionContext;
    }

    public String getName() {
        return AD_CONTEXT;
    }

    public Object checkAccess(ContextAwareEntity entity) {
        return assessor.assess(entity, sessionContext.getUserRole(), this);
    }

    /**
     * Tells the listeners that the AD context changed.
     */
    public void updateContext() {
        fireContextChange(new ADContextChangeEvent(this));
    }

    /**
     * The AD matrix of the switch, read once over the session peer.
     */
    public synchronized ADMatrix getADMatrix() {
        // Loaded under the lock; a failed load leaves the field null, so the next call tries
        // again.
        if (adMatrix == null) {
            try {
                adMatrix = new ADMatrixDao(sessionContext, new UrlDataSource(
                        sessionContext.getSessionPeerString())).getADMatrix();
            } catch (Exception ex) {
                WTLogger.getLogger(WTModule.ContextControl).error("Cannot load ADMatrix from switch", ex);
                // Any failure becomes an unchecked exception, so callers of checkAccess get an
                // IllegalStateException on the first check that needs the matrix.
                throw new IllegalStateException("Cannot load ADMatrix from switch:" + ex.getMessage());
            }
            debug("ADMatrix:\n" + adMatrix);
        }
        return adMatrix;
    }

    public String getDebugEntityId() {
        return debugEntityId;
    }

    public void setDebugEntityId(String debugEntityId) {
        this.debugEntityId = debugEntityId;
    }

    private void debug(String message) {
        WTLogger.getLogger(WTModule.ContextControl).debug(AD_CONTEXT_PREFIX + message);
    }

    private class ADAssessor implements PermissionAssessor {
        /**
         * Full access for entities without a policy, not AD aware, or when the
         * session is not AD capable; otherwise limited by every RBAC class of the entity.
         */
        public UIPermission assess(ContextAwareEntity entity, UserRole role, Context context) {
            UIPermission permission = new UIPermission(PermissionType.FullAccess);
            WTPolicyEntity wtEntity = AccessController.getPolicyEntity(entity.getEntityID());
            // Any one of three conditions skips the matrix: no policy, a policy that is not AD
            // aware, or a session that is not AD capable.
            if (wtEntity == null || !wtEntity.isADAware() || !sessionContext.isADCapable()) {
                debug(entity, "Not AD checked: " + wtEntity);
            } else {
                RBACClassType[] classes = wtEntity.getRBACClasses();
                for (int i = 0; i < classes.length; i++) {
                    // Each class's matrix entry for the selected AD and the switch membership goes
                    // to limitPermission in turn; an entity with an empty class array keeps full
                    // access.
                    permission.limitPermission(getADMatrix().query(classes[i],
                            sessionContext.getSelectedADId(), sessionContext.isSwitchMember()));
                }
            }
            debug(entity, "AD overall permission = " + permission);
            return permission;
        }

        private void debug(ContextAwareEntity entity, String message) {
            // With no debug id set, every entity is logged; otherwise only the entity whose id
            // matches.
            if (debugEntityId == null || debugEntityId.equals(entity.getEntityID())) {
                ADContext.this.debug(message);
            }
        }
    }

    private class ADContextChangeEvent extends ContextEvent {
        public ADContextChangeEvent(Object source) {
            super(source);
        }
    }
}
