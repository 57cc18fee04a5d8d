/*
 * Builds a ModeMatrix for every supported EMMode type in two passes: first the
 * entity-to-mode-awareness entries from one properties file per mode, then an on/off status per
 * mode. Statuses for the fabric modes, non-primary FCS and the EGM-license mode come from switch
 * pages. These are fetched through one WLHtmlDao, created lazily on the data source URL and shared
 * by all calls on this object; other modes get no status from this code. Failures while reading a
 * page or file are caught, and the mode is marked off or left with fewer entries.
 */
package com.obroren.da;

import com.obroren.da.html.WLHtmlDao;
import com.obroren.dm.access.EMMode;
import com.obroren.dm.access.ModeAwareType;
import com.obroren.dm.access.ModeMatrix;
import com.obroren.wtcommon.access.SessionContext;
import com.obroren.wtcommon.debug.WTLogger;
import com.obroren.wtcommon.debug.WTModule;
import com.obroren.wtcommon.util.SwitchUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Loads mode matrix information.
 * <p>Entity mode properties are kept in properties files
 * that are stored into "modes" directory.
 * Each properties file corresponds to one mode
 */
public class ModeMatrixDao {
	public static final boolean stub_McDATAOpenFabric = false;
	public static final boolean stub_OpenFabric = false;
	public static final boolean stub_McDATAFabric = false;
    /**
     * Key in each mode file naming the mode it belongs to; it is checked and removed before the
     * remaining keys are read as entities.
     */
    public static final String mode_PropName = "mode";
    private UrlDataSource ds;
    private ResponseFilter respFilter;
    private SessionContext sessionContext;
    /**
     * Created on the first page fetch and reused for every later fetch by this object.
     */
    private WLHtmlDao htmlDao;

