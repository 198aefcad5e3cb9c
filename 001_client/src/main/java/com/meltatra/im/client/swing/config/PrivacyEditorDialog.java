/*
 * Swing dialog that creates or edits one privacy list, which holds two independent rules: who may
 * see the user's presence and whose messages are blocked or allowed. On construction it builds the
 * form, fills both folder combo boxes from the contact groups, then reads the list's items through
 * classifyPrivacyList to preselect one radio button per rule, any folder and the explicit user
 * lists. The two explicit user lists live in Vectors wrapped by list models, so the picker dialog
 * and the remove buttons edit those Vectors and then notify the model. When OK is pressed, apply
 * validates the name, resets the list and writes back exactly the two selected rules through
 * UserAccessControl. It then records success for the caller and closes.
 */
package com.meltatra.im.client.swing.config;

import com.meltatra.im.client.manager.BuddyListManager;
import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.UserAccessControl;
import com.meltatra.im.client.manager.UserCache;
import com.meltatra.im.client.swing.dialogs.InviteUsers;
import com.meltatra.im.client.swing.models.iIMListModel;
import com.meltatra.im.client.swing.models.iIMListRenderer;
import com.meltatra.im.client.util.DialogButtonsPanel;
import com.meltatra.im.client.util.SwingUtils;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.PrivacyItem;
import com.sun.im.service.PrivacyList;
import com.sun.im.service.util.PlatformUtil;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * <p>
 * PrivacyEditorDialog is a UI class used for editing any existing
 * privacy list or creating a new one.
 */
public class PrivacyEditorDialog extends JDialog implements ActionListener {

    /**
     * Shared by every instance; each label, button text and message in the dialog is looked up
     * here by key.
     */
    static com.meltatra.im.client.util.SafeResourceBundle bundle =
                new com.meltatra.im.client.util.SafeResourceBundle(
                "com.meltatra.im.client.swing.config.config");
    private JTextField txtEnter = new JTextField();
    private JRadioButton rdbShowAllUsers = new JRadioButton();
    private JRadioButton rdbShowOnlyUsersInMyContactList = new JRadioButton();
    private JRadioButton rdbShowUsersInMyContactFolder = new JRadioButton();
    private JRadioButton rdbShowOnlyTheseUsers = new JRadioButton();
    private JButton btnShowAdd = new JButton();
    private JButton btnShowRemove = new JButton();
    private JComboBox cmbShowOnlyUsersInFolder = new JComboBox();
    private JList listShowOnlyTheseUsers = new JList();
    private JRadioButton rdbBlkNobody = new JRadioButton();
    private JRadioButton rdbBlkAnyOneNotInMyContactList = new JRadioButton();
    private JRadioButton rdbBlkAllUsersExceptUsersInFolder = new JRadioButton();
    private JRadioButton rdbBlkOnlyTheseUsers = new JRadioButton();
    private JComboBox cmbBlkAllUsersExceptInFolder = new JComboBox();
    private JList listBlkOnlyTheseUsers = new JList();
    private JButton btnBlkAdd = new JButton();
    private JButton btnBlkRemove = new JButton();
    /**
     * Owner frame, reused as the parent of the user picker opened by popupUserSearchDialog; may be
     * null when the single-argument constructor is used.
     */
    private Frame _parentFrame;
    public static boolean _removeProfile = false;
    /**
     * List being edited; apply resets it and rebuilds its items in place, so the caller sees the
     * result through getPrivacyList.
     */
    private PrivacyList _plist;
    /**
     * Used only by apply to check whether a name is already taken; when null, that duplicate check
     * is skipped.
     */
    private PrivacySettingsPanel _privacySettingsPanel;
    /**
     * Stays false unless apply completes without an exception; Cancel, Escape and failed saves
     * leave it false.
     */
    private boolean _changesApplied = false;
    /**
     * True when the dialog was opened without a name, so any existing list with the typed name
     * counts as a conflict.
     */
    private boolean _newProfile = false;
    /**
     * Name the list had when the dialog opened; apply compares it with the typed name to detect a
     * rename, then replaces it with the saved name.
     */
    private String _privacyProfileName;
    private Vector plistNames;
    /**
     * Backing data for the presence "only these users" list; classifyPrivacyList fills it from the
     * list's jid items and apply turns it into user IDs.
     */
    private Vector _showPresToUsers  = new Vector();;
    private Vector _blockMsgToUsers  = new Vector();;
    /**
     * These models are built in field initializers, so they must stay declared after the JList and
     * Vector fields they take; moving them above would hand them null references.
     */
    private iIMListModel _showPresToUsersModel  = new iIMListModel(listShowOnlyTheseUsers, _showPresToUsers);;
    private iIMListModel _blockMsgToUsersModel  = new iIMListModel(listBlkOnlyTheseUsers, _blockMsgToUsers);;

