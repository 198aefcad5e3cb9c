package com.meltatra.im.client.swing.chat.bean;

import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.util.EditorUtility;
import com.meltatra.im.client.util.IMHTMLEditorKit;
import com.meltatra.im.client.util.JFixedTextPane;
import com.meltatra.im.client.util.Orientation;
import com.meltatra.im.client.util.SwingUtils;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.meltatra.im.client.util.iIMUtility;
import com.sun.im.service.CollaborationException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.Timer;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Keymap;

/**
 * The text editor of a chat room, with its Send button (the room frame's send action). It
 * tells its RoomEditorUIListeners of sending (0, with the text), typing on (2) and off (1),
 * focus (4 gained, 5 lost) and caret moves (7).
 */
public class RoomEditorViewBean extends JPanel implements RoomViewBean, CaretListener, 
                                                          DocumentListener, FocusListener
{
	/**
	 * Milliseconds without a key stroke after which the user no longer counts as typing.
	 */
	public static int TYPING_TIMEOUT = 5000;

	public RoomEditorViewBean(JFrame roomFrame, RoomEditorViewContainer container, RoomView rv)
	{
		_parentFrame = roomFrame;
		// roomFrame must be a RoomFrame, or this cast throws.
		_roomFrame = (RoomFrame)roomFrame;
		_container = container;
		_roomView = rv;
		initComponents();
	}

	private void initComponents()
	{
		setLayout(new BorderLayout(5, 0));

		txtEditor = new JFixedTextPane();
		txtEditor.setContentType("text/html");
		txtEditor.setEditorKit(new IMHTMLEditorKit());
		// This keymap is saved before any Enter binding is installed, so evaluateEnterBinding can
		// restore it.
		_defaultKeymap = txtEditor.getKeymap();

		Properties p = CurrentUserManager.getCurrentUserProperties();
		_fontSize = iIMPropsUtil.getChatFontSize(p);
		_fontColor = iIMPropsUtil.getChatFontColor(p);
		setEditorFormat();

		scrollPane = new JScrollPane(txtEditor);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		Dimension dim = SwingUtils.getComponentSize(txtEditor, 70, 3);
		scrollPane.setPreferredSize(dim);
		add("Center", scrollPane);

		// The button carries the frame's send action, which every room tab of the frame shares.
		sendAction = _roomFrame.getSendAction();
		btnSend = new JButton(sendAction);
		JPanel pnlSend = new JPanel(new BorderLayout());
		pnlSend.add("South", btnSend);
		add("East", pnlSend);

		txtEditor.getDocument().addDocumentListener(this);
		txtEditor.addCaretListener(this);
		txtEditor.addFocusListener(this);

		typingTimer = new Timer(TYPING_TIMEOUT, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					stopTyping(true);
				}
			});
		// The timer fires once, TYPING_TIMEOUT after the last restart.
		typingTimer.setRepeats(false);

		evaluateEnterBinding();
		Orientation.apply(txtEditor);
	}

	/**
	 * Applies the user's chat font size and colour to what is typed next.
	 */
	private void setEditorFormat()
	{
		EditorUtility.setFontSize(txtEditor, _fontSize);
		EditorUtility.setFontColor(txtEditor, _fontColor);
	}

	public JTextPane getTextEditorField()
	{
		return txtEditor;
	}

	public JButton getDefaultButton()
	{
		return btnSend;
	}

	public Color getFontColor()
	{
		return _fontColor;
	}

	public void setFontColor(Color c)
	{
		_fontColor = c;
		EditorUtility.setFontColor(txtEditor, c);
	}

	public int getFontSize()
	{
		return _fontSize;
	}

	/**
	 * Types the text at the caret (an emoticon's shortcut, for instance).
	 */
	public void insertText(String text)
	{
		if (text == null)
			return;
		txtEditor.replaceSelection(text);
	}

	public boolean requestDefaultFocus()
	{
		txtEditor.requestFocus();
		return true;
	}

