package com.obroren.common.ui.property;

import javax.swing.JComponent;

import com.obroren.common.ui.panel.CollapsiblePanel;

/**
 * A collapsible panel holding the properties of one category of a {@link BPropertyPanel}.
 */
public class BCategoryPanel extends CollapsiblePanel {

    /**
     * Set once at construction. It forms part of the panel's preference key, so renaming a
     * category changes that key.
     */
    private String category;

    /**
     * Constructor.
     * @param category the category name, used as part of the preference key of the panel
     * @param content the component holding the category's properties
     */
    public BCategoryPanel(String category, JComponent content) {
        super(content);
        this.category = category;
    }

    /**
     * @return the category name
     */
    public String getCategory() {
        return category;
    }
}
