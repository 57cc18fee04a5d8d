/*
 * Decides what access the session's user gets to a UI entity by looking up a role-by-class
 * permission matrix and folding the results through the entity's policy. The constructor loads the
 * matrix once via initialize and loadRBACMatrix, either by parsing a built-in text table or by
 * fetching it from the session peer, so it is in place before checkAccess or getRBACRolePermission
 * run. checkAccess hands the session's current role to the inner assessor. The assessor seeds a
 * UIPermission, merges each RBAC class's permission according to the entity's awareness type, then
 * adjusts the result by the entity's operation mode. Listeners are held weakly and told of changes
 * on updateContext, and debugEntityId, shared with the assessor, narrows debug logging to one
 * entity.
 */
package com.obroren.wtcommon.access;

import com.obroren.common.util.ArrayUtil;
import com.obroren.da.RBACMatrixDao;
import com.obroren.da.UrlDataSource;
import com.obroren.dm.access.PermissionType;
import com.obroren.dm.access.RBACAwareType;
import com.obroren.dm.access.RBACClassType;
import com.obroren.dm.access.RBACMatrix;
import com.obroren.dm.access.UIPermission;
import com.obroren.dm.access.UserRole;
import com.obroren.dm.access.WTPolicyEntity;
import com.obroren.wtcommon.debug.WTLogger;
import com.obroren.wtcommon.debug.WTModule;

import java.io.BufferedReader;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Context implementation whose checkAccess result is a UIPermission; each instance is bound to one
 * SessionContext, fixed at construction.
 */
public class RBACContext implements Context {
	/**
	 * Filled by loadRBACMatrix during construction and read by getRBACRolePermission on every
	 * assessment.
	 */
	private RBACMatrix rbacMatrix;
	private SessionContext sessionContext;
	/**
	 * Holds WeakReference wrappers rather than the listeners themselves, so being registered here
	 * does not keep a listener reachable; cleared references stay as entries until removed.
	 */
	private Vector listeners = new Vector();
	/**
	 * Shared by checkAccess and the public applyOpMode so both paths run the same policy logic.
	 */
	private RBACAssessor assessor = new RBACAssessor();

	private static final String RBAC_CONTEXT = "RBAC Context";
	/**
	 * When non-null, the assessor logs only for the entity with this id; null means every entity
	 * is logged.
	 */
	private String debugEntityId;
	/**
	 * Prefix on every debug line, so matrix dumps and assessment messages can be picked out of the
	 * shared ContextControl log.
	 */
	private static final String RBAC_CONTEXT_PREFIX = "<" + RBAC_CONTEXT
			+ "> ";

	/**
	 * Inner Class for accessing ContextAwareEntity using RBAC access controls
	 */
	class RBACAssessor implements PermissionAssessor {
		/**
		 * Assess the permission for the ContextAwareEntity Object
		 *
		 * @param entity
		 *            ContextAwareEntity Object
		 * @param role
		 *            UserRole Object
		 * @param context
		 *            Context Object
		 * @return UIPermission Object
		 */
		public UIPermission assess(ContextAwareEntity entity, UserRole role,
				Context context) {
			// The cast requires the passed context to be an RBACContext; any other Context fails
			// here with ClassCastException.
			RBACContext ctx = (RBACContext) context;
			// FullAccess is the default, and it is returned unchanged when the entity has no
			// policy or its policy is not RBAC aware.
			UIPermission permission = new UIPermission(
					PermissionType.FullAccess);

			// The policy is looked up by entity id; a null result means no policy applies and the
			// matrix is never consulted.
			WTPolicyEntity wtEntity = AccessController.getPolicyEntity(entity
					.getEntityID());
			debug(entity, "Entity = " + entity.getEntityID() + ", User role = "
					+ role);
			WTLogger.getLogger(WTModule.ContextControl).trace(
					"PolicyEntity = " + wtEntity);
			if (wtEntity == null) {
				debug(entity, "No WTPolicyEntity");
			} else if (!wtEntity.isRBACAware()) {
				debug(entity, "Not RBAC Aware");
			} else {
				// In VF mode, chassis commands use the chassis level role.
				if (sessionContext.isVFEnabled() && wtEntity.isChassisCommand()) {
					UserRole chassisAccessRole = sessionContext
							.getChassisAccessRole();
					// The chassis role replaces the session role only when one exists and the
					// chassis is accessible; otherwise chassis commands keep the session role.
					if (chassisAccessRole != null
							&& sessionContext.isChassisAccessible()) {
						role = chassisAccessRole;
					}
				}

				// Start from the permission of the first RBAC class, then
				// apply every class under the entity's RBAC awareness policy.
				RBACClassType[] classes = wtEntity.getRBACClasses();
				debug(entity, "RBAC classes: " + ArrayUtil.toString(classes));
				// Seeding from classes[0] requires at least one RBAC class, since an empty array
				// throws ArrayIndexOutOfBoundsException here. The seed matters for Tolerant and
				// Strict, which fold each class into the running value instead of replacing it.
				permission.setPermission(ctx
						.getRBACRolePermission(classes[0], role));

				// The loop starts at 0, so the first class is applied again after seeding. Under
				// Direct each pass calls setPermission with that class's value, so for classes {A,
				// B} the value from B is the one set last.
				for (int i = 0; i < classes.length; i++) {
					PermissionType perm = getClassPermission(entity, ctx,
							classes[i], role);
					applyRBACAwareness(entity, wtEntity, permission, perm);
				}
				// Operation mode is applied once, after all classes, so it adjusts the combined
				// role result rather than any single class's value.
				applyOpMode(entity, wtEntity, permission);
			}

			// Logged on every path, including the two that skip the matrix and keep the FullAccess
			// default.
			debug(entity, "RBAC overall permission = " + permission);
			return permission;
		}

