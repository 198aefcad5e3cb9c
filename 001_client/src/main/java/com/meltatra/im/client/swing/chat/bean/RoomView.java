/*
 * Swing panel for one chat or conference room: the constructor joins the Conference and lays out a
 * message view above an editor, beside a participant list. It also acts as that conference's
 * listener. Server callbacks (onEvent, onMessageAdded, onModeratedMessageAdded) are reposted to
 * the Swing event thread. There, participant, typing and moderation events update the user list,
 * the compose area and the moderation state, and chat messages are rendered, or queued until
 * init() has run. Editor and message-view events drive sending, invites and menu state, while
 * registered RoomViewUIListeners receive blink, new-chat, alert, exit, attachment and title-update
 * events. roomStarted() checks privileges to decide whether the user may speak directly, post
 * through moderation, or only read.
 */
package com.meltatra.im.client.swing.chat.bean;

import com.meltatra.im.client.Sound;
import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.MBeanManager;
import com.meltatra.im.client.manager.MBeanRecord;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.RoomManager;
import com.meltatra.im.client.manager.ServerGroupManager;
import com.meltatra.im.client.manager.UserAccessControl;
import com.meltatra.im.client.manager.UserCache;
import com.meltatra.im.client.manager.UserStatusManager;
import com.meltatra.im.client.swing.Chat;
import com.meltatra.im.client.swing.dialogs.AddContact;
import com.meltatra.im.client.swing.dialogs.InviteUsers;
import com.meltatra.im.client.util.AutoOrientationJPanel;
import com.meltatra.im.client.util.ClientMessageFactory;
import com.meltatra.im.client.util.Orientation;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.SmartJPopupMenu;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.im.desktop.MessengerAppContext;
import com.sun.im.desktop.MessengerBeanFactory;
import com.sun.im.desktop.MessengerConferenceContainer;
import com.sun.im.desktop.MessengerConferenceListener;
import com.sun.im.desktop.MessengerEventListener;
import com.sun.im.desktop.MessengerItemListener;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationGroup;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceEventHelper;
import com.sun.im.service.ConferenceEventTuple;
import com.sun.im.service.ConferenceListener;
import com.sun.im.service.InviteMessageStatusListener;
import com.sun.im.service.Message;
import com.sun.im.service.MessagePart;
import com.sun.im.service.util.StringUtility;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * Chat room panel holding the message view, the editor and the participant list.
 */
