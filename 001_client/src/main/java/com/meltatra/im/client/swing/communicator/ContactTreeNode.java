package com.meltatra.im.client.swing.communicator;

import com.meltatra.im.client.manager.UserInfo;
import com.meltatra.im.client.manager.UserStatusManager;
import com.meltatra.im.client.swing.SwingImageManager;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.util.StringUtility;

import javax.swing.Icon;

/**
 * Tree node for a contact (a user from the server)
 */
public class ContactTreeNode extends BaseTreeNode {

    private static SafeResourceBundle bundle = new SafeResourceBundle("com.meltatra.im.client.swing.communicator.communicator");

    /**
     * Constructor
     *
     * @param principal
     *            Collaboration Principal
     */
    public ContactTreeNode(CollaborationPrincipal principal) {
        // The user object is the principal itself; getPrincipal casts it back.
        setUserObject(principal);
    }

    /**
     * @return display name, or the UID when the contact has none
     */
    @Override
    public String getName() {
        // toString returns this name and StringUtility.sort orders by toString, so a contact with
        // no display name is sorted by its UID.
        String name = getPrincipal().getDisplayName();
        if (name == null || name.length() == 0) {
            return getPrincipal().getUID();
        }
        return name;
    }

    /**
     * The tooltip is built once per status change: UserInfo drops the stored one on every update.
     */
    @Override
    public String getToolTip() {
        String uid = getPrincipal().getUID();
        UserInfo userInfo = UserStatusManager.getUserInfoObject(uid);
        // With no UserInfo there is nowhere to keep the tip, so it is built again on every call
        // with the unknown message.
        if (userInfo == null) {
            return _toolTip(uid, UserStatusManager.UNKNOWN_MSG);
        }
        String tip = userInfo.getTooltip();
        // Null means no tip has been built since the last status update.
        if (tip == null) {
            tip = _toolTip(uid, userInfo.curMsg);
            userInfo.setTooltip(tip);
        }
        return tip;
    }

    private String _toolTip(String uid, String status) {
        // Each placeholder is replaced in turn. For example, a template "__MACRO__ (__MACRO1__):
        // __MACRO2__" gives "Name (uid): Away".
        String tip = StringUtility.substitute(bundle.getString("ContactTreeNode_toolTip"), "__MACRO__", getName());
        tip = StringUtility.substitute(tip, "__MACRO1__", uid);
        return StringUtility.substitute(tip, "__MACRO2__", status);
    }

    @Override
    public Icon getLeafIcon() {
        // A contact whose status is not known yet is shown as offline.
        UserInfo userInfo = UserStatusManager.getUserInfoObject(getPrincipal().getUID());
        if (userInfo == null) {
            return SwingImageManager.getIcon(SwingImageManager.STATUS_ICON_OFFLINE, this);
        }
        String status = userInfo.getCurrentStatus();
        // Status strings are matched exactly and case-sensitively; OPEN and CHAT share the online
        // icon.
        if ("OPEN".equals(status) || "CHAT".equals(status)) {
            return SwingImageManager.getIcon(SwingImageManager.STATUS_ICON_ONLINE, this);
        } else if ("AWAY".equals(status)) {
            return SwingImageManager.getIcon(SwingImageManager.STATUS_ICON_AWAY, this);
        } else if ("IDLE".equals(status)) {
            return SwingImageManager.getIcon(SwingImageManager.STATUS_ICON_IDLE, this);
        } else if ("BUSY".equals(status)) {
            return SwingImageManager.getIcon(SwingImageManager.STATUS_ICON_BUSY, this);
        } else if ("PENDING".equals(status)) {
            return SwingImageManager.getIcon(SwingImageManager.STATUS_ICON_PENDING, this);
        } else if ("FORWARDED".equals(status)) {
            return SwingImageManager.getIcon(SwingImageManager.STATUS_ICON_OFFLINE_FWD, this);
        }
        // CLOSED, Invisible and anything else
        return SwingImageManager.getIcon(SwingImageManager.STATUS_ICON_OFFLINE, this);
    }

    /**
     * @param v
     *            TreeNodeVisitor
     */
    @Override
    public void accept(TreeNodeVisitor v) {
        v.visit(this);
    }

    /**
     * @return Collaboration Principal
     */
    public CollaborationPrincipal getPrincipal() {
        // The cast fails if the user object was ever set to anything other than a principal.
        return (CollaborationPrincipal) getUserObject();
    }

    @Override
    public String toString() {
        // StringUtility.sort orders nodes by toString.
        return getName();
    }
}
