package com.meltatra.im.client.util;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public final class ImageLabel extends JLabel {
    private ImageIcon icon;
    private int winc = 0, hinc = 0;
    public boolean center = false;

    public ImageLabel(ImageIcon image) {
        super();
        icon = image;
        winc = icon.getIconWidth();
        hinc = icon.getIconHeight();
    }

    public final void setimage(ImageIcon i) {
        icon = i;
        winc = icon.getIconWidth();
        hinc = icon.getIconHeight();
    }

    /**
     * Tiles the icon across the parent's size plus one icon more in each direction, so the edges
     * are covered. An icon of zero or negative width or height is not painted.
     */
    public final void paintComponentFill(Graphics g) {
        if (winc <= 0 || hinc <= 0)
            return;
        Dimension d = this.getParent().getSize();
        for (int i = 0; i < d.height + hinc; i += hinc)
            for (int j = 0; j < d.width + winc; j += winc) {
                icon.paintIcon(this, g, j, i);
            }
    }

    /**
     * Paints the icon centered in the parent.
     */
    public final void paintComponentCenter(Graphics g) {
    	// get the bounds available
        Dimension dOut = this.getParent().getSize();
        
        // compute translation
        int xx = (dOut.width - winc) / 2;
        // A parent smaller than the icon gives a negative offset, so the icon is clipped evenly on
        // both sides.
        int yy = (dOut.height - hinc) / 2;

        // paint
        icon.paintIcon(this, g, xx, yy);
    }
    
    public final void paintComponent(Graphics g) {
        if (center) {
        	paintComponentCenter(g);
        } else {
        	paintComponentFill(g);
        }
    }

    public final Dimension getPreferredSize() {
        // The preferred and minimum sizes follow the current size, so layout keeps whatever size
        // was set.
        return new Dimension(super.getSize());
    }

    public final Dimension getMinimumSize() {
        return getPreferredSize();
    }
}
