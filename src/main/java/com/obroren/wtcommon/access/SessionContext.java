/*
 * Builds a per-login snapshot of identity, role, Admin Domain and Logic Fabric state from a
 * key/value map, and lets listeners be told when that context changes. The constructor and
 * updateSession both run init, which checks and reads the map through typed getters that throw
 * IllegalArgumentException on an absent key. A role given by name leads to the full AD/LF read,
 * while a role given as a number leads to fixed AD defaults. The resulting fields are then served
 * by plain getters, and fireContextChange delivers events to listeners that are held only weakly.
 */
package com.obroren.wtcommon.access;

import com.obroren.common.util.ArrayUtil;
import com.obroren.dm.access.LoginUser;
import com.obroren.dm.access.UserRole;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

public class SessionContext implements Context {

	private LoginUser   loginUser;

	private UserRole    userRole;

	private URL         sessionPeer;

	/**
	 * The only field hashCode uses, and also one of the fields equals compares.
	 */
	private int         sessionId;

	private boolean     valid;

	/**
	 * Set to VERSION_5_1 when the role arrives as a number and AD defaults are applied, and to
	 * VERSION_5_2 when it arrives as a role name.
	 */
	private int         version;


	// ----------------------------------------------
	// AD (Admin Domain) related information
	// ----------------------------------------------
	
	private String      selectedADName;
	
	private int         selectedADId;

	/**
	 * Read from the PFADMIN key, or set by setADDefaults when Admin, Root or Factory is the role.
	 */
	private boolean		userPFAdmin;

	private String[]    userADList;

	private boolean     adCapable;

	private boolean     trueADEnvironment;

	private boolean     switchIsMember;
	
	private String      homeAD;
	
	private String[]    effectiveADList;    // user defined AD list
	
	private String[]    userEffectiveADList;// AD list that effective for both User role + AD 
	
	// ----------------------------------------------
	// LF (Logic Fabric) related information
	// ----------------------------------------------
	
	private boolean     isVFEnabled = false;
	private boolean     isVFSupported = false;
	/**
	 * Derived from chassisAccessRole in init: false when that role is "Unknown" in any case or
	 * empty, true otherwise.
	 */
	private boolean     isChassisAccess = false;

	private String		homeVF;
	private String 		chassisAccessRole;

	// logic switch currently selected in PF, may not be a virtual switch
	private int			selectedVFId = -1;

	// all LS defined on switch
	private String[]    definedVFList;
	
	// LS + role combination, indexed by LS ID
	private String[]    effectiveVFList;
	private String[]    effectiveVFRoleList;	
	/**
	 * Created only when VF is enabled and keyed by VF id string; getRoleInVFContext returns null
	 * until then.
	 */
	private Map<String, UserRole> vfRoleMap;


	// ----------------------------------------------
	// Context information
	// ----------------------------------------------
	
	private String contextName = "Session Context";
	/** Context change listeners **/
	private Vector<WeakReference<ContextListener>> listeners = new Vector<WeakReference<ContextListener>>();



	public static final int VERSION_5_1 = 0;
	public static final int VERSION_5_2 = 1;
	
	private static final String USER = "user";
	private static final String USER_ROLE = "userRole";
	private static final String CURRENT_AD = "currentAD";
	private static final String CURRENT_AD_ID = "currentADId";
	private static final String PFADMIN = "pfAdmin";
	private static final String AD_CAPABLE = "adCapable";
	private static final String TRUE_AD_ENV = "trueADEnvironment";
	private static final String SWITCH_IS_MEMBER = "switchIsMember";
	private static final String SESSION_ID = "sessionId";
	private static final String PEER_URL = "PeerUrl";
	private static final String VALID = "valid";
	private static final String ACCESSIBLE_AD_LIST = "adList";
	private static final String EFFECTIVE_AD_LIST = "effectiveADList";
	private static final String USER_EFFECTIVE_AD_LIST = "userEffectiveADList";
	private static final String HOME_AD = "homeAD";

	// LFVF
    private static final String HOME_VF = "HomeVF";
	private static final String CHASSIS_ACCESS = "ChassisAccess";


	// LFVF support
	private static final String LF_ENABLED = "vfEnabled";
	private static final String LF_SUPPORTED = "vfSupported";
	private static final String SESSION_LF_ID = "sessionLFId";
	private static final String DEFINED_LF_LIST = "activeLFList";
	// LF-User Role combination list
	private static final String EFFECTIVE_LF_LIST = "userAccessibleLFList";
	private static final String EFFECTIVE_LF_ROLE_LIST = "userAccessibleLFRoleList";

