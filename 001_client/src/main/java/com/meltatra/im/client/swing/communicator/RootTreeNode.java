package com.meltatra.im.client.swing.communicator;

import com.meltatra.im.client.manager.BuddyListManager;
import com.sun.im.service.PersonalGateway;

import javax.swing.JTree;

/**
 * Hidden root of the contact tree: one ContactFolderTreeNode per contact group, then a
 * ServicesFolderTreeNode when the user has gateways.
 */
public class RootTreeNode extends BaseTreeNode {

    /**
     * The tree this node is the root of.
     */
    private JTree _tree;

    /**
     * Constructor. The children are loaded at once from BuddyListManager.
     *
     * @param tree
     *            JTree showing this root
     */
    public RootTreeNode(JTree tree) {
        _tree = tree;
        reload();
    }

    /**
     * Rebuilds every folder. The caller tells the tree model that the structure changed.
     */
    @Override
    public void reload() {
        removeAllChildren();
        // the groups come sorted by name
        String[] groups = BuddyListManager.getBuddyListGroups();
        // Each folder is filled before it is added, so it is complete when it joins the tree.
        for (int i = 0; i < groups.length; i++) {
            ContactFolderTreeNode node = new ContactFolderTreeNode(groups[i]);
            node.reload();
            add(node);
        }
        PersonalGateway[] gateways = BuddyListManager.getGateways();
        // The services folder appears only when there is at least one gateway, and always after
        // every contact folder.
        if (gateways != null && gateways.length > 0) {
            ServicesFolderTreeNode services = new ServicesFolderTreeNode();
            services.reload();
            add(services);
        }
    }
}
