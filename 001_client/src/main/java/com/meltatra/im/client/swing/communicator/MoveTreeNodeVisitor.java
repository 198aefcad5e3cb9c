/*
 * Moves contacts and LDAP groups into a target folder using double dispatch. move() makes the
 * target accept this visitor, and the work happens in visit(ContactFolderTreeNode). For each node
 * the principal is taken and moveBuddyListElement is called with the old and new folder names. The
 * visitor never edits the tree nodes itself; it only calls BuddyListManager.
 */
package com.meltatra.im.client.swing.communicator;

import com.meltatra.im.client.manager.BuddyListManager;
import com.sun.im.service.CollaborationPrincipal;

/**
 * Moves tree nodes within a tree.
 */
public class MoveTreeNodeVisitor extends TreeNodeVisitor {

    private BaseTreeNode _target;

    private BaseTreeNode[] _nodes;

    /**
     * New MoveTreeNodeVisitor
     */
    public MoveTreeNodeVisitor(final BaseTreeNode target, final BaseTreeNode[] nodes) {
        _target = target;
        _nodes = nodes;
    }

    /**
     * Move
     */
    public void move() {
        _target.accept(this);
    }

    /**
     * Visit Contact Folder Tree Node
     *
     * @param node
     *            Contact Folder Tree Node
     */
    @Override
    public void visit(final ContactFolderTreeNode node) {
        CollaborationPrincipal principal;
        for (int i = 0; i < _nodes.length; i++) {
            // Cleared on each pass so that a node of another type is skipped instead of reusing
            // the previous node's principal.
            principal = null;
            if (_nodes[i] instanceof ContactTreeNode) {
                principal = ((ContactTreeNode) _nodes[i]).getPrincipal();
            } else if (_nodes[i] instanceof LDAPGroupTreeNode) {
                principal = ((LDAPGroupTreeNode) _nodes[i]).getPrincipal();
            }
            if (principal != null) {
                BaseTreeNode parent = (BaseTreeNode) _nodes[i].getParent();
                // A contact shown inside an LDAP group has an LDAPGroupTreeNode parent, so it is
                // not moved.
                if (parent instanceof ContactFolderTreeNode) {
                    BuddyListManager.moveBuddyListElement(principal, parent.getName(), node.getName());
                }
            }
        }
    }
}
