/*
 * Builds and runs the client's main window: a tabbed frame with a contact tree and, when room
 * access or management is allowed, a room list, plus a toolbar, a status bar, a menu bar and one
 * shared right-click popup. Menu items are created once and moved between the menus and the popup,
 * so each popup close rebuilds the menus. actionPerformed routes every menu click by its source
 * object to status, contact, group, gateway, privacy and room actions. Presence changes arrive
 * through handleUserStatusChange, which plays sounds, sends alerts and retitles the window. An
 * idle thread switches between OPEN and IDLE when the native library is loaded.
 */
package com.meltatra.im.client.swing.communicator;

import com.meltatra.im.client.Sound;
import com.meltatra.im.client.iIM;
import com.meltatra.im.client.jni.JNILink;
import com.meltatra.im.client.manager.ApplicationManager;
import com.meltatra.im.client.manager.BuddyListManager;
import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.RoomManager;
import com.meltatra.im.client.manager.UserAccessControl;
import com.meltatra.im.client.manager.UserCache;
import com.meltatra.im.client.manager.UserInfo;
import com.meltatra.im.client.manager.UserPropsManager;
import com.meltatra.im.client.manager.UserStatusManager;
import com.meltatra.im.client.swing.Alert;
import com.meltatra.im.client.swing.SwingImageManager;
import com.meltatra.im.client.swing.config.PrivacySettingsPanel;
import com.meltatra.im.client.swing.config.Settings;
import com.meltatra.im.client.swing.dialogs.AboutDialog;
import com.meltatra.im.client.swing.dialogs.AddContact;
import com.meltatra.im.client.swing.dialogs.AddContactByUID;
import com.meltatra.im.client.swing.dialogs.AddRoomDialog;
import com.meltatra.im.client.swing.dialogs.AlertDialog;
import com.meltatra.im.client.swing.dialogs.AuthSubscription;
import com.meltatra.im.client.swing.dialogs.Status;
import com.meltatra.im.client.swing.dialogs.WatcherStatusDialog;
import com.meltatra.im.client.swing.login.ServiceRegistration;
import com.meltatra.im.client.util.ClientMessageFactory;
import com.meltatra.im.client.util.EditorUtility;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.SmartJPopupMenu;
import com.meltatra.im.client.util.StatusWindow;
import com.meltatra.im.client.util.StickyFileChooser;
import com.meltatra.im.client.util.SwingUtils;
import com.meltatra.im.client.util.SwingWorker;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationGroup;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Message;
import com.sun.im.service.PersonalContact;
import com.sun.im.service.PersonalGateway;
import com.sun.im.service.PersonalProfile;
import com.sun.im.service.PersonalStoreEntry;
import com.sun.im.service.Presence;
import com.sun.im.service.PresenceTuple;
import com.sun.im.service.PrivacyList;
import com.sun.im.service.util.PlatformUtil;
import com.sun.im.service.util.StringUtility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 *  Main window for Insta Messenger
 */
