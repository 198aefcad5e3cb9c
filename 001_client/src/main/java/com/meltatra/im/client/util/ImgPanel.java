/*
 * Shows an icon in a label that fills the panel. On each resize, the icon is replaced with the
 * stored image scaled to the panel's width and height.
 */
package com.meltatra.im.client.util;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ImgPanel extends JPanel {

	/**
	 * This is the unscaled source, and every rescale starts from it, so repeated resizes do not
	 * compound scaling loss.
	 */
	Image image = null;

	JLabel imageLbl = null;

	Image i = null;

	public ImgPanel(ImageIcon imageIcon) {
		setLayout(new BorderLayout(0, 0));
		add(imageLbl = new JLabel(imageIcon));
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				try {
					i = image.getScaledInstance(getWidth(), getHeight(),
							Image.SCALE_FAST);
					imageLbl.setIcon(new ImageIcon(i));
				} catch (Exception exp) {
				}
			}
		});
		if (imageIcon != null) {
			image = imageIcon.getImage();
		}
	}

	/**
	 * Replaces the label icon; later resizes rescale this new image.
	 */
	public void setImageIcon(ImageIcon imgIcon) {
		image = (imgIcon != null) ? imgIcon.getImage() : null;
		imageLbl.setIcon(imgIcon);
	}

	/**
	 * Zero insets let the label take the panel's full area.
	 */
	public Insets getInsets() {
		return new Insets(0, 0, 0, 0);
	}
}