		/**
		 * Get class level permissions for ContextAwareEntity Object
		 *
		 * @param entity
		 *            ContextAwareEntity Object
		 * @param ctx
		 *            RBACContext Object
		 * @param rbacClass
		 *            RBACClassType
		 * @param role
		 *            UserRole Object
		 * @return PermissionType Object
		 */
		public PermissionType getClassPermission(ContextAwareEntity entity,
				RBACContext ctx, RBACClassType rbacClass, UserRole role) {
			// Thin wrapper over the matrix query that adds one debug line per class; the value is
			// passed through unchanged.
			PermissionType perm = ctx.getRBACRolePermission(rbacClass, role);
			debug(entity, "RBAC class = " + rbacClass
					+ ", Permission for role " + role + " = " + perm);
			return perm;
		}

		/**
		 * Determine overall permission by applying RBAC Awareness policy
		 *
		 * @param entity
		 *            ContextAwareEntity Object
		 * @param wtEntity
		 *            WTPolicyEntity Object
		 * @param result
		 *            UIPermission Object
		 * @param perm
		 *            PermissionType Object
		 */
		private void applyRBACAwareness(ContextAwareEntity entity,
				WTPolicyEntity wtEntity, UIPermission result,
				PermissionType perm) {
			// Awareness is read from the policy on each pass, though it is the same for every
			// class of one entity.
			RBACAwareType raware = wtEntity.getRBACAwareness();
			// Direct replaces the running value, Tolerant merges through combinePermission and
			// Strict narrows through limitPermission; any other awareness value leaves the result
			// as it was.
			if (raware == RBACAwareType.Direct) {
				result.setPermission(perm);

			} else if (raware == RBACAwareType.Tolerant) {
				result.combinePermission(perm);
			} else if (raware == RBACAwareType.Strict) {
				result.limitPermission(perm);
			}
			debug(entity, "Overall permission after applying RBAC Awareness Policy "
					+ raware + " = " + result);
		}

		/**
		 * Determine overall permission by applying OPMode policy
		 *
		 * @param entity
		 *            ContextAwareEntity Object
		 * @param wtEntity
		 *            WTPolicyEntity Object
		 * @param result
		 *            UIPermission Object
		 */
		public void applyOpMode(ContextAwareEntity entity,
				WTPolicyEntity wtEntity, UIPermission result) {
			WTLogger logger = WTLogger.getLogger(WTModule.ContextControl);
			// Apply UIElement OpMode = read-only/read-write/write-only ?
			UIPermission opMode = wtEntity.getOpMode();
			RBACAwareType raware = wtEntity.getRBACAwareness();
			// opMode must be non-null, since a policy without one throws NullPointerException
			// here. In read-only mode, any access at all is combined with FullAccess, while
			// NoAccess stays NoAccess, so the mode never grants access the role lacked.
			if (opMode.isReadOnly()) {
				if (!result.isNoAccess()) {
					result.combinePermission(PermissionType.FullAccess);
					logger.trace("opRo&overallAccessible = " + result);
				} else {
					logger.trace("opRo&overallNoaccess = " + result);
				}
			}

			else if (opMode.isWriteOnly()) {
				// Write-only mode needs a write facet: a read-only role result is cut to NoAccess,
				// a writable one is combined with FullAccess, and NoAccess is only logged.
				if (result.isReadOnly()) // i.e. no write facet
				{
					result.limitPermission(PermissionType.NoAccess);
					logger.trace("opWo&overallRo = " + result);
				} else if (result.isWritable()) {
					result.combinePermission(PermissionType.FullAccess);
					logger.trace("opWo&overallW = " + result);
				} else if (result.isNoAccess()) {
					logger.trace("opWo&overallNoaccess = " + result);
				}
			}

			else if (opMode.isReadable() && opMode.isWritable()) {

				// In read-write mode the outcome depends on awareness: Tolerant accepts either
				// facet, Strict insists on write, and Direct or any other value leaves the result
				// untouched.
				if (raware == RBACAwareType.Tolerant) {
					if (result.isReadable() || result.isWritable()) {
						result.combinePermission(PermissionType.FullAccess);
						logger.trace("opRW&tolerant&R|W = " + result);
					} else {
						// Tolerant with neither facet is forced to NoAccess explicitly.
						result.limitPermission(PermissionType.NoAccess);
						logger.trace("opRW&tolerant&nRnW = " + result);
					}
				} else if (raware == RBACAwareType.Strict) {
					// Under Strict only writability counts, so a Read-Only role result falls into
					// the else branch and becomes NoAccess.
					if (result.isWritable()) {
						result.combinePermission(PermissionType.FullAccess);
						logger.trace("opRW&strict&W = " + result);
					} else {
						result.limitPermission(PermissionType.NoAccess);
						logger.trace("opRW&strict&nW = " + result);
					}
				}

			}
			debug(entity, "Overall permission after applying highest permission "
					+ opMode + " = " + result);
		}

