/*
 * Loads event records for one switch from a URL or an InputStream, turns each into a row list and
 * replaces this switch's rows in the event model, keyed by its WWN. The first record carries the
 * switch clock and time zone, which run hands to the SwitchTimeInfoHandler singleton before any
 * row is built, so buildEvent can use that zone and clock. buildEvent shares the reference time
 * and year fields with run, which resets them at the start of each poll. Any failure is reported
 * to the status source, and the model is still updated with the rows built so far.
 */
package com.obroren.web.eventview;

import com.obroren.util.MapChangedEvent;
import com.obroren.util.MapElementListener;
import com.obroren.web.common.SwitchTimeInfoHandler;
import com.obroren.web.fabric.PollingStatusSource;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * The class to get/parse event data from switch and update event table.
 */
public class EventDataCollection implements Runnable, MapElementListener {
    
    /**
     * Not final: setSwitchName and mapChanged change it, and later rows carry the new name.
     */
    private String m_swName;    
    private final String m_wwn;
    private final EventModelAdmin m_model;
    private final PollingStatusSource m_status;
    
    private final URL m_url;
    private final InputStream m_is;    
    
    /**
     * Constructor.
     * @param model A reference to the table
     */
    public EventDataCollection(EventModelAdmin model, URL url, PollingStatusSource status, String swName, String wwn) {
        m_model = model;
        m_url = url;
        m_is = null;
        m_status = status;
        m_swName = swName;        
        m_wwn = wwn;
        dateFormat = new SimpleDateFormat(TS_FORMAT);
    }    
    
    public EventDataCollection(EventModelAdmin model, InputStream is, PollingStatusSource status, String swName, String wwn) {
        m_model = model;
        m_url = null;
        m_is = is;
        m_status = status;
        m_swName = swName;
        m_wwn = wwn;
        dateFormat = new SimpleDateFormat(TS_FORMAT);
    }  
    
    public EventDataCollection(EventModelAdmin model, URL url, PollingStatusSource status, String swName, String wwn, Date adjustTime) {
    	this(model, url, status, swName, wwn);    	
    	m_givenAdjustTime = adjustTime;
    }
    
    public EventDataCollection(EventModelAdmin model, InputStream is, PollingStatusSource status, String swName, String wwn, Date adjustTime) {
    	this(model, is, status, swName, wwn);
    	m_givenAdjustTime = adjustTime;
    }
    
    /**
     * Set the switch Name.
     * @param swName Name of Switch
     */
    public void setSwitchName(String swName) {
        m_swName = swName;
    }
    
    public void cleanUp(){
    }
    
    public void run() {
        // The reference time, its year and the one-day shift are worked out again for each poll.
        m_adjustTime = m_givenAdjustTime;
        m_adjustYear = -1;
        com.obroren.util.PropertiesParser parser = null;
        ArrayList newEventData = new ArrayList();
        Iterator itr = null;
        try {            
            if (m_url != null) {
            	parser = new com.obroren.util.PropertiesParser(m_url, true);
            } else if (m_is != null) {
                parser = new com.obroren.util.PropertiesParser(m_is);
            } else {
                // The exceptions thrown here land in the catch below, which passes their message
                // to the status source.
                throw new IllegalArgumentException ("There is no event resource URL/InputStream");
            }
            final int ret = parser.getErrorState();
            if (ret != com.obroren.util.PropertiesParser.NO_ERROR) {
                throw new IllegalArgumentException ("There is error from event retrieval. The error state is " + ret);
            }
            itr = parser.iterator();
            if (itr == null || !itr.hasNext()) {
                throw new IllegalArgumentException ("There is no event date from switch");
            }
            
            /*
             * Just save the 1st switch time of a set then reuse it for all entries. 
             */
            Properties tmp = (Properties) itr.next();
            //Get the switch date time
            String swTimeStr = tmp.getProperty("SwitchTime");
            String tz= tmp.getProperty("TimeZone");
            SwitchTimeInfoHandler.getInstance().setSwitchTime(swTimeStr, tz);
            
            //using switch time zone if possible.
            TimeZone st_tz = SwitchTimeInfoHandler.getInstance().getTimeZone();
            
            // The first record becomes a row only when it has neither SwitchTime nor TimeZone;
            // otherwise it is treated as the header that holds the switch clock.
            if(swTimeStr==null && tz==null)
                newEventData.add(buildEvent(tmp, st_tz));            
            
            while (itr.hasNext()) {                
                tmp = (Properties) itr.next();
                newEventData.add(buildEvent(tmp, st_tz));
            }
            parser.clear();
        } catch (Throwable t) {
            if (m_status!=null) {
                m_status.setStatus(false, t.getMessage(), new Date());
            }                        
            Debug.printTrace(t);
        } finally {            
            // Runs after failures too, so the model gets the rows gathered before the error, or an
            // empty list if none were built.
            updateModel(newEventData);
            newEventData.clear();
            /*
             * for saving effort, but it may be not right, don't call gc for every entry.
             */
            System.gc();
        }        
    }
    
    /**
     * Only String values rename the switch; other values are ignored.
     */
    public void mapChanged(MapChangedEvent e) {
        if (e.getValue() instanceof String) {
            setSwitchName((String)e.getValue());            
        } 
    }