public class RoomView extends AutoOrientationJPanel
        implements ConferenceListener, RoomEditorUIListener,
        RoomMsgUIListener, MouseListener, MessengerConferenceContainer,InviteMessageStatusListener  {

    /**
     * Shared with Chat, so every room panel reads the same labels and messages.
     */
    static SafeResourceBundle chatPanelBundle = Chat.chatPanelBundle;
    private RoomViewContainer _roomViewContainer;
    private RoomUserListContainer userContainer;
    private RoomMsgViewContainer msgContainer;
    private RoomEditorViewContainer editContainer;
    private RoomModeratedContainer modContainer;
    private SmartJPopupMenu popup;
    private javax.swing.JMenuItem sidechat;
    private javax.swing.JMenuItem alert;
    /**
     * Set true once the user sends from this room or a chat message is handled here; reported by
     * isActive().
     */
    private boolean active = false;
    private JFrame _parentFrame;
    private SymAction lSymAction = new SymAction();
    /**
     * getRoomTitle names at most this many other participants before it appends a "(+n)" count.
     */
    public static int USER_TITLE_LENGTH = 3;
    private boolean _isConferenceRoom = false;
    private boolean pListVisible = false;
    /**
     * Holds messages that arrive before init() has run, and the invite message passed to the
     * constructor; init() replays them in arrival order and then sets this to null.
     */
    private List  _initialChatMsgs;
    /**
     * RoomViewUIListeners in registration order; addRoomViewUIListener keeps out duplicates.
     */
    private java.util.LinkedList roomListeners = new java.util.LinkedList();
    /**
     * Pending invitees; while non-null, EV_SEND sends an invite instead of a room message and
     * typing notices are suppressed; sendConferenceInvite clears it after a successful send.
     */
    private CollaborationPrincipal[] _invitees;
    /**
     * Grows across setInviteList calls and is never cleared, so each call rebuilds _invitees from
     * every principal added so far.
     */
    private java.util.LinkedList _inviteList = null;

    /**
     * True while at least one moderator is recorded from conference events; differs from moderate,
     * which is true only while this user's own moderation view is open.
     */
    private boolean isModerated = false;
    private boolean moderate = false;
    JLabel label = new JLabel();
    private boolean firstTime = true;
    /**
     * Whether messages go straight to the room; when false, sendConferenceMsg can still post
     * through moderation if the room is moderated and userHasReadAccess is set.
     */
    private boolean canSpeak = false;
    /**
     * Result of the privilege-2 check for non-private rooms, made in roomStarted.
     */
    private boolean userHasReadAccess = false;
    /**
     * One entry per moderation-on event still in effect; a uid that turned moderation on twice
     * appears twice and is removed once per off event.
     */
    private Vector moderators = new Vector(1);



    /**
     * Chooses whether verSplitPane (with the participant list) or horSplitPane alone is the
     * top-level child; the moderation code must make the same choice when it swaps panes.
     */
    private boolean _showUserList = true;
    private boolean showPopup = true;
    private Conference conf;
    /**
     * The one user whose typing notice is shown; the most recent typing-start event wins, and a
     * message from that user or a typing-stop clears it.
     */
    private String typingUserID = null;
    /**
     * Target of print() and viewSource(); set when the editor or message view gains focus, and
     * null until one of them has.
     */
    private RoomViewBean _activeRoomBean = null;

    JPanel test = new JPanel();
    JPanel pnlEdit = new JPanel();
    JPanel pnlOptions = new JPanel();
    JButton btnOptions = new JButton();
    JButton btnModerate = new JButton();

    /**
     * horSplitPane stacks messages over the editor, verSplitPane puts it beside the user list, and
     * modSplitPane is created on first moderation to put the moderation queue above whichever of
     * these is shown.
     */
    JSplitPane horSplitPane,verSplitPane,modSplitPane;
    /**
     * Guarded by synchronized(this) in init and handleNewMsg so that a message is either queued or
     * displayed, never lost between the two.
     */
    private boolean isInitialized = false;
    /**
     * The last subject seen in a non-private room's message; setSubject only sends a request and
     * does not change this field.
     */
    private String subject = null;
    /**
     * Created lazily by addConferenceListener, so it exists only after the first listener is
     * added.
     */
    private java.util.LinkedList _listeners;

    /**
     * Requires parentFrame to be a RoomFrame, since the end of the constructor casts it; a null
     * conf makes RoomManager create a private room for this view. Joining happens here, so the
     * view receives conference callbacks before init() and queues chat messages until init() runs.
     */
    public RoomView(JFrame parentFrame, RoomViewContainer rv, Conference conf,
        boolean is_conf, Message inviteMsg ) throws CollaborationException {


        _isConferenceRoom = is_conf;
        _parentFrame = parentFrame;

        // The invite message goes into the pre-init queue so init() shows it with the normal
        // message rendering.
        if (inviteMsg != null) {
            if (_initialChatMsgs == null) {
                _initialChatMsgs = new ArrayList();
            }

            _initialChatMsgs.add(inviteMsg);
        }

        if (conf == null) {
            conf = RoomManager.createPrivateRoom(this);
        }

        this.conf = conf;
        _roomViewContainer = rv;

        msgContainer    = new RoomMsgViewContainer(parentFrame);
        msgContainer.addRoomMsgUIListener(this);

        userContainer   = new RoomUserListContainer(this);
        // The current user is listed first, before any server join event arrives.
        userContainer.addRoomUser( CurrentUserManager.getCurrentUserID(),
            CurrentUserManager.getCurrentUserDisplayName());

        editContainer   = new RoomEditorViewContainer( _parentFrame, this );
        editContainer.addRoomEditorUIListener( this );

        setLayout(new GridBagLayout());


        Manager.Out("Trying to join the conference Room ");
        // Registers this view as the ConferenceListener; from here on, callbacks can arrive and
        // are posted to the event thread.
        conf.join(this);

        // If the registry holds a room for this destination, the parameter conf is pointed at it,
        // while the field keeps the object that was joined; the subject-menu check at the end of
        // the constructor reads the parameter.
        Conference updatedRoom = RoomManager.getRoom(conf.getDestination());
        if (updatedRoom != null) {
            conf = updatedRoom;
            _showUserList = true;
        }

        pnlEdit.setLayout (new GridBagLayout());
        test.setLayout(new FlowLayout(FlowLayout.LEFT));

        horSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,msgContainer,pnlEdit);
        // Weight 1 gives all extra height to the message view, so the editor keeps its size when
        // the frame grows.
        horSplitPane.setResizeWeight(1);

        userContainer.setMinimumSize(new Dimension(0,0));
        // The participant list goes on the trailing side: on the right for left-to-right locales
        // and on the left otherwise.
        if (Orientation.isLeftToRight()) {
            verSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,horSplitPane,userContainer);
        }
        else {
            verSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,userContainer,horSplitPane);
        }
        // Extra width is split evenly between the chat area and the list; the one-touch arrows let
        // the user collapse the list.
        verSplitPane.setResizeWeight(0.5);

        verSplitPane.setOneTouchExpandable(true);
        verSplitPane.setDividerSize(10);

        // A gridwidth of 0 is GridBagConstraints.REMAINDER, so the chosen split pane spans the
        // whole row and takes all spare space.
        if (_showUserList) {
            add(verSplitPane, new GridBagConstraints( 0, 0, 0, 1, 1.0, 1.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0 ));

        } else {
            add(horSplitPane, new GridBagConstraints( 0, 0, 0, 1, 1.0, 1.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0 ));

        }

        // The ipady of 12 adds height to the editor's minimum and preferred size.
        pnlEdit.add(editContainer, new GridBagConstraints( 0, 1, 1, 1, 1.0, .2, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 12 ));

        pnlOptions.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

        // The label reserves a line for the "is composing" notice; a single space keeps its height
        // when no one is typing.
        pnlOptions.add(label);
        label.setVisible(true);
        label.setText(" ");

        add(pnlOptions, new GridBagConstraints( 0, 1, 0, 1, 1.0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ));

        btnModerate.setText(chatPanelBundle.getString("ChatPanel_moderate"));
        btnModerate.setMnemonic(chatPanelBundle.getString("ChatPanel_moderate_M").charAt(0));


        // Plug-in beans are registered under a different key for conferences and for one-to-one
        // chats; a null list adds no bean controls.
        java.util.List l = MBeanManager.getBeans(is_conf ? "mbean.conference": "mbean.chat");
        // pnlOptions uses FlowLayout, so the constraints built from xOptions do not position the
        // buttons; they appear left to right after the label in the order the beans are listed.
        int xOptions = 4, xEditorView=0;
        if( l != null){
            Manager.Out("RoomView.Constructor: loading beans: " + l.size());
            Iterator i = l.iterator();
            while(i.hasNext()){
                MessengerBeanFactory f = (MessengerBeanFactory)i.next();
                MessengerEventListener eventListener = f.getEventListener(this);
                if( eventListener != null){

                    // Beans whose listener is an action listener get a labelled push button in the
                    // options bar, and item listeners get a 25x25 icon toggle in the editor's bean
                    // panel; beans with any other listener, or none, get no control.
                    if( eventListener instanceof com.sun.im.desktop.MessengerActionListener ){
                        Manager.Out("RoomView.Constructor: Adding button");
                        JButton btn   = new JButton();
                        MBeanRecord rec = MBeanManager.addComponent(this, f, btn);
                        btn.setText(rec.getLabel());
                        btn.setIcon(rec.getIcon());

                        pnlOptions.add(btn, new GridBagConstraints( xOptions++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                            GridBagConstraints.NONE, new Insets( 1, 1, 1, 1 ), 0, 0 ));

                    } else if( eventListener instanceof com.sun.im.desktop.MessengerItemListener ){
                        Manager.Out("RoomView.Constructor: Adding ToggleButton in Chat Panel");
                        JToggleButton btn = new JToggleButton();
                        MBeanRecord rec = MBeanManager.addComponent(this, f, btn);
                        // The toggle starts in the state the bean reports, so the button matches
                        // the bean's current setting.
                        btn.setSelected(((MessengerItemListener)eventListener).isSelected());
                        btn.setIcon(rec.getIcon());
                        btn.setPreferredSize(new Dimension(25,25));
                        editContainer.pnlBeans.add(btn);
                    }
                }
            }
        }

        // Conference rooms start with the editor hidden; roomStarted can show it again once
        // privileges allow speaking or moderated posting.
        if (_isConferenceRoom) {
            showCompose(false);
            }
        roomStarted();
        btnOptions.addActionListener(lSymAction);
        btnModerate.addActionListener(lSymAction);


        // The moderate menu item is enabled only for non-private rooms whose user is an admin or
        // holds privilege 16, and the subject item only for rooms not judged private.
        MBeanManager.startActionListeners(this);
        ((RoomFrame)_parentFrame).setModeratedMenuItemEnabled(isModerateEnabled());
        ((RoomFrame)_parentFrame).setSubjectMenuItemEnabled(!RoomManager.isLikelyPrivate(conf));
    }


    /**
     * Computes canSpeak and userHasReadAccess and sets editor visibility from the room's
     * privileges; it is called at construction and again whenever a status-20 event arrives.
     * Attachments are disabled first and re-enabled only by one of the checks below.
     */
    public void roomStarted(){


        Manager.Out("roomStarted called");
        editContainer.setAttachmentEnabled(false);
        if (!RoomManager.isLikelyPrivate(conf)) {
            // Privilege 2 marks read access here, and read access resets canSpeak to false before
            // the speaking check below can set it again.
            userHasReadAccess = UserAccessControl.hasPrivilege(conf,2);
            Manager.Out("**** userHasReadAccess: "+userHasReadAccess );

            if (userHasReadAccess) {
                canSpeak = false;
            }
        }

               // Only conference rooms show the moderate button, and only when moderation is
               // allowed globally and the user is an admin or holds privilege 16.
               if (_isConferenceRoom && Manager.ALLOW_MODERATE && (UserAccessControl.isAdmin()||UserAccessControl.hasPrivilege(conf,16) )) {
                editContainer.setAttachmentEnabled(true);
                               btnModerate.setVisible(true);
               }

               Manager.Out("roomStarted: at 2");
        // One-to-one chats can always speak; conference rooms need privilege 4.
        if(!_isConferenceRoom || UserAccessControl.hasPrivilege(conf,4)) {
            editContainer.setAttachmentEnabled(true);
            Manager.Out("RoomView.java: canSpeak: true");
            canSpeak = true;
        }

        // For public rooms: without speech and without moderation, the editor is hidden and a
        // read-only notice is shown; with privilege 4, or with read access in a moderated room,
        // the editor is shown. Private rooms keep whatever state the constructor set.
        if (!RoomManager.isLikelyPrivate(conf)) {
            if(!canSpeak && !isModerated) {
                showCompose(false);
                displayMessage(chatPanelBundle.getString("ChatPanel_readonlymsg"));
            } else if (UserAccessControl.hasPrivilege(conf,4) ||(userHasReadAccess && isModerated)){
                editContainer.setAttachmentEnabled(true);
                showCompose(true);
            }
        }
    }


    /**
     * Hiding also clears the frame's default button, so Enter no longer triggers send; showing
     * puts the editor back under the message view, restores the editor's send button as default
     * and gives the editor a quarter of the height. The send menu and the showPopup flag follow
     * bShow.
     */
    private void showCompose(boolean bShow){
        pnlEdit.setVisible(bShow);
        Manager.Out("in showCompose(): " + bShow);
        _roomViewContainer.getRoomFrame().setSendMenu(bShow);
        showPopup = bShow;
        if ( !bShow) {
            _parentFrame.getRootPane().setDefaultButton(null);
            horSplitPane.revalidate();
        }
        else {

            // The editor is set again as the bottom component so the split pane lays it out afresh
            // after being hidden.
            horSplitPane.setBottomComponent(pnlEdit);
            _parentFrame.getRootPane().setDefaultButton(editContainer.getDefaultButton());
            horSplitPane.setResizeWeight(0.75);
            horSplitPane.resetToPreferredSizes();
            horSplitPane.repaint();
            pnlEdit.repaint();
            repaint();
        }
        // Focus goes to the editor when it is visible, otherwise to the panel itself (see
        // requestDefaultFocus).
        requestDefaultFocus();
    }

    /**
     * Called from a status-32 event carrying the current user's uid. The pane currently shown is
     * taken out of this panel and becomes the bottom half of modSplitPane, with the moderation
     * queue on top; both containers are created once and reused by later calls.
     */
    public void startModerating() {

        moderate = true;

        JSplitPane displayedPane = _showUserList ? verSplitPane : horSplitPane;
        displayedPane.setVisible(false);
        remove(displayedPane);

        _parentFrame.getRootPane().setDefaultButton(editContainer.getDefaultButton());
        // The frame is raised to at least 500 pixels high to fit the queue; for example 800x420
        // becomes 800x500, while 800x600 is left alone.
        Dimension psize = _parentFrame.getSize();
        if (psize.height < 500) {
            Dimension nsize = new Dimension(psize.width,500);
            _parentFrame.setSize(nsize);
        }
        if (modContainer == null) {
            modContainer = new RoomModeratedContainer(this,_parentFrame);
        }

        if (modSplitPane == null) {
            modSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        }

        modSplitPane.setTopComponent(modContainer);
        displayedPane.setVisible(true);
        modSplitPane.setBottomComponent(displayedPane);
        // The queue gets the top 30 percent of the height and the same share of any extra space.
        modSplitPane.setDividerLocation(0.3);
        modSplitPane.setResizeWeight(0.3);
        add(modSplitPane, new GridBagConstraints( 0, 0, 0, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0 ));


        ((RoomFrame)_parentFrame).setModeratedMenuItemText(getModeratedText());

        modContainer.setVisible(true);
        displayedPane.setVisible(true);
        modSplitPane.setVisible(true);
        requestDefaultFocus();
        Manager.Out("  DEBUG: RoomView.startModerating(): Starting moderated connection");

    }


    /**
     * Must follow startModerating, since modSplitPane is only created there. Adding the displayed
     * pane back to this panel also takes it out of modSplitPane, because a Swing component has
     * only one parent.
     */
    public void stopModerating() {

        moderate = false;
        modSplitPane.setVisible(false);
        remove(modSplitPane);

        _parentFrame.getRootPane().setDefaultButton(editContainer.getDefaultButton());

        JSplitPane displayedPane = _showUserList ? verSplitPane : horSplitPane;
        add(displayedPane, new GridBagConstraints( 0, 0, 0, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0 ));
        displayedPane.setVisible(true);


        ((RoomFrame)_parentFrame).setModeratedMenuItemText(getModeratedText());
        requestDefaultFocus();
        Manager.Out("  DEBUG: RoomView.startModerating(): Start unmoderated connection");

    }

    /**
     * Returns the label for the next action: "unmoderate" while this user is moderating,
     * "moderate" otherwise.
     */
    public String getModeratedText() {

        if (moderate) {
            return chatPanelBundle.getString("ChatPanel_unmoderate");
        }
        else {
          return chatPanelBundle.getString("ChatPanel_moderate");
        }

    }

        /**
         * Applies the user's saved settings for participant list, toolbar and timestamps, then
         * marks the view initialized and replays queued messages. Both steps are done under the
         * same lock as handleNewMsg; isInitialized is set before the replay so that the replayed
         * handleNewMsg calls display the messages instead of adding them back to the list being
         * iterated.
         */
        public void init() {
        boolean bParticipant = iIMPropsUtil.getParticipantList(CurrentUserManager.getCurrentUserProperties());
        boolean bToolbar = iIMPropsUtil.getToolBarVisible(CurrentUserManager.getCurrentUserProperties());
        boolean bTimeStamp = iIMPropsUtil.getTimeStampVisible(CurrentUserManager.getCurrentUserProperties());

        editContainer.showToolBar(bToolbar);
        horSplitPane.resetToPreferredSizes();
        showParticipantList(bParticipant);
        setShowTimeStamp(bTimeStamp);
        synchronized(this) {
           isInitialized =true;

           if (_initialChatMsgs != null) {
               Iterator i = _initialChatMsgs.iterator();
               while (i.hasNext()) {
                    Message m = (Message) i.next();
                    handleNewMsg(m);
               }
               _initialChatMsgs = null;
           }
        }
    }

    /**
     * Toolbar height is read before the toolbar is toggled, and the divider moves by that amount
     * so the message area absorbs the change. For example, divider 300 and toolbar 30: showing
     * moves it to 270, and hiding moves it to 330; showing while the editor is hidden also takes
     * the +30 branch.
     */
    public void showToolBar(boolean b) {
        int height = editContainer.getToolBarHeight();
        int divLoc = horSplitPane.getDividerLocation();
        editContainer.showToolBar(b);
        if( b && editContainer.isVisible()){
            horSplitPane.setDividerLocation(divLoc-height);
        }else{
            horSplitPane.setDividerLocation(divLoc+height);
        }
    }

    /**
     * The list is hidden by moving the divider to its maximum, not by removing the component, so
     * the one-touch arrow can bring it back.
     */
    public void showParticipantList(boolean b) {
        if ( b ) {
            verSplitPane.resetToPreferredSizes();
        } else {
            verSplitPane.setDividerLocation(verSplitPane.getMaximumDividerLocation());
        }
    }

    public boolean isToolBarVisible() {
        return editContainer.isToolBarVisible();
    }

    /**
     * Same condition as the constructor's menu enabling: a non-private room and an admin user or
     * privilege 16.
     */
    public boolean isModerateEnabled() {
        return  !RoomManager.isLikelyPrivate(conf) && ( UserAccessControl.isAdmin() || UserAccessControl.hasPrivilege(conf,16) );
    }
    public RoomEditorViewContainer getRoomEditorViewContainer() {
        return editContainer;
    }

    public boolean isConference() {
        return _isConferenceRoom;
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    public void clearText() {
        msgContainer.getBean().clearText();
    }
    public void sendMessage(){
        editContainer.getBean().sendMessage();
    }

    public void save() {
        msgContainer.getBean().saveChat2File();
    }

    public void print() {
        // Depends on focus history: _activeRoomBean is whichever of the editor or message bean
        // last gained focus.
        _activeRoomBean.print();
    }

    public void viewSource() {
        _activeRoomBean.viewSource();
    }

    public void attach() {
       editContainer.attachFile();
    }


    public boolean hasWriteAccess() {
        // Reports canSpeak only; users who may post solely through moderation get false.
        return canSpeak;
    }

    public boolean isModetared() {
        return isModerated;
    }

    public void setShowTimeStamp(boolean b) {
        msgContainer.getBean().setShowTimeStamp(b);
    }

    private final void displayModeratedOn() {
        displayMessage(chatPanelBundle.getString("ChatPanel_roomhasbeenModerated"));
    }

    private final void displayModeratedOff() {
        displayMessage(chatPanelBundle.getString("ChatPanel_roomnotModerated"));
    }

    //Messages that are displayed to the user that are generic messages for the Room(not from specific uids.
    public final void displayMessage(String body) {
        msgContainer.getBean().displayMessage( body);
    }

    public final void displayMessage(boolean is_me, String body,String name) {
        msgContainer.getBean().displayMessage(is_me, body,name);
    }

    /**
     * Renders the invite's first part as HTML under the sender's display name, after the
     * originator's resource has been stripped. Only invites from other users blink and play sound
     * 4, and listeners then receive the message as an attachment event.
     */
    public void showInviteMsg(Message message) throws CollaborationException {
        String inviteMsg  = ClientMessageFactory.getHTMLContent(message.getParts()[0]);
        String originator = StringUtility.removeResource(message.getOriginator());
        msgContainer.getBean().displayMessage(false, inviteMsg,UserCache.getDisplayName(originator));
        if (!CurrentUserManager.isCurrentUserID(originator)) {
            setBlink(true);
            Sound.play(4);
        }
        fireRoomViewUIListeners(this, RoomViewUIEvent.EV_RECEIVE_ATTACHMENT, conf.getDestination(),null,message);
    }

    /**
     * Walks the invitees, expanding each group into its members as fetched from the server by a
     * recursive call; null entries and groups the server returns no members for are skipped. Each
     * person is appended to _inviteList and listed in the room as not yet entered, with no check
     * for duplicates, and _invitees is rebuilt as an array from the whole list. A null argument
     * changes nothing.
     */
    public void setInviteList( CollaborationPrincipal[] invitees ) {

        if( invitees != null ){

            if( _inviteList == null )
                _inviteList = new java.util.LinkedList();

            for( int i = 0; i < invitees.length; i++ ) {
                if( invitees[i] != null ) {
                    if( invitees[i] instanceof CollaborationGroup ) {
                        CollaborationPrincipal[] usersInGroup = ServerGroupManager.getCollaborationPrincipalsInGroupFromServer( invitees[i].getUID() );
                        if( usersInGroup != null )
                        setInviteList( usersInGroup );
                    } else if( invitees[i] instanceof CollaborationPrincipal ) {
                        _inviteList.add( invitees[i] );
                        userContainer.getBean().addRoomUserNotEntered(invitees[i].getUID(),invitees[i].getDisplayName());
                    }
                }
            }
            // Rebuilt after every call, including the recursive ones, so it always matches the
            // full accumulated list.
            _invitees = new CollaborationPrincipal[ _inviteList.size() ];

            int i = 0;

            Iterator iter = _inviteList.iterator();
            while ( iter.hasNext() ) {
                    _invitees[i++] = (CollaborationPrincipal) iter.next();
            }
        }
    }

    /**
     * Public rooms use their display name, merged with the subject through a bundle format once a
     * subject is known, plus a moderated suffix; private rooms, or a null conf, fall back to
     * getRoomTitle's participant names.
     */
    public String getRoomFrameTitle()throws CollaborationException{
    	if (conf == null) {
    		return getRoomTitle();
        }
    	
        if (!RoomManager.isLikelyPrivate(conf)) {
            String title = conf.getDisplayName();
            if (subject != null) {
	     		// The format's __MACRO__ receives the room name and __MACRO1__ the subject.
	     		title = StringUtility.substitute(
    					chatPanelBundle.getString("public_conference_title_format"),
					"__MACRO__", title);
            	title = StringUtility.substitute(
    					title,"__MACRO1__", subject);            	
            }
        if( isModerated )
            return (title + chatPanelBundle.getString("ChatFrame_Moderated"));
        else
            return (title);
        }
        return getRoomTitle();
    }

    /**
     * For public rooms it returns the room name plus a moderated suffix. Otherwise it joins the
     * first words of the other participants' display names. Trace with USER_TITLE_LENGTH 3 and
     * users me, Ann, Bob, Cy, Di, Ed: userLength drops from 6 to 5 when me is skipped; Ann, Bob
     * and Cy are appended; at Di (d=4) f becomes 4 and 5-4=1, giving "Ann, Bob, Cy, Di (+1)".
     */
    public String getRoomTitle()throws CollaborationException{
        String uids[] = userContainer.getBean().getUserList();
        CollaborationPrincipal[] users = UserCache.getPrincipal(uids);

        // userLength starts as the whole array and drops by one when the current user is passed,
        // so userLength-d counts the entries after index d only once the current user has been
        // seen.
        int userLength = users.length;
        int f = 0;

        if (conf != null && !RoomManager.isLikelyPrivate(conf)) {
            StringBuffer title = new StringBuffer(conf.getDisplayName());
            if( isModerated )
                title.append(chatPanelBundle.getString("ChatFrame_Moderated"));
            return title.toString();
        }

        // A list holding only the current user, or no one, gets the bundle's "none" title.
        if(uids.length <= 1)
            return chatPanelBundle.getString("ChatFrame_None");
        else{
            StringBuffer title = new StringBuffer();
            for(int d=0;d<users.length;d++){
                if(CurrentUserManager.isCurrentUserID(users[d].getUID())){
                    userLength--;
                }else{
                    String displayName = users[d].getDisplayName();
                    // Only the text before the first space is kept, so "Ann Lee" shows as "Ann"; a
                    // name starting with a space is kept whole because fn must be above 0.
                    int fn = displayName.indexOf(" ");
                    if(fn>0)
                        displayName = displayName.substring(0,fn).trim();
                    if(f++>0)
                        title.append(", ");
                    title.append(displayName);

                    if(f>USER_TITLE_LENGTH && userLength-d>0){
                        title.append(" (+");
                        title.append(userLength-d);
                        title.append(")");
                        break;
                    }
                }
            }
            return title.toString();
        }

    }

    /**
     * Tears down in order: menu listeners, then each container, then this view's listener
     * registrations, and finally leaves the conference.
     */
    public void close() {
        removeMenu();
        editContainer.close();
        userContainer.close();
        msgContainer.close();
        editContainer.removeRoomEditorUIListener( this );
        msgContainer.removeRoomMsgUIListener( this );
        conf.leave();
    }

    /**
     * Hides the popup and empties it so that showPopup can rebuild its items for each showing.
     */
    public final void validatePopup(){
        if(popup==null)
            return;
        popup.setVisible(false);
        popup.removeAll();
        popup.invalidate();
        popup.validate();
    }

    /**
     * The alert item is only created if the user may send alerts when the menu is first built;
     * later permission changes do not add or remove it.
     */
    private void createMenu(){
        popup = new SmartJPopupMenu();

        sidechat = new javax.swing.JMenuItem(chatPanelBundle.getString("ChatPanel_sidechat___new_JMenuItem") );
        sidechat.addActionListener(lSymAction);
        if (UserAccessControl.canSendAlerts()){
            alert = new javax.swing.JMenuItem(chatPanelBundle.getString("ChatPanel_alert___new_JMenuItem") );
            alert.addActionListener(lSymAction);
        }
    }

    /**
     * The first call builds the menu; later calls clear it first. Items are added only when the
     * source is btnOptions, and the menu opens 100 pixels left of and 50 above the button's
     * origin.
     */
    private final void showPopup(Component c){

        if(popup==null){
            createMenu();
        }else{
            validatePopup();
        }

        if(c == btnOptions){
            popup.add(sidechat);
            if(alert!=null)
                popup.add(alert);

            popup.show(btnOptions, -100,-50);
        }
    }


    /**
     * Only detaches listeners; the popup itself stays allocated.
     */
    private void removeMenu() {

       if (popup != null) {
            sidechat.removeActionListener(lSymAction);
            if (alert != null) {
                alert.removeActionListener(lSymAction);
            }
       }
    }


    /**
     * Asks for users with a modal dialog listing the online watched users, then for invite text;
     * cancelling either step, or entering only blanks, sends nothing. Groups are expanded from the
     * server, and anyone already in the room list is skipped; if nobody new remains, it returns
     * without sending. The chosen people are listed as not entered before the invite goes out.
     */
    public final void showInviteDialog() throws  CollaborationException{

        CollaborationPrincipal[] nu =  new  CollaborationPrincipal[ 0 ];

        InviteUsers us = new InviteUsers(_parentFrame,
                            Manager.getVectorFromArray(nu),
                            UserCache.getPrincipalVectorFromUids(UserStatusManager.getOnlineWatchedUsers()),
                            true);
        us.setTitle(chatPanelBundle.getString("ChatPanel_usTitle"));
        us.setModal(true);
        us.setVisible(true);
        nu = us.getUserSelectionList();
          if(nu==null || nu.length==0)
            return;

        String msg = JOptionPane.showInputDialog(this , chatPanelBundle.getString("Enter_Invite_Msg_2"));
        if(msg!=null && !msg.trim().equals("")){

            Vector users = new Vector();
            for(int i=0;i<nu.length;i++){
            if( nu[ i ] instanceof CollaborationGroup ) {
                CollaborationPrincipal[] tmp =  ServerGroupManager.getCollaborationPrincipalsInGroupFromServer(nu[ i ].getUID());
                if( tmp != null ) {
                    for(int n=0; n<tmp.length; n++) {
                        if(!userContainer.getBean().isRoomUser(tmp[n].getUID())){
                            userContainer.getBean().addRoomUserNotEntered(tmp[n].getUID(),tmp[n].getDisplayName());
                            users.addElement( tmp[n] );
                        }
                    }
                }
            }
            else {
                if(!userContainer.getBean().isRoomUser(nu[i].getUID())){
                    userContainer.getBean().addRoomUserNotEntered(nu[i].getUID(),nu[i].getDisplayName());
                        users.addElement( nu[i] );
                    }
                }
            }
            if (users.size() == 0) {
                return;
            }
            nu = new CollaborationPrincipal[users.size()];
            users.copyInto(nu);
            // Replaces, rather than merges with, any invitees set through setInviteList;
            // sendConferenceInvite clears the field again once the invite has been sent.
            _invitees = nu;
            sendConferenceInvite(msg);
        }
    }

    /**
     * A cancelled dialog returns null and sends nothing, while an empty string is sent as an empty
     * subject. The local subject and the title change only when the subject message comes back
     * through handleNewMsg.
     */
    public void setSubject() {
         String msg = chatPanelBundle.getString("set_subject_msg");

         String newSubject = JOptionPane.showInputDialog(_parentFrame, msg,subject);
         if (newSubject == null) {
            return;
         }
         Message m = ClientMessageFactory.createRoomMsg("text/html",null,conf);
         ClientMessageFactory.addSubject(m,newSubject);
         ClientMessageFactory.sendConferenceMsg(m,conf);
    }



    // -----------------------------------------------------------
    // --------------- MouseListener Interface ------------------
    // -----------------------------------------------------------
    public void mouseClicked(java.awt.event.MouseEvent e){
        // The tools menu is enabled only while some participants are selected in the list.
        boolean enable = isSelected();
        _roomViewContainer.getRoomFrame().setToolsMenu(enable);
    }
    public void mousePressed(MouseEvent e){   }
    public void mouseReleased(MouseEvent e){ }
    public void mouseEntered(MouseEvent e){ }
    public void mouseExited(MouseEvent e){ }
    public final boolean isSelected(){
        return  userContainer.getBean().usersHaveBeenSelected();
    }

    /**
     * Puts "<name> is composing" into the options-bar label; any exception, including one from the
     * getRoomTitle call, leaves the label unchanged.
     */
    public void addStatus(String uid){
        try{
        getRoomTitle().toString();
        String msg = StringUtility.substitute(chatPanelBundle.getString("Chat_Composing"), "__MACRO__", UserCache.getDisplayName(uid));
        label.setText(msg);

        pnlOptions.updateUI();
        pnlOptions.repaint();
        }catch(Exception e){}
    }
    public void removeStatus(){
        // We don't need to update text status user displayed in user list, only to remove message about typing user
        label.setText(" ");
    }

    public String[] getParticipantList(){
        return userContainer.getBean().getUserList();
    }

    public boolean isActive(){
        return active;
    }

    /**
        Opens the add-contact dialog for the selected participants.
    */
    public final void addContacts(){
        // Does nothing unless at least one participant is selected; the modal dialog blocks until
        // closed.
        String[] uids = userContainer.getBean().getSelectedUIDs();
        if(uids==null || uids.length<1)
                return;
        CollaborationPrincipal[] users = UserCache.getPrincipal(uids);
        Vector uv = Manager.getVectorFromArray(users);
        AddContact ac = new AddContact(_parentFrame, uv, false);
        ac.setModal(true);
        ac.setVisible(true);
    }

    /**
     * Requires at least one selected participant, then asks listeners to open a side chat with
     * those uids.
     */
    public final void handleChat(){
        String[] uids = userContainer.getBean().getSelectedUIDs();
        if(uids==null || uids.length<1)
                return;
        fireRoomViewUIListeners(this, RoomViewUIEvent.EV_NEW_CHAT, conf.getDestination(),uids,null);
    }

    public final void handleAlert(){
        // Fired even with nothing selected; the uids array may then be null or empty.
        fireRoomViewUIListeners(this, RoomViewUIEvent.EV_ALERT, conf.getDestination(),userContainer.getBean().getSelectedUIDs(),null);
    }

    // --------------------------------------------------------------------------------
    // --- (begin) Inner class responsible for handling UI events
    // --------------------------------------------------------------------------------

    class SymAction implements java.awt.event.ActionListener
        { public void actionPerformed(java.awt.event.ActionEvent event)
            { Object object = event.getSource();
                // Dispatches on the event's source object; popup items first clear the popup so it
                // is rebuilt at the next showing.
                if ( object == btnModerate )
                    btnModerate_actionPerformed(event);
                else if ( object == btnOptions )
                    btnOptions_actionPerformed(event);
                else if ( object == alert ){
                    validatePopup();
                    handleAlert();
                }else if ( object == sidechat ){
                    validatePopup();
                    handleChat();
                }
            }
        }

    public void exit() {
        // Listeners receive the exit request; the view itself is torn down by close().
        fireRoomViewUIListeners(this, RoomViewUIEvent.EV_EXIT_ROOM, conf.getDestination());
    }

    void btnOptions_actionPerformed(java.awt.event.ActionEvent event)
    {
        showPopup(btnOptions);
    }

    void btnModerate_actionPerformed(java.awt.event.ActionEvent event)
    {

    }

    /**
     * Only asks the server to flip moderation; the local moderate flag and layout change when the
     * matching status 32 or 33 event comes back for this user. A failure is printed and nothing
     * changes.
     */
    public void moderate(){

        try{
        conf.moderate(!moderate);
        }catch(CollaborationException ce){
            ce.printStackTrace();
        }
    }

    /**
     * Blinking is left to the listeners; this only emits the start or stop event for this room.
     */
    public void setBlink(boolean b) {
        if ( b ) {
            fireRoomViewUIListeners(this, RoomViewUIEvent.EV_START_BLINK, conf.getDestination());
        } else {
            fireRoomViewUIListeners(this, RoomViewUIEvent.EV_STOP_BLINK, conf.getDestination());
        }
    }

    /**
     * A pending attachment goes first, so it is sent even when the text is empty. Text then goes
     * directly if canSpeak, through moderation with status 32 if the room is moderated and the
     * user has read access, and is dropped otherwise.
     */
    public void sendConferenceMsg(String msg) throws Exception {

         Manager.Out("RoomView.java / sendRoomMsg");
         Manager.Out("RoomView.java: canSpeak: " + canSpeak);
         Manager.Out("RoomView.java: isModerated: " + isModerated);
        if(editContainer.attach_file != null)
            sendAttachment();

        if(msg==null || msg.equals(""))
            return;
        Message m = ClientMessageFactory.createRoomMsg("text/html", msg, conf);

        if (canSpeak) {
            ClientMessageFactory.sendConferenceMsg(m,conf);
        } else  if(isModerated && userHasReadAccess) {
            ClientMessageFactory.sendModeratedConferenceMsg(m, conf, 32,null);
        }
    }

    /**
     * The attachment is sent to every uid in the participant list through ClientMessageFactory,
     * not as a conference message.
     */
    private void sendAttachment() {
        if(editContainer.attach_file != null){
            List files = new ArrayList(1);
            files.add(editContainer.attach_file);
            ClientMessageFactory.sendAttachments(userContainer.getBean().getUserList(), files, true);
        }
    }

    /**
     * A successful send clears _invitees, so the next EV_SEND posts a normal room message; if the
     * send fails, the list is kept and the next send retries the invite.
     */
    public void sendConferenceInvite(String msg) {
     boolean removeMe = true;
        try {
            ClientMessageFactory.sendInviteMsg(_invitees, msg, conf,removeMe,this);
            _invitees = null;
        }
        catch (CollaborationException e) {
            Manager.Out("Unable to send Invite Msg to the invitees "+e.toString());
         }
    }

    public void sendConferenceTypingMsg(boolean on){
        System.out.println("Send Room TYPING " + on);
        ClientMessageFactory.sendTypingMsg(conf,on);
    }

    //----------------------------------------------------------------------------
    // Listener for events from RoomEditorView
    //----------------------------------------------------------------------------

    public void newRoomEditorEvent(RoomEditorUIEvent evt) {

        try {

            // The returned frame is not used.
            _roomViewContainer.getRoomFrame();
            switch( evt.getType() ){
                case RoomEditorUIEvent.EV_SEND:
                    // An EV_SEND with pending invitees sends the invite and echoes the typed text
                    // locally under the user's own name; the else branch posts a room message
                    // instead.
                    active = true;

                    if  ( _invitees != null ) {
                            Manager.Out("Sending an invite message");
                            if(editContainer.attach_file != null)
                                sendAttachment();
                            String msg = evt.getMessageText();
                            if (msg == null || msg.trim().equals("")) {
                                msg = " ";// a blank invite text is sent as a single space
                            }

                            sendConferenceInvite(msg);
                            msgContainer.displayMessage( true, evt.getMessageText(),CurrentUserManager.getCurrentUserDisplayName());
                            setBlink(false);
                            editContainer.validateView();
                            break;

                    }
                    else {
                        Manager.Out("Invitee list is null");
                        sendConferenceMsg(evt.getMessageText());
                        setBlink(false);
                        editContainer.validateView();
                        break;
                    }

                case RoomEditorUIEvent.EV_TYPING_ON:
                                    Manager.Out("RoomView.newRoomEditorEvent: received: RoomEditorUIEvent.EV_TYPING_ON");
                    setBlink(false);
                    if(_invitees!=null && _invitees.length!=0) //Don't send the Typing notifications if this is invite
                        break;
                    sendConferenceTypingMsg(true);
                    break;
                case RoomEditorUIEvent.EV_TYPING_OFF:
                    System.out.println(" New RoomEditorUIEvent:   EV_TYPING_OFF "+ evt.getType() );
                    sendConferenceTypingMsg(false);
                    break;
                // A bare literal 3 is matched, and only logged.
                case 3:
                    System.out.println(" New RoomEditorUIEvent:   EV_FORMAT_CHANGE "+ evt.getType() );
                    break;
                case RoomEditorUIEvent.EV_FOCUS_GAINED:
                    setBlink(false);
                    // Records the editor as the target of print and view-source.
                    _activeRoomBean = editContainer.getBean();
                    break;
                case RoomEditorUIEvent.EV_FOCUS_LOST:
                    break;
            }
        } catch (Exception e) {
            // Any failure while sending or notifying is logged and the editor event is dropped.
            Manager.Out("Exception e:"+e);
        }
    }

    //---------------------------------------------------------------------------
    // Listener for events from RoomMsgView
    //---------------------------------------------------------------------------
    public void newRoomMsgEvent(RoomMsgUIEvent evt){

        // Focus in the message view makes it the print target, disables edit items (the transcript
        // is read-only) and enables Copy only when text is selected.
        RoomFrame rf = _roomViewContainer.getRoomFrame();

        switch(evt.getType()){
            case RoomMsgUIEvent.EV_FOCUS_GAINED:
                _activeRoomBean=msgContainer.getBean();
                rf.setEditItemsEnabled(false);
                rf.setCopyItemEnabled(msgContainer.getBean().isCopyItemSelected());
                rf.validate();
                break;
           case RoomMsgUIEvent.EV_FOCUS_LOST:
                rf.setCopyItemEnabled(msgContainer.getBean().isCopyItemSelected());
                rf.validate();
                break;

        }
    }

    // -----------------------------------------------------------------------------
    // RoomViewListeners
    // -----------------------------------------------------------------------------

    public final void addRoomViewUIListener( RoomViewUIListener l ) {
        // Adding the same listener twice keeps one registration, so it gets each event once.
        if( !roomListeners.contains( l ) )
            roomListeners.add( l );
    }

    public final void removeRoomViewUIListener( RoomViewUIListener l ) {
        roomListeners.remove( l );
    }

    /**
     * Convenience overload with no uids and no message object.
     */
    public final void fireRoomViewUIListeners(Object src, int type, String room_id) {
        fireRoomViewUIListeners(src, type, room_id, null,null);
    }

    public final void fireRoomViewUIListeners(Object src, int type, String room_id, String[] uids,Object msg_obj) {
        // One event object is shared by all listeners, which are called in registration order on
        // the caller's thread. A listener must not add or remove listeners during the call, or the
        // LinkedList iterator fails.
        RoomViewUIEvent event = new RoomViewUIEvent( src, type, room_id,uids,msg_obj );
        Iterator i=roomListeners.iterator();
        while (i.hasNext()) {
            RoomViewUIListener listener = (RoomViewUIListener)i.next();
            listener.newRoomViewEvent(event);
        }
    }

    /**
     * Processes one conference event string, posted to the event thread by onEvent.
     */
    private  class UserStatusChangeThread implements Runnable {

        private String event;
        private RoomView rv;

        public UserStatusChangeThread(String event,RoomView rv) {
            this.event = event;
            this.rv = rv;
        }
        public void run() {
            try {
                int attempt = 0;
                // Waits for init() with up to four one-second sleeps; if the view is still not
                // initialized, the event is logged and dropped.
                while(!rv.isInitialized()) {
                    if (attempt == 4) {
                        break;
                    }
                    try {
                      Manager.Out("Waiting for RoomView to get intialized. Attempt - "+attempt);
                      Thread.currentThread().sleep(1*1000);
                    }
                    catch(InterruptedException ie) {
                        ie.printStackTrace();
                    }
                    attempt++;
                }

               if (!rv.isInitialized()) {
                   Manager.Out("Room View is not intialized so cannot process the conference event");
                   return;
               }

                ConferenceEventHelper ch = new ConferenceEventHelper(event);
                ArrayList tuples = (ArrayList)ch.getTuples();
                int status = -1;
                String uid = null;
                // Only the last tuple's status and destination survive the loop, so an event with
                // several tuples is handled as its final one.
                for (java.util.Iterator i=tuples.iterator(); i.hasNext();) {
                        ConferenceEventTuple tuple = (ConferenceEventTuple)i.next();
                        status = Integer.parseInt(tuple.status);
                        uid = tuple.destination;

                }

                CollaborationPrincipal nu = UserCache.getPrincipal(uid);
                if( nu == null) return;

                String note = null;
                Manager.Out("In UserStatusChangeThread get the Accesslevel later on from the ConferenceEvent Tuple");
                Manager.Out("This is crucial for the working of the Moderated feature properly");


                // Rechecked on every event: private rooms, or privilege 16, grant speech.
                if(RoomManager.isLikelyPrivate(rv.getConference())||UserAccessControl.hasPrivilege(rv.getConference(),16)) {
                    canSpeak = true;
                }


                // Status 32 opens the moderation view when the uid is the current user, announces
                // moderation and marks the tab only on the first such event, records the
                // moderator, and shows the editor so non-speakers can post through moderation.
                if (status  ==  32)  {
                    Manager.Out("RoomView.UserStatusChangeThread.run(): moderation is ON");
                    if(CurrentUserManager.isCurrentUserID(uid)) {
                           startModerating();

                    }
                    if( !isModerated) {
                        rv.displayModeratedOn();
                        _roomViewContainer.changeModeratedTabTitleOn(rv);

                    }
                    isModerated = true;
                    moderators.add(UserCache.getPrincipal(uid));

                    if ( !canSpeak) {
                        showCompose(true);
                    }

                }  else if ( status ==  33 ) {
                    Manager.Out("RoomView.UserStatusChangeThread.run(): moderation is OFF");
                    if(CurrentUserManager.isCurrentUserID(uid)) {
                           stopModerating();

                    }

                    for (int i=0;i<moderators.size();i++) {
                        CollaborationPrincipal u = (CollaborationPrincipal) moderators.elementAt(i);
                        if (uid.equals(u.getUID())) {
                            moderators.remove(i);
                            break;
                        }
                    }

                    if( moderators.size() == 0) {
                        isModerated = false;
                        _roomViewContainer.changeModeratedTabTitleOff(conf,rv);
                        if(!canSpeak)
                                showCompose(false);
                        rv.displayModeratedOff();
                    }

                }else if  ( status == 12 ) {
                        // Status 12 adds the user unless the list model already reports status 2
                        // for them. The join notice is shown only when more than two users are
                        // listed, for example on the third person joining a two-person chat, and
                        // only for speakers or non-conference rooms; private rooms also refresh
                        // their view.
                        if(userContainer.getBean().getModel().getUserStatus(nu.getUID())!=2) {
                            userContainer.addRoomUser(nu.getUID(), nu.getDisplayName());
                            if(canSpeak || !_isConferenceRoom) {
                                if(!CurrentUserManager.isCurrentUserID(nu.getUID())) {
                                    String users[] = userContainer.getBean().getUserList();
                                    if(users.length>2)
                                        msgContainer.displayUserJoinedMsg(nu.getDisplayName());
                                }
                            }

                            if(RoomManager.isLikelyPrivate(conf))
                                fireRoomViewUIListeners(this, RoomViewUIEvent.EV_UPDATE_VIEW,conf.getDestination());
                        }
               }else if ( status == 99) {
                    // Status 99 adds the user silently.
                    userContainer.addRoomUser(nu.getUID(), nu.getDisplayName());

               }else if ( status == 11) {

                    // Status 11 first marks the user as not entered, then removes them from the
                    // list, announces the departure, clears their typing notice if it was shown,
                    // and hides the editor if the one leaving is the current user.
                    userContainer.addRoomUserNotEntered(nu.getUID(),nu.getDisplayName());
                    userContainer.getBean().removeRoomUser(nu.getUID(),false);
                    msgContainer.displayUserLeftMsg(nu.getDisplayName());

                    if(RoomManager.isLikelyPrivate(conf))
                        fireRoomViewUIListeners(this, RoomViewUIEvent.EV_UPDATE_VIEW,conf.getDestination());

                    if(nu.getUID().equals(typingUserID)){
                        typingUserID = null;
                        removeStatus();
                    }

                    if ( CurrentUserManager.isCurrentUserID( nu.getUID() ) )
                        showCompose(false);
                }else if ( status == 9) {
                    // Status 9 sets the typing state; the label is only written for other users,
                    // though typingUserID records the current user too.
                    Manager.Out("RoomView.UserStatusChange(): Received event user input started for uid: " + nu.getUID());
                    userContainer.setUserStatusTypingOn(nu.getUID());
                    typingUserID = nu.getUID();
                    if (!CurrentUserManager.isCurrentUserID(typingUserID)) {
                       addStatus(typingUserID);
                    }
                }else if ( status == 10) {
                    Manager.Out("RoomView.UserStatusChange(): Received event user input stoped for uid: " + nu.getUID());
                    userContainer.setUserStatusTypingOff(nu.getUID());
                    typingUserID = null;
                    removeStatus();
                } else  if (status == 20) {
                        Manager.Out("RoomView.UserStatusChange(): Received event user access modified");
                        // Status 20 recomputes speaking rights and editor visibility from the
                        // current privileges.
                        roomStarted();
                } else  if (status == 30) {
                        Manager.Out("RoomView.UserStatusChange(): Received event room closed");
                        // Status 30 leaves a notice, hides the editor and unsubscribes from the
                        // room.
                        displayMessage(chatPanelBundle.getString("ChatPanel_roomdeleted"));
                        showCompose(false);
                        RoomManager.unsubscribe(conf);
                } else {
                    Manager.Out(".... UNKNOWN USER STATUS!"+status, true);
                }

            } catch (Exception e) {
              e.printStackTrace();
              Manager.Out("Exception e:"+e);
            }
        }
    }


    /**
     * Before init() the message is only queued, under the lock shared with init(). Afterwards only
     * text/plain and text/html messages are shown: a single-part message carries a subject and/or
     * content, while a message with more parts is treated as an attachment and announced only when
     * sent by another user.
     */
    public void handleNewMsg(Message m){

        try {
            ClientMessageFactory.printMessage(m);
            synchronized(this) {
                if (!isInitialized) {
                    if (_initialChatMsgs == null) {
                        _initialChatMsgs = new ArrayList();
                    }

                    _initialChatMsgs.add(m);
                    return;
                }
            }
             String uid = StringUtility.removeResource(m.getOriginator());
            Manager.Out("Message Originator = " + uid);

            CollaborationPrincipal cp = UserCache.getPrincipal(uid);
            boolean is_me = CurrentUserManager.isCurrentUserID(uid);
            // A message from the user shown as typing means they have stopped, so the typing
            // record is cleared.
            if ( typingUserID != null && typingUserID.equals(uid))
                typingUserID = null;
            String type = m.getContentType();
            if( !"text/plain".equals(type) && !"text/html".equals(type))
                return;

            userContainer.setUserStatusChatting( uid );

            MessagePart[] parts = m.getParts();
            active = true;
            if (parts.length == 1) {

                String content = ClientMessageFactory.getHTMLContent(parts[0]);

                String sub = ClientMessageFactory.getSubject(m);
                // A single-part message with neither subject nor content is ignored.
                if ("".equals(sub) && "".equals(content)) {
                    return;
                }
                // A subject is only honoured in public rooms; it is announced, stored, and
                // listeners are told to update the view so the title can show it.
                if (!"".equals(sub) && !RoomManager.isLikelyPrivate(conf)) {
                    msgContainer.displaySubjectChanged(cp.getDisplayName(),sub);
                    subject = sub;
                            fireRoomViewUIListeners(this, RoomViewUIEvent.EV_UPDATE_VIEW,conf.getDestination());
                }
                if (!"".equals(content)) {

                    msgContainer.displayMessage(is_me, content, cp.getDisplayName());
                }

                // Only other users' messages blink and play sound 4.
                if(!is_me) {
                    setBlink(true);
                    Sound.play(4);
                }

                return;
            }
            else {
                    if (!CurrentUserManager.isCurrentUserID(cp.getUID())) {
                        String msg = StringUtility.substitute(
                                chatPanelBundle.getString("Attachment_received_from_"),
                                "__MACRO__",
                                cp.getDisplayName());
                        msgContainer.displayMessage(msg);
                        fireRoomViewUIListeners(this, RoomViewUIEvent.EV_RECEIVE_ATTACHMENT, conf.getDestination(),null,m);

                        if (!is_me){
                            setBlink(true);
                        }
                }
            }
        } catch (Exception e) {
           e.printStackTrace();
        }
    }

    /**
     * Moves handling of one message onto the event thread; failures are printed and the message is
     * lost.
     */
    private class NewRoomMessageRunnable implements Runnable {

        private Message message;
        public NewRoomMessageRunnable(Message message) {
            this.message = message;
            }
        public void run(){
            try {
                handleNewMsg(this.message);
            }catch(Exception e){
                e.printStackTrace();
                Manager.Out("Could not post the new Chat Message "+ e.toString());
            }
        }
    }

      public void onError(CollaborationException e) {
          Manager.Out("Implement the onError listener method in the RoomView class later");
    }

    public void onEvent(String event) {
        // processed on the Swing event dispatch thread
        SwingUtilities.invokeLater(new RoomView.UserStatusChangeThread(event,this));
    }

    public void onMessageAdded(Message message) {
        Manager.Out("OnMessage added called");
        // Both plain and moderated message arrivals take the same handleNewMsg path on the event
        // thread.
        SwingUtilities.invokeLater(new RoomView.NewRoomMessageRunnable(message));
   }

    public void onRsvp(String destination,Message message,boolean accepted) {
        Manager.Out("onRSvp is called");
        ClientMessageFactory.printMessage(message);
    }

    public void onRsvp(String destination,boolean accepted) {
        Manager.Out("onRSVP called, accepted = "+accepted) ;
    }

    public Conference getConference() {
        return conf;
    }

    public void onModeratedMessageAdded(Message message) {
        Manager.Out("OnMessage added called");
        SwingUtilities.invokeLater(new RoomView.NewRoomMessageRunnable(message));
    }

    /**
     * Status 32 hands the message to the moderation path. Statuses 36, 40, 38 and 34 pick the
     * approved, rejected, modified or pending text, with the reason put into __MACRO1__, and any
     * other status is ignored. The first part's HTML is displayed together with that text.
     */
    public void onModeratedMessageStatus(Message message,int status,String reason) {
        if (status  == 32) {
                newModeratedMessageAdded(message);
        } else {
            MessagePart[] parts = message.getParts();
            String format = null;
            if (status == 36) {
                format = chatPanelBundle.getString("moderated_message_approved");
            }
            else if(status  == 40) {
                format = chatPanelBundle.getString("moderated_message_rejected");
            }
            else if (status  ==  38 ) {
                format = chatPanelBundle.getString("moderated_message_modified");
            }
            else if (status  ==  34) {
                format = chatPanelBundle.getString("moderated_message_pending");
            } else {
                Manager.debug("Unknown status");
                return;
            }
            format = StringUtility.substitute(format,"__MACRO1__",reason);
            msgContainer.displayMessage(ClientMessageFactory.getHTMLContent(parts[0]),format);
        }
      }

    /**
     * Runs only for status 32 moderated messages. While this user is not moderating, the content
     * is shown directly with no sender name; otherwise it is queued for review and acknowledged.
     * Other users' messages blink and play sound either way.
     */
    private final void newModeratedMessageAdded(Message m) {
        ClientMessageFactory.printMessage(m);

        String uid = StringUtility.removeResource(m.getOriginator());
        Manager.Out("Message Originator = " + uid);

        CollaborationPrincipal cp = UserCache.getPrincipal(uid);
        boolean is_me = CurrentUserManager.isCurrentUserID(uid);

        userContainer.setUserStatusChatting( uid );
        Manager.Out("RoomView.java: newModeratedMessageAdded(), moderate: " + moderate);
        if( !moderate) {
            MessagePart[] parts = m.getParts();
            String msg = ClientMessageFactory.getHTMLContent(parts[0]);
            // A null first part shows nothing and also skips the blink and sound below.
            if (msg == null) {
                return;
            }
            msgContainer.displayMessage(is_me,msg,null);
        }  else {

            // A full queue rejects the message: with a limit of 10 and 10 queued, the sender gets
            // a nack and the item is not stored; with 9 queued it is accepted as the tenth.
            if (modContainer.getBean().getMessageQueueSize()  >= Manager.MAX_MODERATED_TABLE_ITEMS) {
                    sendAckMessage(m,false);
            } else {
                    sendAckMessage(m,true);
                    modContainer.getBean().addQuestion(cp,m);
            }
        }


        if (!is_me) {
            setBlink(true);
            Sound.play(4);
        }
    }


    /**
     * Replies with status 34 and the ack text, or with 40 and the nack text; these are the codes
     * onModeratedMessageStatus maps to its pending and rejected texts.
     */
    private void sendAckMessage(Message message,boolean accept){
        if (accept) {
            String text = chatPanelBundle.getString("ChatPanel_ackBody");
            ClientMessageFactory.sendModeratedConferenceMsg(message, conf, 34,text);
        }
        else {
            String text = chatPanelBundle.getString("ChatPanel_nackBody");
            ClientMessageFactory.sendModeratedConferenceMsg(message, conf, 40,text);
        }

    }

    // --------------------------------------------------------------------------------
    // --- MessengerConferenceContainer Interface layer functions
    // --------------------------------------------------------------------------------

    public void addTextMessage(String text) throws com.sun.im.desktop.MessengerException {
        // Failures are only logged, so bean callers never receive a MessengerException from here.
        try {
            sendConferenceMsg(text);
        }catch(Exception e) {
            Manager.Out("Exception e:"+e);
        }

    }

    public synchronized void addConferenceListener(MessengerConferenceListener listener){
        // The listener list is created on first use; adding the same listener twice registers it
        // twice.
        if(_listeners == null)
            _listeners = new java.util.LinkedList();
            _listeners.add(listener);
        }

    public synchronized void removeConferenceListener(MessengerConferenceListener listener){
        _listeners.remove(listener);
        }

    public java.awt.Component getComponent() { return this; }

    public MessengerAppContext getAppContext() { return iIM._client; }

    public void outputError(String errorText){
        javax.swing.JOptionPane.showMessageDialog(this,errorText);
    }

    public void setServerArchive(boolean b) {

    }

    public boolean isSomeoneTyping(boolean includingMe){
        Manager.Out("RoomView.isSomeoneTyping(): typingUserID: " + typingUserID);
        // With includingMe false, only another user's typing counts.
        if (includingMe)
            return (typingUserID != null);
        else
            return (typingUserID != null &&
                     !typingUserID.equals(CurrentUserManager.getCurrentUserID()));
        }

    public boolean isSomeoneElseThanMeTyping(){
        return isSomeoneTyping(false);
    }

    //Focus
    public boolean requestDefaultFocus(){
       // Keeps keyboard input on the editor whenever it is visible, so read-only rooms fall back
       // to the panel's own focus handling.
       if (pnlEdit.isVisible())
        return editContainer.requestDefaultFocus();
       else
        return super.requestDefaultFocus();
        }
}
