package com.meltatra.im.client.swing.communicator;

import com.meltatra.im.client.manager.ServerGroupManager;
import com.sun.im.service.CollaborationPrincipal;

import java.util.ArrayList;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * Collects the users implicitly selected in the tree, to chat with, alert or poll them: the
 * selected contacts plus every contact in a selected folder. Each user is collected once.
 */
public class ChatTreeNodeVisitor extends TreeNodeVisitor {

    /**
     * Users in the order they were first reached. _add keeps this free of duplicates with a linear
     * search on each add.
     */
    private ArrayList _principals;

    private JTree _tree;

    /**
     * Set for each traverse: true expands LDAP groups into their members, false keeps the group
     * itself.
     */
    private boolean _expandGroups;

    /**
     * New ChatTreeNodeVisitor
     *
     * @param tree
     *            JTree whose selection is used
     */
    public ChatTreeNodeVisitor(JTree tree) {
        _tree = tree;
        // Results build up over several traverse calls until reset is called again.
        reset();
    }

    /**
     * Visits the selected nodes
     *
     * @param expandGroups
     *            true to replace LDAP groups by their members
     */
    public void traverse(boolean expandGroups) {
        _expandGroups = expandGroups;
        // getSelectionPaths returns null on an empty selection.
        if (!_tree.isSelectionEmpty()) {
            TreePath[] paths = _tree.getSelectionPaths();
            // A contact selected directly and also inside a selected folder is visited twice; _add
            // keeps a single copy.
            for (int i = 0; i < paths.length; i++) {
                ((BaseTreeNode) paths[i].getLastPathComponent()).accept(this);
            }
        }
    }

    /**
     * Visit ContactTreeNode
     *
     * @param node
     *            ContactTreeNode
     */
    @Override
    public void visit(ContactTreeNode node) {
        _add(node.getPrincipal());
    }

    /**
     * Visit ContactFolderTreeNode: all the contacts and LDAP groups shown in the folder
     *
     * @param node
     *            ContactFolderTreeNode
     */
    @Override
    public void visit(ContactFolderTreeNode node) {
        int count = node.getChildCount();
        for (int i = 0; i < count; i++) {
            ((BaseTreeNode) node.getChildAt(i)).accept(this);
        }
    }

    /**
     * Visit LDAPGroupTreeNode
     *
     * @param node
     *            LDAPGroupTreeNode
     */
    @Override
    public void visit(LDAPGroupTreeNode node) {
        if (!_expandGroups) {
            _add(node.getPrincipal());
            return;
        }
        // The members are fetched from the server whether or not the node was expanded.
        CollaborationPrincipal[] members = ServerGroupManager.getCollaborationPrincipalsInGroupFromServer(node.getPrincipal()
                .getUID());
        // A null answer adds no one, and the group itself is not added in its place.
        if (members != null) {
            for (int i = 0; i < members.length; i++) {
                _add(members[i]);
            }
        }
    }

    private void _add(CollaborationPrincipal principal) {
        // Null principals are dropped. Duplicates are found through contains, which uses the
        // principal's equals.
        if (principal != null && !_principals.contains(principal)) {
            _principals.add(principal);
        }
    }

    /**
     * @return array of Collaboration Principals, empty when nothing is selected
     */
    public CollaborationPrincipal[] getCollaborationPrincipals() {
        // The list is not cleared here, so calling this again without reset gives the same users
        // plus any added since.
        return (CollaborationPrincipal[]) _principals.toArray(new CollaborationPrincipal[_principals.size()]);
    }

    public void reset() {
        _principals = new ArrayList();
    }
}
