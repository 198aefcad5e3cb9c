/*
 * Runs one Swing window that manages either news channels (type 0) or conference rooms (type 2).
 * It lists the destinations the user manages, shows the members of the selected one with a combo
 * box of access levels for each, and lets the user create or delete destinations, add or remove
 * members, and edit the default access and room options. Picking a destination runs valueChanged,
 * then fillMemberList, then fillList. That path fills three parallel vectors (principals, their
 * uids, their combo boxes) and a privilege map taken from the server. Combo edits go through
 * itemStateChanged into that map and enable Apply. Apply, OK, or a confirmed prompt then calls
 * saveAccessControl, which writes the map and options back to the current Conference.
 */
package com.meltatra.im.client.swing.config;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.ApplicationManager;
import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.RoomManager;
import com.meltatra.im.client.manager.ServerGroupManager;
import com.meltatra.im.client.manager.TopicManager;
import com.meltatra.im.client.manager.UserAccessControl;
import com.meltatra.im.client.manager.UserCache;
import com.meltatra.im.client.swing.SwingImageManager;
import com.meltatra.im.client.swing.communicator.Communicator;
import com.meltatra.im.client.swing.communicator.RoomListPanel;
import com.meltatra.im.client.swing.dialogs.AddDestination;
import com.meltatra.im.client.swing.dialogs.InviteUsers;
import com.meltatra.im.client.swing.models.iIMListModel;
import com.meltatra.im.client.swing.models.iIMListRenderer;
import com.meltatra.im.client.swing.models.iIMTable;
import com.meltatra.im.client.util.AutoOrientationJFrame;
import com.meltatra.im.client.util.DialogButtonsPanel;
import com.meltatra.im.client.util.JComponentCellEditor;
import com.meltatra.im.client.util.JComponentCellRenderer;
import com.meltatra.im.client.util.JFixedTextField;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.SwingUtils;
import com.meltatra.im.client.util.iIMUtility;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationGroup;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Conference;
import com.sun.im.service.NewsChannel;
import com.sun.im.service.util.StringUtility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

public class DestinationAdmin extends AutoOrientationJFrame implements ActionListener, ItemListener, ListSelectionListener, TableModelListener
{
    /**
     * Labels, titles and access-level names come from this bundle. The same NONE/READ/WRITE/MANAGE
     * texts fill the combo boxes and are matched again in getType, so both uses must read the same
     * keys.
     */
    static SafeResourceBundle destinationAdminBundle = 
    		new SafeResourceBundle("com.meltatra.im.client.swing.config.config");
    static SafeResourceBundle dialogsBundle = 
    		new SafeResourceBundle("com.meltatra.im.client.swing.dialogs.dialogs");
    static SafeResourceBundle swingBundle = 
    		new SafeResourceBundle("com.meltatra.im.client.swing.swing");
	
	/**
	 * Display patterns for the member column, resolved once for all instances by the static block
	 * below and passed to UserCache.formatUserGroupDisplay.
	 */
	static String searchResultUserFormat = null;
	static String searchResultGroupFormat = null;

	/**
	 * The user format is taken from the brand bundle, then from the dialogs bundle, then from a
	 * built-in pattern. The group format has only the brand lookup and a built-in pattern. A null
	 * or empty result moves on to the next source.
	 */
	static
	{
		SafeResourceBundle brandBundle = new SafeResourceBundle("com.sun.im.desktop.brand.brand",
				"com.sun.im.desktop.default.brand.brand");
		searchResultUserFormat = brandBundle.getString("messenger.searchresult.format");
		if (searchResultUserFormat == null || "".equals(searchResultUserFormat))
		{
			searchResultUserFormat = dialogsBundle.getString("searchresults_format");
			if (searchResultUserFormat == null || "".equals(searchResultUserFormat))
			{
				searchResultUserFormat = "{displayname} <${attr:uid}@{domainname}>";
			}
		}
		searchResultGroupFormat = brandBundle.getString("messenger.searchresult.group.format");
		if (searchResultGroupFormat == null || "".equals(searchResultGroupFormat))
		{
			searchResultGroupFormat = "{domainname}/${attr:dn}";
		}
	}
	
	private Point _frameLocation;
	private iIMTable tblUsers;
    /**
     * memberList holds the principals shown as table rows, memberListCheck holds their uids in the
     * same order, and memberBox holds one access JComboBox per row. getValueAt, itemStateChanged
     * and removeUser index across these by row, so they must keep the same length and order.
     */
    private Vector memberList = new Vector(10);
    private Vector memberListCheck = new Vector(10);
    /**
     * The Conference objects behind lstDestinations, kept sorted. A list index is used directly as
     * an index into this vector.
     */
    private Vector destList = new Vector(10);
    private Vector memberBox = new Vector(10);
    private iIMListModel aclModel;
    /**
     * Static counters shared by every instance and read through getNumInstances. Each constructor
     * that gets past the open check increments both, and each close decrements both.
     */
    private static int _openedManageConf = 0;
    private static int _openedManageNewsConf = 0;
    private iIMListRenderer aclRenderer;
    private NLACLTableModel userTableModel;
    /**
     * The destination whose members and options are on screen. It stays null until fillMemberList
     * loads one, and saveAccessControl returns early while it is null.
     */
    private Conference currentConference = null;
    
    /**
     * Privilege map from Conference.listPrivileges, keyed by uid with Integer values. It is edited
     * in place by itemStateChanged, fillListHack and removeUser, then handed back to setPrivileges
     * on save.
     */
    private Map currentAccessList = null;
    private String [] _servers;
    /**
     * 0 means news channel and 2 means conference room. Both values pick labels, permission
     * checks, managers and which option fields exist.
     */
    private int _type = -1;
    /**
     * Index of the destination selected before the current change. checkSelectionChange uses it to
     * put the selection back when the user cancels, and it is -1 while the list is empty.
     */
    private int LAST_INDEX = -1;
    
    /**
     * The three choices of the default-access combo. saveAccessControl maps their indexes 0, 1 and
     * 2 to privilege values 1, 2 and 4.
     */
    private final String[] defaults = new String[]
                     	{
                     		destinationAdminBundle.getString ("NONE"), 
                     		destinationAdminBundle.getString ("READ"),
                     		destinationAdminBundle.getString ("WRITE")
                     	};

     /**
      * The four choices of each member combo. Index 3 (MANAGE) is reached only for stored values
      * of 16 or more, see getIndex.
      */
     private final String[] userAccess = new String[]
     	{
     		destinationAdminBundle.getString("NONE"),
     		destinationAdminBundle.getString("READ"),
     		destinationAdminBundle.getString("WRITE"),
     		destinationAdminBundle.getString("MANAGE")
     	};

	/**
	 * Index positions inside userAccess. These are not privilege values; fillListHack uses READ as
	 * an index.
	 */
	private static final int MANAGE = 3;
	private static final int WRITE	= 2;
	private static final int READ	= 1;
	private static final int NONE	= 0;
	private SymWindow aSymWindow = new SymWindow();
	
	public final static String ID_DELETE_ME = destinationAdminBundle.getString("Are_you_sure_you_want_to_delete_yourself");
	public final static String ID_DELETE_GROUP = destinationAdminBundle.getString("deleteGroup");
	/**
	 * Static flags telling whether a channel or room admin window is already shown.
	 * setVisible(true) sets the flag for this window's type and close clears it. The constructor
	 * reads it before building anything.
	 */
	public static boolean TOPIC_ADMIN_OPEN = false;   
	public static boolean ROOM_ADMIN_OPEN = false;
	
	private JFrame _parent;
	
	/**
	 * Room configuration property names read and written through Conference.getProperty and
	 * setProperty. When a property is absent, its option field stays hidden.
	 */
	private static String PROPERTY_CHANGE_SUBJECT = "muc#roomconfig_changesubject";
	private static String PROPERTY_EMAIL = "muc#roomconfig_email";
	
