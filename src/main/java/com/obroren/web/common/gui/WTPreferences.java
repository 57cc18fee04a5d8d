package com.obroren.web.common.gui;

import com.obroren.common.ui.panel.CollapsiblePanel;
import com.obroren.common.ui.property.BCategoryPanel;
import com.obroren.common.ui.property.BPropertyPanel;
import com.obroren.common.ui.table.BTablePersister;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;

/**
 * Class to provide preference saving/restoring.
 */
public class WTPreferences {
    
    // delimiter and separator
    public static final String DELIMITER = ",";
    public static final String SEPARATOR = ".";

    //
    // preference keys
    //
    public static final String WINDOW_SIZE = SEPARATOR + "size";
    public static final String WINDOW_LOCATION = SEPARATOR + "loc";
    public static final String STATE = SEPARATOR + "state";
    public static final String DIVIDER_LOCATION = SEPARATOR + "div.loc";
    public static final String LAST_DIVIDER_LOCATION = SEPARATOR + "div.last.loc";
    public static final String TOP_COMPONENT_COLLAPSED = ".top.collapsed";
    public static final String BOTTOM_COMPONENT_COLLAPSED = ".bottom.collapsed";
    public static final String SELECTED_INDEX = SEPARATOR + "index";
    public static final String EVENT_FILTER = "event.filter";
    
    // Fan Panel
    public static final String FAN = "fan";
    
    // Power Panel
    public static final String POWER = "power";
    
    // Temperature Panel
    public static final String TEMPERATURE = "temperature";

    // main window elements
    public static final String MAIN_FRAME = "main.frame";
    public static final String MAIN_SPLITPANE = "main.sp";
    public static final String LEFT_SPLITPANE = "left.sp";
    public static final String RIGHT_SPLITPANE = "right.sp";
    
    // inner panel elements 
    // -- switch
    public static final String SWITCH_DETAILS = "switch.details";
    public static final String SWITCH_INFO = "switch.info";
    public static final String SWITCH_EVENTS_TABLE="switch.events";

    // -- fabric
    public static final String FABRIC_EVENTS_TABLE="fabric.events";

    // -- dialog
    public static final String TASK_MANAGE="task.manage";
    public static final String TASK_MONITOR="task.monitor";
    public static final String TASK_OTHER="task.other";

    // singleton
    private static WTPreferences wtPrefs = null;

    private Preferences prefs;
    private Map<String,BTablePersister> persisterMap = new HashMap<String,BTablePersister>();

    /**
     * Constructor.
     */
    private WTPreferences() {
        // The node depends only on the package of this class, so every instance made by
        // getInstance shares one store with any other class in the same package.
        prefs = Preferences.userNodeForPackage(this.getClass());
    }
    
    /**
     * Lazily creates one shared instance; synchronized so two first callers cannot each build one.
     */
    public static synchronized WTPreferences getInstance() {
        if (wtPrefs == null)
            wtPrefs = new WTPreferences();
        return wtPrefs;
    }
    
    /**
     * Constructor.
     * @param c The class to use as a preference base.
     */
    public WTPreferences(Class c) {
        // Instances made here are not the singleton; two classes in the same package still share
        // one preference node.
        prefs = Preferences.userNodeForPackage(c);
    }
    
    /**
     * Save the location and size of the given {@link Window} in the 
     * preferences using the given key.
     * @param w the window
     * @param key the key under which you want to store this window info
     */
    public void saveGeometry(Window w, String key) {
        // Location and size are written inside one try, so if reading the location throws, the
        // size is not saved either.
        try {
            prefs.put(key+WINDOW_LOCATION, getLocation(w.getLocation()));
            prefs.put(key+WINDOW_SIZE, getSize(w.getSize()));
        } catch (Exception e) {}
        // Kept in a separate try so a failure in saving the geometry does not stop the frame state
        // from being stored.
        try {
            if (w instanceof JFrame) {
                JFrame f = (JFrame)w;
                prefs.putInt(key+STATE, f.getExtendedState());
            }
        } catch (Exception e) {}
    }
    
