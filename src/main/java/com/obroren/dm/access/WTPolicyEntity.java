package com.obroren.dm.access;

import com.obroren.common.util.ArrayUtil;

/**
 * The access policy of one UI element: its operation mode, how its RBAC
 * classes are put together, whether it is AD aware and whether it is a chassis command.
 */
public class WTPolicyEntity
{
  private String entityID;
  private UIPermission opMode;
  private RBACAwareType rbacAwareness;
  private RBACClassType[] rbacClasses;
  private boolean adAware;
  private boolean chassisCommand;

  public WTPolicyEntity(String entityID, UIPermission opMode, RBACAwareType rbacAwareness,
                        RBACClassType[] rbacClasses, boolean adAware, boolean chassisCommand)
  {
    this.entityID = entityID;
    this.opMode = opMode;
    this.rbacAwareness = rbacAwareness;
    // The array is held as passed, and getRBACClasses returns that same array.
    this.rbacClasses = rbacClasses;
    this.adAware = adAware;
    this.chassisCommand = chassisCommand;
  }

  public String getEntityID()
  {
    return entityID;
  }

  public UIPermission getOpMode()
  {
    return opMode;
  }

  public RBACAwareType getRBACAwareness()
  {
    return rbacAwareness;
  }

  public RBACClassType[] getRBACClasses()
  {
    return rbacClasses;
  }

  /**
   * RBAC aware when the element names at least one RBAC class.
   */
  public boolean isRBACAware()
  {
    // An empty array, which WTPolicyEntityDto gives when no classes are named, means not RBAC
    // aware. So does null.
    return rbacClasses != null && rbacClasses.length > 0;
  }

  public boolean isADAware()
  {
    return adAware;
  }

  public boolean isChassisCommand()
  {
    return chassisCommand;
  }

  public String toString()
  {
    return "WTPolicyEntity[" + entityID + ", opMode=" + opMode + ", RBAC awareness=" + rbacAwareness
      + ", RBAC classes=" + ArrayUtil.toString(rbacClasses) + ", AD aware=" + adAware
      + ", chassis command=" + chassisCommand + "]";
  }
}
