/*
 * Shows the questions waiting in a moderated room as a table and lets the moderator accept or
 * reject them. addQuestion stores each incoming message as a five-slot Vector in _msgQueue, and
 * the inner table model reads that queue directly, so the table and the button handlers share one
 * list. Selecting rows enables Accept and Reject and renders the first selected question's HTML in
 * the lower pane. Accept (only while connected) and Reject send each selected message to the
 * room's conference with different codes, remove those rows from the queue and refresh the table.
 */
package com.meltatra.im.client.swing.chat.bean;

import com.meltatra.im.client.Sound;
import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.swing.Chat;
import com.meltatra.im.client.swing.Client;
import com.meltatra.im.client.util.ClientMessageFactory;
import com.meltatra.im.client.util.EditorUtility;
import com.meltatra.im.client.util.IMHTMLEditorKit;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.iIMUtility;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Message;
import com.sun.im.service.MessagePart;
import com.sun.im.service.util.HTMLConverter;
import com.sun.im.service.util.PlatformUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Panel listing the questions of a moderated room, to be accepted or rejected
 */

public class RoomModeratedBean extends javax.swing.JPanel implements
        ActionListener, RoomViewBean {
    /**
     * Label bundle shared with Chat; every button and column title below is looked up here.
     */
    static SafeResourceBundle chatPanelBundle = Chat.chatPanelBundle;

    static SafeResourceBundle brandBundle = null;

    static {
        // Any exception while loading the bundle is swallowed, so brandBundle stays null in that
        // case.
        try {
            brandBundle = new SafeResourceBundle("com.sun.im.desktop.brand.brand"
                    , "com.sun.im.desktop.default.brand.brand");
        } catch (Exception ex) {
        }
    }


    /**
     * Only this many characters of a question's plain text are kept for the table; a 250-character
     * question keeps its first 100, a 40-character one is kept whole.
     */
    final static int MSG_RAWTEXT_MAX_SIZE = 100; // max stored length of raw
    // text

    JFrame _parentFrame;

    private QuestionsTableModel tblModel;
    private HTMLConverter _htmlConverter;
    /**
     * One Vector per pending question, in arrival order; row i of the table is element i of this
     * queue.
     */
    private Vector _msgQueue;
    /**
     * Slot positions inside each per-question Vector; addQuestion fills them in this ascending
     * order and the model and handlers read them by these indices.
     */
    private final static int MSG_DATE = 0;
    private final static int MSG_SENDER = 1;
    private final static int MSG_BODY = 2;
    private final static int MSG_RAWTEXT = 3;
    private final static int MSG = 4;
    /**
     * Supplies the conference that moderated messages are sent to and displays status text.
     */
    RoomView roomView;

    JSplitPane topSplitPane;

    /**
     * The component fields declared at the bottom are initialized before this body runs, which is
     * why initComponents can use them; initTable must follow so the table exists with its columns
     * before the model is set.
     */
    public RoomModeratedBean(RoomView view, JFrame parent_frame) {
        _parentFrame = parent_frame;
        roomView = view;
        _msgQueue = new Vector();
        _htmlConverter = new HTMLConverter();

        initComponents();

        initTable();
    }

    /**
     * Builds a vertical split with the question table on top and the detail pane plus the button
     * row below.
     */
    private void initComponents() {


        setLayout(new java.awt.BorderLayout(0, 0));

        topSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                pnlQuestions, pnlBot);
        // The upper table gets 70% of any extra height when the split is resized.
        topSplitPane.setResizeWeight(0.7);
        add("Center",   topSplitPane);
        pnlQuestions.setLayout(new java.awt.GridLayout(1, 0, 0, 0));

        scrollQuestions.setViewportView(tblQuestions);

        pnlQuestions.add(scrollQuestions);

        pnlBot.setLayout(new java.awt.BorderLayout());

        scrollDetail.setViewportView(txtMessage);

        pnlBot.add("Center", scrollDetail);

        // The content type is set before the custom kit is installed, so the pane ends up using
        // IMHTMLEditorKit.
        txtMessage.setContentType("text/html");
        txtMessage.setEditorKit(new IMHTMLEditorKit());
              txtMessage.setEditable(false);
        // Only in debug mode, Alt+S on the detail pane opens a viewer with its HTML source.
        if(Manager.debugEnabled()){
            txtMessage.addKeyListener (new java.awt.event.KeyAdapter () {
                public void keyPressed(KeyEvent event) {
                    Object object = event .getSource ();
                    int keyCode = event.getKeyCode();
                    if (event.isAltDown() && keyCode == KeyEvent.VK_S) {
                        EditorUtility.viewSource(
                                  EditorUtility.getHtmlDocumentText(txtMessage),
                                 "Message details HTML source");


                    }

                }
            });

        }


        pnlTblBtns.setLayout(new java.awt.FlowLayout());
        pnlTblBtns.add(btnAccept);
        pnlTblBtns.add(btnReject);
        pnlTblBtns.add(btnHelpMod);
        btnAccept.setText(chatPanelBundle.getString("ChatPanel_accept"));
        // Both action buttons start disabled; the selection listener in initTable enables them
        // only while at least one row is selected.
        btnAccept.setEnabled(false);
        btnReject.setText(chatPanelBundle.getString("ChatPanel_reject"));
        btnReject.setEnabled(false);
        btnHelpMod.setText(chatPanelBundle.getString("ChatPanel_helpmod"));


        pnlBot.add("South", pnlTblBtns);


        btnAccept.addActionListener(this);
        btnReject.addActionListener(this);
        btnHelpMod.addActionListener(this);

    }

    /**
     * Replaces the placeholder model of the JTable(5, 1) with one backed by _msgQueue.
     */
    private void initTable() {
        tblModel = new QuestionsTableModel();

        tblQuestions.setModel(tblModel);

        tblQuestions.setCellSelectionEnabled(false);
        tblQuestions.setRowSelectionAllowed(true);
        tblQuestions.getTableHeader().setReorderingAllowed(false);

        tblQuestions.sizeColumnsToFit(2);

        // Several non-contiguous rows can be selected, so the handlers may act on many questions
        // in one click.
        tblQuestions.setSelectionMode(javax.swing.ListSelectionModel
                .MULTIPLE_INTERVAL_SELECTION);
        tblQuestions.setRowHeight(20);
        // Column indices 0, 1 and 2 here must match the cases in QuestionsTableModel.getValueAt
        // (sender, text, date).
        iIMUtility.setColumn(tblQuestions, 0, true
                            , 75
                            , chatPanelBundle.getString("ChatPanel_question_from"));
        iIMUtility.setColumn(tblQuestions, 1, true
                            , 475
                            , chatPanelBundle.getString("ChatPanel_questions"));
        iIMUtility.setColumn(tblQuestions, 2, true
                            , 50
                            , chatPanelBundle.getString("ChatPanel_question_date"));

        //Ask to be notified of selection changes.
        ListSelectionModel rowSM = tblQuestions.getSelectionModel();

        rowSM.addListSelectionListener(new ListSelectionListener() {
            int maxRow, minRow;

            public void valueChanged(ListSelectionEvent evt) {
                // Intermediate events during a drag are skipped; only the final selection is
                // handled.
                if (evt.getValueIsAdjusting()) return;

                // The detail pane is cleared first; on JDK 1.3 and 1.4 it gets a fresh document
                // instead of setText("").
                if (PlatformUtil.isJDK1_3() || PlatformUtil.isJDK1_4()  ) {
                    txtMessage.setDocument(txtMessage.getEditorKit()
                            .createDefaultDocument());
                } else {
                    txtMessage.setText("");
                }

                ListSelectionModel lsm = (ListSelectionModel)evt.getSource();

                if (lsm.isSelectionEmpty() == true) {
                    btnAccept.setEnabled(false);
                    btnReject.setEnabled(false);
                } else {
                    btnAccept.setEnabled(true);
                    btnReject.setEnabled(true);
                    // The lowest selected index is the question displayed, whatever else is
                    // selected.
                    minRow = lsm.getMinSelectionIndex();
                    maxRow = lsm.getMaxSelectionIndex();

                    // only the first selected message is shown
                    HTMLDocument doc = (HTMLDocument)txtMessage.getDocument();

                    StringBuffer html = new StringBuffer();


                    // The stored HTML body is wrapped in a paragraph and inserted at offset 0 of
                    // the just-emptied document.
                    html.append("<" + HTML.Tag.P + ">");

                    html.append( (String)((Vector)_msgQueue.get(minRow))
                                .get(MSG_BODY));
                    html.append("</" + HTML.Tag.P + ">");


                    try {

                            HTMLEditorKit htmlEditorKit = (HTMLEditorKit)
                    txtMessage.getEditorKit();
                            htmlEditorKit.insertHTML(doc, 0, html.toString()
                                                          , 0
                                                          , 0
                                                              , null);
                    } catch (Exception e) {
                        // A failed insertion is only logged, leaving the detail pane empty while
                        // the buttons stay enabled.
                        System.out.println("RoomModeratedBean - " +
                                "Table list selection listener, " +
                                "could not display message: " + e);
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
    *Returns the number of questions waiting for moderation.
    */
    public int getMessageQueueSize(){
        return _msgQueue.size();
      }
    /**
     * Only the first message part is used: its HTML feeds the detail pane and its plain text the
     * table. On CollaborationException the question is printed as an error and never queued.
     */
    public void addQuestion(CollaborationPrincipal user, Message message) {
        try {
                MessagePart[] parts = message.getParts();

                // html content
                String body = ClientMessageFactory.getHTMLContent(parts[0]);
                Vector vMessage = new Vector();
                /*
                 * the next few pieces have to be in order
                 */
                vMessage.add(MSG_DATE, iIMUtility.getTimeStampReg());
                vMessage.add(MSG_SENDER, user.getDisplayName() );
                vMessage.add(MSG_BODY, body);
                String rawText = parts[0].getContent();
                // Cuts the plain text to at most MSG_RAWTEXT_MAX_SIZE characters, per the example
                // on that constant.
                vMessage.add(MSG_RAWTEXT, rawText.substring(0
                                , Math.min(rawText.length()
                                , MSG_RAWTEXT_MAX_SIZE)));
                vMessage.add(MSG, message);
                _msgQueue.addElement(vMessage);
                // A whole-table change event is fired so the new row and its values are picked up.
                tblModel.fireTableDataChanged();

        } catch (CollaborationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends every selected question to the conference with code 36 and removes it from the queue,
     * but does nothing while disconnected.
     */
    private void handleAccept(){
        // send the selected messages as accepted and drop them from the queue

        int[] selectedRows = tblQuestions.getSelectedRows();
        // When disconnected, a notice is shown in the room, Client.RELOGIN_ATTEMPTS is set to 1000
        // and the method returns before sending anything, so the queue and selection are left as
        // they were.
        if (Manager.isConnected() == false ) {

            String msg = chatPanelBundle.getString("Your_Connection_was_" +
                    "lost_to_the_server");
            roomView.displayMessage(msg);


            Client client = iIM._client;
            Client.RELOGIN_ATTEMPTS = 1000;
            return;
        }
        // getSelectedRows lists indices in ascending order, and each removal shifts later rows up
        // by one; with rows 1, 3 and 4 selected the removals hit indices 1, 3-1=2 and 4-2=2, which
        // are the original rows 1, 3 and 4.
        int alreadyRemoved = 0;
        for (int i = 0; i < selectedRows.length; i++) {
            int rowToRemove =  selectedRows[i] - alreadyRemoved;
            Message m = (Message)((Vector)_msgQueue.get(rowToRemove)).get(MSG);

            ClientMessageFactory.sendModeratedConferenceMsg(m
                , roomView.getConference()
                , 36, null);
            ((Vector)_msgQueue.get(rowToRemove)).removeAllElements();
            _msgQueue.removeElementAt(rowToRemove);
            alreadyRemoved ++;
        }
        // The sound plays once after the loop, however many rows were accepted.
        Sound.play(3);
        tblModel.fireTableDataChanged();



    }
    /**
     * Same removal loop as handleAccept, but sends code 40, has no connection check and plays no
     * sound.
     */
    private void handleReject(){
        // send the selected messages as rejected and drop them from the queue


        int[] selectedRows = tblQuestions.getSelectedRows();
        int alreadyRemoved = 0;
        for (int i = 0; i < selectedRows.length; i++) {
            int rowToRemove =  selectedRows[i] - alreadyRemoved;
            Message m = (Message)((Vector)_msgQueue.get(rowToRemove)).get(MSG);

            ClientMessageFactory.sendModeratedConferenceMsg(m
                , roomView.getConference()
                , 40, null);
            ((Vector)_msgQueue.get(rowToRemove)).removeAllElements();
            _msgQueue.removeElementAt(rowToRemove);
            alreadyRemoved ++;
        }
        tblModel.fireTableDataChanged();




    }

    /**
     * Reads _msgQueue live, so the table stays in step only when callers fire a change event after
     * editing the queue. Column order (sender, text, date) differs from the slot order in each
     * Vector.
     */
    private class QuestionsTableModel extends AbstractTableModel {

        public final int getRowCount() {
            return _msgQueue.size();
        }

        public final int getColumnCount() {
            return 3;
        }

        public final boolean isCellEditable(int row, int col) {
            return false;
        }

        public final Object getValueAt(int row, int col) {
            Object value = null;
            Vector vMessage = (Vector)_msgQueue.get(row);

            // Only guards against a null element stored in the queue.
            if (vMessage == null)
                return null;

            switch (col) {
                case 0: value = (String)vMessage.get(MSG_SENDER);
                         break;
                case 1: value = (String)vMessage.get(MSG_RAWTEXT);
                         break;
                case 2: value = (String)vMessage.get(MSG_DATE);
            }
            return value;
        }
    }

    /**
     * These initializers run before the constructor body, so initComponents finds all components
     * already created.
     */
    JTable tblQuestions = new JTable(5, 1);
    javax.swing.JScrollPane scrollQuestions = new javax.swing.JScrollPane();
    javax.swing.JPanel pnlQuestions = new javax.swing.JPanel();

    javax.swing.JPanel pnlTblBtns = new javax.swing.JPanel();
    javax.swing.JButton btnAccept = new javax.swing.JButton();
    javax.swing.JButton btnReject = new javax.swing.JButton();
    javax.swing.JButton btnHelpMod = new javax.swing.JButton();

    javax.swing.JPanel pnlBot = new javax.swing.JPanel();

    javax.swing.JScrollPane scrollDetail = new javax.swing.JScrollPane();
    javax.swing.JTextPane txtMessage = new javax.swing.JTextPane();

    /**
     * Dispatches by comparing the event source with each button.
     */
    public void actionPerformed(ActionEvent event) {
        Object object = event.getSource();
        if (object ==  btnAccept) {
            handleAccept();
        } else if (object ==  this.btnReject) {
            handleReject();
        } else if (object ==  this.btnHelpMod) {
            HelpManager.showHelp("modchat");
        }
    }

    /**
     * Prints the detail pane under the parent frame's title, so _parentFrame must not be null
     * here.
     */
    public void print() {

        iIMUtility.printDoc(_parentFrame
                                 , _parentFrame.getTitle()
                                 , this.txtMessage);
    }

    /**
     * Unlike the debug Alt+S viewer, this opens the source viewer with an empty title.
     */
    public void viewSource() {
        EditorUtility.viewSource(
                              EditorUtility.getHtmlDocumentText(this.txtMessage)
                             ,"");
    }
}
