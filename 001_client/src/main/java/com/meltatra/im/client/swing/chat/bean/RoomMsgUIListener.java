/*
 * Callback interface through which listeners receive RoomMsgUIEvent notifications.
 */
package com.meltatra.im.client.swing.chat.bean;

public interface RoomMsgUIListener extends java.util.EventListener {
    public void newRoomMsgEvent(RoomMsgUIEvent event);
}