	/**
	 * Every typed getter below goes through here, so an absent key or a null value always fails
	 * with the key in the message.
	 */
	public Object getAttribute( Map sessionInfo, String key ){
		Object obj = sessionInfo.get( key );
		if( obj == null ){
			throw new IllegalArgumentException( "Missing attribute " + key + "." );
		}
		return obj;
	}
	
	public boolean getBooleanAttribute( Map sessionInfo, String key ){
		// A value of the wrong type fails here with ClassCastException, not
		// IllegalArgumentException.
		Boolean obj = (Boolean)getAttribute( sessionInfo, key );
		return obj.booleanValue();
	}
	
	public int getIntAttribute( Map sessionInfo, String key ){
		Integer obj = (Integer)getAttribute( sessionInfo, key );
		return obj.intValue();
	}

	/**
	 * Zero passes the check; only negative values are rejected.
	 */
	public int getPositiveIntAttribute( Map sessionInfo, String key ){
		int value = getIntAttribute( sessionInfo, key );
		if( value < 0 ){
			throw new IllegalArgumentException( key + ": " + value );
		}
		return value;
	}
	
	public String getStringAttribute( Map sessionInfo, String key ){
		return (String)getAttribute( sessionInfo, key );
	}
	
	/**
	 * Accepts only a non-empty String array; an empty one is rejected just like an absent key.
	 */
	public String[] getArrayAttribute( Map sessionInfo, String key ){
		String[] obj = (String[])getAttribute( sessionInfo, key );
		if( obj.length == 0 ){
			throw new IllegalArgumentException( "Empty " + key + " received." );
		}
		return obj;
	}

	/**
	 * Fails with IllegalArgumentException if VALID is false or any required key is absent or
	 * malformed.
	 */
	public SessionContext( Map sessionInfo ){
		init( sessionInfo );
	}
  
	private void init( Map sessionInfo ){
		// Checked first, so a map flagged invalid is rejected before any field is assigned.
		boolean b = getBooleanAttribute( sessionInfo, VALID );
		if( ! b ){
			throw new IllegalArgumentException( "Attempt to create an invalid session denied." );
		}
		valid = true;
		
		String user = getStringAttribute( sessionInfo, USER );
		loginUser = new LoginUser( user );

	 	String role = getStringAttribute( sessionInfo, USER_ROLE );
		// A role name is tried first; on success the map is read as VERSION_5_2 data with AD and
		// LF keys.
		userRole = UserRole.getRole( role );
		if( userRole == null ){
			/* 
			 * Role may be given as an integer
			 */
			try{
				// A role that is neither a known name nor a number leaves userRole null and leads
				// to the exception just below.
				userRole = UserRole.getRole( Integer.parseInt( role ) );
			}catch( NumberFormatException ignore ){}
			if( userRole == null ){
				throw new IllegalArgumentException( "userRole: " + role );
			}
			// setADDefaults reads userRole to set userPFAdmin, so it must run after the role is
			// resolved.
			version = VERSION_5_1;
			
			/*
			 * No AD information available, use defaults
			 */
			setADDefaults();
		}else{
			version = VERSION_5_2;
			
			selectedADName = getStringAttribute( sessionInfo, CURRENT_AD );
			selectedADId = getPositiveIntAttribute( sessionInfo, CURRENT_AD_ID );
			
			userPFAdmin = getBooleanAttribute( sessionInfo, PFADMIN );
			adCapable = getBooleanAttribute( sessionInfo, AD_CAPABLE );
			trueADEnvironment = getBooleanAttribute( sessionInfo, TRUE_AD_ENV );
			switchIsMember = getBooleanAttribute( sessionInfo, SWITCH_IS_MEMBER );
			homeAD = getStringAttribute( sessionInfo, HOME_AD );

			// LF keys are optional and are read only when LF_ENABLED is present; otherwise
			// isVFEnabled, isVFSupported and selectedVFId keep their current values (false, false,
			// -1 on first build).
			if( sessionInfo.get( LF_ENABLED ) != null ){
				isVFEnabled = getBooleanAttribute( sessionInfo, LF_ENABLED );
				isVFSupported = getBooleanAttribute( sessionInfo, LF_SUPPORTED );
				selectedVFId = getPositiveIntAttribute( sessionInfo, SESSION_LF_ID );
			}
			
			// Two layouts are possible: with VF enabled, VF lists and the chassis role are
			// required and the AD lists are not read; without it, the three AD lists are required
			// instead.
			if( isVFEnabled ){
				vfRoleMap = new HashMap<String, UserRole>();

				homeVF = getStringAttribute( sessionInfo, HOME_VF );
				definedVFList = getArrayAttribute( sessionInfo, DEFINED_LF_LIST );
				effectiveVFList = getArrayAttribute( sessionInfo, EFFECTIVE_LF_LIST );
				effectiveVFRoleList = getArrayAttribute( sessionInfo, EFFECTIVE_LF_ROLE_LIST );
				chassisAccessRole = getStringAttribute( sessionInfo, CHASSIS_ACCESS );

				// Must run after vfRoleMap is created just above and after both lists are read, or
				// the map stays empty.
				populateVFRoleMap( effectiveVFList, effectiveVFRoleList );

				if( "Unknown".equalsIgnoreCase( chassisAccessRole ) || chassisAccessRole.length() == 0 ){
					isChassisAccess = false;
				} else {
					isChassisAccess = true;
				}

				// Example: with selectedVFId 128 and homeVF "128", the role from USER_ROLE stays;
				// with homeVF "10", userRole becomes the map entry for "128", which is null if
				// that VF is not in the effective list.
				String currentVF = String.valueOf( selectedVFId );
				if( ! homeVF.equalsIgnoreCase( currentVF )  ) {
					userRole = vfRoleMap.get( currentVF );
				}
				
			}else{
				/*
				 * this is not LF (Logic Fabric) enabled environment
				 */
				userADList = getArrayAttribute( sessionInfo, ACCESSIBLE_AD_LIST );
				effectiveADList = getArrayAttribute( sessionInfo, EFFECTIVE_AD_LIST );
				userEffectiveADList = getArrayAttribute( sessionInfo, USER_EFFECTIVE_AD_LIST );
			}
			
		}
		
		// Read on both paths, after the version-specific keys, so a missing sessionId or peer URL
		// fails only after the earlier fields have already been assigned.
		sessionId = getIntAttribute( sessionInfo, SESSION_ID );
		sessionPeer = (URL)getAttribute( sessionInfo, PEER_URL );
	}