    public ModeMatrixDao(SessionContext sessionContext, UrlDataSource ds) {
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
     * Properties are loaded before statuses, and each pass walks the full list of supported modes.
     */
    public ModeMatrix getModeMatrix() {
        ModeMatrix modeMatrix = new ModeMatrix();
        loadModeProperties(modeMatrix);
        loadModeStatuses(modeMatrix);
        return modeMatrix;
    }
    
    public void loadModeStatuses(ModeMatrix modeMatrix) {
        List supportedModes = EMMode.getSupportedTypes();
        WTLogger.getLogger(WTModule.ContextControl).debug("get emmode=="+supportedModes);
        for(Iterator it=supportedModes.iterator(); it.hasNext();) {
            EMMode.Type modeType = (EMMode.Type)it.next();
	        // For the three fabric modes the page is fetched here, so a failed fetch marks the
	        // mode off without entering loadModeStatus; the page is requested again for each of
	        // these modes.
	        if(modeType==EMMode.McDATAFabric
	        	||modeType==EMMode.McDATAOpenFabric
	        	||modeType==EMMode.OpenFabric) {
                try {	
                	if(htmlDao==null) {
                		htmlDao = new WLHtmlDao(ds.getUrl(), respFilter);
                	}               	 
                	List list = htmlDao.doGet("NewSwitch.html");
        	        loadModeStatus(modeMatrix, modeType, list);
                } catch (Exception e) {
                	WTLogger.getLogger(WTModule.ContextControl).debug("Load Mode "+modeType, e);
			        modeMatrix.updateModeStatus(modeType, false);
                }
	        } else {	        
	            // Other modes pass no page, so loadModeStatus fetches one if the mode needs it.
	            loadModeStatus(modeMatrix, modeType);
	        }
        }//for(supportedModes)
    }
    
    public void loadModeProperties(ModeMatrix modeMatrix) {
        List supportedModes = EMMode.getSupportedTypes();
        WTLogger.getLogger(WTModule.ContextControl).debug("get emmode=="+supportedModes);
        for(Iterator it=supportedModes.iterator(); it.hasNext();) {
            EMMode.Type modeType = (EMMode.Type)it.next();
            loadProperties(modeMatrix, modeType);
        }//for(supportModes)
    }

    protected void loadModeStatus(ModeMatrix modeMatrix, EMMode.Type modeType) {
    	loadModeStatus(modeMatrix, modeType, null);
    }
    
    /**
     * A non-null list is taken as the page already fetched, and its first element as the result
     * map; with null, the page that fits the mode is fetched. A null matrix or mode throws
     * IllegalArgumentException before any fetch.
     */
    protected void loadModeStatus(ModeMatrix modeMatrix, EMMode.Type modeType, List list) {
        WTLogger.getLogger(WTModule.ContextControl).debug("load mode status==>" + modeType);
    	if(modeMatrix==null || modeType==null) {
    	    throw new IllegalArgumentException();
    	}
		if(modeType==EMMode.McDATAFabric 
		   || modeType==EMMode.McDATAOpenFabric
		   || modeType==EMMode.OpenFabric) {	
			try {	
	    		if(list==null) {
	    			if(htmlDao==null) {
	    				htmlDao = new WLHtmlDao(ds.getUrl(), respFilter);
	    			}
				    list = htmlDao.doGet("NewSwitch.html");
    			}
                HashMap results = (HashMap)list.get(0);
                boolean modeStatus = false;
			    String str = null;
			    if(modeType==EMMode.McDATAFabric) {
			        str = String.valueOf(EMMode.SwitchValue_McDATAFabric);
			    } else if(modeType==EMMode.McDATAOpenFabric) {
				    str = String.valueOf(EMMode.SwitchValue_McDATAOpenFabric);
			    } else if(modeType==EMMode.OpenFabric) {
				    str = String.valueOf(EMMode.SwitchValue_OpenFabric);
			    } else {
		           str = String.valueOf(EMMode.SwitchValue_ObrorenNative);				
			    }
			    // This is a substring test: the mode is on when the text read for McDataFabricMode
			    // contains the string form of the mode's switch value anywhere in it.
			    modeStatus = (SwitchUtil.getSafeStringValue(results,"McDataFabricMode").indexOf(str) >= 0);
                 
                modeMatrix.updateModeStatus(modeType, modeStatus);
		    } catch (Exception e) {
		    	WTLogger.getLogger(WTModule.ContextControl).debug("Load Mode "+modeType, e);
			    modeMatrix.updateModeStatus(modeType, false);
		    }
		} else if(modeType==EMMode.Type.NonPrimaryFCS) {
		    try {
		    	if(list==null) {
	    			if(htmlDao==null) {
	    				htmlDao = new WLHtmlDao(ds.getUrl(), respFilter);
	    			}
				    list = htmlDao.doGet("Switch.html?switchBlockOnly=1");
		    	}
                Map results = (Map)list.get(0);
                // Both flags default to false when absent, so the mode is on only for an
                // FCS-enabled switch that is not the primary: enabled true and primary false gives
                // true, and every other pair gives false.
                boolean fcsenable = SwitchUtil.getSafeBooleanValue(results,"isFcsEnabled",false);
                boolean isprimaryfcs = SwitchUtil.getSafeBooleanValue(results,"isPrimaryFcs",false);
                boolean nonprimaryfcs = fcsenable && !isprimaryfcs;
                modeMatrix.updateModeStatus(modeType, nonprimaryfcs);
		    } catch (Exception e) {
		    	WTLogger.getLogger(WTModule.ContextControl).debug("Load Mode "+modeType, e);
			    modeMatrix.updateModeStatus(modeType, false);
		    }
		} else if(modeType==EMMode.Type.WTWithoutEGMLicense) {
		    try {
		    	if(list==null) {
	    			if(htmlDao==null) {
	    				htmlDao = new WLHtmlDao(ds.getUrl(), respFilter);
	    			}
				    list = htmlDao.doGet("Switch.html?switchBlockOnly=1");
		    	}
                HashMap results = (HashMap)list.get(0);
            	// Without the isEGMLicensed key the mode is off; with it, the mode is on exactly
            	// when licensedFeature does not contain the text Enhanced Group Management.
            	boolean checkForEGMLicense = results.containsKey("isEGMLicensed");
            	if(checkForEGMLicense) {
            		String licFeatureStr = SwitchUtil.getSafeStringValue(results,"licensedFeature");
                	boolean egmLicensed = (licFeatureStr.indexOf("Enhanced Group Management")==-1);
                	modeMatrix.updateModeStatus(modeType, egmLicensed);
            	} else {
            		modeMatrix.updateModeStatus(modeType, false);
            	}
		    } catch (Exception e) {
		    	WTLogger.getLogger(WTModule.ContextControl).debug("Load Mode "+modeType, e);
			    modeMatrix.updateModeStatus(modeType, false);
		    }
		} 

		WTLogger.getLogger(WTModule.ContextControl).debug("Mode="+modeType+", Status="+modeMatrix.getStatusMap());
    }
    
    /**
     * Reads the mode's properties file from the properties/modes path relative to this class;
     * every key other than mode is an entity name, and its value a ModeAwareType name.
     */
    protected void loadProperties(ModeMatrix modeMatrix, EMMode.Type modeType) {
        if(modeMatrix==null || modeType==null) {
            throw new IllegalArgumentException();
        }
        try {
            String propFile = modeType.getPropertyFile();
            WTLogger.getLogger(WTModule.ContextControl).debug("Load Mode "+modeType+" Properties File from "+propFile);
            // A missing resource makes in null, so the load below fails and ends in the catch.
            InputStream in = getClass().getResourceAsStream("properties/modes/"+propFile);
            Properties modeProp = new Properties();
            try (in) { modeProp.load(in); }
            String modeString = modeProp.getProperty(mode_PropName);
            EMMode.Type modeType2 = EMMode.getType(modeString);
            // A file whose mode key names another mode, or no known mode, is rejected whole, so
            // none of its entries reach the matrix.
            if(modeType2==null || modeType2!=modeType) {
                throw new IllegalArgumentException("Property file does not match with mode"+modeType+" , modename="+modeString);
            }
            modeProp.remove(mode_PropName);

            for(Iterator it=modeProp.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry)it.next();
                // Values that are not a known ModeAwareType are logged and skipped, leaving the
                // other entries in place.
                ModeAwareType modeAware = ModeAwareType.get(String.valueOf(entry.getValue()));
                if(modeAware==null) {
                    WTLogger.getLogger(WTModule.ContextControl).debug("Invalid Mode Aware Type: "+entry.getValue());
                    continue;
                }
                modeMatrix.addEntityEntry(modeType, String.valueOf(entry.getKey()), modeAware);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
