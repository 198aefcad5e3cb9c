/*
 * Displays one received message in its own frame and offers reply, forward, save, print,
 * add-contact and help actions on it. The constructor stores the message and its integer type. It
 * then builds sender and subject labels, a MessagePanel holding a read-only HTML editor pane and,
 * when present and allowed, an attachment panel, before setting the title. The type steers
 * behaviour throughout: types 1 and 9 get a blinking time-stamped alert title, type 6 is never
 * raised on top or replied to, and type 9 loses reply and add-contact. Menu clicks return through
 * actionPerformed, and dispose marks the message read before tearing listeners and references
 * down.
 */
package com.meltatra.im.client.swing;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.UserAccessControl;
import com.meltatra.im.client.manager.UserCache;
import com.meltatra.im.client.swing.dialogs.AddContact;
import com.meltatra.im.client.util.ClientMessageFactory;
import com.meltatra.im.client.util.EditorUtility;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.SmartJPopupMenu;
import com.meltatra.im.client.util.StickyFileChooser;
import com.meltatra.im.client.util.SwingUtils;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.meltatra.im.client.util.iIMUtility;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Message;
import com.sun.im.service.util.FileUtility;
import com.sun.im.service.util.StringUtility;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * Window that shows a single received message.
 */
public final class InstantMessageBar extends iIMFrame {

    /**
     * Shared by every instance; supplies the titles, menu labels, mnemonics and header templates
     * used by this frame.
     */
    static SafeResourceBundle
    instantMessageBarBundle = new SafeResourceBundle(
            "com.meltatra.im.client.swing.swing");

    static SafeResourceBundle communicatorBundle = new SafeResourceBundle(
            "com.meltatra.im.client.swing.communicator.communicator");

    // components

    private JMenuItem miClose, miForward, miReply, miAddContact, miSaveAs,
            miPrint, miHelp;

    private JMenu mFile, mTools, mHelp;

    private JMenuBar menuBar;

    private SmartJPopupMenu popup;

    /**
     * Read by every action and by markRead, and set to null in dispose, so nothing that uses it
     * may run after disposal.
     */
    private Message _message;

    private JLabel lblFrom, lblSubject;

    private AttachmentPanel attachments;

    private JEditorPane txtMessage;

    private boolean ALLOWNEWPOSITION = true;

    /**
     * Holds -1 only until the constructor assigns the caller's type; the values 1, 6 and 9 select
     * the title, on-top, reply, menu and marking behaviour.
     */
    private int TYPE = -1;

    private MessagePanel scroller;

    /**
     * Guards markRead so status 7 is sent at most once, even though markRead runs on every window
     * activation and again in dispose.
     */
    private boolean messageRead = false;

    /**
     * Instant Message Bar Constructor
     * 
     * @param m
     *                     message recieved
     * @param type
     *                     message type
     */
    public InstantMessageBar(Message m, int type) {
        super();
        Manager.Out("DEBUG: InstantMessageBar.<init>: Starting");
        // Both fields must be set before initComponents and initTitle, which read them.
        _message = m;
        TYPE = type;

        String title = instantMessageBarBundle
                .getString("InstantMessageBar_title");
        setTitle(title);
        this.getAccessibleContext().setAccessibleDescription(title);

        this.getContentPane().setLayout(new GridBagLayout());
        // The frame stays hidden while components and menus are built and is shown before
        // initTitle, so for alert types blinking starts on a visible window.
        setVisible(false);
        
        initComponents();
        setVisible(true);
        initTitle();
        Manager.Out("DEBUG: InstantMessageBar.<init>: Terminating");
    }

    /**
     * The following method sets the OnTop functionality of the message bar
     * 
     * @param e
     *                     event from the operating system.
     */
    public final void windowOpened(WindowEvent e) {
        // The window is raised above others only when alerts are not minimized, alert-on-top is
        // enabled in the user's properties, and the type is not 6; otherwise it opens normally.
        if (!iIMPropsUtil.getMinimizeAlerts(CurrentUserManager
                .getCurrentUserProperties())) {
        	
            if (iIMPropsUtil.getAlertOnTopStatus(CurrentUserManager
                    .getCurrentUserProperties())) {
                if (TYPE != 6)
                    setOnTop(true);
            }
        }
    }

    public final void windowClosing(WindowEvent event) {
        // Closing the window takes the same dispose path as the Close menu item, so the message is
        // still marked and listeners removed.
        dispose();
    }

