package com.obroren.common.ui.property;

import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * A panel showing properties in categories, one {@link BCategoryPanel} each, top to bottom.
 */
public class BPropertyPanel extends JPanel {

    private int mode;
    /**
     * Filled item by item from the constructor's list, so later changes to the caller's list do
     * not reach this panel. getCategoryPanels returns this list itself.
     */
    private List<BCategoryPanel> categoryPanels = new ArrayList<BCategoryPanel>();

    /**
     * Constructor.
     * @param mode the display mode; the collapse state of a mode 2 panel is not kept in the preferences
     * @param categoryPanels the category panels, in display order
     */
    public BPropertyPanel(int mode, List<BCategoryPanel> categoryPanels) {
        this.mode = mode;
        // Y_AXIS stacks the category panels top to bottom in list order.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        for (BCategoryPanel catPanel : categoryPanels) {
            this.categoryPanels.add(catPanel);
            add(catPanel);
        }
    }

    /**
     * @return the display mode
     */
    public int getMode() {
        return mode;
    }

    /**
     * @return the category panels, in display order
     */
    public List<BCategoryPanel> getCategoryPanels() {
        return categoryPanels;
    }
}
