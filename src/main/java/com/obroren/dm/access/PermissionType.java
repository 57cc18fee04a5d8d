/*
 * Defines five permission levels ranked by their int value, from NoAccess at 0 to Invisible at 4,
 * so Invisible ranks above FullAccess. Each level registers itself under its lowercased notation,
 * which lets getType match names in any case. compareTo, equals and hashCode all use only the int
 * value.
 */
package com.obroren.dm.access;

import com.obroren.da.ObrorenEnum;

import java.util.HashMap;

public class PermissionType extends ObrorenEnum implements Comparable
{
  public static int size()
  {
    return all.length;
  }

  protected PermissionType(int value, String notation)
  {
    super(value, value, notation);
    // Stored lowercased so getType("full-access") and getType("Full-Access") both return
    // FullAccess; a null notation throws NullPointerException.
    map.put(notation.toLowerCase(), this);
  }

  public static PermissionType getType(String notation)
  {
    return (PermissionType) map.get(notation.toLowerCase());
  }

  protected int getValue()
  {
    return getIntValue();
  }

  public String getNotation()
  {
    return getStringValue();
  }

  public ObrorenEnum[] getSupportedEnums()
  {
    return all;
  }

  //Permission types: the bigger value means the higher permission
  public int compareTo(PermissionType thatType)
  {
    int thisVal = getIntValue();
    int thatVal = thatType.getIntValue();

    // For example FullAccess (3) against Invisible (4) gives -1.
    return (thisVal<thatVal ? -1 : (thisVal==thatVal ? 0 : 1));
  }

  public int compareTo(Object o) {
    // Throws ClassCastException for a non-PermissionType argument; equals returns false instead.
    return compareTo((PermissionType)o);
  }

  public boolean equals(Object obj) {
    return obj instanceof PermissionType && compareTo(obj) ==0;
  }

  public int hashCode() {
    return getIntValue();
  }

  public String getString()
  {
    return "PermissionType[Notation=" +getStringValue() + ", Value=" + getIntValue() + "]";
  }

  /**
   * Must stay above the constants: static fields initialize in textual order, and each constructor
   * writes into this map.
   */
  private static final HashMap map = new HashMap();

  public static final PermissionType NoAccess = new PermissionType(0, "No-Access");
  public static final PermissionType ReadOnly = new PermissionType(1, "Read-Only");
  public static final PermissionType WriteOnly = new PermissionType(2, "Write-Only");
  public static final PermissionType FullAccess = new PermissionType(3, "Full-Access");
  public static final PermissionType Invisible = new PermissionType(4, "Invisible");

  public static final PermissionType[] all = {NoAccess,
					      ReadOnly,
					      WriteOnly,
					      FullAccess,
					      Invisible}; 
}
