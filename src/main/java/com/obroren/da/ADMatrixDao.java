/*
 * Builds the access-domain permission matrix from the Obroren_ADFilter instances that a DAO from
 * DaoFactory returns for the session and data source given at construction. Each instance supplies
 * three things: an RBAC class, a switch-membership flag, and an adCapability list that maps AD0,
 * AD255 and AD1-254 to permission codes. Malformed instances or entries are logged and skipped,
 * and the load fails only when no instance yields a row.
 */
package com.obroren.da;

import com.obroren.dm.access.ADMatrix;
import com.obroren.dm.access.PermissionType;
import com.obroren.dm.access.RBACClassType;
import com.obroren.dm.datatypes.ObrorenBoolean;
import com.obroren.transport.Property;
import com.obroren.transport.ValueMap;
import com.obroren.wtcommon.access.SessionContext;
import com.obroren.wtcommon.debug.WTLogger;
import com.obroren.wtcommon.debug.WTModule;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * To load the AD permission matrix information from CAL.
 */
public class ADMatrixDao {
    /**
     * CAL class name passed to getAllInstances; each of its instances can contribute one class row
     * of the matrix.
     */
    public static final String CAL_Class_ObrorenADFilter = "Obroren_ADFilter";
    private SessionContext sessionContext;
    private DataSource ds;

    /**
     * Both arguments are checked here so getADMatrix can use them without null checks; a null
     * value throws IllegalArgumentException.
     */
    public ADMatrixDao(SessionContext sessionContext, DataSource ds) {
        if(sessionContext==null) {
            throw new IllegalArgumentException("Invaild session context:"+sessionContext);
        }
        if(ds==null) {
            throw new IllegalArgumentException("Invalid data source:"+ds);
        }
        this.sessionContext = sessionContext;
        this.ds = ds;
    }
    
    /**
     * Builds one ADMatrix from every Obroren_ADFilter instance; a DTO lacking a class,
     * switchMembershipRequired or adCapability is skipped with a warning rather than failing the
     * load.
     */
    public ADMatrix getADMatrix() throws DaoException {
        DaoFactory daoFactory = DaoFactory.getInstance();
        DAO dao = daoFactory.getDao(sessionContext, ds);
        // get the AD filter instances
        WTLogger logger = WTLogger.getLogger(WTModule.ContextControl);
        Collection dtos = dao.getAllInstances(CAL_Class_ObrorenADFilter);
        // Stays null until the first DTO passes every check, which lets the end of the method tell
        // an empty or fully rejected load from a real one.
        ADMatrix adMatrix = null;
        for (Iterator it=dtos.iterator(); it.hasNext();) {
            DTO dto = (DTO)it.next();
            logger.trace("rbac class dto=" + dto);
            Property propClass = dto.getProperty("class");
            logger.trace("rbac class prop=" + propClass);
         
            if(propClass==null) {
                logger.warn("Invalid CAL-XML entry:"+dto);
                continue;
            }
            String rbacClassName = propClass.getStringValue();

            // check RBAC class name
            RBACClassType rbacClass = RBACClassType.getType(String.valueOf(propClass.getValue()));
            if(rbacClass==null) {
                logger.warn("Invalid RBAC class:"+rbacClassName);
                if(RBACClassType.DEFAULT_AD_PERM_CLASS.getName().equalsIgnoreCase(rbacClassName)) {
                   // The default AD permission class is still processed.
                } else {
                    continue;
                }
            }

            // switch membership required 
            String switchMembershipReq = (String) dto.getPropertyValue("switchMembershipRequired");
            if(switchMembershipReq==null) {
                logger.warn("Missing switch membership required for class "+rbacClassName);
                continue;
            }
            boolean switchMembershipReqd = ObrorenBoolean.toBooleanValue(switchMembershipReq);
            
            // get ad capability per class
            Property adFilterProp = dto.getProperty("adCapability");
            if(adFilterProp==null) {
                logger.warn("Missing filter capability for class "+rbacClassName);
                continue;
            }
            logger.trace("adCapability prop=" + adFilterProp);

            // process each AD entry
            List values = adFilterProp.getValues();
            PermissionType permType;
            // Maps each accepted AD key, in the case it was written, to its permission; a repeated
            // key overwrites the earlier one.
            HashMap entry=new HashMap();
            for(int j=0; j<values.size(); j++) {
                ValueMap valueMap = (ValueMap)values.get(j);
                String key = valueMap.getType();
                // Only the three AD ranges are accepted, case-insensitively; any other type is
                // logged and left out of the entry.
                if(!(key.equalsIgnoreCase("AD0")
                        || key.equalsIgnoreCase("AD255")
                        || key.equalsIgnoreCase("AD1-254"))) {
                    logger.warn("AD should be 0-255: " + key+" for class "+rbacClassName);
                    continue;
                }
                String value = valueMap.getValue();
                // NoAccess is the fallback, so an unknown code is logged and still stored as
                // NoAccess: "M,V" or "V,M" gives FullAccess, "V" gives ReadOnly, and "N" or "X"
                // gives NoAccess.
                permType = PermissionType.NoAccess;
                if(value.equalsIgnoreCase("V,M") 
                        || value.equalsIgnoreCase("M,V")) {
                    permType = PermissionType.FullAccess;
                } else if(value.equalsIgnoreCase("V")) {
                    permType = PermissionType.ReadOnly;
                } else if(value.equalsIgnoreCase("N")) {
                    permType = PermissionType.NoAccess;
                } else {
                    logger.warn("Invalid AD permission: " + value+" for class "+rbacClassName);
                }
                entry.put(key, permType);
            }
            
            // An incomplete set is only logged; the row is still added with whatever keys it has.
            if(entry.size()!=3) {
                logger.warn("Expecting 3 ADs in : " + entry+" for class "+rbacClassName);
            }
            
            if(adMatrix == null) {
                adMatrix = new ADMatrix();
            }
            // For the default class name, rbacClass may be null from the lookup above, so the
            // default type is passed explicitly.
            if(RBACClassType.DEFAULT_AD_PERM_CLASS.getName().equalsIgnoreCase(rbacClassName)) {
                adMatrix.addEntry(RBACClassType.DEFAULT_AD_PERM_CLASS, entry, switchMembershipReqd);
            } else {
                adMatrix.addEntry(rbacClass, entry, switchMembershipReqd);
            }
        } // for(dtos)
        
        // Null here means there were no instances, or every one was skipped.
        if(adMatrix==null) {
            throw new IllegalStateException("Cannot get AD Matrix from DAO");
        }
        return adMatrix;
    }
}
