package com.meltatra.im.client.swing.models;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * A table that picks each cell's default renderer and editor by the class of the cell's value
 * rather than by its column's class, so a model that keeps icons, text and components (an
 * access combo box, for instance) in columns of class Object has each drawn and edited as what
 * it is. A renderer or editor set on the column itself still comes first.
 */
public class iIMTable extends JTable {

    public iIMTable() {
        super();
    }

    public TableCellRenderer getCellRenderer(int row, int column) {
        TableColumn tc = getColumnModel().getColumn(column);
        Object value = getValueAt(row, column);
        // A null value has no class, so the cell falls back to the column's class.
        if (tc.getCellRenderer() == null && value != null) {
            // getDefaultRenderer walks up the value's superclasses. A class with no renderer of
            // its own gets its nearest superclass's, ending at Object's.
            return getDefaultRenderer(value.getClass());
        }
        return super.getCellRenderer(row, column);
    }

    public TableCellEditor getCellEditor(int row, int column) {
        TableColumn tc = getColumnModel().getColumn(column);
        Object value = getValueAt(row, column);
        // The same rule as for renderers. Whether a cell may be edited at all is still decided by
        // the model's isCellEditable.
        if (tc.getCellEditor() == null && value != null) {
            return getDefaultEditor(value.getClass());
        }
        return super.getCellEditor(row, column);
    }
}
