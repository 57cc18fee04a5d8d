/*
 * Keeps, for each management mode, a map from entity id to ModeAwareType and an on/off flag, and
 * turns the two into a PermissionType in query. Entries come in one at a time through
 * addEntityEntry, which creates the mode's entity map on first use and also records the entity in
 * one of two lookup sets, or a whole map at once through updateModeEntry, which leaves those sets
 * alone. A mode with no status is treated as off, and an entity with no entry under a mode gets
 * FullAccess. Only statusMap is wrapped in a synchronized map; the other maps and sets are plain
 * collections.
 */
package com.obroren.dm.access;

import com.obroren.wtcommon.debug.WTLogger;
import com.obroren.wtcommon.debug.WTModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class defines the access mode matrix.
 */


public class ModeMatrix
{
  /**
   * Returns true without reading the argument, so any matrix, null included, passes.
   */
  public static boolean validate(ModeMatrix matrix)
  {
    return true;
  }

  /**
   * Returns the live field, so changes the caller makes to this map change this matrix.
   */
  public Map<EMMode.Type, Map> getMatrixMap() {
    return modeMap;
  }

  public Map<EMMode.Type, Boolean> getStatusMap() {
    return statusMap;
  }

  /**
   * A new list, so callers may change it freely; its order follows HashMap iteration and is not
   * fixed.
   */
  public List<EMMode.Type> getModes() {
    List<EMMode.Type> list = new ArrayList<EMMode.Type>();
    list.addAll(modeMap.keySet());
    return list;
  }

  public List<EMMode.Type> getOnModes() {
    List<EMMode.Type> list = new ArrayList<EMMode.Type>();
    // Values are never null here because updateModeStatus is the only writer and always stores a
    // Boolean.
    Iterator<Map.Entry<EMMode.Type, Boolean>> it =statusMap.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<EMMode.Type, Boolean> entry = it.next();
      if (entry.getValue().booleanValue()) {
	list.add(entry.getKey());
      }
    }