    /**
     * Registers with ApplicationManager first. When the open flag for this type is already set, it
     * returns right away, so no components, models, listeners or counters are set up for that
     * instance. Otherwise it builds the table, then the layout, titles and list model, and selects
     * the first destination.
     */
    public DestinationAdmin(JFrame parent, String [] servers, int type)	
    {
		_parent = parent;
		_servers = servers;
		_frameLocation = parent.getLocation();
		_type = type;
		ApplicationManager.addActiveObject(this);
		
		if(_type == 0)			
		{
			// News channel
			if(TOPIC_ADMIN_OPEN)
				return;			
		}	
		else
		{
			if(ROOM_ADMIN_OPEN)
				return;						
		}
		cmbDefaultAccess.setLightWeightPopupEnabled(false);
        // The table must exist before initComponents, which passes tblUsers to makeLabelItem and
        // to the members scroll pane.
        createTable();
        // The close box does nothing by itself, so closing always goes through SymWindow and
        // close(true), which can still ask to save pending edits.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		initComponents();
		initTitles();
		iIM.refreshTopics();
        
		// Runs after initComponents so the list and its label exist. fillDestinationList then
		// loads the managed destinations into destList.
		createModels();
		
	    _openedManageConf++;
	    _openedManageNewsConf++;
		// Selecting index 0 fires valueChanged, which loads that destination's members. Apply is
		// then turned off so the window opens with no pending change.
		setDestinationListSelectedIndex(0);
        pnlButtons.setApplyButtonEnabled(false);
	}
    
	/**
	 * Delegates to the main constructor, then selects the given room and scrolls to it.
	 * JList.setSelectedValue matches by equals. If the room is not in the list, the selection made
	 * by the main constructor stays.
	 */
	public DestinationAdmin(JFrame parent, String[] servers, int type, Conference selectedRoom)	
	{
		this(parent,servers,type);
		lstDestinations.setSelectedValue(selectedRoom,true);
	}
	
	/* Form */

	private JPanel pnlServer = new JPanel();
	
	private JLabel lblServer = new JLabel();
	
	private JPanel pnlLists = new JPanel();
	private JPanel pnlCreateConf = new JPanel();
		private JPanel pnlAcl = new JPanel();
		private JLabel lblAccessList;
		private JScrollPane spnlAccessList = new JScrollPane();
			private JList lstDestinations = new JList();
		
		private JPanel pnlMembers = new JPanel();
		private JLabel lblMembers;
		private JScrollPane spnlMembers = new JScrollPane();
		
		private JPanel pnlRoomAdmin = new JPanel();
			private JPanel pnlRoomAccessList = new JPanel();
			private JPanel pnlRoomOptions = new JPanel();
		
		private JLabel lblDefaultAccess;
		private JLabel lblCreateRoom;
		private JComboBox cmbDefaultAccess = new JComboBox();

		private JPanel pnlBottom = new JPanel();
		private JButton btnDelRoom = new JButton();
		private JButton btnCreate = new JButton();
		private JButton btnAdd = new JButton();
		private JButton btnRemove = new JButton();
		
		private JPanel pnlNewDelete = new JPanel();
		
	private DialogButtonsPanel pnlButtons;

	
		private JCheckBox chkSubject;
		private JLabel lblEmail = new JLabel();
		private JFixedTextField txtEmail = new JFixedTextField();
	    
	
		private JLabel _lblDestinationName;
		private JTextField _txtDestinationName = new JTextField();
	
