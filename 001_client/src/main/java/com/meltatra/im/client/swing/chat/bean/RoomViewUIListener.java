/*
 * Callback through which RoomViewContainer receives RoomViewUIEvent notifications from room views.
 */
package com.meltatra.im.client.swing.chat.bean;

import java.util.EventListener;

public interface RoomViewUIListener extends EventListener {

  public void newRoomViewEvent(RoomViewUIEvent ev);
}
