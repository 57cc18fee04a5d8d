/*
 * Builds session maps in the key layouts that SessionContext accepts and checks how it reads them.
 * newerFormat and vfFormat are also used by AccessControllerTest, which overrides PeerUrl. Each
 * call returns a new mutable HashMap, so tests may change or remove keys freely.
 */
package com.obroren.wtcommon.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obroren.dm.access.UserRole;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class SessionContextTest {

    public static Map<String, Object> newerFormat() throws Exception {
        Map<String, Object> m = new HashMap<>();
        m.put("valid", Boolean.TRUE);
        m.put("user", "admin");
        m.put("userRole", "admin");
        m.put("currentAD", "AD3");
        m.put("currentADId", 3);
        m.put("pfAdmin", Boolean.TRUE);
        m.put("adCapable", Boolean.TRUE);
        m.put("trueADEnvironment", Boolean.TRUE);
        m.put("switchIsMember", Boolean.FALSE);
        m.put("homeAD", "AD0");
        m.put("adList", new String[] {"AD0", "AD3"});
        m.put("effectiveADList", new String[] {"AD0", "AD3"});
        m.put("userEffectiveADList", new String[] {"AD3"});
        m.put("sessionId", 7);
        m.put("PeerUrl", new URL("http://127.0.0.1:1"));
        return m;
    }

    /**
     * Adds virtual-fabric keys to the newer layout. The session sits in LF 128, and the two
     * accessible lists pair by index: 1 with admin and 128 with user. chassisRole becomes the
     * ChassisAccess value.
     */
    static Map<String, Object> vfFormat(String chassisRole) throws Exception {
        Map<String, Object> m = newerFormat();
        m.put("vfEnabled", Boolean.TRUE);
        m.put("vfSupported", Boolean.TRUE);
        m.put("sessionLFId", 128);
        m.put("HomeVF", "1");
        m.put("activeLFList", new String[] {"1", "128"});
        m.put("userAccessibleLFList", new String[] {"1", "128"});
        m.put("userAccessibleLFRoleList", new String[] {"admin", "user"});
        m.put("ChassisAccess", chassisRole);
        return m;
    }

    @Test
    void buildsEachSessionFormat() throws Exception {
        SessionContext newer = new SessionContext(newerFormat());
        assertEquals(SessionContext.VERSION_5_2, newer.getVersion());
        assertEquals(UserRole.Admin, newer.getUserRole());
        assertEquals(3, newer.getSelectedADId());
        assertFalse(newer.isSwitchMember());
        assertFalse(newer.isVFEnabled());

        // Only userRole changes, to a numeric string, and the map is then read as VERSION_5_1. In
        // that layout the context reports AD 0, switch membership, PF admin and no AD capability,
        // even though the map says adCapable is true and the current AD is 3.
        Map<String, Object> older = newerFormat();
        older.put("userRole", String.valueOf(UserRole.Root.getIntValue()));
        SessionContext old = new SessionContext(older);
        assertEquals(SessionContext.VERSION_5_1, old.getVersion());
        assertEquals(UserRole.Root, old.getUserRole());
        assertEquals(0, old.getSelectedADId());
        assertTrue(old.isSwitchMember() && old.isUserPFAdmin() && !old.isADCapable());

        // With ChassisAccess Unknown, no chassis role is reported. The spaces around admin are
        // expected to be trimmed, and VF 1 maps to Admin.
        SessionContext vf = new SessionContext(vfFormat("Unknown"));
        assertEquals(UserRole.User, vf.getUserRole());
        assertFalse(vf.isChassisAccessible());
        assertNull(vf.getChassisAccessRole());
        SessionContext chassis = new SessionContext(vfFormat(" admin "));
        assertEquals(UserRole.Admin, chassis.getChassisAccessRole());
        assertEquals(UserRole.Admin, chassis.getRoleInVFContext("1"));

        // LF 5 is in neither accessible list, so no role is found and getUserRole is null.
        // Equality is expected to tell this context apart from vf, but to hold for two contexts
        // built from the same map.
        Map<String, Object> noRole = vfFormat("Unknown");
        noRole.put("sessionLFId", 5);
        SessionContext roleless = new SessionContext(noRole);
        assertNull(roleless.getUserRole());
        assertFalse(roleless.equals(vf) || vf.equals(roleless));
        assertTrue(roleless.equals(new SessionContext(noRole)));
    }

    @Test
    void refusesBadSessionMaps() throws Exception {
        // Each map differs from a valid one in one key: a removed homeAD, a negative AD Id, an
        // empty adList or an unknown role name. Each must be refused with
        // IllegalArgumentException.
        Map<String, Object> missing = newerFormat();
        missing.remove("homeAD");
        assertThrows(IllegalArgumentException.class, () -> new SessionContext(missing));
        Map<String, Object> negative = newerFormat();
        negative.put("currentADId", -1);
        assertThrows(IllegalArgumentException.class, () -> new SessionContext(negative));
        Map<String, Object> empty = newerFormat();
        empty.put("adList", new String[0]);
        assertThrows(IllegalArgumentException.class, () -> new SessionContext(empty));
        Map<String, Object> unknownRole = newerFormat();
        unknownRole.put("userRole", "nobody");
        assertThrows(IllegalArgumentException.class, () -> new SessionContext(unknownRole));
    }
}
