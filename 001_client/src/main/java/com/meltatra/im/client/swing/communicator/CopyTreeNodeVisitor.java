package com.meltatra.im.client.swing.communicator;

import com.meltatra.im.client.manager.BuddyListManager;
import com.sun.im.service.CollaborationPrincipal;

/**
 * Copies tree nodes into a folder of the tree; the nodes also stay where they are.
 */
public class CopyTreeNodeVisitor extends TreeNodeVisitor {

    private BaseTreeNode _target;

    private BaseTreeNode[] _nodes;

    /**
     * New CopyTreeNodeVisitor
     */
    public CopyTreeNodeVisitor(final BaseTreeNode target, final BaseTreeNode[] nodes) {
        // The array is kept as given, not copied, so changes made to it before copy are seen.
        _target = target;
        _nodes = nodes;
    }

    /**
     * Copy
     */
    public void copy() {
        // Only a folder target does anything, since this visitor handles only
        // ContactFolderTreeNode.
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
        // Nodes other than contacts and LDAP groups are skipped.
        for (int i = 0; i < _nodes.length; i++) {
            principal = null;
            if (_nodes[i] instanceof ContactTreeNode) {
                principal = ((ContactTreeNode) _nodes[i]).getPrincipal();
            } else if (_nodes[i] instanceof LDAPGroupTreeNode) {
                // An LDAP group is copied as one element, not as its members.
                principal = ((LDAPGroupTreeNode) _nodes[i]).getPrincipal();
            }
            if (principal != null) {
                // The copy goes through BuddyListManager by folder name, and the tree itself is
                // not changed here.
                BuddyListManager.copyBuddyListElement(principal, node.getName());
            }
        }
    }
}
