/*
 * Provides a Swing panel that finds contacts either by name or by user ID at a chosen server or
 * gateway domain, and passes the matched principals to registered SelectRecipientsListener
 * objects. search() checks the input on the event thread, disables the search button and queues a
 * UserSearchThread on Manager.worker. That runnable calls _srch, which queries the personal store
 * session and then shows a no-match alert, fires a single match at once, or opens a SearchResults
 * dialog so the user can pick. On every path the finally block re-enables the button through
 * invokeLater, and setFireSelection resets the active field on the event thread using the _flag
 * field it sets just before.
 */
package com.meltatra.im.client.swing.dialogs;

import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.ServerGroupManager;
import com.meltatra.im.client.manager.UserCache;
import com.meltatra.im.client.swing.SwingImageManager;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.PersonalStoreEntry;
import com.sun.im.service.ServiceUnavailableException;
import com.sun.im.service.util.StringUtility;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.EventListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class FindContact extends JPanel implements ActionListener {

    // constants ---------------------------------------------------------------
    private static SafeResourceBundle findContact = new SafeResourceBundle("com.meltatra.im.client.swing.dialogs.dialogs");

    // Variables declaration
    private javax.swing.JRadioButton rdbName = null;

    private javax.swing.JRadioButton rdbUID = null;

    private javax.swing.JTextField txtName = null;

    private javax.swing.JTextField txtUID = null;

    private javax.swing.JComboBox cmbServers = null;

    private javax.swing.JButton btnSearch = null;

    /**
     * Filled by addServers from ServerGroupManager; each entry becomes a DomainSelector of the
     * OTHER type in the combo box.
     */
    private String[] serverList;

    /**
     * Dialog that hosts this panel; _srch casts its owner to Frame to parent the alert and results
     * dialogs, so that owner must be a Frame.
     */
    private JDialog _f = null;

    /**
     * Set by setFireSelection just before it schedules the field reset, and read later by that
     * runnable on the event thread; a second call before the runnable runs would overwrite it.
     */
    private boolean _flag;

    /**
     * Combo box item that pairs a domain with the label shown for it; toString returns the label,
     * so the combo displays the label while search() reads the domain.
     */
    private class DomainSelector {

        private String _domain;

        private String _displayDomainName;

        /**
         * Instance ints used as type tags: the two-argument constructor keeps the default GATEWAY,
         * and the one-argument constructor switches to OTHER.
         */
        private int OTHER = 0;

        private int GATEWAY = 1;

        private int type = GATEWAY;

        DomainSelector(String domain, String displayDomainName) {
            _domain = domain;
            _displayDomainName = displayDomainName;
        }

        /**
         * Used for servers, where the domain string doubles as the display label.
         */
        DomainSelector(String domain) {
            this(domain, domain);
            type = OTHER;
        }

        public String getDomain() {
            return _domain;
        }

        public String getDisplayDomainName() {
            return _displayDomainName;
        }

        public String toString() {
            return _displayDomainName;
        }

        /**
         * For a gateway, only the local part of the typed ID is kept and the gateway's display
         * name is appended; for any other domain, the whole typed ID gets the domain appended.
         */
        public String getDisplayName(String userID) {
            if (type == GATEWAY) {
                return StringUtility.appendDomainToAddress(StringUtility.getLocalPartFromAddress(userID), _displayDomainName);
            }
            return StringUtility.appendDomainToAddress(userID, _displayDomainName);
        }
    }

    // Listener list
    private java.util.ArrayList listenerList = null;

    // Creates new form FindContact
    public FindContact(JDialog f, String header) {
        _f = f;
        InitComponents(header);
    }

    /**
     * Servers are added before gateways, so server domains come first in the combo; name mode is
     * the default, so the UID field and the combo start disabled.
     */
    private void InitComponents(String header) {
        listenerList = new java.util.ArrayList();

        java.awt.GridBagConstraints gridBagConstraints;

        // Create the button group
        javax.swing.ButtonGroup bg = new javax.swing.ButtonGroup();
        javax.swing.JLabel lblAt = new javax.swing.JLabel();
        javax.swing.JLabel lblHeader = new javax.swing.JLabel();

        // Initialize components
        rdbName = new javax.swing.JRadioButton();
        rdbUID = new javax.swing.JRadioButton();
        txtName = new javax.swing.JTextField();
        txtUID = new javax.swing.JTextField();
        cmbServers = new javax.swing.JComboBox();
        btnSearch = new javax.swing.JButton();

        setLayout(new java.awt.GridBagLayout());

        rdbName.setText(findContact.getString("Select_Name"));
        lblAt.setText(findContact.getString("lbl_at"));
        rdbUID.setText(findContact.getString("Select_UID"));

        // add servers
        addServers();

        // add gateways
        addGateways();

        bg.add(rdbName);
        bg.add(rdbUID);

        rdbName.addActionListener(this);
        rdbUID.addActionListener(this);
        btnSearch.addActionListener(this);

        // set selections
        rdbName.setSelected(true);
        txtUID.setEnabled(false);
        cmbServers.setEnabled(false);

        // Editable so the user can type a domain that is not in the list; search() then receives a
        // String instead of a DomainSelector.
        cmbServers.setEditable(true);

        lblHeader.setText(header);

        // One constraints object is reused for every cell, so each setting carries over until it
        // is reassigned; for example, the WEST anchor set here applies to every later component.
        // Rows: header 1, name 2, UID with "at" label and combo 3, button 4.
        gridBagConstraints = new java.awt.GridBagConstraints();
        // first
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new java.awt.Insets(12, 12, 0, 0);
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        add(lblHeader, gridBagConstraints);

        // second row
        gridBagConstraints.gridy = 2;
        gridBagConstraints.insets = new java.awt.Insets(5, 12, 0, 0);
        add(rdbName, gridBagConstraints);

        // third
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new java.awt.Insets(5, 11, 0, 12);
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        add(txtName, gridBagConstraints);

        // fourth row
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.NONE;
        gridBagConstraints.insets = new java.awt.Insets(5, 12, 0, 0);
        add(rdbUID, gridBagConstraints);

        gridBagConstraints.gridx = 1;
        gridBagConstraints.insets = new java.awt.Insets(5, 11, 0, 0);
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        add(txtUID, gridBagConstraints);

        gridBagConstraints.gridx = 2;
        gridBagConstraints.weightx = 0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 0);
        add(lblAt, gridBagConstraints);

        gridBagConstraints.gridx = 3;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 12);
        gridBagConstraints.weightx = 1.0;
        add(cmbServers, gridBagConstraints);

        // fifth row
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.insets = new java.awt.Insets(5, 12, 0, 0);
        add(btnSearch, gridBagConstraints);

        txtName.requestFocus();
    }

    /**
     * getRootPane returns null until the panel sits inside a root pane, so call this only after
     * the panel has been added to its dialog.
     */
    public void setDefaultButton() {
        getRootPane().setDefaultButton(btnSearch);
    }

    public void addSelectRecipientsListener(SelectRecipientsListener listener) {
        listenerList.add(listener);
    }

    public void removeSelectRecipientsListener(SelectRecipientsListener listener) {
        listenerList.remove(listener);
    }

    /**
     * Adds the gateway entries of the personal store to the combo box.
     */
    private void addGateways() {
        try {
            // Each returned entry becomes a DomainSelector of the gateway type, with its entry ID
            // as the domain and its display name as the label; a failure is only logged, and the
            // combo keeps just the servers.
            PersonalStoreEntry[] gtw = Manager._personalStoreSession.search(1, "*", "gateway");
            if (gtw != null) {
                for (int i = 0; i < gtw.length; i++) {
                    String entryID = gtw[i].getEntryId();
                    String gtwDisplayName = gtw[i].getDisplayName();
                    cmbServers.addItem(new DomainSelector(entryID, gtwDisplayName));
                }
            }
        } catch (CollaborationException e) {
            Manager.warning("Unable to search for hgateway entries " + e);
        }
    }

    private void addServers() {
        // this is editable combo with a text field
        cmbServers.setEditable(true);
        cmbServers.setLightWeightPopupEnabled(false);

        // Add the servers to the list
        serverList = ServerGroupManager.getServerList();
        for (int i = 0; i < serverList.length; i++) {
            cmbServers.addItem(new DomainSelector(serverList[i]));
        }
    }

    public JTextField getTxtSearchPattern() {
        return txtName;
    }

    /**
     * Switching modes clears both text fields and enables only the field, plus the combo in UID
     * mode, that the chosen mode uses.
     */
    public void actionPerformed(java.awt.event.ActionEvent event) {
        Object object = event.getSource();
        if (object == btnSearch) {
            search();
        } else if (object == rdbName) {
            txtName.setEnabled(true);
            txtUID.setEnabled(false);
            cmbServers.setEnabled(false);

            txtUID.setText("");
            txtName.setText("");
        } else if (object == rdbUID) {
            txtUID.setEnabled(true);
            txtName.setEnabled(false);

            txtUID.setText("");
            txtName.setText("");

            cmbServers.setEnabled(true);
        }
    }

    public void setSearchButton(String buttonTitle) {
        btnSearch.setText(buttonTitle);
    }

    /**
     * Rejects an empty field for the active mode with a warning. In name mode the text must also
     * reach a minimum length read from the bundle, which defaults to 3 when the key is missing or
     * not a number; for example, "ab" fails with 3 substituted for __MACRO__ in the message, and
     * the method returns without searching. UID mode has no minimum length.
     */
    public void search() 
    {
	String name,txt,domain;

    	//Check name length
        if (rdbName.isSelected() && txtName.getText().toString().trim().equals("")) 
        {
	    String msg = findContact.getString("Enter_a_String_to_search_for");
	    String title = findContact.getString("Search_Message_Title");

	    JOptionPane.showMessageDialog(FindContact.this, msg, title, JOptionPane.WARNING_MESSAGE, SwingImageManager
		    .getIcon("/com/meltatra/im/client/images/warning.png", FindContact.this));
	} 
        else if (rdbUID.isSelected() && txtUID.getText().toString().trim().equals("")) 
        {
	    String msg = findContact.getString("Enter_a_UID_to_search_for");
	    String title = findContact.getString("Search_Message_Title");

	    JOptionPane.showMessageDialog(FindContact.this, msg, title, JOptionPane.WARNING_MESSAGE, SwingImageManager
		    .getIcon("/com/meltatra/im/client/images/warning.png", FindContact.this));
	} 
        else 
    		{
		name = txtName.getText().toString().trim();  
		if (!rdbUID.isSelected())
        { 
			int minLength = 3,length=0;
			String slen = findContact.getString("Minimum_search_length");

			//get the minimum search string length value from the dialogs bundle
			if (slen != null) 
			{
			    try 
			    {
				Integer ilen = new Integer(slen);
				minLength = ilen.intValue();
		    	    } 
			    catch (Exception e) 
			    {
			    }
			}
			
			//check the entered length with the minLength
			try 
			{
			    length = name.length();
		    	} 
			catch (Exception e) 
		    	{
			}
	
			if (length < minLength) 
			{
			    String msg = StringUtility.substitute(findContact.getString("Enter_at_least_num"), "__MACRO__", Integer.toString(minLength));
			    String title = findContact.getString("Search_Message_Title");
	
			    JOptionPane.showMessageDialog(FindContact.this, msg, title, JOptionPane.WARNING_MESSAGE, SwingImageManager.getIcon("/com/meltatra/im/client/images/warning.png", FindContact.this));
	
			    return;
			}
		}
	
		// Disabled before the search is queued, so a second search cannot start until _srch
		// re-enables the button in its finally block.
		btnSearch.setEnabled(false);
		txt = null;
		int searchType = 0;
		String displayName = ""; 
	
		// The text and the search type value are captured here and passed unchanged to
		// searchPrincipals through UserSearchThread.
		if (rdbName.isSelected()) 
		{	    
		   txt = name;
		   searchType = 1;
		} 
		else 
		{	    
		    txt = txtUID.getText().toString().trim();
		    Object obj = cmbServers.getSelectedItem();
	
		    // A picked list item arrives as a DomainSelector, while typed text arrives as its
		    // string form; an empty typed domain falls back to the current user's server.
		    if (obj  instanceof DomainSelector) 
		    {
                DomainSelector ds = (DomainSelector) obj;
                domain = ds.getDomain();
                displayName = ds.getDisplayName(txt);
		    } 
		    else 
		    {
                domain = obj.toString();
                if("".equals(domain)) {
                    domain = CurrentUserManager.getCurrentUserServer();
                }
                displayName = StringUtility.appendDomainToAddress(txt, domain);
	        }

    		    // The domain is added to the search text only when it differs, ignoring case, from
    		    // the current user's server; for example, "ann" at the user's own server is
    		    // searched as "ann" alone. displayName always carries the domain, because it is
    		    // used when a principal is built without a search.
    		    if ((!"".equals(domain)) && (!CurrentUserManager.getCurrentUserServer().equalsIgnoreCase(domain))) 
		    {
                txt = StringUtility.appendDomainToAddress(txt, domain);
		    }

		    searchType = 0;
		}

		// Runs the search on Manager.worker rather than on the event thread that called search().
		Manager.worker.addRunnable(new UserSearchThread(txt, searchType, displayName));
	    }
	}

    /**
     * Listeners are called in the order they were registered, on the thread that called
     * setFireSelection, which inside _srch is the thread running UserSearchThread.
     */
    private void fireSelectRecipientsListener(CollaborationPrincipal[] selectedElements) {
        for (int i = 0; i < listenerList.size(); i++) {
            ((SelectRecipientsListener) listenerList.get(i)).selectedRecipients(selectedElements);
        }
    }

    /**
     * Holds the values search() captured at click time, so later edits to the fields do not change
     * a queued search.
     */
    class UserSearchThread implements Runnable {

        String txt;

        int searchType;

        String displayName;

        public UserSearchThread(String txt, int searchType, String displayName) {
            this.txt = txt;
            this.searchType = searchType;
            this.displayName = displayName;
        }

        public void run() {
            _srch(txt, searchType, displayName);
        }
    }

    /**
     * Results go to UserCache before the count is checked. Zero results show a modal alert. One
     * result is fired, and the field is cleared. Several results open a modal SearchResults
     * dialog, and the chosen users are fired without clearing the field; a null selection fires
     * nothing.
     */
    private void _srch(String txt, int searchType, String displayName) {
        try {
            CollaborationPrincipal[] users = Manager._personalStoreSession.searchPrincipals(searchType, txt);
            UserCache.addPrincipalToCache(users);
            if (users == null || users.length == 0) {
                String message = findContact.getString("no_match");
                String title = message;
                String msg = findContact.getString("no_match_text");

                AlertDialog wDialog = new AlertDialog((Frame) _f.getOwner(), title, message, msg, null);
                wDialog.setLocationRelativeTo(FindContact.this);
                wDialog.setModal(true);
                wDialog.setVisible(true);
            } else if (users.length == 1) {
                // if only one match, call listener
                setFireSelection(users, true);
            } else if (users.length > 1) {
                // If there are many, bring up search results dialog
                String lblTxt1 = StringUtility.substitute(findContact.getString("Matches_found"), "__MACRO__", Integer
                        .toString(users.length));
                String lblTxt2 = findContact.getString("AddContact_lblTxt3");

                SearchResults sr = new SearchResults((Frame) _f.getOwner(), Manager.getVectorFromArray(users), false, lblTxt1, lblTxt2);

                sr.setModal(true);
                sr.setVisible(true);
                CollaborationPrincipal[] ip = sr.getSelectedUsers();
                if (ip != null)
                    setFireSelection(ip, false);

            }

        } catch (ServiceUnavailableException e) {
            // When the search service is unavailable, a principal is built directly from the
            // search text and display name. If that creation fails, the method returns without
            // firing, and the finally block still re-enables the button.
            Manager.Out("Search service is unavialable. Add the uid without search");
            CollaborationPrincipal[] users = new CollaborationPrincipal[1];
            try {
                users[0] = Manager._session.createPrincipal(txt, displayName);
            } catch (CollaborationException ex) {
                return;
            }
            setFireSelection(users, true);
        } catch (CollaborationException e) {
            Manager.Out(e);
            e.printStackTrace();
        } finally {
            // Runs on every exit path, including the early return above, and puts the button
            // change on the event thread.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    btnSearch.setEnabled(true);
                }
            });
        }
    }

    /**
     * Listeners are notified first, then the reset of the active field runs on the event thread.
     * With flag true, the field is cleared; with false, its text is kept. In both cases the field
     * regains focus.
     */
    private void setFireSelection(CollaborationPrincipal[] cp, boolean flag) {
        fireSelectRecipientsListener(cp);
        _flag = flag;
        // clear the active search field if requested and give it the focus again
        SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (rdbName.isSelected()) {
                            if (_flag)
                                txtName.setText("");
                            txtName.requestFocus();
                        } else {
                            if (_flag)
                                txtUID.setText("");
                            txtUID.requestFocus();
                        }
                    }
                });
    }

    /**
     * Callback through which the panel delivers the principals that were found or chosen.
     */
    interface SelectRecipientsListener extends EventListener {

        void selectedRecipients(CollaborationPrincipal[] selectElements);
    }
}
