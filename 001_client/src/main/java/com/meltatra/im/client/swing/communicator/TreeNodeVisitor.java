package com.meltatra.im.client.swing.communicator;

/**
 * Visitor over the contact tree nodes. Each node calls the visit method for its own type from
 * accept; every visit does nothing here, so a subclass overrides only the node types it handles.
 */
public abstract class TreeNodeVisitor {

    /**
     * Visit a node with no visit method of its own
     *
     * @param node
     *            Base Tree Node
     */
    public void visit(BaseTreeNode node) {
    }

    /**
     * Visit Contact Tree Node
     *
     * @param node
     *            Contact Tree Node
     */
    public void visit(ContactTreeNode node) {
    }

    /**
     * Visit Contact Folder Tree Node
     *
     * @param node
     *            Contact Folder Tree Node
     */
    public void visit(ContactFolderTreeNode node) {
    }

    /**
     * Visit LDAP Group Tree Node
     *
     * @param node
     *            LDAP Group Tree Node
     */
    public void visit(LDAPGroupTreeNode node) {
    }

    /**
     * Visit Gateway Tree Node
     *
     * @param node
     *            Gateway Tree Node
     */
    public void visit(GatewayTreeNode node) {
    }
}
