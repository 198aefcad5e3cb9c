package com.meltatra.im.client.swing.chat.bean;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Draws a cell of the emoticon picker: the icon, centred, with a border round the cell under
 * the mouse (mouseRow, mouseCol; the picker sets them as the mouse moves).
 */
public class CustomTableCellRenderer extends DefaultTableCellRenderer {

    /**
     * -1 means no cell is under the mouse.
     */
    public int mouseRow = -1;
    public int mouseCol = -1;

    public CustomTableCellRenderer() {
        super();
        setHorizontalAlignment(SwingConstants.CENTER);
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        // null is passed so the default renderer sets no text from the value. Icon and text are
        // set just below.
        JLabel lbl = (JLabel)super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
        lbl.setIcon(value instanceof Icon ? (Icon)value : null);
        // An icon shows no text, other values show as text, and null shows nothing.
        lbl.setText(value instanceof Icon || value == null ? "" : value.toString());
        // Empty cells get no hover border. The call above resets the border for each cell, so the
        // hover border does not carry over to other cells.
        if (row == mouseRow && column == mouseCol && value != null) {
            lbl.setBorder(BorderFactory.createLineBorder(table.getSelectionBackground().darker()));
        }
        return lbl;
    }
}
