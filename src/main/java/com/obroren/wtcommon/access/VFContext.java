/*
 * Wraps a SessionContext to decide per-entity permissions and to switch the active virtual fabric.
 * Queries about VF state pass straight through to the wrapped session, so the two stay in step.
 * changeVFContext gets a new session map from SecureSANManager, reloads the shared SessionContext
 * with it, then notifies listeners with a VF-specific event. checkAccess hands the entity, the
 * session's chassis role and this context to an inner assessor that starts from full access and
 * removes it only for chassis commands the session lacks chassis access for.
 */
package com.obroren.wtcommon.access;

import com.obroren.dm.access.PermissionType;
import com.obroren.dm.access.UIPermission;
import com.obroren.dm.access.UserRole;
import com.obroren.dm.access.WTPolicyEntity;
import com.obroren.web.secsan.SecureSANException;
import com.obroren.web.secsan.SecureSANManager;
import com.obroren.wtcommon.debug.WTLogger;
import com.obroren.wtcommon.debug.WTModule;

import java.util.Map;

public class VFContext extends BaseContext {

	private SessionContext sessionContext;
	
	private static final String VF_CONTEXT = "VF Context";
	private static final String VF_CONTEXT_PREFIX = "<VF Context> ";
	
	private String debugEntityId;

	/**
	 * Inner class instance, so it reads sessionContext and debugEntityId from this context at each
	 * assessment.
	 */
	private VFAssessor assessor;

	/**
	 * A null session is refused because nearly every method delegates to it.
	 */
	public VFContext( SessionContext sessionContext ){
		if( sessionContext == null ) {
			throw new IllegalArgumentException( "Session Context cannot be null" );
		}
		this.sessionContext = sessionContext;

		assessor = new VFAssessor();
	}

	public SessionContext getSessionContext(){
		return sessionContext;
	}
	
	public boolean isVFEnabled(){
		return sessionContext.isVFEnabled();
	}
	
	public boolean isVFSupported(){
		return sessionContext.isVFSupported();
	}
	
	public int getVFId(){
		return sessionContext.getSelectedVFId();
	}
	
	public String[] getEffectiveVFList(){
		return sessionContext.getEffectiveVFList();
	}
	
	public String[] getEffectiveVFUserRoleList(){
		return sessionContext.getEffectiveVFRoleList();
	}
	
	public String getName(){
		return VF_CONTEXT;
	}
	
	public String toString(){
		return super.toString() + " " + VF_CONTEXT + "[" + sessionContext + "]";
	}

	/**
	 * Order matters: the session is reloaded before listeners are notified, so they see the new VF
	 * state; if the manager throws, neither step runs.
	 */
	public void changeVFContext( int vfId ) throws SecureSANException {
			SecureSANManager ssm = SecureSANManager.getInstance();
			Map map = ssm.changeVFContext( vfId );
			SessionContext sc = getSessionContext();
			sc.updateSession( map );
			updateContext();
	}

	/**
	 * Uses the chassis role, not the session's user role; it is null when the session has no
	 * chassis access.
	 */
	public Object checkAccess(ContextAwareEntity obj) {
		UserRole role = sessionContext.getChassisAccessRole();

		return assessor.assess(obj, role, this);		
	}

	/**
	 * Uses the VF-specific event type so listeners can tell a fabric switch apart from other
	 * context changes.
	 */
	public void updateContext(){
		ContextEvent e = new VFContextChangeEvent( this );
		fireContextChange( e );
	}
	
	public String getDebugEntityId() {
		return debugEntityId;
	}

	/**
	 * Null means assessment debug lines are logged for every entity; otherwise only for the entity
	 * with this id.
	 */
	public void setDebugEntityId( String debugEntityId ){
		this.debugEntityId = debugEntityId;
	}

	private void debug( String message ){
		WTLogger.getLogger( WTModule.ContextControl ).debug( VF_CONTEXT_PREFIX + message );
	}

	private class VFAssessor implements PermissionAssessor {		
		public UIPermission assess( ContextAwareEntity obj, UserRole role, Context context ){

			// Full access is the default; entities without a policy entry keep it.
			UIPermission permission = new UIPermission( PermissionType.FullAccess );

			WTPolicyEntity wtEntity = AccessController.getPolicyEntity( obj.getEntityID());
			debug(obj, "Entity = " + obj.getEntityID() + ", User role = " +	role);
			WTLogger log = WTLogger.getLogger(WTModule.ContextControl);
			log.trace("PolicyEntity = "+wtEntity);
			if (wtEntity == null) {
				debug( obj, "No WTPolicyEntity" );
			} else if (role == null || ! sessionContext.isChassisAccessible() ) {
				// chassis commands need chassis access
				if (wtEntity.isChassisCommand()) {
					// Reached only for a known policy entity with no chassis role or no chassis
					// access, and only when that entity is a chassis command.
					permission.setPermission(PermissionType.NoAccess);
				}
			}

			return permission;
		}

		private void debug ( ContextAwareEntity obj, String message ){
			// Filters by entity before delegating to the message-only overload.
			if (debugEntityId == null || debugEntityId.equals(obj.getEntityID())) {
				debug( message );
			}
		}

		private void debug( String message ){
			WTLogger.getLogger( WTModule.ContextControl ).debug( VF_CONTEXT_PREFIX + message );
		}
	}

	private class VFContextChangeEvent extends ContextEvent {
		public VFContextChangeEvent( Object source ){
			super( source );
		}
	}

	
}
