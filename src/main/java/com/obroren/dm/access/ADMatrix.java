package com.obroren.dm.access;

import com.obroren.wtcommon.debug.WTLogger;
import com.obroren.wtcommon.debug.WTModule;
import com.obroren.wtcommon.util.FirmwareVersion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The ADMatrix object stores the permissions for every RBAC class
 * and member of an AD.
 */

public class ADMatrix
{

  private Map permissionsMap = new HashMap();

  public static boolean validate(ADMatrix matrix)
  {
    // Only the entry count is checked, not which classes are present; with firmware 6.2.0 or later
    // RBACClassType.size() includes the two extra classes, so a matrix built for older firmware
    // fails here.
    if (matrix.permissionsMap.size() != RBACClassType.size()) {
      WTLogger.getLogger(WTModule.ContextControl).warn("Invaild matrix: RBAC class entries don't match with RBACClassType");
      return false;
    }

    return true;
  }

  //the RBAC classes and permisions in the map must exactly match those in RBACClassType
  public void addEntry(RBACClassType rclass, Map adPermissions, boolean isSwitchMembershipReqd)
  {
    if (rclass == null) {
      throw new IllegalArgumentException("RBAC class not supplied");
    }

    if (adPermissions == null) {
      throw new IllegalArgumentException("AD permissions not supplied");
    }

    // All three AD keys must be present; an entry that lacks any of them is rejected before
    // anything is stored.
    PermissionType permission = (PermissionType) adPermissions.get(AD0);
    if (permission == null) {
      throw new IllegalArgumentException("AD0 permissions not supplied");
    }

    permission = (PermissionType) adPermissions.get(AD255);
    if (permission == null) {
      throw new IllegalArgumentException("AD255 permissions not supplied");
    }

    permission = (PermissionType) adPermissions.get(AD1_254);
    if (permission == null) {
      throw new IllegalArgumentException("AD1-254 permissions not supplied");
    }

    ADPermissions ap = new ADPermissions(adPermissions, isSwitchMembershipReqd);

    // A second call for the same class replaces the earlier entry rather than merging with it.
    permissionsMap.put(rclass, ap);
  }

  /**
   * 
   * @param rclass - the RBAC class to query.
   * @param adNumber - the AD number
   * @param isSwitchMember - Used in switch-membership scenario.  This is
   *                         true if the AD has switch membership acesss
   *                         to the switch (for Switch Membership),
   *                         false if not.  Ignored if switch membership
   *                         is not required for the RBAC class.
   * @return PermissionType - the permission that the AD has for the rclass.
   */
  public PermissionType query(RBACClassType rclass, int adNumber, boolean isSwitchMember)
  {
    if (rclass == null) {
      throw new IllegalArgumentException("Null RBAC class");
    }

    // A class with no entry falls back to DEFAULT_AD_PERM_CLASS only on firmware 6.2.0 or later;
    // below that the lookup result stays null and the answer is NoAccess.
    ADPermissions adPermissions = (ADPermissions) permissionsMap.get(rclass);
    //check if we have the factory defaults on the switch (FOS 6.2.0)
    //for the specific rclass, whose permissions may have been changed .
    //If not found, use the factory defaults for 6.2.0
    //If FOS < 6.2.0, the factory defaults entry may not exist.
    if (adPermissions == null &&
      FirmwareVersion.getSwitchFirmwareVersion().greaterThanorEquals(new FirmwareVersion("6.2.0"))) {
      adPermissions = (ADPermissions) permissionsMap.get(RBACClassType.DEFAULT_AD_PERM_CLASS);
    }

    PermissionType permission1 = null;
    PermissionType permission2 = null;
    PermissionType permission = null;
    String source1 = null;
    String source2 = null;
    String source = null;

    if (adPermissions == null) {
      source1 = "Not Found";
      permission1 = PermissionType.NoAccess;
    } else if (adPermissions.isSwitchMembershipReqd() == true && isSwitchMember == false) {
      source1 = "Switch Membership";
      permission1 = PermissionType.ReadOnly;
    } else {
      source1 = "Switch Membership";
      permission1 = PermissionType.FullAccess;
    }

    // A NoAccess result here only comes from a missing entry, which also means adPermissions is
    // null and cannot be indexed below.
    if (permission1 == PermissionType.NoAccess) {  //don't need to continue
      permission = permission1;
    } else {
      // Any AD number other than 0 or 255, including negative or out-of-range values, uses the
      // AD1-254 entry.
      switch (adNumber) {
      case 0:
	permission2 = adPermissions.permissions[ADPermissions.AD0];
	source2 = AD0;
	break;
      case 255:
	permission2 = adPermissions.permissions[ADPermissions.AD255];
	source2 = AD255;
	break;
      default:
	permission2 = adPermissions.permissions[ADPermissions.AD1_254];
	source2 = AD1_254;
	break;
      }
      //apply the lower of the switch membership and AD permissions
      //compareTo considers Invisible higher than FullAccess
      int comp = permission1.compareTo(permission2);
      if (comp < 0) {
	source = source1;
	permission = permission1;
      } else if (comp > 0) {
	source = source2;
	permission = permission2;
      } else {//=
	// On a tie the source lists both parts, as in "Switch Membership/AD0", but only when
	// membership is required.
	source = (adPermissions.isSwitchMembershipReqd() ? source1 + "/" : "") + source2;
	permission = permission2;
      }
    }

    debug(rclass, source, permission);

    return permission;
  }

  public static final String AD0 = "AD0";
  public static final String AD255 = "AD255";
  public static final String AD1_254 = "AD1-254";
  public static final String SWITCH_MEMBERSHIP = "Switch Membership";

  private void debug(RBACClassType rclass, String source, PermissionType permission)
  { 
    WTLogger.getLogger(WTModule.ContextControl).debug("<AD Matrix> RBAC class = " + rclass + ", source = " + source + ", permission = " + permission);
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();

    sb.append("ADMatrix[\n");
    Set keys = permissionsMap.keySet();
    List list = new ArrayList(keys);
    // Sorting relies on RBACClassType being Comparable through ObrorenEnum, which is not shown
    // here, and makes the output order independent of hash order.
    Collections.sort(list);

    for (int i=0; i<list.size(); i++) {
      Object o = list.get(i);

      sb.append(" (" + o).append(" ");
      sb.append(permissionsMap.get(o) + ")\n");
    }

    return sb.toString();
  }

  class ADPermissions
  {
    public static final int AD0 = 0;
    public static final int AD255 = 1;
    public static final int AD1_254 = 2;

    /**
     * Indexed by the AD0, AD255 and AD1_254 constants above.
     */
    PermissionType[] permissions = new PermissionType[3];
    boolean switchMembershipReqd;

    public ADPermissions(Map permissionsMap, boolean switchMembershipReqd)
    {
      permissions[AD0] = (PermissionType) permissionsMap.get(ADMatrix.AD0);
      permissions[AD255] = (PermissionType) permissionsMap.get(ADMatrix.AD255);
      permissions[AD1_254] = (PermissionType) permissionsMap.get(ADMatrix.AD1_254);

      this.switchMembershipReqd = switchMembershipReqd;
    }

    public String toString()
    {
      StringBuffer sb = new StringBuffer();

      sb.append("AD0: ").append(permissions[AD0]).append(", AD255: ").append(permissions[AD255]);
      sb.append(", others: ").append(permissions[AD1_254]).append(", Switch membership required=" + switchMembershipReqd);

      return sb.toString();
    }

    public boolean isSwitchMembershipReqd()
    {
      return switchMembershipReqd;
    }
  }
}
