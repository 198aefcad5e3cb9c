package com.meltatra.im.client.jni;

import java.awt.event.ActionEvent;

/**
 * Told of the user's clicks on a DesktopIndicator (the task bar tray icon). The action command
 * of a mouse event is the button: "Left" or "Right".
 */
public interface DesktopIndicatorListener {

    /**
     * Runs on the event dispatch thread. A single call of fireMouse reaches only one of these two
     * methods.
     */
    public void onDesktopIndicatorMousePressed(ActionEvent event);

    public void onDesktopIndicatorMouseDblClicked(ActionEvent event);

    /**
     * index is the position of the chosen item in the labels given to setPopupMenu.
     */
    public void onDesktopIndicatorPopupClicked(int index);
}