public class Communicator 
		extends DefaultCommunicator
		implements ChangeListener, MenuListener, PopupMenuListener {
	
	/**
	 * Strings for the labels, mnemonics and messages in this window; static so other classes can
	 * reach it through getCommBundle.
	 */
	static SafeResourceBundle communicatorBundle 
                = new SafeResourceBundle("com.meltatra.im.client.swing.communicator.communicator");
	
	/**
	 * Branding strings; stays null if the static block fails to load them, and setTitle() checks
	 * for that before use.
	 */
	static SafeResourceBundle brandBundle = null ;

	/**
	 * Single popup reused for the contact list and the status bar. Its items are the same objects
	 * as the menu bar items, so popupMenuWillBecomeInvisible empties it and rebuilds the menus.
	 */
	private SmartJPopupMenu popup;

	private  JMenuItem miProps; // for debugging

	private JTabbedPane tabbedPane;
	
	/**
	 * customStatusMenuItems holds one radio item per saved custom status. customStatusTypes and
	 * customStatusMessages are parallel lists filled by retrieveCustomStatus, so index i in all
	 * three describes the same entry.
	 */
	private ArrayList customStatusMenuItems;
	private ArrayList customPrivacyMenuItems;
	private ArrayList customStatusTypes;
	private ArrayList customStatusMessages;
	private ArrayList tmpArryMenuItems;

	/**
	 * Written in front of each group name in a saved contacts file. The importer strips these
	 * three characters, so the line ~~~Friends names the group Friends.
	 */
	public static final String CONTACT_FILE_GROUP_SUFFIX = "~~~";

	private final String defaultContactsExtension = ".iim";

	private String defaultContactsFilename = "mycontacts.iim";

	private String currentImportContactsFilename = defaultContactsFilename;

	private String currentSaveContactsFilename = defaultContactsFilename;

    private boolean LOG_LAST_VIEWED = false;

	/**
	 * Longest custom status text shown in a menu. Longer messages are cut to this many characters
	 * and get a suffix from the bundle.
	 */
	private static int MAX_POPUP_ITEM_LENGTH;

	static {
		// The brand bundle is looked up under a primary name with a default fallback. Any
		// exception is swallowed and brandBundle stays null.
		try {
			brandBundle = new SafeResourceBundle("com.sun.im.desktop.brand.brand",
					"com.sun.im.desktop.default.brand.brand");
		} catch (Exception e) {
		}
		MAX_POPUP_ITEM_LENGTH = 50;
	}

	/**
	 * Created on first use by showStatusWin and closed in dispose.
	 */
	private StatusWindow statusWin;

	private JLabel statusLabel;
	
    /**
     * Tab indexes. The room tab sits at TAB_VIEW_ROOM only when the contact tab exists; otherwise
     * it is at index 0 (see initComponents and getCurrentViewType).
     */
    public static final int TAB_VIEW_LIST = 0;
    public static final int TAB_VIEW_ROOM = 1;
    
	BuddyListPanel pnlBuddy;

    /**
     * Static so getRoomListPanel can hand it out. It stays null when neither room access nor room
     * management is allowed, so each use must repeat those flag checks or test for null.
     */
    static RoomListPanel pnlRooms;
    
    JPanel activePanel;

	BuddyButtonPanel pnlButtons;

	BuddyStatusPanel pnlStatus;

	BuddyExitPanel pnlTop;

	private JMenu fileMenu;

	private JMenu statusMenu;
	
	private JMenu privacyProfileMenu;
	
	private JCheckBoxMenuItem miprivacyVisible;
	
	private JMenuItem miPrivacyProfile;
	
	private ButtonGroup bgrpStatusMenu;
	
	private ButtonGroup bgrpEditBlockMenu;
	private ButtonGroup bgrpActiveBlockMenu;
	private ButtonGroup bgrpDefaultBlockMenu;

	private JRadioButtonMenuItem miStatusOnline;

	private JRadioButtonMenuItem miStatusAway;
	private JRadioButtonMenuItem miStatusAway1;
	private JRadioButtonMenuItem miStatusAway2;
	private JRadioButtonMenuItem miStatusAway3;
	private JRadioButtonMenuItem miStatusAway4;
	
	private JRadioButtonMenuItem miStatusInvisible;

	private JRadioButtonMenuItem miStatusBusy;

	private JMenuItem miStatusCustom;

	public JCheckBoxMenuItem miWatchUserStatus;

	private JMenuItem miNewGroup;

	private JMenuItem privacyMenu;
    
	private JMenuItem newBlockList;
    
	private JMenu activeBlockList;
    
    private JMenuItem showProfile;
    
	private JMenu editBlockList;
	
	private JMenu defaultBlockList;
	
	private JMenuItem miRenameGroup;

	private JMenuItem miDelete;

	private JMenuItem miAddUsers;
	
    private JMenu registerMenu;

	private JMenuItem miAddUsersById;

	private JMenuItem miSave;
	private JMenuItem miAuthorize_Again;
	private JMenuItem miRename_Contact;

	private JMenuItem miImport;

	private JMenuItem miAddConf;

	private JMenuItem miManage;

	private JMenuItem miUnsubscribe;

	private JMenuItem miViewOthers;

	private JMenuItem miExit;

	private JMenu viewMenu;

	private JCheckBoxMenuItem miToolBar;

	private JCheckBoxMenuItem miStatusBar;
	
	private JCheckBoxMenuItem miOfflineOnly;
	
	private JCheckBoxMenuItem miPending;

	private JMenu toolsMenu;

	private JMenuItem miChat;
	
	private JMenuItem miAlert;
	
	private JMenuItem miPoll;
	
	private JMenuItem miRoom;
	
	private JMenuItem miNews;
	
	private JMenuItem miFind;
	
	private JMenuItem miSettings;
	
	private JMenu helpMenu;

	private JMenuItem miHelp;

	private JMenuItem miAbout;
	private JMenuItem miInfo;
	
	private JMenuItem miPopupExpand;

	private JMenuItem miPopupCollapse;
	
	private JMenuItem miPopupChat;
	
	private JMenuItem miPopupSubscribe;
	private JMenuItem miPopupAlert;

	private JMenuItem miGtwLogin;
	private JMenuItem miGtwLogout;
	private JMenuItem miGtwUnregister;

	private JMenuBar menuBar;

	private JScrollPane scrollPane;

	/**
	 * Kept so importContacts can refuse to start a second import while this thread is still alive.
	 */
	private Thread _importContactsThread;

	private idleCheckThread idleCheck;

	public static SafeResourceBundle getCommBundle() {
		return communicatorBundle;
	}
	public static SafeResourceBundle getBrandBundle() {
		return brandBundle;
	}
	
	/**
	 * Order matters here. initComponents builds panels and menus, pack sizes them,
	 * BuddyListManager.init runs before the tree is cleared and expanded, and doInit restores the
	 * saved geometry and shows the window. The idle watcher starts only when the native library is
	 * loaded, because it calls JNILink.
	 */
	public Communicator() {
		
		initComponents();
		pack();

		BuddyListManager.init();
		pnlBuddy.clear();
		pnlBuddy.expandGroups();

		Manager.SHOW_ONLY_OFFLINE = iIMPropsUtil.getShowOnlyOfflineContacts(CurrentUserManager.getCurrentUserProperties());
		
		doInit();
		Manager.Out("BUDDYLIST: COMMUNICATOR STARTED");
		// Uses the same UserStatusManager call that setCurrentStatus keeps for Invisible, not the
		// variant that sends the status to the server at once.
		UserStatusManager.setCurrentUserStatus("OPEN", "");

        if (JNILink.JNI_LOADED) {
            // The thread loops until close() sets killIdleCheckThread or one of its JNILink checks
            // returns false.
            idleCheckThread idleCheck = new idleCheckThread();
			idleCheck.start(); // start idle-check timer
        }

		requestDefaultFocus();

	}

	/**
	 * Builds the content pane: toolbar at NORTH, tabs at CENTER, status panel at SOUTH. The
	 * contact tab is added only with presence access, and the room tab only with a room flag.
	 * Menus are built next, and the popup-only items after them, because the alert popup item
	 * copies miAlert's text.
	 */
	private void initComponents() {

		this.tabbedPane = new JTabbedPane();

		scrollPane = new JScrollPane();
			pnlButtons = new BuddyButtonPanel(this);
			pnlBuddy = new BuddyListPanel(this, pnlButtons);
			scrollPane.add(pnlBuddy);

        pnlRooms = null; // no room unless applicable

			pnlStatus = new BuddyStatusPanel(this);

        if (Manager.ALLOW_ROOM_ACCESS || 
            Manager.ALLOW_ROOM_MANAGEMENT) 
            pnlRooms = new RoomListPanel(this);

		popup = new SmartJPopupMenu();

		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());

		JPanel pnlContent = new JPanel();
		
		getContentPane().add(BorderLayout.NORTH, pnlButtons);
		getContentPane().add(BorderLayout.CENTER, tabbedPane);

        // Example: with presence access on, the contact tab takes index 0 and this becomes 1; with
        // it off, the room tab is titled at index 0.
        int effectiveRoomTabIndex = 0 ;
		if (Manager.ALLOW_PRESENCE_ACCESS) {
			tabbedPane.add(pnlBuddy);
			tabbedPane.setSelectedIndex(TAB_VIEW_LIST);
			tabbedPane.setSelectedComponent(pnlBuddy);

			tabbedPane.setTitleAt(
				TAB_VIEW_LIST,
				communicatorBundle.getString("contact_list"));
            effectiveRoomTabIndex = TAB_VIEW_ROOM ;
		}

        if(Manager.ALLOW_ROOM_ACCESS || 
            Manager.ALLOW_ROOM_MANAGEMENT){
			tabbedPane.add(pnlRooms);
			tabbedPane.setTitleAt( effectiveRoomTabIndex, 
				communicatorBundle.getString("conference"));
		}

		
		pnlButtons.setVisible(iIMPropsUtil.getShowToolBar(CurrentUserManager.getCurrentUserProperties()));
		// The status panel goes to the bottom; because the position is not NORTH, its separator is
		// put back on the panel.
		displayStatusPanelAtPostion(BorderLayout.SOUTH);
		if (!iIMPropsUtil.getShowStatusBar(CurrentUserManager.getCurrentUserProperties())) pnlStatus.setVisible(false);

		initStatusMenuItems();

		initMenuBar();
		populateMenuBar();
		listGateways();

		miPopupExpand =
			SwingUtils.menuItem(
				this,
				communicatorBundle,
				"mi_Expand",
				null,
				null);
		miPopupExpand.setFont(miPopupExpand.getFont().deriveFont(Font.BOLD));

		miPopupCollapse =
			SwingUtils.menuItem(
				this,
				communicatorBundle,
				"mi_Collapse",
				null,
				null);
		miPopupCollapse.setFont(miPopupCollapse.getFont().deriveFont(Font.BOLD));

		if (Manager.ALLOW_CHAT) {
			miPopupChat =
			SwingUtils.menuItem(
			   this,
			   communicatorBundle,
			   "Chat",
			   "Chat_M",
			   "Chat_A");
			miPopupChat.setFont(miPopupChat.getFont().deriveFont(Font.BOLD));
		}
	
		if (Manager.ALLOW_SEND_ALERTS) {
			// Copies miAlert's text, so initMenuBar must already have created miAlert under the
			// same ALLOW_SEND_ALERTS flag.
			miPopupAlert =
			SwingUtils.menuItem(
				   this,
				   miAlert.getText(),
				   null,
				   null);
			miPopupAlert.setFont(miPopupAlert.getFont().deriveFont(Font.BOLD));
		}
		
		miGtwLogin =
                    SwingUtils.menuItem(
                            this,
                            communicatorBundle,
                            "logon",
                            null,
                            null);
                miGtwLogin.setFont(miGtwLogin.getFont().deriveFont(Font.BOLD));
                miGtwLogout =
                    SwingUtils.menuItem(
                            this,
                            communicatorBundle,
                            "logoff",
                            null,
                            null);
                miGtwLogout.setFont(miGtwLogout.getFont().deriveFont(Font.BOLD));
                miGtwUnregister =
                    SwingUtils.menuItem(
                            this,
                            communicatorBundle,
                            "remove_service",
                            null,
                            null);
                miGtwUnregister.setFont(miGtwUnregister.getFont().deriveFont(Font.BOLD));

		tabbedPane.addChangeListener(this); // here b/c some components not there till end of initComp()

        popup.addPopupMenuListener(this);

	}
 
    private Hashtable _services = null;
    /**
     * Fills the Register menu with one check box per gateway found in the personal store, and is
     * re-run each time that menu opens.
     */
    private void listGateways() {
        try {
            PersonalStoreEntry[] gtw = Manager._personalStoreSession
                    .search(1, "*", "gateway");
            // A null search result disables the register menu. Otherwise the menu is emptied and
            // refilled, so repeated openings do not add duplicate entries.
            if (gtw == null) {
                registerMenu.setEnabled(false);
            } else {
                registerMenu.removeAll();
                _services = new Hashtable();
                for (int i = 0; i < gtw.length; i++) {
                    JCheckBoxMenuItem tmpMenuItem = new JCheckBoxMenuItem(gtw[i].getDisplayName());
                    if (tmpMenuItem != null)
                        tmpMenuItem.addActionListener(this);
                    // Keyed by entry id so actionPerformed can map a clicked item back to the
                    // gateway to register.
                    _services.put(gtw[i].getEntryId(), tmpMenuItem);
                    // A gateway that already has an entry in the store counts as registered. Its
                    // item is checked and disabled so it cannot be registered a second time.
                    boolean selected = Manager._personalStoreSession.getEntry(
                            "gateway", gtw[i].getEntryId()) != null;
                    tmpMenuItem.setSelected(selected);
                    tmpMenuItem.setEnabled(!selected);
                    registerMenu.add(tmpMenuItem);
                }
                
            }
        } catch (CollaborationException e) {
            System.err.println("Communicator.initComponents(): CollaborationException thrown: " + e);
        }
    }

	/**
	 * Example: if the brand bundle is missing or its messenger.title is empty, the title falls
	 * back to Communicator_title. The accessible description gets the same text.
	 */
	private void setTitle() {
		String title = null;
		if ( Communicator.brandBundle != null){
			title = Communicator.brandBundle.getString("messenger.title");
		}
		if (title == null || title.compareTo("") == 0)
			title = communicatorBundle.getString("Communicator_title");
		   this.setTitle(title);
		   this.getAccessibleContext().setAccessibleDescription(title);
	}

	/**
	 * Shows the window with the saved size and position. reLoad calls it again, so it runs more
	 * than once. pnlRooms is refreshed only under the room flags that create it.
	 */
	public void doInit() {

		setTitle();

	    pnlBuddy.refresh();
        if(Manager.ALLOW_ROOM_ACCESS || 
           Manager.ALLOW_ROOM_MANAGEMENT) pnlRooms.refresh();

		this.setSize(iIMPropsUtil.getBuddyWindowDim(CurrentUserManager.getCurrentUserProperties()));
		this.setLocation(iIMPropsUtil.getBuddyWindowPoint(CurrentUserManager.getCurrentUserProperties()));

		Manager.Out("refreshUserList()");

		this.setVisible(true);

	}

	/**
	 * Creates the fixed status radio items and puts them in one button group so only one is
	 * selected. This window is registered as their listener, and Online starts selected. The
	 * custom lists are reset and then refilled by buildCustomStatusMenuItems, which also needs
	 * bgrpStatusMenu to exist already.
	 */
	private void initStatusMenuItems() {

		bgrpStatusMenu = new ButtonGroup();

		miStatusOnline =
			new JRadioButtonMenuItem(
			communicatorBundle.getString("mi_status_onlineMenuItem"),
			SwingImageManager.getIcon(
				"/com/sun/im/desktop/presenceicons/cl_online.png",
				"/com/sun/im/desktop/default/presenceicons/cl_online.png",
				this));
		miStatusOnline.setSelected(true);
		miStatusAway =
			new JRadioButtonMenuItem(
				communicatorBundle.getString("mi_status_awayMenuItem"),
				SwingImageManager.getIcon(
					"/com/sun/im/desktop/presenceicons/cl_away.png",
					"/com/sun/im/desktop/default/presenceicons/cl_away.png",
						this));
		
		miStatusAway1 =
			new JRadioButtonMenuItem(
				communicatorBundle.getString("mi_status_awayMenuItem1"),
				SwingImageManager.getIcon(
					"/com/sun/im/desktop/presenceicons/cl_away.png",
					"/com/sun/im/desktop/default/presenceicons/cl_away.png",
						this));
		miStatusAway2 =
			new JRadioButtonMenuItem(
				communicatorBundle.getString("mi_status_awayMenuItem2"),
				SwingImageManager.getIcon(
					"/com/sun/im/desktop/presenceicons/cl_away.png",
					"/com/sun/im/desktop/default/presenceicons/cl_away.png",
						this));
		miStatusAway3 =
			new JRadioButtonMenuItem(
				communicatorBundle.getString("mi_status_awayMenuItem3"),
				SwingImageManager.getIcon(
					"/com/sun/im/desktop/presenceicons/cl_away.png",
					"/com/sun/im/desktop/default/presenceicons/cl_away.png",
						this));
		miStatusAway4 =
			new JRadioButtonMenuItem(
				communicatorBundle.getString("mi_status_awayMenuItem4"),
				SwingImageManager.getIcon(
					"/com/sun/im/desktop/presenceicons/cl_away.png",
					"/com/sun/im/desktop/default/presenceicons/cl_away.png",
						this));
		
		miStatusInvisible =
			new JRadioButtonMenuItem(
				communicatorBundle.getString("mi_status_invisibleMenuItem"),
				SwingImageManager.getIcon(
					"/com/sun/im/desktop/presenceicons/cl_offline.png",
					"/com/sun/im/desktop/default/presenceicons/cl_offline.png",
						this));
		miStatusBusy =
			new JRadioButtonMenuItem(
				communicatorBundle.getString("mi_status_busyMenuItem"),
				SwingImageManager.getIcon(
					"/com/sun/im/desktop/presenceicons/cl_dnd.png",
					"/com/sun/im/desktop/default/presenceicons/cl_dnd.png",
							this));
		
		// The custom entry is a plain menu item outside the button group; it opens the Status
		// dialog instead of selecting a state.
		miStatusCustom =
			SwingUtils.menuItem(
				null,
				communicatorBundle,
				"mi_status_customMenuItem",
				"mi_status_customMenuItem_M",
				null);

		bgrpStatusMenu.add(miStatusOnline);
		bgrpStatusMenu.add(miStatusBusy);
		bgrpStatusMenu.add(miStatusAway);
		bgrpStatusMenu.add(miStatusAway);
		bgrpStatusMenu.add(miStatusAway1);
		bgrpStatusMenu.add(miStatusAway2);
		bgrpStatusMenu.add(miStatusAway3);
		bgrpStatusMenu.add(miStatusAway4);
		bgrpStatusMenu.add(miStatusInvisible);

		miStatusOnline.addActionListener(this);
		miStatusBusy.addActionListener(this);
		
		miStatusAway.addActionListener(this);
		miStatusAway1.addActionListener(this);
		miStatusAway2.addActionListener(this);
		miStatusAway3.addActionListener(this);
		miStatusAway4.addActionListener(this);
		
		miStatusInvisible.addActionListener(this);
		miStatusCustom.addActionListener(this);

		customStatusTypes = new ArrayList();
		customStatusMessages = new ArrayList();


		buildCustomStatusMenuItems();

	}

	/**
	 * Creates each menu and item once. Items tied to a Manager flag are only created when that
	 * flag is set, so later uses repeat the same flag check. The menus themselves are filled later
	 * by populateMenuBar and the update methods.
	 */
	private void initMenuBar() {
		fileMenu = new JMenu(communicatorBundle.getString("File"));
		// Each mnemonic is the first character of its *_M string, so that string must be
		// non-empty.
		fileMenu.setMnemonic(
			communicatorBundle.getString("File_M").charAt(0));
		
		statusMenu = new JMenu(communicatorBundle.getString("Change_my_status"));
		privacyProfileMenu = new JMenu(communicatorBundle.getString("Privacy_Profile"));
		newBlockList = SwingUtils.menuItem(
				this,
				communicatorBundle,
				"New_Block_List",
				"New_Block_List_M",
				null);
		activeBlockList = new JMenu(communicatorBundle.getString("Active_Block_List"));
		editBlockList = new JMenu(communicatorBundle.getString("Edit_Block_List"));
		defaultBlockList = new JMenu(communicatorBundle.getString("Default_Block_List"));
		statusMenu.setMnemonic(
				communicatorBundle.getString("Change_my_status_M").charAt(0));
		privacyProfileMenu.setMnemonic(
				communicatorBundle.getString("Privacy_Profile_M").charAt(0));

		miNewGroup =
			SwingUtils.menuItem(
				this,
				communicatorBundle,
				"New_Contact_Group",
				"New_Contact_Group_M",
				null);
		miPrivacyProfile =
				SwingUtils.menuItem(
					this,
					communicatorBundle,
					"Manage_Profile",
					"Manage_Profile_M",
					null);
		miprivacyVisible = 
			new JCheckBoxMenuItem(communicatorBundle.getString("mi_visible"),null);
		miRenameGroup =
			SwingUtils.menuItem(
				this,
				communicatorBundle,
				"Rename_Contact_Group",
				"Rename_Contact_Group_M",
				null);
		miDelete =
			SwingUtils.menuItem(
				this,
				communicatorBundle,
				"Delete",
				"Delete_M",
				"Delete_A");
		miAddUsers =
			SwingUtils.menuItem(
				this,
				communicatorBundle,
				"Add_Users",
				"Add_Users_M",
				null);
		
		registerMenu =
                    new JMenu  (communicatorBundle.getString("mi_register"));
                String mnemonicStr = communicatorBundle.getString("mi_register_M");
                // The register mnemonic is set only when its string is present and non-empty.
                if((mnemonicStr!= null) && ! "".equals(mnemonicStr))
                    registerMenu.setMnemonic(mnemonicStr.charAt(0));
        
		miViewOthers =
		  SwingUtils.menuItem(
			  this,
			  communicatorBundle,
			  "Manage_Contacts",
			  "Manage_Contacts_M",
			  null);

		miAddUsersById =
			SwingUtils.menuItem(
				this,
				communicatorBundle,
				"Add_Users_by_ID",
				"Add_Users_by_ID_M",
				null);

		miSave =
			SwingUtils.menuItem(
				this,
				communicatorBundle,
				"Save_Contacts",
				"Save_Contacts_M",
				null);

//  these are separate menu items so they can be enabled/disabled, separately
		miAuthorize_Again =
			SwingUtils.menuItem(
				this,
				communicatorBundle,
				"mi_Request_Authorization_Again",
				"mi_Request_Authorization_Again_M",
				null);
		miRename_Contact =
			SwingUtils.menuItem(
				this,
				communicatorBundle,
				"Rename_Contact",
				"Rename_Contact_M",
				null);

		miImport =
			SwingUtils.menuItem(
				this,
				communicatorBundle,
				"Import_Contacts",
				"Import_Contacts_M",
				null);

        // miAddConf and miUnsubscribe exist only with room access, and miManage only when
        // management is also allowed. updateFileMenu and setContactMenu use the same nesting.
        if( Manager.ALLOW_ROOM_ACCESS){
			miAddConf =
				SwingUtils.menuItem(
					this,
					communicatorBundle,
					"Add_Conference",
					"Add_Conference_M",
					null);

            if (Manager.ALLOW_ROOM_MANAGEMENT)
                miManage =
                    SwingUtils.menuItem(
                        this,
                        communicatorBundle,
                        "Manage_Conference",
                        "Manage_Conference_M",
                        null);

			miUnsubscribe =
				SwingUtils.menuItem(
					this,
					communicatorBundle,
					"btnDelete_text",
					"btnDelete_text_M",
					null);
		}

		miExit =
			SwingUtils.menuItem(
				this,
				communicatorBundle,
				"Exit",
				"Exit_M",
				"Exit_A");

		viewMenu = new JMenu(communicatorBundle.getString("View"));
		viewMenu.setMnemonic(
			communicatorBundle.getString("View_M").charAt(0));
		miToolBar = SwingUtils.checkBoxMenuItem(
				this,
				communicatorBundle,
				"Tool_Bar",
				"Tool_Bar_M",
				null);
		miStatusBar = SwingUtils.checkBoxMenuItem(
				this,
				communicatorBundle,
				"Status_Bar",
				"Status_Bar_M",
				null);
		miOfflineOnly = SwingUtils.checkBoxMenuItem(
                     this,
                     communicatorBundle,
                     "Show_Only_Offline_Contacts",
                     "Show_Only_Offline_Contacts_M",
                     null);
		miPending = SwingUtils.checkBoxMenuItem(
                     this,
                     communicatorBundle,
                     "Show_Pending_Contacts",
                     "Show_Pending_Contacts_M",
                     null);
		
		// The check boxes start from the saved user properties. The two contact-filter flags are
		// also copied into Manager, where the tree reads them.
		miToolBar.setSelected(iIMPropsUtil.getShowToolBar(CurrentUserManager.getCurrentUserProperties()));
		miStatusBar.setSelected(iIMPropsUtil.getShowStatusBar(CurrentUserManager.getCurrentUserProperties()));
		Manager.SHOW_ONLY_OFFLINE = iIMPropsUtil.getShowOnlyOfflineContacts(CurrentUserManager.getCurrentUserProperties());
		miOfflineOnly.setSelected(Manager.SHOW_ONLY_OFFLINE);
                Manager.SHOW_PENDING_CONTACTS = iIMPropsUtil.getShowPendingContacts(CurrentUserManager.getCurrentUserProperties());
		miPending.setSelected(Manager.SHOW_PENDING_CONTACTS);
                
		toolsMenu = new JMenu(communicatorBundle.getString("Tools"));
		toolsMenu.setMnemonic(
			communicatorBundle.getString("Tools_M").charAt(0));
		
		if (Manager.ALLOW_PRESENCE_ACCESS)
			miWatchUserStatus = SwingUtils.checkBoxMenuItem(
					this,
					communicatorBundle,
					"Alert_if_User_Status_Changes",
					"Alert_if_User_Status_Changes_M",
					null);
		

		if (Manager.ALLOW_CHAT) 
			miChat = SwingUtils.menuItem(
					this,
					communicatorBundle,
					"Chat",
					"Chat_M",
					"Chat_A");
		
		if (Manager.ALLOW_SEND_ALERTS) 
			miAlert = SwingUtils.menuItem(
					this,
					communicatorBundle,
					"Alert",
					"Alert_M",
					"Alert_A");
		
		if (Manager.ALLOW_POLLS) 
			miPoll = SwingUtils.menuItem(
	                                this,
	                                communicatorBundle,
	                                "Poll",
	                                "Poll_M",
	                                "Poll_A");

		// Enter Room stays disabled until conferenceSelected enables it for a chosen room.
		if (Manager.ALLOW_ROOM_ACCESS){ 
			miRoom = SwingUtils.menuItem(
	                                this,
	                                communicatorBundle,
	                                "Enter_Room",
	                                "Enter_Room_M",
	                                null);
			miRoom.setEnabled(false);
		}
		if (Manager.ALLOW_NEWS_ACCESS) 
			miNews = SwingUtils.menuItem(
	                                this,
	                                communicatorBundle,
	                                "News",
	                                "News_M",
	                                "News_A");

        if (Manager.ALLOW_SETTINGS_CHANGES)
		miSettings = SwingUtils.menuItem(
				this,
				communicatorBundle,
				"Settings",
				"Settings_M",
				"Settings_A");
		
		// This debug item is added to the contact popup only when debugging is on and the user is
		// an admin.
		miProps = SwingUtils.menuItem(this,
                        "DEBUG: Show User Properties", null, null);

		helpMenu = new JMenu(communicatorBundle.getString("Help"));
		helpMenu.setMnemonic(
			communicatorBundle.getString("Help_M").charAt(0));
		miHelp =
			SwingUtils.menuItem(
				this,
				communicatorBundle,
				"Help_Topics",
				"Help_Topics_M",
				"Help_Topics_A");
		miAbout =
			SwingUtils.menuItem(
				this,
				communicatorBundle,
				"About",
				null,
				null);
				miInfo =
		SwingUtils.menuItem(
			this,
			communicatorBundle,
			"Info",
			null,
			null);

		miAbout.setMnemonic(
			communicatorBundle.getString("About_M").charAt(0));

		// The menu bar order is File, View, Tools, Help. This window listens on each top menu so
		// menuSelected can rebuild View, Privacy and Register when they open.
		menuBar = new JMenuBar();
		menuBar.add(fileMenu);  
		menuBar.add(viewMenu);
		menuBar.add(toolsMenu);

		menuBar.add(helpMenu);
		setJMenuBar(menuBar);
		menuBar.setToolTipText("");

		fileMenu.addMenuListener(this); 
		privacyProfileMenu.addMenuListener(this);
		viewMenu.addMenuListener(this);
		toolsMenu.addMenuListener(this);
		helpMenu.addMenuListener(this);
		miprivacyVisible.addActionListener(this);
		miprivacyVisible.setSelected(true);
		
		registerMenu.addMenuListener(this);

		// setContactMenu fills the File menu and sets enabled states for the contact tab as the
		// starting view.
		setContactMenu();
		if (Manager.ALLOW_PRESENCE_ACCESS) miWatchUserStatus.setEnabled(false); // only allow when user-list selected

	}

	/**
	 * Rebuilt each time the View menu opens, so the list of open frames from ApplicationManager is
	 * current. The contact filter items appear only with presence access.
	 */
	private void reloadViewMenu() {

		viewMenu.removeAll();
		viewMenu.add(miToolBar);
		if (Manager.ALLOW_PRESENCE_ACCESS){
			viewMenu.add(miStatusBar);
			viewMenu.addSeparator();
			viewMenu.add(miOfflineOnly);
                        viewMenu.add(miPending);
		}
		viewMenu.addSeparator();
		ApplicationManager.setFrameListInMenu(this, viewMenu);

	}

	/**
	 * Rebuilds the status submenu in a fixed order: away, online, busy, the four preset away
	 * messages, the saved custom statuses if any, the custom entry, then invisible.
	 * showStatusChangePopup repeats this order for the status bar popup.
	 */
	private void updateStatusMenu() {

		statusMenu.removeAll();
		statusMenu.add(miStatusAway);
		statusMenu.add(miStatusOnline);
		statusMenu.add(miStatusBusy);
		statusMenu.addSeparator();
		statusMenu.add(miStatusAway1);
		statusMenu.add(miStatusAway2);
		statusMenu.add(miStatusAway3);		
		statusMenu.add(miStatusAway4);		
		
		if (customStatusMenuItems.size() > 0) {
			statusMenu.addSeparator();

			for (int i = 0; i < customStatusMenuItems.size(); i++) {
				statusMenu.add((JMenuItem) customStatusMenuItems.get(i));
			}
		}
		statusMenu.addSeparator();
		
		statusMenu.add(miStatusCustom);

		statusMenu.addSeparator();
		statusMenu.add(miStatusInvisible);

	}

	/**
	 * Reloads the privacy lists through buildPrivacyProfileMenuItems and shows one check box per
	 * list, followed by a separator and the manage entry. It runs each time the Privacy Profile
	 * menu opens.
	 */
	private void updatePrivacyMenu() {
		buildPrivacyProfileMenuItems();

		 privacyProfileMenu.removeAll();	
		
         // add the menu items for each priv list
		 if(privacyArray != null){
	         Iterator i = privacyArray.iterator();
	         while (i.hasNext()) {
	        	 privacyProfileMenu.add((JMenuItem) i.next());
	         }
	       }
		
		 privacyProfileMenu.addSeparator();
		 privacyProfileMenu.add(miPrivacyProfile);
	}

	
	private ArrayList privacyArray = new ArrayList();

	/**
	 * Empties and refills the File menu from the Manager flags. Presence publishing adds status,
	 * privacy, register and delete; contact management adds the group, add, save and import
	 * entries; room access adds the room entries. Exit is always last.
	 */
	private void updateFileMenu(boolean forContactList) {

		fileMenu.removeAll();

		if (Manager.ALLOW_PRESENCE_PUBLISH) {
            fileMenu.add(statusMenu);
    		fileMenu.add(privacyProfileMenu);
                fileMenu.add(registerMenu);
                
            fileMenu.add(miDelete);
    		fileMenu.addSeparator();
        }
		if (Manager.ALLOW_CONTACT_MANAGEMENT) {
			fileMenu.add(miNewGroup);
			fileMenu.add(miRenameGroup);
			fileMenu.addSeparator();
			fileMenu.add(miAddUsers);
			fileMenu.add(miAddUsersById);
			fileMenu.addSeparator();
			fileMenu.add(miSave);
			fileMenu.add(miImport);
			fileMenu.addSeparator();
		}
		if (Manager.ALLOW_ROOM_ACCESS){
				fileMenu.add(miAddConf);
				if (Manager.ALLOW_ROOM_MANAGEMENT)
					fileMenu.add(miManage);
				fileMenu.add(miUnsubscribe);
				fileMenu.addSeparator();
		}
		fileMenu.add(miExit);
        }
	
	private void populateBlockList(){
			updatePrivacyMenu();
			}

    /**
     * Puts the shared items back into File, Status, Tools and Help. It runs at start and whenever
     * the popup closes, because showing the popup moved some of these items out of their menus.
     */
    private void populateMenuBar() {
		updateFileMenu(true);
		updateStatusMenu();

		toolsMenu.removeAll();
                if (Manager.ALLOW_CHAT)
                    toolsMenu.add(miChat);
		if (Manager.ALLOW_SEND_ALERTS)
			toolsMenu.add(miAlert);
		
		if (Manager.ALLOW_POLLS)
            toolsMenu.add(miPoll);
		
		if (Manager.ALLOW_ROOM_ACCESS){
			toolsMenu.add(miRoom);
		}
		
		if (Manager.ALLOW_NEWS_ACCESS){
			toolsMenu.addSeparator();
			toolsMenu.add(miNews);
		}

		if (Manager.ALLOW_PRESENCE_ACCESS){
			toolsMenu.addSeparator();
			toolsMenu.add(miWatchUserStatus);
		}
		toolsMenu.add(miAuthorize_Again);

        if (Manager.ALLOW_CONTACT_MANAGEMENT) {
            toolsMenu.addSeparator();
			toolsMenu.add(miViewOthers);
        }


        if (Manager.ALLOW_SETTINGS_CHANGES){
			toolsMenu.addSeparator();
			toolsMenu.add(miSettings);
		}

		helpMenu.removeAll();
		helpMenu.add(miHelp);
		helpMenu.add(miAbout);

	}

	/**
	 * Sets menu states from the kind of node selected in the contact tree. The checks run in this
	 * order and the first match wins; with nothing selected, no state changes.
	 */
	public void setUserGroupMenu() {
		
		if (pnlBuddy.isContactSelected())
			userSelected(pnlBuddy.getSelectedContactID());
		else if (pnlBuddy.isContactFolderSelected())
			groupSelected();
		else if (pnlBuddy.isLDAPGroupSelected())
            ldapGroupSelected();
        else if (pnlBuddy.isGatewaySelected())
            gatewaySelected();
        else if (pnlBuddy.isServiceFolderSelected())
            servicesFolderSelected();
	}


    /**
     * Does nothing when rooms are disabled or no room is selected; otherwise enables the room
     * actions through conferenceSelected.
     */
    public void setRoomListMenu() {

        if (pnlRooms == null) return;
        if ( pnlRooms.isSelectionEmpty()) return;
        
		conferenceSelected();
    }
	
    /**
     * Sets menu states for the contact tab. Group and add actions are on; rename, delete and
     * re-authorize are off until a selection enables them; room actions are off. It ends with
     * setUserGroupMenu so the current tree selection re-enables what applies to it.
     */
    public void setContactMenu() {

		updateFileMenu(true);

		if (Manager.ALLOW_CONTACT_MANAGEMENT) {
			miNewGroup.setEnabled(true);
			miRenameGroup.setEnabled(false); // enabled, disabled if item
			miDelete.setEnabled(false);
			miAddUsers.setEnabled(true); // if group item
			miAddUsersById.setEnabled(true);
			miSave.setEnabled(true);
			miAuthorize_Again.setEnabled(false); // disabled if group item
			miImport.setEnabled(true);
		}
		if (Manager.ALLOW_ROOM_ACCESS){
			miRoom.setEnabled(false);
			miAddConf.setEnabled(false);
			if (Manager.ALLOW_ROOM_MANAGEMENT)
				miManage.setEnabled(false);
			miUnsubscribe.setEnabled(false);
		}
		miOfflineOnly.setEnabled(true);
		miPending.setEnabled(true);

		if (Manager.ALLOW_CHAT) 
			miChat.setEnabled(true);
		if (Manager.ALLOW_SEND_ALERTS) 
			miAlert.setEnabled(true);
		if (Manager.ALLOW_POLLS) 
			miPoll.setEnabled(true);

		setUserGroupMenu();

	}
    
    /**
     * Sets menu states for the room tab. Contact editing, chat, alert and the contact filters are
     * disabled; adding rooms, and managing them where allowed, is enabled. setRoomListMenu then
     * turns on enter and unsubscribe if a room is selected.
     */
    public void setRoomMenu() {
		if (Manager.ALLOW_PRESENCE_ACCESS) miWatchUserStatus.setEnabled(false);

		updateFileMenu(false);

		if (Manager.ALLOW_CONTACT_MANAGEMENT) {

			miNewGroup.setEnabled(false);
			miRenameGroup.setEnabled(false); // enabled, disabled if item
			miDelete.setEnabled(false);
			miAddUsers.setEnabled(false); // if group item
			miAddUsersById.setEnabled(false);
			miSave.setEnabled(false);
			miAuthorize_Again.setEnabled(false); // disabled if group item
			miImport.setEnabled(false);
		}
		if (Manager.ALLOW_ROOM_ACCESS){
			miAddConf.setEnabled(true);
		}
		if (Manager.ALLOW_ROOM_ACCESS && Manager.ALLOW_ROOM_MANAGEMENT){
			miManage.setEnabled(true);
		}
		miOfflineOnly.setEnabled(false);
		miPending.setEnabled(false);

		if (Manager.ALLOW_CHAT) 
			miChat.setEnabled(false);
		if (Manager.ALLOW_SEND_ALERTS) 
			miAlert.setEnabled(false);
		if (Manager.ALLOW_POLLS) {
		}
			
		setRoomListMenu();
    }

	/**
	 * For a contact group, rename, delete and both add actions are enabled and re-authorize is
	 * turned off. The watch box is disabled when presence access exists.
	 */
	public void groupSelected() {
		if (Manager.ALLOW_PRESENCE_ACCESS) miWatchUserStatus.setEnabled(false);

		if (Manager.ALLOW_CONTACT_MANAGEMENT) {
			miRenameGroup.setEnabled(true); // enabled, disabled if item
			miDelete.setEnabled(true);
			miAddUsers.setEnabled(true); // if group item
			miAddUsersById.setEnabled(true);
			miAuthorize_Again.setEnabled(false); // disabled if group item
	}
	}
	
    /**
     * Server groups can be deleted from the list but not renamed or re-authorized.
     */
    public void ldapGroupSelected() {
        miWatchUserStatus.setEnabled(false);
        miRenameGroup.setEnabled(false); // enabled, disabled if item
        miDelete.setEnabled(true);
        miAuthorize_Again.setEnabled(false); // disabled if group item
    }


    /**
     * Login is enabled when the gateway has no user info or shows offline, and logout otherwise.
     * Example: a gateway whose UserInfo reports offline gets login on and logout off. With no
     * gateway selected, the gateway items keep their states.
     */
    public void gatewaySelected() {
        miWatchUserStatus.setEnabled(false);
        miRenameGroup.setEnabled(false); // enabled, disabled if item
        miAuthorize_Again.setEnabled(false);
        miDelete.setEnabled(false);
        PersonalGateway gtw = pnlBuddy.getSelectedGateway();
        if (gtw != null) {
            UserInfo ui = UserStatusManager.getUserInfoObject(gtw.getEntryId());
            boolean loggedout = false;
            if (ui == null || ui.isOffLine()) {
                loggedout = true;
            }
            miGtwLogin.setEnabled(loggedout);
            miGtwLogout.setEnabled(!loggedout);
        }
    }

    public void servicesFolderSelected() {
        miWatchUserStatus.setEnabled(false);
        miRenameGroup.setEnabled(false); // enabled, disabled if item
        miAuthorize_Again.setEnabled(false);
        miDelete.setEnabled(false);
    }
    
    /**
     * Reflects the selected contact. The watch check box shows whether the contact is watched for
     * any change and is usable only for regular users. Delete is off for a member shown under a
     * server group node. Re-authorize is on only when UserCache does not count the id as a regular
     * user.
     */
    public void userSelected(String id) {
        if (Manager.ALLOW_PRESENCE_ACCESS) {
            if(UserStatusManager.isUserSetForAlertAny(id))
                miWatchUserStatus.setSelected(true);
            else
                miWatchUserStatus.setSelected(false);
            miWatchUserStatus.setEnabled(UserCache.isRegularUser(id));
        }

        if (Manager.ALLOW_CONTACT_MANAGEMENT) {
            miRenameGroup.setEnabled(false); // enabled, disabled if item
            BaseTreeNode node = pnlBuddy.getSelectedNode();
            if (node.getParent() instanceof LDAPGroupTreeNode)
                miDelete.setEnabled(false);
            else
                miDelete.setEnabled(true);
            if(UserCache.isRegularUser(id))
                miAuthorize_Again.setEnabled(false);
            else
                miAuthorize_Again.setEnabled(true);
            miAddUsers.setEnabled(true);
            miAddUsersById.setEnabled(true);
        }
    }
    
    
    /**
     * Enables entering and leaving the selected room and turns the toolbar chat button on;
     * conferencedeSelected reverses all three.
     */
    public void conferenceSelected() {
		if (Manager.ALLOW_ROOM_ACCESS) {
			miRoom.setEnabled(true);
			miUnsubscribe.setEnabled(true);
		}
		pnlButtons.getChatButton().setEnabled(true); // turn chat button on
    }


    public void conferencedeSelected() {
		if (Manager.ALLOW_ROOM_ACCESS)
			miRoom.setEnabled(false);
		pnlButtons.getChatButton().setEnabled(false); // turn chat button off
		if (Manager.ALLOW_ROOM_ACCESS)
			miUnsubscribe.setEnabled(false);
    }

	/**
	 * Re-runs doInit, which restores title, size and position, and then reloads the contact tree.
	 */
	public void reLoad() {
		doInit();
		pnlBuddy.reload();
	}

	// Focus Listener
	public void focusGained(FocusEvent e) {
		hidePopup();
	}

	public void focusLost(FocusEvent e) {
		hidePopup();
	}

	/**
	 * On Windows, when a tray icon exists and the user chose to hide when minimized, the geometry
	 * is saved and the frame is hidden. Otherwise minimizing is left to the system.
	 */
	public void windowIconified(WindowEvent e) {
		
		if (PlatformUtil.isWin()
				&& iIMPropsUtil.getShowTrayIcon(CurrentUserManager.getCurrentUserProperties())
				&& iIMPropsUtil.getHideWhenMinimizedStatus(CurrentUserManager.getCurrentUserProperties())
				&& (iIM._buddylist != null)
				&& (iIM._buddylist.isTrayIconPresent())) {

			saveBuddyListSettings();
			setVisible(false);
		}
	}

	// WindowListener Event Listeners
	public void windowDeiconified(WindowEvent e) {
		setVisible(true);
	}

	/**
	 * Closing from the frame goes through close(true), which may ask to exit when this is the last
	 * active window.
	 */
	public void windowClosing(WindowEvent event) {
		close(true);
	}

	/**
	 * Refreshes the toolbar, the room panel under the room flags and the contact tree, and also
	 * saves the window geometry.
	 */
	public void refresh(){
		pnlButtons.refresh();

        if (Manager.ALLOW_ROOM_ACCESS || 
            Manager.ALLOW_ROOM_MANAGEMENT) 
                pnlRooms.refresh();
            
		saveBuddyListSettings();
		pnlBuddy.refresh();

	}	


    public static RoomListPanel getRoomListPanel() {
        return pnlRooms;
    }

	public void setEnabledWatchUserStatusMenu(boolean value) {
		miWatchUserStatus.setEnabled(value);
	}

        public void setEnabledDeleteMenu(boolean value) {
		miDelete.setEnabled(value);
	}
        
	/**
	 * Loads the stored properties of the first selected contact's profile and shows them one per
	 * line as key = value in a text viewer, titled with the contact's display name. Any failure,
	 * including an empty selection, is shown in a message dialog.
	 */
	private void showUserProperties(PersonalContact[] nu) {
        try {
            PersonalProfile pp  = Manager._personalStoreSession.getProfile(
                    UserCache.getPrincipal(nu[0].getEntryId()));
            Properties p = UserPropsManager.loadUserProperties(pp);

            StringBuffer buf = new StringBuffer("*** Properties for " + nu[0].getEntryId());
            for (Enumeration e = p.keys() ; e.hasMoreElements() ;) {
                Object key = e.nextElement();
                buf.append(key);
                buf.append("    =    ");
                buf.append(p.get(key));
                buf.append("\n");
            }

            EditorUtility.viewSource(buf.toString(),StringUtility.substitute(
                    	communicatorBundle.getString("Properties_For_"), "__MACRO__",
                    	nu[0].getDisplayName()));
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e);
        }
    }

	public void changeFont() {
		pnlBuddy.changeFont();
		if (pnlRooms != null)
			pnlRooms.changeFont();
	}

	/**
	 * Chats with the selected contacts when the contact tab is showing and presence is allowed;
	 * otherwise, with room access, enters the selected room. When no tab is selected, it does
	 * nothing.
	 */
	public void chat() {

		if (tabbedPane.getSelectedIndex() == -1){
			return;
		}
		if (Manager.ALLOW_PRESENCE_ACCESS && tabbedPane.getSelectedIndex() == TAB_VIEW_LIST) 
			pnlBuddy.handleListChat();
		else if (Manager.ALLOW_ROOM_ACCESS)
			pnlRooms.enterSelectedRoom();
	}

	public void poll() {
		pnlBuddy.handleListPoll();
	}

	public void sendAlert() {
		pnlBuddy.handleListAlert();
	}

	/**
	 * Each time the window is shown, always-on-top is reapplied through JNILink if the user set
	 * it; hiding needs no such step.
	 */
	public void setVisible(boolean b) {
		if (b) {
			super.setVisible(b);
			if (iIMPropsUtil.getBuddyOnTopStatus(CurrentUserManager.getCurrentUserProperties()))
				JNILink.alwaysOnTop(this, true);
		} else
			super.setVisible(b);

	}

	public void alertReply() {
        System.out.println("TODO");
        System.out.println("TODO");
        System.out.println("TODO");
	}

	/**
	 * Opens the add-by-id dialog for the given group. The id and the possibly changed group are
	 * read as soon as setVisible returns, and a null or empty id stops here. The search uses type
	 * 0, the user search.
	 */
	public void addUserByID(String group) {


		AddContactByUID addByUID = new AddContactByUID(this, true, group);
		addByUID.setLocationRelativeTo(this);
		addByUID.setVisible(true);
		String id = addByUID.getUID();
		group = addByUID.getGroup();
		if (id == null || id.length() == 0) return;
		searchAndAdd(group,id,0);

		this.repaint();

	}
	/**
	 * Searches the directory for id. A search failure is printed and treated as no result, which
	 * shows a not-found message worded by searchType (0 for users). After a single match, the
	 * group is expanded and the list updated.
	 */
	private void searchAndAdd(String group, String id, int searchType) {
		
		CollaborationPrincipal[] res = null;
		try {
			res = UserCache.search(id, searchType);
		} catch (CollaborationException e) {
			e.printStackTrace();
			res = null;
		}
		if (res == null || res.length==0) {
			String msg = null;
			if(searchType == 0)
				msg = communicatorBundle.getString("No_User_with_that_ID_was_not_found");
			else
				msg = communicatorBundle.getString("No_Group_with_that_ID_was_not_found");
			JOptionPane.showMessageDialog(this, msg);
		}

		// extract IDs into an array
		else {

			// Several matches open the search dialog so the user can choose; a single match is
			// added directly.
			if ( res.length>1) {
				startSearch(id, res, group);
			} else {

	
                if (res[0] instanceof CollaborationGroup) {
                	String[] tmp = new String[1];
                	// Groups are stored with a g: prefix on their UID, so a group whose UID is
                	// sales becomes g:sales; users keep their plain UID.
                	tmp[0] = "g:"+res[0].getUID();
                	addElementsToBuddyListGroup(tmp, group);
                } else {
                    String[] tmp = new String[res.length];
                    for (int i=0; i<res.length; i++) {
                        tmp[i] = res[i].getUID();
                    }
                    addElementsToBuddyListGroup(tmp, group);
                }
			BuddyListManager.setBuddyListGroupExpanded(group);
			updateBuddylist(false);
		}
		}
	}
	
    /**
     * DnD functionality
     *
     * @param group - contact group to add user to
     * @param user - name of user (User Display Name) 
     * @param server - server of the user, defaults to the current user's server
     * @return 0 if the user or group was added, 1 otherwise
     */
    public int dragAndDrop( String group, String user, String server) {

    	PersonalStoreEntry[] res;
    	try {
    		// Looks up the dropped name as a contact id first (search type 0) and, if nothing
    		// matches, as a group by name (type 1). Only exactly one match is added; zero or
    		// several matches return 1.
    		res = Manager._personalStoreSession.search( 0, 
    										user, // user: user id (or profile name)
    										"contact" );
            if( server == null)
               server = CurrentUserManager.getCurrentUserServer();

            if( res == null || res.length == 0 ){
                Manager.Out("Communicator.dragAndDrop(): Searching by name for DnD");
    		    res = Manager._personalStoreSession.search( 1, 
    										    user, // user: user id (or profile name)
	        							    	"group" );
            }							      

    	
    		if ( (res != null) && (res.length > 0) && (res.length<=1)){
                if (res[0] instanceof CollaborationGroup) {
                    String[] tmp = new String[1];
                    tmp[0] = "g:"+res[0].getEntryId();
                    addElementsToBuddyListGroup(tmp, group);
                    return 0;
                }
                String[] tmp = new String[res.length];
                for (int i=0; i<res.length; i++) {
                    tmp[i] = res[i].getEntryId();
                }
                Manager.Out(
                        "Communicator.dragAndDrop(): Adding user: " + tmp[0]
                        + " to group: " + group);
				addElementsToBuddyListGroup(tmp, group);
				return 0 ;
            }
    	
    	}catch(CollaborationException e){
    		System.err.println("Communicator.dragAndDrop(): CollaborationException thrown: " + e );
         }

        return 1 ;
    }


	public void validatePopup() {
		hidePopup();
	}
	
	/**
	 * Returns quietly when the popup has not been created yet.
	 */
	public final void hidePopup() {
		if (popup == null)
			return;
		popup.setVisible(false);
	}

	/**
	 * Fills the shared popup for the current tree selection. Folders get expand or collapse plus
	 * the group and add actions; contacts and server groups get watch, chat, alert, delete and
	 * rename; gateways get login, logout and remove. With nothing selected on the contact tab, a
	 * hint is shown instead.
	 */
	public void showListPopup(Component c, Point clickPoint) {
        
		validatePopup();

		String id = pnlBuddy.getSelectedID();

		if (id == null) {
            
			if (Manager.ALLOW_PRESENCE_ACCESS && tabbedPane.getSelectedIndex() == TAB_VIEW_LIST) {
				String msg = communicatorBundle.getString("First_select_a_user_or_contact_group");
				JOptionPane.showMessageDialog(this, msg);
			}
			return;
		}
		if (pnlBuddy.isContactFolderSelected() || pnlBuddy.isServiceFolderSelected()) {

            if( pnlBuddy.getSelectionExpansionState() ){
				popup.add(miPopupCollapse);
            }else{
				popup.add(miPopupExpand);
            }
			if (Manager.ALLOW_CONTACT_MANAGEMENT) {
                popup.addSeparator();
				popup.add(miNewGroup);
				popup.add(miRenameGroup);
				popup.add(miDelete);
                popup.add(miAuthorize_Again);
				popup.addSeparator();
				popup.add(miAddUsers);
				popup.add(miAddUsersById);
                popup.addSeparator();
			}
			
			if (Manager.ALLOW_CHAT) 
				popup.add(miChat);
			if (Manager.ALLOW_SEND_ALERTS) 
				popup.add(miAlert);

		} else if (pnlBuddy.isContactSelected() || pnlBuddy.isLDAPGroupSelected()) {

			if (Manager.ALLOW_PRESENCE_ACCESS){
				popup.add(miWatchUserStatus);
				popup.addSeparator();
			}
			// Click action 1 adds the plain chat item and the bold alert item. Any other value
			// adds the bold chat item and the plain alert item.
			if (iIMPropsUtil.getUserClickAction(CurrentUserManager.getCurrentUserProperties()) == 1) {
				if (Manager.ALLOW_CHAT) {popup.add(miChat);}
				if (Manager.ALLOW_SEND_ALERTS) {popup.add(miPopupAlert);}
			} else {
				if (Manager.ALLOW_CHAT) {popup.add(miPopupChat);}
				if (Manager.ALLOW_SEND_ALERTS) {
                    popup.add(miAlert);
                    popup.addSeparator();
                }
			}
			popup.add(miDelete);
			popup.add(miAuthorize_Again);
			popup.add(miRename_Contact);
			
			if (pnlBuddy.isContactSelected()) {
				CollaborationPrincipal[] selectedUsers = pnlBuddy.getSelectedUsers();
				// Settings appear only for a single selected contact who is the current user, or
				// for any single contact when the current user is an admin.
				if((CurrentUserManager.isCurrentUserID(id) || (!CurrentUserManager.isCurrentUserID(id) && 
	    			UserAccessControl.isAdmin())) && selectedUsers != null && selectedUsers.length==1) {
					if (Manager.ALLOW_SETTINGS_CHANGES){
						popup.addSeparator();
						popup.add(miSettings);
					}
				}
			}
			
			if (Manager.debugEnabled() && UserAccessControl.isAdmin()) {
				popup.addSeparator();
				popup.add(miProps);
			}
		} else if (pnlBuddy.isGatewaySelected()) {
                    popup.add(miGtwLogin);
                    popup.add(miGtwLogout);
                    popup.add(miGtwUnregister);
                    gatewaySelected();
                    
		}
		
		popup.show(pnlBuddy, clickPoint);
	}


	
	/**
	 * Uses the same entries and order as the Status submenu, shown over the status bar. This takes
	 * the items out of statusMenu until the popup closes.
	 */
	public void showStatusChangePopup(Point clickPoint) {

		validatePopup();

		popup.add(miStatusAway);
		popup.add(miStatusOnline);
		popup.add(miStatusBusy);
		popup.addSeparator();
            popup.add(miStatusAway1);
            popup.add(miStatusAway2);
            popup.add(miStatusAway3);
            popup.add(miStatusAway4);
		if (customStatusMenuItems.size() > 0) {
			popup.addSeparator();

			for (int i = 0; i < customStatusMenuItems.size(); i++) {
				popup.add((JMenuItem) customStatusMenuItems.get(i));
			}
		}
		popup.addSeparator();
		popup.add(miStatusCustom);
		popup.addSeparator();
		popup.add(miStatusInvisible);
		popup.show(pnlStatus, clickPoint);
	}

	/**
	 * Rereads the saved custom statuses and replaces the old custom items. The old items are
	 * removed from the status button group first so they do not stay grouped with the new ones.
	 */
	private void buildCustomStatusMenuItems() {
		JRadioButtonMenuItem tmpMenuItem = null;
		String toDisplay = null;

		retrieveCustomStatus();
		boolean selected = false ;
		if (customStatusMenuItems != null) {
			for (int i = 0; i < customStatusMenuItems.size(); i++) {
				bgrpStatusMenu.remove(
					(AbstractButton) customStatusMenuItems.get(i));
				// Remembers whether a custom item was selected before the rebuild. A chosen custom
				// status is moved to slot 0, so in that case the new first item is selected.
				if (!selected)
					selected =
						((AbstractButton) customStatusMenuItems.get(i)).isSelected();
			}
		}
		customStatusMenuItems = new ArrayList();

		for (int i = 0; i < customStatusMessages.size(); i++) {
			toDisplay = (String) customStatusMessages.get(i);

			// Example: a 60-character message keeps its first 50 characters followed by the
			// bundle's continuation suffix.
			if (toDisplay.length() > MAX_POPUP_ITEM_LENGTH) {
				toDisplay = toDisplay.substring(0, MAX_POPUP_ITEM_LENGTH);
				toDisplay += communicatorBundle.getString("toBeContinued_Suffix");
			}
			// Only the OPEN and AWAY types get an item and icon created here.
			if (((String) customStatusTypes.get(i)).equals("OPEN")) {
				tmpMenuItem =
					new JRadioButtonMenuItem(
						toDisplay,
						SwingImageManager.getIcon(
							"/com/sun/im/desktop/presenceicons/cl_online.png",
							"/com/sun/im/desktop/default/presenceicons/cl_online.png",
							this));

			} else if (((String) customStatusTypes.get(i)).equals("AWAY")) {
				tmpMenuItem =
					new JRadioButtonMenuItem(
						toDisplay,
						SwingImageManager.getIcon(
							"/com/sun/im/desktop/presenceicons/cl_away.png",
							"/com/sun/im/desktop/default/presenceicons/cl_away.png",
							this));

			}
			if (tmpMenuItem != null)
				tmpMenuItem.addActionListener(this);
			bgrpStatusMenu.add(tmpMenuItem);
			customStatusMenuItems.add(tmpMenuItem);
		}
		if (selected && customStatusMenuItems.size() > 0)
			((AbstractButton) customStatusMenuItems.get(0)).setSelected(true);
	}

	/**
	 * Creates a check box for each privacy list name from UserAccessControl, checked when that
	 * list is active, and stores them in privacyArray for updatePrivacyMenu and actionPerformed.
	 * Errors are printed and leave whatever items were built before the failure.
	 */
	private void buildPrivacyProfileMenuItems() {
		try{
		JCheckBoxMenuItem menuItem = null ;
		String listName = null;
		privacyArray = new ArrayList();
		Vector privacyList = null;
		privacyList = UserAccessControl.initPrivacyLists();
        if(privacyList.size() > 0){
         for (int i=0; i<privacyList.size(); i++) {
        	 listName = (String)privacyList.get(i) ;
		     menuItem = new JCheckBoxMenuItem(listName);
		    
		     if (menuItem != null) menuItem.addActionListener(this);
		     
		     if(UserAccessControl.isActivePrivacyList(listName))
		    	 menuItem.setSelected(true);
		     privacyArray.add(menuItem);
	           	}
	       	}
		}catch(CollaborationException ce){
			ce.printStackTrace();
		}catch(Exception ex){
			ex.printStackTrace();
		}
    }

	private void changeTab() {
	}

	/**
	 * Writes the current frame size and position into the user properties; doInit reads them back
	 * at start.
	 */
	public void saveBuddyListSettings() {

		iIMPropsUtil.setBuddyWindowDim(CurrentUserManager.getCurrentUserProperties(), this.getSize());
		iIMPropsUtil.setBuddyWindowPoint(CurrentUserManager.getCurrentUserProperties(), this.getLocation());

	}

	/**
	 * Saves the user settings when settings changes are allowed, stops the idle thread through
	 * killIdleCheckThread, and disposes the frame later on the event thread.
	 */
	public void close() {
		Manager.Out("Communicator / close()");
		if (Manager.ALLOW_SETTINGS_CHANGES){
			try {
				UserPropsManager.saveUserSettingsNow(CurrentUserManager.getCurrentProfile(),
						CurrentUserManager.getCurrentUserProperties(), true);
			} catch (CollaborationException e) {
				e.printStackTrace();
			}
		}
		
		killIdleCheckThread = true; // stop idle timer

		// dispose is queued on the event thread so it runs after the current event handling
		// finishes.
		SwingUtilities.invokeLater(new Runnable () {
			public void run() {
				dispose();
		}
		});
	}

	/**
	 * Hides the frame, closes the status window and each panel, and removes the tab listener
	 * before the frame releases its resources.
	 */
	public void dispose() {
		
		this.setVisible( false );
		
		if (statusWin != null) {
			statusWin.close();
			statusWin = null;
		}
		tabbedPane.removeChangeListener(this);
		// Clears DefaultCommunicator._changeListenerAdded once this window's listener has been
		// removed.
		DefaultCommunicator._changeListenerAdded = false;
	
		pnlStatus.close();
		pnlBuddy.close();

		pnlButtons.close();
        if (pnlRooms != null) pnlRooms.close();
        
		this.removeAll();
		super.dispose();

	}

	/**
	 * Always saves the geometry first. When asked to show the exit dialog and this is the last
	 * active object, it exits only if iIM.canExit agrees; otherwise the frame is hidden and
	 * removed from ApplicationManager.
	 */
	public void close(boolean show_dlg) {
        saveBuddyListSettings();
		if (show_dlg && ApplicationManager.isLastActiveObject()) {
			if (iIM.canExit(this)) {
    			iIM.exit(this);
			}
		} else {
			setVisible(false);
			ApplicationManager.removeActiveObject(this);
		}
	}

	/**
	 * Fills the bundle text: __MACRO__ becomes the contact's display name and __MACRO1__ their
	 * current status message from UserInfo.
	 */
	private String getAlertMsg( String uid ){
        String msg  = StringUtility.substitute(
                        communicatorBundle.getString("_Status_is_now_"),
                        "__MACRO__",
                        UserCache.getDisplayName(uid));
        UserInfo ui = UserStatusManager.getUserInfoObject(uid);
        return StringUtility.substitute(msg, "__MACRO1__", ui.curMsg);
	}

	/**
	 * Builds an HTML message whose subject and body name the contact and their new status,
	 * addresses it to the current user and hands it to Alert.handleAlertMsg. A failure to create
	 * the message is printed.
	 */
	private void sendStatusChangeAlert(String uid) {
	    try {

	        Manager.Out("Communicator.sendStatusChangeAlert)(): Alert status change On" + uid );
	    	Message m = Manager._messageSession.createMessage();
	        String subj = StringUtility.substitute(
                            communicatorBundle.getString("m_subject"),
                            "__MACRO__",
                            UserCache.getDisplayName(uid));
	        String msgType = "text/html";
	        String content = getAlertMsg(uid);
	        ClientMessageFactory.updateMessage(m, content, msgType, subj);
            m.addRecipient(CurrentUserManager.getCurrentUserID());
            Alert alert = iIM._alert;
            Alert.handleAlertMsg(m);
	     } catch (CollaborationException e) {
	     	e.printStackTrace();
	     }
	}

	/**
	 * Sets the status watch of the selected contact:
	 * 1 = on, 2 = off, 0 = any change, other values clear the watch.
	 */
	private void addStatusChangeListener(ActionEvent event, int type) {
		PersonalContact nu = pnlBuddy.getCurrentSelectedUser();
		if (nu == null) {
			return;
		}
		if (! Manager.ALLOW_PRESENCE_ACCESS) {
			return;
		}

		// Switches to the contact tab first; the tree is updated once the watch has changed.
		tabbedPane.setSelectedIndex(TAB_VIEW_LIST);

		if (type == 1) {
				UserStatusManager.setUserWatchedOn(nu.getEntryId());
		} else if (type == 2) {
				UserStatusManager.setUserWatchedOff(nu.getEntryId());
		} else if(type == 0){
				UserStatusManager.setUserWatchedAny(nu.getEntryId());
		}else{
				UserStatusManager.clearStatusWatch(nu.getEntryId());
		}
		pnlBuddy.updateBuddyList();

	}

	private PersonalContact getCurrentSelectedUser() {
		return pnlBuddy.getCurrentSelectedUser();
	}

	/**
	 * Going offline plays sound 1 unless this is the first status update for the contact, so the
	 * initial presence load stays silent. An alert is sent when the contact is watched for going
	 * offline or for any change.
	 */
	private void handleStatusOff(String uid) { // Closed

		if (!UserStatusManager.isFirstUpdate(uid)) {
            Sound.play(1);
		}
		if (UserStatusManager.isUserSetForAlertOff(uid) || UserStatusManager.isUserSetForAlertAny(uid))
			sendStatusChangeAlert(uid);

	}

	/**
	 * Same pattern as handleStatusOff, with sound 2 and the watch-on flag.
	 */
	private void handleStatusOn(String uid) {
		
		if (!UserStatusManager.isFirstUpdate(uid)) {
				Sound.play(2);
		}
		if (UserStatusManager.isUserSetForAlertOn(uid) || UserStatusManager.isUserSetForAlertAny(uid))
			sendStatusChangeAlert(uid);

	}
        

	/**
	 * Away, busy and chat changes alert only when the contact is watched for any change; their
	 * sounds are 5, 8 and 7.
	 */
	private void handleStatusAway(String uid) { 

		if (!UserStatusManager.isFirstUpdate(uid)) {
			Sound.play(5);
		}
		if (UserStatusManager.isUserSetForAlertAny(uid))
			sendStatusChangeAlert(uid);
	}

	private void handleStatusBusy(String uid) {

		if (!UserStatusManager.isFirstUpdate(uid)) {
			Sound.play(8);
		}

		if (UserStatusManager.isUserSetForAlertAny(uid))
			sendStatusChangeAlert(uid);
	}

    /**
     * Opens WatcherStatusDialog with the view_others title, centred on this window.
     */
    private void viewWatchers() {
        WatcherStatusDialog watcherStatusDialog = new WatcherStatusDialog(this, communicatorBundle.getString("view_others"), true);
        watcherStatusDialog.setLocationRelativeTo(this);
        watcherStatusDialog.setVisible(true);
    }

    /**
     * Set by close() to stop the idle thread; it is checked at the top of each loop and before
     * each status switch.
     */
    private boolean killIdleCheckThread = false;
	private void handleStatusChat(String uid) {

		if (!UserStatusManager.isFirstUpdate(uid)) {
			Sound.play(7);
		}
		if (UserStatusManager.isUserSetForAlertAny(uid))
			sendStatusChangeAlert(uid);

	}

	private void handleUnknownStatus(String reason) {

		Manager.Out("UNKNOWN STATUS");
		Manager.Out(reason);
	}

	/**
	 * The native active window is read before the status window is created or shown, and restored
	 * afterwards, so the notice does not take focus away from that window. The window and its
	 * label are created once and later only retitled.
	 */
	private void showStatusWin(String title) {

		Point p = new Point(10, 5);
		long lng = JNILink.getActiveWindow(); // before launch status window, get active window

		if (statusWin == null) {

			statusLabel = new JLabel(title);
			statusLabel.setToolTipText(title);

			statusWin = new StatusWindow(this, statusLabel, p, Color.white);

		} else {
			statusLabel.setText(title);
			statusLabel.setToolTipText(title);
			statusWin.showStatusScreen();
		}

		iIM.setActiveWindow(lng); // shift focus back to current window

	}

	/**
	 * Ignores the current user's own changes. Otherwise the frame is titled with the display name,
	 * a dash, and the reason, or the status when the reason is null or empty; a contact shown as
	 * jdoe going AWAY gives jdoe-AWAY. show_stat_win 1 always pops the status window, and 2 pops
	 * it only while this frame is hidden.
	 */
	private void setTitle(String uid, String status, String reason) {
		Manager.Out("Communicator.setTitle(): user: " + uid);
		if (uid.equals(CurrentUserManager.getCurrentUserID())) {
			return;
		}
		StringBuffer buf = new StringBuffer(UserCache.getDisplayName(uid));
		buf.append("-");
		UserStatusManager.getUserInfoObject(uid);
		if (reason != null && !reason.equals("")) {
			buf.append(reason);
		} else {
			buf.append(status);
		}
		this.setTitle(buf.toString());
		int show_stat_win = iIMPropsUtil.getShowUserStatusWin(CurrentUserManager.getCurrentUserProperties());

		if (!this.isVisible() && show_stat_win == 2) {
			showStatusWin(buf.toString());
		} else {
			if (show_stat_win == 1) {
				showStatusWin(buf.toString());
			}
		}
		buf = null;
	}

	/**
	 * Skips updates where both the status and its message match the previous ones. Otherwise the
	 * window is retitled and the status string is dispatched: OPEN, CLOSED, AWAY, BUSY and CHAT
	 * each play a sound and may alert, and anything else is only logged. The contact's tree entry
	 * is refreshed last.
	 */
	public void handleUserStatusChange(String uid, String status, String reason) {

		UserInfo ui = UserStatusManager.getUserInfoObject(uid);

		if (ui.prevStatus == ui.curStatus && ui.prevMsg.equals(ui.curMsg)){
			return;
		}
		setTitle(uid, status, reason);

		if (status.equals("OPEN")) {
			handleStatusOn(uid);
		} else if (status.equals("CLOSED")) {
			handleStatusOff(uid);
		} else if (status.equals("AWAY")) {
			handleStatusAway(uid);
		} else if (status.equals("BUSY")) {
			handleStatusBusy(uid);
		} else if (status.equals("CHAT")) {
			handleStatusChat(uid);
		} else {
			handleUnknownStatus(reason);
		}
		pnlBuddy.notifyContactInfoChanged(uid);
	}
	
	public void notifyContactInfoChanged(String uid) {
		pnlBuddy.notifyContactInfoChanged(uid);
	}

	/**
	 * Invoked when a subscription request is received.
	 * If automatic add contact is enabled, the user is added to the
	 * contact list and authorized; if automatic approval is enabled,
	 * the user is authorized; otherwise a dialog box is presented.
	 */
	public void handleOnSubscribeRequest(final Presence p) {
		boolean approve = false;
		Object[] o = p.getTuples().toArray();
		 PresenceTuple pt = null;
		if (o.length > 0) {
			pt = (PresenceTuple)o[0];
			// Automatic add comes before automatic approval. The requester is put in the
			// configured group, the list is updated, and the request is approved.
			if(iIMPropsUtil.isAutomaticAddContactEnabled(CurrentUserManager.getCurrentUserProperties())) {
                    String grp = iIMPropsUtil.getAddContactFolder(CurrentUserManager.getCurrentUserProperties());
                    iIM.addUsersToBuddyListGroup(new String[] { pt.getContact() },grp );
			iIM.getBuddyList().update(true);
                    authorizeContact(true,pt);
			}else if (iIMPropsUtil.isAutomaticApproveRequestEnabled(CurrentUserManager.getCurrentUserProperties())){
					authorizeContact(true,pt);
			}else{
				boolean addContacts= false;
				// Looks the requester up in the roster; addCon tells the dialog whether they are
				// not yet a contact. A lookup failure drops the request unanswered.
				try{
					PersonalStoreEntry pse = Manager._personalStoreSession.getEntry(
						"contact",
					   	pt.getContact());
					addContacts= pse == null;
				}catch(CollaborationException e){
					Manager.error("Error in fetching the conatct from roster");
					return;
				}
				final boolean addCon = addContacts;
				final PresenceTuple presenceTuple = pt;
				// The dialog is shown later on the event thread. Cancel (2) returns without
				// answering; deny, or any status other than 0, cancels the subscription.
				SwingUtilities.invokeLater(new Runnable(){
					public void run(){
						AuthSubscription auth = new AuthSubscription(Communicator.this, p,addCon);
					    auth.setModal(true);
					    auth.setVisible(true);
					    int status =  auth.getStatus();
						boolean approve = false;
						// 0 = approve, 1 = deny, 2 = cancel
						switch(status){
							case 0:
								 approve=true;
								 break;
							case 1:
								 approve = false;
								 break;
    						 case 2:
							     return;
		 		        }
						authorizeContact(approve, presenceTuple);
					}
				});

			}
			
			}else{
		 	Manager.error("No PresenceTuples in Presence object");
			}
	}

	/**
	 * Approval authorizes the contact's subscription; anything else cancels it. Errors are
	 * reported through Manager.error.
	 */
	private void authorizeContact(boolean approve, PresenceTuple pt) {
		try {
			if (approve){
				Manager._presenceSession.authorize(pt.getContact());
			}
		 	else
			Manager._presenceSession.cancel(pt.getContact());
		}catch (CollaborationException e) {
	    	Manager.error("Error in sending subscribe/unsubscribe");
		}
  	}


	/**
	 * Without presence access, index 0 is the room tab, so the TAB_VIEW_LIST case falls through to
	 * return TAB_VIEW_ROOM. Any other index, including -1 for no tab, counts as the list view.
	 */
	public int getCurrentViewType() {
			switch(tabbedPane.getSelectedIndex())
			{
			case TAB_VIEW_LIST: 
				if (Manager.ALLOW_PRESENCE_ACCESS)
					return TAB_VIEW_LIST ;
			case TAB_VIEW_ROOM:
				return TAB_VIEW_ROOM ;
		    default:
			    return TAB_VIEW_LIST ;
			}
	}

    public void updateBuddylist(boolean b) {
        pnlBuddy.updateBuddyList(b);
    }

	public void updateUserStatus(String[] uids, boolean watch) {
	}
	// used in AddRoomDialog.java:
	public boolean startUserSearch = true;
	public boolean updateUserSearch = false;
	AddContact addContact;
	
	/**
	 * Opens a new AddContact dialog showing the matches for searchFor, so the user can choose
	 * which to add to grp.
	 */
	private void startSearch(String searchFor, CollaborationPrincipal[] u, String grp) {

		AddContact ac = new AddContact(this, false );
		ac.setVisible(true);
		ac.setModal(true);
		ac.refresh(searchFor, u, grp);
	
	}

	PrivacyList plist = null;
	/**
	 * Shows the contact search dialog, creating it on first use.
	 */
	public void startSearch() {

		// The first call creates the dialog and sets updateUserSearch, which lets
		// createBuddyListGroup add new groups to it; later calls reuse the same dialog.
		if (startUserSearch) {
			startUserSearch = false;
			updateUserSearch = true;
			addContact = new AddContact( this, false);
		}
		 addContact.setVisible( true);

		 JTextField jt = addContact.getTxtSearchPattern();
		 jt.requestFocus();
	}
	
	// only should be called when ok to delete and not that you want to delete

	 public void deleteSelectedItem(boolean dnd) {
	        pnlBuddy.deleteSelectedItems();
	        pnlBuddy.updateBuddyList(true);
	 }

	/**
	 * Opens the room dialog. If there are still no favourite rooms afterwards, placeholder text
	 * goes into the room list and the list is disabled.
	 */
	public void startRoomSearch() {

        new AddRoomDialog( this, false);
	    
	    Vector v = RoomManager.getFavorites();
	    if (v.size() == 0) {
	    	pnlRooms.addDefaultText();
	    	pnlRooms.setListEnable(false);
	    }
	    
	}

	public String getCurrentBuddyListGroup() {
		return pnlBuddy.getCurrentBuddyListGroup();
	}

	/**
	 * Asks for a name; cancel or an empty string does nothing. A new group is also added to the
	 * search dialog if that dialog was opened earlier.
	 */
	public void createBuddyListGroup() {
                    
		String msg = 
			communicatorBundle.getString("Enter_new_contact_group_name");
		String s =
			JOptionPane.showInputDialog(
				this,
				msg,
				communicatorBundle.getString(
					"Enter_new_contact_group_name_title"),
				JOptionPane.QUESTION_MESSAGE);

		if (s == null || s.equals("")) {
			return;
		}
		pnlBuddy.createBuddyListGroup(s);
		if(addContact!=null && updateUserSearch){
		 addContact.addGroup(s);
		}
	}

	/**
	 * Renames only when the selected id is a contact group; cancelling the prompt leaves it
	 * unchanged.
	 */
	private void renameBuddyListGroup() {

		String oldName = pnlBuddy.getSelectedID();

		if (!BuddyListManager.isBuddyListGroup(oldName)) {
			return;
		}
		String newName = null;
		String msg = communicatorBundle.getString("Rename_contact_group_to");
		newName = JOptionPane.showInputDialog(this, msg);

		if (newName == null) {
			return;
		}

		pnlBuddy.renameBuddyListGroup(oldName, newName);

		pnlBuddy.updateBuddyList();
	}

	/**
	 * Wraps the single group name in an array and uses the multi-group method.
	 */
	public void addElementsToBuddyListGroup(CollaborationPrincipal[] p, String groupName) {
		String[] tmp = {
			groupName
		};

		addElementsToBuddyListGroups(p, tmp);
	}

	/** For each group in groupNames, add elements p[] into buddy list groups
	 */
	public void addElementsToBuddyListGroups(
		CollaborationPrincipal[] p,
		String[] groupNames) {

		// Does nothing without presence access. Otherwise it switches to the contact tab, adds the
		// principals to each group and refreshes only those groups in the tree.
		if (!Manager.ALLOW_PRESENCE_ACCESS) return;
		tabbedPane.setSelectedIndex(TAB_VIEW_LIST);

		for (int n = 0; n < groupNames.length; n++) {
			BuddyListManager.addBuddyListGroupMembers(groupNames[n], p);
		}
		pnlBuddy.updateBuddyListGroups(groupNames);

	}
	
	public void addElementsToBuddyListGroup(String[] id, String groupName) {
		String[] tmp = {
			groupName
		};

		addElementsToBuddyListGroups(id, tmp);
	}


	/** For each group in groupNames, add elements id[] into buddy list groups
	 */
	public void addElementsToBuddyListGroups(
		String[] ids,
		String[] groupNames) {

		// Same as the principal version, but the tree refresh is left to the caller, as
		// searchAndAdd does with updateBuddylist.
		if (!Manager.ALLOW_PRESENCE_ACCESS) return;
		tabbedPane.setSelectedIndex(TAB_VIEW_LIST);

		for (int n = 0; n < groupNames.length; n++) {
			BuddyListManager.addBuddyListGroupMembers(groupNames[n], ids);
		}

	}
	
	/**
	 * Saves a user's contacts for future restoration
	 */
	public final void saveContacts() {
		File file = null;

		try {

			file =
				StickyFileChooser.chooseSaveFile(
					this,
					null,
					defaultContactsExtension,
					communicatorBundle.getString("ContactList_fileType"));
		} catch (Exception e) {
		}
		// A cancelled chooser, or an exception thrown by it, leaves file null, and nothing is
		// written.
		if (file == null) {
			return;
		}

	try {
	    PrintWriter out = null;
		 try {
			// Written as UTF-8, one entry per line.
			out = new PrintWriter(
				  	new BufferedWriter(
						new OutputStreamWriter(new FileOutputStream(file), "utf-8")));
		 } catch (UnsupportedEncodingException enc) {
		 	enc.printStackTrace();
		 }

		// On import, each user goes into the group named by the nearest group line above it, so
		// the order of this list decides group membership.
		String[] uids = BuddyListManager.getAllGroupsAndUserIDs();
		for (int i = 0; i < uids.length; i++) {
			Manager.Out(uids[i]);
			// groups are written with a marker prefix
			if (BuddyListManager.isBuddyListGroup(uids[i])) {
				out.println(CONTACT_FILE_GROUP_SUFFIX + uids[i]);
			} else {
				out.println(uids[i]);
			}
		}
        out.close();
	    }
	    catch(Exception e) {
	    	JOptionPane.showMessageDialog(this, communicatorBundle.getString("Error_while_writing_to_file"));
	    }
	}

	/**
	 * Loads contacts from disk and restores them by
	 * searching for users online and adding them to buddylist.
	 */
	public final void importContacts() {
		File file = null;

		try {

			file =
				StickyFileChooser.chooseFile(
					this,
					defaultContactsExtension,
					communicatorBundle.getString("ContactList_fileType"),
					communicatorBundle.getString("ImportDialog_title"),
					communicatorBundle.getString("ImportDialog_btnTxt"),
					communicatorBundle.getString("ImportDialog_btnTxt_M"));

		} catch (Exception e) {

			System.err.println("Communicator.importContacts(): Exception occured while opening file: " + e.getMessage());
			e.printStackTrace();
		}
		if (file == null) {
			return;
		}

		if (!file.isFile()) {
			JOptionPane.showMessageDialog(this, communicatorBundle.getString("Error_while_opening_file"));
			return;
		}

		// Only one import runs at a time; a request made while the previous thread is alive is
		// ignored without a message.
		if (_importContactsThread == null || !_importContactsThread.isAlive()) {

			_importContactsThread =
				new Thread(
					new ImportContactsRunnable(this, file),
					"import-contacts-thread");
			_importContactsThread.start();

        }
	}

	/*****************************************************************************************************
	class which perform import in background
	*****************************************************************************************************/

	class ImportContactsRunnable implements Runnable {
		private File _file = null;

		private Component _parentComponent = null;

		public ImportContactsRunnable(
			Component parentComponent,
			File file) {

			this._file = file;
			this._parentComponent = parentComponent;
		}

		public void run() {
			Manager.Out(
				"Communicator.ImportContactsRunnable.run(): Thread starting");

			miImport.setEnabled(false);
			miSave.setEnabled(false);

			if (_file == null) {
				System.err.print(
					"Communicator.ImportContactsRunnable.run(): file is null!!"
						+ " Terminating thread.");
				return;
			}

			BufferedReader in = null;
			String line = null;
			// Counting starts at -1. The import below runs only when the final count is neither -1
			// nor 0, and the count becomes the progress monitor's maximum.
			int nbLines = -1;
			try {
				in = new BufferedReader(new FileReader(_file));
				while ((line = in.readLine()) != null) {
					nbLines++;
				}
			} catch (Exception e) {
				System.err.println(
					"Communicator.ImportContactsRunnable.run(): Exception occured while counting number of entry: "
						+ e.getMessage());
				e.printStackTrace();
				return;
			}

			if (nbLines != -1 && nbLines != 0) {
			try {
				String uid = null;
				// Lines that come before the first group line go into the
				// BuddyListManager.ID_MY_CONTACTS group.
				String group = BuddyListManager.ID_MY_CONTACTS;

				int curLine = 1;

				final HashMap htProgress = new HashMap();
				htProgress.put("nbEntries", String.valueOf(nbLines));

				ProgressMonitor progressMon =
					new ProgressMonitor(
						_parentComponent,
						communicatorBundle.getString(
							"Import_contacts_progress_title"),
						"",
						0,
						nbLines);
						
			 try {
			 	   in = new BufferedReader(
							new InputStreamReader(new FileInputStream(_file), "utf-8"));			
	         }catch(UnsupportedEncodingException enc) {
		             enc.printStackTrace();
		     }

				while ((uid = in.readLine()) != null
					&& !progressMon.isCanceled()) {

					progressMon.setProgress(curLine);
					htProgress.put("curEntry", String.valueOf(curLine));
					// Placeholders of the form ${attr:name} in the note template are replaced from
					// htProgress, whose keys are nbEntries and curEntry.
					progressMon.setNote(
						StringUtility.substituteMacros(
							communicatorBundle.getString(
								"Import_contacts_progress_note"),
							htProgress,
							"${attr:",
							"}"));

					// A line such as ~~~Friends switches the current group to Friends and creates
					// it if needed. Other lines are addresses, split into local part and domain
					// before the lookup.
					if (uid.startsWith(CONTACT_FILE_GROUP_SUFFIX)) {
						group = uid.substring(3);
						if (!BuddyListManager.isBuddyListGroup(group)) {
                  	pnlBuddy.createBuddyListGroup(group, true, false);
						}
					} else {
					    String user, server;
					    user = StringUtility.getLocalPartFromAddress(uid);
					    server = StringUtility.getDomainFromAddress(uid, null);

	                searchForImport(group, user, server);
					}

					curLine++;
				}

				in.close();
				pnlBuddy.updateBuddyList(true);
			} catch (Exception e) {
				System.err.println(
					"Communicator.ImportContactsRunnable.run(): Exception occured while reading file: "
						+ e.getMessage());
				return;
			}
			}

			miImport.setEnabled(true);
			miSave.setEnabled(true);

			Manager.Out(
				"Communicator.ImportContactsRunnable.run(): Thread terminating");
		}
	}


	/**
	 * Works like searchAndAdd but stays silent when nothing is found, and searches with
	 * searchPrincipals on the id. Several matches open the search dialog for this group.
	 */
	private void searchForImport( String group, String id, String server) {

		CollaborationPrincipal[] res;
		try {
			res = Manager._personalStoreSession.searchPrincipals( 0, 
	    													      id);
	    	if ( (res == null) || (res.length==0))  {
	    		return;
	    	}

	    	// extract IDs into an array
			if ( res.length>1) {
				startSearch(id, res, group);
			} else {

                if (res[0] instanceof CollaborationGroup) {
            	    String[] tmp = new String[1];
            	    tmp[0] = "g:"+res[0].getUID();
            	    addElementsToBuddyListGroup(tmp, group);
                } else {
                    String[] tmp = new String[res.length];
                    for (int i=0; i<res.length; i++) {
                        tmp[i] = res[i].getUID();
                    }
                    addElementsToBuddyListGroup(tmp, group);
				}
			}
    	}catch(CollaborationException e){
    		System.err.println(e );
    	}
          
    }

	/**
	 * Opens the modal Status dialog filled with the current status, using a local listener for OK
	 * and Cancel. A status not yet in the saved history is pushed to its front and saved on a
	 * SwingWorker before it is applied. One already in the history is moved to the front by
	 * isNewCustomStatus and applied at once.
	 */
	private void changeStatus() {


		class StatusActionListener implements ActionListener {
			private Status ns = null;
			public void setStatus(Status status ) {
				this.ns = status;
			}
			public void actionPerformed(ActionEvent event) {
			String actionCommand = event.getActionCommand();
			if (actionCommand == "ok") {
				if (ns.validateEmptyMessage()) {
					final String statusToStore = ns.getStatus()
							+ iIMPropsUtil.getCustomStatusSeparator()
							+ ns.getMessage();

					// isNewCustomStatus also reorders the history when it returns false, so it
					// must run before the else branch applies the status.
					if (isNewCustomStatus(ns.getStatus(), ns.getMessage())) {
						ns.setEnableComponents(false);
						final SwingWorker worker = new SwingWorker() {
							public Object construct() {
								Properties p = (Properties) CurrentUserManager
										.getCurrentUserProperties().clone();
								// Shifts the history down one slot on a copy of the properties,
								// dropping the oldest entry. Example with a maximum of 5: slot 4
								// takes slot 3, 3 takes 2, 2 takes 1, 1 takes 0, and then slot 0
								// gets the new entry.
								for (int i = iIMPropsUtil
										.getMaxCustomStatus() - 1; i > 0; i--) {
									iIMPropsUtil
											.setCustomUserStatus(
													p,
													i,
													iIMPropsUtil
															.getCustomUserStatus(
																	p, i - 1));
								}
								iIMPropsUtil.setCustomUserStatus(p, 0,
										statusToStore);
								try {
									UserPropsManager.saveUserSettingsNow(
											CurrentUserManager
													.getCurrentProfile(), p,
											true);
								} catch (CollaborationException e) {
									return e;
								}
								return null;
							}

							// Runs after construct. A null value means the save worked: the menus
							// are rebuilt, the status applied, the first custom item (the new
							// entry) selected and the dialog closed. A returned exception leaves
							// the dialog open and shows a warning.
							public void finished() {
								ns.setEnableComponents(true);
								ns.setCursor(Cursor
										.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
								Object value = getValue();
								if (value == null) {
									buildCustomStatusMenuItems();
									updateStatusMenu();
									_setCustomStatus(ns.getStatus(), ns
											.getMessage());
									((JRadioButtonMenuItem) customStatusMenuItems
											.get(0)).setSelected(true);
									ns.close();
								} else {
									Manager
											.Out("Error occurred while savung custom status "
													+ value);
									String title = communicatorBundle
											.getString("save_custom_status_title");
									String msg = communicatorBundle
											.getString("err_saving_custom_status");
									JOptionPane
											.showMessageDialog(
													ns,
													msg,
													title,
													JOptionPane.WARNING_MESSAGE,
													SwingImageManager.getIcon(
														"/com/meltatra/im/client/images/warning.png",
														this));
								}

							}
						};
						ns.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						worker.start();
					} else {
						_setCustomStatus(ns.getStatus(), ns.getMessage());
						ns.close();
					}
				}
			} else if (actionCommand == "cancel") {
				ns.cancel();
			} 
		}
		}
		
		StatusActionListener listener = new StatusActionListener();
		final Status ns = new Status(this, getStatus(), getStatusString(), listener);
		listener.setStatus(ns);
		ns.setModal(true);
		ns.setLocationRelativeTo(this);
		ns.setVisible(true);
		Manager.Out("Communicator/changeStatus(): ns: " + ns.getMessage());
	}

	/**
	 * Applies a custom status with the matching icon; only OPEN and AWAY are handled, and any
	 * other type is ignored.
	 */
	private void _setCustomStatus(String status, String message) {
		if (status.equals("OPEN")) {
			ImageIcon icon = UserStatusManager.getIcon("OPEN",this);
			setCurrentStatus("OPEN", message, icon, false);
		} else if (status.equals("AWAY")) {
			ImageIcon icon = UserStatusManager.getIcon("AWAY",this);
			setCurrentStatus("AWAY", message, icon, false);
		}
	}

	/**
	 * Moves the matching history entry to slot 0 in the current user's properties, shifting the
	 * entries before it down by one, then rebuilds the custom items. Example for a match at i = 2:
	 * slot 2 takes slot 1, slot 1 takes slot 0, and slot 0 takes the match. With no match, the
	 * order stays as it was.
	 */
	private void _onCustomStatusSelected(String statusType,
			String statusMsg) {
		Properties p = CurrentUserManager.getCurrentUserProperties();
		String statusToCmp = statusType
				+ iIMPropsUtil.getCustomStatusSeparator() + statusMsg;
		String tmpStr = null;
		int i = 0, j = 0;
		while (i < customStatusMessages.size()) {
			tmpStr = iIMPropsUtil.getCustomUserStatus(p, i);
			if (statusToCmp.compareTo(tmpStr) == 0) {
				for (j = 0; j < i; j++) {
					iIMPropsUtil.setCustomUserStatus(p, i - j,
							iIMPropsUtil.getCustomUserStatus(p, i - j - 1));
				}
				iIMPropsUtil.setCustomUserStatus(p, 0, statusToCmp);
				break;
			}
			i++;
		}
		buildCustomStatusMenuItems();
		updateStatusMenu();
	}

	/**
	 * Returns true when the type, the separator and the message together are not among the saved
	 * entries. When the entry is found, it is moved to the front through _onCustomStatusSelected
	 * before false is returned.
	 */
	private boolean isNewCustomStatus(String statusType, String statusMsg) {
		Properties p = CurrentUserManager.getCurrentUserProperties();

		String statusToStore = statusType
				+ iIMPropsUtil.getCustomStatusSeparator() + statusMsg;
		String tmpStr = null;
		int i = 0, j = 0;

		for (i = 0; i < customStatusMessages.size(); i++) {
			tmpStr = iIMPropsUtil.getCustomUserStatus(p, i);
			if (statusToStore.compareTo(tmpStr) == 0) {
				_onCustomStatusSelected(statusType, statusMsg);
				return false;
			}
		}
		return true;
	}
	/**
	 * Reads up to getMaxCustomStatus saved entries, skipping null slots, and splits each at the
	 * first separator. The text before it is the type, and the text from one character after it is
	 * the message, so the two lists stay index-aligned.
	 */
	private void retrieveCustomStatus() {
		String tmpStr = null;
		final Properties p = CurrentUserManager.getCurrentUserProperties();

		customStatusTypes = new ArrayList();
		customStatusMessages = new ArrayList();

		for (int i = 0; i < iIMPropsUtil.getMaxCustomStatus(); i++) {

			tmpStr = iIMPropsUtil.getCustomUserStatus(p, i);

			if (tmpStr != null) {

				customStatusTypes.add(tmpStr.substring(0, tmpStr
						.indexOf(iIMPropsUtil.getCustomStatusSeparator())));

				customStatusMessages.add(tmpStr.substring(tmpStr
						.indexOf(iIMPropsUtil.getCustomStatusSeparator()) + 1));
			}
		}
	}
	public String getStatus() {
		return iIM.getPresenceStatus();
	}
	public String getStatusString() {
		return iIM.getPresenceStatusString();
	}

	/**
	 * Shows the reconnecting text in the status bar; updateReconnectStatusLabel later puts the
	 * retry count in place of __MACRO__.
	 */
	public void changeStatusReconnecting() {
		Manager.Out("\n\n\n\n.... Connection Lost at Communicator", true);
		pnlStatus.setReconnecting(communicatorBundle.getString("pnlStatus_Reconnecting"));
	}
	
	public void updateReconnectStatusLabel(String countStr) {
		pnlStatus.setLabel(StringUtility.substitute(communicatorBundle
					.getString("pnlStatus_Reconnecting_Count") ,
					"__MACRO__",
					countStr));
	}
	
	/**
	 * Set current status (UI and in iIM) and broadcast to server
	 * if not invisible.
	 */
	public void setCurrentStatus(String type, String msg, ImageIcon icon, boolean invokeLater) {
         
		Manager.Out("Communicator/setCurrentStatus: " + type + " " + msg);
		iIM.setPresenceStatus(type);
		iIM.setPresenceStatusString(msg);

		// Invisible is only recorded locally. Every other type is sent to the server at once under
		// the current user's id with resource.
		if (!"Invisible".equals(type))
			UserStatusManager.setCurrentUserStatusToServerNow(
					CurrentUserManager.getCurrUsrUIDWithResource(),
					type, msg);
		else
			UserStatusManager.setCurrentUserStatus(type, msg);

		// Refreshes the user's own entry in the tree, then the status bar.
		pnlBuddy.notifyContactInfoChanged(CurrentUserManager.getCurrentUserID());
		pnlStatus.setCurrentStatus(msg, type, icon, invokeLater);
	}
	
	/**
	 * Re-applies the status stored in iIM through setCurrentStatus, which also resends it, and
	 * repaints the status bar.
	 */
	public void resetLocalStatus() {
		setCurrentStatus(
			iIM.getPresenceStatus(),
			iIM.getPresenceStatusString(),
			iIM.getPresenceIcon(),
			false);
				
		pnlStatus.repaint();
		pnlStatus.updateUI();
		repaint();	
	}

	/**
	 * Sets the status to online and sends it to all registered gateways.
	 */
	public void sendInitialOnlinePresence() {
		ImageIcon icon = UserStatusManager.getIcon("OPEN", this);
		setCurrentStatus("OPEN", communicatorBundle.getString("Online"), icon, false);
		try {
			Collection entries = Manager._personalStoreSession.getEntries("gateway");
			if (entries != null) {
				// The gateway entry ids form the recipient array; a null entry collection skips
				// this second send.
				String[] rcpt = new String[entries.size()];
				int i = 0;
				Iterator itr = entries.iterator();
				while (itr.hasNext()) {
					rcpt[i++] = ((PersonalStoreEntry) itr.next()).getEntryId();
				}
				UserStatusManager.setCurrentUserStatusToServerNow(
						CurrentUserManager.getCurrentUserID(),
						"OPEN",
						communicatorBundle.getString("Online"),
						rcpt);
			}
		} catch (CollaborationException e) {
			e.printStackTrace();
		}
	}
	
	/* --- Idle status checker
		This thread checks for the return of activity and changes the status
	    message to reflect that fact.
	*/
	class  idleCheckThread extends Thread {
	
		public void run() {
			Manager.Out("Started idleCheckThread");
		
			while (!killIdleCheckThread) {
				// An idle time of 0 turns the check off; the thread sleeps two minutes and looks
				// again.
				if (iIMPropsUtil.getIdleTime(CurrentUserManager.getCurrentUserProperties()) == 0) {
					try {
						sleep(2 * 60 * 1000); // sleep for two minutes, check for disabled
					} catch (Throwable ignore) {
                    }
				} else {
					Manager.Out("STATUS BEFORE isIdle: " + getStatusString());
					Manager.Out("\n******************  CHECK IDLE: " + (60 * iIMPropsUtil.getIdleTime(CurrentUserManager.getCurrentUserProperties())) + " seconds");
					// The setting is in minutes, so 5 is passed as 300 seconds. A false result
					// ends the thread.
					if (!JNILink.isIdle(60 * iIMPropsUtil.getIdleTime(CurrentUserManager.getCurrentUserProperties()))) {
						Manager.Out("\n******** GOT BREAK ******");
						break;
					} else {
						Manager.Out("STATUS just after isIdle: " + getStatus() + " / " + getStatusString());
						// Only an OPEN status is replaced by IDLE, so an away, busy or invisible
						// choice is kept.
						if (!killIdleCheckThread && getStatus().equals("OPEN")) {
							Manager.Out("Reverting to Idle state...");
							ImageIcon icon = UserStatusManager.getIcon("IDLE", this);
							setCurrentStatus(
								"IDLE",
								communicatorBundle.getString("Idle"),
								icon,
								false);
								Manager.Out("Finished reverting to Idle state...");
						}
					}
					Manager.Out("\n******************  CHECK ACTIVE");
					// Once activity returns, an IDLE status goes back to OPEN with the last
					// non-idle status text. A false isActive ends the thread.
					if (!JNILink.isActive()) {
						break;
					} else {
						String str = iIM.getPreviousStatusString();
						Manager.Out("Last non-idle status AFTER isActive(): " + str);
						if (!killIdleCheckThread && getStatus().equals("IDLE")) {
							Manager.Out("Setting online label to: " + str);
							ImageIcon icon = UserStatusManager.getIcon("OPEN", this);
							setCurrentStatus("OPEN", str, icon, false);
						}
					}
				}
			}
			Manager.Out("Obsolete dead IdleCheckThread now terminating");
		}
	}

	/**
     * implements menu listener
     */
	public void menuSelected(MenuEvent e) {
        if (e.getSource() == fileMenu) {


			fileMenu.revalidate();
		} else if (e.getSource() == viewMenu) {

			reloadViewMenu();
			viewMenu.revalidate();

		} else if (e.getSource() == toolsMenu) {

			toolsMenu.revalidate();

		} else if (e.getSource() == helpMenu) {

			helpMenu.revalidate();

		}else if(e.getSource() == privacyProfileMenu){
							// The privacy menu is rebuilt each time it opens, and the register
							// menu likewise reloads the gateways.
							updatePrivacyMenu();
					}else if (e.getSource() == registerMenu) {
                       listGateways();
                 }
	}

    
    public void menuDeselected(MenuEvent e) {
    }
    public void menuCanceled(MenuEvent e) {
    }
    


	/**
	 * Handles every item that registered this window. It shows the wait cursor, then tests the
	 * event source against the fixed items in order. After that chain it still scans the
	 * privacy-list items, the gateway items and the custom status items. Early returns reset the
	 * cursor themselves because they skip the final reset, and any exception is printed before the
	 * cursor is restored.
	 */
	public void actionPerformed(ActionEvent event) {
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		Object object = event.getSource();
		try {
		// status
		if (object == miStatusOnline) {
			// Each status choice first needs a connection and shows a bundle message otherwise.
			// Leaving invisible reactivates the privacy profile that was active before it.
			if(!Manager.isConnected()){
				JOptionPane.showMessageDialog(this,communicatorBundle.getString("pnlStatus_currentStatusAway"));
				this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                                return;
			}
			if(UserStatusManager.isStatusInvisible()){
				UserAccessControl.setPrevActiveProfileActive();
			}
			ImageIcon icon = UserStatusManager.getIcon("OPEN", this);
			setCurrentStatus( "OPEN",
				communicatorBundle.getString("Online"),
				icon,
				false);       
		}else if (object == miStatusBusy) {
			if(!Manager.isConnected()){
				JOptionPane.showMessageDialog(this, communicatorBundle.getString("pnlStatus_currentStatusBusy"));
				this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			return;
			}
			if(UserStatusManager.isStatusInvisible()){
				UserAccessControl.setPrevActiveProfileActive();
			}
			ImageIcon icon = UserStatusManager.getIcon("BUSY", this);
			setCurrentStatus( "BUSY",
				communicatorBundle.getString("Busy"),
				icon,
				false);
		}else if (object == miStatusAway) {
			if(!Manager.isConnected()){
				JOptionPane.showMessageDialog(this, communicatorBundle.getString("pnlStatus_currentStatusAway"));
				this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			return;
			}
			if(UserStatusManager.isStatusInvisible()){
				UserAccessControl.setPrevActiveProfileActive();
			}
			ImageIcon icon = UserStatusManager.getIcon("AWAY", this);
			setCurrentStatus(   "AWAY",
				communicatorBundle.getString("Away"),
				icon,
				false);
		}else if (object == miStatusCustom) {
			if(!Manager.isConnected()){
				JOptionPane.showMessageDialog(this, communicatorBundle.getString("pnlStatus_currentStatusAway"));
				this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			return;
			}
			if(UserStatusManager.isStatusInvisible()){
				UserAccessControl.setPrevActiveProfileActive();
			}
			changeStatus();
			hidePopup();
		}else if (object == miStatusAway1) {
			if(!Manager.isConnected()){
				JOptionPane.showMessageDialog(this, communicatorBundle.getString("pnlStatus_currentStatusAway"));
				this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			return;
			}
			if(UserStatusManager.isStatusInvisible()){
				UserAccessControl.setPrevActiveProfileActive();
			}
			ImageIcon icon = UserStatusManager.getIcon("AWAY", this);
			setCurrentStatus(   "AWAY",
				communicatorBundle.getString("mi_status_awayMenuItem1"),
				icon,
				false);
		}else if (object == miStatusAway2) {
			if(!Manager.isConnected()){
				JOptionPane.showMessageDialog(this, communicatorBundle.getString("pnlStatus_currentStatusAway"));
				this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			return;
			}
			if(UserStatusManager.isStatusInvisible()){
				UserAccessControl.setPrevActiveProfileActive();
			}
			ImageIcon icon = UserStatusManager.getIcon("AWAY", this);
			setCurrentStatus(   "AWAY",
				communicatorBundle.getString("mi_status_awayMenuItem2"),
				icon,
				false);
		}else if (object == miStatusAway3) {
			if(!Manager.isConnected()){
				JOptionPane.showMessageDialog(this, communicatorBundle.getString("pnlStatus_currentStatusAway"));
				this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			return;
			}
			if(UserStatusManager.isStatusInvisible()){
				UserAccessControl.setPrevActiveProfileActive();
			}
			ImageIcon icon = UserStatusManager.getIcon("AWAY", this);
			setCurrentStatus(   "AWAY",
				communicatorBundle.getString("mi_status_awayMenuItem3"),
				icon,
				false);
		}else if (object == miStatusAway4) {
			if(!Manager.isConnected()){
				JOptionPane.showMessageDialog(this, communicatorBundle.getString("pnlStatus_currentStatusAway"));
				this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			return;
			}
			if(UserStatusManager.isStatusInvisible()){
				UserAccessControl.setPrevActiveProfileActive();
			}
			ImageIcon icon = UserStatusManager.getIcon("AWAY", this);
			setCurrentStatus(   "AWAY",
				communicatorBundle.getString("mi_status_awayMenuItem4"),
				icon,
				false);
		}else if (object == miStatusInvisible ) {
			if(!Manager.isConnected()){
				JOptionPane.showMessageDialog(this, communicatorBundle.getString("pnlStatus_currentStatusAway"));
				this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			return;
			}
			UserInfo ui = UserStatusManager.getUserInfoObject(
						CurrentUserManager.getCurrentUserID());
			UserInfo.ResourceInfo ri = ui.getResourceInfo(
					CurrentUserManager.getCurrUsrUIDWithResource());
			// Choosing invisible while this resource already shows Invisible does nothing.
			if(ri != null && ri.getStatus().equals("Invisible")){
				this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                return;
			}
			
			String activePrivList = UserAccessControl.getActivePrivacyList();
				
			// When a named privacy list other than visible-to-all or invisible-to-all is active,
			// the user may be warned first, and cancelling keeps the current state. Going
			// invisible activates the invisible-to-all list.
			if (_showInfoDialog &&
			     activePrivList != null && !activePrivList.equals(UserAccessControl.localizedVisibleToAll) &&
			     !activePrivList.equals(UserAccessControl.localizedInvisibleToAll)){
				   if(!showInvisibleInfoDialog(activePrivList)){
		                this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		                return;
					}			
			}
			PrivacySettingsPanel.activatePrivacyList(UserAccessControl.localizedInvisibleToAll);
		 
		}else if (Manager.ALLOW_PRESENCE_ACCESS && object == miWatchUserStatus) {
			// Checked means watch for any change (type 0); unchecked clears the watch (-1).
			if (miWatchUserStatus.isSelected())
				addStatusChangeListener(event, 0);
			else
				addStatusChangeListener(event, -1); 

		// file
		} else if (object == miNewGroup) {
			createBuddyListGroup();
			hidePopup();
		} else if (object == miRenameGroup) {
			renameBuddyListGroup();
			hidePopup();
		} else if (object == miDelete) {
			pnlBuddy.deleteSelectedItems();
			pnlBuddy.updateBuddyList(true);
        } else if (Manager.ALLOW_SETTINGS_CHANGES && object == miSettings){
        	CollaborationPrincipal[] cp = pnlBuddy.getSelectedUsers();
        	
        	// Admins, and users who selected themselves, open that contact's settings; everyone
        	// else gets their own.
        	if (cp != null && cp.length > 0) {
	        	CollaborationPrincipal u = pnlBuddy.getSelectedUsers()[0];
	        	
        		if(UserAccessControl.isAdmin() || CurrentUserManager.isCurrentUserID(u.getUID()))
            		iIM.showSettings(u,null);
            	else
            		iIM.showSettings(CurrentUserManager.getCurrentPrincipal(),null);
        	} else {
        		iIM.showSettings(CurrentUserManager.getCurrentPrincipal(),null);
        	}
		} else if (object == miAddUsers) {

			startSearch(); 

		} else if (object == miAddUsersById) {
			
			addUserByID(pnlBuddy.getSelectedID());

		// tools
		} else if (Manager.ALLOW_CHAT && (object == miChat || object == miPopupChat)) {
			chat();
		} else if (Manager.ALLOW_SEND_ALERTS && (object == miAlert || object == miPopupAlert)) {
			sendAlert();
		} else if (Manager.ALLOW_POLLS && object == miPoll) {
			poll();
		} else if (Manager.ALLOW_ROOM_ACCESS && object == miRoom) {
			chat();
		} else if (Manager.ALLOW_NEWS_ACCESS && object == miNews) {
			iIM.showTopicView();
        } else if (object == miPrivacyProfile){
        	showPrivacyList();
        	populateBlockList();
        } else if (object == miprivacyVisible){
        	try {
				UserAccessControl.declineActivePrivacyList();
			} catch (Exception e) {
			}
		}else if (object == miHelp) {
			HelpManager.showHelp("mainview");
		} else if (object == miSave) {
			saveContacts();
		} else if (object == miAbout) {
			AboutDialog aboutDialog = new AboutDialog(this);
			aboutDialog.setVisible(true);
		} else if (object == miImport) {
			importContacts();
		} else if (object == miAuthorize_Again) {
			subscribeContacts();
		} else if (object == miRename_Contact) {
			renameContacts();
		} else if (object == miAddConf) {
			startRoomSearch();
		} else if (object == miManage) {
			manageConference();
		} else if (object == miUnsubscribe) {
			pnlRooms.unsubscribeSelectedRoom();
		} else if (object == miViewOthers) {
			viewWatchers();
		} else if (object == miExit) {
			if (iIM.canExit(this)) {
				close(false);
				iIM.exit(this);
			}
		// view
		} else if (object == miToolBar) {
			// Each view toggle stores its new state in the user properties and applies it at once.
			boolean nextState = miToolBar.isSelected();
			iIMPropsUtil.setShowToolBar(CurrentUserManager.getCurrentUserProperties(), nextState);
			pnlButtons.setVisible(nextState);
			validate();

			miToolBar.setSelected(nextState);
		} else if (object == miStatusBar) {
			boolean nextState = miStatusBar.isSelected();
			iIMPropsUtil.setShowStatusBar(CurrentUserManager.getCurrentUserProperties(), nextState);
			pnlStatus.setVisible(nextState);
			validate();
		} else if (object == miOfflineOnly) {

			boolean nextState = miOfflineOnly.isSelected();
			Manager.SHOW_ONLY_OFFLINE = nextState;
                        iIMPropsUtil.setShowOnlyOfflineContacts(CurrentUserManager.getCurrentUserProperties(), nextState);

			pnlBuddy.updateBuddyList(true);

		} else if (object == miPending) {

			boolean nextState = miPending.isSelected();
			Manager.SHOW_PENDING_CONTACTS = nextState;
                        iIMPropsUtil.setShowPendingContacts(CurrentUserManager.getCurrentUserProperties(), nextState);

			pnlBuddy.updateBuddyList(true);

		// debugging
		} else if (object == miProps) {
			showUserProperties( (PersonalContact[]) pnlBuddy.getSelectedUsers());

		// expand
		} else if (object == miPopupExpand) {
			pnlBuddy.setSelectedGroupExpansion(true);
		} else if (object == miPopupCollapse) {
			pnlBuddy.setSelectedGroupExpansion(false);
		} else if (object == miGtwLogin) {
			PersonalGateway gtw = pnlBuddy.getSelectedGateway();
			// Gateway login and logout send OPEN or CLOSED only to the selected gateway's entry
			// id.
			UserStatusManager.setCurrentUserStatusToServerNow(
					CurrentUserManager.getCurrentUserID(),
					"OPEN",
					communicatorBundle.getString("Online"),
					new String []{gtw.getEntryId()});
		} else if (object == miGtwLogout) {
			PersonalGateway gtw = pnlBuddy.getSelectedGateway();
			UserStatusManager.setCurrentUserStatusToServerNow(
					CurrentUserManager.getCurrentUserID(),
					"CLOSED",
					communicatorBundle.getString("Offline"),
					new String []{gtw.getEntryId()});
		} else if (object == miGtwUnregister) {
			// Unregistering also removes the gateway entry and saves the store.
			PersonalGateway gtw = pnlBuddy.getSelectedGateway();
			 gtw.unregister(new ServiceRegistration(this, gtw.getEntryId()));
			 gtw.remove();
			 gtw.save();
			}
			// Privacy list items are matched by object identity, and the item's text is the name
			// of the list to activate.
			Iterator i = privacyArray.iterator();
			
			while (i.hasNext()) {
				JCheckBoxMenuItem tmpMenuItem = (JCheckBoxMenuItem) i.next();
				if (object == tmpMenuItem) {
				String privListName = tmpMenuItem.getText();		
				PrivacySettingsPanel.activatePrivacyList(privListName);
				this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				return;
				}
			}

            if(_services != null) {
                Enumeration enumeration = _services.keys();
                while (enumeration.hasMoreElements()) {
                    String uid = (String) enumeration.nextElement();
                    JCheckBoxMenuItem serviceMenuItem = (JCheckBoxMenuItem) _services.get(uid);
                    if(object == serviceMenuItem ) {
                        registerService(uid);
                        this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                        return;
                    }
                }
            }
			
			// now handle custom status
			for (int idx = 0; idx < customStatusMenuItems.size(); idx++) {
				if (object == customStatusMenuItems.get(idx)) {
					if(!Manager.isConnected()){
						JOptionPane.showMessageDialog(this, communicatorBundle.getString("pnlStatus_currentStatusAway"));
						this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					return;
					}
					if(UserStatusManager.isStatusInvisible()){
						UserAccessControl.setPrevActiveProfileActive();
					}
					if ( ((String) customStatusTypes.get(idx)).equals("OPEN") ) {
						ImageIcon icon = UserStatusManager.getIcon("OPEN", this);
						setCurrentStatus(
								"OPEN",
							(String) customStatusMessages.get(idx),
							icon, false);
					} else if ( ((String) customStatusTypes.get(idx)).equals("AWAY") ) {
						ImageIcon icon = UserStatusManager.getIcon("AWAY", this);
						setCurrentStatus(
						       "AWAY",
							(String) customStatusMessages.get(idx),
							icon, false);
					}
					_onCustomStatusSelected((String) customStatusTypes.get(idx), (String) customStatusMessages.get(idx));
				}
			}
                }catch(Exception e){
					e.printStackTrace();
				}
                this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}
	
    private void manageConference() {
		pnlRooms.manageDestination();
	}
	
	public void tellUserToSubscribe(Component parent) {
		String lines = 
			communicatorBundle.getString("Empty_Conferences_1")
			+ communicatorBundle.getString("Empty_Conferences_2")
			+ communicatorBundle.getString("Empty_Conferences_3");
		String l5 = 
			communicatorBundle.getString("Empty_Conferences_5");
		if (l5 != null)
			lines += l5;
			
		JOptionPane.showMessageDialog(parent, lines);
	}
	
	 /**
	  * Runs when the tab changes. On the contact tab with presence access, the toolbar view and
	  * contact menus are switched when the toolbar is shown, and the tree is refreshed. Otherwise
	  * the room panel is refreshed and the room menus set. Focus is requested later on the event
	  * thread so it lands after the switch.
	  */
	 public void stateChanged(ChangeEvent event) {
		Object o = event.getSource();
		if (o == tabbedPane) {
			Manager.Out("Communicator.stateChanged(): TabbedPane has changed state");
		
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
         	if (tabbedPane.getSelectedIndex() == TAB_VIEW_LIST  && Manager.ALLOW_PRESENCE_ACCESS) {
                if (miToolBar.isSelected()) {
	                pnlButtons.setVisible(true);
				pnlButtons.setView(TAB_VIEW_LIST);
				setContactMenu();
			}
            pnlBuddy.refresh();
		} else if ( Manager.ALLOW_ROOM_ACCESS || Manager.ALLOW_ROOM_MANAGEMENT) {
			pnlRooms.refresh();
			if (miToolBar.isSelected()) {
				pnlButtons.setVisible(true);
				pnlButtons.setView(TAB_VIEW_ROOM);
			}
			setRoomMenu();
			Vector v = RoomManager.getFavorites();
			// With no favourite rooms, placeholder text is shown and the list disabled; otherwise
			// the current selection is applied again.
			if (v.size() == 0) {
				pnlRooms.addDefaultText();
				pnlRooms.setListEnable(false);
			} else if (v.size() > 0) {
				pnlRooms.setListEnable(true);
				pnlRooms.getlstRooms().setSelectionInterval(
						pnlRooms.getlstRooms().getSelectedIndex(),
						pnlRooms.getlstRooms().getSelectedIndex());
			}else{ 
						pnlRooms.setListEnable(true);
						pnlRooms.getlstRooms().setSelectionInterval(0, 0);
			}
		}
			this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			repaint();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					requestDefaultFocus();
				}
			});
		}
	 }

	/**
	 * For each selected contact, one not in the roster is added to the Server Group Members group,
	 * and one already there gets a new subscription request. The first failure stops the loop.
	 */
	public final void subscribeContacts() {
		try{
			CollaborationPrincipal[] cp = pnlBuddy.getSelectedUsers();
			for (int i = 0; i < cp.length; i++) {
				if (Manager._personalStoreSession.getEntry(
					"contact",
					cp[i].getUID()) == null){
					BuddyListManager.addBuddyListGroupMember(
						"Server Group Members", cp[i]);
				}else{
				Manager._presenceSession.subscribe(cp[i].getUID());
			}
		}
	    }catch(CollaborationException coe){
	    	coe.printStackTrace();
	    }
    }
	
	/**
	 * Prompts with the current display name, and cancel aborts. A name already in use is refused
	 * with a message worded by whether the entry is a group. A contact shown under a server group
	 * but missing from the roster is first added to Server Group Members, and then renamed.
	 */
	private final void renameContacts() {
		CollaborationPrincipal p = pnlBuddy.getSelectedPrincipal();
		if (p ==null){
			return;
		}
		String newName = null;
		String msg =
			communicatorBundle.getString("Rename_contact_to");
		newName = JOptionPane.showInputDialog(
			this,
			msg,
			p.getDisplayName());
		if (newName == null) {
			return;
		}
		if ( BuddyListManager.checkDisplayNameExists( p, newName )) {
            
			msg = null;
            if( p instanceof CollaborationGroup )
				msg = communicatorBundle.getString("A_LDAP_group_with_that_name_already");
			else    
				msg = communicatorBundle.getString("A_contact_with_that_name_already");
            JOptionPane.showMessageDialog(this, msg);
			return;
		}
		try{
			BaseTreeNode node = pnlBuddy.getSelectedNode();
   			if ( (node instanceof ContactTreeNode) 
                && (Manager._personalStoreSession.getEntry(
					"contact",
					p.getUID()) == null)
                && (node.getParent() instanceof LDAPGroupTreeNode)){
                
				BuddyListManager.addBuddyListGroupMember(
					"Server Group Members", p, false);
			}
		}catch(CollaborationException e){
			Manager.warning("Error when renaming contact " + e);
		}
		BuddyListManager.renameBuddyListElement( p, newName);
		pnlBuddy.updateBuddyList();
	}

        /**
         * Removes the status panel and its separator before adding them back, so calling it again
         * never leaves duplicates. The separator spans the full width and is kept for every
         * position except NORTH.
         */
        private final void displayStatusPanelAtPostion(String position) {
		getContentPane().remove(pnlStatus);
		pnlStatus.remove(pnlStatus.separator);
		if (!position.equals(BorderLayout.NORTH)) {
		  GridBagConstraints gridBagConstraints = new GridBagConstraints();
		  gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER ;
		  gridBagConstraints.fill = GridBagConstraints.HORIZONTAL ;
		  pnlStatus.add(pnlStatus.separator, gridBagConstraints);
		}
		getContentPane().add(pnlStatus, position);
		this.validate();
	    }
        
        
		/**
		 * In the room view a missing room panel returns false; otherwise focus goes to the panel
		 * of the current view.
		 */
		public boolean requestDefaultFocus() {
			switch (getCurrentViewType()) {
				case TAB_VIEW_LIST : 
					return pnlBuddy.requestDefaultFocus();
				case TAB_VIEW_ROOM :
					return pnlRooms != null ? pnlRooms.requestDefaultFocus() : false;
			}
			return pnlBuddy.requestDefaultFocus();
		}

	public void popupMenuCanceled(PopupMenuEvent popupMenuEvent) {
	}

	/**
	 * A Swing component has only one parent, so items added to the popup were taken out of their
	 * menus. Emptying the popup and calling populateMenuBar puts them back.
	 */
	public void popupMenuWillBecomeInvisible(PopupMenuEvent popupMenuEvent) {
		popup.removeAll();
		populateMenuBar();
	}

	public void popupMenuWillBecomeVisible(PopupMenuEvent popupMenuEvent) {
	}

	/**
	 * Opens settings at the Privacy page for the selected contact when the user is an admin or
	 * selected themselves. A non-admin who selected someone else sees a notice and then their own
	 * settings, and with no selection the user's own settings open.
	 */
	private void showPrivacyList(){
		
		String privacy = Settings.getSettingsBundle().getString("Privacy");
                if(Manager.ALLOW_PRESENCE_ACCESS && pnlBuddy.getSelectedUsers().length >0){
				CollaborationPrincipal u = pnlBuddy.getSelectedUsers()[0];
           		if( UserAccessControl.isAdmin() || CurrentUserManager.isCurrentUserID(u.getUID())){
               			iIM.showSettings(u,privacy);
           		} else {
               			Settings.displayNonAdminDialog();
				iIM.showSettings(CurrentUserManager.getCurrentPrincipal(),privacy);
           		}
           	}else{
               		iIM.showSettings(CurrentUserManager.getCurrentPrincipal(),privacy);
            	   }
	}

    /**
     * Looks the gateway up by its id and starts registration on the first match, with a
     * ServiceRegistration named after it. A null search result logs a warning.
     */
    private void registerService(String jid) {
        try {
            PersonalStoreEntry[] pse= Manager._personalStoreSession
            .search(0, jid, "gateway");
            if(pse == null) {
                Manager.warning("The service entry is not found");
                return;
            }
            PersonalGateway gtw = null ;
            gtw = (PersonalGateway)pse[0] ;
            gtw.register(new ServiceRegistration(this, pse[0].getDisplayName()));
        } catch (CollaborationException e) {
            e.printStackTrace();
        }
    }
	/**
	 * Shows the access_denied text, with the contact's display name in place of __MACRO__, in an
	 * AlertDialog centred on this window.
	 */
	public void showAccessDenied(String uid) {
        String msg  = StringUtility.substitute(
                        communicatorBundle.getString("access_denied"),
                        "__MACRO__",
                        UserCache.getDisplayName(uid));
		String title = communicatorBundle.getString("access_denied_title");
		Object[] options = {
			communicatorBundle.getString("access_denied_close")
		};

		AlertDialog d = new AlertDialog(this, title, title, msg, null,
				SwingImageManager.getIcon("/com/meltatra/im/client/images/information.gif",this));

		d.setLocationRelativeTo(this);
		d.setVisible(true);
	}
	
	/**
	 * Returns true only for OK. If the check box is ticked, the warning is switched off for this
	 * window and the choice is saved in Manager.NetLertProperties.
	 */
	public boolean showInvisibleInfoDialog(String activePrivList){
		String info = communicatorBundle.getString("privacy_active_invisible_information");
		String msg = StringUtility.substitute( info, "__MACRO__", activePrivList);

		Object[] message = new Object[2];
		message[0] = new JLabel("<html><body>"+msg+"</body></html>");
		((JLabel)message[0]).setPreferredSize(new Dimension(300,200));
		JCheckBox cb = new JCheckBox(communicatorBundle.getString("do_not_show_checkbox"));
		message[1] = cb;

		int result = JOptionPane.showOptionDialog(this, message,
				communicatorBundle.getString("privacy_active_invisible_info_title"),
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.INFORMATION_MESSAGE,
				SwingImageManager.getIcon("/com/meltatra/im/client/images/warning.png",this), null, null);
		if( result != JOptionPane.OK_OPTION){
			return false;
		}

		if( cb.isSelected()){
			 _showInfoDialog = false ;
			 iIMPropsUtil.setShowInvisibleInfoDialog(Manager.NetLertProperties,
        			StringUtility.getBooleanString(_showInfoDialog));
        	 iIMPropsUtil.saveNetLertProperties(Manager.NetLertProperties,
        			Manager._propFileName,
				Manager._auto_logon, true);
		}
		return true;
	}
	/**
	 * Read once when the window is created, with "true" passed as the default string.
	 */
	private boolean _showInfoDialog = StringUtility.getBoolean(
			iIMPropsUtil.getShowInvisibleInfoDialog(Manager.NetLertProperties, "true"));
	
}
