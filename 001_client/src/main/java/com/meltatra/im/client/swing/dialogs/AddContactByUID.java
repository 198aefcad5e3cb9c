/*
 * Asks the user for a contact's user ID and the buddy-list group to put it in, and hands both back
 * to the caller through getters. The constructor builds and packs the form. OK rejects an empty ID
 * with a message and otherwise stores the text and closes; Cancel and the window's close box close
 * without storing anything. getUID() therefore returns null unless OK succeeded, so a caller that
 * opens the dialog modally reads the values after it returns.
 */
package com.meltatra.im.client.swing.dialogs;

import com.meltatra.im.client.manager.BuddyListManager;
import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.swing.communicator.Communicator;
import com.meltatra.im.client.util.DialogButtonsPanel;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.SwingUtils;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class AddContactByUID extends JDialog  implements ActionListener{
	static SafeResourceBundle addContactByUID = new SafeResourceBundle("com.meltatra.im.client.swing.dialogs.dialogs");
	String _group;
	private Frame _parentFrame; 
	private DialogButtonsPanel pnlButtons;
	
    /** Creates new form AddContactByUID */
    public AddContactByUID(Frame parent, boolean modal , String group) {
        // modal is passed on to initComponents, which applies it. pack() then sizes the dialog to
        // its components' preferred sizes.
        super(parent);
		_group = group;
		_parentFrame = parent; 
        initComponents(modal);
        pack();
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents(boolean model) {
		pnlButtons = new DialogButtonsPanel(this);
		    centerPanel = new JPanel();
		String title;
		title = addContactByUID.getString("AddByUid_title");
        setTitle(title);
        lblUID = new JLabel();
        txtUID = new JTextField();
        lblContacts = new JLabel();
        cmbAddContact = new JComboBox();
        
        getContentPane().setLayout(new GridBagLayout());
        
        setModal(model);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });
        
        //Default focus on the user ID field.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
        txtUID.requestFocus();
        
        centerPanel.setLayout(new GridBagLayout());

        lblUID = SwingUtils.makeLabelItem(
                addContactByUID,
                "User_ID",
                "User_ID_M",
                txtUID);
		
        // Row 0 holds the ID label and text field, and row 1 holds the group label and combo. Only
        // the second column has weightx 1, so any extra width goes to the input fields.
        GridBagConstraints gridBagConstraints;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(12, 10, 0, 0);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        centerPanel.add(lblUID, gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(12, 5, 0, 10);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        centerPanel.add(txtUID, gridBagConstraints);

        lblContacts = SwingUtils.makeLabelItem(
                addContactByUID,
                "Add_Contact_to",
                "Add_Contact_to_M",
                cmbAddContact);
		
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(5, 10, 5, 0);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        centerPanel.add(lblContacts, gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 2, 10);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        centerPanel.add(cmbAddContact, gridBagConstraints);
        
        
        // gridwidth 0 is GridBagConstraints.REMAINDER, so centerPanel spans the whole row. With
        // both weights at 1 it takes all the spare space above the buttons.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 0;
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.weightx = 1.0;
			gridBagConstraints.weighty = 1.0;
        // Fills the group combo before the panel is added to the dialog.
        addToGroup();
		
        getContentPane().add(centerPanel, gridBagConstraints);
        
        getContentPane().add(pnlButtons,
            new GridBagConstraints(
                0,2,0,1,1d,0.0d,
                GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL,
                new Insets(17,12,12,12),0,0));
		
        pnlButtons.setDefaultButton(4);

    }
    
	/**
	* A getter method that returns the UID value entered
	* by the user in the AddContactByUID dialog box.
	*/
	public String getUID(){
		// Null until OK succeeds, and stays null after Cancel or after closing the window.
		return UID;
	}
	
	/**
	* Returns the group currently selected in the group combo box.
	*/
	public String getGroup() {
		// Reads the combo live rather than the group field set by OK, so it reflects the current
		// selection even if the dialog was cancelled.
		return cmbAddContact.getSelectedItem().toString();
	}
	
    /** Closes the dialog */
    private void closeDialog(java.awt.event.WindowEvent evt) {
        setVisible(false);
        dispose();
    }
    
    /**
     * Only the three button commands are handled; any other action event is ignored.
     */
    public void actionPerformed(ActionEvent event) {
        Object object = event.getSource();
        String actionCommand = event.getActionCommand();
        
        if ( actionCommand == "ok" ) {
            OK();
        } else if ( actionCommand == "cancel" ) {
            close();
        } else if ( actionCommand == "help" ) {
            help();
        }
    }
	
    private void help() {
            HelpManager.showHelp("addcontactbyid");
    }

    private void OK() {
		String msg = addContactByUID.getString("UID_Cannot_be_Null");
		// The group is read before the check, so it is updated even when an empty ID is rejected.
		group = cmbAddContact.getSelectedItem().toString();
        // Only exactly empty text is rejected, and the dialog stays open. An ID made of spaces
        // passes and is stored as typed.
        if(txtUID.getText().toString().compareTo("") == 0) 
		{
			JOptionPane.showMessageDialog(this,msg);
            return;
        }
        UID = txtUID.getText().toString();
        close();
    }
    
    private void close() {
        setVisible(false);
        dispose();
    }  
	
	/**
	 * Lists the buddy-list groups in order, then selects the parent Communicator's current group.
	 * If nothing ended up selected it falls back to the first group; with no groups the combo
	 * stays empty.
	 */
	private void addToGroup() {
        cmbAddContact.removeAllItems();
        String grps[] = BuddyListManager.getBuddyListGroups();
        int sel =0;
        for (int x=0; x< grps.length; x++) {
            if (grps[x].equals(_group)) {
                sel= x;
            }
            cmbAddContact.addItem(grps[x]);
        }
        if (_parentFrame instanceof Communicator) {
            cmbAddContact.setSelectedItem(((Communicator)_parentFrame).getCurrentBuddyListGroup());
        }
        if (cmbAddContact.getSelectedIndex() == -1 && cmbAddContact.getItemCount() > 0) {
            cmbAddContact.setSelectedIndex(0);
        }
    }
	/**
	 * Set only by OK(), after the non-empty check passes.
	 */
	private String UID=null;
	private String group =null;
    private javax.swing.JPanel centerPanel;
    private javax.swing.JComboBox cmbAddContact;
    private javax.swing.JLabel lblContacts;
    private javax.swing.JLabel lblUID;
    private javax.swing.JTextField txtUID;
    
}
