/*
 * Builds the RBAC class set once, when the class loads: one instance for each name in
 * MetaClass_Notations, plus the two in MetaClass_Notations_6_2_0 when the switch firmware is 6.2.0
 * or later. Values run 0 to 50 for the 51 base names, then 51 and 52 for the extra two, in array
 * order. Each instance goes into the notation map and into the sorted all array.
 * DEFAULT_AD_PERM_CLASS is created afterwards and goes into neither, so getType and contains do
 * not find it and size() does not count it.
 */
package com.obroren.dm.access;

import com.obroren.da.ObrorenEnum;
import com.obroren.wtcommon.util.FirmwareVersion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * This class is not exactly like Notation enums, but its behavior is the
 * same when it comes to get() and contains().
 */

public class RBACClassType extends ObrorenEnum
{
  /**
   * Read once at class load and before the static block, which relies on it already being set.
   */
  public static FirmwareVersion switchFirmware = FirmwareVersion.getSwitchFirmwareVersion();

  public static RBACClassType getType(String notation)
  {
    return map.get(notation);
  }

  public static boolean contains(String notation)
  {
    return map.get(notation) != null;
  }


  //BE interface methods
  public static int size()
  {
    // Either 51 or 53, depending on the firmware seen at load time.
    return all.length;
  }

  public ObrorenEnum[] getSupportedEnums()
  {
    return all;
  }

  /**
   * The constructor registers nothing; only the static block puts instances into the map.
   */
  protected RBACClassType(int value, String notation)
  {
    super(value, value, notation);
  }

  public String getName()
  {
    return getStringValue();
  }


  // The AD/permission matrix includes all RBAC classes supported by the 
  //system, including RBAC_DefaultADPerm (6.2.0+), which is not included in
  //the all[].
  public static final String MetaClass_Notations[] = {
    "RBAC_Audit", 
    "RBAC_AdminDomains", 
    "RBAC_ADSelect", 
    "RBAC_AG", 
    "RBAC_APM", 
    "RBAC_Authentication", 
    "RBAC_Blade", 
    "RBAC_ChassisConfiguration", 
    "RBAC_ConfigManagement", 
    "RBAC_Debug", 
    "RBAC_Diagnostics", 
    "RBAC_EthernetConfig", 
    "RBAC_Fabric", 
    "RBAC_FabricDistribution", 
    "RBAC_FabricRouting", 
    "RBAC_FabricWatch", 
    "RBAC_Factory", 
    "RBAC_FICON", 
    "RBAC_FirmwareManagement", 
    "RBAC_FRUManagement", 
    "RBAC_HA", 
    "RBAC_ISCSI", 
    "RBAC_License", 
    "RBAC_LocalUserEnvironment", 
    "RBAC_Logging", 
    "RBAC_ManagementAccessConfiguration", 
    "RBAC_ManagementServer", 
    "RBAC_NameServer", 
    "RBAC_NxPortManagement", 
    "RBAC_PhysicalComputerSystem", 
    "RBAC_PKI", 
    "RBAC_RADIUS", 
    "RBAC_Reboot", 
    "RBAC_RoutingAdvanced", 
    "RBAC_RoutingBasic", 
    "RBAC_Security", 
    "RBAC_SessionManagement", 
    "RBAC_SNMP", 
    "RBAC_Statistics", 
    "RBAC_StatisticsDevice", 
    "RBAC_StatisticsPort", 
    "RBAC_SwitchConfiguration", 
    "RBAC_SwitchManagement", 
    "RBAC_SwitchManagementIPConfiguration", 
    "RBAC_SwitchPortConfiguration", 
    "RBAC_SwitchPortManagement", 
    "RBAC_Topology", 
    "RBAC_UserManagement", 
    "RBAC_USBManagement", 
    "RBAC_WWNCard", 
    "RBAC_Zoning" 
  };

  public static final String MetaClass_Notations_6_2_0[] = {
    "RBAC_Configure",
    "RBAC_IPSec"
  };

  private static final HashMap<String, RBACClassType> map = new HashMap<String, RBACClassType>();

  public static final RBACClassType[] all;

  public static final RBACClassType DEFAULT_AD_PERM_CLASS;

  static 
  {
    //create all the RBAC class types
    int classCount = 0;
    for (int i=0; i<MetaClass_Notations.length; i++) {
      // classCount rises once per name, so values follow array order rather than map order.
      map.put(MetaClass_Notations[i], new RBACClassType(classCount++, MetaClass_Notations[i]));
    }
    
    if (switchFirmware.greaterThanorEquals(new FirmwareVersion("6.2.0"))) {
      for(int i=0; i<MetaClass_Notations_6_2_0.length; i++) {
        map.put(MetaClass_Notations_6_2_0[i], new RBACClassType(classCount++, MetaClass_Notations_6_2_0[i]));
      }
    }

    //sort them in the order of the value: they were created in the order of notation

    ArrayList list = new ArrayList(map.values());
    // HashMap values come out in hash order, so sorting with the inherited ordering is what gives
    // all a fixed order.
    Collections.sort(list);
    all = new RBACClassType[list.size()];
    for (int i=0; i<list.size(); i++) {
      all[i] = (RBACClassType)list.get(i);
    }
    
    // Made after all and the map are filled, so it stays out of both; its value sits far above
    // every real class value.
    DEFAULT_AD_PERM_CLASS = new RBACClassType(999999999, "RBAC_DefaultADPerm");
  }
}
