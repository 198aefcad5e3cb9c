/*
 * Swing window listing news channels on the left and the messages of the selected channel on the
 * right, with buttons to add, view and delete messages and to open destination administration. The
 * constructor builds the layout, wires listeners, loads the channel list into topicList with the
 * alert id added and the list sorted, then selects the first row. That selection fires the channel
 * listener, which loads the channel's messages into _messages. Both list models read these vectors
 * by position, so list rows must stay in step with them. Escape, the window close box and the
 * "cancel" action command all end in close(), which saves properties and disposes the frame.
 */
package com.meltatra.im.client.swing.topic;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.ApplicationManager;
import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.TopicManager;
import com.meltatra.im.client.manager.UserAccessControl;
import com.meltatra.im.client.swing.Alert;
import com.meltatra.im.client.swing.InstantMessageBar;
import com.meltatra.im.client.swing.SwingImageManager;
import com.meltatra.im.client.swing.dialogs.AddDestination;
import com.meltatra.im.client.swing.models.iIMListModel;
import com.meltatra.im.client.swing.models.iIMListRenderer;
import com.meltatra.im.client.util.AutoOrientationJFrame;
import com.meltatra.im.client.util.ClientMessageFactory;
import com.meltatra.im.client.util.DialogButtonsPanel;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.SwingUtils;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.Message;
import com.sun.im.service.NewsChannel;
import com.sun.im.service.util.StringUtility;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

/**
 * Frame that also serves as the ActionListener for its own buttons; actionPerformed tells them
 * apart by event source.
 */
public class TopicManagement extends AutoOrientationJFrame implements ActionListener {

    /**
     * Resource bundle shared by every instance. All labels, mnemonics, tooltips and dialog texts
     * are looked up in it by key.
     */
    static SafeResourceBundle topicManagementBundle = new SafeResourceBundle(
            "com.meltatra.im.client.swing.topic.topic");

    /**
     * Model for the channel list, built over topicList in initModels. It is refreshed through
     * changed(...) whenever topicList is rebuilt or the window is shown.
     */
    private iIMListModel topicmodel;

    /**
     * Message list model that reads _messages through the outer instance, so replacing the vector
     * in refreshMsgList is seen without rebuilding the model.
     */
    private MsgListModel messagemodel = new MsgListModel();

    /**
     * Messages of the selected channel. Row n of the message list is element n here, which is what
     * viewMessage and deleteMessages rely on when they map selected indices to Message objects.
     */
    private Vector _messages = new Vector(10);

    private JFrame _parentFrame;

    /**
     * Channel entries in list order: the topics from TopicManager plus the alert id, sorted.
     * Selected indices of lstNewsChannels are used directly as positions in this vector.
     */
    private Vector topicList = new Vector();

    public final static String ID_SELECT_TOPIC_FIRST = topicManagementBundle.getString("Please_select_a_topic_first");

    public final static String ID_SURE_DELETE = topicManagementBundle.getString("Check_delete_news_channel");

    /**
     * Static, so it reflects the most recent instance. It is set at the end of initComponents and
     * cleared in dispose.
     */
    private static boolean _isTopicManagementOpened = false;

    SymWindow aSymWindow = new SymWindow();

    private iIMListRenderer topicListRenderer;

    JPanel pnlNewsChannels;

    JLabel lblNewsChannels;

    JScrollPane scrNewsChannels;

    JList lstNewsChannels;

    JPanel pnlChannelMessages;

    JLabel lblChannelMessages;

    JScrollPane scrChannelMessages;

    JList lstChannelMessages;

    JPanel pnlOptions;

    JButton btnAdmin;

    JButton btnAddMsg;

    JButton btnDeleteMsg;

    JButton btnViewMsg;

    DialogButtonsPanel pnlButtons;

    /**
     * The parent frame is kept for the dialogs this window opens. pack() runs after initComponents
     * so the frame is sized to the preferred sizes of the finished layout.
     */
    public TopicManagement(JFrame parentFrame) {
        _parentFrame = parentFrame;
        initComponents();
        pack();
    }