		/**
		 * Entity-filtered logging: while debugEntityId is set, lines for other entities are
		 * dropped so that one entity's decision can be traced on its own.
		 */
		private void debug(ContextAwareEntity entity, String m) {
			if (debugEntityId == null
					|| debugEntityId.equals(entity.getEntityID())) {
				debug(m);
			}
		}

		/**
		 * Needed because declaring any debug method in this inner class hides the outer
		 * debug(String) from unqualified calls made inside it.
		 */
		private void debug(String message) {
			WTLogger logger = WTLogger.getLogger(WTModule.ContextControl);
			logger.debug(RBAC_CONTEXT_PREFIX + message);
		}
	}

	/**
	 * RBACContext constructor
	 *
	 * @param sessionContext
	 *            SessionContext Object
	 */
	public RBACContext(SessionContext sessionContext) {
		// Null is rejected first because initialize, called next, reads the session version
		// straight away.
		if (sessionContext == null) {
			throw new IllegalArgumentException("Session Context cannot null");
		}
		this.sessionContext = sessionContext;
		// The matrix is loaded inside the constructor, so a load failure surfaces as
		// IllegalStateException from the constructor call itself.
		this.initialize();
	}

	/**
	 * Add listener to context
	 *
	 * @param listener
	 *            ContextListener Object
	 */
	public synchronized void addContextChangeListener(ContextListener listener) {
		// Duplicates are not checked: adding the same listener twice gives two entries and two
		// notifications per change.
		this.listeners.add(new WeakReference(listener));
	}

	/**
	 * Remove all listeners
	 */
	public synchronized void removeAllContextChangeListener() {
		this.listeners.removeAllElements();
	}

	/**
	 * Remove listener from context
	 *
	 * @param listener
	 *            ContextListener Object
	 */
	public synchronized void removeContextChangeListener(
			ContextListener listener) {
		// Compares each referent by identity with the argument; passing null also removes entries
		// whose listener has been collected.
		for (Iterator it = listeners.iterator(); it.hasNext();) {
			if (((WeakReference) it.next()).get() == listener) it.remove();
		}
	}

	/**
	 * Fire the context changed event
	 *
	 * @param event
	 *            ContextEvent Object
	 */
	protected void fireContextChange(ContextEvent event) {
		Vector targets;
		// Notifies from a copy, so listeners may register or unregister during a notification
		// without disturbing this iteration; this method itself is not synchronized.
		targets = (Vector) listeners.clone();
		Iterator e = targets.iterator();
		while (e.hasNext()) {
			ContextListener l = (ContextListener) ((WeakReference) e.next()).get();
			// A cleared reference means the listener was collected; it is skipped, but its entry
			// stays in the list.
			if (l != null) {
				l.contextChanged(event);
			}
		}
	}

	/**
	 * Update the context
	 */
	public void updateContext() {
		// Listeners receive this context as the event source.
		fireContextChange(new ContextEvent(this));
	}

	/** {@inheritDoc} */
	public Object checkAccess(ContextAwareEntity entity) {
		// The role is read on every call, so a role change in the session applies to the next
		// check without rebuilding the context.
		UserRole role = sessionContext.getUserRole();
		return assessor.assess(entity, role, this);
	}

