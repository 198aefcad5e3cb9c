/*
 * Shows news-channel messages in a Swing window with one tab per subscribed topic. A single shared
 * HTML pane is moved between the tab panels, or into a tab-less panel when tabs are hidden. The
 * Vector queue holds each tab's topic id at the same index as the tab, and every lookup by
 * selected index depends on that match. A Swing Timer drives actionPerformed, which calls update
 * to show the next message or rotate to the next tab; a tab change fires stateChanged, and
 * changeTab then reloads that topic's messages. Channel callbacks and subscription events feed
 * addMessage and the tab set, the latter queued onto the event thread; window layout, locks and
 * view options are read from and written back to the current user's properties.
 */
package com.meltatra.im.client.swing.topic;

import com.meltatra.im.client.Sound;
import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.ApplicationManager;
import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.TopicManager;
import com.meltatra.im.client.manager.UserAccessControl;
import com.meltatra.im.client.manager.UserCache;
import com.meltatra.im.client.manager.UserPropsManager;
import com.meltatra.im.client.swing.AddMsg;
import com.meltatra.im.client.swing.AttachmentPanel;
import com.meltatra.im.client.swing.MessagePanel;
import com.meltatra.im.client.swing.SubscriptionEvent;
import com.meltatra.im.client.swing.SubscriptionListener;
import com.meltatra.im.client.swing.SwingImageManager;
import com.meltatra.im.client.swing.iIMFrame;
import com.meltatra.im.client.util.BlinkableJTabbedPane;
import com.meltatra.im.client.util.ClientMessageFactory;
import com.meltatra.im.client.util.EditorUtility;
import com.meltatra.im.client.util.IMHTMLEditorKit;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.SmartJPopupMenu;
import com.meltatra.im.client.util.StickyFileChooser;
import com.meltatra.im.client.util.SwingUtils;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.meltatra.im.client.util.iIMUtility;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Conference;
import com.sun.im.service.Message;
import com.sun.im.service.NewsChannel;
import com.sun.im.service.NewsChannelListener;
import com.sun.im.service.util.FileUtility;
import com.sun.im.service.util.StringUtility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * News reader frame.
 */
