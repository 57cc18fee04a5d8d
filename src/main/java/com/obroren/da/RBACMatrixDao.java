/*
 * Builds an RBACMatrix from every stored instance of the Obroren_RBAC class, fetched through a DAO
 * that DaoFactory creates from the session context and data source held by this object. Each
 * instance's "Class" property picks an RBACClassType. Each value of its "acl" property, a role
 * followed by comma-separated permission letters, becomes one matrix entry. Instances with no
 * "Class" property or an unknown class are logged and skipped, as are acl values without a comma.
 * A matrix with no entries, or one that fails RBACMatrix.validate, ends in an
 * IllegalStateException.
 */
package com.obroren.da;

import com.obroren.dm.access.PermissionType;
import com.obroren.dm.access.RBACClassType;
import com.obroren.dm.access.RBACMatrix;
import com.obroren.dm.access.UserRole;
import com.obroren.transport.Property;
import com.obroren.transport.ValueMap;
import com.obroren.wtcommon.access.SessionContext;
import com.obroren.wtcommon.debug.WTLogger;
import com.obroren.wtcommon.debug.WTModule;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * RBAC Matrix Dao
 */
public class RBACMatrixDao {
    public static final String CAL_Class_ObrorenRBAC = "Obroren_RBAC";

    private SessionContext sessionContext = null;
    private DataSource ds = null;

    /**
     * Constructor
     * @param sessionContext
     * @param ds
     */
    public RBACMatrixDao(SessionContext sessionContext, DataSource ds) {
	// Both arguments are rejected here when null, so getRBACMatrix can use the fields without
	// checking them again.
	if (sessionContext == null) {
	    throw new IllegalArgumentException("Invaild session context:" + sessionContext);
	}

	if (ds == null) {
	    throw new IllegalArgumentException("Invalid data source:" + ds);
	}

	this.sessionContext = sessionContext;
	this.ds = ds;
    }

    /**
     * Get RBAC Matrix
     * @return RBAC Matrix
     * @throws DaoException
     */
    public RBACMatrix getRBACMatrix() throws DaoException {
	DAO dao = DaoFactory.getInstance().getDao(sessionContext, ds);
	Collection dtos = dao.getAllInstances(CAL_Class_ObrorenRBAC);

	RBACMatrix rbacMatrix = null;
	WTLogger logger = WTLogger.getLogger(WTModule.ContextControl);

	for(Iterator it = dtos.iterator(); it.hasNext(); ) {
	    DTO dto = (DTO)it.next();
	    Property prop = dto.getProperty("Class");
	    if (prop == null) {
		// This is something we don't expect. Cannot do anything but
		// log a warning.
		logger.warn("Invalid CAL-XML entry:" + dto);
		continue;
	    }
	    RBACClassType classType = RBACClassType.getType(String.valueOf(prop.getValue()));
	    if (classType == null) {
		logger.warn("Invalid RBAC class:" + prop.getValue());
		continue;
	    }
	    prop = dto.getProperty("acl");

	    List valueMaps = prop.getValues();

	    for (int i = 0; i < valueMaps.size(); i++) {
		ValueMap vm = (ValueMap)valueMaps.get(i);
		String permission = vm.getValue();
		// Value is of the form
		// "rolename,permission" e.g. admin,vm

		String []pair = permission.split(",");
		if (pair.length < 2) {
		    logger.warn("Invalid CAL-XML entry:" + vm.getValue());
		    continue;
		}
		UserRole role = UserRole.getRole(pair[0]);
		// An unknown role is only logged, not skipped, so the entry is still added below with a
		// null role.
		if (role == null) {
		    logger.warn("Invalid role:" + pair[0]);
		}
		// Starts at NoAccess and keeps the greatest permission by compareTo among the letters, so
		// their order in the value does not matter.
		PermissionType perm = PermissionType.NoAccess;
		for (int j = 1; j < pair.length; j++) {
		    if (pair[j].equalsIgnoreCase("v")) {
			PermissionType nperm = PermissionType.ReadOnly;
			if (perm.compareTo(nperm) < 0) {
			    perm = nperm;
			}
		    }
		    else if (pair[j].equalsIgnoreCase("m")) {
			PermissionType nperm = PermissionType.FullAccess;
			if (perm.compareTo(nperm) < 0) {
			    perm = nperm;
			}
		    }
		    else if (pair[j].equalsIgnoreCase("n")) {
			PermissionType nperm = PermissionType.NoAccess;
			if (perm.compareTo(nperm) < 0) {
			    perm = nperm;
			}
		    }
		    else {
			logger.warn("Invalid RBAC permission:" + pair[j]);
		    }
		}
		// The matrix is created on the first accepted acl value, so a null matrix after the loop
		// means nothing usable was read.
		if (rbacMatrix == null) {
		    rbacMatrix = new RBACMatrix();
		}
		rbacMatrix.addEntry(classType, role, perm);
	    }
	}
	if (rbacMatrix == null) {
	    throw new IllegalStateException("Cannot get RBAC Matrix from DAO");
	}
	if (!RBACMatrix.validate(rbacMatrix)) {
	    throw new IllegalStateException("RBAC Matrix is not valid");
	}
	return rbacMatrix;
    }
}