    /**
     * <p>
     * Constructor to this class.
     * @param parent Parent frame for the dialog.
     * @param privSettings Current settings panel being displayed.
     * @param plistName Name of the list.
     */
    public PrivacyEditorDialog(Frame parent, PrivacySettingsPanel privSettings, String plistName, PrivacyList list) {
        // JDialog's constructor calls createRootPane before any field of this class is
        // initialized, which is why the Escape binding there only touches inherited methods.
        super(parent);
        this._parentFrame = parent;
        this._privacySettingsPanel = privSettings;

        // With no list supplied, a fresh one is created under the given name, so _plist is set on
        // both paths before InitComponents reads it.
        if (list == null) {
            this._plist = UserAccessControl.createNewPrivacyList(plistName);
        } else {
            this._plist = list;
        }

        this._privacyProfileName = plistName;

        // A null name marks a new profile and leaves the name field empty; otherwise the field
        // starts with the current name, which apply later compares against.
        if (plistName == null) {
            this._newProfile = true;
        } else {
            this.txtEnter.setText(plistName);
        }

        // Errors while building the form, including a CollaborationException from
        // classifyPrivacyList, are only printed, so the dialog can still be shown with only part
        // of its state loaded.
        try {
            InitComponents();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * <p>
     * Constructor to this class.
     * @param frame Parent frame for the dialog.
     * @param privSettings Current settings panel being displayed.
     * @param title Title of the dialog.
     * @param modal Whether the dialog is modal.
     * @param plistName Name of the list.
     * @param pListNames Names of the remaining lists.
     */
    public PrivacyEditorDialog(Frame frame, PrivacySettingsPanel privSettings, String title, boolean modal,
            String plistName, PrivacyList list, Vector pListNames) {
        // Same setup as the first constructor, but it also passes a title and modality to JDialog
        // and stores the names of the other lists.
        super(frame, title, modal);

        this._parentFrame = frame;
        this._privacySettingsPanel = privSettings;

        if (list == null) {
            this._plist = UserAccessControl.createNewPrivacyList(plistName);
        } else {
            this._plist = list;
        }

        this._privacyProfileName = plistName;

        if (plistName == null) {
            this._newProfile = true;
        } else {
            this.txtEnter.setText(plistName);
        }

        this.plistNames = pListNames;

        try {
            InitComponents();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * <p>
     * Constructor to this class.
     * @param list PrivacyList
     */
    public PrivacyEditorDialog(PrivacyList list) {
        // Shortcut with no owner, no settings panel, an empty title, a non-modal window and a null
        // name, so the dialog treats the list as a new profile and apply performs no
        // duplicate-name check.
        this(null, null, "", false, null, list, null);
    }

    /*
     * Method that creates the UI.
     */
    void InitComponents() throws Exception {
        DialogButtonsPanel pnlButtons = new DialogButtonsPanel(this);
        JPanel northPanel = new JPanel();
        FlowLayout northFlowLayout = new FlowLayout(FlowLayout.LEFT);
        JPanel centerGridPanel = new JPanel();
        JPanel showPanel = new JPanel();
        JPanel blockPanel = new JPanel();
        JLabel lblName = new JLabel();
        JLabel lblShowTitle = new JLabel();
        JLabel lblBlkTitle = new JLabel();
        JScrollPane usersScrollpane = new JScrollPane();
        ButtonGroup blkButtonGroup = new ButtonGroup();
        ButtonGroup showButtonGroup = new ButtonGroup();
        JScrollPane scrlpaneBlkFolder = new JScrollPane();
        GridBagLayout mainGridBagLayout = new GridBagLayout();
        GridBagLayout centerGridBagLayout = new GridBagLayout();
        GridBagLayout blkGridBagLayout = new GridBagLayout();
        GridBagLayout showGridBagLayout = new GridBagLayout();

        getContentPane().setLayout(mainGridBagLayout);
        centerGridPanel.setLayout(centerGridBagLayout);
        blockPanel.setLayout(blkGridBagLayout);
        showPanel.setLayout(showGridBagLayout);

        // The helper returns a new label tied to txtEnter, which replaces the JLabel created
        // above.
        lblName = SwingUtils.makeLabelItem(bundle, "Privacy_Profile_Name", "Privacy_Profile_Name_M", txtEnter);
        lblShowTitle.setText(bundle.getString("Privacy_Show_Status"));
        lblBlkTitle.setText(bundle.getString("Privacy_Block_Text"));
        txtEnter.setPreferredSize(new Dimension(150, 23));

        SwingUtils.setupButton(rdbShowAllUsers, bundle, "Privacy_UsersAll", "Privacy_UsersAll_M", null, null);
        SwingUtils.setupButton(rdbShowOnlyUsersInMyContactList, bundle, "Privacy_UsersContact", "Privacy_UsersContact_M",
                null, null);
        SwingUtils.setupButton(rdbShowUsersInMyContactFolder, bundle, "Privacy_UsersContactFolder",
                "Privacy_UsersContactFolder_M", null, null);
        SwingUtils.setupButton(rdbShowOnlyTheseUsers, bundle, "Privacy_UsersOnlythese",
                "Privacy_UsersOnlythese_M", null, null);
        SwingUtils.setupButton(btnShowAdd, bundle, "Privacy_btnAdd",
                "Privacy_btnAdd_M",	null, null);
        SwingUtils.setupButton(btnShowRemove, bundle, "Privacy_btnRemomeusers",
                "Privacy_btnRemoveusers_M",	null, null);

        SwingUtils.setupButton(rdbBlkNobody, bundle, "Privacy_Edit_rdbBlockanyone",
                "Privacy_Edit_rdbBlockanyone_M",	null, null);
        SwingUtils.setupButton(rdbBlkAnyOneNotInMyContactList, bundle, "Privacy_Edit_rdbBlockmessages",
                "Privacy_Edit_rdbBlockmessages_M",	null, null);
        SwingUtils.setupButton(rdbBlkAllUsersExceptUsersInFolder, bundle, "Privacy_Edit_rdbBlockAll",
                "Privacy_Edit_rdbBlockAll_M",	null, null);
        SwingUtils.setupButton(rdbBlkOnlyTheseUsers, bundle, "Privacy_Edit_rdbBlock",
                "Privacy_Edit_rdbBlock_M",	null, null);
        SwingUtils.setupButton(btnBlkAdd, bundle, "Privacy_btnAdd",
                "Privacy_btnBlockAdd_M",	null, null);
        SwingUtils.setupButton(btnBlkRemove, bundle, "Privacy_btnRemomeusers",
                "Privacy_btnBlockRemoveusers_M", null, null);

        // Add and Remove for the presence user list follow this radio button's selection,
        // including the programmatic selection that classifyPrivacyList makes later.
        rdbShowOnlyTheseUsers.addItemListener(
                new java.awt.event.ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                if (evt.getStateChange() == ItemEvent.SELECTED) {
                    btnShowAdd.setEnabled(true);
                    btnShowRemove.setEnabled(true);
                } else {
                    btnShowAdd.setEnabled(false);
                    btnShowRemove.setEnabled(false);
                }
            }
        }
        );
        rdbBlkOnlyTheseUsers.addItemListener(
                new java.awt.event.ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                if (evt.getStateChange() == ItemEvent.SELECTED) {
                    btnBlkAdd.setEnabled(true);
                    btnBlkRemove.setEnabled(true);
                } else {
                    btnBlkAdd.setEnabled(false);
                    btnBlkRemove.setEnabled(false);
                }
            }

        }
        );
        // Each group allows one selection, so apply's independent checks match at most one
        // presence rule and one message rule.
        showButtonGroup.add(rdbShowAllUsers);
        showButtonGroup.add(rdbShowOnlyUsersInMyContactList);
        showButtonGroup.add(rdbShowUsersInMyContactFolder);
        showButtonGroup.add(rdbShowOnlyTheseUsers);

        blkButtonGroup.add(rdbBlkNobody);
        blkButtonGroup.add(rdbBlkAllUsersExceptUsersInFolder);
        blkButtonGroup.add(rdbBlkOnlyTheseUsers);
        blkButtonGroup.add(rdbBlkAnyOneNotInMyContactList);

        // Starts disabled; classifyPrivacyList sets the final enabled state of all four add and
        // remove buttons once the list has been read.
        btnShowAdd.setEnabled(false);
        btnRegisterListener();

        // Rows in the content pane: row 0 holds the name field, row 1 the two option panels
        // between separators, and row 5 the dialog buttons.
        this.getContentPane().add(northPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 8, 0, 0), 320, 0));
        northPanel.setLayout(northFlowLayout);
        northPanel.add(lblName);
        northPanel.add(txtEnter);

        this.getContentPane().add(centerGridPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 49, -5));
        showPanel.add(rdbShowOnlyUsersInMyContactList, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 2, 0), 13, -5));
        showPanel.add(rdbShowUsersInMyContactFolder, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 2, 0), 1, -5));
        showPanel.add(rdbShowOnlyTheseUsers, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 1, -5));
        showPanel.add(rdbShowAllUsers, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 2, 36), 13, -5));
        showPanel.add(cmbShowOnlyUsersInFolder, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(0, 0, 2, 0), 78, -1));
        showPanel.add(usersScrollpane, new GridBagConstraints(1, 4, 2, 2, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        showPanel.add(btnShowRemove, new GridBagConstraints(3, 5, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 12), 0, -5));
        showPanel.add(btnShowAdd, new GridBagConstraints(3, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 12), 27, -5));
        showPanel.add(lblShowTitle, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(0, 6, 5, 0), 0, 0));
        blockPanel.add(scrlpaneBlkFolder, new GridBagConstraints(1, 4, 2, 2, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        blockPanel.add(btnBlkAdd, new GridBagConstraints(3, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 12), 27, -5));
        blockPanel.add(btnBlkRemove, new GridBagConstraints(3, 5, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 12), 0, -5));
        blockPanel.add(cmbBlkAllUsersExceptInFolder, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 50, 2, 0), 112, -1));
        blockPanel.add(lblBlkTitle, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(0, 6, 5, 0), 0, 0));
        blockPanel.add(rdbBlkAnyOneNotInMyContactList, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 2, 6), 62, -5));
        blockPanel.add(rdbBlkNobody, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE,new Insets(0, 0, 2, 6), 23, -5));
        blockPanel.add(rdbBlkAllUsersExceptUsersInFolder, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 2, 0), 1, -5));
        blockPanel.add(rdbBlkOnlyTheseUsers, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 1, -5));
        // A gridwidth of 0 is GridBagConstraints.REMAINDER, so each separator spans the whole row
        // and fills it horizontally.
        centerGridPanel.add(makeSeparator(), new GridBagConstraints(0, 0, 0, 1, 1.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(0, 14, 2, 12), 0, 0));
        centerGridPanel.add(showPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 10, 10, 0), 0, 0));
        centerGridPanel.add(makeSeparator(), new GridBagConstraints(0, 2, 0, 1, 1.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(5, 14, 0, 12), 0, 0));
        centerGridPanel.add(blockPanel, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(10, 10, 0, 0), 0, 0));
        centerGridPanel.add(makeSeparator(), new GridBagConstraints(0, 4, 0, 1, 1.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(10, 14, 2, 12), 0, 0));
        usersScrollpane.getViewport().add(listShowOnlyTheseUsers);
        scrlpaneBlkFolder.getViewport().add(listBlkOnlyTheseUsers);
        this.getContentPane().add(pnlButtons, new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, new Insets(17, 12, 12, 12), 0, 0));
        pnlButtons.setDefaultButton(4);

        cmbShowOnlyUsersInFolder.setEnabled(false);
        cmbBlkAllUsersExceptInFolder.setEnabled(false);

        // The window size depends on the platform and is set before centerWindow, because centring
        // uses the current size.
        if (PlatformUtil.isUnix()) {
            setSize(530, 480);
            centerWindow();
        } else if (PlatformUtil.isMac()) {
            setSize(580, 480);
            centerWindow();
        } else {
            setSize(480, 430);
            centerWindow();
        }


        // Models and renderers are attached before classifyPrivacyList, so the users it adds to
        // the Vectors appear once it calls changed().
        listBlkOnlyTheseUsers.setModel(this._blockMsgToUsersModel);
        listShowOnlyTheseUsers.setModel(this._showPresToUsersModel);
        iIMListRenderer blockMsgToUsersRenderer  = new iIMListRenderer(this._blockMsgToUsersModel);
        iIMListRenderer showPresToUsersRenderer = new iIMListRenderer(this._showPresToUsersModel);
        listShowOnlyTheseUsers.setCellRenderer(showPresToUsersRenderer);
        listBlkOnlyTheseUsers.setCellRenderer(blockMsgToUsersRenderer);
        // Both combos must be filled before classifyPrivacyList selects the stored group names;
        // selecting a name that is not yet among the items would leave the current selection
        // unchanged.
        this.refreshContactFolders(this.cmbBlkAllUsersExceptInFolder);
        this.refreshContactFolders(this.cmbShowOnlyUsersInFolder);
        classifyPrivacyList(this._plist);

        Manager.Out("After setting it to visible");
    }

    /**
     * <p>
     * This method handles action events.
     */
    public void actionPerformed(ActionEvent event) {
        Object object = event.getSource();
        String actionCommand = event.getActionCommand();
        // These commands come from the DialogButtonsPanel built in InitComponents; every other
        // source is handled by the identity checks below.
        if (actionCommand == "ok") {
            apply();
        } else if (actionCommand == "cancel") {
            close();
        } else if (actionCommand == "help") {
            help();
        }

        // Each check compares the event source with one component, so a single event runs at most
        // one of these branches.
        if (object == this.btnShowAdd) {
            addUsers();
        }
        if (object == this.btnShowRemove) {
            removeUsers();
        }
        if (object == this.btnBlkAdd) {
            addBlockUsers();
        }
        if (object == this.btnBlkRemove) {
            removeBlockUsers();
        }
        // Choosing the folder option enables its combo and reloads the groups, which discards any
        // earlier choice and selects the first group again when one exists.
        if (object == this.rdbBlkAllUsersExceptUsersInFolder) {
            cmbBlkAllUsersExceptInFolder.setEnabled(true);
            refreshContactFolders(cmbBlkAllUsersExceptInFolder);
            Manager.Out("rdbBlockAll");
        }
        if (object == this.rdbBlkAnyOneNotInMyContactList ) {
            cmbBlkAllUsersExceptInFolder.setEnabled(false);
        }
        if (object == this.rdbBlkNobody) {
            cmbBlkAllUsersExceptInFolder.setEnabled(false);
        }
        if (object == this.rdbBlkOnlyTheseUsers ) {
            cmbBlkAllUsersExceptInFolder.setEnabled(false);
            btnBlkAdd.setEnabled(true);
            Manager.Out("rdbBlockOnlyUsers");
        }

        // The presence buttons follow the same pattern: only the folder option enables the folder
        // combo, and the other three disable it.
        if (object == this.rdbShowOnlyTheseUsers ) {
            cmbShowOnlyUsersInFolder.setEnabled(false);
            btnShowAdd.setEnabled(true);
            Manager.Out("rdbOnlyUsers");
        }
        if (object == this.rdbShowAllUsers ) {
            cmbShowOnlyUsersInFolder.setEnabled(false);
            Manager.Out("rdbOnlyUsers");
        }
        if (object == this.rdbShowOnlyUsersInMyContactList ) {
            cmbShowOnlyUsersInFolder.setEnabled(false);
            Manager.Out("rdbOnlyUsers");
        }
        // Reloading here picks up groups added since the dialog opened, at the cost of resetting
        // the combo to its first entry.
        if (object == this.rdbShowUsersInMyContactFolder) {
            cmbShowOnlyUsersInFolder.setEnabled(true);
            this.refreshContactFolders(cmbShowOnlyUsersInFolder);
            Manager.Out("rdbUsersInContactF");
        }
    }

    /**
     * <p>Returns if successful.
     * @return boolean
     */
    public boolean changesApplied() {
        // Read by the opener after the dialog closes to tell a saved result from a cancelled one.
        return this._changesApplied;
    }

    /**
     * <p>Returns Privacy Profile Name.
     * @return String Privacy Profile Name
     */
    public String getPrivacyProfileName() {
        return this._privacyProfileName;
    }

    /**
     * Returns the same object that apply edited, whether it was passed in or created by the
     * constructor.
     */
    public PrivacyList getPrivacyList() {
        return this._plist;
    }

    /**
     * <p>Saves changes to the privacy list.
     */
    private void apply() {
        try{
            // Leading and trailing spaces are removed, so a name made only of blanks is rejected
            // as empty.
            String name = this.txtEnter.getText().trim().toString();

            if (name == null || name.equals("")) {
                javax.swing.JOptionPane.showMessageDialog(this, bundle.getString("Name_Privacy_Profile"));
                return;
            } else {
                // Without a settings panel this is always false, so no duplicate check takes
                // place.
                boolean listExists = _privacySettingsPanel != null &&
                                            _privacySettingsPanel.privacyListExists(name);
                // A name is counted as changed only for a profile that already had one; saving
                // "Work" back as "Work" gives false, so saving an unchanged name is never reported
                // as a conflict with itself.
                boolean listNameChanged = this._privacyProfileName != null &&
                                            !this._privacyProfileName.equals(name);

                // For example, a new profile typed as "Home" while "Home" exists is rejected, and
                // so is editing "Work" and renaming it to "Home"; the dialog stays open so the
                // name can be corrected.
                if ( ((this._newProfile) && listExists) ||
                        (listNameChanged && listExists)) {
                    javax.swing.JOptionPane.showMessageDialog(this, bundle.getString("Privacy_Exists"));
                    this._changesApplied = false;
                    return;
                } else {
                    // The new name is stored before any list update, so it stays changed even if
                    // an update below throws.
                    this._privacyProfileName = name;
                }
            }

         // reset this privacy list
            _plist.reset();
            // The list has just been reset, so exactly one presence call and one message call
            // rebuild it, chosen by whichever radio button in each group is selected.
            if (this.rdbShowAllUsers.isSelected()) {
                Manager.Out("showPresenceToAllUsers invoked");
                UserAccessControl.showPresenceToAllUsers(_plist);
            }
            // The folder rule is given a single-element array holding the combo's current group;
            // the combo offers only one group at a time.
            if (this.rdbShowUsersInMyContactFolder.isSelected()) {
                String [] folders = new String[1];
                folders[0] = (String) this.cmbShowOnlyUsersInFolder.getSelectedItem();
                Manager.Out("showPresenceUsersInContactFolder invoked");
                UserAccessControl.showPresenceToUsersInContactFolders(folders, _plist);
            }
            if (this.rdbShowOnlyUsersInMyContactList.isSelected()) {
                Manager.Out("showPresenceToAllUsersInContactList invoked");
                 UserAccessControl.showPresenceToUsersInContactList(_plist);
            }
            if (this.rdbShowOnlyTheseUsers.isSelected()) {
                // The edited Vector of principals is turned into user IDs just before saving, so
                // additions and removals made in this session take effect only here.
                String [] users = UserCache.getUIDsFromUsers(this._showPresToUsers);
                Manager.Out("showPresenceToOnlyUsers invoked");
                UserAccessControl.showPresenceToUsers(users, _plist);
            }

            // The radio buttons here map to calls in this way: rdbBlkNobody to
            // blockMessagesFromNonBuddy, the folder option to blockMessagesExceptContactFolders,
            // the user list to blockMessageFromUsers and rdbBlkAnyOneNotInMyContactList to
            // allowMessageFromEveryOne.
            if (this.rdbBlkNobody.isSelected() ) {
                Manager.Out("blockMessagesFromNonBuddy invoked");
                UserAccessControl.blockMessagesFromNonBuddy(_plist);
            }
            if (this.rdbBlkAllUsersExceptUsersInFolder.isSelected() ) {
                String [] folders = new String[1];
                folders[0] = (String) this.cmbBlkAllUsersExceptInFolder.getSelectedItem();
                Manager.Out("blockMessagesExceptContactFolders invoked");
                UserAccessControl.blockMessagesExceptContactFolders(folders, _plist);
            }
            if (this.rdbBlkOnlyTheseUsers.isSelected() ) {
                String [] users = UserCache.getUIDsFromUsers(this._blockMsgToUsers);
                Manager.Out("blockMessagesFromUsers invoked");
                UserAccessControl.blockMessageFromUsers(users, _plist);
            }

            if (this.rdbBlkAnyOneNotInMyContactList.isSelected() ) {
                 UserAccessControl.allowMessageFromEveryOne(_plist);
            }

        } catch (CollaborationException ce){
                // The list has already been reset, so after a failure it may hold only the rules
                // applied before the exception; the dialog stays open and reports no changes.
                ce.printStackTrace();
                this._changesApplied = false;
                return;
        }

        // This is only reached when every update succeeded, so the caller sees changes applied
        // and the dialog closes.
        this._changesApplied = true;
        // Closing here, after the flag is set, lets the opener read changesApplied as true.
        close();

    }

    private void close() {
        // Hides the dialog first so a modal opener returns, then releases the window's resources;
        // the field values remain readable through the getters.
        setVisible(false);
        dispose();
    }

    private void help() {
        // Opens the help topic for this editor through the shared help manager.
        HelpManager.showHelp("privacynewedit");
    }

    private void addUsers() {
        // Opens the picker over the presence Vector and model; the picker's result replaces the
        // list's whole contents.
        popupUserSearchDialog(this._showPresToUsers, this._showPresToUsersModel, bundle.getString("allow_users"));
    }

    private void removeUsers() {
        // Only the first selected row is removed; with no selection the index is -1 and nothing
        // changes.
        int index = listShowOnlyTheseUsers.getSelectedIndex();
        if (index >= 0) {
            // The Vector is edited directly, so the model must be told with changed() to repaint
            // the list, and the selection is cleared because the index now points at another user.
            this._showPresToUsers.remove(index);
            _showPresToUsersModel.changed();
            listShowOnlyTheseUsers.clearSelection();
        }
    }

    private void addBlockUsers() {
        // Same as addUsers but for the blocked-users Vector and model, with the block title.
        popupUserSearchDialog(this._blockMsgToUsers, this._blockMsgToUsersModel, bundle.getString("block_users"));
    }

    private void removeBlockUsers() {
        // Mirrors removeUsers for the blocked-users list.
        int index = listBlkOnlyTheseUsers.getSelectedIndex();
        if (index >= 0) {
            this._blockMsgToUsers.remove(index);
            _blockMsgToUsersModel.changed();
            listBlkOnlyTheseUsers.clearSelection();
        }
    }

    private void btnRegisterListener() {
        // All the buttons and radio buttons report to actionPerformed, which tells them apart by
        // event source.
        this.btnShowAdd.addActionListener(this);
        this.btnShowRemove.addActionListener(this);
        this.btnBlkAdd.addActionListener(this);
        this.btnBlkRemove.addActionListener(this);

        // Action events fire only on user clicks; selections made in code by classifyPrivacyList
        // do not reach actionPerformed, so that method sets the combo state itself.
        this.rdbShowUsersInMyContactFolder.addActionListener(this);
        this.rdbShowOnlyTheseUsers.addActionListener(this);
        this.rdbBlkAllUsersExceptUsersInFolder.addActionListener(this);
        this.rdbBlkOnlyTheseUsers.addActionListener(this);

        this.rdbShowOnlyUsersInMyContactList.addActionListener(this);
        this.rdbShowAllUsers.addActionListener(this);

        this.rdbBlkAnyOneNotInMyContactList.addActionListener(this);
        this.rdbBlkNobody.addActionListener(this);
    }

    /**
     * Pops up the user search dialog.
     */
    private final void popupUserSearchDialog(Vector existingUsers, iIMListModel listModel, String title) {
        // The picker is offered every contact in the buddy list; the loop below only writes them
        // to the log.
        Vector allUsers = Manager.getVectorFromArray(BuddyListManager.getAllElements());
        Manager.Out("Printing the all users in contact list");
        Iterator iter = allUsers.iterator();
        while (iter.hasNext()) {
            Manager.Out("AllUsers...... " +iter.next());
        }
        // The picker is modal, so setVisible blocks until the user closes it and the selection is
        // read only after that.
        InviteUsers iv = new InviteUsers(this._parentFrame, existingUsers, allUsers, false);
        iv.setTitle(title);
        iv.setModal(true);
        iv.setVisible(true);
        iv.setLocationRelativeTo(this);

        CollaborationPrincipal[] principals = iv.getUserSelectionList();

        // The Vector is emptied and rebuilt from the picker's selection, so the result is the full
        // chosen set, not an addition: with [a, b] before and [b, c] chosen, the list becomes [b,
        // c].
        existingUsers.clear();

        for(int i = 0; i < principals.length; i++) {
            Manager.Out("principal "+ principals[i].getDisplayName());
            // A principal returned twice is kept once.
            if(!existingUsers.contains(principals[i])) {
                existingUsers.addElement(principals[i]);
            }
        }

        // The model is told once, after the whole rebuild, so the JList redraws with the new
        // contents.
        listModel.changed();
    }


    public void refreshContactFolders(JComboBox comboBox) {
        // The combo is rebuilt from scratch from the current buddy list groups, so entries from an
        // earlier fill never remain.
        comboBox.removeAllItems();
        // get the list of buddy list groups
        String buddyListGroups[] = BuddyListManager.getBuddyListGroups();
        Manager.Out("AddContact.refresh(): buddyListGroups.length: "+buddyListGroups.length);
        for (int x=0; x < buddyListGroups.length; x++) {
            comboBox.addItem(buddyListGroups[x]);
        }

        // set a default value if one is not already selected
        if (comboBox.getSelectedIndex() == -1) {
            // make sure there are values to select from
            if (comboBox.getItemCount() > 0) {
                // When at least one group exists, the first one becomes the default; with no
                // groups the combo stays empty and has no selection.
                comboBox.setSelectedIndex(0);
            }
        }
    }

    /**
     * Refreshes the list of users in the combo-box
     */
    public void refreshUsers(JComboBox comboBox) {
        // Same rebuild as refreshContactFolders, but fills the combo with the IDs of all buddy
        // list entries instead of group names.
        comboBox.removeAllItems();

        // get the list of buddy list users
        String buddyListUsers[] = BuddyListManager.getAllElementsIDs();
        Manager.Out("AddContact.refresh(): buddyListGroups.length: "+buddyListUsers.length);

        for (int x=0; x < buddyListUsers.length; x++) {
            comboBox.addItem(buddyListUsers[x]);
        }

        // set a default value if one is not already selected
        if (comboBox.getSelectedIndex() == -1) {
            // make sure there are values to select from
            if (comboBox.getItemCount() > 0) {
                comboBox.setSelectedIndex(0);
            }
        }
    }

    /*
     * Selects the radio buttons, groups and users matching the items of the
     * given privacy list. Resource 2 is presence, resource 4 is messages.
     */
    private void classifyPrivacyList(PrivacyList plist) throws CollaborationException {

        // Called once from InitComponents, after the combos are filled and the models attached.
        Manager.Out("classifyPrivacyList getting invoked");
        // With no list, nothing is selected by this method, so every radio button in both groups
        // stays unselected.
        if (plist == null) return;
        Collection c = plist.getPrivacyItems();
        // Slot 1 of radioButtonsToCheck holds the message choice and slot 0 the presence choice;
        // each item that matches overwrites its slot, so the last matching item wins.
        int messageIndex = 1;
        int presenceIndex = 0;
        // Defaults used when no item selects anything else: show presence to all users, and the
        // option that apply maps to allowMessageFromEveryOne.
        Object radioButtonsToCheck[] = {this.rdbShowAllUsers,  this.rdbBlkAnyOneNotInMyContactList};
        String showStatusToGroup = null;
        String blockMessageToGroup = null;
        // A single flag shared by both rules: once any concrete item with a matching access value
        // has been seen, a later item without a type can no longer reset either slot to its
        // default.
        boolean concretePrivacyItemsFound = false;
        for (Iterator itr = c.iterator(); itr.hasNext(); ) {
            PrivacyItem pitem = (PrivacyItem)itr.next();
            String type = pitem.getType ();
            if (type != null) {
                // Group items record their subject as the folder name even when the access value
                // does not match; only access 1 selects the folder option.
                if (type.equals("group")) {
                    if (pitem.getResource()==4) {
                        blockMessageToGroup = pitem.getSubject();
                        if (pitem.getAccess()==1) {
                            concretePrivacyItemsFound = true;
                            radioButtonsToCheck[messageIndex] = this.rdbBlkAllUsersExceptUsersInFolder;
                        }
                    } else if (pitem.getResource()==2) {
                        showStatusToGroup = pitem.getSubject();
                        if (pitem.getAccess()==1) {
                            concretePrivacyItemsFound = true;
                            radioButtonsToCheck[presenceIndex] = this.rdbShowUsersInMyContactFolder;
                        }
                    }
                } else if (type.equals("jid")) {
                    String user = null;
                    CollaborationPrincipal principal = null;
                    if (pitem.getResource()==4) {
                        user = pitem.getSubject();
                        principal = UserCache.getPrincipal(user);
                        // Message jid items must have access 2 here, whereas every other concrete
                        // case in this method checks for access 1.
                        if (pitem.getAccess()==2) {
                            concretePrivacyItemsFound = true;
                            this._blockMsgToUsers.addElement(principal);
                            radioButtonsToCheck[messageIndex] = this.rdbBlkOnlyTheseUsers;
                        }
                    } else if (pitem.getResource()==2) {
                        user = pitem.getSubject();
                        principal = UserCache.getPrincipal(user);
                        if (pitem.getAccess()==1) {
                            concretePrivacyItemsFound = true;
                            this._showPresToUsers.addElement(principal);
                            radioButtonsToCheck[presenceIndex] = this.rdbShowOnlyTheseUsers;
                        }
                    }
                } else if (type.equals("subscription")) {
                    if (pitem.getResource()==4) {
                        if (pitem.getAccess()==1) {
                            concretePrivacyItemsFound = true;
                            radioButtonsToCheck[messageIndex] = this.rdbBlkNobody;
                        }
                    } else if (pitem.getResource()==2) {
                        if (pitem.getAccess()==1) {
                            concretePrivacyItemsFound = true;
                            radioButtonsToCheck[presenceIndex] = this.rdbShowOnlyUsersInMyContactList;
                        }
                    }
                }
            } else {
                // Items with no type map back to the defaults. For example, a presence group item
                // followed by an untyped presence item keeps the folder option, because the flag
                // is already set.
                if (pitem.getResource()==2) {
                    if (pitem.getAccess() == 1) {
                        if (!concretePrivacyItemsFound) {
                            radioButtonsToCheck[presenceIndex] = this.rdbShowAllUsers;
                        }
                    }
                } else if (pitem.getResource()==4) {
                   if (pitem.getAccess() == 1) {
                       if (!concretePrivacyItemsFound) {
                           radioButtonsToCheck[messageIndex] = this.rdbBlkAnyOneNotInMyContactList;
                       }
                   }
                }
            }
        }
        ((JRadioButton)radioButtonsToCheck[presenceIndex]).setSelected(true);
        ((JRadioButton)radioButtonsToCheck[messageIndex] ).setSelected(true);

        // This sets the add and remove buttons directly, so their state matches the chosen radio
        // button even if selecting it fired no item event.
        if (radioButtonsToCheck[presenceIndex] == this.rdbShowOnlyTheseUsers) {
            btnShowAdd.setEnabled(true);
            btnShowRemove.setEnabled(true);
        } else {
            btnShowAdd.setEnabled(false);
            btnShowRemove.setEnabled(false);
        }

        if (radioButtonsToCheck[messageIndex] == this.rdbBlkOnlyTheseUsers) {
            btnBlkAdd.setEnabled(true);
            btnBlkRemove.setEnabled(true);
        } else {
            btnBlkAdd.setEnabled(false);
            btnBlkRemove.setEnabled(false);
        }

        // The folder combo is enabled whenever a group subject was found, even if the folder
        // option was not selected because the access value differed.
        if (showStatusToGroup != null) {
            Manager.Out("showStatusToGroup " + showStatusToGroup);
            this.cmbShowOnlyUsersInFolder.setEnabled(true);
            // If the stored group is no longer among the combo's items, this leaves the selection
            // on the first group chosen by refreshContactFolders.
            cmbShowOnlyUsersInFolder.setSelectedItem(showStatusToGroup);
        }

        if (blockMessageToGroup != null) {
            Manager.Out("blockMessageToGroup " + blockMessageToGroup);
            this.cmbBlkAllUsersExceptInFolder.setEnabled(true);
            this.cmbBlkAllUsersExceptInFolder.setSelectedItem(blockMessageToGroup);
        }

        // The jid loop filled both Vectors directly, so the models are notified here, once each,
        // to show the loaded users.
        this._blockMsgToUsersModel.changed();
        this._showPresToUsersModel.changed();
        Manager.Out("classifyPrivacyList method exiting");
    }

    private void centerWindow() {
        // The dialog size is clamped to the screen, then the window is placed so equal space
        // remains on each side.
        Dimension screenSize  = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = this.getSize();

        // For example, a 480x430 dialog on a 1280x800 screen is placed at (400, 185); a dialog
        // taller than the screen is treated as screen height and placed at y = 0.
        if (frameSize.height > screenSize.height) {
            frameSize.height = screenSize.height;
        }
        if (frameSize.width > screenSize.width) {
            frameSize.width = screenSize.width;
        }
        this.setLocation((screenSize.width - frameSize.width) / 2,(screenSize.height -frameSize.height) / 2);
    }

    private JSeparator makeSeparator() {
        JSeparator separator = new JSeparator();
        // Only the height is fixed at 2 pixels; the width comes from the horizontal fill in the
        // grid constraints.
        separator.setPreferredSize(new Dimension(0, 2));
        separator.setMinimumSize(new Dimension(0, 2));
        // Disabled so the line is drawn in the look and feel's inactive colour.
        separator.setEnabled(false);
        return separator;
    }

    protected JRootPane createRootPane() {
        // Escape closes the dialog like Cancel, so changesApplied stays false unless an earlier
        // apply succeeded.
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                close();
            }
        };
        JRootPane rootPane = new JRootPane();
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component in the dialog has focus.
        rootPane.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
    }
}
