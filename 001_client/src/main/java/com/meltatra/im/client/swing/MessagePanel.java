/*
 * Scroll pane that hosts a message editor pane, renders message bodies into it, reacts to its
 * hyperlinks and can slide its content in from the left. setView puts the editor in the viewport
 * and registers the panel as its hyperlink listener. Hyperlink events then change the cursor or
 * open the link, but only while a current message is set. currentMsg and parent are static, so
 * they are shared by all instances and the last assignment wins; the static displayMessage sets
 * currentMsg as it renders. doEffect runs the slide on Manager.worker and applies each step on the
 * event thread.
 */
package com.meltatra.im.client.swing;

import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.util.ClientMessageFactory;
import com.meltatra.im.client.util.EditorUtility;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.Message;
import com.sun.im.service.MessagePart;
import com.sun.im.service.util.StringUtility;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * The main message panel
 */
public class MessagePanel extends JScrollPane implements HyperlinkListener {
	static SafeResourceBundle messagePanelBundle = new SafeResourceBundle("com.meltatra.im.client.swing.swing");

	private static final String ID_UNKNOWN_MSG = messagePanelBundle.getString("UNKNOWN_MESSAGE_RECEIVED_FROM");

	/**
	 * True from doEffect until the worker thread finishes the slide.
	 */
	public boolean IS_SCROLLING = false;
	/**
	 * Static tuning shared by every panel's slide: the pause in milliseconds between steps and,
	 * below it, the pixels moved per step.
	 */
	public static int SCROLL_SLEEP_INTERVAL = 30;
	public static int SCROLL_STEP_RATE = 130;
	private boolean SCROLL_MSG = true;

	private JEditorPane txtMessage;
	public static Message currentMsg = null;
	private static JFrame parent = null;

	/**
	 * Constructor
	 */
	public MessagePanel() {
		super();
		// The tooltip is set only when the bundle text is non-empty; an empty string yields null,
		// which means no tooltip, and the two-argument constructor sets none.
		setToolTipText(
				messagePanelBundle.getString("MessagePanel_toolTipText").length() != 0
						? messagePanelBundle.getString("MessagePanel_toolTipText") : null);
	}

	/**
	 * Constructor.
	 * @param v int
	 * @param h int
	 */
	public MessagePanel(int v, int h) {
		super(v, h);
	}

	/**
	 * Sets the parent.
	 * @param f javax.swing.JFrame
	 */
	public void setParent(JFrame f) {
		// Stores the frame in the static field, replacing it for every MessagePanel; getFrame
		// prefers it over the component hierarchy.
		MessagePanel.parent = f;
	}

	/**
	 * Sets the view.
	 * @param txt javax.swing.JEditorPane
	 */
	public final void setView(JEditorPane txt) {
		// Removing first keeps the panel from being registered twice when the same pane is set
		// again.
		txt.removeHyperlinkListener(this);
		this.txtMessage = txt;
		getViewport().add((Component) this.txtMessage);
		this.txtMessage.addHyperlinkListener(this);
	}

	public final void close() {
		this.txtMessage.removeHyperlinkListener(this);
	}

	/**
	 * Only swaps the field: the pane is neither put in the viewport nor given the hyperlink
	 * listener, though resetView can add it to the viewport later.
	 */
	public final void addView(JEditorPane txt) {
		this.txtMessage = txt;
	}

	public final JEditorPane getView() {
		return this.txtMessage;
	}

	public final void resetView() {
		getViewport().add((Component) this.txtMessage);
	}


