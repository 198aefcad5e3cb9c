/*
 * Draws an image at its natural size in a panel, or a short text message when there is none.
 * Preferred and minimum size report the image's dimensions, and the first paint that finds them
 * known also sets the panel to that size.
 */
package com.meltatra.im.client.util;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

public class ImagePanel extends JPanel {

	private Image m_image = null;

	public ImagePanel(Image image) {
		m_image = image;
	}

	public void setImage(Image img) {
		m_image = img;
		setSize(m_image.getWidth(this), m_image.getHeight(this));
	}

	public Dimension getPreferredSize() {
		Dimension d = new Dimension(25, 25);
		if (m_image != null) {
			// An image that is still loading reports -1, which is clamped to 0.
			d.width = Math.max(0, m_image.getWidth(this));
			d.height = Math.max(0, m_image.getHeight(this));
		}
		return d;
	}

	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	boolean bResize = true;

	public void update(Graphics g) {
		if (m_image == null) {
			String msg = "Image Was Not Found!";
			g.drawString(msg, 10, 10);
		} else {
			int width = m_image.getWidth(this);
			int height = m_image.getHeight(this);
			int x = 0;
			int y = 0;
			// This is done once, so later paints leave the panel's size alone.
			if (bResize && width >= 0 && height >= 0) {
				setSize(width, height);
				bResize = false;
			}
			// Draws the image at its full size from the panel's top-left corner, e.g. a 100x80
			// image is drawn as 100x80 at (0,0).
			g.drawImage(m_image, x, y, m_image.getWidth(this),
					m_image.getHeight(this), this);
		}
	}

	public void paint(Graphics g) {
		update(g);
	}

}
