package com.meltatra.im.client.swing.communicator;

import com.meltatra.im.client.manager.BuddyListManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.UserCache;
import com.meltatra.im.client.manager.UserInfo;
import com.meltatra.im.client.manager.UserStatusManager;
import com.sun.im.service.CollaborationGroup;
import com.sun.im.service.CollaborationPrincipal;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Node of Buddy List Tree that is one of type: FOLDER: a sub group containing
 * elements of type: SERVER_GROUP and/or SERVER_USER SERVER_GROUP: group of
 * users, coming from the server SERVER_USER: single user, coming from the
 * server
 */

public class BuddyListTreeNode implements javax.swing.tree.MutableTreeNode {

    public final static int ID_TYPE_FOLDER = 1;
    public final static int ID_TYPE_SERVER_GROUP = 2;
    public final static int ID_TYPE_SERVER_USER = 4;
    /**
     * These are bit flags, so ID_TYPE_SERVER_ELEMENT (2|4 = 6) matches either kind of server node
     * in isNodeType.
     */
    public final static int ID_TYPE_SERVER_ELEMENT = ID_TYPE_SERVER_GROUP |
            ID_TYPE_SERVER_USER;

    private Vector _children;
    private MutableTreeNode _parentNode;
    private int _type;
    private String _label;
    private String _uid = null;
    private boolean _isExpanded;
    private CollaborationPrincipal _principal = null;
    private UserInfo _userInfo = null;

    /**
     * Create a new node of the Buddy List Tree with identifier and label both
     * set from an object, that might be string or CollaborationPrincipal
     * 
     * @param userObject
     *            - an Object that identify the node
     */
    public BuddyListTreeNode(Object userObject) {
        _children = new Vector();

        if (userObject instanceof String) {
            _type = ID_TYPE_FOLDER;
            _label = (String) userObject;
            _uid = (String) userObject;

            // adds all the elements in the group
            CollaborationPrincipal[] elements = BuddyListManager
                    .getBuddyListGroupElements(_label);

            if (elements != null) {

                int len = 0;

                for (len = 0; len < elements.length; len++) {
                    this.add(elements[len]);
                }
                Manager.Out(new StringBuffer().append(
                        "BuddyListTreeNode.<init>: added: ").append(
                        _children.size()).append(" children to: ").append(
                        _label).toString());
            }
        } else if (userObject instanceof CollaborationPrincipal) {
            if (userObject instanceof CollaborationGroup) {
                _type = ID_TYPE_SERVER_GROUP;
                Manager.Out("Type is group");
            } else {
                _type = ID_TYPE_SERVER_USER;
                Manager.Out("Type is user");
            }
            // userObject is CollaborationPrincipal
            _uid = ((CollaborationPrincipal) userObject).getUID();
            _label = ((CollaborationPrincipal) userObject).getDisplayName();
        }
    }

    /**
     * Create a new Buddy List Tree Node of a certain type, with a certain group
     * as its parent and with identifier and label both set to an object, that
     * might be string or CollaborationPrincipal
     * 
     * @param parentNode
     *            - The parent of the node
     * @param userObject
     *            - Identify the node
     */
    public BuddyListTreeNode(MutableTreeNode parentNode, Object userObject) {
        this(userObject);
        // add the object to the tree
        _parentNode = parentNode;
        // The node is appended to the parent's children at construction, so creating it is enough
        // to add it.
        _parentNode.insert(this, parentNode.getChildCount());
    }

    /**
     * 
     * @return Enumeration - An enumeration of the nodes children
     */
    public Enumeration children() {
        return _children.elements();
    }

    /**
     * Add an object a a child node of this node
     * 
     * @param obj
     *            - either a CollaborationPrincipal or a String
     */
    public void add(Object obj) {
        // I am using the constructor with MutableTreeNodeParam
        new BuddyListTreeNode(this, obj);
    }

