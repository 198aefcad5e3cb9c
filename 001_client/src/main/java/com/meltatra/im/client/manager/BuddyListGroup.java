package com.meltatra.im.client.manager;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationGroup;
import com.sun.im.service.CollaborationPrincipal;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * Keeps a list of members with no nulls and no duplicates, plus an expansion flag that does not
 * depend on membership.
 */
class BuddyListGroup {

    /**
     * A buddy group is initially empty
     */
    public BuddyListGroup() {
        _vMembers = new Vector();
    }

    /**
     * Add member to group
     *
     * @param serverElement The ServerElement to be added
     */
    public void addMember(ServerElement serverElement) {
        if (serverElement == null)
            return;
        // Duplicates are detected with contains(), so they depend on how ServerElement defines
        // equals().
        if (_vMembers.contains(serverElement))
            return;
        _vMembers.add(serverElement);
    }

    /**
     * Add members to group
     *
     * @param serverElements The ServerElement's to be added
     */
    public void setMembers(ServerElement[] serverElements) {
        // An empty array leaves the current members in place rather than clearing them, and a null
        // array throws.
        if (serverElements.length <= 0)
            return;
        _vMembers.removeAllElements();
        for (int i = 0; i < serverElements.length; i++)
            addMember(serverElements[i]);
    }

    /**
     * Add members to group
     *
     * @param elements The CollaborationPrincipal's to be added
     */
    public void setMembers(CollaborationPrincipal[] elements) {
        if (elements.length <= 0)
            return;
        _vMembers.removeAllElements();
        for (int i = 0; i < elements.length; i++) {
            // The group test must come first because every non-null element passes the principal
            // test. Null elements fail both tests and are skipped.
            if (elements[i] instanceof CollaborationGroup) {
                addMember(new ServerGroup(((CollaborationGroup) elements[i]).getUID()));
            } else if (elements[i] instanceof CollaborationPrincipal) {
                addMember(new ServerUser(elements[i].getUID()));
            }
        }
    }

    /**
     * Remove member from group
     *
     * @param uid The uid of the ServerElement to be removed
     */
    public void removeMember(String uid) {
        Manager.Out("BuddyListGroup.removeMember(): " + uid);
        if (uid == null)
            return;

        // A "g:" prefix is dropped, so "g:team" matches a member whose UID is "team".
        if (uid.startsWith("g:"))
            uid = uid.substring(2);

        for (int i = 0; i < _vMembers.size(); i++) {
            if (((ServerElement) _vMembers.get(i)).getUID().equals(uid)) {
                // remove by index
                Manager.Out("BuddyListGroup.removeMember(): removing " + uid);
                _vMembers.remove(i);
                // Only the first matching member is removed. Stopping here also avoids skipping
                // the element that shifts into slot i.
                break;
            }
        }
    }

    /**
     * Get number of members in the group
     */
    public int getMemberCount() {
        return _vMembers.size();
    }

    /**
     * Return group members
     */
    public List getMembers() {
        List l = new LinkedList();
        // If one member fails, the exception ends the loop and only the elements converted so far
        // are returned.
        try {
            Iterator i = _vMembers.iterator();
            while (i.hasNext())
                l.add(((ServerElement) i.next()).getServerElement());
        } catch (CollaborationException e) {
            Manager.Out("Exception: " + e);

        }
        return l;
    }

    /**
     * Checks to see if the member is in this group
     *
     * @param uid The uid of the member to check
     */
    public boolean isMember(String uid) {
        boolean isMember = false;
        if (uid == null)
            return false;

        if (uid.startsWith("g:"))
            uid = uid.substring(2);

        for (int i = 0; i < _vMembers.size(); i++) {
            if (((ServerElement) _vMembers.get(i)).getUID().equals(uid)) {
                isMember = true;
                break;
            }
        }
        return (isMember);
    }

    /**
     * Checks to see if the member is in this group
     *
     * @param element The CollaborationPrincipal to check
     */
    public boolean isMember(CollaborationPrincipal element) {
        boolean isMember = false;
        // A failing getServerElement() ends the search and the method reports false.
        try {
            for (int i = 0; i < _vMembers.size(); i++) {
                if (((ServerElement) _vMembers.get(i)).getServerElement().equals(element)) {
                    isMember = true;
                    break;
                }
            }
        } catch (CollaborationException e) {
            Manager.Out("Exception: " + e);
        }
        return (isMember);
    }

    /**
     * Removes all members from this group
     */
    public void clear() {
        _vMembers.removeAllElements();
    }

    /**
     * Set group expansion state
     */

    public void setExpanded(boolean expanded) {
        _isExpanded = expanded;
    }

    /**
     * Invert current group expansion state
     */
    public void toggleExpansion() {
        _isExpanded = !_isExpanded;
    }

    /**
     * Is the group expanded ?
     */
    public boolean isExpanded() {
        return _isExpanded;
    }

    private Vector _vMembers;

    private boolean _isExpanded = false;
}
