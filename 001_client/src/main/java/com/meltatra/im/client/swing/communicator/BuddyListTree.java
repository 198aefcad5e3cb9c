package com.meltatra.im.client.swing.communicator;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.BuddyListManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.ServerGroupManager;
import com.meltatra.im.client.swing.model.BuddyListTreeModel;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.service.CollaborationGroup;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.util.StringUtility;

import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * this tree displays a list of contacts divided in their respect groups.
 */
public class BuddyListTree extends JTree implements TreeSelectionListener,
        TreeExpansionListener {

    private static final int INITIAL_DELAY = 800;

    private static final int RESET_DELAY = 1000;

    /**
     * Constructs a JTree with the specified TreeModel
     * 
     * @param model
     *            the model to display
     */
    public BuddyListTree(BuddyListTreeModel model) {

        super(model);
        setRootVisible(false);

        // Expand the rows whose corresponding group name is wrote in the
        // configuration (from the last time this was the open buddylist)
        int rowC = treeModel.getChildCount(treeModel.getRoot());
        // Walks the root's children from last to first so that expanding a row, which adds rows
        // below it, never shifts the index of a row not yet visited.
        for (int i = rowC - 1; i > -1; i--) {
            if (BuddyListManager.isGroupExpanded(treeModel.getChild(treeModel
                    .getRoot(), i).toString())) {
                Manager.Out(new StringBuffer().append(
                        "BuddyListTree.<init>: expanding row ").append(i)
                        .append(" of the tree").toString());
                // Row i equals child index i only because the root is hidden and the higher rows
                // are still collapsed when this runs.
                expandRow(i);
            }
        }
        // The model vetoes or prepares expansions itself; setModel re-registers it so that only
        // the current model listens.
        addTreeWillExpandListener(model);
        addTreeExpansionListener(this);
        addTreeSelectionListener(this);

        // Tooltips come from the renderer per node, so the tree must be registered with the shared
        // manager or none are shown.
        ToolTipManager.sharedInstance().setLightWeightPopupEnabled(true);
        ToolTipManager.sharedInstance().setInitialDelay(INITIAL_DELAY);
        ToolTipManager.sharedInstance().setReshowDelay(RESET_DELAY);
        ToolTipManager.sharedInstance().registerComponent(this);

    }

    /**
     * @return the selected server users and groups (CollaborationPrincipal)
     *         or null when none are selected
     */
    public Object[] getSelectedElements() {

        // return null if nothing is selected
        if (getSelectionCount() <= 0)
            return null;

        TreePath[] paths = getSelectionPaths();
        Object lastPathComponent = null;
        LinkedList selectedList = new LinkedList();

        for (int i = 0; i < paths.length; i++) {
            lastPathComponent = paths[i].getLastPathComponent();

            // Only server users and groups are collected; folders and other node kinds are
            // skipped, so a selection of folders alone yields null.
            if (lastPathComponent instanceof BuddyListTreeNode) {
                BuddyListTreeNode node = (BuddyListTreeNode) lastPathComponent;

                if (node.isNodeType(BuddyListTreeNode.ID_TYPE_SERVER_ELEMENT)) {
                    selectedList
                            .add(((BuddyListTreeNode) lastPathComponent)
                                    .getPrincipal());
                }
            }
        }

        int size = selectedList.size();

        if (size == 0)
            return null;

        CollaborationPrincipal[] selected = new CollaborationPrincipal[size];
        // The typed array is passed so that toArray returns CollaborationPrincipal[] and the cast
        // holds.
        selected = (CollaborationPrincipal[]) selectedList.toArray(selected);

        return selected;
    }

    /**
     * @return the selected contact (CollaborationPrincipal) or null when no
     *         contact are selected
     */
    public CollaborationPrincipal getSelectedElement() {

        // nothing is selected, return null
        if (getSelectionCount() <= 0)
            return null;

        // Uses only the lead selection path; with several rows selected the others are ignored.
        Object lastPathComponent = getSelectionPath().getLastPathComponent();

        if (lastPathComponent instanceof BuddyListTreeNode) {
            BuddyListTreeNode node = (BuddyListTreeNode) lastPathComponent;

            if (node.isNodeType(BuddyListTreeNode.ID_TYPE_SERVER_ELEMENT)) // only Users
                // or Groups
                // from
                // the server
                return ((BuddyListTreeNode) lastPathComponent).getPrincipal();
        }

        return null;
    }

    /**
     * 
     * @return all selected contacts. Returns all contacts within a selected
     *         group
     */
    private LinkedList _selectedUsers;

    /**
     * Unlike getSelectedElements, this returns an empty array rather than null when the selection
     * holds no principals.
     */
    public CollaborationPrincipal[] getImplicitlySelectedUsers() {

        // nothing is selected, return null
        if (getSelectionCount() <= 0)
            return null;

        TreePath[] paths = getSelectionPaths();
        _selectedUsers = new LinkedList();

        // for each path in the selection
        for (int i = 0; i < paths.length; i++) {

            // deselect any selected descendants of this path, so that they
            // are not counted twice
            removeDescendantSelectedPaths(paths[i], false);

            Object lastPathComponent = paths[i].getLastPathComponent();
            if (lastPathComponent instanceof BuddyListTreeNode) {
                BuddyListTreeNode node = (BuddyListTreeNode) lastPathComponent;

                if (node.isNodeType(BuddyListTreeNode.ID_TYPE_SERVER_ELEMENT)) // a user or
                // group, add
                // it
                addToSelectedUsers(node.getPrincipal());
                else if (node.isNodeType(BuddyListTreeNode.ID_TYPE_FOLDER)) // a
                // folder,
                // add the
                // whole
                // folder content
                {

                    CollaborationPrincipal[] folderContent = node
                            .getPrincipals();

                    if (folderContent != null) {
                        for (int j = 0; j < folderContent.length; j++) {
                            addToSelectedUsers(folderContent[j]);
                        }
                    }
                }

            }
        }
        CollaborationPrincipal[] selected = new CollaborationPrincipal[_selectedUsers
                .size()];
        _selectedUsers.toArray(selected);
        return selected;
    }

    /**
     * adds the element which is represented by the object principal to the List
     * _selectedUsers. If principal is a user, then it simply adds to the List.
     * If it's a group (server group) then we add all the users of the group to
     * the List. If the principal is already in the List it's not added again.
     * 
     * @param principal
     *            . Users or Groups.
     */
    private void addToSelectedUsers(CollaborationPrincipal principal) {
        // A server group is expanded into its members fetched from the server, so the result holds
        // users, never the group itself. A null or empty member list adds nothing.
        if (principal instanceof CollaborationGroup) {
            CollaborationPrincipal[] groupMembers = ServerGroupManager
                    .getCollaborationPrincipalsInGroupFromServer(principal
                            .getUID());
            if (groupMembers != null && groupMembers.length > 0) {
                for (int i = 0; i < groupMembers.length; i++) {
                    // Duplicates are checked with contains, a linear scan, so building the list
                    // costs quadratic time in its size.
                    if (!_selectedUsers.contains(groupMembers[i]))
                        _selectedUsers.add(groupMembers[i]);
                }
            }
        } else {
            if (!_selectedUsers.contains(principal))
                _selectedUsers.add(principal);
        }

    }

    /**
     * @return the selected element id or null when no id are selected
     */
    public String getSelectedID() {

        // nothing is selected, return null
        if (getSelectionCount() <= 0)
            return null;

        String id = null;
        Object lastPathComponent = getSelectionPath().getLastPathComponent();

        if (lastPathComponent instanceof BaseTreeNode) {
            id = ((BaseTreeNode) lastPathComponent).getName();
        }

        return id;
    }

    /**
     * @return the selected elements ids or null when no id are selected
     */
    public String[] getSelectedIDs() {
        // nothing is selected, return null
        if (getSelectionCount() <= 0) {
            return null;
        }
        TreePath[] paths = getSelectionPaths();
        // One slot per selected path, in order; entries for nodes that are not BuddyListTreeNode
        // stay null, so callers must allow null elements.
        String[] selectedIDs = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            Object lastPathComponent = paths[i].getLastPathComponent();

            if (lastPathComponent instanceof BuddyListTreeNode) {
                selectedIDs[i] = ((BuddyListTreeNode) lastPathComponent)
                        .getUID();
            } else {
                selectedIDs[i] = null;
            }
        }
        return selectedIDs;
    }

    /**
     * Return ids of selected tree elements. If a folder is selected, service
     * ids of users in that folder are included in return value. Client side
     * group ids are NOT included in return value.
     * 
     * @return the ids of selected elements in the tree or null when no id are
     *         selected
     */
    public String[] getSelectedPrincipalIDs() {
        // nothing is selected, return null
        if (getSelectionCount() <= 0) {
            return null;
        }
        TreePath[] paths = getSelectionPaths();
        LinkedList ids = new LinkedList();

        for (int i = 0; i < paths.length; i++) {
            Object lastPathComponent = paths[i].getLastPathComponent();

            if (lastPathComponent instanceof BuddyListTreeNode) {
                BuddyListTreeNode node = (BuddyListTreeNode) lastPathComponent;
                // A folder contributes the ids of its members; any other node contributes its own
                // principal's id, so a server group gives its group id, not its members.
                if (node.getNodeType() == BuddyListTreeNode.ID_TYPE_FOLDER) {
                    CollaborationPrincipal[] folderContent = node
                            .getPrincipals();
                    if (folderContent != null) {
                        for (int j = 0; j < folderContent.length; j++) {
                            ids.add(folderContent[j].getUID());
                        }
                    }
                } else {
                    // getPrincipal may return null if the cache has no entry, which would throw
                    // here.
                    ids.add(node.getPrincipal().getUID());
                }
            }
        }

        if (ids.size() > 0) {
            String[] selectedIDs = new String[ids.size()];
            selectedIDs = (String[]) ids.toArray(selectedIDs);
            return selectedIDs;
        } else {
            return null;
        }
    }

    /**
     * @return the selected element id at a certain row in the tree
     */
    public String getElementIDAt(int row) {
        String id = null;
        // getPathForRow returns null for a row outside the visible range, so callers must pass a
        // valid row.
        Object lastPathComponent = getPathForRow(row).getLastPathComponent();

        if (lastPathComponent instanceof BuddyListTreeNode) {
            id = ((BuddyListTreeNode) lastPathComponent).getUID();
        }

        return id;
    }

    /**
     * delete the selected nodes from the tree. Users can be deleted only from a
     * folder, if they belong to a group, then they can't be deleted.
     */
    public void deleteSelectedItems() {

        Manager.Out("DEBUG BuddyListTree.deleteSelectedItems()");

        if (isSelectionEmpty())
            return;

        TreePath[] paths = getSelectionPaths();
        boolean isSelectionDeletable = true;
        int nFoldersToDelete = 0;

        // we check first that the parent of the selected items is a Folder and
        // not a Group
        // if it is a group then we can't delete and we display a message
        // saying "Users who belong to a server group cannot be deleted in Buddy
        // List"
        for (int i = 0; i < paths.length; i++) {

            TreePath parentTreePath = paths[i].getParentPath();
            if (parentTreePath != null
                    && parentTreePath.getLastPathComponent() != treeModel
                            .getRoot()) {

                MutableTreeNode parentMutableTreeNode = (MutableTreeNode) parentTreePath
                        .getLastPathComponent();

                // The cast assumes every non-root parent is a BuddyListTreeNode.
                if (((BuddyListTreeNode) parentMutableTreeNode)
                        .isNodeType(BuddyListTreeNode.ID_TYPE_SERVER_GROUP)) {

                    isSelectionDeletable = false;
                    break;
                }
            }

            // we count the folders to delete
            Object lastComponent = paths[i].getLastPathComponent();
            if (lastComponent instanceof BuddyListTreeNode) {
                BuddyListTreeNode lastNode = (BuddyListTreeNode) lastComponent;
                if (lastNode.getNodeType() == BuddyListTreeNode.ID_TYPE_FOLDER) {
                    nFoldersToDelete++;
                }
            }
        }

        if (!isSelectionDeletable) {
            JOptionPane.showMessageDialog(this, bundle
                    .getString("BuddyListPanel_Selection_contains_a_server_group_member"));
            return;
        }
        // If we are trying to delete all the folders when there is not private
        // group left
        // we display a warning message
        if (nFoldersToDelete >= BuddyListManager.getBuddyListGroups().length) {
            JOptionPane.showMessageDialog(this, bundle
                    .getString("BuddyListPanel_You_need_at_least_one_group"));
            return;
        }

        for (int i = 0; i < paths.length; i++) {
            // the item can be deleted
            Manager.Out(new StringBuffer().append(
                    "BuddyListPanel.deleteSelectedItems(): ").append(
                    "selectedPaths[n].getLastPathComponent().getClass(): ")
                    .append(
                            paths[i].getLastPathComponent().getClass()
                                    .getName()).toString());

            MutableTreeNode mutableTreeNode = (MutableTreeNode) paths[i]
                    .getLastPathComponent();

            if (mutableTreeNode instanceof BuddyListTreeNode) {
                BuddyListTreeNode node = (BuddyListTreeNode) mutableTreeNode;
                switch (node.getNodeType()) {
                case BuddyListTreeNode.ID_TYPE_FOLDER:
                    String msg = StringUtility
                            .substitute(
                                    bundle
                                            .getString("BuddyListPanel_Confirm_BuddyListGroup_deletion"),
                                    "__MACRO__", node.toString());
                    String title = bundle.getString("Confirm_Delete");
                    int option = JOptionPane.showConfirmDialog(this, msg,
                            title, JOptionPane.YES_NO_OPTION);
                    // Declining skips this node only; the loop goes on with the remaining selected
                    // paths.
                    if (option != JOptionPane.YES_OPTION)
                        continue;

                    // remove this group from the properties
                    BuddyListManager.removeBuddyListGroup(node.getUID());
                    break;
                case BuddyListTreeNode.ID_TYPE_SERVER_USER:
                    String userdeletemsg = StringUtility
                            .substitute(
                                    bundle
                                            .getString("delete_user_list_message"),
                                    "__MACRO__", node.toString());
                    String titledelete = bundle.getString("Confirm_Delete");
                    int user_delete_Option = JOptionPane
                            .showConfirmDialog(this, userdeletemsg, titledelete,
                                    JOptionPane.YES_NO_OPTION);
                    if (user_delete_Option != JOptionPane.YES_OPTION)
                        continue;
                    break;
                case BuddyListTreeNode.ID_TYPE_SERVER_GROUP:
                    break;
                default:
                    // IF IT DOSE NOT FALL UNDER THIS CATEGORY.
                    break;

                }
            }
            // Selected descendants are deselected before the node goes, so the selection keeps no
            // paths into a removed subtree.
            removeDescendantSelectedPaths(paths[i], true);
            ((DefaultTreeModel) treeModel)
                    .removeNodeFromParent(mutableTreeNode);
        }
    }

    /**
     * restore the folders expand status according to the ones saved in the
     * properties
     */
    public void expandGroups() {

        MutableTreeNode rootNode = (MutableTreeNode) ((DefaultTreeModel) treeModel)
                .getRoot();

        // Same reverse walk as the constructor, so expanding a row does not move the rows still to
        // be checked.
        for (int i = treeModel.getChildCount(rootNode) - 1; i > -1; i--) {
            BaseTreeNode node = (BaseTreeNode) rootNode.getChildAt(i);
            if (BuddyListManager.isGroupExpanded(node.getName())) {
                expandRow(i);
            }
        }
    }

    /**
     * reloads the buddy list group with the given name.
     */
    public void reloadBuddyListGroup(String groupName) {
        MutableTreeNode rootNode = (MutableTreeNode) ((DefaultTreeModel) treeModel)
                .getRoot();

        // iterate through the root node child to see if we have the group that
        // should be reloaded.
        for (int i = 0; i < rootNode.getChildCount(); i++) {
            if (rootNode.getChildAt(i) instanceof ContactFolderTreeNode) {
                ContactFolderTreeNode buddyListTreeNode = (ContactFolderTreeNode) rootNode
                        .getChildAt(i);
                // Every root folder with this name is reloaded; nodeStructureChanged makes the
                // view drop its cached rows for it.
                if (buddyListTreeNode.getName().equals(groupName)) {

                    buddyListTreeNode.reload();
                    ((DefaultTreeModel) treeModel)
                            .nodeStructureChanged(buddyListTreeNode);
                }
            }
        }
    }

    private static SafeResourceBundle bundle = new SafeResourceBundle(
            "com.meltatra.im.client.swing.communicator.communicator");

    /***************************************************************************
     * * INTERFACE: TreeSelectionListener *
     **************************************************************************/

    /**
     * Notified when the list of selected elements change. This implementation
     * disables the menu properties if no elements are selected.
     * 
     * @param e
     *            - the object which comprises information about what nodes are
     *            selected
     */
    public void valueChanged(TreeSelectionEvent e) {

        // Both menus follow the selection: enabled when any row is selected, disabled when none
        // is.
        if (isSelectionEmpty()) {
            iIM._buddylist.getCommunicator().setEnabledWatchUserStatusMenu(
                    false);
            iIM._buddylist.getCommunicator().setEnabledDeleteMenu(false);
        } else {
            iIM._buddylist.getCommunicator()
                    .setEnabledWatchUserStatusMenu(true);
            iIM._buddylist.getCommunicator().setEnabledDeleteMenu(true);
        }

    }

    /***************************************************************************
     * * INTERFACE: TreeExpansionListener *
     **************************************************************************/

    /**
     * save the collapsed folder's name in the properties
     */
    public void treeCollapsed(TreeExpansionEvent e) {

        TreePath path = e.getPath();
        // Only folder nodes persist their state; expanding or collapsing a server group is not
        // saved.
        if (path.getLastPathComponent() instanceof ContactFolderTreeNode) {
            ContactFolderTreeNode node = (ContactFolderTreeNode) path
                    .getLastPathComponent();

            BuddyListManager.setBuddyListGroupExpansion(node.getName(), false);
        }
    }

    /**
     * save the expanded folder's name in the properties
     */
    public void treeExpanded(TreeExpansionEvent e) {

        TreePath path = e.getPath();
        if (path.getLastPathComponent() instanceof ContactFolderTreeNode) {
            ContactFolderTreeNode node = (ContactFolderTreeNode) path
                    .getLastPathComponent();

            BuddyListManager.setBuddyListGroupExpansion(node.getName(), true);
        }
    }

    public void setModel(BuddyListTreeModel model) {
        // Removes every will-expand listener, including any not added by this class, so that the
        // old model stops getting events.
        TreeWillExpandListener[] listeners = this.getTreeWillExpandListeners();
        for (int i = 0; i < listeners.length; i++) {
            removeTreeWillExpandListener(listeners[i]);
        }
        // The listener is added before super.setModel so that it is in place when the new model is
        // installed.
        addTreeWillExpandListener((model));
        super.setModel(model);
    }

}
