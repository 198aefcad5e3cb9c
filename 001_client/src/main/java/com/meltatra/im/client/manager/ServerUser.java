package com.meltatra.im.client.manager;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;

/**
 * A user on the server.
 */
class ServerUser extends ServerElement {
	

	/**
	 * Create a user
	 * 
	 * @param id
	 */
	public ServerUser(String id) {
		super(id);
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
