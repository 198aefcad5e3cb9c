package com.meltatra.im.client.util;

import java.awt.Color;

/**
 * The colour palettes offered in the format combos and menus.
 */
public final class ComboUtility {

    private static final Color[] BACKGROUND_COLORS = {
        Color.white,
        new Color(255, 255, 204),   // light yellow
        new Color(255, 230, 204),   // light orange
        new Color(255, 214, 224),   // light pink
        new Color(230, 214, 255),   // light violet
        new Color(204, 230, 255),   // light blue
        new Color(214, 255, 230),   // light green
        new Color(224, 224, 224),   // light grey
        Color.black
    };

    private static final Color[] TEXT_COLORS = {
        Color.black,
        Color.darkGray,
        Color.gray,
        new Color(204, 0, 0),       // red
        new Color(128, 0, 0),       // dark red
        new Color(255, 102, 0),     // orange
        new Color(153, 102, 0),     // brown
        new Color(0, 153, 0),       // green
        new Color(0, 102, 102),     // teal
        new Color(0, 0, 204),       // blue
        new Color(0, 0, 128),       // navy
        new Color(102, 0, 153),     // purple
        new Color(204, 0, 153),     // magenta
        Color.white
    };

    public static ColorFillIcon[] colorComboData = icons(BACKGROUND_COLORS);

    /**
     * Text colours of the alert editor. colorTextChatData holds the same colours in the same
     * order, so an index taken in one palette names the same colour in the other.
     */
    public static ColorFillIcon[] colorTextComboData = icons(TEXT_COLORS);
    /**
     * This is a separate array with icons of its own, built from the same list as
     * colorTextComboData, so both keep the same length and order.
     */
    public static ColorFillIcon[] colorTextChatData = icons(TEXT_COLORS);

    private ComboUtility() {
    }

    private static ColorFillIcon[] icons(Color[] colors) {
        ColorFillIcon[] data = new ColorFillIcon[colors.length];
        for (int i = 0; i < colors.length; i++) {
            data[i] = new ColorFillIcon(colors[i]);
        }
        return data;
    }

    /**
     * Returns the index of the entry showing colour c, comparing the RGB values only; 0 (the
     * first entry) when c is null or not in the palette.
     */
    public static int getTextColorIndex(Object[] data, Color c) {
        if (c == null) {
            return 0;
        }
        // Alpha is masked off, so a half-transparent new Color(0, 0, 204, 128) still matches the
        // blue entry.
        int rgb = c.getRGB() & 0xffffff;
        for (int i = 0; i < data.length; i++) {
            // Entries that are not ColorFillIcon are skipped, so the array may hold other items
            // too.
            if (data[i] instanceof ColorFillIcon
                    && (((ColorFillIcon)data[i]).getColor().getRGB() & 0xffffff) == rgb) {
                return i;
            }
        }
        // The first entry is the fallback: black for the text palettes and white for the
        // backgrounds.
        return 0;
    }
}
