package com.obroren.dm.access;

import com.obroren.da.ObrorenEnum;

import java.util.HashMap;

/**
 * This class is to be used to define discrete values of needed for the
 * ModeAware filter types.  Its behavior is no different than ObrorenEnum
 * but it's needed to make sure we don't overlap it with other BEs.
 */

public class ModeAwareType extends ObrorenEnum
{
  public static final String VisibleModeOn_Notation = "visibleModeOn";
  public static final String InvisibleModeOn_Notation = "invisibleModeOn";
  public static final String ReadOnlyModeOn_Notation = "readonlyModeOn";
  public static final String EGMLicenseRequiredOn_Notation = "EGMLicenseRequiredOn";

  /**
   * This map must be declared before the constants below, because each constructor adds itself to
   * it during static initialization.
   */
  public static final HashMap map = new HashMap();

  public static final ModeAwareType VisibleModeOn = new ModeAwareType(0, VisibleModeOn_Notation);
  public static final ModeAwareType InvisibleModeOn = new ModeAwareType(1, InvisibleModeOn_Notation);
  public static final ModeAwareType ReadOnlyModeOn = new ModeAwareType(2, ReadOnlyModeOn_Notation);
  public static final ModeAwareType EGMLicenseRequiredOn = new ModeAwareType(3, EGMLicenseRequiredOn_Notation);

  public static final ModeAwareType all[] = {
    VisibleModeOn,
    InvisibleModeOn,
    ReadOnlyModeOn,
    EGMLicenseRequiredOn,
  };

  public static int size()
  {
    return all.length;
  }

  /**
   * The lookup is case-sensitive, unlike PermissionType.getType, and returns null for an unknown
   * notation.
   */
  public static ModeAwareType get(String notation)
  {
    return (ModeAwareType) map.get(notation);
  }

  public static boolean contains(String notation)
  {
    return map.get(notation) != null;
  }

  /**
   * Each new instance registers itself under its notation, so two instances with the same notation
   * leave only the later one in the map.
   */
  protected ModeAwareType(int value, String notation)
  {    
    super(value, value, notation);
    map.put(notation, this);
  }

  public ObrorenEnum[] getSupportedEnums()
  {
    return all;
  }

  public String toString()
  {
    return "ModeAwareType[Notation=" +getStringValue() + ",Value=" + getIntValue() + "]";
  }

}
