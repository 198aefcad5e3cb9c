package com.meltatra.im.client.swing.communicator;

import com.meltatra.im.client.manager.BuddyListManager;
import com.meltatra.im.client.swing.SwingImageManager;
import com.sun.im.service.CollaborationGroup;
import com.sun.im.service.CollaborationPrincipal;

import javax.swing.Icon;

/**
 * Tree node for a contact group (a folder of the user's contact list). Its children are the
 * contacts and LDAP groups of that folder.
 */
public class ContactFolderTreeNode extends BaseTreeNode {

    /**
     * Constructor. The node starts empty; reload fills it.
     *
     * @param group
     *            contact group name
     */
    public ContactFolderTreeNode(String group) {
        // getName and toString cast the user object to String, so it must stay the group name.
        setUserObject(group);
    }

    /**
     * @return the contact group name, which is also its id in BuddyListManager
     */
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
        // An empty folder is a leaf for JTree but still shows as a folder.
        return getClosedIcon();
    }

    /**
     * Rebuilds the children from the group's members. BuddyListManager gives them already sorted
     * by status and without the offline or pending contacts the user chose not to show; it gives
     * null for an empty or unknown group.
     */
    @Override
    public void reload() {
        // The children are dropped first, so an empty or unknown group leaves the folder empty,
        // not holding stale entries.
        removeAllChildren();
        CollaborationPrincipal[] elements = BuddyListManager.getBuddyListGroupElements(getName());
        if (elements == null) {
            return;
        }
        for (int i = 0; i < elements.length; i++) {
            // The group test comes first, so a group never falls through to the contact branch.
            // Null entries fail both tests and are skipped.
            if (elements[i] instanceof CollaborationGroup) {
                add(new LDAPGroupTreeNode(elements[i]));
            } else if (elements[i] != null) {
                add(new ContactTreeNode(elements[i]));
            }
        }
    }

    /**
     * @param v
     *            TreeNodeVisitor
     */
    @Override
    public void accept(TreeNodeVisitor v) {
        v.visit(this);
    }

    @Override
    public String toString() {
        return getName();
    }
}
