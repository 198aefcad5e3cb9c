package com.meltatra.im.client.util;

import javax.swing.JPanel;

/**
 * A JPanel that takes the orientation chosen for the messenger (see Orientation) when it is
 * added to a shown window, so panels added later follow their window.
 */
public class AutoOrientationJPanel extends JPanel {

    public AutoOrientationJPanel() {
        super();
    }

    public void addNotify() {
        super.addNotify();
        // Runs each time the panel is added to a displayable parent, so a panel moved to another
        // window is applied again.
        Orientation.apply(this);
    }
}
