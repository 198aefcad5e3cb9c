/*
 * Asks the user whether to accept or deny a contact's presence subscription, and can optionally
 * add that contact to a buddy-list group. The constructor keeps the first presence tuple and the
 * addContacts flag, then builds the grid; the add-contact row exists only when the flag is set.
 * Radio-button and check-box events toggle which add controls are enabled. ok() records ACCEPTED
 * or REJECTED, adds the contact if the combo is enabled, and closes. Callers read the outcome
 * through getStatus after the dialog closes.
 */
package com.meltatra.im.client.swing.dialogs;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.BuddyListManager;
import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.UserCache;
import com.meltatra.im.client.swing.SwingImageManager;
import com.meltatra.im.client.util.AutoOrientationJDialog;
import com.meltatra.im.client.util.DialogButtonsPanel;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.service.Presence;
import com.sun.im.service.PresenceTuple;
import com.sun.im.service.util.StringUtility;

import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class AuthSubscription extends AutoOrientationJDialog
    implements ActionListener, ItemListener {

    /**
     * Result codes returned by getStatus. _status starts at CANCELLED and only ok() changes it, so
     * closing by cancel leaves CANCELLED.
     */
    public static final int ACCEPTED = 0;
    public static final int REJECTED  = 1;
    public static final int CANCELLED  = 2;
    private static SafeResourceBundle authSubscription = new SafeResourceBundle("com.meltatra.im.client.swing.dialogs.dialogs");  //NOI18N
    private JRadioButton rdbDeny = null;
    private JRadioButton rdbAccept = null;

    /**
     * Created only when addContacts is true; otherwise both stay null, so any use has to be
     * guarded by _addContacts.
     */
    private JCheckBox chkAdd = null;
    private JComboBox cmbAdd = null;

    private PresenceTuple pt;
    private int _status = CANCELLED;
    private Frame _parentFrame;
    private boolean _addContacts;
    
    /**
     * Only the first tuple of the presence is kept, and an empty tuple collection makes o[0] throw
     * ArrayIndexOutOfBoundsException. _addContacts must be assigned before initComponents, which
     * reads it.
     */
    public AuthSubscription(Frame f, Presence p, boolean addContacts) {
            super(f);
        Manager.Out("DEBUG: Authorization.<init>");
        _parentFrame = f;
        Object[] o = p.getTuples().toArray();
        pt = (PresenceTuple)o[0];
	_addContacts = addContacts;
        initComponents();
        pack();
    }

    private void initComponents() {
        JLabel lblUserText = new javax.swing.JLabel();
        JLabel lblHeader = new javax.swing.JLabel();
        JLabel lblImgIcon = new javax.swing.JLabel();
        ButtonGroup bg = new ButtonGroup();
	setVisible(false);
        GridBagLayout gridBagLayout = new GridBagLayout();
	rdbDeny = new JRadioButton();
        rdbAccept = new JRadioButton();
        
        String title = authSubscription.getString("Auth_Title");  //NOI18N
        setTitle(title);
        getContentPane().setLayout(gridBagLayout);

        lblImgIcon.setIcon(SwingImageManager.getIcon("/com/meltatra/im/client/images/auth_pending.png", this));  //NOI18N

        Font font = lblHeader.getFont().deriveFont(Font.BOLD);
        lblHeader.setFont(font);
        lblHeader.setText(authSubscription.getString("Auth_Title")); //NOI18N

        // The __MACRO__ placeholder in the localized text is replaced by the contact's display
        // name.
        String str = StringUtility.substitute(authSubscription.getString("Auth_labelTxt"),  //NOI18N
                                              "__MACRO__", UserCache.getDisplayName(pt.getContact())); //NOI18N                
        lblUserText = new javax.swing.JLabel(str);

        rdbAccept.setText(authSubscription.getString("Authorization_Accept"));  //NOI18N
        rdbDeny.setText(authSubscription.getString("Authorization_Deny"));  //NOI18N
        DialogButtonsPanel pnlButtons = new DialogButtonsPanel(this);

        bg.add(rdbAccept);
        bg.add(rdbDeny);
	// Accept is preselected, so an untouched dialog reports ACCEPTED on ok. Both radio buttons
	// feed actionPerformed, which toggles the add-contact controls.
	rdbAccept.setSelected(true);
        rdbAccept.addActionListener(this);
	rdbDeny.addActionListener(this);

        getContentPane().add(lblImgIcon, new GridBagConstraints(0, 0, 1, 2, 0.0, 
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 
                new Insets(12, 12, 0, 0), 0, 0));
        getContentPane().add(lblHeader, new GridBagConstraints(1, 0, 2, 1, 0.0, 
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 
                new Insets(12, 10, 0, 12), 0, 0));
        getContentPane().add(lblUserText, new GridBagConstraints(1, 1, 2, 1, 0.0, 
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 
                new Insets(0, 10, 0, 12), 0, 0));
        // Subtracting the button's left margin shifts it so its visible glyph lines up with the
        // labels' 10-pixel indent.
        getContentPane().add(rdbAccept, new GridBagConstraints(1, 2, 2, 1, 0.0, 
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(11, 10-rdbAccept.getMargin().left, 0, 0), 0, 0));
        getContentPane().add(rdbDeny, new GridBagConstraints(1, 3, 2, 1, 0.0, 
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 10-rdbDeny.getMargin().left, 0, 0), 0, 0));

	if(_addContacts) {
	    _initAddContatcts();
	}
	// gridy -1 is GridBagConstraints.RELATIVE, which places the buttons in the row after the last
	// added component: below row 3, or below the add-contact row 4.
	getContentPane().add(pnlButtons, new GridBagConstraints(1, -1, 2, 1, 0.0, 
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 
                new Insets(17, 10, 12, 12), 0, 0));
	pnlButtons.setDefaultButton(4);
    }

    /**
     * Places the check box and the group combo side by side in row 4. The item listener is
     * attached before setSelected(true), so that selection already fires itemStateChanged and
     * syncs the combo's enabled state. refresh then fills the combo.
     */
    private void _initAddContatcts() {
	chkAdd = new JCheckBox();		
	chkAdd.setText(authSubscription.getString("Auth_chk_add"));  //NOI18N
	cmbAdd = new JComboBox();
	getContentPane().add(chkAdd, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, 
                    GridBagConstraints.WEST, GridBagConstraints.NONE, 
                    new Insets(11, 10-chkAdd.getMargin().left, 0, 0), 0, 0));
	getContentPane().add(cmbAdd, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, 
                    GridBagConstraints.WEST, GridBagConstraints.NONE, 
                    new Insets(11, 11, 0, 12), 0, 0));
	chkAdd.addItemListener(this);
	chkAdd.setSelected(true);	
	refresh();
    }

    /**
     * Only chkAdd has this listener, and chkAdd exists only when _addContacts is true, so cmbAdd
     * is set whenever this runs.
     */
    public void itemStateChanged(ItemEvent evt) {
	cmbAdd.setEnabled(chkAdd.isSelected());
    }
    
    /**
     * Commands other than ok, cancel and help come from the radio buttons. Choosing Deny disables
     * both add controls; choosing Accept re-enables the check box and lets the combo follow its
     * state.
     */
    public void actionPerformed(ActionEvent event) {
        String actionCommand = event.getActionCommand();
        if ("ok" == actionCommand) {  //NOI18N
            ok();
        } else if ("cancel" == actionCommand) {  //NOI18N
            setVisible(false);
            dispose();
        } else if ("help" == actionCommand) {  //NOI18N
            help();
        } else if(_addContacts){
	    Object source  = event.getSource();
	    if(source == rdbAccept) {
		chkAdd.setEnabled(true);
		cmbAdd.setEnabled(chkAdd.isSelected());
            } else if(source == rdbDeny){
		chkAdd.setEnabled(false);
		cmbAdd.setEnabled(false);
	    }
        }
    }

    /**
     * Appends every buddy-list group name in order without clearing existing items. With no groups
     * the combo stays empty, and getSelectedItem later returns null.
     */
    public void refresh() {
	String[] buddyListGroups = BuddyListManager.getBuddyListGroups();
	for(int x =0; x < buddyListGroups.length; x++) {
	    cmbAdd.addItem(buddyListGroups[x]);
	}
    }

    public int getStatus() {
	return _status;
    }

    private void ok() {
	String uid = null;
        uid = StringUtility.removeResource(pt.getContact());
	
        if(rdbAccept.isSelected()){
            _status = ACCEPTED;
        }
        else
            _status = REJECTED;

	// The _addContacts test comes first so that cmbAdd is never touched when it was not created. A
	// disabled combo, from an unchecked box or from Deny being chosen, means nothing is added.
	// update(true) then refreshes the buddy list after the addition.
	if(_addContacts && cmbAdd.isEnabled()) {
	    String grp = (String) cmbAdd.getSelectedItem();		
	    iIM.addUsersToBuddyListGroup(new String[]{uid}, grp);
	    iIM.getBuddyList().update(true);
	}
	
        setVisible(false);
        dispose();
    }

    private void help() {
        HelpManager.showHelp("authorizecontact");
    }
}
