/*
 * Shows a window listing each recipient of a sent message with a live delivery status, or, for a
 * poll, each responder's answer plus a running tally of answers. Each constructor first runs the
 * base constructor, which builds the widgets. It then fills the parallel users/IDs lists and the
 * status array, and calls doInit to attach the table model and show the window. As a
 * MessageStatusListener, onReceipt queues a StatusChangeRunnable on the Swing event thread to
 * rewrite a recipient's row. onReply turns poll replies into row text and summary counts. close
 * detaches the listeners and disposes the window.
 */
package com.meltatra.im.client.swing;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.ApplicationManager;
import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.UserCache;
import com.meltatra.im.client.util.AutoOrientationJFrame;
import com.meltatra.im.client.util.ClientMessageFactory;
import com.meltatra.im.client.util.JComponentCellEditor;
import com.meltatra.im.client.util.JComponentCellRenderer;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.StyleUtility;
import com.meltatra.im.client.util.iIMUtility;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Message;
import com.sun.im.service.MessagePart;
import com.sun.im.service.MessageStatusListener;
import com.sun.im.service.util.StringUtility;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public final class MsgStatus extends AutoOrientationJFrame implements
		MessageStatusListener {
	static SafeResourceBundle msgStatusBundle = new SafeResourceBundle(
			"com.meltatra.im.client.swing.swing");

	private static final String ID_RECEIVED = msgStatusBundle
			.getString("MsgStatus_status_received");
	private static final String ID_READ = msgStatusBundle
			.getString("MsgStatus_status_read");
	private static final String ID_AWAY = msgStatusBundle
			.getString("MsgStatus_status_received_but_away");
	private static final String ID_SENT = msgStatusBundle
			.getString("MsgStatus_status_sent");
	private static final String ID_UNKNOWN = msgStatusBundle
			.getString("MsgStatus_status_unknown");
	private static final String ID_OFFLINEFWD = msgStatusBundle
			.getString("MsgStatus_status_offline_forwarded");

	private SymWindow aSymWindow = new SymWindow();
	private SymAction lSymAction = new SymAction();

	private Point position;

	/**
	 * IDs and users grow together, one entry per distinct principal, so an index found in IDs
	 * addresses the same table row in users; setStatus and the table model rely on that shared
	 * index.
	 */
	private Vector users = new Vector();
	private Vector IDs = new Vector();
	/**
	 * Status text read by column 1 of the table; it may hold plain text or an HTML snippet written
	 * by onReply.
	 */
	private String[] status;
	/**
	 * Last raw delivery code seen per row, or null if none has arrived yet; createStatusMsg writes
	 * this array so a reloaded window can restore it.
	 */
	private Integer[] status_values;
	private Message message;
	private MsgTableModel msgModel;

	/**
	 * Poll answer choices and their counts; answerStat has one slot per choice plus a final slot
	 * for replies that match no choice.
	 */
	private Vector answerList = new Vector();
	private int[] answerStat;
	private com.sun.im.service.Poll poll = null;

	/**
	 * Incremented only by delivery codes 1 and 7 in StatusChangeRunnable.
	 */
	private int TALLY_RECEIVED = 0;
	private int TALLY_READ = 0;

	/**
	 * Chooses the layout in initComponents, so it must be assigned before that method runs.
	 */
	private boolean isPollStatus = false;

	static final String ID_TALLY_RECEIVED = msgStatusBundle
			.getString("received");
	static final String ID_TALLY_READ = msgStatusBundle.getString("read");

	public static final String ID_USERS = msgStatusBundle.getString("users");
	public static final String ID_STATUS = msgStatusBundle.getString("status");
	public static final String ID_STATUS_VALUES = msgStatusBundle
			.getString("values");

	/**
	 * Sets position, the poll flag and the message before initComponents, because the title is
	 * taken from the message subject and the summary pane exists only for polls.
	 */
	public MsgStatus(Point p, Message m, boolean poll) {
		super();

		position = p;
		isPollStatus = poll;
		message = m;

		initComponents();
		ApplicationManager.addActiveObject(this);
	}

	/**
	 * Constructor for regular message status webscreen
	 */
	public MsgStatus(Point p, Message m, Vector lst) {
		// The table model reads status and users, so the lists must be filled before doInit shows
		// the window.
		this(p, m, false);
		fillQMessageList(lst);

		doInit();
	}

	/**
	 * Constructor for poll message status panel
	 */
	public MsgStatus(Point p, Message m, Vector lst, Vector answers) {
		this(p, m, true);
		answerList = answers;
		// For answers ["Yes","No"] this allocates three counters, and index 2 collects any other
		// reply.
		answerStat = new int[answers.size() + 1];
		fillQMessageList(lst);
		doInit();
	}

	public MsgStatus(Point p, Message m, Vector lst, Vector answers, com.sun.im.service.Poll poll) {
		this(p, m, lst, answers);
		// Assigned after the delegated constructor has already shown the window; onReply uses this
		// object to parse reply content.
		this.poll = poll;
	}

	/**
	 * Constructor that re-loads previous status data
	 */
	public MsgStatus(Point p, Message m) {
		this(p, m, false);
		Hashtable ht = new Hashtable();
		MessagePart[] parts = m.getParts();
		for (int i = 0; i < parts.length; i++) {
			Manager.Out("    Part " + i);
			Manager.Out("        Content-type: " + parts[i].getContentType());
			try {
				parts[0].getContent();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Reloaded data is read from a table keyed by the users, status and values names, filled
		// from the comma-separated headers that createStatusMsg writes under those names.
		try {
			ht.put(ID_USERS, UserCache.getPrincipalVectorFromUids(m.getHeader(ID_USERS).split(",")));
		} catch (CollaborationException e) {
			e.printStackTrace();
		}
		ht.put(ID_STATUS, Manager.getVectorFromArray(m.getHeader(ID_STATUS).split(",")));
		// Each value is either the literal "null" or a decimal number, so "1,null,7" becomes [1,
		// null, 7]; any other text makes Integer.valueOf throw NumberFormatException.
		String[] values = m.getHeader(ID_STATUS_VALUES).split(",");
		Integer[] numbers = new Integer[values.length];
		for (int i = 0; i < values.length; i++) {
			numbers[i] = values[i].equals("null") ? null : Integer.valueOf(values[i]);
		}
		ht.put(ID_STATUS_VALUES, numbers);
		Vector u = (Vector) ht.get(ID_USERS);
		Vector s = (Vector) ht.get(ID_STATUS);
		status_values = (Integer[]) ht.get(ID_STATUS_VALUES);
		// Unlike the fresh-list path, the saved status strings are copied whole instead of being
		// reset to the sent text.
		fillQMessageListStorage(s, u);
		// The Close and Help panel stays only when the current user sent the message and it is not
		// a poll.
		if (!(m.getOriginator().equals(CurrentUserManager.getCurrentUserID()))
				|| m.getContentType().equals("application/x-iim-poll")) {
			pnlButtons.setVisible(false);
		}
		doInit();
	}

	JScrollPane scrollStatus;
	JTable tblStatus;
	JPanel pnlButtons;
	JButton btnClose;
	JButton btnHelp;
	JLabel lblSummary;
	JScrollPane scrollSummary;
	JTextPane txtSummary;

	/**
	 * This method initialize the components of the form.
	 */
	private void initComponents() {
		scrollStatus = new JScrollPane();
		tblStatus = new JTable();
		pnlButtons = new JPanel();
		btnClose = new JButton();
		btnHelp = new JButton();
		lblSummary = new JLabel();
		scrollSummary = new JScrollPane();
		txtSummary = new JTextPane();
		if (message != null) {
			setTitle(StringUtility.substitute(msgStatusBundle
					.getString("MsgStatus_title_"), "__MACRO__", message
					.getHeader("subject")));
		} else {
			Manager.Out("MsgStatus.initComponents(): message is null");
		}
		getContentPane().setLayout(new GridBagLayout());
		getRootPane().setDefaultButton(btnClose);
		// The window is sized and kept hidden here; doInit makes it visible once the table data is
		// ready.
		setSize(600, 240);
		setVisible(false);

		scrollStatus.setOpaque(true);
		scrollStatus.setToolTipText((msgStatusBundle
				.getString("scrollStatus_toolTipText").length() != 0) ? msgStatusBundle
				.getString("scrollStatus_toolTipText")
				: null);
		getContentPane().add(
				scrollStatus,
				new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
						GridBagConstraints.NORTH, GridBagConstraints.BOTH,
						new Insets(2, 5, 2, 5), 0, 0));
		tblStatus.setToolTipText((msgStatusBundle
				.getString("tblStatus_toolTipText").length() != 0) ? msgStatusBundle
				.getString("tblStatus_toolTipText")
				: null);
		scrollStatus.setViewportView(tblStatus);
		// poll
		if (isPollStatus) {
			// With auto-resize off, the fixed column widths from initTable are kept, and a
			// horizontal scroll bar appears when the answers are wide.
			tblStatus.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			scrollStatus
					.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

			lblSummary.setText(msgStatusBundle
					.getString("summary_responses"));
			lblSummary.setLabelFor(scrollSummary);
			getContentPane().add(lblSummary,
					new GridBagConstraints(0, 1, 0, 1, 1.0, 0.0,
							GridBagConstraints.WEST,
							GridBagConstraints.HORIZONTAL,
							new Insets(7, 5, 2, 5), 0, 0));

			// add summary
			txtSummary.setEditable(false);
			txtSummary.setLogicalStyle(StyleUtility.getPlainStyle());

			scrollSummary.setOpaque(true);
			scrollSummary.setToolTipText((msgStatusBundle
					.getString("scrollStatus_toolTipText").length() != 0) ? msgStatusBundle
					.getString("scrollStatus_toolTipText")
					: null);
			scrollSummary.setViewportView(txtSummary);
			getContentPane().add(
					scrollSummary,
					new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
							GridBagConstraints.CENTER,
							GridBagConstraints.BOTH, new Insets(2, 5, 2, 5),
							0, 0));
		}
		btnClose.setText(msgStatusBundle.getString("btnClose_text"));
		btnClose.setMnemonic(msgStatusBundle.getString("btnClose_text_M")
				.charAt(0));
		btnClose.setActionCommand(msgStatusBundle.getString("btnClose_actionCommand"));
		btnClose.setToolTipText((msgStatusBundle
				.getString("btnClose_toolTipText").length() != 0) ? msgStatusBundle
				.getString("btnClose_toolTipText")
				: null);
		pnlButtons.add(btnClose);
		btnHelp.setText(msgStatusBundle.getString("btnHelp_text"));
		btnHelp.setMnemonic(msgStatusBundle.getString("btnHelp_text_M")
				.charAt(0));
		btnHelp.setActionCommand(msgStatusBundle.getString("btnHelp_actionCommand"));
		btnHelp.setToolTipText((msgStatusBundle
				.getString("btnHelp_toolTipText").length() != 0) ? msgStatusBundle
				.getString("btnHelp_toolTipText")
				: null);
		pnlButtons.add(btnHelp);
		pnlButtons.setToolTipText((msgStatusBundle
				.getString("pnlButtons_toolTipText").length() != 0) ? msgStatusBundle
				.getString("pnlButtons_toolTipText")
				: null);
		pnlButtons.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
		getContentPane()
				.add(
						pnlButtons,
						new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
								GridBagConstraints.SOUTH,
								GridBagConstraints.NONE,
								new Insets(2, 5, 2, 5), 0, 0));
		btnClose.addActionListener(lSymAction);
		btnHelp.addActionListener(lSymAction);
	}

	/**
	 * Builds one line per answer choice from its count, for example Yes=2, No=1. The line for
	 * unmatched replies is added only when that count is above zero.
	 */
	public void setSummaryText() {
		StringBuffer summary = new StringBuffer();
		for (int i = 0; i < answerList.size(); i++) {
			String tmpStr = StringUtility.substitute(msgStatusBundle
					.getString("poll_summary_answer_"), "__MACRO__",
					(String) answerList.get(i));
			tmpStr = StringUtility.substitute(tmpStr, "__MACRO1__", String
					.valueOf(answerStat[i]));
			summary.append(tmpStr);
			if (i != (answerList.size() - 1))
				summary.append(StringUtility.lineSeparator);
		}
		// The slot at answerList.size() is the extra counter for replies that matched no listed
		// choice.
		if (answerStat[answerList.size()] > 0) {
			summary.append(StringUtility.lineSeparator);
			summary.append(StringUtility.substitute(msgStatusBundle
					.getString("poll_summary_other_"), "__MACRO__", String
					.valueOf(answerStat[answerList.size()])));
		}
		txtSummary.setText(summary.toString());

	}

	/**
	 * Fill user list from static storage.
	 */
	private final void fillQMessageListStorage(Vector stat, Vector ids) {
		// The status array takes the whole saved vector. A principal whose UID is already in IDs
		// is skipped, so it adds no row.
		status = new String[stat.size()];
		stat.copyInto(status);
		for (int n = 0; n < ids.size(); n++) {
			CollaborationPrincipal nu = (CollaborationPrincipal) ids
					.elementAt(n);
			if (!IDs.contains(nu.getUID())) {
				IDs.addElement(nu.getUID());
				users.addElement(nu.getDisplayName());
			}
		}
	}

	/**
	 * Fill user list from the given principals.
	 */
	private final void fillQMessageList(Vector v) {
		// Every row starts with the sent text. A repeated principal gets no new row, and its slot
		// in status is set to the empty string.
		status = new String[v.size()];
		status_values = new Integer[v.size()];
		for (int n = 0; n < v.size(); n++) {
			CollaborationPrincipal nu = (CollaborationPrincipal) v
					.elementAt(n);
			if (!IDs.contains(nu.getUID())) {
				IDs.addElement(nu.getUID());
				users.addElement(nu.getDisplayName());
				status[n] = ID_SENT;
			} else {
				status[n] = "";
			}
		}
	}

	/**
	 * Runs last in each constructor; setVisible(true) also moves the window to the stored
	 * position.
	 */
	private final void doInit() {
		addWindowListener(aSymWindow);
		setIconImage(SwingImageManager.getAppIcon(this).getImage());
		initTable();
		setVisible(true);
	}

	private void initTable() {
		msgModel = new MsgTableModel();

		tblStatus.setModel(msgModel);
		// The JComponent class is looked up once and cached in the static field. Cells whose value
		// is a JComponent are drawn and edited by the component-aware renderer and editor.
		tblStatus.setDefaultRenderer(jComponentClass == null ? jComponentClass = loadClass("javax.swing.JComponent") : jComponentClass,
				new JComponentCellRenderer());
		tblStatus.setDefaultEditor(jComponentClass == null ? jComponentClass = loadClass("javax.swing.JComponent") : jComponentClass,
				new JComponentCellEditor());
		tblStatus.setCellSelectionEnabled(false);
		tblStatus.setRowSelectionAllowed(true);
		tblStatus.getTableHeader().setReorderingAllowed(false);

		// Column 0 holds the user name at width 100, and column 1 holds the status at width 470.
		iIMUtility.setColumn(tblStatus, 0, true, 100, msgStatusBundle
				.getString("User"));
		iIMUtility.setColumn(tblStatus, 1, true, 470, msgStatusBundle
				.getString("Status"));

		tblStatus.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}

	/**
	 * Adds one to every choice equal to the reply, so a choice listed twice is counted twice. A
	 * reply such as "Maybe" against Yes/No lands in the extra slot, and the summary pane is then
	 * redrawn.
	 */
	private final void updateSummary(String u) {
		boolean found = false;
		for (int i = 0; i < answerList.size(); i++) {
			if (((String) answerList.get(i)).equals(u)) {
				found = true;
				answerStat[i]++;
			}
		}

		if (!found) {
			answerStat[answerList.size()]++;
		}

		setSummaryText();
	}

	/**
	 * A negative index comes from indexOf missing the sender and is ignored, so an unknown sender
	 * changes nothing.
	 */
	private final void setStatus(int n, String s) {
		if (n < 0) return;
		status[n] = s;
		msgModel.changed(n);
	}

	/**
	 * Read-only two-column view over users and status; its row count follows the users vector.
	 */
	private class MsgTableModel extends AbstractTableModel {
		public final int getRowCount() {
			return users.size();
		}

		public final int getColumnCount() {
			return 2;
		}

		public final boolean isCellEditable(int row, int col) {
			return false;
		}

		public final Object getValueAt(int row, int col) {
			switch (col) {
			case 0:
				return (String) users.elementAt(row);
			case 1:
				return status[row];
			}

			return null;
		}

		/**
		 * Fires an update for both cells of the row, so the table repaints the name and the status
		 * together.
		 */
		public final void changed(int r) {
			fireTableCellUpdated(r, 0);
			fireTableCellUpdated(r, 1);
		}
	}

	/**
	 * Copies the original recipients and stores the status, users and value arrays under the
	 * header names that the reload constructor parses. It returns null if message creation fails.
	 */
	private final Message createStatusMsg(String type) {
		try {
			Message m = Manager._messageSession.createMessage();
			String[] d = message.getRecipients();
			for (int i = 0; i < d.length; i++) {
				m.addRecipient(d[i]);
			}

			Hashtable ht = new Hashtable();
			ht.put(ID_STATUS, status);
			ht.put(ID_USERS, d);
			ht.put(ID_STATUS_VALUES, status_values);
			ClientMessageFactory.addHeaders(m, ht);
			ClientMessageFactory.addSubject(m, ClientMessageFactory.getSubject(message));
			ClientMessageFactory.addPart(m, type, "");
			return m;
		} catch (CollaborationException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Hides the window, drops it from the application's active objects, detaches both listeners
	 * and disposes it, so the instance cannot be shown again.
	 */
	public final void close() {
		setVisible(false);
		Random r1 = new Random();
		Random r = new Random(r1.nextLong());
		int x = r.nextInt();
		if (x < 0) {
			x *= (-1);
		}

		ApplicationManager.removeActiveObject(this);
		btnClose.removeActionListener(lSymAction);
		btnHelp.removeActionListener(lSymAction);
		removeWindowListener(aSymWindow);
		dispose();
		iIM.GarbageCollect();
	}

	/**
	 * Every time the window is shown it is moved back to the point given at construction.
	 */
	public final void setVisible(boolean b) {
		if (b)
			setLocation(position);
		super.setVisible(b);
	}

	/**
	 * Routes button clicks by their source: Help opens the status alert help topic, and Close
	 * tears the window down.
	 */
	class SymAction implements java.awt.event.ActionListener {
		public void actionPerformed(ActionEvent event) {
			Object object = event.getSource();
			if (object == btnHelp)
				HelpManager.showHelp("statusalert");
			else if (object == btnClose)
				close();
		}
	}

	/**
	 * Closing the frame from its title bar goes through the same teardown as the Close button.
	 */
	final class SymWindow extends WindowAdapter {
		public void windowClosing(WindowEvent wE) {
			Object object = wE.getSource();
			if (object == MsgStatus.this)
				close();
		}
	}

	// MessageStatusListener
	public void onReply(Message m) {
		try {
			ClientMessageFactory.printMessage(m);
			// Only poll replies are handled, with the content type compared case-insensitively;
			// other messages are printed and ignored. Any exception is printed and swallowed.
			if (m.getContentType().equalsIgnoreCase(
							"application/x-iim-poll-reply")) {
				MessagePart[] parts = m.getParts();
				String ans = poll.parseAnswer(parts[0].getContent());
				Manager.Out("Answer is " + ans);
				// The answer is escaped before it is wrapped in small bold HTML, so its own angle
				// brackets or ampersands show as text instead of markup.
				StringBuffer tmp = new StringBuffer("<html><body>");
				tmp.append("<font size=\"2\"><b>");
				tmp.append(escapeHtml(ans));
				tmp.append("</b></font>");
				tmp.append("</body></html>");
				// The originator's resource suffix is stripped so that it matches the bare IDs
				// stored in IDs.
				setStatus(IDs.indexOf(StringUtility.removeResource(m.getOriginator())), tmp.toString());
				updateSummary(ans);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the five HTML-special characters with entities, so a<b becomes a&lt;b; null is
	 * returned unchanged.
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return s;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The table is not changed on the calling thread; the update is posted to the Swing event
	 * thread, and the method always returns true.
	 */
	public boolean onReceipt(String destination, int deliveryStatus) {
		destination = StringUtility.removeResource(destination);
		SwingUtilities.invokeLater(new StatusChangeRunnable(destination, deliveryStatus));
		
		Manager.Out("Destination = " + destination + " deliverstatus = " + deliveryStatus);
		return true;
	}

    /**
     * Carries one destination and delivery code to the event thread, where all table changes for
     * receipts are applied.
     */
    final class StatusChangeRunnable implements Runnable {
        private String destination;
        private int deliveryStatus;
        
        public StatusChangeRunnable(String dest, int status) {
            destination = dest;
            deliveryStatus = status;
        }
        
        public void run() {
            {
                // A destination that is not in IDs has no row and is dropped before anything is
                // recorded.
                int n = IDs.indexOf(destination);
                if (n < 0)
                    return;

                // Update Status Values
                status_values[n] = new Integer(deliveryStatus);

                // Update Model
                switch (deliveryStatus) {
                // Codes 2 and 6, and any code not listed, show the unknown text; code 4 shows the
                // away text with Forwarded substituted.
                case 2:
                case 6:
                    setStatus(n, ID_UNKNOWN);
                    break;
                case 3:
                    setStatus(n, ID_OFFLINEFWD);
                    break;
                case 4:
                    setStatus(n, StringUtility.substitute(ID_AWAY,
                            "__MACRO__", "Forwarded"));
                    break;
                // Code 5 leaves the row text as it was, but its value has already been stored in
                // status_values.
                case 5:
                    break;
                case 1:
                    // Only codes 1 and 7 advance the received and read tallies.
                    TALLY_RECEIVED++;
                    setStatus(n, ID_RECEIVED);
                    break;
                case 7:
                    TALLY_READ++;
                    setStatus(n, ID_READ);
                    break;
                default:
                    setStatus(n, ID_UNKNOWN);
                }
            }
        }
    }

	// Cached class object for JComponent, loaded lazily by name
    static Class jComponentClass;

    /**
     * Resolves a class by name; a missing class is rethrown as NoClassDefFoundError with the
     * original exception attached as its cause.
     */
    static Class loadClass(final String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException cnfe)
        {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(cnfe);
        }

    }
}
