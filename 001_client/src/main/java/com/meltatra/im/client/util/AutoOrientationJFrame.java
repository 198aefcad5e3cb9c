package com.meltatra.im.client.util;

import javax.swing.JFrame;

/**
 * A JFrame that lays itself out in the orientation chosen for the messenger (see Orientation)
 * when it is first shown.
 */
public class AutoOrientationJFrame extends JFrame {

    public AutoOrientationJFrame() {
        super();
    }

    public void addNotify() {
        super.addNotify();
        // Runs after the native peer exists, on every addNotify and not only the first.
        Orientation.apply(this);
    }
}