	public final void hyperlinkUpdate(HyperlinkEvent evt) {
               handleHyperlinkUpdate(evt,currentMsg);
        }
        /**
         * Links are ignored until a message is set, and also when the event has no URL. Entering
         * and leaving a link switch between the hand and default cursors on the panel's editor,
         * and activation opens the URL through Manager.openLink with target _blank.
         */
        public final void handleHyperlinkUpdate(HyperlinkEvent evt, Message m) {

		URL url = evt.getURL();

                if(url == null || m == null)return;
		javax.swing.JEditorPane o = this.txtMessage;
		if (evt.getEventType() == HyperlinkEvent.EventType.ENTERED) {
			o.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		} else if (evt.getEventType() == HyperlinkEvent.EventType.EXITED) {
			o.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

		} else if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			Manager.openLink(url.toString(), "_blank");
		}
	}

	/**
	 * Lookup order: the static parent, then the direct parent if it is a JFrame, then the
	 * grandparent if it is a Frame; otherwise null.
	 */
	private JFrame getFrame() {
		if (MessagePanel.parent != null) {
			return MessagePanel.parent;
		}
		Component c = getParent();
		if (c instanceof JFrame) {
			return (JFrame) c;
		}
		if (c != null) {
			c = c.getParent();
			if (c instanceof Frame) {
				return (JFrame) c;
			}
		}
		return null;
	}

	public final void resetScrollPosition() {
		getViewport().setViewPosition(new Point(0, 0));
	}

	public final void setScroll(boolean scroll) {
		SCROLL_MSG = scroll;
	}

	/**
	 * Slides the message in from the left on the worker thread.
	 */
	public final void doEffect() {
		// The view starts one panel width left of the content so the slide can bring it in; the
		// worker runnable clears IS_SCROLLING when it ends.
		IS_SCROLLING = true;
		JViewport view = getViewport();
		Rectangle rec = getBounds();
		view.setViewPosition(new Point(0 - rec.width, 0));
		Manager.worker.addRunnable(new effectsRunnable(view, this.txtMessage, rec));
	}

	private final class scrollRunnable implements Runnable {
		private Point p;
		private javax.swing.JViewport view;

		public scrollRunnable(JViewport view, Point p) {
			super();
			this.p = p;
			this.view = view;
		}

		public void run() {
			this.view.setViewPosition(this.p);
		}
	}

	private final class effectsRunnable implements Runnable {
		private javax.swing.JEditorPane pane;
		private javax.swing.JViewport view;
		private Rectangle rec;

		/**
		 * Constructor.
		 * @param view javax.swing.JViewport
		 * @param pane javax.swing.JEditorPane
		 * @param rec java.awt.Rectangle
		 */
		public effectsRunnable(JViewport view, JEditorPane pane, Rectangle rec) {
			super();
			this.pane = pane;
			this.view = view;
			this.rec = rec;
		}

		public void run() {
			int movx;
			int movy;
			movy = 0;
			movx = 0 - this.rec.width;
			Point p = new Point(movx, movy);
			// Example with width 520 and step 130: positions -390, -260, -130 and 0 are posted
			// with 30 ms pauses, the next step reaches 130 and breaks, and a final post returns
			// the view to 0.
			while (movx < this.rec.width) {
				movx += SCROLL_STEP_RATE;

				if (movx > 0) {
					break;
				}
				p.x = movx;
				SwingUtilities.invokeLater(new scrollRunnable(this.view, p));

				try {
					Thread.sleep(SCROLL_SLEEP_INTERVAL);
				} catch (Exception e) {
					System.out.println(e);
				}
			}
			p.y = movy;
			p.x = 0;
			SwingUtilities.invokeLater(new scrollRunnable(this.view, p));
			// Cleared on the worker thread, so the final position post may still be pending on the
			// event thread at this point.
			IS_SCROLLING = false;
			Component c = getParent();
			if (c != null)
				c.repaint();
		}
	}

	/**
	 * Displays message
	 * @param pane javax.swing.JEditorPane
	 * @param m com.sun.im.service.Message
	 */
	public static final void displayMessage(JEditorPane pane, Message m, boolean cache_img) {
		// currentMsg is set before rendering, so links respond even if rendering fails; any
		// exception, a message with no parts included, is printed and swallowed, leaving the pane
		// as it was.
		try {
			currentMsg = m;

			MessagePart[] parts = m.getParts();
			String type = m.getContentType();
			// HTML bodies use the HTML content of the first part; other types show the first
			// part's raw content only when it is non-empty.
			if ("text/html".equals(type)) {
				String body = ClientMessageFactory.getHTMLContent(parts[0]);

                                // point file references at the local download directory
        	                String replace = m.getHeader("PATH");
                	        // Each occurrence of the PATH header value in the body is replaced
                	        // with the default download directory plus a trailing separator, so a
                	        // directory /tmp/dl becomes /tmp/dl/ in the text.
                	        if (replace != null) {
                        	        String with = FileStreaming.getInstance().getDefaultDir().getAbsolutePath();
                                	if (!with.endsWith(File.separator)) {
	                                        with += File.separator;
        	                        }
                	                body = StringUtility.replaceString(replace, with, body);
                        	}

				displayTextMessage(pane, body);
				return;
			}

			String tmp = parts[0].getContent();

			if (tmp.length() > 0) {
				displayTextMessage(pane, tmp);
			}

		} catch (CollaborationException ce) {
			ce.printStackTrace();
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Displays the text
	 * @param editorPane javax.swing.JEditorPane
	 * @param body java.lang.String
	 */
	public static final void displayTextMessage(JEditorPane editorPane, String body) {
		EditorUtility.insertDocumentText(0, body, editorPane, true);
	}

}