	/** {@inheritDoc} */
	public String getName() {
		// The same label appears inside every debug prefix.
		return RBAC_CONTEXT;
	}

	/**
	 * Get the RBAC role permission
	 *
	 * @param rbacType
	 *            RBACClassType Object
	 * @param userRole
	 *            UserRole Object
	 * @return PermissionType
	 */
	public PermissionType getRBACRolePermission(RBACClassType rbacType,
			UserRole userRole) {
		// Single lookup used by the assessor both for seeding and for each class in its loop.
		return rbacMatrix.query(rbacType, userRole);
	}

	/**
	 * Builds rbacMatrix from one of two sources, chosen by session version. A failure on either
	 * path is rethrown as IllegalStateException carrying the cause's message.
	 */
	protected void loadRBACMatrix() {
		WTLogger logger = WTLogger.getLogger(WTModule.ContextControl);

		// Sessions older than 5.2 use the built-in table below; later versions fetch the matrix
		// from the switch over the session peer.
		if (sessionContext.getVersion() < SessionContext.VERSION_5_2) {
			// A fresh matrix is created for this load and filled line by line below.
			rbacMatrix = new RBACMatrix();
			try {
				// One line per RBAC class: the class name, then comma-separated Role=Permission
				// pairs. Each name on either side of '=' must be recognised by UserRole.getRole or
				// PermissionType.getType, or loading fails.
				String matrix = "RBAC_Audit, Operator=Read-Only, Admin=Full-Access, SwitchAdmin=Read-Only, SecurityAdmin=Full-Access, BasicSwitchAdmin=Read-Only, Factory=Full-Access, Root=Full-Access, FabricAdmin=Read-Only, ZoneAdmin=Read-Only, User=Read-Only\n"
						+ "RBAC_AdminDomains, Operator=No-Access, Admin=Full-Access, SwitchAdmin=No-Access, SecurityAdmin=No-Access, BasicSwitchAdmin=No-Access, Factory=Full-Access, Root=Full-Access, FabricAdmin=No-Access, ZoneAdmin=No-Access, User=No-Access\n"
						+ "RBAC_ADSelect, Operator=Full-Access, Admin=Full-Access, SwitchAdmin=Full-Access, SecurityAdmin=Full-Access, BasicSwitchAdmin=Full-Access, Factory=Full-Access, Root=Full-Access, FabricAdmin=Full-Access, ZoneAdmin=Full-Access, User=Full-Access\n"
						+ "RBAC_AG, Operator=Full-Access, Admin=Full-Access, SwitchAdmin=Full-Access, SecurityAdmin=No-Access, BasicSwitchAdmin=Read-Only, Factory=Full-Access, Root=Full-Access, FabricAdmin=Full-Access, ZoneAdmin=Read-Only, User=Read-Only\n"
						+ "RBAC_APM, Operator=Read-Only, Admin=Full-Access, SwitchAdmin=Full-Access, SecurityAdmin=No-Access, BasicSwitchAdmin=Read-Only, Factory=Full-Access, Root=Full-Access, FabricAdmin=Full-Access, ZoneAdmin=No-Access, User=Read-Only\n"
						+ "RBAC_Authentication, Operator=No-Access, Admin=Full-Access, SwitchAdmin=No-Access, SecurityAdmin=Full-Access, BasicSwitchAdmin=No-Access, Factory=Full-Access, Root=Full-Access, FabricAdmin=No-Access, ZoneAdmin=No-Access, User=No-Access\n"
						+ "RBAC_Blade, Operator=Full-Access, Admin=Full-Access, SwitchAdmin=Full-Access, SecurityAdmin=No-Access, BasicSwitchAdmin=Read-Only, Factory=Full-Access, Root=Full-Access, FabricAdmin=Full-Access, ZoneAdmin=No-Access, User=Read-Only\n"
						+ "RBAC_ChassisConfiguration, Operator=Full-Access, Admin=Full-Access, SwitchAdmin=Full-Access, SecurityAdmin=No-Access, BasicSwitchAdmin=Read-Only, Factory=Full-Access, Root=Full-Access, FabricAdmin=Full-Access, ZoneAdmin=No-Access, User=Read-Only\n"
						+ "RBAC_ConfigManagement, Operator=Read-Only, Admin=Full-Access, SwitchAdmin=Read-Only, SecurityAdmin=No-Access, BasicSwitchAdmin=Read-Only, Factory=Full-Access, Root=Full-Access, FabricAdmin=Read-Only, ZoneAdmin=Read-Only, User=No-Access\n"
						+ "RBAC_Debug, Operator=No-Access, Admin=No-Access, SwitchAdmin=No-Access, SecurityAdmin=No-Access, BasicSwitchAdmin=No-Access, Factory=No-Access, Root=Full-Access, FabricAdmin=No-Access, ZoneAdmin=No-Access, User=No-Access\n"
						+ "RBAC_Diagnostics, Operator=Full-Access, Admin=Full-Access, SwitchAdmin=Full-Access, SecurityAdmin=No-Access, BasicSwitchAdmin=Read-Only, Factory=Full-Access, Root=Full-Access, FabricAdmin=Full-Access, ZoneAdmin=No-Access, User=Read-Only\n"
						+ "RBAC_EthernetConfig, Operator=Read-Only, Admin=Full-Access, SwitchAdmin=Full-Access, SecurityAdmin=No-Access, BasicSwitchAdmin=Read-Only, Factory=Full-Access, Root=Full-Access, FabricAdmin=Full-Access, ZoneAdmin=No-Access, User=Read-Only\n"
						+ "RBAC_Fabric, Operator=Read-Only, Admin=Full-Access, SwitchAdmin=Read-Only, SecurityAdmin=No-Access, BasicSwitchAdmin=Read-Only, Factory=Full-Access, Root=Full-Access, FabricAdmin=Full-Access, ZoneAdmin=No-Access, User=Read-Only\n"
						+ "RBAC_FabricDistribution, Operator=No-Access, Admin=Full-Access, SwitchAdmin=No-Access, SecurityAdmin=No-Access, BasicSwitchAdmin=No-Access, Factory=Full-Access, Root=Full-Access, FabricAdmin=Full-Access, ZoneAdmin=No-Access, User=No-Access\n"
						+ "RBAC_FabricRouting, Operator=Read-Only, Admin=Full-Access, SwitchAdmin=Read-Only, SecurityAdmin=Read-Only, BasicSwitchAdmin=Read-Only, Factory=Full-Access, Root=Full-Access, FabricAdmin=Full-Access, ZoneAdmin=Read-Only, User=Read-Only\n"
						+ "RBAC_FabricWatch, Operator=Full-Access, Admin=Full-Access, SwitchAdmin=Full-Access, SecurityAdmin=No-Access, BasicSwitchAdmin=Read-Only, Factory=Full-Access, Root=Full-Access, FabricAdmin=Full-Access, ZoneAdmin=No-Access, User=Read-Only\n"
						+ "RBAC_Factory, Operator=No-Access, Admin=No-Access, SwitchAdmin=No-Access, SecurityAdmin=No-Access, BasicSwitchAdmin=No-Access, Factory=Full-Access, Root=Full-Access, FabricAdmin=No-Access, ZoneAdmin=No-Access, User=No-Access\n"
						+ "RBAC_FICON, Operator=Full-Access, Admin=Full-Access, SwitchAdmin=Full-Access, SecurityAdmin=No-Access, BasicSwitchAdmin=Read-Only, Factory=Full-Access, Root=Full-Access, FabricAdmin=Full-Access, ZoneAdmin=No-Access, User=Read-Only\n"
						+ "RBAC_FirmwareManagement, Operator=Full-Access, Admin=Full-Access, SwitchAdmin=Full-Access, SecurityAdmin=Read-Only, BasicSwitchAdmin=Read-Only, Factory=Full-Access, Root=Full-Access, FabricAdmin=Full-Access, ZoneAdmin=Read-Only, User=Read-Only\n"
						+ "RBAC_FRUManagement, Operator=Full-Access, Admin=Full-Access, SwitchAdmin=Full-Access, SecurityAdmin=No-Access, BasicSwitchAdmin=Read-Only, Factory=Full-Access, Root=Full-Access, FabricAdmin=Full-Access, ZoneAdmin=No-Access, User=Read-Only\n"
						+ "RBAC_HA, Operator=Read-Only, Admin=Full-Access, SwitchAdmin=Full-Access, SecurityAdmin=No-Access, BasicSwitchAdmin=Read-Only, Factory=Full-Access, Root=Full-Access, FabricAdmin=Full-Access, ZoneAdmin=No-Access, User=Read-Only\n"
						+ "RBAC_ISCSI, Operator=Read-Only, Admin=Full-Access, SwitchAdmin=Read-Only, SecurityAdmin=Read-Only, BasicSwitchAdmin=Read-Only, Factory=Full-Access, Root=Full-Access, FabricAdmin=Full-Access, ZoneAdmin=Read-Only, User=Read-Only\n"
						+ "RBAC_License, Operator=Full-Access, Admin=Full-Access, SwitchAdmin=Full-Access, SecurityAdmin=No-Access, BasicSwitchAdmin=Read-Only, Factory=Full-Access, Root=Full-Access, FabricAdmin=Full-Access, ZoneAdmin=Read-Only, User=Read-Only\n"
						+ "RBAC_LocalUserEnvironment, Operator=Full-Access, Admin=Full-Access, SwitchAdmin=Full-Access, SecurityAdmin=Full-Access, BasicSwitchAdmin=Full-Access, Factory=Full-Access, Root=Full-Access, FabricAdmin=Full-Access, ZoneAdmin=Full-Access, User=Full-Access\n"
						+ "RBAC_Logging, Operator=Full-Access, Admin=Full-Access, SwitchAdmin=Full-Access, SecurityAdmin=Read-Only, BasicSwitchAdmin=Read-Only, Factory=Full-Access, Root=Full-Access, FabricAdmin=Full-Access, ZoneAdmin=Read-Only, User=Read-Only\n"
						+ "RBAC_ManagementAccessConfiguration, Operator=Full-Access, Admin=Full-Access, SwitchAdmin=Full-Access, SecurityAdmin=No-Access, BasicSwitchAdmin=Read-Only, Factory=Full-Access, Root=Full-Access, FabricAdmin=Full-Access, ZoneAdmin=No-Access, User=Read-Only\n"
						+ "RBAC_ManagementServer, Operator=Full-Access, Admin=Full-Access, SwitchAdmin=Full-Access, SecurityAdmin=No-Access, BasicSwitchAdmin=Read-Only, Factory=Full-Access, Root=Full-Access, FabricAdmin=Full-Access, ZoneAdmin=Read-Only, User=Read-Only\n"
						+ "RBAC_NameServer, Operator=Read-Only, Admin=Full-Access, SwitchAdmin=Full-Access, SecurityAdmin=No-Access, BasicSwitchAdmin=Read-Only, Factory=Full-Access, Root=Full-Access, FabricAdmin=Full-Access, ZoneAdmin=Read-Only, User=Read-Only\n"
						+ "RBAC_NxPortManagement, Operator=Full-Access, Admin=Full-Access, SwitchAdmin=Full-Access, SecurityAdmin=No-Access, BasicSwitchAdmin=Read-Only, Factory=Full-Access, Root=Full-Access, FabricAdmin=Full-Access, ZoneAdmin=No-Access, User=Read-Only\n"
						+ "RBAC_PhysicalComputerSystem, Operator=Read-Only, Admin=Read-Only, SwitchAdmin=Read-Only, SecurityAdmin=Read-Only, BasicSwitchAdmin=Read-Only, Factory=Read-Only, Root=Read-Only, FabricAdmin=Read-Only, ZoneAdmin=No-Access, User=Read-Only\n"
						+ "RBAC_PKI, Operator=Read-Only, Admin=Full-Access, SwitchAdmin=Read-Only, SecurityAdmin=No-Access, BasicSwitchAdmin=Read-Only, Factory=Full-Access, Root=Full-Access, FabricAdmin=Read-Only, ZoneAdmin=No-Access, User=Read-Only\n"
						+ "RBAC_RADIUS, Operator=No-Access, Admin=Full-Access, SwitchAdmin=No-Access, SecurityAdmin=Full-Access, BasicSwitchAdmin=No-Access, Factory=Full-Access, Root=Full-Access, FabricAdmin=No-Access, ZoneAdmin=No-Access, User=No-Access\n"
						+ "RBAC_RoutingAdvanced, Operator=Read-Only, Admin=Full-Access, SwitchAdmin=Read-Only, SecurityAdmin=No-Access, BasicSwitchAdmin=Read-Only, Factory=Full-Access, Root=Full-Access, FabricAdmin=Full-Access, ZoneAdmin=No-Access, User=Read-Only\n"
						+ "RBAC_RoutingBasic, Operator=Full-Access, Admin=Full-Access, SwitchAdmin=Full-Access, SecurityAdmin=No-Access, BasicSwitchAdmin=Read-Only, Factory=Full-Access, Root=Full-Access, FabricAdmin=Full-Access, ZoneAdmin=Read-Only, User=Read-Only\n"
						+ "RBAC_Security, Operator=No-Access, Admin=Full-Access, SwitchAdmin=Read-Only, SecurityAdmin=Full-Access, BasicSwitchAdmin=Read-Only, Factory=Full-Access, Root=Full-Access, FabricAdmin=Full-Access, ZoneAdmin=No-Access, User=Read-Only\n"
						+ "RBAC_SessionManagement, Operator=Full-Access, Admin=Full-Access, SwitchAdmin=Full-Access, SecurityAdmin=Read-Only, BasicSwitchAdmin=Full-Access, Factory=Full-Access, Root=Full-Access, FabricAdmin=Full-Access, ZoneAdmin=No-Access, User=Read-Only\n"
						+ "RBAC_SNMP, Operator=Read-Only, Admin=Full-Access, SwitchAdmin=Full-Access, SecurityAdmin=Read-Only, BasicSwitchAdmin=Read-Only, Factory=Full-Access, Root=Full-Access, FabricAdmin=Full-Access, ZoneAdmin=No-Access, User=Read-Only\n"
						+ "RBAC_Statistics, Operator=Full-Access, Admin=Full-Access, SwitchAdmin=Full-Access, SecurityAdmin=No-Access, BasicSwitchAdmin=Read-Only, Factory=Full-Access, Root=Full-Access, FabricAdmin=Full-Access, ZoneAdmin=No-Access, User=Read-Only\n"
						+ "RBAC_StatisticsDevice, Operator=Full-Access, Admin=Full-Access, SwitchAdmin=Full-Access, SecurityAdmin=No-Access, BasicSwitchAdmin=Read-Only, Factory=Full-Access, Root=Full-Access, FabricAdmin=Full-Access, ZoneAdmin=No-Access, User=Read-Only\n"
						+ "RBAC_StatisticsPort, Operator=Full-Access, Admin=Full-Access, SwitchAdmin=Full-Access, SecurityAdmin=No-Access, BasicSwitchAdmin=Read-Only, Factory=Full-Access, Root=Full-Access, FabricAdmin=Full-Access, ZoneAdmin=No-Access, User=Read-Only\n"
						+ "RBAC_SwitchConfiguration, Operator=Full-Access, Admin=Full-Access, SwitchAdmin=Full-Access, SecurityAdmin=No-Access, BasicSwitchAdmin=Read-Only, Factory=Full-Access, Root=Full-Access, FabricAdmin=Full-Access, ZoneAdmin=No-Access, User=Read-Only\n"
						+ "RBAC_SwitchManagement, Operator=Full-Access, Admin=Full-Access, SwitchAdmin=Full-Access, SecurityAdmin=Read-Only, BasicSwitchAdmin=Read-Only, Factory=Full-Access, Root=Full-Access, FabricAdmin=Full-Access, ZoneAdmin=Read-Only, User=Read-Only\n"
						+ "RBAC_SwitchManagementIPConfiguration, Operator=Full-Access, Admin=Full-Access, SwitchAdmin=Full-Access, SecurityAdmin=Full-Access, BasicSwitchAdmin=Read-Only, Factory=Full-Access, Root=Full-Access, FabricAdmin=Full-Access, ZoneAdmin=No-Access, User=Read-Only\n"
						+ "RBAC_SwitchPortConfiguration, Operator=Full-Access, Admin=Full-Access, SwitchAdmin=Full-Access, SecurityAdmin=No-Access, BasicSwitchAdmin=Full-Access, Factory=Full-Access, Root=Full-Access, FabricAdmin=Full-Access, ZoneAdmin=No-Access, User=Read-Only\n"
						+ "RBAC_SwitchPortManagement, Operator=Full-Access, Admin=Full-Access, SwitchAdmin=Full-Access, SecurityAdmin=No-Access, BasicSwitchAdmin=Full-Access, Factory=Full-Access, Root=Full-Access, FabricAdmin=Full-Access, ZoneAdmin=Read-Only, User=Read-Only\n"
						+ "RBAC_Topology, Operator=Read-Only, Admin=Full-Access, SwitchAdmin=Read-Only, SecurityAdmin=No-Access, BasicSwitchAdmin=Read-Only, Factory=Full-Access, Root=Full-Access, FabricAdmin=Full-Access, ZoneAdmin=No-Access, User=Read-Only\n"
						+ "RBAC_UserManagement, Operator=No-Access, Admin=Full-Access, SwitchAdmin=No-Access, SecurityAdmin=Full-Access, BasicSwitchAdmin=No-Access, Factory=Full-Access, Root=Full-Access, FabricAdmin=No-Access, ZoneAdmin=No-Access, User=No-Access\n"
						+ "RBAC_WWNCard, Operator=Full-Access, Admin=Full-Access, SwitchAdmin=Full-Access, SecurityAdmin=No-Access, BasicSwitchAdmin=No-Access, Factory=Full-Access, Root=Full-Access, FabricAdmin=Full-Access, ZoneAdmin=No-Access, User=Read-Only\n"
						+ "RBAC_Zoning, Operator=Read-Only, Admin=Full-Access, SwitchAdmin=Read-Only, SecurityAdmin=Read-Only, BasicSwitchAdmin=Read-Only, Factory=Full-Access, Root=Full-Access, FabricAdmin=Full-Access, ZoneAdmin=Full-Access, User=Read-Only";

				// BufferedReader splits the table at its newline separators; readLine still
				// returns the final line, which has no trailing newline.
				StringReader sreader = new StringReader(matrix);
				BufferedReader reader = new BufferedReader(sreader);
				String line;
				while ((line = reader.readLine()) != null) {
					// segs[0] is the class name, passed on untrimmed, and the remaining segments
					// are role pairs. A line with no comma yields a single segment and is
					// rejected.
					String[] segs = line.split(",");
					if (segs.length < 2) {
						throw new IllegalStateException("Invalid entry: " + line);
					}
					// For example, "RBAC_Zoning, Operator=Read-Only, ..." gives segs[0]
					// "RBAC_Zoning" and a map with Operator mapped to the Read-Only type, and
					// likewise for each later pair.
					Map map = getPermissions(segs);
					for (Iterator iter = map.keySet().iterator(); iter.hasNext();) {
						UserRole role = (UserRole) iter.next();
						PermissionType perm = (PermissionType) map.get(role);
						// Every role in the line is added under the same class, in the map's
						// unspecified key order.
						rbacMatrix.addEntry(RBACClassType.getType(segs[0]), role, perm);
					}
				}
			} catch (Exception ex) {
				// Catching Exception turns readLine IOExceptions, malformed pairs and unknown
				// names alike into one IllegalStateException; only the message text is carried
				// over.
				throw new IllegalStateException("Cannot load RBACMatrix:" + ex.getMessage());
			}
		} else {
			try {
				// Newer sessions fetch the matrix through a DAO that reads from the session peer
				// address.
				RBACMatrixDao dao = new RBACMatrixDao(sessionContext, new UrlDataSource(sessionContext.getSessionPeerString()));
				rbacMatrix = dao.getRBACMatrix();
			} catch (Exception ex) {
				// The full exception is logged before rethrowing, because the
				// IllegalStateException keeps only the message.
				logger.error("Cannot load RBACMatrix from switch", ex);
				throw new IllegalStateException("Cannot load RBACMatrix from switch:" + ex.getMessage());
			}
		}

		// Dumps the whole matrix through the outer debug, which is not filtered by debugEntityId.
		debug("RBACMatrix:\n" + rbacMatrix);
	}

