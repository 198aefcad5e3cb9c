/*
 * Carries one notification to a RoomViewUIListener: an EV_ type code, plus an optional room id,
 * list of user ids and message object. RoomViewContainer reads the room id for EV_UPDATE_VIEW and
 * the user list for EV_NEW_CHAT and EV_ALERT. For EV_RECEIVE_ATTACHMENT it reads the object as a
 * Message.
 */
package com.meltatra.im.client.swing.chat.bean;

import java.util.EventObject;

public class RoomViewUIEvent extends EventObject {
  public static final int EV_STOP_BLINK     = 0;
  public static final int EV_START_BLINK    = 1;
  public static final int EV_EXIT_ROOM      = 2;
  public static final int EV_UPDATE_VIEW    = 3;
  public static final int EV_INVITE_USERS   = 4;
  public static final int EV_NEW_CHAT       = 5;
  public static final int EV_ALERT          = 6;
  public static final int EV_RECEIVE_ATTACHMENT = 7;
  private String room_id;
  private int type = -1;
  private String user_list[];
  private Object msg_obj;

  /**
   * Creates new RoomViewUIEvent 
   */
  public RoomViewUIEvent(Object src, int type, String room_id, String[] list, Object msg) {
    super(src);
    this.room_id = room_id;
    this.type = type;
    user_list = list;
    msg_obj = msg;
  }

  public String getRoomId() {
    return room_id;
  }

  public int getType() {
    return type;
  }

  public String[] getUserList() {
    return user_list;
  }

  public Object getMsgObject() {
    return msg_obj;
  }

}