public final class TopicView extends iIMFrame implements 
    SubscriptionListener, ChangeListener {
    /**
     * Forwards one channel's callbacks, tagged with the topic id given at construction, into
     * TopicManager's message store and this window's new-message handling; the moderation
     * callbacks do nothing.
     */
    class NewsChannelListenerImpl implements NewsChannelListener {
        String id;

        NewsChannelListenerImpl(String topicId) {
            id = topicId;
        }

        /**
         * A modified message is removed from the store and then added again through addMessage, so
         * it also raises the sound and tab blink when the channel is not already flagged.
         */
        public void onMessageModified(String messageId, Message message) {
            TopicManager.removeTopicMessage(id, message);
            addMessage(id,message);
        }

        /**
         * Looks the message up by id first, because removeTopicMessage is passed a Message object
         * rather than an id.
         */
        public void onMessageRemoved(String messageId) {
            Message m = TopicManager.getTopicMessage(id,messageId);
            TopicManager.removeTopicMessage(id,m);
        }

        public void onMessageAdded(Message message) {
            addMessage(id,message);
        }

        public void onEvent(String event) {
            Manager.Out(" onEvent called : "+event);
        }

        public void onError(CollaborationException e) {
            Manager.Out("onError called");
            e.printStackTrace();
        }

	public void onModeratedMessageAdded(Message message) {}
 	public void onModeratedMessageStatus(Message message, 
		int status, String text) {}

	
    }
    /**
     * Bundles are shared by all instances: topic strings come from the topic bundle, menu titles
     * and file-type labels from the common swing bundle.
     */
    static SafeResourceBundle topicViewBundle = 
        new SafeResourceBundle("com.meltatra.im.client.swing.topic.topic");
    static SafeResourceBundle commonBundle = 
        new SafeResourceBundle("com.meltatra.im.client.swing.swing");
    
    /**
     * Stored tab-placement values, compared against the user's property in initMenuItems and
     * setTabPlacement.
     */
    private static final String TOP = "Top";
    private static final String LEFT = "Left";
    private static final String BOTTOM = "Bottom";
    private static final String RIGHT = "Right";
    private SmartJPopupMenu popup;    // Right Mouse Popup Menu
    
    private ButtonGroup tabPosGroup;
    private JRadioButtonMenuItem miTabNorth, miTabSouth, miTabEast, miTabWest;
    private JCheckBoxMenuItem miHideTabs;
    private JCheckBoxMenuItem miScroll;
    private JCheckBoxMenuItem miHideTools; 
    private JMenuItem miNext; // next
    private JMenuItem miPrevious; // previous
    private JMenuItem miMarkAsSeen; // Mark message
    private JMenuItem miPostNewMsg; // New Msg
    private JMenuItem miManage; // manage
    private JMenuItem miSubscribe; // Subscribe
    private JMenuItem miCommunicator; // Open Communicator
    private JMenuItem miSettings; // settings
    private JMenuItem miViewSource; // view source
    private JMenuItem miSave; // save
    private JMenuItem miClose; // close
    private JMenuItem miProperties; // properties
    private JMenuItem miReply; // reply
    private JMenuItem miForward; // forward
    private JMenuItem miPrint; // Print
    private JMenuItem miEdit; // Edit
    private JMenuItem miHelp; // help
    
    private JMenu mFile,mView,mTools,mHelp;
    
    private JMenuBar menuBar;
    AttachmentPanel		attachments;
    /**
     * Records whether the attachment panel is currently in pnlView, so displayMessage adds or
     * removes it only when that changes.
     */
    private boolean attachmentPanelShown=false;
    /**
     * While true, timer ticks are ignored; updatePauseButton sets it during construction, so a new
     * window starts paused.
     */
    private boolean _isPaused = false;
    /**
     * Copied from the user's move-lock property each time the window is shown; it blocks pausing
     * and trims the popup menu.
     */
    private boolean _isMoveLocked = false;
    /**
     * Last message part passed to setTopicTitle, reused by doPause to rebuild the window title.
     */
    private String _title = "";
    /**
     * Stays null until initTimer runs at the end of construction; changeTab, update and refresh
     * treat null as still being built and do nothing.
     */
    private Timer timer = null;
    private Point position;
    private PopupListener popupListener;
    private Hashtable messageUpdate = new Hashtable(5);
    /**
     * Topic id per tab, kept at the same index as its tab; the no-subscription placeholder tab has
     * an empty-string id.
     */
    private Vector queue = new Vector(5);  // name of topics
    /**
     * Alert message ids that arrived while the selected tab was already showing an alert; markRead
     * takes them oldest first.
     */
    private Vector alert_queue = new Vector(4); // alert names
    /**
     * Ids the user marked as seen; refreshTopicMessages drops them from every topic's list for the
     * life of this window.
     */
    private Vector ignoreMsg = new Vector(5);
    /**
     * Id of the message last displayed, used by reply, edit, delete, the popup and alert
     * read-marking to find the message again.
     */
    private String currentMsgId = null;
    private MessageObject currentObject;
    /**
     * Count of live windows across all instances: the constructor increments it and dispose
     * decrements it.
     */
    private static int _openedTopics = 0;
    /**
     * Topic ids with unseen new messages, shared by all instances; an id is removed when its tab
     * is shown, selected or clicked.
     */
    private static Vector _channelsWithNewMessage = new Vector();
    /**
     * Width of the bottom button row plus a margin, computed in initComponents; stored window
     * widths below it are raised to it.
     */
    private int minWidthSoAllButtonsShow;
	
    JPanel pnlView;
    JPanel pnlViewAttach;
    BlinkableJTabbedPane tabs;
    MessagePanel scroller;
    JEditorPane txtMessage;
    JPanel pnlButtons;
    JButton btnLeft;
    JButton btnPause;
    JButton btnRight;
    JPanel pnlBottom;
    JPanel pnlButtonsAndBottom;
    JButton btnCommunicator;
    JButton btnSettings;
    JButton btnSubscribe;
    JButton btnManage;
    JButton btnPost;
    JButton btnDelete;
    JButton btnClose;
    JButton btnHelp;
    EtchedBorder etchedBorder1;

    /**
     * Widgets are built first so minWidthSoAllButtonsShow is known before the stored size is
     * clamped; e.g. a stored width of 500 with a minimum of 615 becomes 615. doInit must come last
     * because it creates the timer that lets the tab and update logic run.
     */
    public TopicView() {
	initComponents();
	Dimension d = 
	    iIMPropsUtil.getTopicWindowDim(
		    CurrentUserManager.getCurrentUserProperties());
	Manager.Out("d.width: " + d.width);
	if (d.width < minWidthSoAllButtonsShow) {
	    d.width = minWidthSoAllButtonsShow;
	}
	setSize(d);
	centerWindow();
    doInit();
	_openedTopics++;
	Manager.Out("   DEBUG TOPIC: CREATED \n");
    }

    private void initComponents() {
	pnlView = new JPanel();
	pnlButtons = new JPanel();
	pnlBottom = new JPanel();
	pnlButtonsAndBottom = new JPanel();
	tabs = new BlinkableJTabbedPane();	scroller = new MessagePanel();
	txtMessage = new JEditorPane();
	btnLeft = new JButton();
	btnPause = new JButton();
	btnRight = new JButton();
	btnCommunicator = new JButton();
	btnSettings = new JButton();
	btnSubscribe = new JButton();
	btnPost = new JButton();
	btnDelete = new JButton();
	btnManage = new JButton();
	btnClose = new JButton();
	btnHelp = new JButton();
	etchedBorder1 = new EtchedBorder();
	popup = new SmartJPopupMenu();

	// Goes through the overridden setVisible, whose hide branch calls refresh; with timer still
	// null nothing is written to the user properties.
	setVisible(false);

	String title = topicViewBundle.getString("TopicView_title_default");
	getAccessibleContext().setAccessibleDescription(title);

	// Closing is handled in windowClosing, which routes through close so the close lock and exit
	// checks apply.
	setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	getContentPane().setLayout(new BorderLayout(0, 0));

	    initMenuBar();

	pnlView.setLayout(new GridBagLayout());

	tabs.setAutoscrolls(true);

	// The tab pane and the tab-less scroller share grid cell (0,0); toggleTabs shows one and hides
	// the other.
	pnlView.add(tabs, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, 
	    GridBagConstraints.CENTER, 
	    GridBagConstraints.BOTH, 
	    new Insets(5, 5, 10, 5), 0, 0));

	pnlView.add(scroller, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, 
	    GridBagConstraints.CENTER, 
	    GridBagConstraints.BOTH, 
	    new Insets(0, 0, 0, 0), 0, 0));

	txtMessage.setEditable(false);
	txtMessage.setContentType("text/html");
	txtMessage.setEditorKit(new IMHTMLEditorKit());

	// txtMessage is one shared editor; it starts in the scroller and is later reparented into
	// whichever tab panel is selected.
	scroller.setParent(this);
	scroller.setViewportView(txtMessage);
	scroller.setView(txtMessage);
	
	//Add the attachment panel 
	attachments = new AttachmentPanel(this);

	FlowLayout flow = new FlowLayout(FlowLayout.CENTER, 2, 5);
	pnlButtons.setLayout(flow);

	getContentPane().add("Center", pnlView);

	btnLeft.setToolTipText(
	    topicViewBundle.getString("TopicView_previous"));
	btnLeft.setIcon(
	    SwingImageManager.getIcon(
		"/com/meltatra/im/client/images/tb_previous.png", this));
	btnLeft.setMnemonic(
	    topicViewBundle.getString("TopicView_previous_M").charAt(0));
	pnlButtons.add(btnLeft);

	btnPause.setToolTipText(
	    topicViewBundle.getString("TopicView_play_pause"));
	btnPause.setMnemonic(
	    topicViewBundle.getString("TopicView_play_pause_M").charAt(0));
	// Sets the pause button's initial icon and enabled state and marks the window paused.
	updatePauseButton();
	pnlButtons.add(btnPause);

	btnRight.setToolTipText(
	    topicViewBundle.getString("TopicView_next"));
	btnRight.setIcon(
	    SwingImageManager.getIcon(
		"/com/meltatra/im/client/images/tb_next.png", this));
	btnRight.setMnemonic(
	    topicViewBundle.getString("TopicView_next_M").charAt(0));
	pnlButtons.add(btnRight);

	pnlBottom.setLayout(new FlowLayout(FlowLayout.RIGHT, 2, 2));

	// Bottom Buttons	
	SwingUtils.setupButton(btnCommunicator, topicViewBundle,
	    "TopicView_im", "TopicView_im_M", null, null);
        // only show if presence access is enabled
	if (Manager.ALLOW_PRESENCE_ACCESS) {
            pnlBottom.add(btnCommunicator);
        } else {
            btnCommunicator.setVisible(false);
            btnCommunicator.setEnabled(false);
        }
	
	btnSettings.setHorizontalTextPosition(SwingConstants.CENTER);
	btnSettings.setVerticalTextPosition(SwingConstants.BOTTOM);
	btnSettings.setVerticalAlignment(SwingConstants.BOTTOM);
	btnSettings.setText(
	    topicViewBundle.getString("TopicView_settings"));
	// The settings button joins the row only if the user may open the control panel, though it
	// gets its listener either way.
	if (UserAccessControl.canOpenControlPanel()) {
	    pnlBottom.add(btnSettings);
	}

        SwingUtils.setupButton(btnPost, topicViewBundle,
	    "TopicView_btnPost", "TopicView_btnPost_M", null, 
	    "TopicView_btnPost_toolTipText");
        // Post and Delete start disabled; updateButtonsforTab enables them per topic from the
        // user's privileges.
        btnPost.setEnabled(false);
	pnlBottom.add(btnPost);

        SwingUtils.setupButton(btnDelete, topicViewBundle, 
	    "TopicView_btnDelete", "TopicView_btnDelete_M", null, 
	    "TopicView_btnDelete_toolTipText");
        btnDelete.setEnabled(false);
	pnlBottom.add(btnDelete);

	SwingUtils.setupButton(btnSubscribe, topicViewBundle,
	    "TopicView_subscribe", "TopicView_subscribe_M", null, null);
	pnlBottom.add(btnSubscribe);
	
	if (Manager.ALLOW_NEWS_MANAGEMENT) {
	    SwingUtils.setupButton(btnManage, topicViewBundle, 
		"TopicView_manage", "TopicView_manage_M", null, null);
	    pnlBottom.add(btnManage);
	}
	
	// change string if presence access is disabled
        if (Manager.ALLOW_PRESENCE_ACCESS) {
            SwingUtils.setupButton(btnClose, topicViewBundle,
	        "TopicView_close", "TopicView_close_M", null, null);
	} else {
            SwingUtils.setupButton(btnClose, topicViewBundle,
	        "TopicView_exit" , "TopicView_exit_M", null, null);
        }
	pnlBottom.add(btnClose);
	
	SwingUtils.setupButton(btnHelp, topicViewBundle,
	    "TopicView_help", "TopicView_help_M", null, null);
	pnlBottom.add(btnHelp);	
	
	// Preferred width of the filled bottom row under this FlowLayout's gaps, plus 15 pixels; it
	// must run after all buttons are added, e.g. a 600-pixel row gives 615.
	minWidthSoAllButtonsShow = flow.preferredLayoutSize(pnlBottom).width + 15;
	Manager.Out("minWidthSoAllButtonsShow: " + minWidthSoAllButtonsShow);
	
	pnlButtonsAndBottom.setLayout(new BorderLayout(0, 0));
	pnlButtonsAndBottom.add("North", pnlButtons);	
	pnlButtonsAndBottom.add("Center", pnlBottom);	
	
	getContentPane().add("South", pnlButtonsAndBottom);

	// One listener both opens the popup on mouse clicks in the message pane and rebuilds the
	// popup's items when it shows or hides.
	popupListener = new PopupListener();
	popup.addPopupMenuListener(popupListener);
	txtMessage.addMouseListener(popupListener);

	// The buttons, the tab pane and the timer all report to this frame's actionPerformed or
	// stateChanged, which dispatch by event source.
	btnLeft.addActionListener(this);
	btnPause.addActionListener(this);
	btnRight.addActionListener(this);
	btnPost.addActionListener(this);
	btnDelete.addActionListener(this);
	tabs.addChangeListener(this);
	btnSettings.addActionListener(this);
	if (Manager.ALLOW_NEWS_MANAGEMENT) {
	    btnManage.addActionListener(this);
	}
	btnHelp.addActionListener(this);
	btnClose.addActionListener(this);
	btnSubscribe.addActionListener(this);
	btnCommunicator.addActionListener(this);
    }
    
    /**
     * Builds a menu from common-bundle keys; a missing label becomes a single space, and the
     * mnemonic is its first character only when the string is non-empty.
     */
    private JMenu getJMenu(String labelKey, String mnemonicKey) {
        String label = (labelKey != null) 
	    ? commonBundle.getString(labelKey) : null;
        String mnemonic = (mnemonicKey != null) ? 
	    commonBundle.getString(mnemonicKey) : null;
        JMenu menu = new JMenu((label != null) ? label : " ");
        if (mnemonic != null && mnemonic.length() > 0) {
            menu.setMnemonic(mnemonic.charAt(0));
        }
        return menu;
    }
    
    
     /**
      * Menus are created empty and filled by buildMenus, which the popup listener also calls to
      * restore items the popup borrowed.
      */
     private void initMenuBar() {
	menuBar = new JMenuBar();

	mFile = getJMenu("menuTitle_File","menuTitle_File_M");
        mView = getJMenu("menuTitle_View","menuTitle_View_M");
        mTools = getJMenu("menuTitle_Tools","menuTitle_Tools_M");
        mHelp = getJMenu("menuTitle_Help", "menuTitle_Help_M");
        
	menuBar.add(mFile);
	menuBar.add(mView);
	menuBar.add(mTools);
	menuBar.add(mHelp);
	     
     	initMenuItems();
     	buildMenus();
     	
     	setJMenuBar(menuBar);
    }

    
    /**
     * Creates the menu items with this frame as action listener. Reply and forward are created
     * only when chat or alert sending is allowed, so they may stay null and are null-checked
     * elsewhere. The radio item matching the stored tab placement starts selected.
     */
    private final void initMenuItems() {
	String tabPos = iIMPropsUtil.getTabPlacement(
	    CurrentUserManager.getCurrentUserProperties());
		
	tabPosGroup = new ButtonGroup();
	miTabNorth = SwingUtils.radioMenuItem(this, topicViewBundle,
	    "TopicView_miTabNorth___new_JMenuItem", 
	    "TopicView_miTabNorth___new_JMenuItem_M", tabPosGroup);
	miTabEast = SwingUtils.radioMenuItem(this, topicViewBundle,
	    "TopicView_miTabEast___new_JMenuItem", 
	    "TopicView_miTabEast___new_JMenuItem_M", tabPosGroup);
	miTabSouth = SwingUtils.radioMenuItem(this, topicViewBundle,
	    "TopicView_miTabSouth___new_JMenuItem", 
	    "TopicView_miTabSouth___new_JMenuItem_M", tabPosGroup);
	miTabWest = SwingUtils.radioMenuItem(this, topicViewBundle,
	    "TopicView_miTabWest___new_JMenuItem", 
	    "TopicView_miTabWest___new_JMenuItem_M", tabPosGroup);
	
	// The east item is selected for a stored Left value and the west item for Right.
	miTabNorth.setSelected(tabPos.equals(TOP));
	miTabEast.setSelected(tabPos.equals(LEFT));
	miTabSouth.setSelected(tabPos.equals(BOTTOM));
	miTabWest.setSelected(tabPos.equals(RIGHT));
	
	miHideTabs = SwingUtils.checkBoxMenuItem(this, topicViewBundle,
	    "TopicView_hidetab___new_JMenuItem", 
            "TopicView_hidetab___new_JMenuItem_M", null);
	miHideTabs.setSelected(
	    iIMPropsUtil.isHideTopicTabEnabled(
		CurrentUserManager.getCurrentUserProperties()));

	miHideTools = SwingUtils.checkBoxMenuItem(this, topicViewBundle,
	    "TopicView_hidetools___new_JMenuItem", 
            "TopicView_hidetools___new_JMenuItem_M", null);
	miHideTools.setSelected(
	    iIMPropsUtil. isHideTopicToolsEnabled(
		CurrentUserManager.getCurrentUserProperties()));

	miScroll = SwingUtils.checkBoxMenuItem(this, topicViewBundle,
	    "TopicView_scroll___new_JMenuItem", 
            "TopicView_scroll___new_JMenuItem_M", null);

	miNext = SwingUtils.menuItem(this, topicViewBundle,
	    "TopicView_miNext___new_JMenuItem", 
            "TopicView_miNext___new_JMenuItem_M", null);
	miManage = SwingUtils.menuItem(this, topicViewBundle,
	    "TopicView_manage", "TopicView_manage_M", null);
	miSubscribe = SwingUtils.menuItem(this, topicViewBundle,
	    "TopicView_subscribe", "TopicView_subscribe_M", null);
	miCommunicator = SwingUtils.menuItem(this, topicViewBundle,
	    "TopicView_im", "TopicView_im_M", null);
	miPrevious = SwingUtils.menuItem(this, topicViewBundle,
	    "TopicView_miPrevious___new_JMenuItem", 
            "TopicView_miPrevious___new_JMenuItem_M", null);
	miMarkAsSeen = SwingUtils.menuItem(this, topicViewBundle,
	    "TopicView_miMarkAsSeen___new_JMenuItem", 
            "TopicView_miMarkAsSeen___new_JMenuItem_M", null);
	miPostNewMsg = SwingUtils.menuItem(this, topicViewBundle,
	    "TopicView_newmsg___new_JMenuItem", 
            "TopicView_newmsg___new_JMenuItem_M", null);
	miViewSource = SwingUtils.menuItem(this, topicViewBundle,
	    "TopicView_source___new_JMenuItem", 
            "TopicView_source___new_JMenuItem_M", null);
	miSettings = SwingUtils.menuItem(this, topicViewBundle,
	    "TopicView_settings", "TopicView_settings_M", null);
	miSave = SwingUtils.menuItem(this, topicViewBundle,
	    "TopicView_save___new_JMenuItem", 
            "TopicView_save___new_JMenuItem_M", null);
	// change string if presence access is disabled
	if (Manager.ALLOW_PRESENCE_ACCESS) {
            miClose = SwingUtils.menuItem(this, topicViewBundle,
	        "btnClose_text", "btnClose_text_M", "btnClose_text_A");
        } else {
            miClose = SwingUtils.menuItem(this, topicViewBundle,
	        "TopicView_exit" , "TopicView_exit_M", "TopicView_exit_A");
        }
	miProperties = SwingUtils.menuItem(this, topicViewBundle,
	    "TopicView_properties___new_JMenuItem", 
            "TopicView_properties___new_JMenuItem_M", null);
	if (Manager.ALLOW_CHAT) {
	    miReply = SwingUtils.menuItem(this, topicViewBundle,
		"TopicView_reply___new_JMenuItem", 
        	"TopicView_reply___new_JMenuItem_M", null);
	}
	if (Manager.ALLOW_SEND_ALERTS) {
	    miForward = SwingUtils.menuItem(this, topicViewBundle,
		"TopicView_forward___new_JMenuItem", 
        	"TopicView_forward___new_JMenuItem_M", null);
	}
	miPrint = SwingUtils.menuItem(this, topicViewBundle,
	    "TopicView_print___new_JMenuItem", null,
            "TopicView_print___new_JMenuItem_A");
	miEdit = SwingUtils.menuItem(this, topicViewBundle,
	    "TopicView_edit___new_JMenuItem", 
            "TopicView_edit___new_JMenuItem_M", null);
	miHelp = SwingUtils.menuItem(this, topicViewBundle,
	    "TopicView_help_MenuItem", "TopicView_help_MenuItem_M", 
	    "TopicView_help_MenuItem_A");
    }
    
    /**
     * Clears and refills all four menus, so it can be called repeatedly; re-adding puts back items
     * the popup took, since a Swing component has only one parent.
     */
    private void buildMenus() {
	mFile.removeAll();
	mFile.add(miSave);
	mFile.add(miPrint);
	mFile.addSeparator();
	mFile.add(miClose);	

	mView.removeAll();
	mView.add(miScroll);
	mView.addSeparator();
	mView.add(miHideTools);
	mView.add(miHideTabs);	
	mView.add(miTabNorth);
	mView.add(miTabEast);
	mView.add(miTabSouth);
	mView.add(miTabWest);	

	mTools.removeAll();
	mTools.add(miProperties);
	if (Manager.ALLOW_CHAT) {
	    mTools.add(miReply);
	}
	if (Manager.ALLOW_SEND_ALERTS) {
	    mTools.add(miForward);
	}
	mTools.add(miViewSource);
	if(Manager.ALLOW_NEWS_MANAGEMENT) {
	    mTools.add(miManage);
	}
	if(Manager.ALLOW_NEWS_ACCESS) {
	    mTools.add(miSubscribe);
	}
	// The communicator item is listed only with presence access and is disabled otherwise.
	if (Manager.ALLOW_PRESENCE_ACCESS) {
	    mTools.add(miCommunicator);
	    miCommunicator.setEnabled(true);
	}
	else 
	    miCommunicator.setEnabled(false);
	
	if (Manager.ALLOW_SETTINGS_CHANGES)
	    mTools.add(miSettings);
	else 
	    miSettings.setEnabled(false);

	mHelp.removeAll();
	mHelp.add(miHelp);
    }

    /**
     * Tabs are loaded while timer is still null, so changeTab does nothing per tab; the timer is
     * then created, the window shown with its stored preferences, and update shows the first
     * message.
     */
    private final void doInit() {
	loadTabs();
	initTimer();
	setVisible(true);
	update();
    }

    /**
     * Maps the stored placement string onto the tab pane; an unmatched string leaves the current
     * placement. It runs on every show, so it replaces any placement chosen from the menu during
     * the session.
     */
    private final void setTabPlacement() {
	String pos = iIMPropsUtil.getTabPlacement(
	    CurrentUserManager.getCurrentUserProperties());
	
	iIMPropsUtil.setTabPlacement(
	    CurrentUserManager.getCurrentUserProperties(), pos);
		
	if (pos.equals(TOP)) {
	    tabs.setTabPlacement(JTabbedPane.TOP);
	}
	else if (pos.equals(BOTTOM)) {
	    tabs.setTabPlacement(JTabbedPane.BOTTOM);
	}
	else if (pos.equals(RIGHT)) {
	    tabs.setTabPlacement(JTabbedPane.RIGHT);
	}
	else if (pos.equals(LEFT)) {
	    tabs.setTabPlacement(JTabbedPane.LEFT);
	}
    }
    
    /**
     * Stores the window size on minimize; with the move lock on, hiding and showing again runs
     * this class's setVisible(true), which reapplies the stored locks, layout and size.
     */
    public final void windowIconified(WindowEvent e) {   
      	iIMPropsUtil.setTopicWindowDim(
	    CurrentUserManager.getCurrentUserProperties(),
	    this.getSize());

	if (iIMPropsUtil.isTopicMoveLocked(
	    CurrentUserManager.getCurrentUserProperties())) 
	{
	    setVisible(false);
	    setVisible(true);
	}
    }
    public final void windowDeiconified(WindowEvent e) {}
    /**
     * Window close goes through close(true), the same path as the Close button and Escape.
     */
    public final void windowClosing(WindowEvent event) {
	close(true);
    }
    
    /**
     * Creates one tab per subscribed topic id and registers a listener on each channel found; with
     * no subscriptions a single placeholder tab is made. A lookup failure is printed and the tab
     * kept. Messages for the selected tab are loaded at the end because createTab's changeTab
     * returns early before the timer exists.
     */
    private final void loadTabs() {
	Manager.Out("DEBUG: TopicView.loadTabs()");
	String[] ids = TopicManager.getSubscribedTopicIDs();
	if (ids == null || ids.length <= 0) {
	    createTab(null);
	    return;
	}
 	for (int n = 0; n < ids.length; n++) {
  	    createTab(ids[n]);
	    try {
		NewsChannel nc = TopicManager.getTopic(ids[n]);
		if (nc != null) {
		  nc.setListener(new NewsChannelListenerImpl(ids[n]));
		}
	    } catch (CollaborationException e) {
		e.printStackTrace();
	    }
	}
	refreshTopicMessages();
    }

    /**
     * The tick interval comes from the user's scroll-interval property; update resets it on every
     * pass so a changed setting takes effect.
     */
    private final void initTimer() {
	Manager.Out("   DEBUG TOPIC: initTimer()");
	timer = new Timer(
	    iIMPropsUtil.getTopicScrollInterval(
		CurrentUserManager.getCurrentUserProperties()), this);
	timer.start();
    }

    /**
     * Changes only the pane; the stored placement is not written, so setTabPlacement restores it
     * on the next show.
     */
    private final void setTabPosition(int placement) {
	tabs.setTabPlacement(placement);
    }

    /**
     * The current visibility becomes the new hidden flag, so visible tabs get hidden and hidden
     * ones shown; the choice is stored before it is applied.
     */
    private final void toggleTabs() { 
	boolean hidden = tabs.isVisible();
	iIMPropsUtil.setHideTopicTabEnabled(
	    CurrentUserManager.getCurrentUserProperties(), hidden);
	toggleTabs(hidden);
    }

    /**
     * Swaps which component is visible and moves the shared txtMessage into the viewport that will
     * show. The placement radio items are disabled while tabs are hidden, since placement has no
     * effect then.
     */
    private final void toggleTabs(boolean hidden) {
	tabs.setVisible(!hidden);
	scroller.setVisible(hidden);
		
	if (hidden) {
	    // turn off tabs
	    ((MessagePanel)tabs.getSelectedComponent()).
		getViewport().remove(txtMessage);
	    scroller.setViewportView(txtMessage);
	} else {
	    // turn on tabs
	    scroller.getViewport().remove(txtMessage);
	    ((MessagePanel)tabs.getSelectedComponent()).
		setViewportView(txtMessage);
	}
		
	for (Enumeration e = tabPosGroup.getElements(); 
	    e.hasMoreElements(); 
	) {
	    ((JRadioButtonMenuItem)e.nextElement()).setEnabled(!hidden);
	}
		
	invalidate();
	validate();
    }
    
    /**
     * True while the frame is blinking or the current panel is running its scroll effect;
     * navigation and timer ticks are skipped then.
     */
    private final boolean isUpdating() {
	return _isFrameBlinking || getCurrentMessageView().IS_SCROLLING;
    }

    /**
     * Runs on every tab selection change, returning during construction (timer null) or with no
     * selection. Otherwise it clears the topic's new-message flag, reattaches the shared pane to
     * the selected tab, handles alert read-marking, reloads that topic's message list, sets an
     * interim title, updates Post and Delete, and shows a message.
     */
    private final synchronized void changeTab() {  
	int selected = tabs.getSelectedIndex();
	if (timer == null || selected < 0) {
	    return;
	}
	
	String tmp = (String) queue.elementAt(selected);
	_channelsWithNewMessage.removeElement(tmp);

	if (tabs.isVisible()) {
	    ((MessagePanel)tabs.getSelectedComponent()).
		setViewportView(txtMessage);
	}
	repaint();
	markRead();
	refreshTopicMessages();
	setTopicTitle(topicViewBundle.getString("TopicView_updating"));
	updateButtonsforTab();
	update();
    }

    /**
     * Returns true when it has asked for another tab; that selection fires stateChanged, whose
     * changeTab does the display, so update stops. With rotation off it only reloads at the last
     * message. ROTATE gives an empty topic one extra tick: the first empty pass sets it and stays,
     * the next reloads and moves on if still empty. A single tab reloads instead, because the next
     * index equals the current one.
     */
    private final boolean checkTabRotation() {
	if (!iIMPropsUtil.isRotateTopicEnabled(
	    CurrentUserManager.getCurrentUserProperties())) 
	{
	    // If not rotating - check to see if last message
	    if (currentObject != null && currentObject.isLastMessage()) {
		// refresh if at the last message
		refreshTopicMessages();
	    }
	    return false;
	}
	// Otherwise, see if rotation is needed.
	if (currentObject == null) {
	    // We don't have a topic selected but are rotating
	    setNewIndex(getNextIndex());
	    return true;
	}
	if (currentObject.isEmpty() && currentObject.ROTATE) {
	    refreshTopicMessages();
	    if (!currentObject.isEmpty()) {
		return false;
	    }
	    currentObject.ROTATE = true; //set to true so next pass will rotate
	    setNewIndex(getNextIndex());
	    return true;
	} 
	else if (currentObject.isEmpty() && !currentObject.ROTATE) {
	    currentObject.ROTATE = true;
	    return false;
	}

	if (!currentObject.isLastMessage() && !currentObject.ROTATE) {
	    return false;
	}
	
	// E.g. with three tabs and tab 2 selected, getNextIndex gives 0, so rotation wraps to the
	// first tab.
	int miNext = getNextIndex();
	if (miNext == tabs.getSelectedIndex()) {
	    refreshTopicMessages();
	    return false;
	}
		
        setNewIndex(miNext);
	return true;
    }

    /**
     * Ignores the current index and negative ones, such as indexOf returning -1 for an absent
     * alert tab. The shared pane is detached from the old tab before the selection fires
     * changeTab, which attaches it to the new tab.
     */
    private void setNewIndex(int index) {
	if (tabs.getSelectedIndex() == index || index < 0) {
	    return;
	}
	if (tabs.isVisible()) {
	    ((MessagePanel)tabs.getSelectedComponent()).
		getViewport().remove(txtMessage);
	}
	tabs.setSelectedIndex(index);
	updateButtonsforTab();
    }

    /**
     * Restarts the timer so a manual step delays the next automatic one. After rotation is
     * checked, the case follows the message object: empty shows the placeholder, the last message
     * of a lone topic shows getmiNextMessage and reloads, the last message with several topics
     * calls update again, a lone single-message topic reloads, and otherwise the next message is
     * shown.
     */
    private final void update() {	
	if (timer == null || !isVisible()) { 
	    return;
	}
		
	setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
	timer.setDelay(
	    iIMPropsUtil.getTopicScrollInterval(
		CurrentUserManager.getCurrentUserProperties()));
	timer.restart();
	if (checkTabRotation()) {
	    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	    return;
	}
	if (currentObject.isEmpty()) {
	    displayMessage(null);
	} else if (currentObject.isLastMessage() && queue.size() == 1) {
		displayMessage(currentObject.getmiNextMessage());
		refreshTopicMessages();
	} else if (currentObject.isLastMessage()) { //reached the end, update to see if something has come in
	    update();
	} else if (currentObject.getMessageSize() == 1 && queue.size() == 1) {
	    refreshTopicMessages();
	} else {
	    displayMessage(currentObject.getmiNextMessage());
	}
	setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
    
    /**
     * Always renders the empty-content page and default title first, then overwrites them when m
     * is non-null, so a null message leaves that placeholder. Reply is enabled only while the
     * selected topic is the alert topic.
     */
    private final void displayMessage(Message m) {
	int selected = tabs.getSelectedIndex();
	if (miReply != null && m != null) {
	    String selectedString = (String)queue.elementAt(selected);
	    if ((selectedString != null) || (selectedString.length() > 0)) {
		if (!selectedString.equals(TopicManager.ID_TOPIC_ALERT_ID)) {
		    miReply.setEnabled(false);
		} else {
		    miReply.setEnabled(true);
		}
	    }
	}
	
	setTopicTitle(topicViewBundle.getString("TopicView_Title_Empty"));
	StringBuffer buf = new StringBuffer();
	
	/* ----------- REQUIRED ----------- */
	buf.append("<html><body bgcolor=white>");
	/* ----------- MESSAGE ----------- */
	buf.append("<p>");
	buf.append(topicViewBundle.getString("TopicView_Empty_Content"));
	buf.append("</p>");
	/* ----------- END ----------- */
	buf.append("</body></html>");
	
	txtMessage.setBackground(Color.white);
	getCurrentMessageView();
	MessagePanel.displayTextMessage(txtMessage, buf.toString());
	attachments.updateAttachmentPanelForMessage(m);
	boolean showAttachmentPanel = attachments.attachmentsPresent();

	// The attachment panel sits in grid row 2 and is added or removed only when its need changes,
	// after which pnlView is revalidated.
	if (attachmentPanelShown != showAttachmentPanel) {
	    if (attachmentPanelShown) {
		pnlView.remove(attachments.getAttachmentPanel());
	    } else {
		pnlView.add(attachments.getAttachmentPanel(),
		new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, 
		GridBagConstraints.NORTHWEST, 
		GridBagConstraints.NONE, 
		new Insets(2, 5, 2, 5), 0, 0));
	    }
	    pnlView.validate();
	}
	attachmentPanelShown = showAttachmentPanel;

	if (m != null) {
	    currentMsgId = m.getMessageId();
	    String subj = m.getHeader("subject");
	    if (subj == null) {
		subj = topicViewBundle.getString("no_subject");
	    }
	    // Title template: __MACRO__ takes the subject, or the no-subject string, and __MACRO1__
	    // the originator, empty when unknown.
	    String title = StringUtility.substitute(
		topicViewBundle.getString("TopicView_title_core"), 
		"__MACRO__", subj);
	    String from = ((m.getOriginator() != null) ? m.getOriginator(): "");
	    setTopicTitle(StringUtility.substitute(title , "__MACRO1__", from));
	    // A URL message may start the panel's scroll effect, only when scrolling is enabled, no
	    // effect is running and the window is visible.
	    if ("application/x-iim-url".equals(m.getContentType())) {
		//is url
		getCurrentMessageView();
		MessagePanel.displayMessage(txtMessage, m, true);
		if (iIMPropsUtil.isScrollTopicEnabled(
		    CurrentUserManager.getCurrentUserProperties())
		    && !getCurrentMessageView().IS_SCROLLING && isVisible())
		{
		    getCurrentMessageView().doEffect();
		}
	    } else {
		getCurrentMessageView();
		MessagePanel.displayMessage(txtMessage, m, true);
	    }
	}

	// Showing a message clears the selected topic's new-message flag, after guarding against no
	// selection and an empty queue.
	getCurrentMessageView().resetScrollPosition();
	if (selected < 0) {
	    return;
	}
	
	//remove the highlited tab since new topic is selected
	if (queue.size() == 0) {
	    return;
	}
	String tmp = (String)queue.elementAt(selected);
	_channelsWithNewMessage.removeElement(tmp);
    }

    /**
     * Returns the panel holding the shared pane: the selected tab's panel when tabs are visible,
     * otherwise the tab-less scroller.
     */
    private MessagePanel getCurrentMessageView() {
	if (tabs.isVisible()) {
	    return (MessagePanel)tabs.getSelectedComponent();
	}
	return scroller;
    }

    /**
     * Next tab index with wrap-around; with no selection (-1) it gives 0.
     */
    private final int getNextIndex() {
	int n = tabs.getSelectedIndex();
	n++;
		
	if (n >= queue.size()) {
	   n = 0;
	}
	return n;
    }

    /**
     * Also enables the message actions (save, print, properties, source, reply, forward, edit)
     * only when the new object holds messages; null or empty disables them.
     */
    private void setCurrentObject(MessageObject messageObject) {
	currentObject = messageObject;
	boolean enable = 
	    ((messageObject != null) && !currentObject.isEmpty());
	miSave.setEnabled(enable);
	miPrint.setEnabled(enable);
	miProperties.setEnabled(enable);
	miViewSource.setEnabled(enable);
	if (miReply != null) {
	    miReply.setEnabled(enable);
	}
	if (miForward != null) {
	    miForward.setEnabled(enable);
	}
	if (miEdit != null) {
	    miEdit.setEnabled(enable);
	}
    }

    private final void createTab(String topicId) {
	createTab(topicId, -1);
    }

    /**
     * An index below zero appends; otherwise the tab and its queue entry are inserted at the same
     * index so the two stay aligned. The alert topic uses its id as tab title, other topics the
     * channel's display name, or the id if the channel is not found. It ends with changeTab so the
     * new tab's state is shown.
     */
    private final void createTab(String topicId, int index) {
	Manager.Out("DEBUG: TopicView.createTab(): s: " + topicId);
		
	// A tab with no queued id would break index alignment, so it is dropped first.
	if (queue.size() <= 0 && tabs.getTabCount() > 0) {
	    tabs.removeTabAt(0);
	}
	
	MessagePanel scr = new MessagePanel(20, 30);
	scr.setViewportView(txtMessage);
		
	// No topic gives a placeholder tab with an empty id and an empty message object, so the
	// message actions start disabled.
	if (topicId == null) {
	    getCurrentMessageView();
	    MessagePanel.displayTextMessage(txtMessage, "Empty");
	    setTopicTitle(topicViewBundle.getString("TopicView_no_subscriptions"));
	    setCurrentObject(new MessageObject(new Vector(1), "empty"));
			
	    scr.add(txtMessage);
	    if (index < 0) {
		tabs.addTab(topicViewBundle.getString(
		    "TopicView_Title_Empty"), scr);
		queue.addElement("");
	    } else {
		tabs.insertTab(topicViewBundle.getString("TopicView_Title_Empty"), 
		    null, scr, null, index);
		queue.insertElementAt("", index);
	    }
	} else {
	    String topicName;
	    if (topicId.equals(TopicManager.ID_TOPIC_ALERT_ID)) {
		topicName = topicId; //set to alerts
	    } else {
		NewsChannel nc = TopicManager.getTopic(topicId);
		topicName = (nc != null) ? nc.getDisplayName() : topicId;
	    }
	    // The queue entry is added before the tab, because adding the first tab selects it and
	    // fires changeTab, which reads the queue at that index.
	    if (index < 0) {
		queue.addElement(topicId);
		tabs.addTab(topicName, scr);
	    } else {
		queue.insertElementAt(topicId, index);
		tabs.insertTab(topicName, null, scr, null, index);
	    }
	}
		
	changeTab();
    }

    /**
     * Applies one subscription event on the event thread. Type 0 subscribes and adds a tab unless
     * the topic is already queued; type 1 clears its flag and removes the tab; type 2 is a
     * new-message notice with no message body; type 5 for the alert id adds the alert tab at index
     * 0 or removes it, following whether the alert channel is enabled, then reloads messages.
     */
    private class SubscriptionEventRunnable implements Runnable {
	private SubscriptionEvent evt;

	public SubscriptionEventRunnable(SubscriptionEvent evt) {
	    this.evt = evt;
	}
		
	public void run() {
	    Manager.Out("DEBUG TopicView.SubscriptionEventRunnable(): Channel id: " 
		+ evt.getName() + " - Event type: " + evt.getType());

	    String id = evt.getName();
		
	    if (evt.getType() == 0) {
		if (queue.contains(id)) {
		    return;
		}
		subscribe(id);
		createTab(id);
	    } else if (evt.getType() == 1) {
	    	_channelsWithNewMessage.removeElement(id);
		removeTab(id);
	    } else if (evt.getType() == 2) {
		//id is the channel id
		addMessage(id,null);
	    } else if (evt.getType() == 5 
		&& evt.getName().equals(TopicManager.ID_ALERT_ID)) {
		if (TopicManager.isTopicAlertChannelEnabled()) {		
		    if (TopicManager.isTopicSubscribed(
			TopicManager.ID_TOPIC_ALERT_ID)
			&& !queue.contains(TopicManager.ID_TOPIC_ALERT_ID)) {
			createTab(TopicManager.ID_TOPIC_ALERT_ID, 0);
		    }
		} else {
		    removeTab(TopicManager.ID_TOPIC_ALERT_ID);
		}
		refreshTopicMessages();
	    }
	    
	}
    }
  
    /**
     * May be called from any thread; the work is queued with invokeLater because it changes Swing
     * components.
     */
    public void subscriptionChange(SubscriptionEvent evt) {
	SwingUtilities.invokeLater(new SubscriptionEventRunnable(evt));
    }
    
    /**
     * Subscribing to the alert topic also turns on the alert channel in the user properties and in
     * TopicManager and saves the settings. The channel subscription registers a listener tagged
     * with the id; a CollaborationException is printed and the method returns normally.
     */
    private void subscribe(String id) {
    	try {
		Manager.Out("Inside subscribe");
		NewsChannel nc = TopicManager.getTopic(id);
		if (TopicManager.ID_TOPIC_ALERT_ID.equals(id)) {
			iIMPropsUtil.setTopicAlertChannelEnabled(
			    CurrentUserManager.getCurrentUserProperties(), true);
			TopicManager.setTopicAlertChannelEnabled(true);
			UserPropsManager.saveUserSettings(
			    Manager._personalStoreSession.getProfile(),
			    CurrentUserManager.getCurrentUserProperties(), true);
		}
		if (nc != null) {
		  nc.subscribe(new NewsChannelListenerImpl(id));
		}
	} catch (CollaborationException e) {
		e.printStackTrace();
	}
    }
  
    /**
     * A null id just clears the alert mark on the selected tab. If that tab is not already
     * alerting, the alert list is loaded, the alert tab selected, the message shown and the frame
     * refreshed, minimized if the user prefers, raised otherwise. If an alert is showing, the id
     * waits in alert_queue and the title shows the count, e.g. a third waiting id puts 3 into
     * __MACRO__.
     */
    private final void newAlertMessage(String id) {
	Manager.Out("   DEBUG TOPIC: ADD New Alert Message");
	if (id == null) {
	    tabs.setAlertAt(tabs.getSelectedIndex(), false);
	    return;
	}
	    
	if (!tabs.isAlertAt(tabs.getSelectedIndex())) {
	    Vector ids = 
		Manager.getVectorFromArray(
		    TopicManager.getTopicMessageIds(
			TopicManager.ID_TOPIC_ALERT_ID));
	    if (ids == null) {
		Manager.Out("TopicView.newAlertMessage(): "
		    + "unknown error occured getting ids");
		ids = new Vector(2);
	    }
	    setCurrentObject(new MessageObject(ids, TopicManager.ID_TOPIC_ALERT_ID));
			
	    //these two lines are to set to the alerts tab
	    setAlertTabFocus();
	    currentMsgId = id;
	    displayMessage(TopicManager.getTopicMessage(
		TopicManager.ID_TOPIC_ALERT_ID, currentMsgId));
	    boolean min = iIMPropsUtil.getMinimizeAlerts(
				    CurrentUserManager.getCurrentUserProperties());
			
	    ApplicationManager.refreshFrame(this, min, true);
	    tabs.setAlertAt(tabs.getSelectedIndex(), true);
	    if (!min) {
		setOnTop(true);
	    }
	} else {
	    alert_queue.addElement(id);
	    String title = StringUtility.substitute(
		topicViewBundle.getString("n_alerts_waiting"), 
		"__MACRO__", String.valueOf(alert_queue.size()));
	    setTitle(title);
	    getAccessibleContext().setAccessibleDescription(title);
	}
    }

    private final void setAlertTabFocus() {
	setNewIndex(queue.indexOf(TopicManager.ID_TOPIC_ALERT_ID));
    }

    /**
     * Stores t for doPause, then builds the title from the selected channel's display name
     * (__MACRO1__) and t (__MACRO2__), using the paused template only when paused with rotation
     * on. No selection or an empty queue gives the default title, and a channel not found gives
     * the offline title; the accessible description is set to match in each case.
     */
    private final void setTopicTitle(String t) {
 	_title = t;
 	if (tabs.getSelectedIndex() < 0 || queue.size() <= 0) {
	    String title = topicViewBundle.getString(
		"TopicView_Title_Empty");
	    setTitle(title);
	    getAccessibleContext().setAccessibleDescription(title);
	    return;
	}
	
 	NewsChannel top = 
	    TopicManager.getTopic((String)queue.elementAt(tabs.getSelectedIndex()));

 	if (top == null) {
	    String title = topicViewBundle.getString(
		"TopicView_offline");
	    setTitle(title);
	    getAccessibleContext().setAccessibleDescription(title);
	    return;
	}
	    
 	String newTitle = new String();
 	if (_isPaused && 
	    iIMPropsUtil.isRotateTopicEnabled(
		CurrentUserManager.getCurrentUserProperties())) 
	{
 	    newTitle = StringUtility.substitute(
		topicViewBundle.getString("TopicView_title_paused"), 
		"__MACRO1__", ((Conference) top).getDisplayName());
	} else {
 	    newTitle = StringUtility.substitute(
		topicViewBundle.getString("TopicView_title"), 
		"__MACRO1__", ((Conference) top).getDisplayName());
	}
		
 	newTitle = 
	    StringUtility.substitute(newTitle, "__MACRO2__", t);
 	setTitle(newTitle);
	getAccessibleContext().setAccessibleDescription(newTitle);
    }

    /**
     * Rebuilds the message object for the selected topic from TopicManager's id list minus
     * ignoreMsg; e.g. ids a, b, c with b marked seen gives a, c. No selection or an unknown topic
     * gives an empty object. currentMsgId is cleared, so actions needing it wait for the next
     * display.
     */
    private final void refreshTopicMessages() {
	setCurrentObject(null);
	currentMsgId = null;
  
	int index = tabs.getSelectedIndex();
	if (index < 0 || queue.size() <= 0) {
	    setCurrentObject(new MessageObject(new Vector(1), "empty"));
	    return;
	}
	    
	  String id = (String)queue.elementAt(index);

	  Vector ids = Manager.getVectorFromArray(
	      TopicManager.getTopicMessageIds(id));
	    
	  if (ids == null) {
	    Manager.Out("Bulletin Board Was Not Found " + id);
	    setCurrentObject(new MessageObject(new Vector(1), "empty"));
	    return;
	  }
	   
		//Leave out messages the user has marked as seen
				
	  for (int n = 0; n < ignoreMsg.size(); n++) {
	      if (ids.contains(ignoreMsg.elementAt(n))) {
		  ids.removeElement(ignoreMsg.elementAt(n));
	      }
	  }
	
	  setCurrentObject(new MessageObject(ids, id));
    }

    /**
     * The last remaining tab is preceded by a placeholder so the pane never becomes empty. If the
     * removed tab is selected, tab 0 is selected first so the shared pane moves off it; then the
     * tab and its queue entry go at the same index and the pane is reattached to whatever now
     * shows.
     */
    private final void removeTab(String id) {
	Manager.Out("DEBUG TopicView.removeTab(): id: " + id);
	if (tabs.getTabCount() < 1) { 
	    return;
	}
		
	if (tabs.getTabCount() == 1) {
	    createTab(null);
	}

	int num = queue.indexOf(id);
	if (num >= 0) {
	    int x = tabs.getSelectedIndex();
	    if (x == num) {
		setNewIndex(0);
	    }
	    queue.removeElementAt(num);
	    tabs.removeTabAt(num);
	}
	
	if (tabs.isVisible()) {
	    ((MessagePanel)tabs.getSelectedComponent()).
		setViewportView(txtMessage);
	} else {
	    scroller.setViewportView(txtMessage);
	}
    }

    private final boolean shouldUpdate(Message m) {
	if (!messageUpdate.containsKey(m.getMessageId())) {
	    messageUpdate.put(m.getMessageId(), new Long(1));
	}
	
	Long n = (Long)messageUpdate.get(m.getMessageId());
	
	if (System.currentTimeMillis() > n.longValue()) {
	    messageUpdate.put(m.getMessageId(), 
		new Long(System.currentTimeMillis()));
		return true;
	    }
	    return false;
    }

    /**
     * Has no effect under the move lock. Otherwise the title is rebuilt from _title and the button
     * shows play while paused and pause while running.
     */
    private final void doPause(boolean paused) {
	if (_isMoveLocked) {
	    return;
	}
	_isPaused = paused;
	setTopicTitle(_title);
	if (_isPaused) {
	    btnPause.setIcon(
		SwingImageManager.getIcon(
		    "/com/meltatra/im/client/images/tb_play.png", this));
	    btnPause.setToolTipText(
		topicViewBundle.getString("TopicView_play_pause"));
	} else {
	    btnPause.setIcon(
		SwingImageManager.getIcon(
		    "/com/meltatra/im/client/images/tb_pause.png", this));
	    btnPause.setToolTipText(
		topicViewBundle.getString("TopicView_pause_messages"));
	}
    }

    /**
     * If not rotating new messages - disable Play/Pause Button.
     */
    public void updatePauseButton() {
	boolean doLooping = 
	    iIMPropsUtil.isRotateTopicEnabled(
		CurrentUserManager.getCurrentUserProperties());
	btnPause.setEnabled(doLooping);
	Manager.Out("updatePauseButton, doLooping: " + doLooping);
	// Besides setting the enabled state, it forces the paused state and play icon, so rotation
	// stays stopped until the user presses play.
	_isPaused = true;
	btnPause.setIcon(
	    SwingImageManager.getIcon(
		"/com/meltatra/im/client/images/tb_play.png", this));
    }

    /**
     * Steps forward through update, which also handles switching tabs; skipped while blinking or
     * scrolling.
     */
    private final void goForward() {
	if (isUpdating()) {
	    return;
	}
	update();
    }
    
    /**
     * When setToPreviousMessage returns true, rotation off jumps to the current topic's last
     * message, while rotation on selects the previous tab, wrapping from 0 to the last tab, and
     * shows the last message. Otherwise update is run.
     */
    private final void gomiPrevious() {
	    if (isUpdating() || currentObject == null) {
		return;
	    }
	    
	    if (currentObject.setToPreviousMessage()) {
			if (!iIMPropsUtil.isRotateTopicEnabled(
			    CurrentUserManager.getCurrentUserProperties())) 
			{
		    currentObject.setToLastMessage();
		    displayMessage(currentObject.getMessage());
		    return;
		}
		int x = tabs.getSelectedIndex();
		if (x == 0) {
		    x = tabs.getTabCount() - 1;
		} else {
		    x--;
		}
		setNewIndex(x);

		currentObject.setToLastMessage();
		displayMessage(currentObject.getMessage());
	    } else { //end of the tab
		update();
	    }
    }

    /**
     * The current message's id joins ignoreMsg and update advances; the id is left out of the next
     * reload of any topic in this window.
     */
    private final void markMessage() {
	Manager.Out("  DEBUG TOPIC: MARK MSG SEEN");
	if (currentObject == null) {
	    return;
	}
	Message m = currentObject.getMessage();
	    if (m == null) {
		return;
	    }
	    ignoreMsg.addElement(m.getMessageId());
	    update();
    }

    private void highlightTab() {
    }

    /**
     * Only a message found in the alert topic under currentMsgId is handled: the window drops
     * always-on-top unless the user wants it kept, the message goes to
     * ClientMessageFactory.markMessage with code 7, and the oldest queued alert, if any, is shown
     * next. Otherwise the selected tab's alert mark is cleared.
     */
    private final void markRead() {
	// mark as read
	Message m = TopicManager.getTopicMessage(TopicManager.ID_TOPIC_ALERT_ID,
		currentMsgId);
	    if (m == null) {
		tabs.setAlertAt(tabs.getSelectedIndex(), false);
		return;
	    }
	
	    if (!iIMPropsUtil.isTopicOnTopEnabled(
		CurrentUserManager.getCurrentUserProperties())) 
	    {
		setOnTop(false);
	    }
	    ClientMessageFactory.markMessage(m, 7);

	// get the next alert message
	if (alert_queue.size() > 0) {
	    currentMsgId = (String)alert_queue.firstElement();
	    alert_queue.removeElementAt(0);
	    newAlertMessage(currentMsgId);
	} else {
	    tabs.setAlertAt(tabs.getSelectedIndex(), false);
	}
    }

    /**
     * The stored preference is the inverse of the argument: tools are recorded as hidden when not
     * visible.
     */
    private final void setToolsVisible(boolean visible) {
	pnlButtons.setEnabled(visible);
        pnlButtons.setVisible(visible);
  	iIMPropsUtil.
	    setHideTopicToolsEnabled(
		CurrentUserManager.getCurrentUserProperties(), !visible);
    }

    /**
     * Uses the HTML text of the shared pane, so the source shown is what is rendered rather than
     * the raw message.
     */
    private final void viewSource() {	
	EditorUtility.viewSource(
	    EditorUtility.getHtmlDocumentText(txtMessage), 
	    topicViewBundle.getString("miViewSource"));
    }

    /**
     * Detaches the listeners added in initComponents and those of several menu items; the manage
     * and reply listeners are removed only under the same flags that created them.
     */
    private final void removeListeners() {
	txtMessage.removeMouseListener(popupListener);
	popup.removePopupMenuListener(popupListener);

	btnLeft.removeActionListener(this);
	btnPause.removeActionListener(this);
	btnRight.removeActionListener(this);
	btnPost.removeActionListener(this);
	btnDelete.removeActionListener(this);
	tabs.removeChangeListener(this);
	btnSettings.removeActionListener(this);
	if (Manager.ALLOW_NEWS_MANAGEMENT) {
	    btnManage.removeActionListener(this);
	}
	btnClose.removeActionListener(this);
	btnHelp.removeActionListener(this);
	btnSubscribe.removeActionListener(this);
	btnCommunicator.removeActionListener(this);

	if (popup != null) {
	    miNext.removeActionListener(this);
	    miPrevious.removeActionListener(this);
	    miMarkAsSeen.removeActionListener(this);
	    miPostNewMsg.removeActionListener(this);
	    miScroll.removeActionListener(this);
	    miViewSource.removeActionListener(this);
	    miSettings.removeActionListener(this);
	    miHideTools.removeActionListener(this);
	    miSave.removeActionListener(this);
	    if (Manager.ALLOW_CHAT) {
		miReply.removeActionListener(this);
	    }
	    miPrint.removeActionListener(this);
	    miEdit.removeActionListener(this);
	}
    }

    /**
     * Order: tabs cleared, listeners detached, window count decremented, timer stopped, then
     * hiding, which runs refresh and stores location, size and tools state before the attachment
     * panel and frame are released.
     */
    public void dispose() {
	tabs.removeAll();
	removeListeners();
	_openedTopics--;
	timer.stop();
	setVisible(false);
	attachments.dispose();
	super.dispose();
    }

    /**
     * Writes location, size and the tools-hidden flag to the user properties; skipped while timer
     * is null, i.e. during construction.
     */
    public final void refresh() {
	if (timer != null) {
	    iIMPropsUtil.setTopicWindowPoint(
		CurrentUserManager.getCurrentUserProperties(), getLocation());
	    iIMPropsUtil.setTopicWindowDim(
		CurrentUserManager.getCurrentUserProperties(), getSize());
	    iIMPropsUtil.setHideTopicToolsEnabled(
		CurrentUserManager.getCurrentUserProperties(),
	        !pnlButtons.isVisible());
	}
    }

    /**
     * With the close lock on, the window is shown again and stays. When validate is true and this
     * is the last active object, the application exits if iIM.canExit allows, and nothing happens
     * if it refuses; otherwise the window is only disposed.
     */
    public final void close(boolean validate) {
	if (iIMPropsUtil.isTopicCloseLocked(
	    CurrentUserManager.getCurrentUserProperties())) 
	{
	    setVisible(true);
	    return;
	}
	if (validate && ApplicationManager.isLastActiveObject()) {
	    if (iIM.canExit(this)) {
		iIM.exit(this);
	    }
		
	} else {
	    dispose();
	}
    }

    /**
     * Saves the rendered HTML of the shared pane, not the message source, to a file chosen with
     * the subject as suggested name and an .html extension. A cancelled chooser returns null and
     * nothing is written; no current message gives an error dialog.
     */
    private final void saveTopic() {
 	Manager.Out("  DEBUG TOPIC: SaveTopic()");
	String txt; 
		if (currentObject == null) { 
			return;
		}
		Message m = currentObject.getMessage();
		if (m == null) {
			JOptionPane.showMessageDialog(this, 
			    topicViewBundle.getString("Error_saving_content"));
		} else { 
			txt = EditorUtility.getHtmlDocumentText(txtMessage);
			File f = StickyFileChooser.chooseSaveFile(this, 
				m.getHeader("subject"), ".html", 
			    commonBundle.getString("HTML_Files"));
			if(f == null)
			    return;
			FileUtility.save(f, txt, Manager.worker);
		}
    }

    private final void showProperties() {
	Manager.Out("    DEBUG TOPIC: Show Props");
	if (currentObject == null || currentObject.isEmpty()) {
	    return;
	}
	iIMUtility.showMessageProperties(currentObject.getMessage());
    }

    /**
     * Requires the alert-sending privilege, then opens a compose window for the current message;
     * any exception becomes a generic error dialog.
     */
    private final void forwardMsg() {
	try {
	    Manager.Out("  DEBUG TOPIC: forwardMsg()");
	    if (!UserAccessControl.canSendAlerts()) {
		JOptionPane.showMessageDialog(this, iIM.ID_NO_PRIVILEGE);
		return;
	    }
		
	    if (currentObject == null) {
		return;
	    }
	    Message m = currentObject.getMessage();
	    if (m != null) {
		iIM.AddMsg(m);
	    }
	} catch (Exception e) {
	    Manager.Out("Exception from cabSendAlerts()");
	    JOptionPane.showMessageDialog(this, 
	      topicViewBundle.getString("Unknown_error_occurred"));
	}
    }

    /**
     * Starts a chat with the originator of the current message in the selected topic; returns when
     * nothing has been displayed.
     */
    private final void sendReply() {
	if (currentMsgId == null) {
	    return;
	}
	String id = (String)queue.elementAt(tabs.getSelectedIndex());
	Message m = TopicManager.getTopicMessage(id, currentMsgId);
	
	CollaborationPrincipal[] tmp = new CollaborationPrincipal[1];
	tmp[0] = UserCache.getPrincipal(m.getOriginator());
	iIM.startNewChat(tmp);
    }

    /**
     * Flips the stored scroll preference; displayMessage reads it when the next URL message is
     * shown.
     */
    private final void setScroll() {
	boolean enabled = 
	    iIMPropsUtil.isScrollTopicEnabled(
		CurrentUserManager.getCurrentUserProperties());
	iIMPropsUtil.setScrollTopicEnabled(
	    CurrentUserManager.getCurrentUserProperties(), !enabled);
    }

    /**
     * Opens the compose window for the selected topic after checking privilege 4, named as write
     * in the inline note. Alert-channel topics are skipped, and any exception becomes a generic
     * error dialog.
     */
    private final void addMsg() {
	Manager.Out("DEBUG: TopicView.addMsg()");
	if (queue.size() == 0) {
	    return;
	}
	String q = (String)queue.elementAt(tabs.getSelectedIndex());	
   	NewsChannel t = TopicManager.getTopic(q);
	if (t != null && t.getDestination().equals(TopicManager.ID_TOPIC_ALERT_ID)) {
	    return;
	}
	    
	try  {
	    if(t != null) {
		// 4: write privilege
		if(!UserAccessControl.
		    hasPrivilege(t, 4))
		{
		    JOptionPane.showMessageDialog(this, 
		      topicViewBundle.getString(
		        "You_do_not_have_the_proper_privilege"));
		    return;
		}
		Vector vec = new Vector(2);
		vec.addElement(t);
		iIM.AddMsg(vec, null, 0);
	    } else {
		JOptionPane.showMessageDialog(this, 
		    topicViewBundle.getString("Could_not_find_topic") + t);
	    }
	} catch (Exception e)  {
	    JOptionPane.showMessageDialog(this, 
	      topicViewBundle.getString("Unknown_error_occurred_1"));
	}
    }

    /**
     * Needs privilege 16 on the topic, then removes the current message from the channel and steps
     * forward; a channel error is shown with its own message text.
     */
    private final void deleteMsg() {
	Manager.Out("DEBUG: TopicView.deleteMsg()");
	if (queue.size() == 0) {
	    return;
	}

	String q = (String)queue.elementAt(tabs.getSelectedIndex());	
   	NewsChannel t = TopicManager.getTopic(q);
	if (t != null && t.getDestination().equals(TopicManager.ID_TOPIC_ALERT_ID)) {
	    return;
	}
	try   {
	    if(t != null) {
		// 16: manage privilege
		if(!UserAccessControl.
		    hasPrivilege(t, 16))
		{
		    JOptionPane.showMessageDialog(this, 
		    topicViewBundle.getString(
		        "You_do_not_have_manage_privileges_for"));
		    return;
		}
		try {
		    t.removeMessage(currentMsgId);
		    goForward();
		} catch (CollaborationException ne) {
		  JOptionPane.showMessageDialog(this, ne.getMessage());
		}
	    } else {
		JOptionPane.showMessageDialog(this, 
		    topicViewBundle.getString("Could_not_find_topic") + t);
	    }
	} catch (Exception e)  {
	    JOptionPane.showMessageDialog(this, 
	      topicViewBundle.getString("Unknown_error_occurred_1"));
	}
    }

    /**
     * Needs privilege 16 on the selected topic, then opens AddMsg on the current message; returns
     * when that message is not found.
     */
    private void editMessage() {
	if (queue.size() == 0) {
	    return;
	}
	 
	int index = tabs.getSelectedIndex();
	String id = (String)queue.elementAt(index);
	try {
	    if(!UserAccessControl.
		hasPrivilege(TopicManager.getTopic(id), 16))
	    {
		String msg = topicViewBundle.getString(
		    "You_must_have_manage_privileges_to");
		JOptionPane.showMessageDialog(this, msg);
		return;
	    }
	} catch (Exception e) {
	    JOptionPane.showMessageDialog(this, 
		topicViewBundle.getString("Unknown_error_occurred_2"));
	}
	NewsChannel t = TopicManager.getTopic(id);
	Message m = TopicManager.getTopicMessage(id, currentMsgId);
	if (m == null) {
	    return;
	}
	new AddMsg(m, t);
    }

    /**
     * Showing applies stored preferences in this order: move lock, resizability, tab placement,
     * tab visibility, tools, size clamped to the button-row minimum, always-on-top. Hiding first
     * stores geometry through refresh, which is skipped before the timer exists.
     */
    public final void setVisible(boolean visible) {
	if (visible) {
	    super.setVisible(visible);
		
	    _isMoveLocked = 
		iIMPropsUtil.isTopicMoveLocked(
		    CurrentUserManager.getCurrentUserProperties());
	    setResizable(
		!iIMPropsUtil.isTopicResizeLocked(
		    CurrentUserManager.getCurrentUserProperties()));
	    setTabPlacement();
	    toggleTabs(
		iIMPropsUtil.isHideTopicTabEnabled(
		    CurrentUserManager.getCurrentUserProperties()));
	    setToolsVisible(!iIMPropsUtil.isHideTopicToolsEnabled(
		CurrentUserManager.getCurrentUserProperties()));
	    Dimension d = iIMPropsUtil.getTopicWindowDim(
		CurrentUserManager.getCurrentUserProperties());
	    Manager.Out("d.width: " + d.width);
	    if (d.width < minWidthSoAllButtonsShow) {
		d.width = minWidthSoAllButtonsShow;
	    }
		
	    setSize(d);
	    invalidate();
	    validate();
	    setOnTop(iIMPropsUtil.isTopicOnTopEnabled(
		CurrentUserManager.getCurrentUserProperties()));
	} else {
	    refresh();
	    super.setVisible(visible);
	}
    }

    /**
     * Clamps the frame to the screen and centres it; e.g. a 600x400 frame on a 1280x1024 screen
     * goes to (340, 312).
     */
    private void centerWindow() {
	// Get the dimension of the screen
	Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	Dimension frameSize = this.getSize();
		
	if (frameSize.height > screenSize.height) {
	    frameSize.height = screenSize.height;
	}
	if (frameSize.width > screenSize.width) {
	    frameSize.width = screenSize.width;
	}
		
	// Locate window on the center of screen.
	this.setLocation(
	    (screenSize.width - frameSize.width) / 2,
	    (screenSize.height - frameSize.height) / 2);
    }

    /**
     * Ignores every event while the current panel scrolls. Timer ticks call update only when not
     * paused, not busy, and with rotation enabled. Buttons map straight to their actions. The help
     * item is caught by the button branch, which comes before the menu-item branch.
     */
    public final void actionPerformed(ActionEvent event) {     
	if (getCurrentMessageView().IS_SCROLLING) {
	    return;
	}
	setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
 		
	Object object = event.getSource();
 	if (object == timer) {
 	    if (isUpdating() || _isPaused) {
 		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
 		return;
 	    } else if (iIMPropsUtil.isRotateTopicEnabled(
		CurrentUserManager.getCurrentUserProperties())) 
	    {
 		update();
	    }
		
 	} else if (object == btnLeft) {
 	    gomiPrevious();
 	} else if (object == btnPause) {
	    doPause(!_isPaused);
 	} else if (object == btnRight) {
	    goForward();
 	} else if (object == btnSettings) {
 	    iIM.showSettings(
		CurrentUserManager.getCurrentPrincipal(), null);
  	} else if (Manager.ALLOW_NEWS_MANAGEMENT && object == btnManage) {
		iIM.openTopicManager();
 	} else if (object == btnClose) {
 	    close(true);
 	} else if (object == btnHelp || object == miHelp) {
 	    HelpManager.showHelp("viewtopics");			
 	} else if (object == btnSubscribe) {
	    iIM.showTopicSubscription();
 	} else if (object == btnCommunicator) {
	    iIM.showBuddyList(false);
 	} else if (object == btnPost) {
 	    addMsg();
 	} else if (object == btnDelete) {
 	    deleteMsg();			
 	} else if (object instanceof JMenuItem) {
		doPause(false);
 		if (object == miNext) { 
		    goForward();
 		} else if (object == miPrevious) {
		    gomiPrevious();
 		} else if (object == miPostNewMsg) {
 		    addMsg();
 		} else if (object == miHideTools) { 
	            setToolsVisible(!pnlButtons.isVisible());
 		} else if (object == miMarkAsSeen) {
 		    markMessage();
 		} else if (object == miViewSource) {
 		    viewSource();
 		} else if (object == miSettings) {
 		  iIM.showSettings(
		    CurrentUserManager.getCurrentPrincipal(), null);
 	    	} else if (object == miManage) {
		    iIM.openTopicManager();
 		} else if (object == miSubscribe) {
	    	    iIM.showTopicSubscription();			
 		} else if (object == miCommunicator) {
  	    	    iIM.showBuddyList(false);			
 		} else if (object == miSave) {
 		    saveTopic();
 		} else if (Manager.ALLOW_CHAT && object == miReply) {
 		    sendReply();
 		} else if (Manager.ALLOW_SEND_ALERTS && object == miForward) {
 		    forwardMsg();
 		} else if (object == miProperties) {
 		    showProperties();
 		} else if (object == miScroll) {
 		    setScroll();
 		} else if (object == miHideTabs) {
 		    toggleTabs();
 		} else if (object == miTabNorth) {
 		    setTabPosition(JTabbedPane.TOP);
 		} else if (object == miTabSouth) {
 		    setTabPosition(JTabbedPane.BOTTOM);
 		} else if (object == miTabEast) {
 		    setTabPosition(JTabbedPane.RIGHT);
 		} else if (object == miTabWest) {
 		    setTabPosition(JTabbedPane.LEFT);
 		} else if (object == miEdit) {
 		    editMessage();
 		} else if (object == miClose) {
 		    close(true);
 		} else if (object == miPrint) {
 		    iIMUtility.printDoc(this, getTitle(), txtMessage);
 		}
 	}
 	setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
    
    /** 
     * Updates the [Post] and [Delete]
     * buttons to let the user know if the
     * user has permission to post or delete.
     */
    private void updateButtonsforTab() {
	// Both start disabled and stay so for the alert topic or an empty queue. Manage privilege
	// enables both, but the final call sets Post from the write privilege alone, e.g. manage
	// without write leaves only Delete on.
	Manager.Out("DEBUG: TopicView.updateButtonsforTab()");
	btnPost.setEnabled(false);
	btnDelete.setEnabled(false);		    
	if (queue.size() == 0) {
	    return;
	}
	    
	String q = (String)queue.elementAt(tabs.getSelectedIndex());
	if (TopicManager.ID_TOPIC_ALERT_ID.equals(q)) { 
	    return;
	}
	NewsChannel t = TopicManager.getTopic(q);
        
	// 16: manage privilege
	if (UserAccessControl.hasPrivilege(t, 16))
	{
	    btnDelete.setEnabled(true);
	    btnPost.setEnabled(true);
	}

	// 4: write privilege
  	btnPost.setEnabled(
	    UserAccessControl.hasPrivilege(t, 4));
    }

    /**
     * Only changes from the tab pane trigger changeTab.
     */
    public void stateChanged(ChangeEvent event) {
      if(event.getSource() == tabs) {
	changeTab();
      }
    }

    /**
     * Shows the context menu on a right click or the platform popup trigger, and builds its items
     * on demand.
     */
    class PopupListener extends MouseAdapter implements PopupMenuListener {
	public void mousePressed(MouseEvent e) {
 	    maybeShowPopup(e);
 	}
 
	/**
	 * A release in the message pane counts as seeing the topic: the new-message flag is cleared
	 * and alert read-marking runs before the popup check.
	 */
	public void mouseReleased(MouseEvent e) {
	    if (queue.size() == 0) {
		return;
	    }
			
	    String tmp = (String)queue.elementAt(tabs.getSelectedIndex());
	    _channelsWithNewMessage.removeElement(tmp);
	    markRead();
			
	    maybeShowPopup(e);
	}
 
	private void maybeShowPopup(MouseEvent e) {
 	    if (SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger()) {
 	        popup.show(e.getComponent(), 
 			       new Point(e.getX(), e.getY()));
 	    }
 	}

	public void popupMenuCanceled(PopupMenuEvent popupMenuEvent) {
	}
 
	/**
	 * Adding items to the popup took them out of the menu bar's menus, since a component has one
	 * parent, so buildMenus puts them back when the popup closes.
	 */
	public void popupMenuWillBecomeInvisible(PopupMenuEvent popupMenuEvent) { 
	    popup.removeAll();
 	    popup.revalidate();
	    buildMenus();
	}

	/**
	 * Items depend on state: placement items only without the move lock and only while tabs show;
	 * reply and mark-as-seen only for a message found in the selected topic; post only when the
	 * tab title is not the alert id; edit only without the move or resize lock.
	 */
	public void popupMenuWillBecomeVisible(PopupMenuEvent popupMenuEvent) { 
	    popup.removeAll();
 	    popup.revalidate();
	    if (!_isMoveLocked) {
		if (tabs.isVisible()) {
		    popup.add(miTabNorth);
		    popup.add(miTabSouth);
		    popup.add(miTabEast);
		    popup.add(miTabWest);
		}
 		popup.add(miHideTabs);
 	    }
 	    popup.addSeparator();
		
	    int index = tabs.getSelectedIndex();
	    String id = (String)queue.elementAt(index);
	    Message m = TopicManager.getTopicMessage(id, currentMsgId);
	    if (m != null) {
		if (Manager.ALLOW_CHAT) {
		    popup.add(miReply);
		    popup.addSeparator();
		}
		
		popup.add(miMarkAsSeen);
	    }
	    
	    if (!_isMoveLocked) {
		popup.add(miScroll);
 		popup.addSeparator();
 	    }
 			    
	    if (!tabs.getTitleAt(index).equals(TopicManager.ID_ALERT_ID)) {
		popup.add(miPostNewMsg);
	    }
	   
            if (!_isMoveLocked) {
 		popup.add(miHideTools);
 		popup.add(miProperties);
		if (Manager.ALLOW_SEND_ALERTS) {
		    popup.add(miForward);
		}
 		popup.add(miViewSource);
		if (Manager.ALLOW_SETTINGS_CHANGES) {
		    popup.add(miSettings);
		}
 	    }
	    
	    if(!_isMoveLocked && 
	        !iIMPropsUtil.
		    isTopicResizeLocked(
			CurrentUserManager.getCurrentUserProperties()))
	    {
		popup.add(miEdit);
	    }
	    
 	    popup.addSeparator();	 	    
 	    popup.add(miSave);
	    
 	    if (!_isMoveLocked) { 
		popup.add(miPrint);
 	    }
	}
    }

    /**
     * Number of windows constructed and not yet disposed.
     */
    public static int getOpenedTopicsCount() {
	return _openedTopics;
    }
   
    /**
     * Ignores topics with no tab. The first notice for a topic adds it to the shared new-message
     * list and, outside the alert id, plays sound 6, flashes the frame and sets the alert mark on
     * each listed tab. A message, when given, is then printed and stored with TopicManager.
     */
    public void addMessage(String id, Message message) {
	Manager.Out("Topic Id: "+id);
	
	if(!queue.contains(id)) return;		
	
	if (!_channelsWithNewMessage.contains(id)) {
		_channelsWithNewMessage.addElement(id);
		if(id != TopicManager.ID_ALERT_ID) {
		  Sound.play(6);
		  flashOnce();

   		  for (int i = 0; i < _channelsWithNewMessage.size(); i++) {
  		    String tab = (String)_channelsWithNewMessage.elementAt(i);
  		    int index = queue.indexOf(tab);
  		    Manager.Out("TopicView.SubscriptionEventRunnable(): "
  		        + "Event is NEWTOPICMESSAGE, trying to blink: "
  		    + tab + " at index:" + index);
                    tabs.setAlertAt(index,true);
  		  }
		}
					
	}
	if(message == null) return;
	  ClientMessageFactory. printMessage(message);
	  TopicManager.addTopicMessage(id,message,true);
    }

	/**
	 * Escape anywhere in the focused window calls close(true), the same path as the Close button.
	 */
	protected JRootPane createRootPane() {
		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				close(true);
			}
		};
		JRootPane rootPane = new JRootPane();
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		rootPane.registerKeyboardAction(actionListener, stroke, 
			JComponent.WHEN_IN_FOCUSED_WINDOW);
		return rootPane;
	}



}
