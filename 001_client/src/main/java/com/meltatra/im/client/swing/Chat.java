/*
 * Keeps the client's chat room windows in static state that every instance shares: the current
 * frame, its room container, and two vectors that register each frame and container together.
 * enterRoom, startNewChat and receiveChatInvite all call validateRoomView, which picks or creates
 * the frame that new rooms go into, and then show that frame. Lookups and moderated-message
 * delivery scan every registered container's room views and match rooms by conference destination.
 * The constructor stores the client that enterRoom and startNewChat ask for connection state, so
 * an instance must exist before those calls.
 */
package com.meltatra.im.client.swing;

import com.meltatra.im.client.manager.ApplicationManager;
import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.swing.chat.bean.RoomFrame;
import com.meltatra.im.client.swing.chat.bean.RoomView;
import com.meltatra.im.client.swing.chat.bean.RoomViewContainer;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Conference;
import com.sun.im.service.InviteMessage;
import com.sun.im.service.Message;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.JFrame;

/**
 * Main class for the IM chat implementation. It manages a vector of Rooms.
 */
public class Chat {

    /**
     * Strings for this class's dialogs, such as the already-in-room and access-error boxes;
     * FileStreaming reuses chatPanelBundle.
     */
    public static SafeResourceBundle chatBundle = new SafeResourceBundle(
            "com.meltatra.im.client.swing.swing");

    public static SafeResourceBundle chatPanelBundle = 
            new SafeResourceBundle("com.meltatra.im.client.swing.chat.chat");

    private static Client parent;

    /**
     * Frame that new rooms are added to; replaced by validateRoomView and reset to null by close.
     */
    private static RoomFrame roomFrame = null;

    private static RoomViewContainer roomView = null;

    /**
     * Registry of frames, added to and removed from together with roomViewVector.
     */
    private static Vector roomFrameVector = new Vector(2);

    private static Vector roomViewVector = new Vector(2);

    public Chat(Client parent) {
        super();
        this.parent = parent;
    }

    /* Enter Room either from API or Buddy Dialog */
    public final void enterRoom(Conference conf) {
        Manager.Out("   DEBUG EnterRoom() "+conf.getDestination());
        if (!parent.isConnected() || conf == null) {
            return;
        }

        // Make sure we are not already in the room
        RoomViewContainer rvc = null;
        // Duplicate check: if any registered view already holds a conference with this
        // destination, the user is told, the current frame is restored from minimized and raised,
        // and no room is added.
        Iterator i = roomViewVector.iterator();
        while (i.hasNext()) {
            rvc = ((RoomViewContainer) i.next());
            Vector roomViews = rvc.getRoomViews();
            RoomView v = null;
            Iterator b = roomViews.iterator();
            while (b.hasNext()) {
                v = ((RoomView) b.next());
                if (v.getConference().getDestination().equals(conf.getDestination())) {
                    ApplicationManager.showMessageBox(chatBundle
                            .getString("already_in_room"));
                    if (roomFrame != null) {
                        roomFrame.setState(JFrame.NORMAL);
                        roomFrame.toFront();
                    }
                    return;
                }
            }
        }
        try {
            validateRoomView(true);
            roomView.addNewRoom(conf, true);
            roomView.setRoomFocus(conf.getDestination());
            roomFrame.setVisible(true);
        } catch (CollaborationException ex) {
            ApplicationManager.showMessageBox(chatBundle.getString("access_error"));
        }

    }

    /**
     * Logs the recipients and forwards to receiveChatInvite; a CollaborationException from either
     * step is only logged.
     */
    public static final void handleInviteMsg(Conference conference, InviteMessage message) {
        StringBuffer sb = new StringBuffer("handleInviteMsg - rcpts: ");
        try {
            String[] r = message.getRecipients();
            for (int j = 0; j < r.length; j++)
                sb.append(r[j] + " ");
            Manager.Out(sb.toString());
            receiveChatInvite(conference, message);
        } catch (CollaborationException ex) {
            Manager.Out("Exception " + ex.toString());
        }
    }

    public static final void receiveChatInvite(Conference conference, InviteMessage message)
            throws CollaborationException {
        // Incoming invites skip the focus request that user-opened rooms make.
        validateRoomView(false);
        // The invite is answered positively before its room is added, so each invite that reaches
        // here is accepted.
        message.rsvp(true);
        roomView.addNewRoom(conference, conference.isPublic());
        roomView.showInviteMsg(conference.getDestination(), message);
        roomFrame.setVisible(true);
    }

