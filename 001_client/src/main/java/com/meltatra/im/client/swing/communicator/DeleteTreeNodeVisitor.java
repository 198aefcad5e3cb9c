/*
 * Deletes the buddy list entries selected in a JTree in two phases. First each selected node
 * accepts this visitor, which sorts it into folders, contacts or LDAP groups; a contact inside an
 * LDAP group marks the whole selection as not deletable. Then each collected item is confirmed one
 * by one in a dialog and removed through BuddyListManager. The lists and flag build up across
 * calls, so reset must run before a new deletion.
 */
package com.meltatra.im.client.swing.communicator;

import com.meltatra.im.client.manager.BuddyListManager;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.util.StringUtility;

import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * Deletes selected tree nodes and their children
 */
public class DeleteTreeNodeVisitor extends TreeNodeVisitor {

    private JTree _tree;

    /**
     * Set by visit for a contact whose parent is an LDAP group, and stays true until reset.
     */
    private boolean _notDeletable;

    private ArrayList _folders;

    private ArrayList _contacts;

    private ArrayList _LDAPGroups;

    private static SafeResourceBundle bundle = new SafeResourceBundle("com.meltatra.im.client.swing.communicator.communicator");

    /**
     * Constructor
     *
     * @param tree
     */
    public DeleteTreeNodeVisitor(JTree tree) {
        _tree = tree;
        // Creates the collections that the visit methods fill.
        reset();
    }

    /**
     * Delete
     *
     * @param jcompDialogParent
     *            Parent JComponent
     */
    public void deleteSelectedItems(JComponent jcompDialogParent) {
        if (_tree.isSelectionEmpty()) {
            return;
        }
        TreePath[] paths = _tree.getSelectionPaths();
        TreePath path;
        for (int i = 0; i < paths.length; i++) {
            path = paths[i];
            BaseTreeNode node = (BaseTreeNode) path.getLastPathComponent();
            node.accept(this);
            // Returns before any dialog, so nothing at all is deleted when one node in the
            // selection can't be.
            if (_notDeletable) {
                // one of the nodes is not deletable so cancel everything
                return;
            }
        }
        // Deleting every group is refused: with 3 groups, selecting 3 folders shows the message
        // and deletes nothing, while selecting 2 goes on to the confirmations.
        if (_folders.size() >= BuddyListManager.getBuddyListGroups().length) { // prohibit removing all the buddy list groups
            JOptionPane.showMessageDialog(jcompDialogParent, bundle.getString("BuddyListPanel_You_need_at_least_one_group"));
            return;
        }
        // Each folder gets its own confirmation; answering No skips only that folder.
        for (int i = 0; i < _folders.size(); i++) {
            BaseTreeNode node = (BaseTreeNode) _folders.get(i);
            String msg = StringUtility.substitute(bundle.getString("BuddyListPanel_Confirm_BuddyListGroup_deletion"), "__MACRO__",
                    node.getName());
            String title = bundle.getString("Confirm_Delete");
            int option = JOptionPane.showConfirmDialog(jcompDialogParent, msg, title, JOptionPane.YES_NO_OPTION);
            if (option == JOptionPane.YES_OPTION) {
                BuddyListManager.removeBuddyListGroup(node.getName());
            }
        }
        for (int i = 0; i < _contacts.size(); i++) {
            ContactTreeNode node = (ContactTreeNode) _contacts.get(i);
            CollaborationPrincipal principal = node.getPrincipal();
            String msg = StringUtility.substitute(bundle.getString("delete_user_list_message"), "__MACRO__", principal.getDisplayName());
            String title = bundle.getString("Confirm_Delete");
            int option = JOptionPane.showConfirmDialog(jcompDialogParent, msg, title, JOptionPane.YES_NO_OPTION);
            if (option == JOptionPane.YES_OPTION) {
                // Removal is by UID from the parent folder's group only, so the same user in
                // another folder stays there.
                BuddyListManager.removeBuddyListGroupMember(principal.getUID(), ((ContactFolderTreeNode) node.getParent()).getName());
            }
        }
        for (int i = 0; i < _LDAPGroups.size(); i++) {
            BaseTreeNode node = (BaseTreeNode) _LDAPGroups.get(i);
            String msg = StringUtility.substitute(bundle.getString("delete_user_list_message"), "__MACRO__", node.getName());
            String title = bundle.getString("Confirm_Delete");
            int option = JOptionPane.showConfirmDialog(jcompDialogParent, msg, title, JOptionPane.YES_NO_OPTION);
            if (option == JOptionPane.YES_OPTION) {
                // An LDAP group is removed as a member of its parent folder, using the group
                // principal's UID, through the same call as a contact.
                BuddyListManager.removeBuddyListGroupMember(((LDAPGroupTreeNode) node).getPrincipal().getUID(),
                        ((ContactFolderTreeNode) node.getParent()).getName());
            }
        }
    }

    /**
     * Visit Contact Tree Node
     *
     * @param node
     *            Contact Tree Node
     */
    @Override
    public void visit(ContactTreeNode node) {
        // Members shown inside an LDAP group are not entries of the user's own folders, so
        // selecting one blocks the deletion.
        if (node.getParent() instanceof LDAPGroupTreeNode) {
            _notDeletable = true;
        } else {
            _contacts.add(node);
        }
    }

    /**
     * Visit Contact Folder Tree Node
     *
     * @param node
     *            Contact Folder Tree Node
     */
    @Override
    public void visit(ContactFolderTreeNode node) {
        _folders.add(node);
    }

    /**
     * Visit LDAP Group Tree Node
     *
     * @param node
     *            LDAP Group Tree Node
     */
    @Override
    public void visit(LDAPGroupTreeNode node) {
        _LDAPGroups.add(node);
    }

    /**
     * Clears the collected nodes and the not-deletable flag; deleteSelectedItems does not do this
     * itself.
     */
    public void reset() {
        _folders = new ArrayList();
        _contacts = new ArrayList();
        _LDAPGroups = new ArrayList();
        _notDeletable = false;
    }
}
