package com.meltatra.im.client.swing.communicator;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.swing.SwingImageManager;
import com.meltatra.im.client.util.AutoOrientationJPanel;
import com.meltatra.im.client.util.SafeResourceBundle;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

/**
 * Status bar of the contact list window: the icon and message of the user's current status. A
 * click on it opens the status change popup of the Communicator.
 */
public class BuddyStatusPanel extends AutoOrientationJPanel implements MouseListener {

    static SafeResourceBundle buddyStatusPanelBundle =
        new SafeResourceBundle("com.meltatra.im.client.swing.communicator.communicator");

    private Communicator parent;

    private JLabel lblStatus = new JLabel();

    /**
     * Line between the window's content and this panel. The Communicator removes it and adds it
     * again, with its own constraints, only when the panel is not at the top of the window.
     */
    public Component separator = new JSeparator();

    public BuddyStatusPanel(Communicator parent) {
        super();
        this.parent = parent;

        String val = buddyStatusPanelBundle.getString("BuddyStatusPanel_toolTipText");
        // An empty bundle string becomes null, so no blank tooltip pops up.
        lblStatus.setToolTipText((val.length() == 0) ? null : (val));

        setLayout(new GridBagLayout());
        // The label sits in row 1 with a width of 1, so the separator, added after it with
        // relative placement and the rest of the width, goes to the free row 0 above it.
        add(lblStatus, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(2, 4, 2, 4), 0, 0));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        add(separator, gridBagConstraints);

        addMouseListener(this);
        lblStatus.addMouseListener(this);
    }

    /**
     * Shows the status and keeps its icon in iIM, so that the status can be shown again after a
     * reconnection.
     *
     * @param msg
     *            status message
     * @param type
     *            status (OPEN, AWAY, BUSY, IDLE, Invisible, ...)
     * @param icon
     *            status icon
     * @param invokeLater
     *            true when called from outside the event dispatch thread
     */
    public void setCurrentStatus(final String msg, String type, final ImageIcon icon, boolean invokeLater) {
        // The icon is stored at once, on the caller's thread, even when the label update is
        // deferred.
        iIM.setPresenceIcon(icon);
        // Swing components are changed on the event dispatch thread; invokeLater queues the update
        // and returns at once, so the label may change after this method has returned.
        if (invokeLater) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    _setStatus(msg, icon);
                }
            });
        } else {
            _setStatus(msg, icon);
        }
    }

    private void _setStatus(String msg, ImageIcon icon) {
        lblStatus.setIcon(icon);
        lblStatus.setText(msg);
    }

    /**
     * Shows the connection as lost. The status kept in iIM is left alone, so it can be restored
     * once the connection is back. Like setLabel, this sets the label at once, so the texts of
     * the reconnection loop appear in the order they are set.
     *
     * @param msg
     *            reconnecting message
     */
    public void setReconnecting(String msg) {
        // This runs on the calling thread and is never deferred, so it belongs on the event
        // dispatch thread.
        _setStatus(msg, SwingImageManager.getIcon(SwingImageManager.STATUS_ICON_OFFLINE, this));
    }

    /**
     * Replaces the text only, such as the count of reconnection attempts.
     *
     * @param msg
     *            text to show
     */
    public void setLabel(String msg) {
        lblStatus.setText(msg);
    }

    /**
     * Removes the listeners added in the constructor.
     */
    public void close() {
        // Both listeners are removed: the label has its own, because a click on the label is
        // delivered to the label, not to the panel.
        removeMouseListener(this);
        lblStatus.removeMouseListener(this);
    }

    public void mouseClicked(MouseEvent e) {
        // The popup is placed relative to this panel, so a click on the label is converted.
        Point p = SwingUtilities.convertPoint((Component) e.getSource(), e.getPoint(), this);
        parent.showStatusChangePopup(p);
    }

    public void mousePressed(MouseEvent e) {
        // A press anywhere on the panel closes an open popup first; the click that follows may
        // then open the status popup.
        parent.hidePopup();
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }
}