    public final void startNewChat(CollaborationPrincipal[] users) throws CollaborationException {

        if (!parent.isConnected()) {
            return;
        }
        validateRoomView(true);
        // The new room's destination keys the invite list and the focus call below.
        Conference conf = roomView.addNewChatRoom(CurrentUserManager.getCurrentUserServer(),
                false);

        roomView.setInviteList(users, conf.getDestination());
        roomView.setRoomFocus(conf.getDestination());
        roomFrame.setVisible(true);
    }

    /**
     * Scans every view in every container; the last view whose destination equals roomUid wins,
     * and null means no match.
     */
    public final RoomView getRoomViewFor(String roomUid) {
        RoomView found = null;
        int sz = roomViewVector.size();
        for (int i = 0; i < sz; i++) {
            RoomViewContainer rvc = (RoomViewContainer) roomViewVector.get(i);
            Vector rvs = rvc.getRoomViews();
            for (int x = 0; x < rvs.size(); x++) {
                RoomView rv = (RoomView) rvs.elementAt(x);
                Conference conf = rv.getConference();
                if (conf.getDestination().equals(roomUid)) found = rv;
            }
        }
        return found;
    }

    /**
     * A new frame is built when the chat-tab property is off, so each new room gets its own
     * window, or when no frame exists yet; otherwise the current frame is reused.
     */
    private static void validateRoomView(boolean focus) {
        if (iIMPropsUtil.getChatTab(CurrentUserManager.getCurrentUserProperties()) == false
                || roomFrame == null) {
            roomFrame = new RoomFrame();
            roomView = roomFrame.getRoomViewContainer();
            if (roomFrameVector.contains(roomFrame) == false) {
                Manager.Out("[Chat] adding Frame");
                roomFrameVector.add(roomFrame);
                roomViewVector.add(roomView);
            } else
                Manager.Out("[Chat] Frame already added !!");
        }
        roomFrame.toFront(focus);
        if (focus) {
            roomFrame.requestFocus();
        }
    }

    /**
     * Updates a ChatRoomPanel if a moderated message has arrived and the panel is shown.
     *
     * @param m
     * @throws CollaborationException
     */
    public void attachModeratedMessageToConference(Message m) throws CollaborationException {
        // Only the moderated content type with a room header is routed, to each view whose
        // destination equals that header.
        if (m.getContentType().equals("application/x-iim-moderated")) {
            String roomUid = m.getHeader("room");
            if (roomUid == null) return;

            int sz = roomViewVector.size();
            for (int i = 0; i < sz; i++) {
                RoomViewContainer rvc = (RoomViewContainer) roomViewVector.get(i);
                Vector rvs = rvc.getRoomViews();
                for (int x = 0; x < rvs.size(); x++) {
                    RoomView rv = (RoomView) rvs.elementAt(x);
                    Conference conf = rv.getConference();
                    if (conf.getDestination().equals(roomUid)) rv.handleNewMsg(m);
                }
            }

        }
    }

    /**
     * The current roomFrame and roomView fields are left unchanged here.
     */
    public static final void removeFrame(RoomFrame frame) {
        roomViewVector.remove(frame.getRoomViewContainer());
        if (roomFrameVector.remove(frame)) Manager.Out("[Chat] Removing Frame");
    }

    public void close() {
        int sz = roomViewVector.size();
        int x = 0;
        RoomViewContainer rv = null;

        // The vector is not shrunk inside this loop, so each container is read at index i;
        // removeAllElements below empties the vector.
        for (int i = 0; i < sz; i++) {
            rv = (RoomViewContainer) roomViewVector.get(i);
            if (rv != null) {
                rv.close(false);
            }
        }
        roomViewVector.removeAllElements();

        sz = roomFrameVector.size();
        x = 0;
        RoomFrame rf;
        // Each removal shifts later frames down one slot, so x counts removals and i - x is the
        // next unread index; with two frames both reads use index 0.
        for (int i = 0; i < sz; i++) {
            rf = (RoomFrame) roomFrameVector.get(i - x);
            if (rf != null) {
                rf.dispose();
                roomFrameVector.remove(i - x);
                ++x;
            }
        }

        // The current frame and container are released and cleared, so the next validateRoomView
        // builds a new frame.
        if (roomFrame != null) {
            roomFrame.dispose();
        }

        if (roomView != null) {
            roomView.close(false);
        }

        roomFrame = null;
        roomView = null;
    }

    /**
     * Status text reaches only the current container and is dropped when none exists.
     */
    public void localStatusMessage(String msg) {
        if (roomView != null) {
            roomView.localStatusMessage(msg);
        }
    }
}