    /**
     * Restore the location and size of the given {@link Window} from
     * the preferences using the given key.
     * @param w the window
     * @param key the key under which you want to store this window info
     */
    public void restoreGeometry(Window w, String key) {
        try {
            Point loc = w.getLocation();
            Dimension size = w.getSize();
            // The current size and location are the defaults, so a window with nothing stored, or
            // with a malformed stored value, keeps its geometry.
            w.setSize(getSizeFromStore(key+WINDOW_SIZE, size));
            w.setLocation(getLocationFromStore(key+WINDOW_LOCATION, loc));
        } catch (Exception e) {}
        try {
            if (w instanceof JFrame) {
                JFrame f = (JFrame)w;
                // The iconified bit is never restored, so the frame does not reopen minimized; one
                // minimized from maximized reopens maximized.
                int state = prefs.getInt(key+STATE, f.getExtendedState()) & ~Frame.ICONIFIED;
                f.setExtendedState(state);
                // Before maximizing, a 600 by 500 size centred on the screen is set, so
                // un-maximizing later has a sensible normal size and place.
                if (state == Frame.MAXIMIZED_BOTH) {
                	f.setSize(600, 500);
                    WTPreferences.positionContainer(f, SwingConstants.CENTER);
                    f.setExtendedState(state);
                }
            }
        } catch (Exception e) {}
    }
    
    /**
     * Save the divider location of the given {@link JSplitPane} in the 
     * preferences using the given key.
     * @param split the splitpane
     * @param key the key under which you want to store this splitpane info
     */
    public void save(JSplitPane split, String key) {
        // Both values use the split pane's current values as defaults on restore, so unknown keys
        // leave the pane unchanged.
        prefs.putInt(key+LAST_DIVIDER_LOCATION, split.getLastDividerLocation());
        prefs.putInt(key+DIVIDER_LOCATION, split.getDividerLocation());
    }

    /**
     * Restore the divider location of the given {@link JSplitPane} from 
     * the preferences using the given key.
     * @param split the splitpane
     * @param key the key under which you want to store this splitpane info
     */
    public void restore(JSplitPane split, String key) {
        // The last location is read before the divider is set and set after it, as
        // setDividerLocation overwrites it.
        int last = prefs.getInt(key+LAST_DIVIDER_LOCATION, split.getLastDividerLocation());
        split.setDividerLocation(prefs.getInt(key+DIVIDER_LOCATION, split.getDividerLocation()));
        split.setLastDividerLocation(last);
    }
    
    /**
     * Save all the stores BTablePersister properties.
     * @param key the key under which you want to store this table info
     */    
    public void save(String key) {
        // Only tables registered earlier through restore(JTable, key) have a persister; for any
        // other key nothing is saved.
        if (persisterMap.containsKey(key)) {
            Map<String,String> map = persisterMap.get(key).getProperties(); 
            for (String mapKey : map.keySet()) {
                String value = map.get(mapKey);
                // Keys are written exactly as the persister returns them, with no prefix from the
                // key argument added here.
                prefs.put(mapKey, value);                
            }
        }
    }
    
    /**
     * Restore this {@link JTable} from the preferennces using the given key.
     * @param table the table
     * @param key the key under which you want to retrieve table info
     */
    public void restore(JTable table, String key) {
        // The persister starts from every stored property whose key begins with the given key, and
        // replaces any persister already held for it.
        BTablePersister persister = new BTablePersister(table, key, getProperties(key));
        persisterMap.put(key, persister);
    }
    
    /**
     * Save the selected index of the given {@link JTabbedPane} in the 
     * preferences using the given key.
     * @param tabbedPane the tabbedpane
     * @param key the key under which you want to store this tabbedpane info
     */
    public void save(JTabbedPane tabbedPane, String key) {
        prefs.putInt(key+SELECTED_INDEX, tabbedPane.getSelectedIndex());
    }

    /**
     * Restore the selected index of the given {@link JTabbedPane} from 
     * the preferences using the given key.
     * @param tabbedPane the tabbedpane
     * @param key the key under which you want to store this tabbedpane info
     */
    public void restore(JTabbedPane tabbedPane, String key) {
        tabbedPane.setSelectedIndex(prefs.getInt(key+SELECTED_INDEX, tabbedPane.getSelectedIndex()));
    }

