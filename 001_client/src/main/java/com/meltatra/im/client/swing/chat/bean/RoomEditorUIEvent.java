package com.meltatra.im.client.swing.chat.bean;

/**
 * Event carrying one of the EV_ type codes below and, for EV_SEND, the message text; a type of
 * -1 means none was set.
 */
public class RoomEditorUIEvent extends java.util.EventObject {

    /**
     * The codes are not contiguous: 3 and 6 have no constant here.
     */
    public static final int EV_SEND = 0;
    public static final int EV_TYPING_OFF = 1;
    public static final int EV_TYPING_ON = 2;
    public static final int EV_FOCUS_GAINED = 4;
    public static final int EV_FOCUS_LOST = 5;
    public static final int EV_CARET_UPDATE = 7;

    private int type = -1;
    private String text;

    public RoomEditorUIEvent(Object src, int type, String text){
        super(src);

        this.type = type;
        // text is null for every type but EV_SEND.
        this.text = text;
    }

    public int getType(){
        return type;
    }

    public String getMessageText(){
        return text;
    }
}