	/**
	 * Turns segments 1..n of a line into a role-to-permission map. Each segment is trimmed and
	 * split at its first '='; a segment without '=' gives index -1, and substring then throws,
	 * which loadRBACMatrix reports as a load failure. A role listed twice keeps its last
	 * permission.
	 */
	private Map getPermissions(String[] segs) {
		HashMap m = new HashMap();
		for (int i = 1; i < segs.length; i++) {
			String seg = segs[i].trim();
			int index = seg.indexOf('=');
			UserRole role = UserRole.getRole(seg.substring(0, index));
			// An unknown role or permission name throws IllegalArgumentException naming the
			// segment, which loadRBACMatrix rewraps.
			if (role == null) {
				throw new IllegalArgumentException("entry: " + seg);
			}

			PermissionType perm = PermissionType.getType(seg.substring(index+1));
			if (perm == null) {
				throw new IllegalArgumentException("entry: " + seg);
			}
			m.put(role, perm);
		}

		return m;
	}

	public String getDebugEntityId() {
		return debugEntityId;
	}

	/**
	 * Takes effect on the next log call; null restores logging for all entities.
	 */
	public void setDebugEntityId(String debugEntityId) {
		this.debugEntityId = debugEntityId;
	}

	private void debug(String message) {
		WTLogger logger = WTLogger.getLogger(WTModule.ContextControl);
		logger.debug(RBAC_CONTEXT_PREFIX + message);
	}

	/**
	 * Overridable hook that the constructor runs before returning; by default it only loads the
	 * matrix.
	 */
	protected void initialize() {
		// create RBACMatrix according to the session version
		// and populate it with values
		loadRBACMatrix();
	}

	/**
	 * Apply highest permission amongst opMode and overAllPermission
	 *
	 * @param entity
	 * @param result
	 */
	public void applyOpMode(ContextAwareEntity entity, UIPermission result) {
		// Public entry that reuses only the operation-mode step on a UIPermission computed
		// elsewhere. The policy is looked up again by entity id, and the entity must have one,
		// since a null policy makes the assessor throw NullPointerException when it reads the
		// opMode.
		WTPolicyEntity wtEntity = AccessController.getPolicyEntity(entity
				.getEntityID());
		assessor.applyOpMode(entity, wtEntity, result);
	}
}
