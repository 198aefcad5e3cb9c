/*
 * Wraps a RoomModeratedBean, built from the given room view and frame, in a BorderLayout panel
 * where it fills the centre; getBean exposes it to callers.
 */
package com.meltatra.im.client.swing.chat.bean;

import com.meltatra.im.client.swing.Chat;
import com.meltatra.im.client.util.SafeResourceBundle;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class RoomModeratedContainer extends JPanel {
    static SafeResourceBundle chatPanelBundle = Chat.chatPanelBundle;



    private RoomModeratedBean bean;
    private JFrame parent_frame;


    public RoomModeratedContainer(RoomView view, JFrame parent_frame) {
        this.parent_frame = parent_frame;
        setLayout(new BorderLayout());
        bean = new RoomModeratedBean(view, parent_frame);
        add("Center", bean);
        setVisible(true);
    }
    public RoomModeratedBean getBean(){
        return bean;
    }
    /**
     * Has an empty body, so closing releases nothing held by the bean.
     */
    public void close() {
    }
}
