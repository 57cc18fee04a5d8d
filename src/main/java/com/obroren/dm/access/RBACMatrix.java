/*
 * Holds a two-level map from RBAC class to role to permission. addEntry fills it and query reads
 * it, giving No-Access for any pair never added. validate checks only that every class in
 * RBACClassType.all has some role entry, and logs the first class that has none.
 */
package com.obroren.dm.access;

import com.obroren.wtcommon.debug.WTLogger;
import com.obroren.wtcommon.debug.WTModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The RBACMatrix object stores the permission of every user role for every RBAC class.
 */
public class RBACMatrix
{
  private Map<RBACClassType, Map<UserRole, PermissionType>> permissionsMap =
    new HashMap<RBACClassType, Map<UserRole, PermissionType>>();

  /**
   * A matrix is valid when every class of RBACClassType.all has an entry.
   */
  public static boolean validate(RBACMatrix matrix)
  {
    for (int i = 0; i < RBACClassType.all.length; i++) {
      if (!matrix.permissionsMap.containsKey(RBACClassType.all[i])) {
        WTLogger.getLogger(WTModule.ContextControl).warn("Invaild matrix: no entry for RBAC class " + RBACClassType.all[i]);
        return false;
      }
    }
    return true;
  }

  public void addEntry(RBACClassType rclass, UserRole role, PermissionType permission)
  {
    if (rclass == null) {
      throw new IllegalArgumentException("RBAC class not supplied");
    }

    // The inner role map is made on the first entry for a class; a later entry for the same class
    // and role replaces the earlier permission.
    Map<UserRole, PermissionType> roles = permissionsMap.get(rclass);
    if (roles == null) {
      roles = new HashMap<UserRole, PermissionType>();
      permissionsMap.put(rclass, roles);
    }
    roles.put(role, permission);
  }

  /**
   * The permission of the role for the class; No-Access where nothing was added.
   */
  public PermissionType query(RBACClassType rclass, UserRole role)
  {
    Map<UserRole, PermissionType> roles = permissionsMap.get(rclass);
    PermissionType permission = roles == null ? null : roles.get(role);
    // A null permission stored by addEntry also reads back as No-Access.
    return permission == null ? PermissionType.NoAccess : permission;
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();

    sb.append("RBACMatrix[\n");
    // Sorting the classes keeps the text independent of HashMap order; it relies on RBACClassType
    // being Comparable.
    List<RBACClassType> list = new ArrayList<RBACClassType>(permissionsMap.keySet());
    Collections.sort(list);

    for (int i = 0; i < list.size(); i++) {
      RBACClassType o = list.get(i);
      sb.append(" (" + o).append(" ");
      sb.append(permissionsMap.get(o) + ")\n");
    }

    return sb.toString();
  }
}