    /**
     * Sets the window title; message types 1 and 9 get a time-stamped
     * alert title and a blinking frame.
     */
    private final void initTitle() {
        // Example: TYPE 6 gets the fixed bundle title; TYPE 1 or 9 takes the else branch, where
        // the window is sent back, titled with the alert template whose __MACRO__ marker is filled
        // with the current time stamp, and set blinking.
        if (TYPE != 1 && TYPE != 9) {
            StringBuffer buf = new StringBuffer(instantMessageBarBundle
                    .getString("InstantMessageBar_StringBuffer_buf___new_StringBuffer"));

            setTitle(buf.toString());

            this.getAccessibleContext().setAccessibleDescription(buf.toString());
        }

        else {
            toBack();
            String title = StringUtility
                    .substitute(
                            instantMessageBarBundle
                                    .getString("InstantMessageBar_Alert"),
                            "__MACRO__", iIMUtility.getTimeStamp());
            setTitle(title);
            this.getAccessibleContext().setAccessibleDescription(title);
            startBlinkThread();
        }
    }

    /**
     * sends reply to the originator of the message
     */
    private final void sendReply() {
    	
    	// Type 6 messages cannot be replied to; for the others the originator address is resolved
    	// to a principal through UserCache and a chat is started with that single participant.
    	if (TYPE == 6)
            return;
    	
        // create new instant message window
        CollaborationPrincipal tmp[] = new CollaborationPrincipal[1];

        String addr = _message.getOriginator();

        tmp[0] = UserCache.getPrincipal(addr);
        iIM.startNewChat(tmp);
    }

    private final void initComponents() {


        txtMessage = new JEditorPane();
        lblFrom = new JLabel();
        lblSubject = new JLabel();
        attachments = new AttachmentPanel(this);

        // menu items


        miClose = SwingUtils.menuItem(this, instantMessageBarBundle,
                "InstantMessageBar_miClose___new_JMenuItem",
                "InstantMessageBar_miClose___new_JMenuItem_M", null);
        miForward = SwingUtils.menuItem(this, instantMessageBarBundle,
                "InstantMessageBar_miForward___new_JMenuItem",
                "InstantMessageBar_miForward___new_JMenuItem_M", null);


        // Created with null where the other items pass this frame; createMenuBar attaches this
        // frame as its action listener only when chat is allowed and TYPE is not 9.
        miReply = SwingUtils.menuItem(null, instantMessageBarBundle,
                "InstantMessageBar_miReply___new_JMenuItem",
                "InstantMessageBar_miReply___new_JMenuItem_M", null);



        miAddContact = SwingUtils.menuItem(this, instantMessageBarBundle,
                "InstantMessageBar_miAddContact_text",
                "InstantMessageBar_miAddContact_text_M", null);
        miSaveAs = SwingUtils.menuItem(this, instantMessageBarBundle,
                "InstantMessageBar_miSave___new_JMenuItem",
                "InstantMessageBar_miSave___new_JMenuItem_M", null);
        miPrint = SwingUtils.menuItem(this, instantMessageBarBundle,
                "InstantMessageBar_miPrint___new_JMenuItem",
                "InstantMessageBar_miPrint___new_JMenuItem_M", null);
        miHelp = SwingUtils.menuItem(this, instantMessageBarBundle,
                "InstantMessageBar_miHelp___new_JMenuItem",
                "InstantMessageBar_miHelp___new_JMenuItem_M", null);

        // Each bar opens at the alert position stored in the current user's properties.
        setLocation(iIMPropsUtil.getAlertWindowPoint(CurrentUserManager
                .getCurrentUserProperties()));
        // The HTML content type is set before MessagePanel.displayMessage inserts the message body
        // into this pane.
        txtMessage.setContentType("text/html");
        txtMessage.setEditable(false);

        // A message without an originator shows an empty sender name instead of being looked up in
        // UserCache.
        String from = _message.getOriginator() == null ? "" : UserCache
                .getDisplayName(_message.getOriginator());

        lblFrom
                .setText(StringUtility
                        .substitute(
                                instantMessageBarBundle
                                        .getString("fromHeader_"),
                                "__MACRO__", from));
        // Grid rows: 0 is the sender, 1 the subject, 2 the scroller, the only row with weights 1.0
        // and so the one that takes extra space, and 3 the optional attachment panel.
        getContentPane().add(
                lblFrom,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                        new Insets(2, 5, 0, 5), 0, 0));

