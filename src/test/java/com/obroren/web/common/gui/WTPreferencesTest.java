/*
 * Tests WTPreferences by saving Swing component state through first and restoring it through
 * second, a separate instance for the same class. Restored values must therefore come from the
 * preferences node, not from the saver's memory. Saved keys are the given name plus a suffix such
 * as .state, .size or .loc, and tests also read or write those keys directly on node. After each
 * test the node is removed and the store flushed.
 */
package com.obroren.web.common.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.obroren.common.ui.panel.CollapsiblePanel;
import com.obroren.common.ui.property.BCategoryPanel;
import com.obroren.common.ui.property.BPropertyPanel;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableColumnModel;

import obrorentest.PrefsNode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Each state is saved through one WTPreferences and restored through another on the tests' own node. */
class WTPreferencesTest {

    /**
     * The same node that both WTPreferences instances use, so raw keys like main.frame.state can
     * be checked or planted directly.
     */
    private final Preferences node = Preferences.userNodeForPackage(PrefsNode.class);
    private final WTPreferences first = new WTPreferences(PrefsNode.class);
    private final WTPreferences second = new WTPreferences(PrefsNode.class);

    @AfterEach
    void removeNode() throws Exception {
        // Removing and flushing keeps values from carrying into the next test or the next run.
        node.removeNode();
        Preferences.userRoot().flush();
    }

    @Test
    void frameGeometryRoundTripDoesNotRestoreIconified() {
        JFrame saved = new JFrame();
        JFrame restored = new JFrame();
        saved.setBounds(30, 40, 300, 200);
        saved.setExtendedState(Frame.ICONIFIED);
        first.saveGeometry(saved, "main.frame");
        assertEquals(Frame.ICONIFIED, node.getInt("main.frame.state", -1));
        second.restoreGeometry(restored, "main.frame");
        assertEquals(new Rectangle(30, 40, 300, 200), restored.getBounds());
        assertEquals(Frame.NORMAL, restored.getExtendedState());
        saved.dispose();
        restored.dispose();
        // Without a window manager a frame cannot be maximized, so the states set are recorded.
        List<Integer> states = new ArrayList<>();
        JFrame minimizedFromMaximized = new JFrame() {
            public void setExtendedState(int state) { states.add(state); }
        };
        // The stored state has both the ICONIFIED and MAXIMIZED_BOTH bits; restore drops the
        // iconified bit, so the last state requested is MAXIMIZED_BOTH.
        node.putInt("main.frame.state", Frame.ICONIFIED | Frame.MAXIMIZED_BOTH);
        second.restoreGeometry(minimizedFromMaximized, "main.frame");
        assertEquals(Frame.MAXIMIZED_BOTH, states.get(states.size() - 1));
        minimizedFromMaximized.dispose();
    }

    @Test
    void malformedSizeOrLocationFallsBackToTheWindowsOwn() {
        JFrame frame = new JFrame();
        frame.setBounds(5, 6, 70, 80);
        // Size 800x600 and location 12 are both ignored, so the frame keeps its bounds. For b,
        // only the x,y location 100,120 is applied.
        node.put("a.size", "800x600");
        node.put("a.loc", "12");
        second.restoreGeometry(frame, "a");
        assertEquals(new Rectangle(5, 6, 70, 80), frame.getBounds());
        node.put("b.size", "");
        node.put("b.loc", "100,120");
        second.restoreGeometry(frame, "b");
        assertEquals(new Rectangle(100, 120, 70, 80), frame.getBounds());
        frame.dispose();
    }

    @Test
    void splitPaneDividerAndSelectedTabRoundTrip() {
        JSplitPane saved = new JSplitPane();
        saved.setDividerLocation(80);
        // Two moves make 80 the last divider location and 120 the current one, and both come back
        // on restore.
        saved.setDividerLocation(120);
        first.save(saved, "main.sp");
        JSplitPane restored = new JSplitPane();
        second.restore(restored, "main.sp");
        assertEquals(120, restored.getDividerLocation());
        assertEquals(80, restored.getLastDividerLocation());
        // An unsaved key leaves the divider at 186 and the last location at -1.
        JSplitPane unknown = new JSplitPane();
        unknown.setDividerLocation(186);
        second.restore(unknown, "never.saved");
        assertEquals(List.of(186, -1), List.of(unknown.getDividerLocation(), unknown.getLastDividerLocation()));

        JTabbedPane tabs = tabs();
        tabs.setSelectedIndex(2);
        first.save(tabs, "task");
        JTabbedPane restoredTabs = tabs();
        second.restore(restoredTabs, "task");
        assertEquals(2, restoredTabs.getSelectedIndex());
    }