    return list;
  }

  public boolean isModeOn(EMMode.Type mode) {
    // A mode never given a status counts as off.
    Boolean b = statusMap.get(mode);
    return b != null ? b.booleanValue() : false;
  }

  /**
     @param mode the mode whose permission is required
     @param entity the entity
     @return PermissionType the permission
  */
  public PermissionType query(EMMode.Type mode, String entity) 
  {
    ModeAwareType mtype = getModeAwareType(mode, entity);
    // No entry for this entity under this mode leaves it unrestricted, whatever the mode's status.
    if (mtype == null) {
      return PermissionType.FullAccess;
    }

    boolean isOn = isModeOn(mode);

    PermissionType ptype = null;

    // VisibleModeOn and InvisibleModeOn swap results with the status: on gives FullAccess and
    // Invisible, off gives Invisible and FullAccess; ReadOnlyModeOn limits only while on, and
    // EGMLicenseRequiredOn gives FullAccess either way.
    if (isOn) {
      if (mtype == ModeAwareType.VisibleModeOn) {
	ptype = PermissionType.FullAccess;
      } else if (mtype == ModeAwareType.InvisibleModeOn) {
	ptype = PermissionType.Invisible;
      } else if (mtype == ModeAwareType.ReadOnlyModeOn) {
	ptype = PermissionType.ReadOnly;
      } else if (mtype ==ModeAwareType.EGMLicenseRequiredOn) {
        ptype = PermissionType.FullAccess;
      } else {
	throw new IllegalArgumentException("Invalid Mode Type:" + mode);
      }
    } else {
      if (mtype == ModeAwareType.VisibleModeOn) {
        ptype = PermissionType.Invisible;
      } else if (mtype == ModeAwareType.InvisibleModeOn) {
        ptype = PermissionType.FullAccess;
      } else if (mtype == ModeAwareType.ReadOnlyModeOn) {
        ptype = PermissionType.FullAccess;
      } else if (mtype ==ModeAwareType.EGMLicenseRequiredOn) {
        ptype = PermissionType.FullAccess;
      }else {
	throw new IllegalArgumentException("Invalid Mode Type:" + mode);
      }
    }

    WTLogger.getLogger(WTModule.ContextControl).trace("Mode=" + mode + ", entity=" + entity + ", isOn=" + isOn + ", Permission Type=" + ptype);
    return ptype;
  }

  public ModeAwareType getModeAwareType(EMMode.Type mode, String entity)
  {
    if (mode == null) {
      throw new IllegalArgumentException("Invalid Mode Type:" + mode);
    }

    if (entity == null) {
      throw new IllegalArgumentException("Invalid Entity ID:" + entity);
    }

    // Null here means the mode has no entity map at all, which query treats the same as a missing
    // entity.
    Map entityMap = getEntityMap(mode);

    if (entityMap == null) {
      return null;
    }

    ModeAwareType mtype = (ModeAwareType) entityMap.get(entity);
    if (mtype == null) {
      return null;
    }

    WTLogger.getLogger(WTModule.ContextControl).trace("ModeAware Type=" + mtype);
    return mtype;
  }

  public boolean isModeAware(String entity) {
    // Filled only by addEntityEntry for modes other than WTWithoutEGMLicense; entities that arrive
    // through updateModeEntry are not found here.
    return awareEntities.contains(entity);
  }

  public boolean isEGMLicenseAware(String entity) {
    // Holds only entities added by addEntityEntry under WTWithoutEGMLicense.
    return EGMLicAwareEntities.contains(entity);
  }

  public Map getEntityMap(EMMode.Type mode)
  {
    if (mode == null) {
      throw new IllegalArgumentException("mode=" + mode);
    }

    return modeMap.get(mode);
  }

  public void updateModeEntry(EMMode.Type mode, Map entityMap) {
    if (mode == null || entityMap == null) {
      throw new IllegalArgumentException("mode=" + mode + " entityMap=" + entityMap);
    }

    // Replaces any earlier map for the mode outright, and the map is stored as given rather than
    // copied.
    modeMap.put(mode, entityMap);
  }

  public void updateModeStatus(EMMode.Type mode, boolean isOn) {
    if (mode == null) {
      throw new IllegalArgumentException("mode=" + mode);
    }

    statusMap.put(mode, new Boolean(isOn));
  }

  public void addEntityEntry(EMMode.Type mode, String entity, ModeAwareType aware)
  {
    if (mode == null) {
      throw new IllegalArgumentException("Invalid Mode Type:" + mode);
    }

    if (entity == null) {
      throw new IllegalArgumentException("Invalid Entity ID:" + entity);
    }

    if (aware == null) {
      throw new IllegalArgumentException("Invalid Mode Awareness Type:" + aware);
    }

    // The entity map is created on first use, so a mode needs no setup before its first entity is
    // added.
    Map entityMap = modeMap.get(mode);
    if (entityMap == null) {
      entityMap = new HashMap();
      modeMap.put(mode, entityMap);
    }

    // A second entry for the same entity under the same mode replaces the first.
    entityMap.put(entity, aware);

    // The entity goes into exactly one set, chosen by the mode, which is what isModeAware and
    // isEGMLicenseAware read.
    if (mode == EMMode.Type.WTWithoutEGMLicense)
      EGMLicAwareEntities.add(entity);
    else 
      awareEntities.add(entity);
  }

  public String toString()
  {
    return "ModeMatrix=" + String.valueOf(modeMap);
  }

  private final Map<EMMode.Type, Map> modeMap = new HashMap<EMMode.Type, Map>();
  private final Map<EMMode.Type, Boolean> statusMap = Collections.synchronizedMap(new HashMap<EMMode.Type, Boolean>());
  private final Set<String> awareEntities = new HashSet<String>();
  private final Set<String> EGMLicAwareEntities = new HashSet<String>();
}