	/**
	 * Pairs the lists by index, e.g. {"10","20"} with {"admin","user"}; when the lengths differ,
	 * nothing is added; names UserRole does not know map to null.
	 */
	private void populateVFRoleMap( String[] vfs, String[] roles ){
		if( vfs.length == roles.length && vfRoleMap != null ){
			for( int i = 0 ; i < vfs.length ; i++ ){
				vfRoleMap.put( vfs[i], UserRole.getRole( roles[i] ) );
			}
		}
	}


	/**
	 * Reruns init on this instance; fields a pass does not assign, such as AD lists on a
	 * VF-enabled update, keep their earlier values.
	 */
	public synchronized void updateSession( Map sessionInfo ){
		init( sessionInfo );
	}

	/**
	 * Defaults for role-as-number sessions; userEffectiveADList is left untouched, so it stays
	 * null for a newly built context.
	 */
	private void setADDefaults(){
		selectedADName = "AD0";
		selectedADId = 0;
		userPFAdmin = (userRole == UserRole.Admin || userRole == UserRole.Root || userRole == UserRole.Factory );
		adCapable = false;
		trueADEnvironment = false;
		switchIsMember = true;
		userADList = new String[]{ "ALL" };
		homeAD = "AD0";
		effectiveADList = new String[]{ "AD0", "AD255" }; 
	}
	
	public String getSelectedADName(){
		return selectedADName;
	}
	
	public int getSelectedADId(){
		return selectedADId;
	}
	
	public void setSelectedAD( String selectedADName, int selectedADId ){
		this.selectedADName = selectedADName;
		this.selectedADId = selectedADId;
	}
	
	public LoginUser getLoginUser(){
		return loginUser;
	}
	
	public boolean isUserPFAdmin(){
		return userPFAdmin;
	}

	public UserRole getUserRole(){
		return userRole;
	}

	public URL getSessionPeer(){
		return sessionPeer;
	}
	
	/**
	 * Needs sessionPeer set, which init always does once construction succeeds.
	 */
	public String getSessionPeerString(){
		return sessionPeer.toString();
	}
	
	public int getSessionId(){
		return sessionId;
	}

	public boolean isValid(){
		return valid;
	}
	
	public void setValid( boolean valid ) {
		this.valid = valid;
	}

	/**
	 * Compares identity, peer, user, role, selected AD and validity only; VF state, AD lists and
	 * version are ignored.
	 */
	public boolean equals( SessionContext another ){
		boolean b =
			sessionId == another.sessionId &&
			selectedADId == another.selectedADId &&
			sessionPeer.equals( another.sessionPeer ) &&
			loginUser.equals( another.loginUser ) && 
			Objects.equals( userRole, another.userRole ) &&
			valid == another.valid;
		return b;
	}
	
	/**
	 * Any non-SessionContext argument, including null, returns false.
	 */
	public boolean equals( Object obj ){
		if( !( obj instanceof SessionContext ) ){
			return false;
		}
		return equals( (SessionContext)obj );
	}

	/**
	 * Masks off the sign bit, e.g. sessionId -5 hashes to 2147483643; contexts that are equal
	 * share sessionId, so they share the hash too.
	 */
	public int hashCode(){
		int hash = sessionId & 0x7fffffff;
		return hash;
	}
	
