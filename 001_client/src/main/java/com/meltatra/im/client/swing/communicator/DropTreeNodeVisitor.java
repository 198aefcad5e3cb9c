package com.meltatra.im.client.swing.communicator;

import java.util.ArrayList;

import javax.swing.JTree;

/**
 * Drops into tree nodes.
 */
public class DropTreeNodeVisitor extends TreeNodeVisitor {

    /**
     * Rebuilt on every getDropableNodes call.
     */
    private ArrayList _dropableNodes;

    private JTree _tree;

    /**
     * New DropTreeNodeVisitor
     *
     * @param tree
     *            JTree
     */
    public DropTreeNodeVisitor(JTree tree) {
        _tree = tree;
    }

    /**
     * Visit Contact Folder Tree Node
     *
     * @param node
     *            Contact Folder Tree Node
     */
    @Override
    public void visit(ContactFolderTreeNode node) {
        // The dragged nodes are read from the tree's current selection, not from any drag data.
        DragTreeNodeVisitor v = new DragTreeNodeVisitor(_tree);
        v.traverse(); // selection
        BaseTreeNode[] nodes = v.getTreeNodes();
        for (int j = 0; j < nodes.length; j++) {
            // Only contacts and LDAP groups are accepted, and only those whose user object is not
            // already in the target folder.
            if ((nodes[j] instanceof ContactTreeNode || nodes[j] instanceof LDAPGroupTreeNode)
                    && !_isInFolder(nodes[j].getUserObject(), node)) {
                _dropableNodes.add(nodes[j]);
            }
        }
    }

    /**
     * Checks direct children only, comparing user objects with equals.
     */
    private boolean _isInFolder(Object userObject, ContactFolderTreeNode node) {
        int count = node.getChildCount();
        BaseTreeNode child;
        for (int i = 0; i < count; i++) {
            child = (BaseTreeNode) node.getChildAt(i);
            if (child.getUserObject().equals(userObject)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param node
     *            BaseTreeNode
     * @return BaseTreeNode[] of dropable tree nodes in Contact Folder Tree Node
     */
    public BaseTreeNode[] getDropableNodes(BaseTreeNode node) {
        _dropableNodes = new ArrayList();
        // Only the folder visit adds entries, so any other kind of target gives an empty array.
        node.accept(this);
        return (BaseTreeNode[]) _dropableNodes.toArray(new BaseTreeNode[_dropableNodes.size()]);
    }
}
