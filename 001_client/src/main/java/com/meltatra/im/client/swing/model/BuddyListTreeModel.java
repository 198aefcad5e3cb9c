package com.meltatra.im.client.swing.model;

import com.meltatra.im.client.manager.BuddyListManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.ServerGroupManager;
import com.meltatra.im.client.swing.communicator.BuddyListTreeNode;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationGroup;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.PersonalGroup;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The root holds one node per buddy list group. Server group nodes (type 2) load their members
 * lazily. treeWillExpand fetches and caches the member list, getChildCount and getChild serve from
 * that cache, and once the node is marked expanded the superclass serves its real children.
 */
public class BuddyListTreeModel extends DefaultTreeModel
	implements TreeWillExpandListener {
	
  //Cache a Collaboration Group in order to expand panding ServerGroup lazy
  private CollaborationGroup _cachedServerGroup;
  /**
   * Sorted by status and kept in step with _cachedServerGroup. Both are cleared together, and only
   * one server group can be pending at a time.
   */
  private CollaborationPrincipal[] _cachedUsersInGroup;
  
	public BuddyListTreeModel() {
		// The root has an empty label.
		super(new DefaultMutableTreeNode(""));
    String[] buddyListGroups = BuddyListManager.getBuddyListGroups();
    for (int i=0; i<buddyListGroups.length; i++) {
      ((DefaultMutableTreeNode)root).add(new BuddyListTreeNode(BuddyListManager.getBuddyListGroups()[i]));
    }
	}
	
	public Object getChild(Object parent,
                         int index) {
		
		Object returnedObject = null;
		
		//Must be the root node. This node contains user-defined iIM,
		if (parent == root)  {
  		returnedObject = super.getChild(parent, index);
		} else if (parent instanceof BuddyListTreeNode) {
			BuddyListTreeNode buddyListTreeNode = (BuddyListTreeNode) parent;
			switch (buddyListTreeNode.getNodeType()) {
        case 2: // server group
					//An expanded Server Group
					if (buddyListTreeNode.isExpanded()) {
						returnedObject = super.getChild(parent, index);
					} else {
						//Not an expanded Server Group yet
						if (buddyListTreeNode.getPrincipal().equals(_cachedServerGroup))
						  //Lazy expansion
						  returnedObject = new BuddyListTreeNode(buddyListTreeNode, 
        		                                         _cachedUsersInGroup[index]);
					}
					break;
				default:
					returnedObject = super.getChild(parent, index);
			}
	  }
		return returnedObject;
	}

	public int getChildCount(Object parent) {
		
		int count = 0;
		
		//Must be the root node. This node contains user-defined iIM,
		if (parent == root)  {
			count = super.getChildCount(parent);
		} else if (parent instanceof BuddyListTreeNode) {
	 	BuddyListTreeNode buddyListTreeNode = (BuddyListTreeNode) parent;
			switch (buddyListTreeNode.getNodeType()) {
        case 2: // server group
					//An expanded Server Group
  				if (buddyListTreeNode.isExpanded()) {
    				count = super.getChildCount(parent);
  				} else {
    				//Not an expanded Server Group yet
  				 	if (buddyListTreeNode.getPrincipal().equals(_cachedServerGroup)) {
    				// A null cache counts as zero members.
    				count = _cachedUsersInGroup != null? _cachedUsersInGroup.length : 0;
     				//Will get to the last reload() once count == buddyListTreeNode.getChildCount()
     				//Because from now on, the user will have already been coming here for getChild()
  				  if (count == buddyListTreeNode.getChildCount()) {
						  buddyListTreeNode.setExpanded(true);
      				_cachedServerGroup = null;
      				_cachedUsersInGroup = null;
      			}
    				}
						else {
      				//The user has just expanded it now call 
    	    		//treeWillExpand() to cache the _cachedServerGroup
      				count = 1;
      			}
      		}
      	break;
				default:
					count = super.getChildCount(parent);
      }
	  }
  	
		return count;
	}
	
	/**
	 * Rebuilds the root's children without firing model events. Callers need reload() for the view
	 * to change.
	 */
	public void reloadRootNode() {
	  String[] buddyListGroups = BuddyListManager.getBuddyListGroups();
	  ((DefaultMutableTreeNode)root).removeAllChildren();
    for (int i=0; i<buddyListGroups.length; i++) {
      ((DefaultMutableTreeNode)root).add(new BuddyListTreeNode(BuddyListManager.getBuddyListGroups()[i]));
    }
	}
	
	//Handle ServerGroup specially as it is Lazy loaded node.
	public void reload(TreeNode node) {
		// Only user group nodes (type 1) are rebuilt here. A null content array leaves the node
		// empty, and null entries are skipped.
		if (node instanceof BuddyListTreeNode) {
  		BuddyListTreeNode buddyListTreeNode = (BuddyListTreeNode) node;
    	switch (buddyListTreeNode.getNodeType()) {
      	case 1: // user group
      		buddyListTreeNode.removeAllChildren();
    			CollaborationPrincipal[] buddyListGroupContent = 
    							BuddyListManager.getBuddyListGroupElements(buddyListTreeNode.getUID());
      		if (buddyListGroupContent != null) {
          	for (int i = 0; i < buddyListGroupContent.length; i++) {
      				if (buddyListGroupContent[i] != null) {
    	        	new BuddyListTreeNode(buddyListTreeNode,
          	                        buddyListGroupContent[i]);
          		}
          	}
      	}
      	break;
    	default:
      	//Do nothing
      	break;
    	}
		}
		
		//Now call super to re-build the view with the new model.
		super.reload(node);
	}
	
	public void treeWillCollapse(TreeExpansionEvent treeExpansionEvent)
		throws ExpandVetoException {
			
	  //Do nothing
	}

	/**
	 * Only server group nodes (type 2) are fetched. A CollaborationException is logged and the
	 * expansion goes ahead without a veto. Expanding another server group replaces the cache.
	 */
	public void treeWillExpand(TreeExpansionEvent treeExpansionEvent)
		throws ExpandVetoException {
			
		try {
  		TreePath path = treeExpansionEvent.getPath();
    	if (path.getLastPathComponent() instanceof BuddyListTreeNode) {
  			BuddyListTreeNode buddyListTreeNode = (BuddyListTreeNode) path.getLastPathComponent();
  			if (buddyListTreeNode.getNodeType() == 2) {
  				Manager.Out("\nBuddyListTreeModel.treeWillExpand(): " +
  											"iIMGroup to expand: " +
  											buddyListTreeNode.toString());
    		  _cachedServerGroup = ((PersonalGroup) Manager._personalStoreSession.getEntry(
              "group", buddyListTreeNode.getUID()))
            		.getGroup();
    				_cachedUsersInGroup = ServerGroupManager.getCollaborationPrincipalsInGroupFromServer(_cachedServerGroup.getUID());
    				// Sorted so the lazily built children appear in status order.
    				_cachedUsersInGroup = BuddyListManager.sortByElementsStatus(_cachedUsersInGroup);
    		}
    	}
  	} catch (CollaborationException e) {
    		Manager.Out(e);
        e.printStackTrace();
  	}
	}
}
