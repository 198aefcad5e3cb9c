package com.meltatra.im.client.swing.communicator;

import com.sun.im.service.CollaborationPrincipal;

import java.util.ArrayList;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * Collects the contacts and LDAP groups of the selected tree nodes for dragging
 */
public class DragTreeNodeVisitor extends TreeNodeVisitor {

    /**
     * Kept parallel with _nodes: both are appended together, so principal i belongs to node i.
     */
    private ArrayList _principals;

    private ArrayList _nodes;

    private JTree _tree;

    /**
     * New DragTreeNodeVisitor
     *
     * @param tree
     *            JTree whose selection is dragged
     */
    public DragTreeNodeVisitor(JTree tree) {
        _tree = tree;
        reset();
    }

    /**
     * Visits the selected nodes
     */
    public void traverse() {
        // getSelectionPaths returns null on an empty selection, so it is only called when
        // something is selected.
        if (!_tree.isSelectionEmpty()) {
            TreePath[] paths = _tree.getSelectionPaths();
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
        // Members shown under an LDAP group are skipped without notice, unlike in deletion, where
        // they cancel everything.
        if (!(node.getParent() instanceof LDAPGroupTreeNode)) {
            _principals.add(node.getPrincipal());
            _nodes.add(node);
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
        _principals.add(node.getPrincipal());
        _nodes.add(node);
    }

    /**
     * @return array of Collaboration Principals
     */
    public CollaborationPrincipal[] getCollaborationPrincipals() {
        // With an empty selection, both getters return zero-length arrays.
        return (CollaborationPrincipal[]) _principals.toArray(new CollaborationPrincipal[_principals.size()]);
    }

    /**
     * @return array of tree nodes
     */
    public BaseTreeNode[] getTreeNodes() {
        return (BaseTreeNode[]) _nodes.toArray(new BaseTreeNode[_nodes.size()]);
    }

    public void reset() {
        _principals = new ArrayList();
        _nodes = new ArrayList();
    }
}