    /**
     * Builds one row in column order: switch name, formatted time, level, description, service,
     * number, count, category, WWN.
     */
    private ArrayList buildEvent(Properties tmp, TimeZone TZ) {
        String desc;
        String service;
        Object date;        
        
        String category = tmp.getProperty("EventCategory");
        String source= tmp.getProperty("EventSource");
        desc = tmp.getProperty("EventDescription", "");
        date = tmp.getProperty("EventTime");
        service = tmp.getProperty("Service");
        
        if(service==null)
            service= "Switch";
        
        if (category != null)
            category = category.trim();
        if (source != null)
            source = source.trim();
        if (desc != null)
            desc = desc.trim();
        
        if(service!=null)
            service = service.trim();
        
        // Service ends up either as given when it equals Chassis ignoring case, or as Switch,
        // including when it was missing.
        if(!service.equalsIgnoreCase("Chassis"))
            service = "Switch";
        
        if (date != null)
            date = ((String)date).trim();        
        
        //
        // Clean up the desc
        //
        if (desc.indexOf(", [") > 0) {
            // A description holding ", [" after its first character is split on commas and spaces:
            // the second token with its first and last characters removed becomes the category,
            // three more tokens are skipped and the rest of the line is the description with
            // leading commas and spaces stripped. For "a, [X], b, c, d, rest" the category becomes
            // X and the description rest. Too few tokens throws NoSuchElementException, which ends
            // the poll in run's catch.
            StringBuffer desc2 = new StringBuffer();
            StringTokenizer tk = new StringTokenizer(desc,", ");
            tk.nextToken();
            String tmpCategory = tk.nextToken();
            tk.nextToken();
            tk.nextToken();
            tk.nextToken();
            desc2.append(tk.nextToken("\n"));
            desc = desc2.toString().replaceFirst("^[, ]+", "");
            category = tmpCategory.substring(1, tmpCategory.length()-1);
        }
        
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TZ);
        //
        //Convert date if old format
        //
        if(category==null && source==null){//using old date time format, MMM d HH:mm:ss and no year            
            // With neither category nor source the time has no year, so the year comes from the
            // reference time. The reference is moved one day ahead, and an event that with that
            // year would fall after it is put in the year before; a late December stamp read
            // against an early January reference therefore gets the previous year.
            int adjustYear = -1;
            if(oldDateFormat==null){
                oldDateFormat = new SimpleDateFormat(OLD_TS_FORMAT);
                oldDateFormat.setTimeZone(TZ);
            }            
        	// The reference time (the one given, else the switch clock of this page), its year and
        	// the one-day shift are worked out once per poll.
        	if(m_adjustTime==null) m_adjustTime = new Date(SwitchTimeInfoHandler.getInstance().getSwitchTimeInSeconds()*1000L);
            if(m_adjustYear==-1){
                cal.setTime(m_adjustTime);
                m_adjustYear = cal.get(Calendar.YEAR);

                /*
                 * add one day to adjusted time
                 */               
				cal.set (Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR)+1);
				m_adjustTime = cal.getTime();                
            }
            adjustYear = m_adjustYear;

            try{
                // If parsing fails, date stays the trimmed string and is passed on as is.
                cal.setTime(oldDateFormat.parse((String)date));
                cal.set(Calendar.YEAR, adjustYear);
                Date tmpd = cal.getTime();                
                if(tmpd.after(m_adjustTime)){
                    cal.set(Calendar.YEAR, adjustYear-1);
                    tmpd = cal.getTime(); 
                }
                date = tmpd;                                                        
            } catch (Exception e){
                Debug.printTrace(e);
            } finally {
                cal.clear();
            }
        } else {//date time format that includes the year
            try{
                if(date instanceof String){
                    // Timestamps that include the year are parsed in the switch zone; on a parse
                    // error the string is kept.
                    dateFormat.setTimeZone(TZ);
                    date = dateFormat.parse((String)date);
                }
            }catch(Exception e){
                e.printStackTrace();
            }            
        }
        // check if the category contains a "-", which will indicate if it is partial or not
        if (category == null && source == null) {
            // The category is taken from the description: text up to the first space after a "-"
            // found after the first character. For "AB-1 text", i is 2 and j is 4, so the category
            // is "AB-1" and the description " text"; with no such "-" or space the category is
            // empty.
            int i = desc.indexOf("-");
            
            if (i<1){
                category = ""; 
            } else {                
                int j = desc.indexOf(" ", i);
                if(j<1){
                    category = ""; 
                } else {
                    category = desc.substring(0, j);
                    desc = desc.substring(j);
                }
            }            
        } else if (category !=null && source != null && ((category.indexOf("-"))<1)) {
            // A category without a "-" after its first character is prefixed with the source, if
            // any, for example source "A" and category "B" give "A-B".
            category = source+"-"+category;
        } else if (category == null){
            // A source with no category leaves the category empty.
            category = "";
        }
        
        ArrayList rec =  new ArrayList(Arrays.asList(new Object[]{m_swName, 
        	SwitchTimeInfoHandler.getInstance().getFormatedTime(date, TZ),
        		tmp.getProperty("EventLevel"), desc, service, tmp.getProperty("EventNumber"),
                tmp.getProperty("EventCount"), category, m_wwn}));
        
        return rec;
    }
    
    private void updateModel(ArrayList newEventData) {
		// Replaces the model rows whose WWN column equals this collector's WWN with the new rows.
		m_model.replace("WWN", m_wwn, newEventData);
    }
    
	/**
	 * Reference time for dates without a year; run resets it from m_givenAdjustTime each poll, and
	 * when that is null buildEvent takes the switch clock.
	 */
	private Date m_adjustTime = null;
    private Date m_givenAdjustTime = null;
    /**
     * -1 means the reference year has not yet been worked out for the current poll.
     */
    private int m_adjustYear = -1;
    private SimpleDateFormat oldDateFormat, dateFormat;
    private static final String OLD_TS_FORMAT = "MMM d HH:mm:ss";
    private static final String TS_FORMAT = "MMddyyyy HHmmss";
}
