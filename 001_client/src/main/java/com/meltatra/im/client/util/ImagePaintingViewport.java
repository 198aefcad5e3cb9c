/*
 * JViewport that tiles an optional icon over its area, drawn on top of its normal painting.
 * setIcon swaps the icon and repaints.
 */
package com.meltatra.im.client.util;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

import javax.swing.ImageIcon;
import javax.swing.JViewport;

public class ImagePaintingViewport extends JViewport {

    private ImageIcon _icon = null;

    public ImagePaintingViewport() {
        super();
    }

    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (_icon != null) {
            int width = _icon.getIconWidth();
            int height = _icon.getIconHeight();
            Dimension d = getSize();
            Image img = _icon.getImage();

            // Tiles run from the top-left corner in steps of the icon's size. An icon with zero or
            // negative width or height paints nothing, which also keeps these loops from running
            // forever.
            for (int i = 0; width > 0 && height > 0 && i < d.height; i += height) {
                for (int j = 0; j < d.width; j += width) {
                    Rectangle r = g.getClipRect();
                    // The clip rectangle is tested before each draw, so tiles that miss the
                    // repainted area are not drawn.
                    if (r.intersects(j, i, j + width, i + height)) {
                        g.drawImage(img, j, i, this);
                    }
                }
            }
        }
    }

    public void setIcon(ImageIcon icon) {
        // A null icon stops the tiling; only the normal viewport painting remains.
        _icon = icon;
        repaint();
    }

}
