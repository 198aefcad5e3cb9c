/*
 * Tree node for a personal gateway, holding the PersonalGateway as its user object and showing the
 * gateway's display name. Its leaf icon comes from the user status looked up by the gateway's
 * entry id, and it dispatches visitors to the GatewayTreeNode overload.
 */
package com.meltatra.im.client.swing.communicator;

import com.meltatra.im.client.manager.UserInfo;
import com.meltatra.im.client.manager.UserStatusManager;
import com.meltatra.im.client.swing.SwingImageManager;
import com.sun.im.service.PersonalGateway;

import javax.swing.Icon;

/**
 * Tree node for a personal gateway
 */
public class GatewayTreeNode extends BaseTreeNode {

    /**
     * Constructor
     *
     * @param gtw
     *            Gateway
     */
    public GatewayTreeNode(PersonalGateway gtw) {
        setUserObject(gtw);
    }

    @Override
    public String getName() {
        return getGateway().getDisplayName();
    }

    @Override
    public Icon getLeafIcon() {
        UserInfo userInfo = UserStatusManager.getUserInfoObject(getGateway().getEntryId());
        // A gateway with no status entry yet is shown as offline.
        if (userInfo == null || userInfo.isOffLine()) {
            // offline icon
            return SwingImageManager.getIcon(2, this);
        }
        // online icon
        return SwingImageManager.getIcon(0, this);
    }

    /**
     * @param v
     *            TreeNodeVisitor
     */
    @Override
    public void accept(TreeNodeVisitor v) {
        // Double dispatch selects the visitor's GatewayTreeNode overload.
        v.visit(this);
    }

    /**
     * @return Gateway
     */
    public PersonalGateway getGateway() {
        return (PersonalGateway) getUserObject();
    }

    @Override
    public String toString() {
        return getName();
    }
}
