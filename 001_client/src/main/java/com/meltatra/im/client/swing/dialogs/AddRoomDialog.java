/*
 * Lets the user search the server for chat rooms, gather the chosen ones in a result list, and
 * then subscribe to all of them at once. Search and Browse queue a UserSearchThread on
 * Manager.worker. The thread calls RoomManager.searchRooms off the event thread, then waits while
 * showFound merges hits into the shared result vector on the event thread. Finally it queues
 * ResetView to re-enable the buttons and report the count. OK passes every gathered room to
 * RoomManager.subscribe, refreshes the room panel and closes the dialog. Remove and Delete shrink
 * the list, and a static flag blocks a second search from starting while one is running.
 */
package com.meltatra.im.client.swing.dialogs;

import com.meltatra.im.client.manager.BuddyListManager;
import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.RoomManager;
import com.meltatra.im.client.swing.communicator.Communicator;
import com.meltatra.im.client.swing.communicator.RoomListPanel;
import com.meltatra.im.client.swing.models.iIMListModel;
import com.meltatra.im.client.swing.models.iIMListRenderer;
import com.meltatra.im.client.util.AutoOrientationJDialog;
import com.meltatra.im.client.util.DialogButtonsPanel;
import com.meltatra.im.client.util.JFixedTextField;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.SwingUtils;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.Conference;
import com.sun.im.service.util.PlatformUtil;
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
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Add chat room dialog. The dialog is used to add chat rooms to a room list, as
 * well as searching them.
 * 
 */
public class AddRoomDialog extends AutoOrientationJDialog implements ActionListener, ItemListener, KeyListener {

    /**
     * Static, so it is ready before any instance exists, including for field initializers such as
     * titledBorder.
     */
    static SafeResourceBundle bundle = new SafeResourceBundle("com.meltatra.im.client.swing.dialogs.dialogs");

    private Frame _parentFrame;
    /**
     * Rooms gathered so far, shown in lstResult through model. Searches append to it and Remove
     * and Delete shrink it. OK subscribes to every element, whether or not it is selected in the
     * list. Calling refresh() empties it.
     */
    private Vector result = new Vector(20);
    private String[] servers = null;
    private iIMListModel model;
    private iIMListRenderer renderer;

    /**
     * Static, so a search running in one instance of this dialog also blocks search() in any
     * other. It is set in search() and cleared by showFound and ResetView.
     */
    private static boolean _isSearching = false;
    /**
     * Chooses between the "more matches" wording and the counted wording in showFound and
     * ResetView. _srch resets it to false at the start of each search.
     */
    private boolean limitWasExceeded = false;
    /**
     * Room list panel taken from Communicator at construction. It is refreshed after each
     * subscription and focused when OK finishes.
     */
    private RoomListPanel roomPanel;

    public boolean room_added = false;
    /**
     * Stored from the constructor argument and read only by getSelectedUsers.
     */
    private boolean _expandGroupsOnAdd = false;

    /**
     * Field initializers have already created every widget by the time this body runs, so
     * initComponents only lays them out and wires them. Focus goes to the pattern field once the
     * dialog has been shown.
     */
    public AddRoomDialog(Frame parent, boolean expand_groups) {
        super(parent);
        Manager.Out("DEBUG: AddRoomDialog.<init>");
        this._parentFrame = parent;
        roomPanel = Communicator.getRoomListPanel();
        _expandGroupsOnAdd = expand_groups;
        initComponents();
        setVisible(true);
        setModal(true);
        txtSearchPattern.requestDefaultFocus();
    }

