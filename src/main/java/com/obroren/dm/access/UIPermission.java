package com.obroren.dm.access;

/**
 * The permission a UI element gets. The int values of PermissionType are
 * facets: read = 1, write = 2, full access = both; Invisible hides the element.
 */
public class UIPermission
{
  /**
   * Facet bits. limitPermission and combinePermission index PermissionType.all by int value, so
   * all[i] must have the value i for 0 to 3.
   */
  private static final int READ = 1;
  private static final int WRITE = 2;

  private PermissionType permission;
  /**
   * True unless set. Limiting and combining leave it unchanged.
   */
  private boolean egmLicensePresent = true;

  public UIPermission(PermissionType permission)
  {
    setPermission(permission);
  }

  public void setPermission(PermissionType permission)
  {
    // Refused so that the getters and tests below never see a null permission.
    if (permission == null) {
      throw new IllegalArgumentException("Null permission");
    }
    this.permission = permission;
  }

  public PermissionType getPermission()
  {
    return permission;
  }

  /**
   * Keeps the facets both sides have; limiting with Invisible hides the element.
   */
  public void limitPermission(PermissionType other)
  {
    // Invisible is handled separately and never reaches the bit operations.
    if (permission == PermissionType.Invisible || other == PermissionType.Invisible) {
      permission = PermissionType.Invisible;
    } else {
      // AND keeps the shared facets, e.g. 3 & 1 = 1 gives all[1], and 1 & 2 = 0 gives all[0].
      permission = PermissionType.all[permission.getIntValue() & other.getIntValue()];
    }
  }

  public void limitPermission(UIPermission other)
  {
    limitPermission(other.getPermission());
  }

  /**
   * Joins the facets of both sides; combining Invisible with another permission gives the other.
   */
  public void combinePermission(PermissionType other)
  {
    if (permission == PermissionType.Invisible) {
      // Combining two Invisibles stays Invisible.
      permission = other;
    } else if (other != PermissionType.Invisible) {
      // OR joins the facets, e.g. 1 | 2 = 3 gives all[3], full access.
      permission = PermissionType.all[permission.getIntValue() | other.getIntValue()];
    }
  }

  public boolean isNoAccess()
  {
    return permission == PermissionType.NoAccess;
  }

  public boolean isReadOnly()
  {
    return permission == PermissionType.ReadOnly;
  }

  public boolean isWriteOnly()
  {
    return permission == PermissionType.WriteOnly;
  }

  public boolean isReadable()
  {
    // Invisible is excluded before its int value is tested.
    return permission != PermissionType.Invisible && (permission.getIntValue() & READ) != 0;
  }

  public boolean isWritable()
  {
    return permission != PermissionType.Invisible && (permission.getIntValue() & WRITE) != 0;
  }

  public boolean isEGMLicensePresent()
  {
    return egmLicensePresent;
  }

  public void setEGMLicensePresent(boolean egmLicensePresent)
  {
    this.egmLicensePresent = egmLicensePresent;
  }

  public String toString()
  {
    return "UIPermission[" + permission.getNotation() + ", EGM license present=" + egmLicensePresent + "]";
  }
}