    /**
     * Save the collapse state of the given {@link CollapsiblePanel} in the
     * preferences using the given key.  
     * @param panel the panel
     * @param key the key which you want to store this panel info
     */
    public void save(CollapsiblePanel panel, String key){        
        prefs.putBoolean(key+STATE, panel.isCollapsed());
    }

    /**
     * Restore the collapse state of the given {@link CollapsiblePanel} from 
     * the preferences using the given key.
     * @param panel the panel
     * @param key the key which you want to store this panel info
     */
    public void restore(CollapsiblePanel panel, String key){
        // Only collapses: a stored false does not expand a panel that is already collapsed.
        if(prefs.getBoolean(key+STATE, panel.isCollapsed()))
            panel.collapse();
    }

    /**
     * Save the collapse state of the given {@link BPropertyPanel} in the
     * preferences using the given key.  
     * @param panel the panel
     * @param key the key which you want to store this panel info
     */
    public void save(BPropertyPanel panel, String key){        
        if (panel == null) return;
        // Panels in mode 2 are skipped entirely; restore skips the same mode, so the two stay in
        // step.
        if (panel.getMode() == 2) return;
        for (BCategoryPanel catPanel : panel.getCategoryPanels()) {
            if (catPanel.getCategory() == null) continue;
            // Blank or null categories are skipped because they would yield keys like "key..state"
            // shared by many panels.
            if (catPanel.getCategory().trim().length() == 0) continue;
            // Key form is key + "." + category + ".state", for example
            // "switch.info.General.state".
            prefs.putBoolean(key+"."+catPanel.getCategory()+STATE, catPanel.isCollapsed());
        }
    }

    /**
     * Restore the collapse state of the given {@link BPropertyPanel} from 
     * the preferences using the given key.
     * @param panel the panel
     * @param key the key which you want to store this panel info
     */
    public void restore(BPropertyPanel panel, String key){
        if (panel == null) return;
        if (panel.getMode() == 2) return;
        for (BCategoryPanel catPanel : panel.getCategoryPanels()) {
            if (catPanel.getCategory() == null) continue;
            if (catPanel.getCategory().trim().length() == 0) continue;
            // As with CollapsiblePanel, a stored false leaves an already collapsed category
            // collapsed.
            if (prefs.getBoolean(key+"."+catPanel.getCategory()+STATE, catPanel.isCollapsed()))
                catPanel.collapse();
        }
    }
    
    /**
     * Get the preferences.
     * @return the preferences
     */
    public Preferences getPreferences() {
        return prefs;
    }
    
    /**
     * Get a {@link Map} of properties that were saved in the preferences 
     * that start with the given string.
     * @param startsWith the string to match the preferences on
     * @return the map
     */
    public Map getProperties(String startsWith) {
        Map properties = new HashMap();
        try {
            // Matching is a plain prefix test, so "switch.events" also picks up keys of
            // "switch.events2" or any other longer key with that start.
            String[] keys = prefs.keys();
            for(int i=0; i<keys.length; i++) {
                String key = keys[i];
                if (key.startsWith(startsWith)) {
                    String value = prefs.get(key, "");
                    properties.put(key, value);
                }
            }
        } catch (BackingStoreException bse) {
            // On a store failure the map holds whatever was gathered before the failure, possibly
            // nothing; the caller is not told.
            bse.printStackTrace();
        }
        return properties;
    }
    
    /**
     * Get a {@link Dimension} from the given size string.
     * If the size string is null or can not be parsed, 
     * the default value will be returned.
     * @param size a string representing the size of a component
     * @param defaultValue the default to use if no or malformed string
     * @return the dimension
     */
    public Dimension getSize(String size, Dimension defaultValue) {
        // Expects "width,height", for example "800,600" gives 800 by 600; no comma, or a
        // non-number, falls back to the default.
        if (size == null || size.trim().length() == 0) return defaultValue;
        try {
            int index = size.indexOf(DELIMITER);
            int w = Integer.parseInt(size.substring(0, index));
            int h = Integer.parseInt(size.substring(index+1));
            return new Dimension(w,h);
        } catch (Exception e) {
            return defaultValue;
        }
    }
    