    private static JTabbedPane tabs() {
        JTabbedPane tabs = new JTabbedPane();
        for (String title : new String[] {"manage", "monitor", "other"}) tabs.addTab(title, new JLabel(title));
        return tabs;
    }

    @Test
    void tableColumnStateRoundTripThroughThePersister() {
        JTable saved = new JTable(2, 3);
        first.restore(saved, "switch.events");
        // Moving view column 0 to 2 changes the model order from 0,1,2 to 1,2,0, and the width of
        // 140 goes on the column now shown first, model column 1.
        saved.moveColumn(0, 2);
        saved.getColumnModel().getColumn(0).setWidth(140);
        first.save("switch.events");
        JTable restored = new JTable(2, 3);
        second.restore(restored, "switch.events");
        TableColumnModel columns = restored.getColumnModel();
        assertArrayEquals(new int[] {1, 2, 0}, new int[] {columns.getColumn(0).getModelIndex(),
                columns.getColumn(1).getModelIndex(), columns.getColumn(2).getModelIndex()});
        assertEquals(140, columns.getColumn(0).getWidth());
        // Restore sets both the width and the preferred width.
        assertEquals(140, columns.getColumn(0).getPreferredWidth());
    }

    @Test
    void collapsibleAndPropertyPanelRoundTripsSkippingMode2() {
        CollapsiblePanel panel = new CollapsiblePanel(new JLabel());
        panel.collapse();
        first.save(panel, "fan");
        CollapsiblePanel restoredPanel = new CollapsiblePanel(new JLabel());
        second.restore(restoredPanel, "fan");
        assertTrue(restoredPanel.isCollapsed());

        // In mode 0, categories 0 and 2 are saved collapsed, but only category 0 comes back
        // collapsed. Category 2 is the one titled with a single space.
        BPropertyPanel saved = properties(0);
        saved.getCategoryPanels().get(0).collapse();
        saved.getCategoryPanels().get(2).collapse();
        first.save(saved, "switch.info");
        BPropertyPanel restored = properties(0);
        second.restore(restored, "switch.info");
        assertTrue(restored.getCategoryPanels().get(0).isCollapsed());
        assertFalse(restored.getCategoryPanels().get(1).isCollapsed());
        assertFalse(restored.getCategoryPanels().get(2).isCollapsed());

        // In mode 2, save writes no General.state key, and restore ignores one written by hand.
        BPropertyPanel mode2 = properties(2);
        mode2.getCategoryPanels().get(0).collapse();
        first.save(mode2, "switch.details");
        assertNull(node.get("switch.details.General.state", null));
        node.putBoolean("switch.details.General.state", true);
        BPropertyPanel restoredMode2 = properties(2);
        second.restore(restoredMode2, "switch.details");
        assertFalse(restoredMode2.getCategoryPanels().get(0).isCollapsed());
    }

    private static BPropertyPanel properties(int mode) {
        return new BPropertyPanel(mode, List.of(new BCategoryPanel("General", new JLabel()),
                new BCategoryPanel("Ports", new JLabel()), new BCategoryPanel(" ", new JLabel())));
    }

    @Test
    void savePreferencesWritesTheNodeToTheStore() throws Exception {
        // nanoTime makes the value unique, so a prefs file left from an earlier run cannot match.
        String value = "7," + System.nanoTime();
        node.put("power.loc", value);
        first.savePreferences();
        // The prefs file is looked for under java.util.prefs.userRoot, or user.home if that is
        // unset, in .java/.userPrefs/obrorentest.
        Path file = Path.of(System.getProperty("java.util.prefs.userRoot", System.getProperty("user.home")),
                ".java", ".userPrefs", "obrorentest", "prefs.xml");
        assertTrue(Files.readString(file).contains(value));
    }

    @Test
    void positionContainerCentresAWindow() {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        JFrame frame = new JFrame();
        frame.setSize(200, 100);
        WTPreferences.positionContainer(frame, SwingConstants.CENTER);
        // Centring puts the frame at half the leftover space, e.g. a 1920x1080 screen and a
        // 200x100 frame give (860, 490).
        assertEquals(new Point((screen.width - 200) / 2, (screen.height - 100) / 2), frame.getLocation());
        frame.setSize(screen.width + 50, screen.height + 50);
        WTPreferences.positionContainer(frame, SwingConstants.CENTER);
        // A frame larger than the screen goes to (0, 0) instead of negative coordinates.
        assertEquals(new Point(0, 0), frame.getLocation());
        frame.dispose();
    }
}
