/*
 * Wraps a RoomUserListBean in a panel and forwards participant and status calls to it, turning
 * each status method into the matching RoomUserListModel constant. Callers reach the bean through
 * these methods or getBean(), and close() must be passed on so the bean stops listening for
 * property changes.
 */
package com.meltatra.im.client.swing.chat.bean;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class RoomUserListContainer extends JPanel {
    private RoomUserListBean bean;

    public RoomUserListContainer(RoomView rv) {
        setLayout(new BorderLayout());
        bean = new RoomUserListBean(rv);
        add("Center", bean);
        setVisible(true);
    }

    public RoomUserListBean getBean() {
        return bean;
    }

    public void close() {
        bean.close();
    }

    public void addRoomUser(String uid, String display) {
        // Users added here are marked as entered, so they get the active icon.
        bean.addRoomUserEntered(uid, display);
    }

    public void addRoomUserNotEntered(String uid, String display) {
        bean.addRoomUserNotEntered(uid, display);
    }

    public void setUserStatusTypingOn(String uid) {
        // Typing on shows the typing icon; typing off goes back to the active icon.
        bean.setUserStatus(uid, RoomUserListModel.EV_USER_TYPING_ON);
    }

    public void setUserStatusTypingOff(String uid) {
        bean.setUserStatus(uid, RoomUserListModel.EV_USER_TYPING_OFF);
    }

    public void setUserStatusSendFile(String uid) {
        bean.setUserStatus(uid, RoomUserListModel.EV_USER_SEND_FILE);
    }

    public void setUserStatusReceiveFile(String uid) {
        bean.setUserStatus(uid, RoomUserListModel.EV_USER_RECEIVE_FILE);
    }

    public void setUserStatusChatting(String uid) {
        bean.setUserStatus(uid, RoomUserListModel.EV_USER_CHATTING);
    }

    public void showParticipantList(boolean b) {
        bean.showParticipantList(b);
    }

    public String [] getUserList() {
        return bean.getUserList();
    }
}
