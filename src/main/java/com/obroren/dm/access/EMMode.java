package com.obroren.dm.access;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
   The management modes
 */

public class EMMode
{
  /**
   * Each Type is added by its notation, so a second Type with the same notation would replace the
   * first. The constructors do not touch EMMode, so whichever class loads first, both are complete.
   */
  private static final Map<String, Type> Types = new HashMap<String, Type>();
  static {
    for (Type type : Type.values()) Types.put(type.getNotation(), type);
  }

  /**
     Type consists of notation, property file, display name and supported flag;
     EMMode registers each type by its notation.
   */
  public static enum Type {
    //notation, property file, display name, and supported flag 
    McDATAFabric("McDATAFabric", "McdataFabric.properties", "McDATA Fabric", true),
    McDATAOpenFabric("McDATAOpenFabric", "McdataOpenFabric.properties", "McDATA Open Fabric", true),
    OpenFabric("OpenFabric", "OpenFabric.properties", "Open Fabric", true),
    NonPrimaryFCS("NonPrimaryFCS", "NonPrimaryFCS.properties", "NonPrimaryFCS", true),
    /**
     * The notation "WTWithoutEGM" differs from the constant name, so getType must be called with
     * the notation string.
     */
    WTWithoutEGMLicense("WTWithoutEGM", "EGMFeatures.properties", "Web Tools", true);

    Type(String notation, String propertyFile, String displayName, boolean supported) {
      this.notation = notation;
      this.propertyFile = propertyFile;
      this.supported = supported;
      this.displayName = displayName;
    }

    public String getPropertyFile(){ return propertyFile;}
    public String getNotation() {return notation; }
    public String getDisplayName() {return displayName; }
    public boolean isSupported() {return supported;}

    private String propertyFile;
    private String notation;
    private String displayName;
    private boolean supported = false;
  }

  public final static int SwitchValue_ObrorenNative = 0;
  public final static int SwitchValue_OpenFabric = 1;
  public final static int SwitchValue_McDATAFabric = 2;
  public final static int SwitchValue_McDATAOpenFabric = 3;

  public final static Type McDATAFabric = EMMode.Type.McDATAFabric;
  public final static Type McDATAOpenFabric = EMMode.Type.McDATAOpenFabric;
  public final static Type OpenFabric = EMMode.Type.OpenFabric;
  public final static Type NonPrimaryFCS = EMMode.Type.NonPrimaryFCS;
  public final static Type WTWithoutEGMLicense = EMMode.Type.WTWithoutEGMLicense;

  /**
   * HashMap iteration order is not defined, so the order of this list is not declaration order.
   */
  public static List<Type> getAllTypes() {
    List<Type> list = new ArrayList<Type>();
    Iterator<Type> it = Types.values().iterator();
    while (it.hasNext()) {
      list.add(it.next());
    }
    return list;
  }

  /**
   * Every Type is currently created with supported set to true, so this returns the same set as
   * getAllTypes.
   */
  public static List<Type> getSupportedTypes() {
    List<Type> list = new ArrayList<Type>();
    Iterator<Type> it = Types.values().iterator();
    while (it.hasNext()) {
      Type type = it.next();
      if (type.isSupported()) 
	list.add(type);
    }
    return list;
  }

  /**
   * Returns null for an unknown notation.
   */
  public static Type getType(String notation) { return Types.get(notation); }
}
