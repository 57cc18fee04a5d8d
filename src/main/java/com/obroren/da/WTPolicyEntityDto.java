package com.obroren.da;

import com.obroren.da.xml.wtpolicy.XMLElement;
import com.obroren.dm.access.PermissionType;
import com.obroren.dm.access.RBACAwareType;
import com.obroren.dm.access.RBACClassType;
import com.obroren.dm.access.UIPermission;

import java.util.ArrayList;
import java.util.List;

/**
 * The policy of one UI element as the policy file gives it: attributes id,
 * opMode (a permission notation such as Read-Only), rbacAwareness (Direct,
 * Tolerant or Strict), rbacClasses (comma separated), adAware and chassisCommand.
 */
public class WTPolicyEntityDto {
    private XMLElement element;

    public WTPolicyEntityDto(XMLElement element) {
        // id is the only required attribute. Every other getter copes with its attribute being
        // absent.
        if (element == null || element.getAttribute("id") == null) {
            throw new IllegalArgumentException("Invalid policy entity:" + element);
        }
        this.element = element;
    }

    public String getEntityID() {
        return element.getAttribute("id");
    }

    /**
     * Read-write where the file gives no operation mode.
     */
    public UIPermission getOpMode() {
        String opMode = element.getAttribute("opMode");
        PermissionType type = opMode == null ? null : PermissionType.getType(opMode);
        // Where opMode is missing or getType gives null, the element gets FullAccess, e.g. for
        // opMode="Bogus".
        return new UIPermission(type == null ? PermissionType.FullAccess : type);
    }

    public RBACAwareType getRBACAwareness() {
        String awareness = element.getAttribute("rbacAwareness");
        // Null both when the attribute is absent and when the notation is unknown. Case must match
        // exactly, e.g. "strict" gives null.
        return awareness == null ? null : RBACAwareType.getType(awareness);
    }

    /**
     * The RBAC classes the switch knows; an empty array where none is given.
     */
    public RBACClassType[] getRBACClasses() {
        String classes = element.getAttribute("rbacClasses");
        // A blank list counts as none.
        if (classes == null || classes.trim().length() == 0) {
            return new RBACClassType[0];
        }
        String[] names = classes.split(",");
        List<RBACClassType> list = new ArrayList<RBACClassType>();
        for (int i = 0; i < names.length; i++) {
            // Names are trimmed, so "A, B" reads like "A,B". Names for which getType gives null
            // are skipped, and repeated names are kept.
            RBACClassType type = RBACClassType.getType(names[i].trim());
            if (type != null) {
                list.add(type);
            }
        }
        return list.toArray(new RBACClassType[list.size()]);
    }

    public boolean getADAwareness() {
        // parseBoolean gives true only for "true" in any case. Null, "yes" and "1" give false,
        // unlike ObrorenBoolean.
        return Boolean.parseBoolean(element.getAttribute("adAware"));
    }

    public boolean isChassisCommand() {
        return Boolean.parseBoolean(element.getAttribute("chassisCommand"));
    }

    public String toString() {
        return "WTPolicyEntityDto[" + element + "]";
    }
}