    /**
     * Add a new BuddyListTreeNode as a child node of this node.
     * 
     * @param buddyListNode -
     *            a new node
     * @return - true when successfully added otherwise false (the node is
     *         already there)
     */
    public boolean add(BuddyListTreeNode buddyListNode) {
        // Uses equals, so a node with the same type and uid counts as already present even if it
        // is a different object.
        if (_children.contains(buddyListNode)) {
            return false;
        }
        this.insert(buddyListNode, _children.size());
        return true;
    }

    /**
     * 
     * @return boolean - true when this node is a folder or a server group
     */
    public boolean getAllowsChildren() {
        return (_type == ID_TYPE_FOLDER || _type == ID_TYPE_SERVER_GROUP);
    }

    /**
     * 
     * @return TreeNode
     */
    public TreeNode getChildAt(int index) {
        // Returns null for an index past the end rather than throwing; a negative index still
        // throws.
        if (index >= _children.size())
            return null;
        return (BuddyListTreeNode) _children.get(index);
    }

    /**
     * 
     * @return int - the number of children of this node
     */
    public int getChildCount() {
        return (_children != null ? _children.size() : 0);
    }

    /**
     * 
     * @return int - the index of the passed node in the current collection of
     *         children
     */
    public int getIndex(TreeNode node) {
        if (!_children.contains(node)) {
            return -1;
        } else {
            return _children.indexOf(node);
        }
    }

    /**
     * 
     * @return TreeNode - the parent node of this node
     */
    public TreeNode getParent() {
        return _parentNode;
    }

    /**
     * 
     * @return boolean - false when the node is a folder or a server group
     */
    public boolean isLeaf() {
        boolean isLeaf = true;

        switch (_type) {
        case ID_TYPE_FOLDER: // a Folder
        case ID_TYPE_SERVER_GROUP:
            isLeaf = false;
            // a folder or a server group is not a leaf
            break;
        default:
            break;
        }
        return isLeaf;
    }

    /**
     * 
     * @return String uid - the unique identifier of this element. Either a
     *         String or CollaborationPrincipal.UID
     */
    public String getUID() {
        return _uid;
    }

    /**
     * Rename the element
     */
    public void renameTo(String newName) {
        // Only folders can be renamed; the uid and label stay equal and the cached lookups are
        // cleared.
        if (_type == ID_TYPE_FOLDER) {
            _uid = newName;
            _label = newName;
            _principal = null;
            _userInfo = null;
        }
    }

    /**
     * @return CollaborationPrincipal that this BuddyList element represents,
     *         or null when this node is a folder
     */
    public CollaborationPrincipal getPrincipal() {
        // Folders have no principal; for server nodes the cache result is kept once it is not
        // null, so a null result is looked up again next time.
        if ((_type & ID_TYPE_SERVER_ELEMENT) == 0) {
            return null;
        }

        if (_principal != null) {
            return _principal;
        }

        switch (_type) {
        case ID_TYPE_SERVER_USER:
        case ID_TYPE_SERVER_GROUP:
            _principal = UserCache.getPrincipal(_uid);

            break;
        default:
            // not possible. At this point _type is either ID_TYPE_SERVER_USER
            // or ID_TYPE_SERVER_GROUP
            break;
        }
        return _principal;
    }

    /**
     * @return UserInfo of this element
     */
    public UserInfo getUserInfo() {
        if ((_type & ID_TYPE_SERVER_ELEMENT) == 0) {
            return null;
        }

        switch (_type) {
        case ID_TYPE_SERVER_USER:
            // Users are looked up again on every call, so the result reflects the current status.
            _userInfo = UserStatusManager.getUserInfoObject(_uid);
            break;
        case ID_TYPE_SERVER_GROUP:
        default:
            // server groups have no user info of their own
            break;
        }

        return _userInfo;
    }

    /**
     * @return an array of CollaborationPrincipals of users in this folder, or
     *         null when this node is not a folder
     */
    public CollaborationPrincipal[] getPrincipals() {
        // Members are read from the buddy list manager on each call, so they are current even when
        // the child nodes are not.
        if ((_type & ID_TYPE_FOLDER) == 0) {
            return null;
        }

        return BuddyListManager.getBuddyListGroupElements(_uid);
    }

