package com.meltatra.im.client.util;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Edits a table cell whose value is itself a component: the component is used in place, so the
 * user works the combo box or button in the cell and the value stays that component.
 */
public class JComponentCellEditor extends AbstractCellEditor implements TableCellEditor {

    private Object _value;

    public Component getTableCellEditorComponent(JTable table, Object value,
            boolean isSelected, int row, int column) {
        // Each cell given this editor must hold a Component, or the cast fails. The same object is
        // handed back as the edited value, so the table keeps it.
        _value = value;
        return (Component)value;
    }

    public Object getCellEditorValue() {
        return _value;
    }
}
