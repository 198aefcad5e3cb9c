/*
 * Holds a room's participants as parallel ID and display-text vectors plus a status table keyed by
 * ID, and serves them to a JList. Row n of the list is element n of both vectors, so every insert
 * and removal must touch both at the same index. getIcon turns each row's status code into a
 * presence icon, and unknown codes or users with no stored status get a blank icon.
 */
package com.meltatra.im.client.swing.chat.bean;

import com.meltatra.im.client.manager.UserCache;
import com.meltatra.im.client.swing.SwingImageManager;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.Icon;
import javax.swing.JList;

public class RoomUserListModel extends AbstractListModel {

    /**
     * Used only as the source object of the data events this model fires.
     */
    private JList theList;
    private Vector idList = new Vector(5);
    private Vector displayList = new Vector(5);
    /**
     * Kept apart from the vectors, so a status can be stored for an ID that is not listed.
     */
    private Hashtable userStatus = new Hashtable(4);      // <String, Integer>

    // the status properties given to room events
    public final static int EV_USER_AWAY = 0;
    public final static int EV_USER_LEFT = 1;
    public final static int EV_USER_ENTERED = 2;
    public final static int EV_USER_OFFLINE = 3;

    // the status properties given internally
    public final static int EV_USER_CHATTING = 4;

    public final static int EV_USER_TYPING_ON = 10;
    public final static int EV_USER_TYPING_OFF = 11;
    public final static int EV_USER_SEND_FILE = 12;
    public final static int EV_USER_RECEIVE_FILE = 13;

    public RoomUserListModel(JList l) {
        theList = l;
    }

    public final String getUserDisplayAt(int index) {
        // Takes the name from UserCache by ID, not the stored display text that getElementAt
        // returns.
        return UserCache.getDisplayName((String) idList.elementAt(index));
    }

    public final void addUser(String id, String display, int status) {
        // A duplicate ID is ignored entirely, display and status included, and no add event is
        // fired, so callers must call changed() to show a new row.
        if (!idList.contains(id)) {
            idList.addElement(id);
            displayList.addElement(display);
            userStatus.put(id, new Integer(status));
        }
    }

    public final boolean containsUser(String id) {
        return idList.contains(id);
    }

    public void setUserStatus(String uid, int stat) {
        userStatus.put(uid, new Integer(stat));
    }

    public void removeUser(String uid, boolean hide) {
        // remove this user
        int n = idList.indexOf(uid);
        // Unknown IDs return without firing an event.
        if (n < 0)
            return;
        displayList.removeElementAt(n);
        idList.removeElementAt(n);
        userStatus.remove(uid);
        // Fired after both vectors shrink so the list sees the new size; the index is the removed
        // user's former row.
        fireIntervalRemoved(theList, n, n);
    }

    public int getSize() {
        return idList.size();
    }

    public Object getElementAt(int index) {
        return displayList.elementAt(index);
    }

    public String getUserIDAt(int n) {
        return (String) idList.elementAt(n);
    }

    public String [] getUserList() {
        String []ret = new String[idList.size()];
        idList.copyInto(ret);
        return ret;
    }

    public int getUserStatusAt(int n) {
        return getUserStatus((String) idList.elementAt(n));
    }

    public int getUserStatus(String id) {
        Integer i = (Integer) userStatus.get(id);
        // -1 marks an ID with no stored status, which getIcon sends to its default branch.
        if (i == null)
            return -1;
        return i.intValue();
    }

    public String getName(int index) {
        return getUserDisplayAt(index);
    }

    public final Icon getIcon(int index) {
        // An index outside the list throws, because the ID lookup uses elementAt.
        switch (getUserStatusAt(index)) {
            case EV_USER_AWAY:
                return SwingImageManager.getIcon(
                        "/com/sun/im/desktop/presenceicons/cl_away.png",
                        "/com/sun/im/desktop/default/presenceicons/cl_away.png", this);
            case EV_USER_LEFT:
                return SwingImageManager.getIcon("/com/meltatra/im/client/images/blankicon.gif", this);

            case EV_USER_ENTERED:
            case EV_USER_CHATTING:
                return SwingImageManager.getIcon("/com/meltatra/im/client/images/cp_active.png", this);
            case EV_USER_OFFLINE:
                return SwingImageManager.getIcon("/com/meltatra/im/client/images/blankicon.gif", this);
            case EV_USER_TYPING_ON:
            case EV_USER_SEND_FILE:
                return SwingImageManager.getIcon("/com/meltatra/im/client/images/cp_typing.png", this);

            case EV_USER_TYPING_OFF:
            case EV_USER_RECEIVE_FILE:
                return SwingImageManager.getIcon("/com/meltatra/im/client/images/cp_active.png", this);
            default:
                return SwingImageManager.getIcon("/com/meltatra/im/client/images/blankicon.gif", this);
        }
    }

    public final void changed() {
        // Reports every row as changed; the end index is getSize(), so for three users the event
        // covers 0 to 3.
        fireContentsChanged(theList, 0, getSize());
    }
}
