package com.meltatra.im.client.swing.chat.bean;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Draws a room participant: the name and the status icon from the RoomUserListModel, the
 * user id as tool tip. Users who have not entered, or have left, are drawn in grey.
 */
public class RoomUserListRenderer extends DefaultListCellRenderer {

    private RoomUserListModel _model;

    public RoomUserListRenderer(RoomUserListModel model) {
        super();
        _model = model;
    }

    public Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        JLabel lbl = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // An index outside the model, -1 included, keeps the label the superclass drew, so the
        // model getters are only called with valid rows.
        if (index < 0 || index >= _model.getSize()) {
            return lbl;
        }
        lbl.setText(_model.getUserDisplayAt(index));
        lbl.setIcon(_model.getIcon(index));
        lbl.setToolTipText(_model.getUserIDAt(index));
        int status = _model.getUserStatusAt(index);
        // Selected rows keep the selection colour. The superclass sets the foreground again on
        // every call, so a row never stays grey once its status changes.
        if (!isSelected && (status == RoomUserListModel.EV_USER_OFFLINE
                            || status == RoomUserListModel.EV_USER_LEFT)) {
            lbl.setForeground(Color.gray);
        }
        // a list drawn over a background texture is not opaque; its rows then let it show
        lbl.setOpaque(isSelected || list.isOpaque());
        return lbl;
    }
}
