package com.meltatra.im.client.manager;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;

/**
 * A group on the server.
 */
class ServerGroup extends ServerElement {
	

	/**
	 * Create a group, stripping the group prefix from the ID
	 * 
	 * @param id
	 */
	public ServerGroup(String id) {
		super(id);
		// Only one leading prefix is removed. For example "g:team" becomes "team".
		if ( id.startsWith(ServerGroupManager.ID_SERVER_GROUP_PREFIX))
		_id = id.substring(ServerGroupManager.ID_SERVER_GROUP_PREFIX.length());
		else
			_id=id;
	}

	/**
	 * Function getServerElement
	 * 
	 * @return  CollaborationPrincipal
	 */
	public CollaborationPrincipal getServerElement() throws CollaborationException {
		return UserCache.getPrincipal(_id);
	}
}
