package com.meltatra.im.client.swing.chat.bean;

/**
 * Receives the events of a room's editor (send, typing, format, focus).
 */
public interface RoomEditorUIListener extends java.util.EventListener {
    /**
     * A listener may remove itself while being called, because the bean iterates over a copy of
     * its listener list.
     */
    public void newRoomEditorEvent(RoomEditorUIEvent event);
}