        lblSubject.setText(StringUtility
                .substitute(instantMessageBarBundle
                        .getString("subjectHeader_"), "__MACRO__",
                        ClientMessageFactory.getSubject(_message)));
        getContentPane().add(
                lblSubject,
                new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                        new Insets(0, 5, 2, 5), 0, 0));


        // currentMsg and the parent frame are static in MessagePanel, so setting them here
        // replaces the values seen by every other MessagePanel; displayMessage also sets
        // currentMsg itself.
        this.scroller = new MessagePanel(MessagePanel.VERTICAL_SCROLLBAR_AS_NEEDED,
				MessagePanel.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		this.scroller.setView(txtMessage);
		this.scroller.setOpaque(true);

            // set the current message on the scroller
            this.scroller.currentMsg = _message;
        

            // set the parent
            this.scroller.setParent(this);

            // set the message content on the scroller
            this.scroller.displayMessage(txtMessage, _message, 
                                         TYPE != 6);

            this.getContentPane().add(
					this.scroller,
					new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
							GridBagConstraints.CENTER, GridBagConstraints.BOTH,
							new Insets(2, 2, 2, 2), 0, 0));

        // The attachment panel is filled from the message first, then added as row 3 only if
        // attachments exist and Manager.ALLOW_ATTACHMENTS is set; that case uses a 510 by 270
        // frame, every other case 530 by 200.
        attachments.updateAttachmentPanelForMessage(_message);

        // If the message contains an attachment
        if (attachments.attachmentsPresent()) {
            if (Manager.ALLOW_ATTACHMENTS) {

                getContentPane().add(
                        attachments.getAttachmentPanel(),
                        new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                                GridBagConstraints.SOUTH,
                                GridBagConstraints.BOTH, new Insets(2, 2,
                                        2, 2), 0, 0));
                setSize(new Dimension(510, 270));
            } else {
                setSize(new Dimension(530, 200));
            }
        } else {
            setSize(new Dimension(530, 200));
        }
        // Menus are built last because createMenuBar reads TYPE and the menu item fields created
        // above.
        createMenuBar();
        toFront(true);

        // Every type except 9 is passed to markMessage with status 1 as soon as it is displayed;
        // status 7 comes later from markRead.
        if (TYPE != 9)
            ClientMessageFactory.markMessage(_message, 1);
    }

    private final void createMenuBar() {

        // Each mnemonic is the first character of its bundle string, so that string must not be
        // empty.
        mFile = new JMenu(instantMessageBarBundle.getString("menuTitle_File"));
        mFile
                .setMnemonic(instantMessageBarBundle.getString(
                        "menuTitle_File_M").charAt(0));

        mTools = new JMenu(instantMessageBarBundle
                .getString("menuTitle_Tools"));
        mTools.setMnemonic(instantMessageBarBundle
                .getString("menuTitle_Tools_M").charAt(0));

        mHelp = new JMenu(instantMessageBarBundle.getString("menuTitle_Help"));
        mHelp
                .setMnemonic(instantMessageBarBundle
                        .getString("menuTitle_Help_M").charAt(0));

        mFile.add(miSaveAs);
        mFile.add(miPrint);
        mFile.addSeparator();
        mFile.add(miClose);
        
        // Reply needs chat enabled and TYPE not 9, forward needs alerts enabled, and add-contact
        // needs contact management and TYPE not 9; an item that fails its test is disabled and
        // left out of the Tools menu.
        if (Manager.ALLOW_CHAT && TYPE != 9) {
            mTools.add(miReply);
            miReply.addActionListener(this);
            miReply.setVisible(true);
        } else
            miReply.setEnabled(false);

        if (Manager.ALLOW_SEND_ALERTS)
            mTools.add(miForward);
        else
            miForward.setEnabled(false);

        if (Manager.ALLOW_CONTACT_MANAGEMENT && TYPE != 9) {
            mTools.addSeparator();
            mTools.add(miAddContact);
        } else
            miAddContact.setEnabled(false);

        mHelp.add(miHelp);

        menuBar = new JMenuBar();

        menuBar.add(mFile);
        menuBar.add(mTools);
        menuBar.add(mHelp);

        setJMenuBar(menuBar);
    }

    private final void forwardMsg() {
        Manager.Out("  DEBUG IMBAR: forwardMsg()");
        // Without the alert privilege a dialog shows the no-privilege text and nothing is
        // forwarded; otherwise this bar goes behind other windows and the message is handed to
        // iIM.AddMsg.
        if (!UserAccessControl.canSendAlerts()) {
            JOptionPane.showMessageDialog(this,
                    iIM.ID_NO_PRIVILEGE);
            return;
        }
        toBack();
        iIM.AddMsg(_message);
    }

    private final void removeMenu() {

        // Removes this frame as action listener from each menu item; reply and forward are skipped
        // when their feature flag is off.
        miSaveAs.removeActionListener(this);
        if (Manager.ALLOW_CHAT)
            miReply.removeActionListener(this);

        miClose.removeActionListener(this);
        if (Manager.ALLOW_SEND_ALERTS)
            miForward.removeActionListener(this);
        miAddContact.removeActionListener(this);
        miPrint.removeActionListener(this);
        miHelp.removeActionListener(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.Component#setVisible(boolean)
     */
    public void setVisible(boolean b) {
        super.setVisible(b);
    }

    private final void removeListeners() {
        removeMenu();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.Window#dispose()
     */
    public final void dispose() {
        // markRead runs first because it needs _message and TYPE; listeners and attachments are
        // released before the fields are nulled and the frame is disposed.
        markRead();
        removeListeners();
        attachments.dispose();
        this.setVisible(false);

        txtMessage = null;
        scroller = null;
        removeAll();
        _message = null;
        super.dispose();
    }

    private final void markRead() {
        // Each call drops on-top and stops blinking, but only types other than 6 and 9 get status
        // 7, and only on the first call.
        setOnTop(false);
        setFrameBlinking(false);
        if (TYPE != 6 && TYPE != 9) {
            // mark the message only once
            if (!messageRead) {
                ClientMessageFactory.markMessage(_message, 7);
                messageRead = true;
            }
        }
    }

    private final void showProperties() {
        Manager.Out("   DEBUG IMBAR: show props");
        iIMUtility.showMessageProperties(_message);
    }

    private final void saveMessage() {
        // The subject header suggests the file name with an .html extension, and cancelling the
        // chooser returns null so nothing is written; otherwise the editor's HTML text is saved
        // through Manager.worker.
        File f = StickyFileChooser.chooseSaveFile(this, _message
                .getHeader("subject"), ".html", instantMessageBarBundle
                .getString("HTML_Files"));
        if (f == null) {
            return;
        }
        FileUtility.save(f, EditorUtility.getHtmlDocumentText(txtMessage),
                Manager.worker);
    }

    private final void viewSource() {
        // Shows the editor's current HTML text in a source viewer titled from the Source bundle
        // string.
        EditorUtility.viewSource(EditorUtility
                .getHtmlDocumentText(txtMessage), instantMessageBarBundle
                .getString("Source"));
    }

    public final void actionPerformed(ActionEvent event) {
        // Any menu action first drops the on-top state; the source item is then matched by
        // identity, and an unmatched source does nothing more.
        setOnTop(false);
        Object o = event.getSource();
        if (o == miReply) {
            sendReply();
        } else if (o == miSaveAs) {
            saveMessage();
        } else if (o == miClose) {
            dispose();
        } else if (o == miForward) {
            forwardMsg();
        } else if (o == miAddContact) {
            addSenderToContactList();
        } else if (o == miPrint) {
            iIMUtility.printDoc(this,_message
                    .getHeader("subject"), txtMessage);
        } else if (o == miHelp) {
            HelpManager.showHelp("receivealert");
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.WindowListener#windowActivated(java.awt.event.WindowEvent)
     */
    public void windowActivated(WindowEvent e) {
        // Every activation, the first included, calls markRead, so focusing the window ends
        // blinking and on-top state.
        super.windowActivated(e);
        markRead();
    }

    private void addSenderToContactList() {

        // The sender's principal is wrapped in a one-element array and then a Vector for the
        // AddContact dialog, which is modal and so blocks here until it closes.
        CollaborationPrincipal [] users =
        {UserCache.getPrincipal(_message.getOriginator())};

        Vector uv = Manager
           .getVectorFromArray(users);
    	
        AddContact addContactDialog = new AddContact(this,uv,false);

        addContactDialog.setModal(true);
        addContactDialog.setVisible(true);
    }

}
