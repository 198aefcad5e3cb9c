package com.meltatra.im.client.swing.communicator;

import com.meltatra.im.client.manager.BuddyListManager;
import com.meltatra.im.client.swing.SwingImageManager;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.service.PersonalGateway;

import javax.swing.Icon;

/**
 * Folder holding one GatewayTreeNode per gateway (external service) of the user.
 */
public class ServicesFolderTreeNode extends BaseTreeNode {

    private static SafeResourceBundle bundle = new SafeResourceBundle("com.meltatra.im.client.swing.communicator.communicator");

    /**
     * Constructor. The node starts empty; reload fills it.
     */
    public ServicesFolderTreeNode() {
        // The folder label is kept as the user object, and getName and toString read it back from
        // there.
        setUserObject(bundle.getString("ServicesFolderTreeNode_name"));
    }

    @Override
    public String getName() {
        return (String) getUserObject();
    }

    @Override
    public Icon getOpenIcon() {
        return SwingImageManager.getIcon(SwingImageManager.USER_ICON_FOLDER_EXP, this);
    }

    @Override
    public Icon getClosedIcon() {
        return SwingImageManager.getIcon(SwingImageManager.USER_ICON_FOLDER_COL, this);
    }

    @Override
    public Icon getLeafIcon() {
        // An empty folder is drawn as a closed folder rather than with a leaf icon.
        return getClosedIcon();
    }

    /**
     * Rebuilds the children from the gateways BuddyListManager has loaded (null before any load).
     */
    @Override
    public void reload() {
        // Cleared first so a second reload never doubles the gateways. Before any load there are
        // no gateways, and the folder stays empty.
        removeAllChildren();
        PersonalGateway[] gateways = BuddyListManager.getGateways();
        if (gateways == null) {
            return;
        }
        for (int i = 0; i < gateways.length; i++) {
            add(new GatewayTreeNode(gateways[i]));
        }
    }

    @Override
    public String toString() {
        return getName();
    }
}