	/**
	 * Grants or denies purely on the valid flag; the entity is not examined.
	 */
	public Object checkAccess( ContextAwareEntity entity ){
		return new Boolean( valid );
	}

	public String getName() {
		return contextName;
	}

	public synchronized void addContextChangeListener(ContextListener l) {
		listeners.add(new WeakReference<ContextListener>(l));
	}

	public synchronized void removeAllContextChangeListener(){
		listeners.removeAllElements();
	}

	/**
	 * Matches by identity against each referent, so duplicate registrations of the same listener
	 * are all removed.
	 */
	public synchronized void removeContextChangeListener(ContextListener l) {
		listeners.removeIf(r -> r.get() == l);
	}

	/**
	 * Iterates a copy, so listeners may add or remove listeners from within contextChanged without
	 * disturbing this loop.
	 */
	protected void fireContextChange(ContextEvent evt) {
		@SuppressWarnings("unchecked")
		Vector<WeakReference<ContextListener>> v = (Vector<WeakReference<ContextListener>>)listeners.clone();
		Iterator<WeakReference<ContextListener>> it = v.iterator();
		while (it.hasNext()) {
			// listeners are held weakly; skip those already collected
			ContextListener l = it.next().get();
			if (l != null) {
				l.contextChanged(evt);
			}
		}
	}

	/**
	 * Listeners get a plain ContextEvent with this context as source.
	 */
	public void updateContext() {
		fireContextChange(new ContextEvent(this));
	}

	public String getADName() {
		return selectedADName;
	}

	public void setADName(String ad) {
		this.selectedADName = ad;
	}
	  
	public int getADNumber(){
		return selectedADId;
	}

	public String getUserName(){
		return loginUser.getName();
	}
		
	public boolean isADCapable() {
		return adCapable;
	}

	public String[] getUserADList() {
		return userADList;
	}

	public boolean isTrueADEnvironment(){
		return trueADEnvironment;
	}
  
	public boolean isSwitchMember() {
		return switchIsMember;
	}
	
	public String getHomeAD(){
		return homeAD;
	}

	public String[] getEffectiveADList(){
		return effectiveADList;
	}

	public String[] getUserEffectiveADList() {
		return userEffectiveADList;
	}
	
	public int getVersion(){
		return version;
	}

	// LF (switch) access
	public boolean isVFEnabled(){
		return isVFEnabled;
	}

	public boolean isVFSupported(){
		return isVFSupported;
	}

	public String getHomeVF() {
		return homeVF;
	}

	public int getSelectedVFId() {
		return selectedVFId;
	}
	
	public String[] getDefinedVFList() {
		return definedVFList;
	}
	
	/**
	 * Get list of LF that has access according to current AD for current user role
	 */
	public String[] getEffectiveVFList() {
		return effectiveVFList;
	}
	
	/**
	 * return list of role assignment matching Logic Fabric list
	 */
	public String[] getEffectiveVFRoleList() {
		return effectiveVFRoleList;
	}

	public boolean isChassisAccessible() {
		return isChassisAccess;
	}

	/**
	 * Null unless isChassisAccess; the stored string is trimmed before lookup, and an unknown name
	 * also yields null.
	 */
	public UserRole getChassisAccessRole(){
		UserRole chassisRole = null;
		if( isChassisAccess ){
			chassisRole = UserRole.getRole( chassisAccessRole.trim() );
		}
		return chassisRole;
	}
	
	/**
	 * Null when fid is null, VF is not enabled, or fid is not in the effective VF list.
	 */
	public UserRole getRoleInVFContext( String fid ){
		UserRole role = null;
		if( fid != null && vfRoleMap != null ){
			role = vfRoleMap.get( fid );
		}
		
		return role;
	}

	/**
	 * VF fields are not included, only session, user and AD state.
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer( "SessionContext[sessionId=" );
		sb.append( sessionId ).append( ", peerUrl=" ).append( sessionPeer ).append( ", valid=" ).append( valid );
		sb.append( "\nuser=" ).append( loginUser ).append( ", user role=" ).append( userRole );
		sb.append( "\ncurrent AD Name =").append( selectedADName );
		sb.append( ", current AD ID = ").append( selectedADId );
		sb.append( ", homeAD = ").append( homeAD );
		sb.append( ", userADList=" ).append( ArrayUtil.toString( userADList ) );
		sb.append( "\nadCapable=" ).append( adCapable ).append( ", trueADEnviroment=" ).append( trueADEnvironment );
		sb.append( ", pfAdmin=" ).append( userPFAdmin ).append( ", switchIsMember=" ).append( switchIsMember ).append( "]" );

		return sb.toString();
	}
}
