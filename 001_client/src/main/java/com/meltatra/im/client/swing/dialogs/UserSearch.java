/*
 * Swing dialog that searches server users by ID or by name and either collects picks into a
 * selection list (selection view) or adds them to a buddy list group (add view); the constructor
 * flag hides the panel for the other mode. search() checks the input, sets the shared
 * _is_searching flag and queues a UserSearchThread on Manager.worker, whose run calls _srch to
 * query UserCache and then posts ResetView to the event thread. The result vector backs the result
 * list model, while selectedUsers and selectedUsersCheck hold the chosen principals and their
 * UIDs. Ok or cancel records clickedButton and closes the dialog, after which callers read
 * getClickedButton and getUserSelectionList.
 */
package com.meltatra.im.client.swing.dialogs;

import com.meltatra.im.client.manager.BuddyListManager;
import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.ServerGroupManager;
import com.meltatra.im.client.manager.UserCache;
import com.meltatra.im.client.swing.communicator.Communicator;
import com.meltatra.im.client.swing.models.iIMListModel;
import com.meltatra.im.client.swing.models.iIMListRenderer;
import com.meltatra.im.client.util.AutoOrientationJDialog;
import com.meltatra.im.client.util.DialogButtonsPanel;
import com.meltatra.im.client.util.JFixedTextField;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationGroup;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.util.StringUtility;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Dialog for searching users on the server and either selecting them
 * or adding them to a buddy list group.
 */

