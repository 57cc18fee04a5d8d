/*
 * Parses WTPolicy.xml once, at construction, into a map of policy entity DTOs keyed by entity ID,
 * and serves every lookup from that map. The entity-returning methods build fresh WTPolicyEntity
 * objects from the stored DTOs on each call, while getDTO hands out the stored DTO itself. A parse
 * failure is logged at warn level and leaves the map empty or holding only the entries read so
 * far.
 */
package com.obroren.da;

import com.obroren.da.xml.wtpolicy.WTPolicyXMLParser;
import com.obroren.da.xml.wtpolicy.XMLElement;
import com.obroren.dm.access.WTPolicyEntity;
import com.obroren.wtcommon.debug.WTLogger;
import com.obroren.wtcommon.debug.WTModule;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the XML file to instantiate the 
 * rbac policy entities.
 */
public class WTPolicyEntityDao {
    private Map dtoMap;
    
    public WTPolicyEntityDao() {
        // Loaded once; later changes to the XML resource are not seen by this object.
        dtoMap = getDtosFromSource();
    }
    
    /**
     * Returns a map of policy entities keyed by entity ID
     */
    public Map getAllInstancesInMap() {
        List dtosInList = getAllDtos();
        Map result = new HashMap();
        for(int i=0; i<dtosInList.size(); i++) {
            WTPolicyEntityDto dto = (WTPolicyEntityDto)dtosInList.get(i);
            WTPolicyEntity wte = new WTPolicyEntity( 
                    dto.getEntityID(), 
                    dto.getOpMode(), 
                    dto.getRBACAwareness(), 
                    dto.getRBACClasses(),
                    dto.getADAwareness(),
                    dto.isChassisCommand()
            );
            WTLogger.getLogger(WTModule.ContextControl).trace("WTPolicyEntity="+wte);
            result.put(wte.getEntityID(), wte);
        }
        return result;    
    }
    
    /**
     * Returns a list of policy entities
     */
    public List getAllInstances() {
        // Order follows the map's values and is not fixed.
        List dtosInList = getAllDtos();
        List result = new ArrayList();
        for(int i=0; i<dtosInList.size(); i++) {
            WTPolicyEntityDto dto = (WTPolicyEntityDto)dtosInList.get(i);
            WTPolicyEntity wte = new WTPolicyEntity( 
                    dto.getEntityID(), 
                    dto.getOpMode(), 
                    dto.getRBACAwareness(), 
                    dto.getRBACClasses(),
                    dto.getADAwareness(),
                    dto.isChassisCommand()
            );
            result.add(wte);
        }
        return result;    
    }

    /**
     * Returns the policy entity by entity ID
     */
    public WTPolicyEntity getInstance(String name)  {
        // An unknown ID yields null rather than an exception.
        WTPolicyEntityDto d = (WTPolicyEntityDto)dtoMap.get(name);
        WTPolicyEntity wte = null;
        if(d!=null) {
	        wte = new WTPolicyEntity( 
	            d.getEntityID(), 
	            d.getOpMode(), 
	            d.getRBACAwareness(), 
	            d.getRBACClasses(),
	            d.getADAwareness(),
	            d.isChassisCommand()
	        );
        }
        return wte;
    }
    
    /**
     * Returns the policy entity DTO by entity ID
     */
    public WTPolicyEntityDto getDTO(String name) {
        WTPolicyEntityDto d = (WTPolicyEntityDto)dtoMap.get(name);
        return d;
    }
    
    /**
     * Returns a list of policy entity dtos
     */
    public List getAllDtos() {
        // Returns a new list on each call, but the DTOs in it are the stored ones.
        return new ArrayList(dtoMap.values());
    }
    
    /**
     * Instantiates the policy entity dto map from WTPolicy.xml
     */    
    protected Map getDtosFromSource() {
        Map dtoMap = new HashMap();
		try {
			WTPolicyXMLParser p = new WTPolicyXMLParser();
	        // The file is looked up relative to the parser class's package, not this class's.
	        InputStream in = p.getClass().getResourceAsStream("WTPolicy.xml");
	        List list = p.parse(in);
	        if(list!=null) {
    	        for(int i=0; i<list.size(); i++) {
    	            WTPolicyEntityDto dto = new WTPolicyEntityDto((XMLElement)list.get(i));
    	            // A repeated entity ID overwrites the earlier DTO, so the last one in the file
    	            // wins.
    	            dtoMap.put(dto.getEntityID(), dto);
    	        }
	        }
		} catch (Exception e) {
		    // using warn level so the failure surfaces
            WTLogger.getLogger(WTModule.ContextControl).warn("Parsing failed:", e);
		}
        return dtoMap;
    }
}
