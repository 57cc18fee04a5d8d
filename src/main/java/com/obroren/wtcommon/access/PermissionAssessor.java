package com.obroren.wtcommon.access;

import com.obroren.dm.access.UIPermission;
import com.obroren.dm.access.UserRole;

/**
 * Works out the permission of an entity for a role in a context.
 */
public interface PermissionAssessor {

    /**
     * ADContext's assessor gives full access unless an AD aware policy narrows it.
     */
    UIPermission assess(ContextAwareEntity entity, UserRole role, Context context);
}
