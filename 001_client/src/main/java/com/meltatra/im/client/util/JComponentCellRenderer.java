package com.meltatra.im.client.util;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Draws a table cell whose value is itself a component (a combo box, for instance).
 */
public class JComponentCellRenderer implements TableCellRenderer {

    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        if (value instanceof Component) {
            return (Component)value;
        }
        // Any other value gets a new label on each paint, with "" for null.
        return new JLabel(value == null ? "" : value.toString());
    }
}
