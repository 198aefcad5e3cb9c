/*
 * Builds a user picker whose two lists are views over the candidates and selectedUsers vectors,
 * wrapped by iIMListModel instances in initComponents. The Add and Remove buttons, double clicks
 * and Search all change selectedUsers through addUsers or removeUsers, and each change is followed
 * by selModel.changed so the right-hand list redraws. OK, Cancel and the window close all end in
 * close, which records the button, puts origUsers back unless OK, detaches every listener and
 * disposes. The caller then reads getClickedButton and getUserSelectionList.
 */
package com.meltatra.im.client.swing.dialogs;

import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.manager.ServerGroupManager;
import com.meltatra.im.client.manager.UserCache;
import com.meltatra.im.client.swing.models.iIMListModel;
import com.meltatra.im.client.swing.models.iIMListRenderer;
import com.meltatra.im.client.util.AutoOrientationJDialog;
import com.meltatra.im.client.util.DialogButtonsPanel;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.SwingUtils;
import com.sun.im.service.CollaborationGroup;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.util.StringUtility;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Dialog for choosing users: the given candidates (the user's contacts) on one side, the
 * selection on the other, and a search (UserSearch) for anyone else. Cancel, or closing the
 * window, gives back the selection it started with.
 */
public class InviteUsers extends AutoOrientationJDialog implements ActionListener {

    /**
     * Shared by all instances; supplies the title, labels and button texts looked up in
     * initComponents.
     */
    static SafeResourceBundle userSearchBundle = new SafeResourceBundle("com.meltatra.im.client.swing.dialogs.dialogs");

    /** cancel button pressed */
    public static final int BTN_CANCEL = UserSearch.BTN_CANCEL;
    /** Ok button pressed */
    public static final int BTN_OK = UserSearch.BTN_OK;

    private Frame _parent;
    private boolean _expandGroups;
    /**
     * The starting selection; close copies it back into selectedUsers on anything but OK.
     */
    private Vector origUsers;
    /**
     * Working selection read by getUserSelectionList; it holds only CollaborationPrincipal
     * objects, which that method's array copy relies on.
     */
    private Vector selectedUsers;
    /**
     * Filled once in the constructor and not changed afterwards; adding a user does not remove it
     * from this list.
     */
    private Vector candidates;
    private iIMListModel candModel;
    private iIMListModel selModel;
    /**
     * Stays -1 until close sets BTN_OK or BTN_CANCEL.
     */
    private int clickedButton = -1;

    /**
     * @param parent the frame the dialog belongs to
     * @param selected the users selected at the start (CollaborationPrincipal)
     * @param candidates the users offered for selection: CollaborationPrincipal, or user ids
     * @param expandGroups whether an added group is replaced by its members
     */
    public InviteUsers(Frame parent, Vector selected, Vector candidates, boolean expandGroups) {
        super(parent);
        _parent = parent;
        _expandGroups = expandGroups;

        origUsers = new Vector();
        // Only CollaborationPrincipal entries are kept; a String id in selected is dropped, not
        // resolved as the candidates' ids are.
        if (selected != null) {
            for (int i = 0; i < selected.size(); i++) {
                if (selected.elementAt(i) instanceof CollaborationPrincipal) {
                    origUsers.addElement(selected.elementAt(i));
                }
            }
        }
        // A separate copy, so edits to the selection leave origUsers intact for Cancel.
        selectedUsers = new Vector(origUsers);

        this.candidates = new Vector();
        if (candidates != null) {
            for (int i = 0; i < candidates.size(); i++) {
                Object o = candidates.elementAt(i);
                // String ids are resolved through UserCache; anything that is not then a
                // CollaborationPrincipal, null included, fails the check below and is skipped.
                if (o instanceof String) {
                    o = UserCache.getPrincipal((String)o);
                }
                // contains uses equals, so a principal given twice, or given both as an object and
                // by id, is listed once if the two compare equal.
                if (o instanceof CollaborationPrincipal && !this.candidates.contains(o)) {
                    this.candidates.addElement(o);
                }
            }
        }
        // Sorted before initComponents wraps the vector in a model, so the list shows this order
        // from the start.
        StringUtility.sort(this.candidates);

        // Must run after the vectors above exist, because the list models are built over them.
        initComponents();
    }

    private void initComponents() {
        setTitle(userSearchBundle.getString("US_title"));
        getContentPane().setLayout(new GridBagLayout());

        // Each renderer is given the model of its own list.
        lstCandidates.setModel(candModel = new iIMListModel(lstCandidates, candidates));
        lstCandidates.setCellRenderer(new iIMListRenderer(candModel));
        lstSelected.setModel(selModel = new iIMListModel(lstSelected, selectedUsers));
        lstSelected.setCellRenderer(new iIMListRenderer(selModel));

        JLabel lblCandidates = SwingUtils.makeLabelItem(userSearchBundle, "InviteUsers_contacts", "InviteUsers_contacts_M", lstCandidates);
        JLabel lblSelected = SwingUtils.makeLabelItem(userSearchBundle, "US_select", null, lstSelected);

        JScrollPane scrCandidates = new JScrollPane(lstCandidates);
        scrCandidates.setPreferredSize(new Dimension(200, 250));
        JScrollPane scrSelected = new JScrollPane(lstSelected);
        scrSelected.setPreferredSize(new Dimension(200, 250));

        SwingUtils.setupButton(btnAdd, userSearchBundle, "US_add", "US_add_M", null, null);
        SwingUtils.setupButton(btnRemove, userSearchBundle, "US_remove", "US_remove_M", null, null);
        SwingUtils.setupButton(btnSearch, userSearchBundle, "InviteUsers_search", "InviteUsers_search_M", null, null);

        JPanel pnlMove = new JPanel(new GridBagLayout());
        pnlMove.add(btnAdd, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 0), 0, 0));
        pnlMove.add(btnRemove, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 0), 0, 0));
        // The larger top inset sets Search apart from the Add and Remove pair above it.
        pnlMove.add(btnSearch, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(17, 0, 2, 0), 0, 0));

        getContentPane().add(lblCandidates, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 12, 2, 5), 0, 0));
        getContentPane().add(lblSelected, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 5, 2, 12), 0, 0));
        // Both scroll panes have weight 1.0, so they share any extra space while the button column
        // keeps its size.
        getContentPane().add(scrCandidates, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 12, 0, 5), 0, 0));
        getContentPane().add(pnlMove, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        getContentPane().add(scrSelected, new GridBagConstraints(2, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 12), 0, 0));

        // Its OK, Cancel and Help commands reach actionPerformed and are told apart there by
        // action command.
        pnlButtons = new DialogButtonsPanel(this);
        getContentPane().add(pnlButtons, new GridBagConstraints(0, 2, 3, 1, 1.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(17, 12, 12, 12), 0, 0));

        btnAdd.addActionListener(this);
        btnRemove.addActionListener(this);
        btnSearch.addActionListener(this);
        // One listener serves both lists; SymMouse tells them apart by event source.
        lstCandidates.addMouseListener(aSymMouse);
        lstSelected.addMouseListener(aSymMouse);
        addWindowListener(aSymWindow);
        // pack comes first so the size is known when the dialog is centred on its parent.
        pack();
        setLocationRelativeTo(_parent);
    }

    /**
     * The selected users; the ones the dialog started with after Cancel. Never null.
     */
    public CollaborationPrincipal[] getUserSelectionList() {
        // An empty selection gives a zero-length array.
        CollaborationPrincipal[] ret = new CollaborationPrincipal[selectedUsers.size()];
        selectedUsers.copyInto(ret);
        return ret;
    }

    /**
     * BTN_OK, BTN_CANCEL, or -1 while the dialog is open.
     */
    public int getClickedButton() {
        return clickedButton;
    }

    /**
     * Adds the users, groups expanded to their members if so asked, leaving out those already
     * selected.
     */
    private void addUsers(Object[] users) {
        // A null array adds nothing, but selModel.changed still runs.
        for (int n = 0; users != null && n < users.length; n++) {
            // Every element must be a CollaborationPrincipal, or this cast throws
            // ClassCastException.
            CollaborationPrincipal p = (CollaborationPrincipal)users[n];
            // With expansion on, the group itself is never added; its members are fetched from the
            // server and passed back through addUsers, so nested groups expand in turn.
            if (_expandGroups && p instanceof CollaborationGroup) {
                addUsers(ServerGroupManager.getCollaborationPrincipalsInGroupFromServer(p.getUID()));
            } else if (!isSelected(p.getUID())) {
                selectedUsers.addElement(p);
            }
        }
        // Runs once per call, including each recursive call for a group.
        selModel.changed(selectedUsers);
    }

    private boolean isSelected(String uid) {
        for (int i = 0; i < selectedUsers.size(); i++) {
            // UIDs are compared ignoring case, so "Bob@host" and "bob@host" count as one user.
            if (((CollaborationPrincipal)selectedUsers.elementAt(i)).getUID().equalsIgnoreCase(uid)) {
                return true;
            }
        }
        return false;
    }

    private void removeUsers() {
        // removeElement matches by equals and drops only the first equal entry for each chosen
        // value.
        Object[] sel = lstSelected.getSelectedValues();
        for (int n = 0; n < sel.length; n++) {
            selectedUsers.removeElement(sel[n]);
        }
        // Cleared so no stale indices point past the shortened list.
        lstSelected.clearSelection();
        selModel.changed(selectedUsers);
    }

    private void search() {
        // The search starts with nothing selected; its result goes through addUsers, so groups are
        // expanded and users already chosen are skipped.
        UserSearch us = new UserSearch(_parent, new CollaborationPrincipal[0], true, _expandGroups);
        us.setModal(true);
        // The dialog is modal, so setVisible blocks until it closes; only then is getClickedButton
        // read.
        us.setVisible(true);
        if (us.getClickedButton() == UserSearch.BTN_OK) {
            addUsers(us.getUserSelectionList());
        }
    }

    private void close(int button) {
        clickedButton = button;
        // Any button other than BTN_OK throws away the edits by restoring a copy of origUsers.
        if (button != BTN_OK) {
            selectedUsers = new Vector(origUsers);
        }
        setVisible(false);
        // The same listener instances that initComponents added are removed before dispose.
        btnAdd.removeActionListener(this);
        btnRemove.removeActionListener(this);
        btnSearch.removeActionListener(this);
        lstCandidates.removeMouseListener(aSymMouse);
        lstSelected.removeMouseListener(aSymMouse);
        removeWindowListener(aSymWindow);
        dispose();
    }

    public void actionPerformed(ActionEvent event) {
        Object object = event.getSource();
        String command = event.getActionCommand();

        // Commands from the buttons panel are checked before the event source, so those buttons
        // never reach the btnAdd, btnRemove or btnSearch branches.
        if (DialogButtonsPanel.ID_OK_ACTION_COMMAND.equals(command)) {
            close(BTN_OK);
        } else if (DialogButtonsPanel.ID_CANCEL_ACTION_COMMAND.equals(command)) {
            close(BTN_CANCEL);
        } else if (DialogButtonsPanel.ID_HELP_ACTION_COMMAND.equals(command)) {
            HelpManager.showHelp("selectcontacts");
        } else if (object == btnAdd) {
            addUsers(lstCandidates.getSelectedValues());
            // The Add button clears the candidate selection, but a double click (SymMouse) leaves
            // it in place.
            lstCandidates.clearSelection();
        } else if (object == btnRemove) {
            removeUsers();
        } else if (object == btnSearch) {
            search();
        }
    }

    /**
     * A double click adds a candidate or removes a selected user.
     */
    final class SymMouse extends MouseAdapter {
        public void mouseClicked(MouseEvent e) {
            // A single click only changes the list selection; two or more clicks act on the
            // selected rows.
            if (e.getClickCount() < 2) {
                return;
            }
            if (e.getSource() == lstCandidates) {
                addUsers(lstCandidates.getSelectedValues());
            } else if (e.getSource() == lstSelected) {
                removeUsers();
            }
        }
    }

    final class SymWindow extends WindowAdapter {
        public void windowClosing(WindowEvent e) {
            // Closing the window takes the Cancel path and restores the starting selection.
            close(BTN_CANCEL);
        }
    }

    /**
     * These initializers run after super(parent) returns and before the rest of the constructor,
     * so the components exist when initComponents uses them.
     */
    JList lstCandidates = new JList();
    JList lstSelected = new JList();
    JButton btnAdd = new JButton();
    JButton btnRemove = new JButton();
    JButton btnSearch = new JButton();
    DialogButtonsPanel pnlButtons;
    /**
     * Kept as fields so close can remove exactly the listeners that were added.
     */
    private SymMouse aSymMouse = new SymMouse();
    private SymWindow aSymWindow = new SymWindow();
}