	private JSeparator makeSeparator()
	{
		JSeparator sep = new JSeparator();
		sep.setPreferredSize(new Dimension(0, 2));
		sep.setMinimumSize(new Dimension(0, 2));
		
		return sep;
	}
    /**
     * Builds the destination list with create and delete buttons, the members table, the
     * default-access row with add and remove, the per-type option fields, and the dialog buttons.
     * It then registers this window as listener on each of them.
     */
    private void initComponents()
    {
        final int REL = GridBagConstraints.RELATIVE;
        final int OFF = 0;
        final int REM = GridBagConstraints.REMAINDER;
        final int HORIZONTAL = GridBagConstraints.HORIZONTAL;
        final int BOTH = GridBagConstraints.BOTH;
        final int WEST = GridBagConstraints.WEST;
        final int CENTER = GridBagConstraints.CENTER;
        final int EAST = GridBagConstraints.EAST;
        final int NONE = GridBagConstraints.NONE;

        // The dialog buttons report to this window's actionPerformed, which tells them apart by
        // the action commands "ok", "apply", "cancel" and "help".
        pnlButtons = new DialogButtonsPanel(this, 15);
        

        
            setSize(new Dimension(435, 475));
            setIconImage(SwingImageManager.getAppIcon(this).getImage());
            
	        pnlCreateConf.setLayout(new GridBagLayout());
	        pnlAcl.setLayout(new java.awt.BorderLayout());

			pnlLists.setLayout(new GridBagLayout());

            lblAccessList = SwingUtils.makeLabelItem(destinationAdminBundle,"DestinationAdmin_access_list", "DestinationAdmin_access_list_M", lstDestinations);
	        pnlAcl.add(lblAccessList, java.awt.BorderLayout.NORTH);

            spnlAccessList.setViewportView(lstDestinations);
	        pnlAcl.add(spnlAccessList, java.awt.BorderLayout.CENTER);
	        

            // Resource keys start as the room variants and are replaced by the channel variants
            // when _type is 0.
            String btnLabelKey = "DestinationAdmin_createRoom";
            String btnLabel_MKey = "DestinationAdmin_createRoom_M";
            String labelKey = "DestinationAdmin_lblCreateRoom";
            String label_MKey = "DestinationAdmin_lblCreateRoom_M";
            
            if(_type == 0)
            {
                btnLabelKey = "DestinationAdmin_createChannel";
                btnLabel_MKey = "DestinationAdmin_createChannel_M";
                labelKey = "DestinationAdmin_lblCreateChannel";
                label_MKey = "DestinationAdmin_lblCreateChannel_M";
            }
            
            
            // When SwingUtils.gotBug4919244 reports true for these two mnemonic keys, the label is
            // built without a mnemonic key.
            if(SwingUtils.gotBug4919244(destinationAdminBundle, label_MKey, btnLabel_MKey))
            {
                label_MKey = null;
            }
            SwingUtils.setupButton(btnCreate, destinationAdminBundle, btnLabelKey, btnLabel_MKey, null, null);
            
            // Create is enabled for a room window when the user can create rooms, for a channel
            // window when the user can create topics, and for any window when the user is an
            // admin.
            boolean hasPermission = false;
            if (_type == 2 && UserAccessControl.canCreateRoom())
            {
                hasPermission = true;
            }
            if (_type == 0 && UserAccessControl.canCreateTopic())
            {
                hasPermission = true;
            }
            
            if (UserAccessControl.isAdmin()){
                hasPermission = true;
            }
            btnCreate.setEnabled(hasPermission);

            lblCreateRoom = SwingUtils.makeLabelItem(destinationAdminBundle, labelKey, label_MKey, btnCreate);
			
	        pnlNewDelete.setLayout(new FlowLayout(FlowLayout.LEFT));

            pnlCreateConf.add(pnlAcl, new GridBagConstraints(
                    REL, REL, REM, 1, 1.0, 1.0, CENTER, BOTH, new Insets(2, 5, 2, 5), 0, 0));

            pnlLists.add(pnlCreateConf, new GridBagConstraints(
                    REL, REL, REM, 1, 1.0, 1.0, CENTER, BOTH, new Insets(2, 5, 2, 5), 0, 0));
 
            btnLabelKey = "DestinationAdmin_deleteRoom";
            btnLabel_MKey = "DestinationAdmin_deleteRoom_M";
            
            if(_type == 0)
            {
                btnLabelKey = "DestinationAdmin_deleteChannel";
                btnLabel_MKey = "DestinationAdmin_deleteChannel_M";
            }
            
             
            
    	    pnlCreateConf.add(pnlNewDelete, new GridBagConstraints(
                    REL, REL, 1, 1, 1.0, 0.0, WEST, NONE, new Insets(4, 5, 2, 2), 0, 0));
             // Delete, add, remove and the default-access combo start disabled. valueChanged
             // enables them once a destination is selected.
             btnDelRoom.setEnabled(false);
            btnAdd.setEnabled(false);
            btnRemove.setEnabled(false);
            cmbDefaultAccess.setEnabled(false);
            
            SwingUtils.setupButton(btnDelRoom, destinationAdminBundle, btnLabelKey, btnLabel_MKey, null, null);

            pnlNewDelete.add(btnCreate);
            
            pnlNewDelete.add(btnDelRoom);

            pnlMembers.setLayout(new java.awt.BorderLayout());

            lblMembers = SwingUtils.makeLabelItem(destinationAdminBundle, "DestinationAdmin_members", "DestinationAdmin_members_M", tblUsers);
            
            pnlMembers.add(lblMembers, java.awt.BorderLayout.NORTH);

            spnlMembers.setViewportView(tblUsers);

            pnlMembers.add(spnlMembers, java.awt.BorderLayout.CENTER);

	        
	        
            pnlLists.add(pnlMembers, new GridBagConstraints(
                    OFF, REL, REM, 1, 1.0, 0.75, CENTER, BOTH, new Insets(5, 12, 0, 10), 0, 0));


    	    getContentPane().add(pnlLists, BorderLayout.CENTER);

        pnlRoomAdmin.setLayout(new GridBagLayout());
            
	        pnlRoomAccessList.setLayout(new GridBagLayout());
            lblDefaultAccess = SwingUtils.makeLabelItem(destinationAdminBundle, "DestinationAdmin_default_access", "DestinationAdmin_default_access_M", cmbDefaultAccess);

            pnlRoomAccessList.add(lblDefaultAccess, new GridBagConstraints(
                    OFF, OFF, 1, 1, 0.5, 0.0, WEST, HORIZONTAL, new Insets(5, 0, 5, 0), 0, 0));

            // Fills the default-access combo from defaults, so it has three entries and no MANAGE
            // entry.
            for(int i  = 0;i < defaults.length; i++)
            {
                cmbDefaultAccess.addItem(defaults[i]);
            }
            
            pnlRoomAccessList.add(cmbDefaultAccess, new GridBagConstraints(
                    1, OFF, 1, 1, 0.5, 0.0, WEST, HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));
                    
            SwingUtils.setupButton(btnAdd, destinationAdminBundle, "DestinationAdmin_add", "DestinationAdmin_add_M", null, null);

	    	pnlRoomAccessList.add(btnAdd, new GridBagConstraints(
                    2, OFF, 1, 1, 0.5, 0.0, WEST, HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));

            SwingUtils.setupButton(btnRemove, destinationAdminBundle, "DestinationAdmin_remove", "DestinationAdmin_remove_M", null, null);

	    	pnlRoomAccessList.add(btnRemove, new GridBagConstraints(
                    3, OFF, 1, 1, 0.5, 0.0, WEST, HORIZONTAL, new Insets(5, 5, 5, 12), 0, 0));

	    	pnlRoomAdmin.add(pnlRoomAccessList, new GridBagConstraints(
                    REL, OFF, REM, 1, 1.0, 0.0, WEST, HORIZONTAL, new Insets(5, 15, 0, 0), 0, 0));
	        
		
	        pnlRoomOptions.setLayout(new GridBagLayout());

	        // The label is made with no text key. The text is set below for rooms and channels, so
	        // any other type leaves it without text.
	        _lblDestinationName = SwingUtils.makeLabelItem(destinationAdminBundle, null, "lblDestination_Name_M", _txtDestinationName);
	        
            // For rooms the option grid has three rows: change-subject checkbox, archive email,
            // display name. All start hidden, and fillMemberList shows them only when the selected
            // room reports the matching properties.
            if (_type == 2) {
            	chkSubject = SwingUtils.checkBoxItem(destinationAdminBundle, null, "chkSubject_text", "chkSubject_text_M", "chkSubject_toolTipText");
            	lblEmail.setText(destinationAdminBundle.getString("lblEmail_text"));
            	lblEmail.setLabelFor(txtEmail);
            	
            	_lblDestinationName.setText(destinationAdminBundle.getString("lblDestination_Name"));
            	
            	String s = destinationAdminBundle.getString("lblEmail_text_M");
            	if (!"".equals(s))
            			lblEmail.setDisplayedMnemonic(s.charAt(0));
            	
	        	pnlRoomOptions.add(chkSubject, new GridBagConstraints(
	        			0, 0, REM, 1, 0.0, 0.0, WEST, NONE, new Insets(12, 12, 0, 12), 0, 0));
	            pnlRoomOptions.add(lblEmail, new GridBagConstraints(
	                    0, 1, 1, 1, 0.0, 0.0, WEST, NONE, new Insets(5, 12, 0, 0), 0, 0));
	            pnlRoomOptions.add(txtEmail, new GridBagConstraints(
	                    1, 1, 1, 1, 1.0, 0.0, WEST, HORIZONTAL, new Insets(5, 0, 0, 12), 0, 0));

                pnlRoomOptions.add(_lblDestinationName, new GridBagConstraints(
                        0, 2, 1, 1, 0.0, 0.0, WEST, NONE, new Insets(5, 12, 0, 0), 0, 0));
                pnlRoomOptions.add(_txtDestinationName, new GridBagConstraints(
                        1, 2, 1, 1, 1.0, 0.0, WEST, HORIZONTAL, new Insets(5, 0, 0, 12), 0, 0));

                chkSubject.setVisible(false);
	            lblEmail.setVisible(false);
	            txtEmail.setVisible(false);
	            
	            // Toggling the checkbox reaches itemStateChanged, which enables Apply.
	            chkSubject.addItemListener(this);
            }  else if (_type == 0) {
            	
                // Channels get only the display-name row in the options panel.
                _lblDestinationName.setText(destinationAdminBundle.getString("lblDestination_Name_1"));
                pnlRoomOptions.add(_lblDestinationName, new GridBagConstraints(
                        0, 0, 1, 1, 0.0, 0.0, WEST, BOTH, new Insets(5, 12, 0, 0), 0, 0));
	            pnlRoomOptions.add(_txtDestinationName, new GridBagConstraints(
	                    1, 0, REM, 1, 1.0, 0.0, WEST, BOTH, new Insets(10, 5, 0, 12), 0, 0));
	            
            }
            // The name row stays hidden until a destination is loaded, whatever the type.
            _lblDestinationName.setVisible(false);
        	_txtDestinationName.setVisible(false);
        
            pnlRoomAdmin.add(pnlRoomOptions, new GridBagConstraints(
                    REL, 1, REM, 1, 1.0, 0.0, WEST, HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        pnlBottom.setLayout(new GridBagLayout());
                
        pnlBottom.add(pnlRoomAdmin, new GridBagConstraints(
                REL, OFF, REM, 1, 1.0, 0.0, WEST, HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	        
        pnlBottom.add(pnlButtons, new GridBagConstraints(
                REL, 1, REM, 1, 1.0, 0.0, EAST, HORIZONTAL, new Insets(17, 12, 12, 12), 0, 0));

        getContentPane().add(pnlBottom, BorderLayout.SOUTH);

        pnlButtons.setDefaultButton(4);

        addWindowListener(aSymWindow);
        lstDestinations.addListSelectionListener(this);
        btnDelRoom.addActionListener(this);
        btnCreate.addActionListener(this);
        btnAdd.addActionListener(this);
        btnRemove.addActionListener(this);
        cmbDefaultAccess.addItemListener(this);
    
        // any typing in the text fields enables Apply
        KeyAdapter textListener = new KeyAdapter() {
        	// Any character typed into the email or name field counts as a pending change.
        	public void keyTyped(KeyEvent ke) {
        		pnlButtons.setApplyButtonEnabled(true);
        	}
        };
        
        txtEmail.addKeyListener(textListener);
        _txtDestinationName.addKeyListener(textListener);
    }

    /**
     * Sets the list label and window title for rooms (2) and channels (0). Other types keep the
     * defaults from initComponents.
     */
    private final void initTitles()
    {
        if(_type == 2)
        {
        	lblAccessList.setText(destinationAdminBundle.getString ("DestinationAdmin_select_a_conference_room"));
        	setTitle(destinationAdminBundle.getString("DestinationAdmin_title"));
        }
        else if(_type == 0)
        {
        	lblAccessList.setText(destinationAdminBundle.getString("DestinationAdmin_select_a_news_channel"));
        	setTitle(destinationAdminBundle.getString("DestinationAdmin_title_1"));
        }
    }

    /**
     * The list model wraps destList, so later changes to that vector appear in the list only after
     * aclModel.changed() is called.
     */
    private final void createModels()
    {
        aclModel = new iIMListModel(lstDestinations, destList);
        
		aclRenderer = new iIMListRenderer(aclModel);
        
        lstDestinations.setCellRenderer(aclRenderer);
		
		lstDestinations.setModel(aclModel);
		fillDestinationList();
    }

    /**
     * Builds the members table on NLACLTableModel. It registers this window as model listener so
     * the table is enabled only while it has rows.
     */
    private final void createTable()
    {
		tblUsers = new iIMTable();
        userTableModel = new NLACLTableModel();
        tblUsers.setModel(userTableModel);
        tblUsers.setEnabled(tblUsers.getRowCount() > 0);
        userTableModel.addTableModelListener(this);
        // The JComponent Class is looked up once and cached in jComponentClass. The component
        // renderer and editor let the combo boxes in the access column be drawn and used in place.
        tblUsers.setDefaultRenderer(jComponentClass == null ? jComponentClass = classForName("javax.swing.JComponent") : jComponentClass, new JComponentCellRenderer());
        tblUsers.setDefaultEditor(jComponentClass == null ? jComponentClass = classForName("javax.swing.JComponent") : jComponentClass, new JComponentCellEditor());
		spnlMembers.setViewportView(tblUsers);
		tblUsers.setSelectionBackground(Color.gray);
		tblUsers.setSelectionForeground(Color.red);
		tblUsers.setCellSelectionEnabled(true);
		tblUsers.getTableHeader().setReorderingAllowed(false);
		tblUsers.setRowHeight(20);// combobox height
		// Sets up the three columns: type icon, user or group text, and access combo.
		iIMUtility.setColumn(tblUsers, 0, false, 74, destinationAdminBundle.getString ("Type"));
		iIMUtility.setColumn(tblUsers, 1, false, 249, destinationAdminBundle.getString ("User_Group"));
		iIMUtility.setColumn(tblUsers, 2, false, 150, destinationAdminBundle.getString ("Access"));
    }

	/**
	 * Reads straight from the outer memberList and memberBox vectors with no copy. Any code that
	 * changes those vectors must call changed() so the table redraws.
	 */
	private class NLACLTableModel extends AbstractTableModel
	{
	    public final int getRowCount()
	    {
	    	return memberList.size();
	    }

	    public final int getColumnCount()
	    {
	    	return 3;
	    }


		/**
		 * Only the access column is editable, which is what lets the embedded combo box take
		 * clicks.
		 */
		public final boolean isCellEditable(int row, int col)
		{
	        if(col == 2)
	        	return true;
	        else
	            return false;
	    }

		/**
		 * Column 0 gives a group icon for CollaborationGroup and a user icon otherwise. Column 1
		 * formats the principal with the static patterns. Column 2 returns the row's JComboBox
		 * itself for the component renderer.
		 */
		public final Object getValueAt(int row, int column)
		{
			CollaborationPrincipal np = (CollaborationPrincipal)memberList.elementAt(row);
	        if(column == 0)
	        {
                if (np instanceof CollaborationGroup)
                {
            		return SwingImageManager.getIcon("/com/meltatra/im/client/images/groups15.png", this);
	    	    }
                else
                {
                	return SwingImageManager.getIcon("/com/meltatra/im/client/images/sr_active.gif", this);
				}
	    	}
	    	else if(column == 1)
				return UserCache.formatUserGroupDisplay(np,searchResultUserFormat, searchResultGroupFormat);

	    	else if(column == 2)
	    		return memberBox.elementAt(row);

	    	else
	    		return "";
	    }

		public final void changed()
		{
			fireTableDataChanged();
		}
	}

	/**
	 * Runs on every model event, including changed(), so the table is disabled whenever the member
	 * list is empty.
	 */
	public void tableChanged(TableModelEvent e)
	{
		tblUsers.setEnabled(tblUsers.getRowCount() > 0);
	}

    /**
     * Maps a stored privilege value to a userAccess index by thresholds. For example 16 or 32 give
     * 3 (MANAGE), 4 or 8 give 2 (WRITE), 2 or 3 give 1 (READ), and 1, 0 or negatives give 0
     * (NONE).
     */
    private final int getIndex(int value)
    {
		if(value >= 16)
			return 3;
		else if(value >= 4)
			return 2;
		else if(value >= 2)
			return 1;
		else
			return 0;
    }

    /**
     * Asks about unsaved edits first and stops if the user cancels. Otherwise it resets the
     * selection and titles and reloads the member table and the destination list.
     */
    private final void changeServer()
    {
	    if(!checkSelectionChange())
	    	return;
        setDestinationListSelectedIndex(0);
		initTitles();
        cleanUserList();
        fillDestinationList();
        tblUsers.getSelectionModel().clearSelection();
    }

    /**
     * Returns false only when pending edits exist, the window is visible, and the user picks
     * Cancel. Yes saves before the new destination is loaded, so the save still targets the
     * previous currentConference. No, or closing the prompt, drops the edits.
     */
    private final boolean checkSelectionChange()
    {
		if(pnlButtons.isApplyButtonEnabled() && isVisible())
		{
			String msg = destinationAdminBundle.getString ("Do_you_want_to_save_your_changes_first");
            int x = JOptionPane.showConfirmDialog(this, msg);

			if(x == JOptionPane.YES_OPTION)
			{
				saveAccessControl(LAST_INDEX);
			}
			else if(x == JOptionPane.CANCEL_OPTION)
			{
				// The listener is detached while the old index is restored, so putting the
				// selection back does not start another load and prompt.
				lstDestinations.removeListSelectionListener(this);
				lstDestinations.setSelectedIndex(LAST_INDEX);
				lstDestinations.addListSelectionListener(this);
				return false;
			}
		}
		// Records the index now selected, to be restored if a later change is cancelled.
		LAST_INDEX = lstDestinations.getSelectedIndex();
		return true;
    }

    /**
     * Loads the single selected destination: its privileges, display name and room properties. It
     * fills the member rows through fillList and redraws the table. A CollaborationException is
     * printed and leaves the rows as they were before the failing call.
     */
    private final void fillMemberList()
    {
    	try
		{
	        if(!checkSelectionChange())
	        {
	            return;
	        }
	        // Apply is cleared before loading, since the rows about to be shown are what the
	        // server holds.
	        pnlButtons.setApplyButtonEnabled(false);
	        if(destList.size() == 0)
	        {
	            return;
	    	}
			int index = lstDestinations.getSelectedIndex();
			if(index == -1)
			{
				return;
			}
			Conference d = null;        	
			d  = (Conference)destList.elementAt(index);
			
			if(d == null)
			{
				return;
			}
			Map privileges = d.listPrivileges();
			
			String displayName = d.getDisplayName();
	        if (_type == 2)
	        {
	        	 
	        	// The change-subject and email options are shown only when the room returns a
	        	// value for them. saveAccessControl writes them back only when visible, so absent
	        	// properties are never created.
	        	String change_sub = d.getProperty(PROPERTY_CHANGE_SUBJECT);
	        	String archive_email = d.getProperty(PROPERTY_EMAIL);
	        	
	        	if (change_sub != null)
	        	{
	        		// The listener is removed while the box is set, so loading a value does not
	        		// mark the window as changed.
	        		chkSubject.removeItemListener(this);
	        		chkSubject.setVisible(true);
		        	// Only the value "1" checks the box. Any other value leaves it unchecked.
		        	chkSubject.setSelected("1".equals(change_sub)); 
		        	chkSubject.addItemListener(this);
		        }
	        	else 
	        	{
	        		chkSubject.setVisible(false);
	        	}
	        	
	        	// For rooms the display-name field appears together with the email field, and only
	        	// when the email property exists.
	        	if (archive_email != null)
	        	{
		        	lblEmail.setVisible(true);
		            txtEmail.setVisible(true);
		        	txtEmail.setText(archive_email);
		        	_lblDestinationName.setVisible(true);
		        	_txtDestinationName.setVisible(true);
		        	_txtDestinationName.setText(displayName);
	        	}
	        	else
	        	{
	        		lblEmail.setVisible(false);
	        		txtEmail.setVisible(false);
	        		_lblDestinationName.setVisible(false);
		        	_txtDestinationName.setVisible(false);
	        	}
	        	
	        }
	        else
	        {
	            // Channels always show the display-name field for the selected channel.
	            if (_type == 0)
	            {	            	
	            	_lblDestinationName.setVisible(true);
		        	_txtDestinationName.setText(displayName);
		        	_txtDestinationName.setVisible(true);
	            }
	        }
			Manager.Out("Filing member list for "	+ d.getDestination());
	        // currentConference and currentAccessList must be set before fillList, which reads
	        // both.
	        currentConference = d;
			currentAccessList = privileges;
	        fillList();
			// Any combo still in edit mode is stopped before the redraw, so an editor does not
			// stay attached to a row that was just rebuilt.
			TableCellEditor e = tblUsers.getCellEditor();
			if(e != null)
				e.stopCellEditing();
			tblUsers.clearSelection();
	        userTableModel.changed();
		}
		catch (CollaborationException e)
		{
        	e.printStackTrace();
		}
    }

    /**
     * Clears the rows, sets the default-access combo from the destination's default privilege,
     * then adds one row per uid in the privilege map, skipping the current user. Each row's combo
     * starts at the level getIndex gives for that uid's stored value.
     */
    private final void fillList()
    {
    	try
		{
            cleanUserList();
            if(currentConference == null)
                return;
            int tmp = currentConference.getDefaultPrivilege();

            Manager.Out("default access = "+tmp);
            // The item listener is off while the default combo is set, so loading does not enable
            // Apply.
            cmbDefaultAccess.removeItemListener(this);
            // Thresholds put any value from the server on one of four indexes, but the default
            // combo holds only NONE, READ and WRITE, so a value of 16 or more is shown as WRITE,
            // the highest entry it has.
            if(tmp >= 16)
                cmbDefaultAccess.setSelectedIndex(2);
            else if(tmp >= 4)
                cmbDefaultAccess.setSelectedIndex(2);
            else if(tmp >= 2)
                cmbDefaultAccess.setSelectedIndex(1);
            else
                cmbDefaultAccess.setSelectedIndex(0);

            cmbDefaultAccess.addItemListener(this);
            
            if(currentAccessList == null)
                return;
                
        	Iterator i = currentAccessList.keySet().iterator();
			
            while(i.hasNext())
            {
            	// Keys are cast to String and values to Integer, so the map from listPrivileges
            	// must hold those types.
            	String uid = (String)i.next();  
				// Don't put current user in ACL memberList
				if(!CurrentUserManager.isCurrentUserID(uid))
				{
					CollaborationPrincipal principal = UserCache.getPrincipal(uid);

	                memberList.addElement(principal);
	                
	                memberListCheck.addElement(uid);
					
					// Each combo gets its listener only after its initial selection, so loading
					// rows writes nothing to the map and leaves Apply off.
					JComboBox box = new JComboBox(userAccess);
	                box.setLightWeightPopupEnabled(false);
	                memberBox.addElement(box);
	                box.setSelectedIndex(getIndex((Integer)currentAccessList.get(uid)));
	                box.addItemListener(this);
                	Manager.Out("member"+uid+" access = "+currentAccessList.get(uid));
				}
            }
		}
		catch (CollaborationException e)
		{
        	e.printStackTrace();
		}
    }

	/**
	 * Returns false at once when the user cannot create rooms. Otherwise it returns true only if
	 * every selected room either grants privilege 16 or the user is an admin. For example, with
	 * two rooms selected and only one granting 16, a non-admin gets false.
	 */
	private boolean hasPersmissionToDeleteAll()
	{
		boolean hasPermission = true;
		
		if ( ! UserAccessControl.canCreateRoom() )
		{
			return false;
		}
		
		int [] sel = lstDestinations.getSelectedIndices();
        for(int i = 0; i < sel.length; i++)
        {
            Conference r = (Conference) destList.elementAt(sel[i]);
            if ( ! UserAccessControl.hasPrivilege(r,16) &&
            		! UserAccessControl.isAdmin() )
            {
            	hasPermission = false;
            }           
  	     }
        return hasPermission;
	}
    /**
     * Deletes every selected room after the permission check: it unsubscribes first, then calls
     * RoomManager.deleteManagedRoom. It then reloads the list and the room panel and fixes up the
     * selection. Only room windows act; for channels, actionPerformed calls deleteTopic.
     */
    private void deleteRoom()
    {
    	if ( ! hasPersmissionToDeleteAll() )
    	{
    		JOptionPane.showMessageDialog(this, destinationAdminBundle.getString("DestinationAdmin_insufficient_privileges"));
    		return;
    	}    		
        
    	// delete room
        int[] sel = lstDestinations.getSelectedIndices();
		int selIndx = lstDestinations.getSelectedIndex();
		
        if((_type == 2)
            && (sel != null))
        {
        	// delete all selected rooms
	        for(int i = 0; i < sel.length; i++)
	        {
	            Conference r = (Conference) destList.elementAt(sel[i]);
	            
	            Manager.Out("DEBUG: DestinationAdmin: deleteRoom(): " + r.getDestination());
	            
		            
	        	// A failed unsubscribe is printed and the room is still deleted, so one failure
	        	// does not stop the loop.
	        	try {        
		            RoomManager.unsubscribe(r);
		        } catch (CollaborationException ne) {
		           System.out.println("DestinationAdmin / deleteRoom():" + ne.getMessage());
		        } 
	           
	           RoomManager.deleteManagedRoom(r);
	        
	        } 
	        
	        pnlButtons.setApplyButtonEnabled(false);
	        cleanUserList();
	        fillDestinationList();
	    	RoomListPanel panel = Communicator.getRoomListPanel();
	     
	    	if(panel != null)
	    	{
	    		panel.refresh();
	    	}
	    	
	    	// When the removed selection was at or past the new last index, the last entry is
	    	// selected. For example, with 5 rooms and index 4 deleted, listSize is 4 and 4 >= 3,
	    	// so index 3 is selected.
	    	int listSize = lstDestinations.getModel().getSize();
	    	
	    	if(selIndx >= listSize-1)
	    		lstDestinations.setSelectedIndex(listSize-1);
	
	    	// With no destinations left, every per-destination control is disabled and the
	    	// selection cleared.
	    	if(listSize == 0)
	    	{
	            btnDelRoom.setEnabled(false);
	            btnAdd.setEnabled(false);
	            btnRemove.setEnabled(false);
	            cmbDefaultAccess.setEnabled(false);
		    	lstDestinations.clearSelection();
	    	}
        }        
    }

	/**
	 * Checks the create permission for the given type, then shows a modal AddDestination dialog.
	 * It stops when the dialog is not confirmed or the id is empty. Channels are created through
	 * iIM.addTopic. Rooms are created through iIM.addRoom after a check that the id is not already
	 * taken. The list is then reloaded and its first entry selected.
	 */
	protected final void addNewDestination(int dialogType)
	{	
		Manager.Out("DEBUG: started addNewDestination");
		if(dialogType == 0)
		{
			if(!(UserAccessControl.canCreateTopic()))
			{
				JOptionPane.showMessageDialog(this, iIM.ID_NO_PRIVILEGE);
				return;
			}
		}
		else if(dialogType == 2)
		 {
			if(!(UserAccessControl.canCreateRoom()))
			{
				JOptionPane.showMessageDialog(this, iIM.ID_NO_PRIVILEGE);
				return;
			}
			
		 }		
		
        Manager.Out("DEBUG: about to do new AddDestination(this, dialogType);");
		// The dialog is modal, so setVisible blocks until it closes and the results below are read
		// afterwards.
		AddDestination addDialog = new AddDestination(this, dialogType);
        addDialog.setModal(true);
		addDialog.setVisible(true);
		Manager.Out("DEBUG: did  AddDestination(this, dialogType);");
		if(!addDialog.hasOkBeenPressed())
		{
			return;
		}
		if(addDialog.getDestinationId().equals ("") )
		{
			return;
		}
		
		if(dialogType == 0)
		{
			// news channel
			String s = Manager.getValidDestinationName(addDialog.getDestinationId());
			
			String topicname = addDialog.getDestinationName();
			
			if(iIM.addTopic(s, topicname, addDialog.getServer(), addDialog.getAccess()) == false)
			{
				// A false return from addTopic leaves the list and selection as they were.
				return;
			}
			iIM.refreshTopics();
		}
		else if(dialogType == 2)
		{
			// notify the user if the room already exists
			
			String id = addDialog.getDestinationId();
			// An existing room id shows a message and nothing is created.
			if( RoomManager.roomExists(id))
			{
				JOptionPane.showMessageDialog(this, swingBundle.getString("BuddyList_Room_already_exists"));
				return;
			}				
			else
			{
				String name = Manager.getValidDestinationName(id);
				
				iIM.addRoom(name, addDialog.getDestinationName(), addDialog.getServer(), addDialog.getAccess(), addDialog.isShowUserListSelected());	
				
				RoomManager.refreshRooms();
				RoomListPanel panel = Communicator.getRoomListPanel();
				
				if(panel != null)
				{
					panel.refresh();
				}
			}
		}
		cleanUserList();
		fillDestinationList();
		// After reloading, the first entry is selected and its display name copied into the name
		// field.
		lstDestinations.setSelectionInterval(0,0);
		_txtDestinationName.setText(((Conference)aclModel.getElementAt(0)).getDisplayName());
	}

	/**
	 * Deletes every selected channel through iIM.deleteTopic, reloads the list and topics, and
	 * then either disables the per-destination controls or moves the selection.
	 */
	private void deleteTopic()
    {
    	// delete topic
        int[] sel = lstDestinations.getSelectedIndices();
		int selIndx = lstDestinations.getSelectedIndex();
        if((_type == 0)
            && (sel != null))
        {
        	// delete all selected topics
	        for(int i = 0; i < sel.length; i++)
	        {
	            NewsChannel t = (NewsChannel) destList.elementAt(sel[i]);
	            Manager.Out("DEBUG: DestinationAdmin: deleteTopic(): " + t.getDestination());
	            iIM.deleteTopic(t);
	        }
        }
        pnlButtons.setApplyButtonEnabled(false);
        cleanUserList();
        fillDestinationList();
		iIM.refreshTopics();
    	int listSize = lstDestinations.getModel().getSize();
    	if(listSize == 0)
    	{
            btnDelRoom.setEnabled(false);
            btnAdd.setEnabled(false);
            btnRemove.setEnabled(false);
            cmbDefaultAccess.setEnabled(false);
	    	lstDestinations.clearSelection();
	    	_lblDestinationName.setVisible(false);
        	_txtDestinationName.setVisible(false);
    	}
    	else if(selIndx >= listSize-1)
    	{
    		lstDestinations.setSelectedIndex(listSize-1);
    		_txtDestinationName.setText(((Conference)aclModel.getElementAt(listSize-1)).getDisplayName());
    	}
    }

    /**
     * Writes the default privilege, the member map, visible room options and the display name to
     * currentConference, then calls save. Apply is cleared first and re-enabled in the catch, so a
     * failure keeps the edits pending and reports the exception in a message box.
     */
    private final void saveAccessControl(int x)
    {
    	try
		{
            Manager.Out("DEBUG: DestinationAdmin.saveAccessControl()");
	        pnlButtons.setApplyButtonEnabled(false);
            if(currentConference == null)
                return;

            // Combo index to privilege value: 0 becomes 1, 1 becomes 2, 2 becomes 4, 3 becomes 16,
            // anything else becomes 1. This is the reverse of the thresholds used when loading.
            switch(cmbDefaultAccess.getSelectedIndex())
            {
                case 0:
                    currentConference.setDefaultPrivilege(1);
                    break;
                case 1:
		    		currentConference.setDefaultPrivilege(2);
                    break;
                case 2:
		    		currentConference.setDefaultPrivilege(4);
                    break;
                case 3:
		    		currentConference.setDefaultPrivilege(16);
                    break;
                default:
		    		currentConference.setDefaultPrivilege(1);
                    break;
            }
            // The map passed here already holds every edit from the member combos, added members
            // and removed members.
            currentConference.setPrivileges(currentAccessList);
	        if (_type == 2){
	        	// Options are saved only while their fields are visible, which fillMemberList
	        	// allows only when the room reported them.
	        	if (chkSubject.isVisible())
	        		currentConference.setProperty(PROPERTY_CHANGE_SUBJECT,chkSubject.isSelected() ? "1" : "0");
	        	if (txtEmail.isVisible()){
	        		currentConference.setProperty(PROPERTY_EMAIL, txtEmail.getText());
	        	}
	        }
	        if (_txtDestinationName.isVisible()){
	        	 currentConference.setDisplayName(_txtDestinationName.getText());
	    	}
            currentConference.save();
		}
		catch(Exception e)
		{
        	e.printStackTrace();
        	pnlButtons.setApplyButtonEnabled(true);
        	JOptionPane.showMessageDialog(this, e.toString());
        }
    }

    /**
     * Clears destList and redraws, then refills it from TopicManager for channels or RoomManager
     * with "*" for rooms, sorts it, and redraws again. A null result leaves the list empty.
     */
    private final void fillDestinationList()
    {
        Manager.Out("   DEBUG ADMIN: fillDestinationList");
        destList.removeAllElements();
        aclModel.changed();
        Conference d[] = null;
        if(_type == 0)
            d = TopicManager.getManagedTopics();
        else if(_type == 2)
            d = RoomManager.getManagedRooms("*");

        if(d == null)
            return;
        for(int i = 0; i < d.length; i++)
            destList.addElement(d[i]);

        StringUtility.sort(destList);
        aclModel.changed();
        Manager.Out("   DEBUG ADMIN: finished fillDestinationList() ");
    }


    /**
     * Sorts and selects index i when there are destinations; otherwise it marks the previous
     * selection as none. The selection fires valueChanged, which loads the members.
     */
    public final void setDestinationListSelectedIndex(int i)
    {
        if(destList.size() != 0)
        {
			StringUtility.sort(destList);
            lstDestinations.setSelectedIndex(i);
		    LAST_INDEX = 0;
        }
        else
		    LAST_INDEX = -1;
    }

    /**
     * Detaches this window from every member combo before dropping them, so discarded boxes no
     * longer write into the privilege map.
     */
    private final void cleanBoxes()
    {
        for(int i = 0; i < memberBox.size(); i++)
        {
            JComboBox j = (JComboBox)memberBox.elementAt(i);
            j.removeItemListener(this);
        }

        memberBox.removeAllElements();
    }

    /**
     * Empties all three parallel row vectors together and redraws the now empty table.
     */
    private final void cleanUserList()
    {
        memberList.removeAllElements();
        memberListCheck.removeAllElements();
        cleanBoxes();
    	tblUsers.clearSelection();
        userTableModel.changed();
    }

    /**
     * Turns a displayed level back into a privilege value by comparing localized texts. MANAGE or
     * FULL give 16. WRITE, JOIN or VIEW give 4. READ gives 2. Any other text, including NONE,
     * gives 1. For example "READ" gives 2, and getIndex(2) is 1, which is READ again.
     */
    private final int getType(String value)
    {
        if(value.equals(destinationAdminBundle.getString("MANAGE")) ||
           value.equals(destinationAdminBundle.getString("FULL")))
            return 16;
        else if(value.equals(destinationAdminBundle.getString("WRITE")) ||
                value.equals(destinationAdminBundle.getString("JOIN"))  ||
                value.equals(destinationAdminBundle.getString("VIEW")))
            return 4;
        else if(value.equals(destinationAdminBundle.getString("READ")))
            return 2;
        else
            return 1;
    }

    /**
     * Adds a combo at NONE only for rows whose index is at or past the current memberBox size, so
     * rows that already have a box keep it. It then stops any edit and redraws.
     */
    private final void refreshTable()
    {
        int diff = memberList.size() - memberBox.size();

		int start = memberBox.size();
		for(int i = start; i < memberList.size(); i++)
		{

			JComboBox box = new JComboBox(userAccess);
			CollaborationPrincipal np = (CollaborationPrincipal)memberList.elementAt(i);
			box.setSelectedIndex(0);
			box.addItemListener(this);
			memberBox.addElement(box);

		}

		TableCellEditor e = tblUsers.getCellEditor();
        if(e != null)
        	e.stopCellEditing();
		    	
    	tblUsers.clearSelection();
        userTableModel.changed();
    }

    /**
     * Rebuilds every member combo after the invite dialog. A uid already in the privilege map
     * shows its stored level. A new uid is set to READ and stored with that value.
     */
    private final void fillListHack()
    {
        cleanBoxes();

        for(int n = 0; n < memberList.size(); n++)
        {
	        JComboBox box = new JComboBox(userAccess);
	        box.setLightWeightPopupEnabled(false);
	        // The box is listening and already in memberBox before setComboType or the READ
	        // selection below. Those selections therefore pass through itemStateChanged, which
	        // writes the mapped value into currentAccessList and enables Apply.
	        box.addItemListener(this);
	        memberBox.addElement(box);
			box.setSelectedIndex(0);
			
			String uid = ((String)memberListCheck.elementAt(n));
			
	        if(currentAccessList.containsKey(uid))
	        {
				int
					access = ((Integer)currentAccessList.get(memberListCheck.elementAt(n))).intValue();
				setComboType(box, access);
	        }
	        else
	        {
				// A member picked in the invite dialog who has no entry yet is shown and stored
				// as READ.
				box.setSelectedIndex(READ);
				// getType of the READ text gives 2, so a new member is stored with privilege 2.
				currentAccessList.put(uid,new Integer(getType((String)box.getSelectedItem())));
	        }
        }
		TableCellEditor ce = tblUsers.getCellEditor();
        if(ce != null)
        	ce.stopCellEditing();

    	tblUsers.clearSelection();
        userTableModel.changed();
    }

    /**
     * Uses the same thresholds as getIndex, for example 4 selects index 2 (WRITE) and 16 selects
     * index 3 (MANAGE).
     */
    private final void setComboType(JComboBox cmb, int value)
    {
        if(value >= 16)
            cmb.setSelectedIndex(3);
        else if(value >= 4)
            cmb.setSelectedIndex(2);
        else if(value >= 2)
            cmb.setSelectedIndex(1);
        else
            cmb.setSelectedIndex(0);
    }

    /**
     * Opens a modal InviteUsers dialog on the current rows. Afterwards the rows are replaced with
     * the dialog's selection, whichever button closed it, and the combos are rebuilt. Apply is
     * enabled here only when the dialog reports button 1. Nothing happens when there are no
     * destinations.
     */
    private final void addUser()
    {
        Manager.Out("   DEBUG ADMIN: addUser");

        if(destList.size() <= 0)
            return;
            
        CollaborationPrincipal [] nu = new CollaborationPrincipal[memberList.size()];
        Vector oldc = new Vector(memberList);
        memberList.copyInto(nu);
        InviteUsers iv = new InviteUsers(this,memberList,
				memberListCheck,true);
        
        SafeResourceBundle userSearchBundle = new SafeResourceBundle("com.meltatra.im.client.swing.dialogs.dialogs");
        
        iv.setTitle(userSearchBundle.getString("US_title"));
		iv.setLocationRelativeTo(this);

		iv.setModal(true);
        iv.setVisible(true);

        memberList = Manager.getVectorFromArray(iv.getUserSelectionList());
        // The uid vector is rebuilt from the new principals, so it stays aligned row for row with
        // memberList.
        memberListCheck = Manager.getVectorFromArray(UserCache.getUIDsFromUsers(memberList));
        if(iv.getClickedButton() == 1)
        {
            pnlButtons.setApplyButtonEnabled(true);
        }

		fillListHack();
     	refreshTable();
    }
    
    /**
     * Returns true without asking when the principal is not the current user and
     * ServerGroupManager.isMember reports false for the current user's id and the principal's uid.
     * Otherwise it asks with ID_DELETE_ME and returns true only for the first option, YES_OPTION.
     */
    private final boolean shouldDeletePrincipal(CollaborationPrincipal np) {
        boolean result = false;
        if (!CurrentUserManager.isCurrentUserID(np.getUID())
         && !ServerGroupManager.isMember(CurrentUserManager.getCurrentUserID(),np.getUID())) {
            result = true;
        } else {
        	int opt = JOptionPane.showConfirmDialog(this, ID_DELETE_ME);
            if (opt == 0) {
                result = true;
                
            }
        }
        return result;
    }

    /**
     * Removes the selected row's principal from the privilege map, both member vectors and the
     * combo vector at that row, when shouldDeletePrincipal agrees. It redraws and enables Apply
     * whether or not the row was removed.
     */
    private final void removeUser()
    {
        Manager.Out("   DEBUG ADMIN: removeUser");

        if(destList.size() <= 0)
            return;
        int x = tblUsers.getSelectedRow();
        // No selected row returns -1, which is caught here along with an index equal to the row
        // count.
        if(x < 0 || x == memberList.size())
        {
            return;
        }
        
   		CollaborationPrincipal cp = (CollaborationPrincipal)memberList.elementAt(x);
        
        
        if (shouldDeletePrincipal(cp)) {
        	currentAccessList.remove(cp.getUID());
        	memberList.removeElement(cp);
        	memberListCheck.removeElement(cp.getUID());
        	memberBox.removeElementAt(x);
        }

        userTableModel.changed();
        pnlButtons.setApplyButtonEnabled(true);
    }

    /**
     * Opens the same help topic for channels and rooms.
     */
    private final void showHelp()
    {
 		if(_type == 0)
  		{   			            	
  			HelpManager.showHelp("room_topicadmin");
  		}
  		else
  		{
  			HelpManager.showHelp("room_topicadmin");
  		}
    }

    /**
     * Returns the channel counter for 0 and the room counter for 2, and 0 for any other type.
     */
    public static int getNumInstances(int type)
    {
		if(type == 0)
			return _openedManageNewsConf;
		else if(type == 2)
			return _openedManageConf;
        else
			return 0;
    }
	
	/**
	 * Showing the window sets the open flag for its type. Hiding it does not clear the flag; only
	 * close does.
	 */
	public void setVisible(boolean b)
    {
        if(b == true)
        {
            if(_type == 0)
                TOPIC_ADMIN_OPEN = true;
			else ROOM_ADMIN_OPEN = true;
        }
		
		super.setVisible(b);
	}
	
    /**
     * With validate set and edits pending, it asks to save. Cancel keeps the window open, Yes
     * saves, and No drops the edits. It then clears the open flag, drops the models, detaches
     * listeners, unregisters from ApplicationManager, disposes the frame and decrements both
     * counters.
     */
    public void close(boolean validate)
    {
        if(validate)
        {
            if(pnlButtons.isApplyButtonEnabled())
            {
                //Save changes?
                String msg = destinationAdminBundle.getString ("Do_Yo_Want_To_Save_Your_Changes_Before");
                int x = JOptionPane.showConfirmDialog(this, msg);
                if(x == JOptionPane.YES_OPTION)
                {
                    saveAccessControl(lstDestinations.getSelectedIndex());
                }
                else if(x == JOptionPane.CANCEL_OPTION)
                {

                    return;
                }
            }
        }

        if(_type == 0)
            TOPIC_ADMIN_OPEN = false;
		else ROOM_ADMIN_OPEN = false;
		// The models are dropped before cleanBoxes and removeListeners, so nothing after this
		// point may call aclModel or userTableModel.
		aclModel = null;
		userTableModel = null;
		cleanBoxes();
	    removeListeners();
	    ApplicationManager.removeActiveObject(this);
    	setVisible(false);
    	dispose();
    	_openedManageConf--;
	    _openedManageNewsConf--;
	    iIM.GarbageCollect();
    }
    /**
     * Detaches this window from the list, the four buttons, the window events and the
     * default-access combo.
     */
    private final void removeListeners()
    {
	    lstDestinations.removeListSelectionListener(this);
	    btnDelRoom.removeActionListener(this);
	    btnCreate.removeActionListener(this);
	    btnAdd.removeActionListener(this);
	    btnRemove.removeActionListener(this);
		removeWindowListener(aSymWindow);
		cmbDefaultAccess.removeItemListener(this);
    }

    /**
     * "cancel" is checked first. Next come the four buttons by event source, then the "apply",
     * "ok" and "help" commands from the dialog buttons.
     */
    public void actionPerformed(ActionEvent event) 
    {
        Object object = event.getSource();
        String actionCommand = event.getActionCommand();
        if (actionCommand == "cancel")
        {
        	close(true);
        }
        else if(object == btnDelRoom)
        {
            if(_type == 2)
                deleteRoom();
            else if(_type == 0)
                deleteTopic();
        }
        else if(object == btnCreate)
        {
        	Manager.Out("DEBUG: calling addNewDestination");
            addNewDestination(_type);
        }
        else if(object == btnAdd)
        {
            addUser();
        }
        else if(object == btnRemove)
        {
            removeUser();
        }
    	else if (actionCommand == "apply")
		{
            
        	int selectedIndex = lstDestinations.getSelectedIndex();    		
    		if ( selectedIndex >=0)
    		{
    			// Apply saves only when a destination is selected. aclModel.changed() then redraws
    			// the list so a new display name appears.
    			saveAccessControl(selectedIndex);
        		aclModel.changed();        		
    		}          
        }
        else if (actionCommand == "ok")
        {
        	int i = lstDestinations.getSelectedIndex();
        	if(i >= 0)
        	{
    			saveAccessControl(i);
    			// When the save failed, its catch re-enabled Apply, so OK leaves the window open
    			// instead of closing it.
    			if(pnlButtons.isApplyButtonEnabled())
    				return;
        	}
    		close(true);
        }
        else if (actionCommand == "help")
        {
        	showHelp();
        }
    }

     /**
      * Returns true only if every selected destination grants the given privilege. An empty
      * selection, or a type other than 0 or 2, gives true.
      */
     boolean hasPermissionOnAllSelectedItems(int permission){
       boolean ok = true;
       int [] sel = lstDestinations.getSelectedIndices();     
       
       if(((_type == 0) ||
           (_type == 2))
            && (sel != null))
       {        	
	        for(int i = 0; i < sel.length; i++)
	        {
	            Conference c = (Conference)destList.elementAt(sel[i]);
	            if ( ! UserAccessControl.hasPrivilege(c,permission) )
	            	ok = false;
	  	     }
       }    
       
       return ok;
     }
    
    /**
     * Handles only the final event of a selection change on the destination list. Delete follows
     * the create permission for this type when something is selected. Add, remove and default
     * access follow the same permission but are turned off when more than one entry is selected.
     * Members are loaded only for a single selection; otherwise the rows are cleared and Apply
     * turned off.
     */
    public void valueChanged(ListSelectionEvent event)
    {
    
  		// If no selected item, disable the delete button
        if(event.getSource() == lstDestinations && !event.getValueIsAdjusting())
        {
                boolean hasPermission = false;
                
                if ( lstDestinations.getSelectedIndex() == -1){
                
                	hasPermission = false; 
                             
	            
	                // With nothing selected, the room option fields are hidden so no stale values
	                // stay on screen.
	                if(_type == 2)
	            	{
	            	chkSubject.setVisible(false);
		            lblEmail.setVisible(false);
		            txtEmail.setVisible(false);	
		            
		            _lblDestinationName.setVisible(false);
		        	_txtDestinationName.setVisible(false);
	        	    }
				}
				else{
					 if(_type == 2)
						 hasPermission = UserAccessControl.canCreateRoom();
					 else if(_type == 0)
						 hasPermission = UserAccessControl.canCreateTopic();
				}
              
                btnDelRoom.setEnabled(hasPermission);
                
             //  Add and Remove buttons are not enabled if multiples room are selected 
                int[] k = lstDestinations.getSelectedIndices();
               
                if((k != null) && (k.length > 1)){
                   
                    	hasPermission = false;
                }
                btnAdd.setEnabled(hasPermission);
                btnRemove.setEnabled(hasPermission);
                cmbDefaultAccess.setEnabled(hasPermission);
            
            // Equal minimum and maximum selection indexes mean exactly one entry is selected, the
            // only case where a member list is loaded.
            if(lstDestinations.getSelectedIndex() != -1 &&
               lstDestinations.getMinSelectionIndex() == 
               										lstDestinations.getMaxSelectionIndex())
            {
				fillMemberList();
            }
            else
            {
                pnlButtons.setApplyButtonEnabled(false);
                cleanUserList();
            }
        }
    }

	/**
	 * Any combo or checkbox event enables Apply, including the default-access combo and the
	 * change-subject checkbox. For a member combo it also stores the chosen level in the privilege
	 * map under that row's uid.
	 */
	public void itemStateChanged(ItemEvent event)
	{
		Object o = event.getSource();

		if((o instanceof JComboBox) || (o instanceof JCheckBox))
		{
            if(memberBox.contains(o) && memberList.size() > 0)
			{
            	JComboBox b = (JComboBox)o;
	            // The row is found by the combo's position in memberBox. For example, choosing
	            // MANAGE stores 16 for that uid, and choosing NONE stores 1.
	            int x = getType((String)b.getSelectedItem());
				CollaborationPrincipal cp = ((CollaborationPrincipal)memberList.elementAt(memberBox.indexOf(b)));
				
	            if(currentConference != null)
	    			currentAccessList.put(cp.getUID(), new Integer(x));

			}
            pnlButtons.setApplyButtonEnabled(true);
		}
	}

	/**
	 * Cache for the JComponent Class, filled on first use in createTable.
	 */
	private static Class jComponentClass;
	/**
	 * Loads a class by name and turns a ClassNotFoundException into a NoClassDefFoundError that
	 * keeps the original exception as its cause.
	 */
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e1)
		{
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e1);
		}
	}

	/**
	 * Sends the window's close box through close(true), which the DO_NOTHING_ON_CLOSE setting
	 * relies on.
	 */
	class SymWindow extends WindowAdapter
	{
	    public void windowClosing(WindowEvent event) 
	    {
	        close(true);
	    }
	}// end of SymWindow
    
}// end of DestinationAdmin
