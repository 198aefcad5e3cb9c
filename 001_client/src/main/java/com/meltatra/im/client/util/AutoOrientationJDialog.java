package com.meltatra.im.client.util;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * A JDialog that lays itself out in the orientation chosen for the messenger (see Orientation)
 * when it is first shown.
 */
public class AutoOrientationJDialog extends JDialog {

    public AutoOrientationJDialog(Frame owner) {
        super(owner);
    }

    public void addNotify() {
        super.addNotify();
        // Runs after the native peer exists, and again each time the dialog is made displayable
        // after a dispose.
        Orientation.apply(this);
    }
}
