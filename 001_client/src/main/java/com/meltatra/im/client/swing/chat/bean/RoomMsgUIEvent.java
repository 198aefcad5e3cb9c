/*
 * Event carrying its source and an int type code, normally one of the focus-gained or focus-lost
 * constants.
 */
package com.meltatra.im.client.swing.chat.bean;

public class RoomMsgUIEvent extends java.util.EventObject {

    public static final int EV_FOCUS_GAINED = 1;
    public static final int EV_FOCUS_LOST = 2;

    private int type = -1;

    public RoomMsgUIEvent(Object src, int type){
        super(src);

        this.type = type;
    }

    public int getType(){
        return type;
    }
}
