package com.meltatra.im.client.swing.communicator;

import com.meltatra.im.client.manager.ServerGroupManager;
import com.meltatra.im.client.swing.SwingImageManager;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.util.StringUtility;

import javax.swing.Icon;

/**
 * LDAP Group Tree Node, children are loaded on demand
 */
public class LDAPGroupTreeNode extends BaseTreeNode {

    private boolean _loaded = false;

    /**
     * Shared by all instances and loaded once, when the first node is built.
     */
    private static Icon ICON_LDAP_GROUP;

    /**
     * Constructor
     * @param principal CollaborationPrincipal
     */
    public LDAPGroupTreeNode(CollaborationPrincipal principal) {
        setUserObject(principal);
        if (ICON_LDAP_GROUP == null) {
            // LDAP group icon
            ICON_LDAP_GROUP = SwingImageManager.getIcon(9, this);
        }
    }
    
    public String getName() {
        return getPrincipal().getDisplayName();
    }

    @Override
    public Icon getOpenIcon() {
        return ICON_LDAP_GROUP;
    }

    @Override
    public Icon getClosedIcon() {
        return ICON_LDAP_GROUP;
    }

    @Override
    public boolean isLeaf() {
        // Always reported as a non-leaf, so the expand handle shows before the members are loaded.
        return false;
    }

    @Override
    public int getChildCount() {
        if (!_loaded) {
            // return 1 to let JTree think there are children despite no 
            // load has happened yet. Once load occurs we will load the items
            return 1;
        }
        return super.getChildCount();
    }

    /**
     * Load group members
     */
    public void load() {
        CollaborationPrincipal[] principals = ServerGroupManager.getCollaborationPrincipalsInGroupFromServer(getPrincipal()
                .getUID());
        // Returning here leaves the node unloaded, so a later load call fetches again.
        if (principals == null) {
            return;
        }
        BaseTreeNode[] nodes = new BaseTreeNode[principals.length];
        for (int i = 0; i < principals.length; i++) {
            nodes[i] = new ContactTreeNode(principals[i]);
        }
        StringUtility.sort(nodes);
        // Inserting the sorted nodes from last to first at index 0 keeps them in sorted order,
        // ahead of any existing children. For example, sorted A, B, C are inserted as C, then B,
        // then A, giving A, B, C.
        for (int i = principals.length - 1; i >= 0; i--) {
            insert(nodes[i], 0);
        }
        // Set only after all members have been inserted.
        _loaded = true;
    }

    public boolean isLoaded() {
        return _loaded;
    }

    /**
     * @param v TreeNodeVisitor
     */
    @Override
    public void accept(TreeNodeVisitor v) {
        v.visit(this);
    }

    /**
     * @return Collaboration Principal
     */
    public CollaborationPrincipal getPrincipal() {
        return (CollaborationPrincipal) getUserObject();
    }

    @Override
    public String toString() {
        return getPrincipal().getDisplayName();
    }

}
