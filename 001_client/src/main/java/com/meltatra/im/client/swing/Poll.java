/*
 * Starts polls and receives them. The instance method Poll, which is an ordinary method because it
 * declares void, checks that the client is connected before opening a creation dialog beside the
 * given frame. handlePollMsg opens a viewer at screen point 100,100 only when
 * Manager.ALLOW_RECEIVE_POLLS is set. The client field is static, so the last constructed Poll's
 * client serves every instance.
 */
package com.meltatra.im.client.swing;

import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.swing.poll.PollUserCreation;
import com.meltatra.im.client.swing.poll.PollUserView;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.service.Message;

import java.awt.Frame;
import java.awt.Point;
import java.util.Vector;

public class Poll {

    static SafeResourceBundle pollBundle = new SafeResourceBundle("com.meltatra.im.client.swing.swing");


    private static Client parent;

public Poll(Client c) {
	parent = c;
}
public void init() {
	
}
public void close() {
	
}
public final void Poll(Frame comp, Vector answers, Vector users) {
	if (!parent.isConnected())
		return;
	PollUserCreation p = new PollUserCreation(answers, users);
	p.setLocationRelativeTo(comp);
	p.setVisible(true);
}

public static final void handlePollMsg(Message m) {
	if (Manager.ALLOW_RECEIVE_POLLS)
		new PollUserView(new Point(100, 100), m);
}

public static final void handlePollMsgReply(Message m) {
	
}
}
