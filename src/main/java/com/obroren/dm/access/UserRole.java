/*
 * Ten fixed roles, each registered by its constructor in two lookup maps, one by lower-cased name
 * and one by int value. getRole(String) lower-cases its argument first, so "ADMIN" and "admin"
 * both give Admin; getRole(int) looks the value up as given.
 */
package com.obroren.dm.access;

import com.obroren.da.ObrorenEnum;

import java.util.HashMap;

/**
 * The user roles. The older session format gives the role as its int value.
 */
public class UserRole extends ObrorenEnum
{
  /**
   * These maps are declared before the constants because static initializers run in text order;
   * below them they would still be null when the constructors put into them.
   */
  private static final HashMap<String, UserRole> map = new HashMap<String, UserRole>();
  private static final HashMap<Integer, UserRole> valueMap = new HashMap<Integer, UserRole>();

  public static final UserRole Operator = new UserRole(0, "Operator");
  public static final UserRole Admin = new UserRole(1, "Admin");
  public static final UserRole SwitchAdmin = new UserRole(2, "SwitchAdmin");
  public static final UserRole SecurityAdmin = new UserRole(3, "SecurityAdmin");
  public static final UserRole BasicSwitchAdmin = new UserRole(4, "BasicSwitchAdmin");
  public static final UserRole Factory = new UserRole(5, "Factory");
  public static final UserRole Root = new UserRole(6, "Root");
  public static final UserRole FabricAdmin = new UserRole(7, "FabricAdmin");
  public static final UserRole ZoneAdmin = new UserRole(8, "ZoneAdmin");
  public static final UserRole User = new UserRole(9, "User");

  /**
   * Roles in value order, 0 to 9, as returned by getSupportedEnums.
   */
  public static final UserRole[] all = {Operator, Admin, SwitchAdmin, SecurityAdmin, BasicSwitchAdmin,
                                        Factory, Root, FabricAdmin, ZoneAdmin, User};

  protected UserRole(int value, String notation)
  {
    super(value, value, notation);
    map.put(notation.toLowerCase(), this);
    valueMap.put(value, this);
  }

  /**
   * The role by name, ignoring case; null when unknown.
   */
  public static UserRole getRole(String notation)
  {
    return notation == null ? null : map.get(notation.toLowerCase());
  }

  /**
   * The role by its int value; null when unknown.
   */
  public static UserRole getRole(int value)
  {
    // The int is boxed to an Integer key, matching the keys put by the constructor.
    return valueMap.get(value);
  }

  public ObrorenEnum[] getSupportedEnums()
  {
    return all;
  }
}