    /**
     * @return int which represents the the type of the node.
     */
    public int getNodeType() {
        return _type;
    }

    /**
     * 
     * @param type
     *            a mask of node types
     * @return true when this node is a folder or group or user or an element
     *         (group or user)
     */
    public boolean isNodeType(int type) {
        // type may be a mask; true when any of its bits match this node's type.
        return ((type & _type) != 0);
    }

    /**
     * @return String label - this label represent the current node
     */
    public String toString() {
        return _label;
    }

    // Methods from MutableTreeNode
    /**
     * Adds a child at position indicated of the current node
     * 
     * @param child
     *            - the child node
     * @param index
     *            - the index of the child
     */
    public void insert(MutableTreeNode child, int index) {
        // If we already have this item don't add it again
        if (_children.contains(child))
            return;
        // Duplicates are found with equals, so a second node with the same type and uid is
        // silently dropped.
        _children.insertElementAt(child, index);
        child.setParent(this);
    }

    /**
     * removes the child node indicated from the current node
     * 
     * @param child
     *            the child to remove to it's parent
     */
    public void remove(MutableTreeNode child) {
        int ix = -1;

        // Removes only the tree child; unlike remove(int), this leaves the buddy list untouched.
        if ((ix = _children.indexOf(child)) > -1) {
            _children.remove(ix);
        }
    }

    /**
     * Removes the child node and also it's references in the buddy list
     * Removes the child from its parent BuddyListTreeNode
     * 
     * @param index
     *            the index of the child to remove
     */
    public void remove(int index) {
        // remove this element from the vector
        MutableTreeNode childnode = (MutableTreeNode) _children.get(index);

        if (childnode != null) {
            _children.remove(childnode);
        }
        // remove the element from the buddy list
        if (childnode instanceof BuddyListTreeNode) {
            BuddyListTreeNode node = (BuddyListTreeNode) childnode;

            switch (node.getNodeType()) {
            case ID_TYPE_FOLDER:
                BuddyListManager.removeBuddyListGroup(node.toString());
                break;
            case ID_TYPE_SERVER_USER:
            case ID_TYPE_SERVER_GROUP:
                BuddyListManager.removeBuddyListGroupMember(node.getUID(),
                        this.toString());
                break;
            default:
                return;
            }
        }
    }

    /**
     * Removes every child node
     */
    public void removeAllChildren() {
        _children.clear();
        _children.trimToSize();
    }

    /**
     * Removes the node from it parent in the tree
     */
    public void removeFromParent() {
        if (_parentNode == null)
            return;
        _parentNode.remove(this);
        _parentNode = null;
    }

    /**
     * Sets the userObject of the BuddyListTreeNode
     * 
     * @param obj
     *            - an Object that identify the node
     */
    public void setUserObject(Object obj) {
    }

    /**
     * Sets the parent of the current node
     */
    public void setParent(MutableTreeNode parentNode) {
        _parentNode = parentNode;
    }

    /**
     * 
     * @return boolean - true when the group is expanded in the BuddyList tree.
     */
    public boolean isExpanded() {
        return _isExpanded;
    }

    /**
     * Sets the expanse status according to the boolean passed. Only applies
     * to a Server group.
     * 
     * @param isExpanded
     */
    public void setExpanded(boolean isExpanded) {
        // Only server groups keep an expansion flag; the call is ignored for other types.
        if (_type != ID_TYPE_SERVER_GROUP) {
            return;
        }
        _isExpanded = isExpanded;
    }

    /***************************************************************************
     * * OVERRIDES: Object *
     **************************************************************************/

    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        boolean isEqual = false;

        if (obj instanceof BuddyListTreeNode) {
            BuddyListTreeNode buddyTreeNode = (BuddyListTreeNode) obj;
            // Nodes are equal when their type and uid match. A null uid on this side throws here,
            // and hashCode is not overridden to match.
            isEqual = ((buddyTreeNode.getNodeType() == _type) && (buddyTreeNode
                    .getUID().equals(_uid)));
        }

        return isEqual;
    }

}