//------------------- Actions ---------------------------------------------------------------//

	public void showInvite()
	{
		try
		{
			_roomView.showInviteDialog();
		} catch (CollaborationException e)
		{
			Manager.Out(e);
		}
	}

	/**
	 * Counts as a key stroke: tells the room the user is typing, until TYPING_TIMEOUT passes
	 * without another.
	 */
	public void startTyping()
	{
		if (!_typing)
		{
			_typing = true;
			fireRoomEditorUIListeners(this, RoomEditorUIEvent.EV_TYPING_ON, null);
		}
		// Each stroke pushes the timeout back. With strokes at 0 s and 3 s, typing goes off at 8
		// s.
		typingTimer.restart();
	}

	private void stopTyping(boolean fire)
	{
		typingTimer.stop();
		if (_typing)
		{
			_typing = false;
			if (fire)
				fireRoomEditorUIListeners(this, RoomEditorUIEvent.EV_TYPING_OFF, null);
		}
	}

	/**
	 * Hands the text (HTML, "" when only a file is attached) to the listeners and empties the
	 * editor. Nothing happens when there is neither text nor an attached file.
	 */
	public void sendMessage()
	{
		if (!hasContent())
			return;
		// Send is fired before the editor is emptied, and only with text or an attached file
		// present.
		String text = hasText() ? getMessageText() : "";
		fireRoomEditorUIListeners(this, RoomEditorUIEvent.EV_SEND, text);
		stopTyping(true);

		// The listener moves with the document: it comes off the old one and goes on the fresh
		// one, or later edits would not reach it. A fresh document loses the formatting, so the
		// format is applied again.
		txtEditor.getDocument().removeDocumentListener(this);
		txtEditor.setDocument(txtEditor.getEditorKit().createDefaultDocument());
		txtEditor.getDocument().addDocumentListener(this);
		setEditorFormat();
		resetSendButton();
		requestDefaultFocus();
	}

	/**
	 * True while there is something to send: text, or a file attached in the container.
	 */
	public boolean isSendButtonEnabled()
	{
		return hasContent();
	}

	/**
	 * Sets the shared send action for this editor (the room tabs share it).
	 */
	public void resetSendButton()
	{
		// The action is shared by the frame's tabs, so the editor that calls this last decides its
		// state. focusGained calls it, so the focused tab's state wins.
		sendAction.setEnabled(hasContent());
	}

	/**
	 * Enter sends when the user's setting says so; otherwise it starts a new line.
	 */
	public void evaluateEnterBinding()
	{
		// Restoring the saved keymap undoes the Enter binding when the setting has been turned
		// off.
		if (iIMPropsUtil.getChatEnterSend(CurrentUserManager.getCurrentUserProperties()))
			EditorUtility.installEnterBinding(txtEditor);
		else
			txtEditor.setKeymap(_defaultKeymap);
	}

	public void close()
	{
		typingTimer.stop();
		txtEditor.getDocument().removeDocumentListener(this);
		txtEditor.removeCaretListener(this);
		txtEditor.removeFocusListener(this);
		// Detaching the action stops the closed editor's button from following the shared action.
		btnSend.setAction(null);
		chatListeners.clear();
	}

	public final void print()
	{
		iIMUtility.printDoc(_parentFrame, _parentFrame.getTitle(), txtEditor);
	}

	public final void viewSource()
	{
		EditorUtility.viewSource(EditorUtility.getHtmlDocumentText(txtEditor), "Source");
	}

	private boolean hasText()
	{
		Document d = txtEditor.getDocument();
		try
		{
			// Whitespace-only text counts as empty.
			return d.getText(0, d.getLength()).trim().length() > 0;
		} catch (BadLocationException e)
		{
			return false;
		}
	}

	private boolean hasContent()
	{
		// An attached file alone is enough to send.
		return hasText() || !_container.isNotAttached();
	}

	/**
	 * The editor's text as the body of a message: the HTML inside the body, with the
	 * paragraphs joined by line breaks, so that the first line follows the sender's name in the
	 * room view.
	 */
	private String getMessageText()
	{
		String html = EditorUtility.getHtmlDocumentText(txtEditor);
		String lc = html.toLowerCase();
		int start = lc.indexOf("<body");
		if (start >= 0)
		{
			// Without a closing body tag, everything after the opening tag is kept.
			start = lc.indexOf('>', start) + 1;
			int end = lc.lastIndexOf("</body>");
			html = html.substring(start, end < start ? html.length() : end);
		}
		// the writer starts each line with a line break and indentation
		html = html.replaceAll("[\r\n]+[ \t]*", "").trim();
		html = html.replaceAll("(?i)<p(\\s[^>]*)?>", "");
		// Only the last closing paragraph is dropped, and this must run before the next line turns
		// the others into breaks, or a trailing break would be left. For example
		// "<p>Hi</p><p>there</p>" becomes "Hi<br>there".
		html = html.replaceAll("(?i)\\s*</p>$", "");
		html = html.replaceAll("(?i)\\s*</p>\\s*", "<br>");
		return html;
	}

