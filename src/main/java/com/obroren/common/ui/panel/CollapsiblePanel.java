package com.obroren.common.ui.panel;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A panel holding one content component that can be collapsed, hiding the content.
 */
public class CollapsiblePanel extends JPanel {

    private JComponent content;
    /**
     * Starts false. Only collapse changes it, and only to true.
     */
    private boolean collapsed = false;

    /**
     * Constructor.
     * @param content the component shown while the panel is not collapsed
     */
    public CollapsiblePanel(JComponent content) {
        // BorderLayout lets the content fill the whole panel while it is visible.
        super(new BorderLayout());
        this.content = content;
        add(content, BorderLayout.CENTER);
    }

    /**
     * @return true once the panel is collapsed
     */
    public boolean isCollapsed() {
        return collapsed;
    }

    /**
     * Collapse the panel: the content is hidden.
     */
    public void collapse() {
        collapsed = true;
        content.setVisible(false);
        // Revalidate so the layout is redone without the hidden content.
        revalidate();
    }
}