    /**
     * Get a {@link Dimension} from the given key.
     * If the key does not return a dimension, the default
     * value will be returned.
     * @param key the key representing the dimension
     * @param defaultValue the default to use if no or malformed string 
     * @return the dimension
     */
    public Dimension getSizeFromStore(String key, Dimension defaultValue) {
        // The default is turned into a string, stored-format first, and then parsed back, so a
        // missing key returns the same default Dimension.
        String rawValue = prefs.get(key, getSize(defaultValue));
        return getSize(rawValue, defaultValue);
    }
    
    /**
     * Get a {@link String} for the given dimension.
     * @param size the size
     * @return the resultant {@link String}
     */
    public String getSize(Dimension size) {
        if (size != null) 
            return size.width+DELIMITER+size.height;
        // A null size yields an empty string, which getSize(String, Dimension) treats as missing.
        return "";        
    }
    
    /**
     * Get a {@link Point} from the given location string.
     * If the location string is null or can not be parsed, 
     * the default value will be returned.
     * @param location a string representing the location of a component
     * @param defaultValue default to use if no or malformed string
     * @return the location
     */
    public Point getLocation(String location, Point defaultValue) {
        // Unlike getSize, a null or empty string is not checked first; the exception it raises is
        // caught and the default returned.
        try {
            int index = location.indexOf(DELIMITER);
            int x = Integer.parseInt(location.substring(0, index));
            int y = Integer.parseInt(location.substring(index+1));
            return new Point(x,y);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Get a {@link Point} from the given key.
     * If the key does not return a location, the default
     * value will be returned.
     * @param key the key representing the location
     * @param defaultValue default to use if no or malformed string
     * @return the location
     */
    public Point getLocationFromStore(String key, Point defaultValue) {
        // A null default becomes "" and parsing that fails, so null is returned when nothing
        // usable is stored.
        return getLocation(prefs.get(key, getLocation(defaultValue)), defaultValue);
    }
    
    /**
     * Get a {@link String} for the given location.
     * @param location the location
     * @return the resultant {@link String} 
     */
    public String getLocation(Point location) {
        if (location != null) 
            return location.x+DELIMITER+location.y;
        return "";        
    }
    
    /**
     * Save the preferences to disk.  This is not necessary in most
     * cases but if you want to force the preferences to be persisted
     * to disk, this method will do that.  Exceptions are printed
     * and not rethrown.
     */
    public void savePreferences() {
        try {
            prefs.flush();
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }        
    }

    /**
     * Assumes the size of the window has already been set.
     * 
     *   0 = centered on the screen
     *   2 = top left
     *   4 = bottom left
     *   6 = bottom right
     *   8 = top right
     *   
     * @param w the container
     * @param position where in the screen to position (one of the above values)
     */
    public static void positionContainer(Container w, int position) {
        // Positions other than those listed leave the container at 0,0.
        int x = 0;
        int y = 0;
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension size = w.getSize();
        // If no toolkit is available, the corner cases below throw on the null screen size; only
        // the centre case checks it.
        Dimension screenSize = null;
        if (tk != null)
            screenSize = tk.getScreenSize();

        switch(position) {
            case 4:
                x = 0;
                y = screenSize.height - size.height;
                break;
            case 6:
                x = screenSize.width - size.width;
                y = screenSize.height - size.height;
                break;
            case 8:
                x = screenSize.width - size.width;
                y = 0;
                break;
            case 2:
                x = 0;
                y = 0;
                break;                
            // SwingConstants.CENTER is the 0 listed above.
            case SwingConstants.CENTER:
                x = 0;
                y = 0;
                if (screenSize != null) {
                    int xp = (screenSize.width - size.width) / 2;
                    int yp = (screenSize.height - size.height) / 2;
                    // Clamped at 0 so a window larger than the screen keeps its top-left corner
                    // visible. Example: 1280 by 1024 screen, 600 by 500 window gives 340, 262.
                    x = (xp < 0) ? 0 : xp;
                    y = (yp < 0) ? 0 : yp;
                }
        }

        w.setLocation(x,y);
    }
}