    /**
     * Builds the two-column layout, attaches listeners, then loads the models and preselects a
     * channel. Models must exist before that selection, because the selection listener reads
     * topicList by index.
     */
    private void initComponents() {
        pnlNewsChannels = new JPanel();
        lblNewsChannels = new JLabel();
        scrNewsChannels = new JScrollPane();
        lstNewsChannels = new JList();
        pnlChannelMessages = new JPanel();
        lblChannelMessages = new JLabel();
        scrChannelMessages = new JScrollPane();
        lstChannelMessages = new JList();
        pnlOptions = new JPanel();
        btnAdmin = new JButton();
        btnAddMsg = new JButton();
        btnDeleteMsg = new JButton();
        btnViewMsg = new JButton();
        // The panel gets this frame as its listener, so its commands reach actionPerformed, where
        // "cancel" and "help" are matched by action command.
        pnlButtons = new DialogButtonsPanel(this,
                3);
        pnlButtons.setCancelButtonLabel(4);

        String title = topicManagementBundle.getString("TopicManagement_title");
        setTitle(title);
        getAccessibleContext().setAccessibleDescription(title);
        setIconImage(SwingImageManager.getAppIcon(this).getImage());
        getContentPane().setLayout(new GridBagLayout());
        // An empty resource string becomes a null tooltip, so no blank tooltip is shown. The same
        // pattern is repeated for every component below.
        pnlNewsChannels.setToolTipText(topicManagementBundle.getString("pnlNewsChannels_toolTipText").length() != 0 ? topicManagementBundle
                .getString("pnlNewsChannels_toolTipText")
                : null);

        pnlNewsChannels.setLayout(new GridBagLayout());
        lblNewsChannels
                .setLabelFor(lstNewsChannels);
        // charAt(0) needs a resource string of at least one character; an empty string would throw
        // during construction.
        lblNewsChannels
                .setDisplayedMnemonic(topicManagementBundle.getString(
                        "lblNewsChannels_text_M").charAt(0));
        lblNewsChannels.setText(topicManagementBundle
                .getString("lblNewsChannels_text"));
        lblNewsChannels.setToolTipText(topicManagementBundle.getString("lblNewsChannels_toolTipText").length() != 0 ? topicManagementBundle
                .getString("lblNewsChannels_toolTipText")
                : null);

        pnlNewsChannels.add(lblNewsChannels, new GridBagConstraints(0, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        scrNewsChannels.setToolTipText(topicManagementBundle.getString("scrNewsChannels_toolTipText").length() != 0 ? topicManagementBundle
                .getString("scrNewsChannels_toolTipText")
                : null);

        lstNewsChannels.setToolTipText(topicManagementBundle.getString("lstNewsChannels_toolTipText").length() != 0 ? topicManagementBundle
                .getString("lstNewsChannels_toolTipText")
                : null);

        scrNewsChannels.setViewportView(lstNewsChannels);
        // gridy -1 is GridBagConstraints.RELATIVE, placing the scroll pane in the row after the
        // label. gridwidth 2 lets it span both button columns under it.
        pnlNewsChannels.add(scrNewsChannels,
                new GridBagConstraints(0,
                        -1,
                        2,
                        1,
                        1.0,
                        1.0,
                        java.awt.GridBagConstraints.WEST,
                        java.awt.GridBagConstraints.BOTH,
                        new java.awt.Insets(0, 0, 0, 0),
                        0,
                        0));
        pnlChannelMessages.setToolTipText(topicManagementBundle.getString("pnlChannelMessages_toolTipText").length() != 0 ? topicManagementBundle
                .getString("pnlChannelMessages_toolTipText")
                : null);

        pnlChannelMessages.setLayout(new GridBagLayout());
        // The channel panel sits in cell (0,0) and the message panel in (1,0). Both have weight
        // 1.0, so extra width and height are split evenly between them.
        getContentPane().add(pnlNewsChannels,
                new GridBagConstraints(0,
                        0,
                        1,
                        1,
                        1.0,
                        1.0,
                        java.awt.GridBagConstraints.WEST,
                        java.awt.GridBagConstraints.BOTH,
                        new java.awt.Insets(12, 12, 0, 0),
                        0,
                        0));
        lblChannelMessages.setDisplayedMnemonic(topicManagementBundle.getString(
                "lblChannelMessages_text_M").charAt(0));
        lblChannelMessages
                .setLabelFor(lstChannelMessages);
        lblChannelMessages.setText(topicManagementBundle.getString("lblChannelMessages_text"));
        lblChannelMessages.setToolTipText(topicManagementBundle.getString("lblChannelMessages_toolTipText").length() != 0 ? topicManagementBundle
                .getString("lblChannelMessages_toolTipText")
                : null);

        pnlChannelMessages.add(lblChannelMessages, new GridBagConstraints(0, 0,
                1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0,
                        0), 0, 0));
        scrChannelMessages.setToolTipText(topicManagementBundle.getString("scrChannelMessages_toolTipText").length() != 0 ? topicManagementBundle
                .getString("scrChannelMessages_toolTipText")
                : null);

        lstChannelMessages.setToolTipText(topicManagementBundle.getString("lstChannelMessages_toolTipText").length() != 0 ? topicManagementBundle
                .getString("lstChannelMessages_toolTipText")
                : null);

        scrChannelMessages.setViewportView(lstChannelMessages);
        pnlChannelMessages.add(scrChannelMessages,
                new GridBagConstraints(0,
                        1,
                        2,
                        1,
                        1.0,
                        1.0,
                        java.awt.GridBagConstraints.WEST,
                        java.awt.GridBagConstraints.BOTH,
                        new java.awt.Insets(0, 0, 0, 0),
                        0,
                        0));
        getContentPane().add(pnlChannelMessages,
                new GridBagConstraints(1,
                        0,
                        1,
                        1,
                        1.0,
                        1.0,
                        java.awt.GridBagConstraints.WEST,
                        java.awt.GridBagConstraints.BOTH,
                        new java.awt.Insets(12, 5, 0, 12),
                        0,
                        0));
        pnlOptions.setToolTipText(topicManagementBundle.getString("pnlOptions_toolTipText").length() != 0 ? topicManagementBundle
                .getString("pnlOptions_toolTipText")
                : null);

        SwingUtils.setupButton(btnAddMsg, topicManagementBundle, "btnAddMsg_text",
                "btnAddMsg_text_M",
                "btnAddMsg_actionCommand",
                "btnAddMsg_toolTipText");

        pnlNewsChannels.add(btnAddMsg,
                new GridBagConstraints(0,
                        2,
                        1,
                        1,
                        1.0,
                        0.0,
                        java.awt.GridBagConstraints.WEST,
                        java.awt.GridBagConstraints.HORIZONTAL,
                        new java.awt.Insets(11, 0, 0, 0),
                        0,
                        0));
        SwingUtils.setupButton(btnAdmin, topicManagementBundle, "btnAdmin_text",
                "btnAdmin_text_M",
                "btnAdmin_actionCommand",
                "btnAdmin_toolTipText");

        pnlNewsChannels.add(btnAdmin,
                new GridBagConstraints(1,
                        2,
                        1,
                        1,
                        1.0,
                        0.0,
                        java.awt.GridBagConstraints.WEST,
                        java.awt.GridBagConstraints.HORIZONTAL,
                        new java.awt.Insets(11, 5, 0, 0),
                        0,
                        0));
        SwingUtils.setupButton(btnViewMsg, topicManagementBundle, "btnView_text",
                "btnView_text_M",
                "btnView_actionCommand",
                "btnView_toolTipText");
        // View and Delete start disabled and are enabled only by the message list selection
        // listener once a message is selected.
        btnViewMsg.setEnabled(false);
        pnlChannelMessages.add(btnViewMsg,
                new GridBagConstraints(0,
                        2,
                        1,
                        1,
                        1.0,
                        0.0,
                        java.awt.GridBagConstraints.WEST,
                        java.awt.GridBagConstraints.HORIZONTAL,
                        new java.awt.Insets(11, 0, 0, 0),
                        0,
                        0));
        SwingUtils.setupButton(btnDeleteMsg, topicManagementBundle, "btnDelete_text",
                "btnDelete_text_M",
                "btnDelete_actionCommand",
                "btnDelete_toolTipText");
        btnDeleteMsg.setEnabled(false);
        pnlChannelMessages.add(btnDeleteMsg,
                new GridBagConstraints(1,
                        2,
                        1,
                        1,
                        1.0,
                        0.0,
                        java.awt.GridBagConstraints.WEST,
                        java.awt.GridBagConstraints.HORIZONTAL,
                        new java.awt.Insets(11, 5, 0, 0),
                        0,
                        0));
        // gridwidth 0 is GridBagConstraints.REMAINDER, so the dialog buttons row spans the whole
        // width under both panels.
        getContentPane().add(pnlButtons,
                new GridBagConstraints(0,
                        1,
                        0,
                        1,
                        0.0,
                        0.0,
                        java.awt.GridBagConstraints.EAST,
                        java.awt.GridBagConstraints.HORIZONTAL,
                        new java.awt.Insets(17, 12, 12, 12),
                        0,
                        0));
        SymMouseMotion aSymMouseMotion = new SymMouseMotion();
        addMouseMotionListener(aSymMouseMotion);
        btnDeleteMsg.addActionListener(this);
        // Recomputes the Add and Admin buttons on every finished channel selection change.
        // Intermediate drag events are skipped through getValueIsAdjusting.
        lstNewsChannels
                .addListSelectionListener(new javax.swing.event.ListSelectionListener() {

            public void valueChanged(javax.swing.event.ListSelectionEvent e) {
                if (e.getValueIsAdjusting())
                    return;

                // Add is disabled first and turned back on only when the checks below pass, so a
                // failed check always leaves it off.
                btnAddMsg.setEnabled(false);

                if (UserAccessControl.canCreateTopic()) {
                    btnAdmin.setEnabled(true);
                } else {
                    btnAdmin.setEnabled(false);
                }

                if (!lstNewsChannels.isSelectionEmpty()) {
                    if (lstNewsChannels.getSelectedIndices().length == 1) {
                        // The message pane is reloaded only for a single selection; with several
                        // channels selected it keeps showing the previous contents.
                        fillMessageList(false);

                        // The alert pseudo channel never enables Add, even for an admin. Otherwise
                        // Add needs permission code 4 on the selection, which
                        // canAccessAllInSelection grants to admins outright.
                        if (!lstNewsChannels.getSelectedValue().equals(
                                TopicManager.ID_TOPIC_ALERT_ID)) {
                            if (canAccessAllInSelection(lstNewsChannels,
                                    4)) {
                                btnAddMsg.setEnabled(true);
                            }

                            if (canAccessAllInSelection(lstNewsChannels,
                                    16)) {
                            }
                        }
                    } else {
                        // With several channels selected, Add is possible only if the alert id is
                        // not among them, and then only under the same code 4 check.
                        if (Arrays.asList(lstNewsChannels.getSelectedValues())
                                .indexOf(TopicManager.ID_TOPIC_ALERT_ID) == -1) {
                            if (canAccessAllInSelection(lstNewsChannels,
                                    4)) {
                                btnAddMsg.setEnabled(true);
                            }

                            if (canAccessAllInSelection(lstNewsChannels,
                                    16)) {
                            }
                        }

                    }
                }

                // Clearing the message selection fires the message list listener, which disables
                // View and Delete until a message in the new channel is chosen.
                lstChannelMessages.clearSelection();
            }
        });
        // View needs exactly one selected message. Delete works on any non-empty selection; both
        // are further gated by permissions on the selected channels.
        lstChannelMessages
                .addListSelectionListener(new javax.swing.event.ListSelectionListener() {

            public void valueChanged(javax.swing.event.ListSelectionEvent e) {
                if (e.getValueIsAdjusting())
                    return;

                btnDeleteMsg.setEnabled(false);
                btnViewMsg.setEnabled(false);

                if (!lstChannelMessages.isSelectionEmpty()) {
                    int num = lstChannelMessages.getSelectedIndices().length;

                    if (num == 1) {
                        enableViewMessageButton();
                    }

                    enableDeleteMessageButton();
                }
            }
        });
        btnAddMsg.addActionListener(this);
        btnViewMsg.addActionListener(this);
        addWindowListener(aSymWindow);
        btnAdmin.addActionListener(this);

        initBorders();
        initModels();

        // Selecting row 0 triggers the channel listener above, so the first channel's messages are
        // loaded when the window opens. When TopicManager reports no topics, nothing is selected,
        // even though the alert entry is in the list.
        if (TopicManager.getTopicCount() > 0) {
            lstNewsChannels.setSelectedIndex(0);
        }

        // Registers the window with ApplicationManager; dispose removes it again.
        ApplicationManager.addActiveObject(this);
        _isTopicManagementOpened = true;
    }

    private final void initModels() {
        // The alert id is inserted before sorting, so its final row depends on the sort rather
        // than staying first. refresh builds the list the same way.
        topicList = Manager.getVectorFromArray(TopicManager.getTopics());
        topicList.add(0, TopicManager.ID_TOPIC_ALERT_ID);
        topicList = StringUtility.sort(StringUtility.sort(topicList));

        // Renderer and list share the same model instance, so changed(...) on it updates both the
        // data and what is drawn.
        topicmodel = new iIMListModel(lstNewsChannels, topicList);
        topicListRenderer = new iIMListRenderer(topicmodel);
        lstNewsChannels.setCellRenderer(topicListRenderer);
        lstNewsChannels.setModel(topicmodel);
        lstChannelMessages.setModel(messagemodel);
    }

    private final void initBorders() {
        BorderFactory.createEtchedBorder();
    }

    private final void refreshMsgList(NewsChannel t) {
        refreshMsgList(t.getDestination());
    }

    /**
     * Replaces _messages with the messages TopicManager holds for destination t. A null result
     * falls back to an empty vector so the model's getSize stays usable, then the model is
     * notified.
     */
    private final void refreshMsgList(String t) {
        _messages.removeAllElements();
        _messages = Manager
                .getVectorFromArray(TopicManager.getTopicMessages(t));

        if (_messages == null) {
            _messages = new Vector(1);
        }

        messagemodel.changed();
    }

    /**
     * Needs a selected channel row: getSelectedIndex returns -1 with no selection, and
     * elementAt(-1) would throw. When update_topic is true and the list is non-empty, row 0 is
     * selected first, which also fires the selection listener.
     */
    private final void fillMessageList(boolean update_topic) {
        Manager.Out("DEBUG: TopicManagement.fillMessageList()");

        if (update_topic && (topicList.size() > 0)) {
            lstNewsChannels.setSelectedIndex(0);
        }

        Object o = topicList.elementAt(lstNewsChannels.getSelectedIndex());
        refreshChannelMessageList(o);
    }

    /**
     * NewsChannel entries reload by their destination. Among String entries only the alert id
     * reloads; any other String leaves the message list as it was.
     */
    private final void refreshChannelMessageList(Object channel) {
        if (channel instanceof String) {
            String topic = (String) channel;

            if (topic.equals(TopicManager.ID_TOPIC_ALERT_ID)) {
                refreshMsgList(TopicManager.ID_TOPIC_ALERT_ID);
            }
        } else {
            refreshMsgList((NewsChannel) channel);
        }
    }

    /**
     * Rebuilds topicList like initModels, reloads messages for the current selection, then hands
     * the new list to the channel model. Messages are loaded before the model update, so the
     * selected index is resolved against the new topicList while the list still shows the old
     * rows.
     */
    public final void refresh(boolean update) {
        topicList = Manager.getVectorFromArray(TopicManager.getTopics());
        topicList.add(0, TopicManager.ID_TOPIC_ALERT_ID);
        topicList = StringUtility.sort(StringUtility.sort(topicList));
        fillMessageList(update);
        topicmodel.changed(topicList);
    }

    /**
     * Collects the selected channel entries in selection order and passes them to Alert.AddMsg
     * with null and 0. An empty selection does nothing.
     */
    private final void addNewMessage() {
        Vector vec = new Vector();

        if (lstNewsChannels.isSelectionEmpty()) {
            return;
        }

        int[] indices = lstNewsChannels.getSelectedIndices();

        for (int i = 0; i < indices.length; i++) {
            vec.addElement(topicList.elementAt(indices[i]));
        }

        Alert.AddMsg(vec, null, 0);
    }

    /**
     * Resolves the selected channel to a NewsChannel: a String entry is looked up through
     * TopicManager.getTopic. Deletion goes through the channel unless it is the alert destination.
     */
    private final void deleteMessages() {
        if (lstChannelMessages.isSelectionEmpty()) {
            return;
        }
        int topicIndex = lstNewsChannels.getSelectedIndex();
        Object o = lstNewsChannels.getModel().getElementAt(topicIndex);
        NewsChannel t;

        if (o instanceof NewsChannel) {
            t = (NewsChannel) o;
        } else {
            t = TopicManager.getTopic((String) o);
        }

        int[] indices = lstChannelMessages.getSelectedIndices();

        // take the selected messages before the list gets reloaded
        Message[] selected = new Message[indices.length];
        for (int i = 0; i < indices.length; i++) {
            selected[i] = (Message) _messages.elementAt(indices[i]);
        }

        try {
            for (int i = 0; i < selected.length; i++) {
                Message m = selected[i];

                // Alert messages exist only in TopicManager, so they are removed there alone.
                // Other channels remove the message on the channel by its id first, then from
                // TopicManager's cache.
                if (t.getDestination().equals(TopicManager.ID_TOPIC_ALERT_ID)) {
                    TopicManager.removeTopicMessage(
                            TopicManager.ID_TOPIC_ALERT_ID, m);
                } else {
                    t.removeMessage(m.getMessageId());
                    TopicManager.removeTopicMessage(t.getDestination(), m);
                }

                // Each deletion reloads _messages and the channel's message list, which is why the
                // loop works from the snapshot array rather than from indices into _messages.
                refreshMsgList(t.getDestination());
                fillMessageList(false);
            }
        } catch (CollaborationException ne) {
            JOptionPane.showMessageDialog(this, ne.getMessage());
        }

        lstChannelMessages.clearSelection();
    }

    /**
     * Opens the first selected message in an InstantMessageBar with mode 6. The size check guards
     * against a selection left over after _messages has been emptied.
     */
    private final void viewMessage() {
        if (lstChannelMessages.isSelectionEmpty() || (_messages.size() == 0)) {
            return;
        }
        int n = lstChannelMessages.getSelectedIndex();
        Message m = (Message) _messages.elementAt(n);
        new InstantMessageBar(m, 6);
    }

    /**
     * Only ever enables Delete, and only if every selected channel passes permission code 16.
     * Callers disable it beforehand.
     */
    private void enableDeleteMessageButton() {
        if (!lstNewsChannels.isSelectionEmpty()
                && canAccessAllInSelection(lstNewsChannels,
                        16)) {
            btnDeleteMsg.setEnabled(true);
        }
    }

    /**
     * Same as enableDeleteMessageButton, but uses permission code 2 and the View button.
     */
    private void enableViewMessageButton() {
        if (!lstNewsChannels.isSelectionEmpty()
                && canAccessAllInSelection(lstNewsChannels,
                        2)) {
            btnViewMsg.setEnabled(true);
        }
    }

    /**
     * Resets both message buttons from the current message selection: off when empty, otherwise
     * subject to the per-channel permission checks.
     */
    private final void messageBoxChange() {
        if (lstChannelMessages.isSelectionEmpty()) {
            btnDeleteMsg.setEnabled(false);
            btnViewMsg.setEnabled(false);
            return;
        }

        enableDeleteMessageButton();
        enableViewMessageButton();
    }

    /**
     * Clears the static open flag and deregisters from ApplicationManager before the frame
     * releases its resources.
     */
    public void dispose() {
        _isTopicManagementOpened = false;
        ApplicationManager.removeActiveObject(this);
        super.dispose();
    }

    public static boolean isTopicManagementOpened() {
        return _isTopicManagementOpened;
    }

    /**
     * Hides the window first, then saves properties to the server, detaches listeners and
     * disposes. The Escape key, the window close box and the "cancel" command all come here.
     */
    public void close() {
        setVisible(false);
        // save all here
        Manager.saveAllPropertiesToServer(true, false);

        btnDeleteMsg.removeActionListener(this);
        btnAddMsg.removeActionListener(this);
        btnViewMsg.removeActionListener(this);
        removeWindowListener(aSymWindow);
        btnAdmin.removeActionListener(this);

        dispose();
    }

    /**
     * Showing the window pushes topicList into the channel model again, so the list is refreshed
     * each time it becomes visible. Hiding does no refresh.
     */
    public void setVisible(boolean b) {
        if (b == true) {
            topicmodel.changed(topicList);
        }

        super.setVisible(b);
    }

    /**
     * List model over _messages that shows each message by subject.
     */
    class MsgListModel extends AbstractListModel {
        public int getSize() {
            return _messages.size();
        }

        /**
         * A null or empty subject is replaced by the bundle's "no_subject" text, so every row has
         * a visible label.
         */
        public Object getElementAt(int index) {
            Message m = (Message) _messages.elementAt(index);
            String subj = ClientMessageFactory.getSubject(m);

            if ((subj == null) || "".equals(subj)) {
                subj = topicManagementBundle.getString("no_subject");
            }

            return subj;
        }

        /**
         * Notifies listeners with the range 0..0 and lstChannelMessages as the source; the list
         * then reads its size and rows from _messages again.
         */
        public void changed() {
            fireContentsChanged(lstChannelMessages, 0, 0);
        }
    }

    /**
     * The four buttons are matched by source identity first. Any other source is matched by its
     * action command: "cancel" closes the window and "help" opens the "topicmanagement" help page.
     */
    public void actionPerformed(ActionEvent event)
    {
        Object object = event.getSource();
        String actionCommand = event.getActionCommand();

        if (object == btnDeleteMsg) {
            btnDelete_actionPerformed(event);
        } else if (object == btnAddMsg) {
            btnAddMsg_actionPerformed(event);
        } else if (object == btnViewMsg) {
            btnView_actionPerformed(event);
        } else if (object == btnAdmin) {
            btnAdmin_actionPerformed(event);
        } else if (actionCommand == "cancel") {
            btnClose_actionPerformed(event);
        } else if (actionCommand == "help") {
            HelpManager.showHelp("topicmanagement");
        }
    }

    void btnClose_actionPerformed(ActionEvent event) {
        close();
    }

    void btnDelete_actionPerformed(ActionEvent event) {
        deleteMessages();
    }

    void btnAddMsg_actionPerformed(ActionEvent event) {
        addNewMessage();
    }

    void btnView_actionPerformed(ActionEvent event) {
        viewMessage();
    }

    /**
     * Routes the window close box to close(), so closing from the title bar also saves and
     * disposes.
     */
    class SymWindow extends WindowAdapter {
        public void windowClosing(WindowEvent event) {
            Object object = event.getSource();
            if (object == TopicManagement.this)
                TopicManagement_windowClosing(event);
        }
    }

    void TopicManagement_windowClosing(WindowEvent event) {
        close();
    }

    /**
     * Requires topic creation rights, then shows the modal AddDestination dialog. setVisible(true)
     * blocks until the dialog is closed.
     */
    protected final void addNewDestination() {
        if (UserAccessControl.canCreateTopic() == false) {
            JOptionPane.showMessageDialog(this, iIM.ID_NO_PRIVILEGE);
            return;
        }

        AddDestination addNewTopicDialog = new AddDestination(_parentFrame,
                0);
        addNewTopicDialog.setModal(true);
        addNewTopicDialog.setVisible(true);

        // Cancelling the dialog or leaving the name empty ends here without creating anything.
        if (addNewTopicDialog.hasOkBeenPressed() == false) {
            return;
        }

        if (addNewTopicDialog.getDestinationName().equals("")) {
            return;
        }

        // The id entered is passed through Manager.getValidDestinationName before being used. If
        // iIM.addTopic reports failure, the model is left untouched.
        String s = Manager.getValidDestinationName(addNewTopicDialog
                .getDestinationId());
        String topicName = addNewTopicDialog.getDestinationName();
        if (iIM.addTopic(s, topicName, addNewTopicDialog.getServer(),
                addNewTopicDialog.getAccess()) == false) {
            return;
        }

        // Only notifies the model; topicList itself is not rebuilt here.
        topicmodel.changed();
    }

    void btnCreateTopic_actionPerformed(ActionEvent event) {
        addNewDestination();
    }

    /**
     * For an admin, a non-empty list is enough. Otherwise each entry is looked up as a topic id,
     * and the first one carrying the permission returns true. An empty list returns false.
     */
    boolean havePermissionOnAtLeastOneTopic(int permission) {
        Vector list = (Vector) topicList.clone();

        if (list.size() > 0 && UserAccessControl.isAdmin()) {
            return true;
        }

        for (int n = 0; n < list.size(); n++) {
            String id = (String) list.elementAt(n);
            NewsChannel t = TopicManager.getTopic(id);

            if (UserAccessControl.hasPrivilege(t, permission)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns false when nothing is selected and true for an admin. Otherwise every selected
     * NewsChannel must hold the permission; other entries such as the alert id String are not
     * checked. For example, a non-admin selecting only the alert row gets true.
     */
    boolean canAccessAllInSelection(JList theList, int permission) {
        boolean ok = true;

        int[] ind = theList.getSelectedIndices();
        if (ind.length <= 0) {
            return false;
        }

        if (UserAccessControl.isAdmin()) {
            Manager.Out(" User is admin");
            return true;
        }

        Vector list = (Vector) topicList.clone();

        for (int n = 0; n < ind.length; n++) {
            Object o = list.elementAt(ind[n]);

            if ((o instanceof NewsChannel)
                    && !UserAccessControl.hasPrivilege((NewsChannel) o,
                            permission)) {
                ok = false;
            }
        }

        return ok;
    }

    /**
     * Asks once for confirmation, then checks permission 16 separately for each selected entry.
     * Entries that fail show a message each while the others are still deleted, and the model is
     * notified whether or not anything was removed.
     */
    void btnDeleteTopic_actionPerformed(ActionEvent event) {
        int[] ind = lstNewsChannels.getSelectedIndices();
        if (ind.length <= 0) {
            JOptionPane.showMessageDialog(this, ID_SELECT_TOPIC_FIRST);
            return;
        }

        Vector list = (Vector) topicList.clone();
        String id;
        NewsChannel t;

        int tmp = JOptionPane.showConfirmDialog(_parentFrame, ID_SURE_DELETE,
                topicManagementBundle.getString("Delete_topic"),
                JOptionPane.YES_NO_OPTION);
        if (tmp == JOptionPane.YES_OPTION) {
            for (int n = 0; n < ind.length; n++) {
                id = (String) list.elementAt(ind[n]);
                t = TopicManager.getTopic(id);

                if (UserAccessControl.hasPrivilege(t,
                        16)) {
                    iIM.deleteTopic(t);
                } else {
                    String msg = topicManagementBundle.getString("You_do_not_have_the_privilege_to_delete");
                    JOptionPane.showMessageDialog(this, msg);
                }
            }
        }
        topicmodel.changed();
    }

    /**
     * Opens destination administration with the parent frame and 0.
     */
    void btnAdmin_actionPerformed(ActionEvent event) {
        iIM.openDestinationAdmin(_parentFrame,
                0);
    }

    /**
     * Forwards mouse moves that come from this frame to TopicManagement_mouseMoved, which does
     * nothing.
     */
    class SymMouseMotion extends java.awt.event.MouseMotionAdapter {
        public void mouseMoved(java.awt.event.MouseEvent event) {
            Object object = event.getSource();
            if (object == TopicManagement.this)
                TopicManagement_mouseMoved(event);
        }
    }

    void TopicManagement_mouseMoved(java.awt.event.MouseEvent event) {
    }

    /**
     * JFrame calls createRootPane while it is being constructed, so the Escape binding exists
     * before initComponents runs. WHEN_IN_FOCUSED_WINDOW makes Escape close the window whichever
     * child has focus.
     */
    protected JRootPane createRootPane() {
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                close();
            }
        };
        JRootPane rootPane = new JRootPane();
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        rootPane.registerKeyboardAction(actionListener, stroke,
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
    }
}
