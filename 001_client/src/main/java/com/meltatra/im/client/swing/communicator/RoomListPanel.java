package com.meltatra.im.client.swing.communicator;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.RoomManager;
import com.meltatra.im.client.swing.models.iIMListModel;
import com.meltatra.im.client.swing.models.iIMListRenderer;
import com.meltatra.im.client.util.AutoOrientationJPanel;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.Conference;
import com.sun.im.service.util.StringUtility;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The conference rooms tab of the contact list window: the rooms the user is subscribed to,
 * with their participant counts.
 */
public class RoomListPanel extends AutoOrientationJPanel implements MouseListener, KeyListener, ListSelectionListener {

    static SafeResourceBundle roomListPanelBundle =
        new SafeResourceBundle("com.meltatra.im.client.swing.communicator.communicator");

    private Communicator parent;

    private JList lstRooms = new JList();

    private JScrollPane roomScroll = new JScrollPane();

    private iIMListModel model;

    private iIMListRenderer renderer;

    public RoomListPanel(Communicator parent) {
        super();
        Manager.Out("DEBUG: RoomListPanel.<init>");
        this.parent = parent;
        initComponents();
    }

    private void initComponents() {
        // The model shows Conference entries with their participant counts, or the lines of the
        // default text when there are no rooms.
        model = new iIMListModel(lstRooms, new Vector());
        renderer = new iIMListRenderer(model);
        lstRooms.setModel(model);
        lstRooms.setCellRenderer(renderer);
        lstRooms.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setupRendererFont();

        setLayout(new GridBagLayout());
        roomScroll.setViewportView(lstRooms);
        add(roomScroll, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.NORTH, GridBagConstraints.BOTH,
                new Insets(2, 2, 2, 2), 0, 0));

        lstRooms.addMouseListener(this);
        lstRooms.addKeyListener(this);
        lstRooms.addListSelectionListener(this);
    }

    /**
     * The rooms use the same font size and colour as the contact list.
     */
    private void setupRendererFont() {
        Properties p = CurrentUserManager.getCurrentUserProperties();
        renderer.setFontSize(iIMPropsUtil.getContactListSize(p));
        renderer.setFontColor(iIMPropsUtil.getContactListFontColor(p));
    }

    /**
     * Reloads the list from the rooms RoomManager holds, sorted by name, keeping the selected
     * room selected. The participant counts are read again at most every two minutes.
     */
    public void refresh() {
        // Read before the contents change, since replacing them drops the selection.
        Conference selected = getSelectedRoom();
        Vector v = RoomManager.getFavorites();
        // With no rooms, the help lines are shown, the counts are not refreshed, and the list is
        // disabled so the help lines cannot be selected or entered.
        if (v.size() == 0) {
            addDefaultText();
            setListEnable(false);
            return;
        }
        RoomManager.refreshRoomParticipants(false);
        // Sorted in place, by each Conference's toString.
        StringUtility.sort(v);
        // Cleared before the contents change, so the old index never ends up pointing at a
        // different room.
        lstRooms.clearSelection();
        model.changed(v);
        setListEnable(true);
        if (selected != null) {
            for (int i = 0; i < v.size(); i++) {
                // Rooms are matched by destination, so the same room is found again even when its
                // Conference object is a different one. The first match wins.
                if (selected.getDestination().equals(((Conference) v.elementAt(i)).getDestination())) {
                    lstRooms.setSelectedIndex(i);
                    break;
                }
            }
        }
    }

    public void changeFont() {
        setupRendererFont();
        lstRooms.repaint();
    }

    public void close() {
        lstRooms.removeMouseListener(this);
        lstRooms.removeKeyListener(this);
        lstRooms.removeListSelectionListener(this);
    }

    /**
     * @return the selected room, or null when none is selected or the list shows the default text
     */
    private Conference getSelectedRoom() {
        Object o = lstRooms.getSelectedValue();
        if (o instanceof Conference) {
            return (Conference) o;
        }
        return null;
    }

    public boolean isSelectionEmpty() {
        return getSelectedRoom() == null;
    }

    /**
     * Enters the selected room. With no rooms at all, the user is told how to subscribe to one.
     */
    public void enterSelectedRoom() {
        // This comes before the selection check because, with no rooms, the list holds only the
        // help lines, for which getSelectedRoom returns null.
        if (RoomManager.getFavorites().size() == 0) {
            parent.tellUserToSubscribe(this);
            return;
        }
        Conference room = getSelectedRoom();
        if (room != null) {
            iIM.enterRoom(room);
        }
    }

    /**
     * Unsubscribes from the selected room and removes it from the list.
     */
    public void unsubscribeSelectedRoom() {
        Conference room = getSelectedRoom();
        if (room == null) {
            return;
        }
        // A failed unsubscribe is only logged; the list is refreshed anyway and shows whatever
        // RoomManager still holds.
        try {
            RoomManager.unsubscribe(room);
        } catch (CollaborationException e) {
            Manager.Out(e);
            e.printStackTrace();
        }
        lstRooms.clearSelection();
        refresh();
    }

    /**
     * Opens the room administration, on the selected room if there is one.
     */
    public void manageDestination() {
        Conference room = getSelectedRoom();
        if (room == null) {
            iIM.openDestinationAdmin(parent, Manager.ROOM);
        } else {
            iIM.openDestinationAdmin(parent, Manager.ROOM, room);
        }
    }

    /**
     * Shows the lines telling how to subscribe to a room in place of the rooms.
     */
    public void addDefaultText() {
        Vector v = new Vector();
        // Null or blank lines are left out, so a translation can drop a line by leaving it empty.
        String[] keys = { "Empty_Conferences_1", "Empty_Conferences_2", "Empty_Conferences_3", "Empty_Conferences_5" };
        for (int i = 0; i < keys.length; i++) {
            String line = roomListPanelBundle.getString(keys[i]);
            if (line != null && line.trim().length() > 0) {
                v.addElement(line.trim());
            }
        }
        lstRooms.clearSelection();
        model.changed(v);
    }

    public void setListEnable(boolean b) {
        lstRooms.setEnabled(b);
    }

    public JList getlstRooms() {
        return lstRooms;
    }

    public boolean requestDefaultFocus() {
        // The list takes the focus, so Enter can enter the selected room.
        return lstRooms.requestFocusInWindow();
    }

    /** ListSelectionListener interface */
    public void valueChanged(ListSelectionEvent e) {
        // Intermediate events are skipped, so the menus switch only on the final selection, and
        // only when room access is allowed.
        if (e.getValueIsAdjusting() || !Manager.ALLOW_ROOM_ACCESS) {
            return;
        }
        // The menu items these switch exist only with room access.
        if (isSelectionEmpty()) {
            parent.conferencedeSelected();
        } else {
            parent.setRoomListMenu();
        }
    }

    // MouseListener interface
    public void mouseClicked(MouseEvent e) {
        // The first click of a double click has already selected the room that is then entered.
        if (e.getClickCount() > 1 && Manager.ALLOW_ROOM_ACCESS) {
            enterSelectedRoom();
        }
    }

    public void mousePressed(MouseEvent e) {
        // A press on the list closes an open popup first.
        parent.hidePopup();
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    // KeyListener interface
    public void keyPressed(KeyEvent e) {
        // Enter does the same as a double click.
        if (e.getKeyCode() == KeyEvent.VK_ENTER && Manager.ALLOW_ROOM_ACCESS) {
            enterSelectedRoom();
        }
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }
}
