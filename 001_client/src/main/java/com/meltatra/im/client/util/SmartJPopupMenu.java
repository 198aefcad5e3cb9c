package com.meltatra.im.client.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class SmartJPopupMenu extends JPopupMenu {
    
    public void show(javax.swing.JComponent c, Point p) {
        // Get popup's location based on screen dimension
        Point suitablePoint = getSuitablePopupLocation(p, getPreferredSize(), c);
        super.show(c, suitablePoint.x, suitablePoint.y);
    }

    public void show(Component c, Point p) {
        // Get popup's location based on screen dimension
        Point suitablePoint = getSuitablePopupLocation(p, getPreferredSize(), c);
        super.show(c, suitablePoint.x, suitablePoint.y);
    }

    /**
     * This overload passes coordinates through without any screen adjustment.
     */
    public void show(JComponent c, int x, int y) {
        super.show(c, x, y);
    }
    
    /*
     * Moves the point so that the popup is not placed partly out of the
     * screen. Changes the point that is sent as a param.
     */
    private Point getSuitablePopupLocation(Point p, Dimension popupDim, Component component) {
	Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
	Point pt = new Point(p);
	// Tests against screen bounds in screen coordinates, but shifts the caller's point in
	// component coordinates.
	SwingUtilities.convertPointToScreen(pt, component);
	// A popup that would cross the bottom edge is opened above the point instead, e.g. y 700 with
	// height 200 on a 768 screen becomes 500.
	if (pt.y + popupDim.height > screenDim.height) {
	    p.y -= popupDim.height;
	}
	if (pt.x + popupDim.width > screenDim.width) {
	    p.x -= popupDim.width;
	}
	return p;
    }
}