//------------------- Listeners ---------------------------------------------------------------//

	public final void addRoomEditorUIListener(RoomEditorUIListener l)
	{
		// A listener that is already added is not added twice.
		if (!chatListeners.contains(l))
			chatListeners.add(l);
	}

	public final void removeRoomEditorUIListener(RoomEditorUIListener l)
	{
		chatListeners.remove(l);
	}

	public final void fireRoomEditorUIListeners(Object src, int type, String message)
	{
		RoomEditorUIEvent event = new RoomEditorUIEvent(src, type, message);
		// a copy, as a listener may remove itself (RoomView on closing)
		Iterator i = new LinkedList(chatListeners).iterator();
		while (i.hasNext())
		{
			RoomEditorUIListener listener = (RoomEditorUIListener)i.next();
			listener.newRoomEditorEvent(event);
		}
	}

	public void insertUpdate(DocumentEvent e)
	{
		startTyping();
		resetSendButton();
	}

	/**
	 * Deleting text does not count as typing, but it can disable Send.
	 */
	public void removeUpdate(DocumentEvent e)
	{
		resetSendButton();
	}

	public void changedUpdate(DocumentEvent e)
	{
	}

	public void caretUpdate(CaretEvent e)
	{
		// The copy menu item follows the editor's selection only while the editor has focus.
		if (txtEditor.hasFocus())
			_roomFrame.setCopyItemEnabled(e.getMark() != e.getDot());
		// The source of this event is the text pane, not the bean.
		fireRoomEditorUIListeners(txtEditor, RoomEditorUIEvent.EV_CARET_UPDATE, null);
	}

	public void focusGained(FocusEvent e)
	{
		_roomFrame.setEditItemsEnabled(true);
		_roomFrame.setCopyItemEnabled(txtEditor.getSelectionStart() != txtEditor.getSelectionEnd());
		resetSendButton();
		fireRoomEditorUIListeners(txtEditor, RoomEditorUIEvent.EV_FOCUS_GAINED, null);
	}

	public void focusLost(FocusEvent e)
	{
		fireRoomEditorUIListeners(txtEditor, RoomEditorUIEvent.EV_FOCUS_LOST, null);
	}

//-------------------Variables Declarations ---------------------------------------------------------------//
	private JFrame _parentFrame;
	private RoomFrame _roomFrame;
	private RoomEditorViewContainer _container;
	private RoomView _roomView;

	private JScrollPane scrollPane;
	private JTextPane txtEditor;
	private JButton btnSend;
	private Action sendAction;
	private Keymap _defaultKeymap;

	private int _fontSize;
	private Color _fontColor;

	private boolean _typing = false;
	private Timer typingTimer;

	private LinkedList chatListeners = new LinkedList();
}