    /**
     * Builds nested GridBagLayouts. pnlTop holds FindContact, which stacks the title, a row with
     * the pattern and search options, a separator, Browse, the result caption and the scrolling
     * result list; pnlButtons sits below. Listeners, combo items, model and renderer are set up
     * before refresh(), because refresh() needs model to exist.
     */
    private void initComponents() {
        JPanel plnLbl = new JPanel();

        pnlButtons = new DialogButtonsPanel(this, 7);
        pnlButtons.setOkButtonLabel(DialogButtonsPanel.ID_ADD_ROOMS_LABEL);
        String title = bundle.getString("AddRoomDialog_title");
        setTitle(title);
        this.getAccessibleContext().setAccessibleDescription(title);
        getContentPane().setLayout(new GridBagLayout());
        // Unix desktops get a larger initial size (490x340) than other platforms (430x310).
        if (PlatformUtil.isUnix()) {
            setSize(490, 340);
        } else {
            setSize(430, 310);
        }
        setVisible(false);
        lstResult.addKeyListener(this);

        plnLbl.setLayout(new GridBagLayout());

        pnlTop.setLayout(new GridBagLayout());

        pnlFindTop.setLayout(new GridBagLayout());

        FindContact.setLayout(new GridBagLayout());
        lblFindConf.setText(bundle.getString("Conf_Title"));

        plnLbl.add(lblFindConf);

        // A gridwidth of 0 is GridBagConstraints.REMAINDER, so FindContact takes the rest of the
        // row and, with weights 1.0 and BOTH fill, all spare space.
        pnlTop.add(
                FindContact,
                new GridBagConstraints(0, 0, 0, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(12, 12, 12, 12), 0, 0));

        pnlSearchControls.setLayout(new GridBagLayout());
        lblSearchPattern = SwingUtils.makeLabelItem(bundle, "AddRoomDialog_search_pattern",
                "AddRoomDialog_search_pattern_M", txtSearchPattern);

        FindContact.add(lblFindConf, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 0), 0, 0));

        pnlSearchControls.add(lblSearchPattern, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(2, 2, 2, 0), 0, 0));

        pnlSearchControls.add(txtSearchPattern, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 0), 0, 0));

        btnSearch.setText(bundle.getString("US_search_conf"));
        btnSearch.setMnemonic(bundle.getString("US_search_conf_M").charAt(0));
        // Enter anywhere in the dialog fires btnSearch, so typing a pattern and pressing Enter
        // starts a search.
        getRootPane().setDefaultButton(btnSearch);

        pnlSearchControls.add(btnSearch, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(2, 10, 2, 0), 0, 0));

        FindContact.add(pnlSearchControls, new GridBagConstraints(0, 1, 3, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        lblSearchOptions = SwingUtils.makeLabelItem(bundle, "US_search_options", "US_search_options_M",
                cmbSearchOptions);
        pnlSearchControls.add(lblSearchOptions, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(2, 2, 2, 0), 0, 0));
        pnlSearchControls.add(cmbSearchOptions, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(2, 5, 2, 0), 0, 0));

        javax.swing.JSeparator tmpSep = new javax.swing.JSeparator();
        tmpSep.setPreferredSize(new Dimension(0, 2));
        tmpSep.setMinimumSize(new Dimension(0, 2));

        String browseLabel_M = "AddRoomDialog_browse_label_M";
        // When SwingUtils.gotBug4919244 returns true for these keys, the label is built with no
        // mnemonic key, leaving the button's own mnemonic as the only one.
        if (SwingUtils.gotBug4919244(bundle, browseLabel_M, "AddRoomDialog_btnBrowse_M")) {
            browseLabel_M = null;
        }
        SwingUtils.makeLabelItem(bundle, "AddRoomDialog_browse_label", browseLabel_M, btnBrowse);
        String mnemonicStr = null;
        btnBrowse.setText(bundle.getString("AddRoomDialog_btnBrowse"));
        mnemonicStr = bundle.getString("AddRoomDialog_btnBrowse_M");
        // The mnemonic is set only for a non-empty resource string, so a missing value leaves
        // Browse without one.
        if (mnemonicStr != null && mnemonicStr.length() > 0)
            btnBrowse.setMnemonic(mnemonicStr.charAt(0));

        getContentPane().add(pnlTop,
                new GridBagConstraints(0, 0, 0, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));

        // make a tmp separator
        javax.swing.JSeparator tmp = new javax.swing.JSeparator();
        tmp.setPreferredSize(new Dimension(0, 2));
        tmp.setMinimumSize(new Dimension(0, 2));

        pnlCenter.setLayout(new GridBagLayout());

        lblSearch.setText(bundle.getString("AddRoomDialog_addList"));

        FindContact.add(makeSeparator(), new GridBagConstraints(0, 2, 0, 1, 1.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 0), 0, 0));
        FindContact.add(btnBrowse, new GridBagConstraints(1, 3, 0, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));

        FindContact.add(lblSearch, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        FindContact.add(scrResult,
                new GridBagConstraints(0, 5, 0, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(2, 0, 0, 0), 0, 0));

        pnlSearch.setLayout(new GridBagLayout());
        scrResult.setViewportView(lstResult);

        btnRemove.setText(bundle.getString("AddRoomDialog_btnRemove"));
        btnRemove.setMnemonic(bundle.getString("AddRoomDialog_btnRemove_M").charAt(0));

        getContentPane().add(pnlButtons,
                new GridBagConstraints(0, 6, 0, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
                        new Insets(17, 12, 12, 12), 0, 0));

        // Places the dialog 100 pixels right of and below the parent, pulled back when a 450x454
        // box would run off screen. For a parent at x=900 on a 1280-wide screen, 900+100+450=1450
        // exceeds 1280, so x becomes 1280-450-100=730.
        Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        int pointX, pointY, xiFrame = 450, yiFrame = 454, xiOffset = 100, yiOffset = 100;
        if ((_parentFrame.getX() + xiOffset + xiFrame) > screenSize.getWidth())
            pointX = (int) screenSize.getWidth() - xiFrame - xiOffset;
        else
            pointX = _parentFrame.getX() + xiOffset;
        if ((_parentFrame.getY() + yiOffset + yiFrame) > screenSize.getHeight())
            pointY = (int) screenSize.getHeight() - yiFrame - yiOffset;
        else
            pointY = _parentFrame.getY() + yiOffset;

        setLocation(pointX, pointY);

        btnSearch.addActionListener(this);
        btnRemove.addActionListener(this);
        btnBrowse.addActionListener(this);
        // Clicking these buttons doesn't move keyboard focus, which stays in the pattern field or
        // the list.
        btnSearch.setRequestFocusEnabled(false);
        btnRemove.setRequestFocusEnabled(false);
        btnBrowse.setRequestFocusEnabled(false);
        cmbSearchOptions.setEnabled(true);

        // The order of these items fixes the indices that search() maps to search types: 0 for
        // contains, 1 for starts with and 2 for ends with, going by their resource keys.
        cmbSearchOptions.addItem(bundle.getString("AddRoomDialog_cmbContains"));
        cmbSearchOptions.addItem(bundle.getString("AddRoomDialog_cmbStarts"));
        cmbSearchOptions.addItem(bundle.getString("AddRoomDialog_cmbEnds"));

        cmbSearchOptions.setLightWeightPopupEnabled(false);
        // model wraps lstResult and the result vector. Each later change to result reaches the
        // list only through model.changed.
        model = new iIMListModel(lstResult, result);
        renderer = new iIMListRenderer(model);
        lstResult.setCellRenderer(renderer);
        lstResult.setModel(model);
        Manager.Out("AddRoomDialog.initComponents(): before calling refresh()");
        refresh();
    }

    /**
     * Returns a disabled separator 2 pixels high with zero preferred width, so it gets its width
     * only from a HORIZONTAL fill constraint.
     */
    private JSeparator makeSeparator() {
        JSeparator tmpSep = new JSeparator();
        tmpSep.setPreferredSize(new Dimension(0, 2));
        tmpSep.setMinimumSize(new Dimension(0, 2));
        tmpSep.setEnabled(false);
        return tmpSep;
    }

    public void itemStateChanged(ItemEvent e) {
        cmbSearchOptions.setEnabled(true);
    }

    /**
     * Rebuilds the group combo from BuddyListManager and preselects the parent Communicator's
     * current group. It falls back to the first group if nothing ended up selected, then empties
     * the result list and notifies the model.
     */
    public void refresh() {
        cmbAddToGroup.removeAllItems();
        String[] buddyListGroups = BuddyListManager.getBuddyListGroups();
        Manager.Out("AddRoomDialog.refresh(): buddyListGroups.length: " + buddyListGroups.length);
        for (int x = 0; x < buddyListGroups.length; x++)
            cmbAddToGroup.addItem(buddyListGroups[x]);
        if (_parentFrame instanceof Communicator) {
            // For a non-editable combo, setSelectedItem leaves the selection unchanged when the
            // group isn't among the items, and a null group clears it. The index check below
            // covers both cases.
            cmbAddToGroup.setSelectedItem(((Communicator) _parentFrame).getCurrentBuddyListGroup());
        }
        if ((cmbAddToGroup.getSelectedIndex() == -1) && (cmbAddToGroup.getItemCount() > 0)) {
            cmbAddToGroup.setSelectedIndex(0);
        }

        // Because of this step, every call to refresh() drops the rooms gathered so far.
        result.removeAllElements();
        model.changed(result);
    }

    /**
     * Lets a group created elsewhere appear in the combo without a full refresh; revalidate
     * re-lays out the combo.
     */
    public void addGroup(String group) {
        cmbAddToGroup.addItem(group);
        cmbAddToGroup.revalidate();
    }

    /**
     * Removing a group that isn't in the combo leaves it unchanged.
     */
    public void removeGroup(String group) {
        cmbAddToGroup.removeItem(group);
        cmbAddToGroup.revalidate();

    }

    /**
     * Restores an earlier search. refresh() clears state first, then result is replaced by a new
     * vector built from conferences, shown sorted, and searchFor is put back in the pattern field.
     * The groups are rebuilt selecting the named one; if several entries match, the last wins
     * because the loop keeps overwriting sel.
     */
    public void refresh(String searchFor, Conference[] conferences, String group) {
        this.refresh();
        result = Manager.getVectorFromArray(conferences);
        model.changed(StringUtility.sort(result));
        txtSearchPattern.setText(searchFor);
        cmbAddToGroup.removeAllItems();
        String[] grps = BuddyListManager.getBuddyListGroups();
        // If group does not match any name, the selection falls back to index 0. If the group list
        // is empty, no selection is made.
        int sel = 0;
        for (int x = 0; x < grps.length; x++) {
            if (grps[x].equals(group)) {
                sel = x;
            }
            cmbAddToGroup.addItem(grps[x]);
        }

        if (cmbAddToGroup.getItemCount() > 0) {
            cmbAddToGroup.setSelectedIndex(sel);
        }
    }

    /**
     * Runs on the event thread after each search. It re-enables Search and Browse, clears the
     * searching flag and the list selection, and writes the outcome into lblResult.
     */
    class ResetView implements Runnable {
        public void run() {
            btnSearch.setEnabled(true);
            btnBrowse.setEnabled(true);
            _isSearching = false;
            if (lstResult != null) {
                lstResult.clearSelection();
            }
            // Counts every room in result, not only this search's hits. A search that adds one
            // room to three existing ones reports 4.
            int matchesFound = result.size();
            if (matchesFound == 0) {
                String msg = bundle.getString("No_Matches_Found");
                lblResult.setText(msg);
                return;
            }
            String msg;
            if (limitWasExceeded) {
                msg = bundle.getString("More_matches_exist");
            } else {
                // __MACRO__ in the resource text is replaced by the count, so 4 rooms put "4"
                // where the marker was.
                msg = StringUtility.substitute(bundle.getString("Matches_found"), "__MACRO__",
                        Integer.toString(matchesFound));
            }
            lblResult.setText(msg);
        }
    }

    /**
     * Method to call when we click the Search button
     */
    public void search() {
        // Validates the pattern on the event thread, then hands the lookup to Manager.worker so
        // the UI stays responsive while the server is queried.
        int search_type = 0;

        if (txtSearchPattern.getText().equals("")) {
            String msg = bundle.getString("Enter_a_String_to_search_for");
            JOptionPane.showMessageDialog(this, msg, bundle.getString("Search_Message_Title"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // enforce a minimum length (in UTF-8 bytes) for the search pattern
        int minLength = 3;
        // The resource value replaces the default of 3 only when it is present and parses as an
        // integer; any parse failure keeps 3.
        String slen = bundle.getString("Minimum_search_length");
        if (slen != null) {
            try {
                Integer ilen = new Integer(slen);
                minLength = ilen.intValue();
            } catch (Exception e) {
            }
        }
        int length;
        try {
            // Length counts UTF-8 bytes, so "ab" (2 bytes) fails the default minimum while a
            // single three-byte CJK character passes. If encoding throws, the character count is
            // used instead.
            byte[] x = txtSearchPattern.getText().getBytes("UTF-8");
            length = x.length;
        } catch (Exception e) {
            length = txtSearchPattern.getText().length();
            System.out.println(e);
        }
        if (length < minLength) {
            String msg = bundle.getString("Enter_at_least_num");
            msg = StringUtility.substitute(msg, "__MACRO__", Integer.toString(minLength));
            JOptionPane.showMessageDialog(this, msg, bundle.getString("Search_Message_Title"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // The buttons are disabled before the flag check, so a click during a running search
        // leaves them disabled until that search's ResetView re-enables them.
        btnSearch.setEnabled(false);
        btnBrowse.setEnabled(false);
        if (_isSearching)
            return;
        _isSearching = true;

        lblResult.setText(bundle.getString("lblResult_text"));
        java.lang.String txt = txtSearchPattern.getText();

        // map the selected search option to the search type
        switch (cmbSearchOptions.getSelectedIndex()) {
            // Combo indices 0, 1 and 2 become search types 1, 2 and 3. With no selection (-1),
            // search_type stays 0, the same type Browse uses.
            case 0:
                search_type = 1;
                break;
            case 1:
                search_type = 2;
                break;
            case 2:
                search_type = 3;
                break;
        }

        // The server argument is empty here; only the pattern and type matter to _srch.
        Manager.worker.addRunnable(new UserSearchThread("", txt, search_type));
    }

    /**
     * Worker-thread job that runs the search, then queues ResetView so the label and buttons
     * update after the results are merged.
     */
    class UserSearchThread implements Runnable {
        String serv;
        String txt;
        int search_type;

        public UserSearchThread(String serv, String txt, int search_type) {
            this.txt = txt;
            this.serv = serv;
            this.search_type = search_type;
        }

        public void run() {
            // _srch returns only after showFound has run on the event thread, so the ResetView
            // queued next sees the updated result.
            _srch(serv, txt, search_type);
            SwingUtilities.invokeLater(new ResetView());
        }
    }

    /**
     * Queries RoomManager off the event thread, then blocks the worker with invokeAndWait until
     * showFound returns. That includes any modal RoomSearchResults dialog it opens, so the worker
     * stays busy while the user chooses.
     */
    private void _srch(String serv, String txt, int search_type) {
        limitWasExceeded = false;
        Manager.Out("_srch, text is: " + txt);
        Conference[] found;
        found = RoomManager.searchRooms(txt, search_type);
        final Conference[] foundRooms = found;
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    showFound(foundRooms);
                }
            });
        } catch (Exception e) {
            // Interruption, or an exception thrown inside showFound, is printed, and the worker
            // still goes on to queue ResetView.
            System.out.println(e);
        }
    }

    /**
     * Merges hits into result, keyed by destination, so a room already listed isn't added again. A
     * single hit is added directly and the pattern field is cleared for the next search. Several
     * hits open a modal RoomSearchResults dialog, and only the rooms picked there are added. No
     * hits shows a message and leaves the list alone.
     */
    private void showFound(Conference[] found) {
        if (found == null || found.length == 0) {
            String msg = bundle.getString("No_Matches_Found");
            JOptionPane.showMessageDialog(this, msg, bundle.getString("Search_Message_Title"), JOptionPane.INFORMATION_MESSAGE);
        } else {
            if (found != null) {
                // destinations already in the list, to avoid adding a room twice
                Vector selectedUsersCheck = new Vector(20);
                for (int i = 0; i < result.size(); i++) {
                    com.sun.im.service.Conference r = (com.sun.im.service.Conference) result.elementAt(i);
                    selectedUsersCheck.addElement(r.getDestination());
                }
                if (found.length == 1) {
                    if (!selectedUsersCheck.contains(found[0].getDestination())) {
                        selectedUsersCheck.addElement(found[0].getDestination());
                        result.addElement(found[0]);
                    }
                    txtSearchPattern.setText(""); // clear text field
                    txtSearchPattern.requestFocus();
                    txtSearchPattern.setCaretPosition(0);
                } else if (found.length > 1) {
                    String lblTxt1, lblTxt2;
                    // Both wordings substitute found.length for __MACRO__, so 25 hits give a
                    // heading containing 25. The second line differs depending on the limit flag.
                    if (limitWasExceeded == true) {
                        lblTxt1 = bundle.getString("AddRoomDialog_lblTxt1");
                        lblTxt1 = StringUtility.substitute(lblTxt1, "__MACRO__", Integer.toString(found.length));
                        lblTxt2 = bundle.getString("AddRoomDialog_lblTxt2");
                    } else {
                        lblTxt1 = bundle.getString("AddRoomDialog_total_rooms");
                        lblTxt1 = StringUtility.substitute(lblTxt1, "__MACRO__", Integer.toString(found.length));
                        lblTxt2 = bundle.getString("RoomSearchResults_lblTxt3");
                    }
                    RoomSearchResults sr = new RoomSearchResults(_parentFrame, Manager.getVectorFromArray(found), false,
                            lblTxt1, lblTxt2);

                    // setVisible on the modal dialog blocks until the user closes it, so
                    // getSelectedUsers below reads the final choice. A null return adds nothing.
                    sr.setModal(true);
                    sr.setVisible(true);
                    com.sun.im.service.Conference[] chosen = sr.getSelectedUsers();
                    if (chosen != null) {
                        for (int n = 0; n < chosen.length; n++) {
                            if (!selectedUsersCheck.contains(chosen[n].getDestination())) {
                                selectedUsersCheck.addElement(chosen[n].getDestination());
                                result.addElement(chosen[n]);
                            }
                        }
                    }
                }
                // Re-sorted after every merge, so list order doesn't depend on which search found
                // a room.
                model.changed(StringUtility.sort(result));
            }
        }
        // Also done in ResetView, which runs after this method has returned.
        _isSearching = false;
        btnSearch.setEnabled(true);
        btnBrowse.setEnabled(true);
    }

    /**
     * Returns every gathered room as a new array, not just the rows selected in the list. An empty
     * result gives a zero-length array.
     */
    public Conference[] getUserSelectionList() {
        com.sun.im.service.Conference[] ret = new com.sun.im.service.Conference[result.size()];
        result.copyInto(ret);
        Manager.Out(result);
        return ret;
    }

    /**
     * Maps the list's selected indices straight into result, so it relies on the list showing
     * result in the same order. Returns null when nothing is selected.
     */
    private Conference[] getSelectedUsers() {
        java.lang.String[] uids = null;
        int[] sel = lstResult.getSelectedIndices();
        Vector tmp = new Vector();

        if (sel.length > 0) {
            for (int n = 0; n < sel.length; n++) {
                com.sun.im.service.Conference room = (com.sun.im.service.Conference) result.elementAt(sel[n]);
                if (!_expandGroupsOnAdd) {
                    tmp.addElement(room);
                } else {
                    tmp.addElement(room);
                }
            }
            com.sun.im.service.Conference[] ret = new com.sun.im.service.Conference[tmp.size()];
            tmp.copyInto(ret);
            return ret;
        } else
            return null;
    }

    /**
     * Reads the favorites directly from RoomManager.
     */
    public Vector getValues() {
        return RoomManager.getFavorites();
    }

    /**
     * Subscribes to each gathered room in turn, refreshing RoomManager's rooms and the room panel
     * after each one. It then focuses the panel, selects its first row and closes. A
     * CollaborationException for one room is printed and the loop moves on to the next. With an
     * empty result, it only shows the no-rooms message and the dialog stays open.
     */
    private void addElementsToRoomList(String grp) {
        if (result.size() != 0) {
            Vector tmp = new Vector();
            com.sun.im.service.Conference[] sel = getUserSelectionList();
            if (sel == null) {
                String msg = bundle.getString("AddRoomDialog_noContacts");
                JOptionPane.showMessageDialog(this, msg, bundle.getString("Search_Message_Title"), JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            for (int n = 0; n < sel.length; n++) {
                try {
                    Manager.Out("DEBUG: Subscribing to room: " + sel[n].getDestination());
                    RoomManager.subscribe(sel[n]);
                    RoomManager.refreshRooms();
                    roomPanel.refresh();
                } catch (CollaborationException e) {
                    System.out.println(e);
                }

                // The destination is collected even when subscribing to that room failed.
                tmp.addElement(sel[n].getDestination());
            }
            String[] ret = new String[tmp.size()];
            tmp.copyInto(ret);
            roomPanel.requestDefaultFocus();
            roomPanel.getlstRooms().setSelectionInterval(0, 0);

            close();
        } else {
            String msg = bundle.getString("AddRoomDialog_noContacts");
            JOptionPane.showMessageDialog(this, msg, bundle.getString("Search_Message_Title"), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Detaches the dialog from Remove, Search and Browse; close() calls this before disposing.
     */
    public void removeListeners() {
        btnRemove.removeActionListener(this);
        btnSearch.removeActionListener(this);
        btnBrowse.removeActionListener(this);
    }

    /**
     * Hides the dialog and detaches its listeners. It tells a parent Communicator that a user
     * search may start again (startUserSearch true, updateUserSearch false), then disposes. Escape
     * hides the dialog without passing through here.
     */
    public void close() {
        setVisible(false);
        removeListeners();
        if (_parentFrame instanceof Communicator) {
            ((Communicator) _parentFrame).startUserSearch = true;
            ((Communicator) _parentFrame).updateUserSearch = false;
        }
        dispose();
    }

    /**
     * These widgets are built by field initializers, which run before the constructor body and so
     * before initComponents.
     */
    JPanel pnlTop = new JPanel();
    public JFixedTextField txtSearchPattern = new JFixedTextField();

    JLabel lblSearchPattern = new JLabel();

    TitledBorder titledBorder = new TitledBorder(bundle.getString("Conf_Title"));

    JLabel lblSearchOptions = new JLabel();
    JLabel lblFindConf = new JLabel();
    JButton btnSearch = new JButton();
    JButton btnBrowse = new JButton();
    JComboBox cmbSearchOptions = new JComboBox();
    JPanel pnlCenter = new JPanel();
    JPanel pnlFindTop = new JPanel();
    JLabel lblSearch = new JLabel();
    JPanel pnlSearch = new JPanel();
    JLabel lblResult = new JLabel();
    JScrollPane scrResult = new JScrollPane();
    JList lstResult = new JList();
    JButton btnRemove = new JButton();
    JPanel FindContact = new JPanel();
    JPanel pnlAddToGroup = new JPanel();
    JLabel lblAddToGroup;
    JComboBox cmbAddToGroup = new JComboBox();
    DialogButtonsPanel pnlButtons;
    JPanel pnlSearchControls = new JPanel();

    /**
     * Dispatches first on the action commands ok, cancel and help, then on the source button, with
     * a wait cursor shown meanwhile. Search and Browse only queue work on Manager.worker, so the
     * cursor returns to normal before the search finishes.
     */
    public void actionPerformed(ActionEvent event) {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        java.lang.Object object = event.getSource();
        String actionCommand = event.getActionCommand();
        if (actionCommand == "ok") {
            addElementsToRoomList((String) cmbAddToGroup.getSelectedItem());
        } else if (actionCommand == "cancel") {
            close();
        } else if (object == btnSearch) {
            search();
        } else if (object == btnBrowse) {
            // Browse lists rooms with pattern "*" and type 0. It goes around search(), so neither
            // the length checks nor the searching flag apply.
            Manager.worker.addRunnable(new UserSearchThread("", "*", 0));
        } else if (actionCommand == "help") {
            HelpManager.showHelp("subscriberoom");
        } else if (object == btnRemove) {
            int[] sel = lstResult.getSelectedIndices();
            if (sel.length == 0) {
                // This early return resets the cursor itself, since it skips the reset at the end
                // of the method.
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                return;
            }

            for (int n = 0; n < sel.length; n++) {
                /**
                 * subtract n as the vector shifts with each removal
                 */
                com.sun.im.service.Conference uid = (com.sun.im.service.Conference) result.elementAt(sel[n] - n);
                result.removeElement(uid);
            }
            model.changed(result);
            lstResult.getSelectionModel().clearSelection();
        }

        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    // key interface (for list)
    public void keyPressed(KeyEvent event) {
        // Registered only on lstResult, so this sees keys pressed in the result list. Key code 127
        // is KeyEvent.VK_DELETE and removes the selected rooms.
        java.lang.Object object = event.getSource();
        int keyCode = event.getKeyCode();
        event.getModifiers();
        if (object == lstResult) {
            if (keyCode == 127) {
                selectedDelete();
            }
        }
    }

    /**
     * Key code 32 is KeyEvent.VK_SPACE; releasing Space in the result list closes the dialog
     * through close().
     */
    public void keyReleased(KeyEvent keyEvent) {
        int keyCode = keyEvent.getKeyCode();
        if (keyCode == 32)
            close();
    }

    public void keyTyped(KeyEvent keyEvent) {
    }

    /**
     * Uses the same index shift as Remove: for selected rows 0, 2 and 5, it removes positions 0, 1
     * and 3. It then clears the selection and updates the model.
     */
    private final void selectedDelete() {
        int[] rem = lstResult.getSelectedIndices();
        for (int n = 0; n < rem.length; n++) {
            result.removeElementAt(rem[n] - n);
        }
        lstResult.clearSelection();
        model.changed(result);
    }

    // Hide the dialog on the ESCAPE key
    protected JRootPane createRootPane() {
        // JDialog calls createRootPane while the superclass constructor runs, before this class's
        // fields are initialized, so this binding must not touch them. Escape only hides the
        // dialog: it leaves listeners attached, doesn't change the parent's search flags and
        // doesn't dispose.
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                AddRoomDialog.this.setVisible(false);
            }
        };
        JRootPane rootPane = new JRootPane();
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        rootPane.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
    }
}
