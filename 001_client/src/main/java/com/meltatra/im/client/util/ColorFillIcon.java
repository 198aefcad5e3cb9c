package com.meltatra.im.client.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A small swatch of one colour with a dark frame, used as a colour choice in combos and menus.
 */
public class ColorFillIcon implements Icon {

    private static final int WIDTH = 24;
    private static final int HEIGHT = 12;

    private Color color;

    public ColorFillIcon(Color c) {
        color = c;
    }

    public Color getColor() {
        return color;
    }

    public int getIconWidth() {
        return WIDTH;
    }

    public int getIconHeight() {
        return HEIGHT;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        Color old = g.getColor();
        g.setColor(color);
        g.fillRect(x, y, WIDTH, HEIGHT);
        g.setColor(Color.darkGray);
        // drawRect covers the width plus one pixel, so the frame is drawn one smaller to stay
        // inside the 24 by 12 the icon reports.
        g.drawRect(x, y, WIDTH - 1, HEIGHT - 1);
        g.setColor(old);
    }
}
