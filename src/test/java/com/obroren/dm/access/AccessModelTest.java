/*
 * Unit tests for the access model, with no server: how UIPermission narrows and widens
 * permissions, how RBACMatrix looks up and validates entries, how ADMatrix picks results by AD
 * number and flag, and what ModeMatrix returns for each mode-aware type as modes switch. A last
 * test loads EMMode in a separate class loader to check its constants after a given initialization
 * order.
 */
package com.obroren.dm.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AccessModelTest {

    /**
     * limitPermission narrows the permission, e.g. FullAccess limited by ReadOnly gives ReadOnly,
     * and ReadOnly limited by WriteOnly shares no facet, so it gives NoAccess. Invisible wins on
     * either side.
     */
    private static PermissionType limit(PermissionType a, PermissionType b) {
        UIPermission p = new UIPermission(a);
        p.limitPermission(b);
        return p.getPermission();
    }

    /**
     * combinePermission widens the permission, e.g. ReadOnly combined with WriteOnly gives
     * FullAccess. Invisible on either side yields the other value.
     */
    private static PermissionType combine(PermissionType a, PermissionType b) {
        UIPermission p = new UIPermission(a);
        p.combinePermission(b);
        return p.getPermission();
    }

    @Test
    void uiPermissionLimitsAndCombinesFacets() {
        assertEquals(PermissionType.ReadOnly, limit(PermissionType.FullAccess, PermissionType.ReadOnly));
        assertEquals(PermissionType.NoAccess, limit(PermissionType.ReadOnly, PermissionType.WriteOnly));
        assertEquals(PermissionType.Invisible, limit(PermissionType.FullAccess, PermissionType.Invisible));
        assertEquals(PermissionType.Invisible, limit(PermissionType.Invisible, PermissionType.ReadOnly));
        assertEquals(PermissionType.FullAccess, combine(PermissionType.ReadOnly, PermissionType.WriteOnly));
        assertEquals(PermissionType.ReadOnly, combine(PermissionType.NoAccess, PermissionType.ReadOnly));
        assertEquals(PermissionType.WriteOnly, combine(PermissionType.Invisible, PermissionType.WriteOnly));
        assertEquals(PermissionType.ReadOnly, combine(PermissionType.ReadOnly, PermissionType.Invisible));

        UIPermission hidden = new UIPermission(PermissionType.Invisible);
        // Invisible counts as neither readable nor writable, and it is still not NoAccess.
        assertFalse(hidden.isReadable() || hidden.isWritable() || hidden.isNoAccess());
        UIPermission wo = new UIPermission(PermissionType.WriteOnly);
        assertTrue(wo.isWriteOnly() && wo.isWritable() && !wo.isReadable());
    }

    @Test
    void rbacMatrixQueriesAndValidates() {
        RBACMatrix matrix = new RBACMatrix();
        RBACClassType zoning = RBACClassType.getType("RBAC_Zoning");
        matrix.addEntry(zoning, UserRole.Admin, PermissionType.FullAccess);
        assertEquals(PermissionType.FullAccess, matrix.query(zoning, UserRole.Admin));
        // An unset role, or an unset class, reads as NoAccess.
        assertEquals(PermissionType.NoAccess, matrix.query(zoning, UserRole.User));
        assertEquals(PermissionType.NoAccess, matrix.query(RBACClassType.getType("RBAC_Audit"), UserRole.Admin));
        // A single entry is not enough for validate. After a User entry is added for every class
        // in RBACClassType.all it passes, even though the other roles stay unset.
        assertFalse(RBACMatrix.validate(matrix));

        for (RBACClassType c : RBACClassType.all) {
            matrix.addEntry(c, UserRole.User, PermissionType.ReadOnly);
        }
        assertTrue(RBACMatrix.validate(matrix));
    }

    /**
     * Fills the three keys, AD0, AD255 and AD1_254, that addEntry needs.
     */
    private static Map<String, PermissionType> adPerms(PermissionType ad0, PermissionType ad255, PermissionType others) {
        Map<String, PermissionType> m = new HashMap<>();
        m.put(ADMatrix.AD0, ad0);
        m.put(ADMatrix.AD255, ad255);
        m.put(ADMatrix.AD1_254, others);
        return m;
    }

    @Test
    void adMatrixQueryRules() {
        ADMatrix matrix = new ADMatrix();
        RBACClassType zoning = RBACClassType.getType("RBAC_Zoning");
        RBACClassType fabric = RBACClassType.getType("RBAC_Fabric");
        matrix.addEntry(zoning, adPerms(PermissionType.FullAccess, PermissionType.ReadOnly, PermissionType.NoAccess), true);
        matrix.addEntry(fabric, adPerms(PermissionType.FullAccess, PermissionType.FullAccess, PermissionType.ReadOnly), false);

        assertEquals(PermissionType.NoAccess, matrix.query(RBACClassType.getType("RBAC_Audit"), 0, true));
        // Zoning was added with true, so a query with false returns ReadOnly even though its AD0
        // entry is FullAccess. Fabric, added with false, returns its own entries for a false
        // query.
        assertEquals(PermissionType.ReadOnly, matrix.query(zoning, 0, false));
        assertEquals(PermissionType.FullAccess, matrix.query(zoning, 0, true));
        assertEquals(PermissionType.ReadOnly, matrix.query(zoning, 255, true));
        // Both 7 and 42 fall into the AD1_254 entry.
        assertEquals(PermissionType.NoAccess, matrix.query(zoning, 7, true));
        assertEquals(PermissionType.FullAccess, matrix.query(fabric, 255, false));
        assertEquals(PermissionType.ReadOnly, matrix.query(fabric, 42, false));

        Map<String, PermissionType> partial = adPerms(PermissionType.FullAccess, PermissionType.FullAccess, PermissionType.FullAccess);
        partial.remove(ADMatrix.AD255);
        assertThrows(IllegalArgumentException.class, () -> matrix.addEntry(zoning, partial, false));
        assertEquals(PermissionType.ReadOnly, matrix.query(zoning, 255, true));
    }

    @Test
    void modeMatrixQueryPerAwareType() {
        ModeMatrix matrix = new ModeMatrix();
        matrix.addEntityEntry(EMMode.OpenFabric, "visible", ModeAwareType.VisibleModeOn);
        matrix.addEntityEntry(EMMode.OpenFabric, "invisible", ModeAwareType.InvisibleModeOn);
        matrix.addEntityEntry(EMMode.OpenFabric, "readonly", ModeAwareType.ReadOnlyModeOn);
        matrix.addEntityEntry(EMMode.WTWithoutEGMLicense, "egm", ModeAwareType.EGMLicenseRequiredOn);
        // The rows follow the order of entities, and the columns are indexed by on, with 0 for off
        // and 1 for on.
        PermissionType[][] expected = {
            // mode off, mode on
            {PermissionType.Invisible, PermissionType.FullAccess},
            {PermissionType.FullAccess, PermissionType.Invisible},
            {PermissionType.FullAccess, PermissionType.ReadOnly},
        };
        String[] entities = {"visible", "invisible", "readonly"};
        for (int on = 0; on < 2; on++) {
            // Both modes are switched together in each round.
            matrix.updateModeStatus(EMMode.OpenFabric, on == 1);
            matrix.updateModeStatus(EMMode.WTWithoutEGMLicense, on == 1);
            for (int i = 0; i < entities.length; i++) {
                assertEquals(expected[i][on], matrix.query(EMMode.OpenFabric, entities[i]), entities[i] + " on=" + on);
            }
            // The EGM entity and an unregistered entity both give FullAccess whether the modes are
            // off or on.
            assertEquals(PermissionType.FullAccess, matrix.query(EMMode.WTWithoutEGMLicense, "egm"));
            assertEquals(PermissionType.FullAccess, matrix.query(EMMode.OpenFabric, "unknown"));
        }
        // The entity registered as ReadOnlyModeOn is mode aware, but the EGM entity is not; it is
        // EGM-license aware instead.
        assertTrue(matrix.isModeAware("readonly") && !matrix.isModeAware("egm"));
        assertTrue(matrix.isEGMLicenseAware("egm"));
    }

    @Test
    void modeConstantsAreSetWhenTheTypeLoadsFirst() throws Exception {
        URL classes = EMMode.class.getProtectionDomain().getCodeSource().getLocation();
        // With a null parent, this loader defines fresh copies of the classes, not ones already
        // initialized by other tests, so EMMode.Type can be initialized before EMMode.
        try (URLClassLoader fresh = new URLClassLoader(new URL[] {classes}, null)) {
            Class.forName(EMMode.Type.class.getName(), true, fresh);
            Class<?> mode = Class.forName(EMMode.class.getName(), true, fresh);
            Object openFabric = mode.getField("OpenFabric").get(null);
            assertNotNull(openFabric);
            // After that order, each constant must be non-null, and getType must return that same
            // object.
            assertEquals(openFabric, mode.getMethod("getType", String.class).invoke(null, "OpenFabric"));
        }
    }
}
