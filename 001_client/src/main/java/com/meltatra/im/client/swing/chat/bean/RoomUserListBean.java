/*
 * Shows a room's participants in a scrollable list drawn over a texture-painting viewport, with a
 * right-click menu that holds an item only for each service Manager allows. Users and their
 * statuses live in a RoomUserListModel, and every status change tells the list that all rows
 * changed. Double clicks and menu choices are passed on to the RoomView, which also gets the
 * list's mouse events directly. The bean registers with UserPropsManager while it is built and
 * reloads the texture on any property change, so close() must be called to unregister it.
 */
package com.meltatra.im.client.swing.chat.bean;

import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.UserPropsManager;
import com.meltatra.im.client.swing.Chat;
import com.meltatra.im.client.swing.SwingImageManager;
import com.meltatra.im.client.util.AutoOrientationJPanel;
import com.meltatra.im.client.util.ImagePaintingViewport;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.SmartJPopupMenu;
import com.meltatra.im.client.util.iIMPropsUtil;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

public class RoomUserListBean extends AutoOrientationJPanel
        implements ActionListener, MouseListener, PropertyChangeListener {

    /**
     * Shares the chat panel's bundle for the popup menu labels.
     */
    static SafeResourceBundle chatBundle = Chat.chatPanelBundle;

    private JList lstUsers;
    private RoomUserListModel model;
    private RoomView roomView;
    private SmartJPopupMenu popup;
    /**
     * Each item stays null when its Manager flag is off; actionPerformed matches the event source
     * against these fields by identity.
     */
    private JMenuItem chat, alert, add;
    JScrollPane scrollUsers = new JScrollPane();
    /**
     * Replaces the scroll pane's default viewport so the background texture is painted behind the
     * list.
     */
    ImagePaintingViewport imagePaintingVP;

    public RoomUserListBean(RoomView rv) {
        // initComponents runs before roomView is assigned, so code in it must use the rv argument
        // and not the field.
        initComponents(rv);
        roomView = rv;
        // The bean handles double clicks and the popup itself, in addition to the rv listener
        // added in initComponents.
        lstUsers.addMouseListener(this);
    }

    private void initComponents(RoomView rv)
    {
        lstUsers = new JList();
        imagePaintingVP = new ImagePaintingViewport();
        // The texture loader touches both lstUsers and imagePaintingVP, so it can only run after
        // both exist.
        _loadBgTexIcon();
        // The manager is static, so this listener stays registered until close() removes it.
        UserPropsManager.addPropertyChangeListener(this);

        setLayout(new BorderLayout());

        // The custom viewport must be in place before the list is set as its view; setting the
        // viewport afterwards would replace the viewport that holds the list.
        scrollUsers.setViewport(imagePaintingVP);
        scrollUsers.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollUsers.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollUsers.setOpaque(true);
        // The string form of add uses the BorderLayout center constraint, so the scroll pane fills
        // the panel.
        add("Center", scrollUsers);
        scrollUsers.setViewportView(lstUsers);

        // make popup for quick menu
        popup = new SmartJPopupMenu();
        if (Manager.ALLOW_CHAT) {
            chat = new JMenuItem(chatBundle.getString("Side_Chat"));
            popup.add(chat);
            chat.addActionListener(this);
        }
        if (Manager.ALLOW_SEND_ALERTS) {
            alert = new JMenuItem(chatBundle.getString("Send_Alert"));
            popup.add(alert);
            alert.addActionListener(this);
        }
        if (Manager.ALLOW_CONTACT_MANAGEMENT) {
            add = new JMenuItem(chatBundle.getString("Add_to_Contact_List"));
            popup.add(add);
            add.addActionListener(this);
        }

        // The model keeps the list so that its data events name the list as their source.
        model = new RoomUserListModel(lstUsers);
        lstUsers.setModel(model);
        lstUsers.addMouseListener(rv);
        RoomUserListRenderer renderer = new RoomUserListRenderer(model);
        lstUsers.setCellRenderer(renderer);

        // Fires a first change event while the model is still empty.
        model.changed();
    }

    public boolean usersHaveBeenSelected() {
        // JList returns -1 when no row is selected.
        return lstUsers.getSelectedIndex() != -1;
    }

    public void close() {
        UserPropsManager.removePropertyChangeListener(this);
    }

    public void handleUserStatusChange(RoomUserListModel evt) {
    }

    public RoomUserListModel getModel() {
        return model;
    }

    public boolean isRoomUser(String uid) {
        return model.containsUser(uid);
    }

    public void addRoomUserEntered(String uid, String display) {
        addRoomUser(uid, display, RoomUserListModel.EV_USER_ENTERED);
    }

    public void addRoomUserNotEntered(String uid, String display) {
        addRoomUser(uid, display, RoomUserListModel.EV_USER_OFFLINE);
    }

    /**
     * addUser ignores an ID that is already listed, but the status is still set and the list
     * refreshed, so re-adding a user only updates its status and drops the new display text.
     */
    public void addRoomUser(String uid, String display, int status) {
        model.addUser(uid, display, status);
        setUserStatus(uid, status);
    }

    public void removeRoomUser(String uid, boolean hide) {
        // Does nothing for an ID that is not in the list.
        model.removeUser(uid, hide);
    }

    public void setUserStatus(String uid, int status) {
        // The status is stored even for an ID not in the list, then all rows are reported changed
        // so their icons are drawn again.
        model.setUserStatus(uid, status);
        model.changed();
    }

    public void showParticipantList(boolean b) {
        setVisible(b);
    }

    public boolean isPListVisible() {
        return isVisible();
    }

    public String []getSelectedUIDs() {
        // Maps each selected row to its user ID in ascending row order; with no selection the
        // result is an empty array.
        int []sel = lstUsers.getSelectedIndices();
        String []ret = new String[sel.length];
        for (int n = 0; n < sel.length; n++)
            ret[n] = model.getUserIDAt(sel[n]);
        return ret;
    }

    public String [] getUserList() {
        return model.getUserList();
    }

// mouse events

    public void mouseClicked(MouseEvent e) {
        // Any click count above one, such as a double click, opens a chat through the room view.
        if (e.getClickCount() > 1) {
            roomView.handleChat();
        }
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {

        // only show popup on right click or on the platform popup trigger
        if (SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger()) {

            // show menu only if services are available
            if (Manager.ALLOW_CHAT ||
                    Manager.ALLOW_SEND_ALERTS ||
                    Manager.ALLOW_CONTACT_MANAGEMENT) {
                // The point is relative to the component that got the event, which here is the
                // list.
                popup.show(e.getComponent(), new Point(e.getX(), e.getY()));
            }
        }
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

// actionlistener for popup

    public void actionPerformed(ActionEvent event) {
        // Items that were never built are null, so their branches can never match.
        Object object = event.getSource();

        if (object == chat) {
            roomView.handleChat();
        } else if (object == alert) {
            roomView.handleAlert();
        } else if (object == add) {
            roomView.addContacts();
        }
    }

// end of popup listener

    /**
     * Receives notification that a user property has changed
     * and reloads the background texture.
     **/
    public void propertyChange(PropertyChangeEvent evt) {
        _loadBgTexIcon();
    }

    /**
     * Gets the background texture and loads the icon from resources.
     **/
    private void _loadBgTexIcon() {
        // Reads the current profile's properties on every call, so any user property change
        // reloads the texture.
        Properties props = UserPropsManager.loadUserProperties(CurrentUserManager.getCurrentProfile());
        String name = iIMPropsUtil.getBackgroundTexture(props);
        ImageIcon icon = SwingImageManager.getBgPatternIcon(name);

        imagePaintingVP.setIcon(icon);
        // With a texture the list is made transparent so the image shows through; with no texture
        // it stays opaque and paints its own background.
        lstUsers.setOpaque(icon == null);
    }

}
