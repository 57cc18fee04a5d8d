package com.obroren.dm.access;

import com.obroren.da.ObrorenEnum;

import java.util.HashMap;

/**
 * How the permissions of an element's RBAC classes are put together:
 * Direct takes each class as it comes, Tolerant joins them, Strict keeps what all allow.
 */
public class RBACAwareType extends ObrorenEnum
{
  /**
   * Declared before the constants so the map exists when their constructors fill it. Moved below
   * them, the constructors would hit a null map.
   */
  private static final HashMap<String, RBACAwareType> map = new HashMap<String, RBACAwareType>();

  public static final RBACAwareType Direct = new RBACAwareType(0, "Direct");
  public static final RBACAwareType Tolerant = new RBACAwareType(1, "Tolerant");
  public static final RBACAwareType Strict = new RBACAwareType(2, "Strict");

  public static final RBACAwareType[] all = {Direct, Tolerant, Strict};

  protected RBACAwareType(int value, String notation)
  {
    super(value, value, notation);
    map.put(notation, this);
  }

  /**
   * Null for an unknown notation.
   */
  public static RBACAwareType getType(String notation)
  {
    // Exact case, unlike UserRole.getRole. A null notation gives null.
    return map.get(notation);
  }

  public ObrorenEnum[] getSupportedEnums()
  {
    return all;
  }
}