public class UserSearch extends AutoOrientationJDialog implements
	ActionListener, ItemListener {
    /**
     * Static, so one bundle of dialog strings is loaded once and shared by every instance for all
     * labels and messages.
     */
    static SafeResourceBundle userSearchBundle = new SafeResourceBundle("com.meltatra.im.client.swing.dialogs.dialogs");

    /** cancel button pressed */
    public static final int BTN_CANCEL = 0;
    /** Ok button pressed */
    public static final int BTN_OK = 1;

    /*--------------------------------------------------------------------------------
     * private member variables
     *--------------------------------------------------------------------------------
     */

    private Frame _parent = null;
    /**
     * Search hits shown in lstResult; model wraps it and _srch refills it, and getSelectedUsers
     * maps list indices straight back into it.
     */
    private Vector result = new Vector(20);
    /**
     * Principals picked in the selection view, backing lstSelect through selModel and returned by
     * getUserSelectionList.
     */
    private Vector selectedUsers = new Vector(20);
    /**
     * Snapshot of the initial selection that the cancel branch of actionPerformed puts back into
     * selectedUsers.
     */
    private Vector origUsers = new Vector(20);
    /**
     * UIDs matching selectedUsers, used so that adding the same user twice is skipped.
     */
    private Vector selectedUsersCheck = new Vector(20);
    private String[] servers = null;
    private iIMListModel model = null;
    private iIMListModel selModel = null;
    private iIMListRenderer renderer = null;
    private iIMListRenderer selRenderer = null;
    /**
     * Static, so a search running in any UserSearch instance blocks starting another one in every
     * instance until the flag is cleared.
     */
    private static boolean _is_searching = false;
    /**
     * Read by ResetView to choose the more-matches message; _srch clears it at the start of each
     * search.
     */
    private boolean limitWasExceeded = false;
    /**
     * True shows the selection panel and hides the add-to-group panel; false does the reverse and
     * makes the dialog treat its parent as a Communicator.
     */
    private boolean _isSelectionView = true;
    private boolean _expandGroupsOnAdd = false; // if true, a selected group is replaced
                        // by its members when added

    /** constructs new instance of this class with associated parent frame */
    public UserSearch(Frame parent, boolean selectionView, boolean expandGroups) {
	// Builds the layout, then refresh fills the group combo and empties the results, so the models
	// must exist before refresh runs.
	super(parent);
	_parent = parent;
	_isSelectionView = selectionView;
	_expandGroupsOnAdd = expandGroups;
	initComponents();
	refresh();

    }

    /**
     * Builds every panel, label and list, places the dialog near the parent, hides the panel that
     * does not fit the view, wires listeners and creates the two list models over result and
     * selectedUsers.
     */
    private void initComponents() {

	pnlButtons = new DialogButtonsPanel(this);
	pnlButtons.setCancelButtonLabel(4);

	String title = userSearchBundle.getString("US_title");
	this.setTitle(title);
	this.getAccessibleContext().setAccessibleDescription(title);

	this.getContentPane().setLayout(new GridBagLayout());

	//
	// Setup the dialog's size information
	//
	this.setSize(570, 454);

	// Built hidden; the caller decides when to show the dialog.
	this.setVisible(false);

	pnlTop.setLayout(new GridBagLayout());
	getContentPane().add(pnlTop,
		new GridBagConstraints(0, 0, 5, 1, 1.0, 0.0, 10, 1, new Insets(4, 0, 0, 5), 100, 0));
	pnlTop.add(cmbSearchType,
		new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, 10, 2, new Insets(0, 2, 0, 2), 0, 0));
	lblSearchBy.setText(userSearchBundle.getString("US_search_by"));
	lblSearchBy.setLabelFor(cmbSearchType);
	pnlTop.add(lblSearchBy,
		new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, 10, 2, new Insets(2, 5, 2, 2), 0, 0));
	pnlTop.add(txtSearchID,
		new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, 18, 2, new Insets(0, 2, 0, 2), 40, 2));
	lblSearchOptions.setText(userSearchBundle.getString("US_search_options"));
	lblSearchOptions.setLabelFor(cmbSearchOptions);
	pnlTop.add(lblSearchOptions,
		new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, 10, 2, new Insets(2, 5, 2, 2), 0, 0));
	pnlTop.add(cmbSearchOptions,
		new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, 17, 2, new Insets(2, 2, 2, 2), 0, 0));
	btnSearch.setText(userSearchBundle.getString("US_search"));
	btnSearch.setMnemonic(userSearchBundle.getString("US_search_M").charAt(0));
	// Makes Enter in the dialog press the search button.
	getRootPane().setDefaultButton(btnSearch);
	pnlTop.add(btnSearch,
		new GridBagConstraints(2, 2, 1, 1, 1.0, 1.0, 10, 1, new Insets(2, 2, 2, 2), 35, 0));
	pnlCenter.setLayout(new GridBagLayout());
	getContentPane().add(pnlCenter,
		new GridBagConstraints(0, 1, 2, 2, 1.0, 1.0, 10, 1, new Insets(5, 2, 2, 1), 0, 0));
	pnlSearch.setLayout(new GridBagLayout());
	pnlCenter.add(pnlSearch,
		new GridBagConstraints(0, 0, 2, 2, 1.0, 1.0, 18, 1, new Insets(0, 5, 0, 5), 0, 0));
	lblExtra.setText("");
	pnlSearch.add(lblExtra,
		new GridBagConstraints(-1, 0, 1, 1, 1.0, 0.0, 18, 1, new Insets(2, 0, 1, 0), 0, 0));

	lblResult.setText(userSearchBundle.getString("US_results"));
	lblResult.setLabelFor(lstResult);
	pnlSearch.add(lblResult,
		new GridBagConstraints(-1, 1, 1, 1, 1.0, 0.0, 18, 1, new Insets(2, 0, 1, 0), 0, 0));

	pnlSearch.add(scrResult,
		new GridBagConstraints(-1, 2, 1, 1, 1.0, 1.0, 10, 1, new Insets(2, 0, 0, 0), 150, 0));
	scrResult.setViewportView(lstResult);
	pnlSelection.setLayout(new GridBagLayout());
	getContentPane().add(pnlSelection,
		new GridBagConstraints(2, 1, 3, 2, 1.0, 1.0, 10, 1, new Insets(5, 0, 2, 2), 0, 0));
	btnAddSel.setText(userSearchBundle.getString("US_add"));
	btnAddSel.setMnemonic(userSearchBundle.getString("US_add_M").charAt(0));
	pnlSelection.add(btnAddSel,
		new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, 10, 2, new Insets(50, 0, 0, 2), 35, 0));

	btnRemoveSel.setText(userSearchBundle.getString("US_remove"));
	btnRemoveSel.setMnemonic(userSearchBundle.getString("US_remove_M").charAt(0));
	pnlSelection.add(btnRemoveSel,
		new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, 10, 2, new Insets(5, 0, 0, 2), 35, 0));

	lblSelection.setText(userSearchBundle.getString("US_select"));
	lblSelection.setLabelFor(lstSelect);
	pnlSelection.add(lblSelection, new GridBagConstraints(1, 0, 2, 1, 0.0, 0.0, 17, 0, new Insets(2, 0, 0, 0), 0, 0));

	pnlSelection.add(scrSelect,
		new GridBagConstraints(1, 1, 2, 4, 1.0, 1.0, 10, 1, new Insets(2, 0, 0, 2), 150, 0));
	scrSelect.setViewportView(lstSelect);
	pnlAdd.setLayout(new GridBagLayout());
	this.getContentPane().add(pnlAdd,
		new GridBagConstraints(0, 4, 5, 1, 1.0, 0.0, 10, 1, new Insets(5, 0, 4, 0), 0, 0));
	lblAddToGroup.setText(userSearchBundle.getString("US_add_group"));
	lblAddToGroup.setLabelFor(cmbGroups);
	pnlAdd.add(lblAddToGroup,
		new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, 17, 1, new Insets(0, 4, 0, 0), 0, 0));

	pnlAdd.add(cmbGroups,
		new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, 17, 0, new Insets(4, 5, 0, 2), 25, 0));
	btnAdd.setText(userSearchBundle.getString("US_add1"));
	pnlAdd.add(btnAdd, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, 10, 0, new Insets(4, 0, 0, 10), 65, 0));

	this.getContentPane().add(pnlButtons, new GridBagConstraints(0, 5, 5, 1, 0.0, 0.0, 15, 1, new java.awt.Insets(0, 0, 0, 0), 0, 0));

	//
	// place the dialog offset from the parent frame, kept on the screen
	//
	Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	int pointX, pointY;

	// Offsets the dialog 100 pixels right of the parent and pulls it back if it would run off
	// screen; for example a parent at x 1000 on a 1280 wide screen gives 1550 > 1280, so x becomes
	// 1280 - 450 - 100 = 730.
	if ((_parent.getX() + 100) + 450 > screenSize.getWidth())
	    pointX = ((int) screenSize.getWidth()) - 450 - 100;
	else
	    pointX = _parent.getX() + 100;

	// Same rule vertically with 454; a parent at y 50 on a 1024 high screen gives 604, which fits,
	// so y is 150.
	if ((_parent.getY() + 100) + 454 > screenSize.getHeight())
	    pointY = ((int) screenSize.getHeight()) - 454 - 100;
	else
	    pointY = _parent.getY() + 100;

	setLocation(pointX, pointY);

	//
	// Change the view based on when it's 
	// the selection view or addgroup view
	//

	if (!_isSelectionView) {
	    pnlSelection.setVisible(false);
	} else {
	    pnlAdd.setVisible(false);
	}

	//
	// add listeners to action items on dialog
	//
	btnSearch.addActionListener(this);
	btnAdd.addActionListener(this);
	btnAddSel.addActionListener(this);
	btnRemoveSel.addActionListener(this);

	//
	// Setup the search type and search option combos
	//
	cmbSearchType.addItem(userSearchBundle.getString("US_cmbId"));
	cmbSearchType.addItem(userSearchBundle.getString("US_cmbName"));
	// Name search is the default, chosen before the item listener is attached, so options are
	// enabled directly below instead of by itemStateChanged.
	cmbSearchType.setSelectedIndex(1);
	cmbSearchType.addItemListener(this);
	cmbSearchOptions.setEnabled(true);

	btnAddSel.setMargin(new java.awt.Insets(0, 0, 0, 0));
	btnRemoveSel.setMargin(new java.awt.Insets(0, 0, 0, 0));

	cmbSearchOptions.addItem(userSearchBundle.getString("cmbSearchOptions_Contains"));
	cmbSearchOptions.addItem(userSearchBundle.getString("cmbSearchOptions_StartsWith"));
	cmbSearchOptions.addItem(userSearchBundle.getString("cmbSearchOptions_EndsWith"));

	//
	// Construct the lists and their respective models
	//
	model = new iIMListModel(lstResult, result);
	selModel = new iIMListModel(lstSelect, selectedUsers);

	renderer = new iIMListRenderer(model);
	lstResult.setCellRenderer(renderer);
	lstResult.setModel(model);

	selRenderer = new iIMListRenderer(selModel);
	lstSelect.setCellRenderer(selRenderer);
	lstSelect.setModel(selModel);

    }

    /**
     * constructor that sets the initial list of users in the user
     * selection dialog
     *
     * @param parent The associated parent frame for this dialog
     * @param list Initial list of users
     */
    public UserSearch(Frame parent, CollaborationPrincipal[] list, boolean showSelectionChange, boolean expandGroups) {
	// Reuses the main constructor, then replaces the empty selection with the given list and
	// pushes it into selModel.
	this(parent, showSelectionChange, expandGroups);
	selectedUsers = Manager.getVectorFromArray(list);
	origUsers = Manager.getVectorFromArray(list);
	// UIDs of the initial users seed the duplicate check so they cannot be added a second time.
	selectedUsersCheck = Manager.getVectorFromArray(UserCache.getUIDsFromUsers(Manager.getVectorFromArray(list)));
	selModel.changed(selectedUsers);
    }

    /**
     * enables the search options only when searching by name
     * 
     * @param evt  the event that caused the method to be called
     *
     */
    public void itemStateChanged(ItemEvent evt) {
	// Index 0 is the ID search item, which ignores contains/starts/ends, so the options combo is
	// disabled for it.
	if (cmbSearchType.getSelectedIndex() == 0)
	    cmbSearchOptions.setEnabled(false);
	else
	    cmbSearchOptions.setEnabled(true);

    }

    /**
     * refreshes the dialog's buddy list data  
     *
     */
    public void refresh() {
	// Rebuilds the group combo from the buddy list; in the add view the group current in the
	// parent Communicator is preselected, and the result list is emptied.
	cmbGroups.removeAllItems();
	String[] grps = BuddyListManager.getBuddyListGroups();
	for (int x = 0; x < grps.length; x++) {
	    cmbGroups.addItem(grps[x]);
	    if (!_isSelectionView) {
		// Requires the parent to be a Communicator in the add view, otherwise the cast throws
		// ClassCastException.
		if (grps[x].equals(((Communicator) _parent).getCurrentBuddyListGroup()))
		    cmbGroups.setSelectedIndex(x);
	    }
	}

	result.removeAllElements();
	model.changed(result);
    }

    /**
     * adds the group to the end of team combo 
     *
     */
    public void addGroup(String g) {
	cmbGroups.addItem(g);
	cmbGroups.revalidate();
    }

    /**
     * removes the group from the team combo 
     *
     */

    public void removeGroup(String g) {
	cmbGroups.removeItem(g);
	cmbGroups.revalidate();
    }

    /**
     * called when you have the search results in your  
     * hand and just want to display in the dialog without doing
     * any actual search
     *
     *@param searchFor  text to search on
     *@param u  users matching the search string
     *@param group team to flag during the display
     *
     */
    public void refresh(String searchFor, CollaborationPrincipal[] u, String group) {
	// Calls refresh first, which clears results and fills the combo, then replaces both with the
	// given data.
	refresh();

	// result now refers to a vector built from the given array, and later searches and ResetView
	// work on it.
	result = Manager.getVectorFromArray(u);

	model.changed(StringUtility.sort(result));

	txtSearchID.setText(searchFor);

	cmbGroups.removeAllItems();
	String[] grps = BuddyListManager.getBuddyListGroups();
	int sel = 0;
	// Selects the entry equal to group, or index 0 if none matches; if names repeat, the last
	// match wins.
	for (int x = 0; x < grps.length; x++) {
	    if (grps[x].equals(group))
		sel = x;
	    cmbGroups.addItem(grps[x]);
	}

	// Guards setSelectedIndex, which would fail on an empty combo.
	if (grps.length > 0)
	    cmbGroups.setSelectedIndex(sel);
    }

    /*-----------------------------------------------------------------------------------
     * Re-enables searching and shows the result count after a search
     *
     *-----------------------------------------------------------------------------------
     */
    class ResetView implements Runnable {
	/**
	 * Runs on the event thread after each search, success or failure, re-enabling search and
	 * setting the result label from result.size(); for example 5 hits give the Matches_found text
	 * with __MACRO__ replaced by 5.
	 */
	public void run() {
	    btnSearch.setEnabled(true);
	    _is_searching = false;
	    if (lstResult != null) {
		lstResult.clearSelection();
	    }
	    int matchesFound = result.size();
	    String msg = new String();
	    lblExtra.setText("");
	    // Zero hits take priority over the limit message, and the limit case also fills lblExtra.
	    if (matchesFound == 0) {
		msg = userSearchBundle.getString("No_Matches_Found");
	    } else if (limitWasExceeded) {
		lblExtra.setText(userSearchBundle.getString("More_matches_exist1"));
		msg = userSearchBundle.getString("More_matches_exist2");
	    } else {
		msg = StringUtility.substitute(userSearchBundle.getString("Matches_found"),
			    "__MACRO__", Integer.toString(matchesFound));
	    }
	    lblResult.setText(msg);
	}
    }

    public boolean isSearchByID() {
	// Index 0 of the search type combo is the ID search entry added first in initComponents.
	return (cmbSearchType.getSelectedIndex() == 0);
    }

    /**
     * Searches for users depending on the search parameter
     * and queues a UserSearchThread on the worker
     *
     */
    public void search() {

	int searchType = 0;

	// An empty field shows a prompt and returns without touching the button or the searching flag.
	if (txtSearchID.getText().length() <= 0) {
	    String msg = userSearchBundle.getString("Enter_a_String_to_search_for");
	    JOptionPane.showMessageDialog(this, msg,
		    userSearchBundle.getString("Search_Message_Title"), JOptionPane.INFORMATION_MESSAGE);
	    return;
	}

	if (!isSearchByID()) {
	    // Minimum name length defaults to 3 and is replaced by the bundle value only if it parses
	    // as an integer; a bad value is logged and 3 is kept.
	    int minLength = 3;
	    String slen = userSearchBundle.getString("Minimum_search_length");
	    if (slen != null) {
		try {
		    Integer ilen = new Integer(slen);
		    minLength = ilen.intValue();
		} catch (Exception e) {
		    System.err.println("UserSearch.search(): Exception thrown: " + e);
		}

	    }

	    int length;
	    try {
		// Length is counted in UTF-8 bytes, so a two-byte character such as é counts as 2; if
		// encoding fails the char count is used instead.
		byte[] x = txtSearchID.getText().getBytes("UTF-8");
		length = x.length;
	    } catch (Exception e) {
		length = txtSearchID.getText().length();
		System.err.println("UserSearch.search(): Exception thrown: " + e);
	    }
	    if (length < minLength) {
		String msg = StringUtility.substitute(userSearchBundle.getString("Enter_at_least_num"),
			    "__MACRO__", Integer.toString(minLength));
		JOptionPane.showMessageDialog(this, msg,
			userSearchBundle.getString("Search_Message_Title"), JOptionPane.INFORMATION_MESSAGE);
		return;
	    }

	}

	// Disabled before the busy check, so a click during a running search also leaves the button
	// off until that search's ResetView turns it back on.
	btnSearch.setEnabled(false);

	if (_is_searching)
	    return;

	_is_searching = true;

	lblResult.setText(userSearchBundle.getString("lblResult_text"));

	String txt = txtSearchID.getText();
	// ID search keeps searchType 0; name search maps option indices 0, 1, 2 to 1, 2, 3, so Starts
	// with (index 1) sends type 2.
	if (!isSearchByID()) {
	    // map contains / starts with / ends with to the search type codes
	    switch (cmbSearchOptions.getSelectedIndex()) {
	    case 0:
		searchType = 1;
		break;
	    case 1:
		searchType = 2;
		break;
	    case 2:
		searchType = 3;
		break;
	    }
	}
	// Runs on the worker so the event thread is not blocked; the empty server string is passed
	// through to _srch.
	Manager.worker.addRunnable(new UserSearchThread("", txt, searchType));
    }

    /*-----------------------------------------------------------------------------------
     * Runnable that performs a search and then resets the view
     *
     *-----------------------------------------------------------------------------------
     */
    class UserSearchThread implements Runnable {
	String serv = null;
	String txt = null;
	int searchType = 0;

	/**
	 * Captures the query so the worker uses the values from the moment search was called, not
	 * later edits.
	 */
	public UserSearchThread(String serv, String txt, int searchType) {
	    this.txt = txt;
	    this.serv = serv;
	    this.searchType = searchType;
	}

	public void run() {
	    _srch(serv, txt, searchType);
	    // Posted after _srch has queued its own update, and invokeLater runs tasks in order, so
	    // ResetView sees the new result size.
	    SwingUtilities.invokeLater(new ResetView());
	}
    }

    /*-----------------------------------------------------------------------------------
     *  Runs the search and fills the result list
     *
     *-----------------------------------------------------------------------------------
     */
    private void _srch(String serv, String txt, int searchType) {
	// Runs on the worker thread; only the list update below is moved to the event thread.
	limitWasExceeded = false;
	CollaborationPrincipal[] users = null;
	try {
	    users = UserCache.search(txt, searchType);
	} catch (CollaborationException ce) {
	    // A failed search shows the message and result keeps its previous contents.
	    String msg = userSearchBundle.getString("An_unknown_error_was_encountered");
	    // On failure the message dialog is raised from the worker thread and nothing is queued
	    // here, so ResetView alone clears the busy state.
	    JOptionPane.showMessageDialog(this, msg,
		    userSearchBundle.getString("Search_Message_Title"), JOptionPane.INFORMATION_MESSAGE);
	    return;
	}

	// An empty result clears the list. The list, model and button are updated on the event thread.
	final CollaborationPrincipal[] found = users;
	SwingUtilities.invokeLater(new Runnable() {
	    public void run() {
		// Refills the same vector the model wraps, then passes a sorted copy from
		// StringUtility.sort to the model; a null array from the search leaves the list empty.
		result.removeAllElements();
		if (found != null) {
		    for (int n = 0; n < found.length; n++) {
			result.addElement(found[n]);
		    }
		}

		model.changed(StringUtility.sort(result));
		// Also done by ResetView, which runs just after this task.
		_is_searching = false;
		btnSearch.setEnabled(true);
	    }
	});
    }

    /**
     * used to get the user Selections
     *
     *@return CollaborationPrincipal containing the selected list of users from the dialog
     */
    public CollaborationPrincipal[] getUserSelectionList() {
	// After cancel this holds origUsers, so callers get the starting list back.
	CollaborationPrincipal[] ret = new CollaborationPrincipal[selectedUsers.size()];
	selectedUsers.copyInto(ret);
	Manager.Out(selectedUsers);
	return ret;
    }

    /**
     * returns the selected users from the dialog
     *
     *@return CollaborationPrincipal containing the list of users as selected from the dialog
     */
    private CollaborationPrincipal[] getSelectedUsers() {
	String[] uids = null;

	// Maps each selected row index straight into result, so the list must still show result in the
	// same order.
	int[] sel = lstResult.getSelectedIndices();

	Vector tmp = new Vector();

	if (sel.length > 0) {

	    for (int n = 0; n < sel.length; n++) {
		CollaborationPrincipal ip = (CollaborationPrincipal) result.elementAt(sel[n]);
		// when expanding, add the members of a group instead of the group
		if (!_expandGroupsOnAdd) {
		    tmp.addElement(ip);
		} else {

		    if (ip instanceof CollaborationGroup) {
		        CollaborationPrincipal[] u = ServerGroupManager.getCollaborationPrincipalsInGroupFromServer(ip
			    .getUID());
		        if (u != null) {
			    for (int x = 0; x < u.length; x++) {
			        tmp.addElement(u[x]);
			    }
		        }
		    } else {
		        tmp.addElement(ip);
		    }
		}// end else (!_expandGroupsOnAdd)
	    }
	    CollaborationPrincipal[] ret = new CollaborationPrincipal[tmp.size()];
	    tmp.copyInto(ret);
	    return ret;

	}
	// Returns null rather than an empty array when no row is selected, which both callers test
	// for.
	return null;
    }

    /**
     * adds the selected users to the buddy list
     * 
     * @param grp  to which team to add them
     *
     */
    private void addTeamUsers(String grp) {
	// An empty result list and an empty selection each show their own message and return before
	// anything is added.
	if (result.size() != 0) {
	    Vector tmp = new Vector();

	    CollaborationPrincipal[] sel = getSelectedUsers();
	    if (sel == null) {
		String msg = userSearchBundle.getString("No_users_selected");
		JOptionPane.showMessageDialog(this, msg,
			userSearchBundle.getString("Search_Message_Title"), JOptionPane.INFORMATION_MESSAGE);
		return;
	    }
	    for (int n = 0; n < sel.length; n++) {
		// Groups are sent as "g:" plus the group UID when not expanding, otherwise as their
		// members' UIDs; users are sent as their plain UID.
		if (sel[n] instanceof CollaborationGroup) {

		    if (!_expandGroupsOnAdd) {
		        tmp.addElement("g:"+ sel[n].getUID());
		    } else {
		        CollaborationPrincipal[] users = ServerGroupManager.getCollaborationPrincipalsInGroupFromServer(sel[n]
				    .getUID());
		        String[] ids = UserCache.getUIDsFromUsers(Manager.getVectorFromArray(users));
		        // A group whose members could not be turned into UIDs is skipped and the rest are
		        // still added.
		        if (ids == null)
		        continue;
		        for (int x = 0; x < ids.length; x++) {
		    		tmp.addElement(ids[x]);
		        }
		    }

		} else {
		    tmp.addElement(sel[n].getUID());
		}

	    }

	    // Hands the collected IDs and the chosen group to the parent Communicator, which does the
	    // actual buddy list change.
	    String[] ret = new String[tmp.size()];
	    tmp.copyInto(ret);
	    ((Communicator) _parent).addElementsToBuddyListGroup(ret, grp);
	    
	} else {
	    String msg = userSearchBundle.getString("No_users_selected_1");
	    JOptionPane.showMessageDialog(this, msg,
		    userSearchBundle.getString("Search_Message_Title"), JOptionPane.INFORMATION_MESSAGE);
	}
    }

    /**
     * removes the action listener when the dialog is closed
     *
     */
    public void removeListeners() {
	// Detaches the four buttons and the search type combo that initComponents wired to this
	// dialog.
	btnAdd.removeActionListener(this);
	btnSearch.removeActionListener(this);

	btnAddSel.removeActionListener(this);
	btnRemoveSel.removeActionListener(this);

	cmbSearchType.removeItemListener(this);
    }

    /**
    * closes the dialog
    *
    */
    public void close() {
	// Hides before detaching listeners and disposing, and in the add view resets the parent's
	// startUserSearch and updateUserSearch flags first.
	setVisible(false);

	removeListeners();

	if (!_isSelectionView) {
	    ((Communicator) _parent).startUserSearch = true;
	    ((Communicator) _parent).updateUserSearch = false;
	}

	dispose();
    }

    /*--------------------------------------------------------------------------------
     * Interface Component Definitions
     *--------------------------------------------------------------------------------
     */

    JPanel pnlTop = new JPanel();
    JComboBox cmbSearchType = new JComboBox();
    JLabel lblSearchBy = new JLabel();
    JFixedTextField txtSearchID = new JFixedTextField();
    JLabel lblSearchOptions = new JLabel();
    JButton btnSearch = new JButton();
    JComboBox cmbSearchOptions = new JComboBox();
    JPanel pnlCenter = new JPanel();
    JPanel pnlSearch = new JPanel();
    JLabel lblResult = new JLabel();
    JLabel lblExtra = new JLabel();
    JScrollPane scrResult = new JScrollPane();
    JList lstResult = new JList();
    JPanel pnlSelection = new JPanel();
    JButton btnAddSel = new JButton();
    JButton btnRemoveSel = new JButton();
    JLabel lblSelection = new JLabel();
    JScrollPane scrSelect = new JScrollPane();
    JList lstSelect = new JList();
    JPanel pnlAdd = new JPanel();
    JLabel lblAddToGroup = new JLabel();
    JComboBox cmbGroups = new JComboBox();
    JButton btnAdd = new JButton();
    DialogButtonsPanel pnlButtons;
    /**
     * Stays -1 until ok or cancel closes the dialog, so -1 means neither was pressed.
     */
    private int clickedButton = -1;

    public void actionPerformed(ActionEvent event) {
	// Wait cursor for the whole handler; each early return resets it to the default cursor.
	setCursor(new Cursor(Cursor.WAIT_CURSOR));
	Object object = event.getSource();

	String actionCommand = event.getActionCommand();

	// ok and cancel come as action commands, while the other buttons are found by comparing the
	// event source.
	if (actionCommand == "ok") {
	    // If user presses "Select button" then process request
	    clickedButton = BTN_OK;
	    close();
	} else if (actionCommand == "cancel") {
	    clickedButton = BTN_CANCEL;
	    //If user presses "Cancel" then reset any changes to the list.
	    selectedUsers = origUsers;
	    close();
	} else if (object == btnSearch) {
	    search();
	} else if (actionCommand == "help") {
	    HelpManager.showHelp("usersearch");
	} else if (object == btnAdd) {
	    addTeamUsers((String) cmbGroups.getSelectedItem());
	} else if (object == btnAddSel) {
	    CollaborationPrincipal[] users = getSelectedUsers();
	    if (users == null) {
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		return;
	    }
	    for (int n = 0; n < users.length; n++) {
		// Skips users whose UID is already chosen, and records each new UID so repeats in one
		// batch are also skipped.
		if (!selectedUsersCheck.contains(users[n].getUID())) {
		    selectedUsers.addElement(users[n]);
		    selectedUsersCheck.addElement(users[n].getUID());
		}
	    }

	    selModel.changed(selectedUsers);
	} else if (object == btnRemoveSel) {
	    int[] sel = lstSelect.getSelectedIndices();
	    if (sel.length == 0) {
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

		return;
	    }
	    // Removes from a clone so the selected indices keep pointing into the unchanged list;
	    // removing [0, 2] from [A, B, C] in place would shift C to index 1 after A went, but here
	    // it leaves [B].
	    Vector ret = (Vector) selectedUsers.clone();
	    for (int n = 0; n < sel.length; n++) {
		CollaborationPrincipal u = (CollaborationPrincipal) selectedUsers.elementAt(sel[n]);
		ret.removeElement(u);
		selectedUsersCheck.removeElement(u.getUID());
	    }
	    selectedUsers = ret;

	    selModel.changed(selectedUsers);
	    lstSelect.getSelectionModel().clearSelection();
	}
	setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Get the dialog's value for which button was clicked (Ok/Cancel/...)
     */
    public int getClickedButton() {
	// BTN_OK or BTN_CANCEL after the dialog closes, or -1 if it was closed another way.
	return clickedButton;
    }

}
