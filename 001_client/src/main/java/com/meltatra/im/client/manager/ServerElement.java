package com.meltatra.im.client.manager;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;

/**
 * An element on the server identified by its ID.
 */
abstract class ServerElement {
	
	protected String _id = null;
	
	/**
	 * Create a server element
	 * 
	 * @param id
	 */
	public ServerElement(String id) {
		_id = id;
	}
	
	/**
	 * Returns the ID of the current object
	 * @return String 
	 */
	public String getUID() {
		return _id;
	}
	
	/**
	 * Function getServerElement
	 * 
	 * @return  CollaborationPrincipal
	 */
	public abstract CollaborationPrincipal getServerElement() throws CollaborationException;
	
	/**
	 * Function equals
	 * 
	 * @param  	o    Object
	 * @return  boolean - true if it owns the same uid and the same class
	 */ 
	public boolean equals(Object o) {
		// The instanceof test also rejects null.
		if (!(o instanceof ServerElement))
			return false;
		
		// The classes must match exactly, so a ServerUser and a ServerGroup with the same ID are
		// not equal. hashCode is not overridden to match.
		if (o.getClass() != getClass())
			return false;
		
		// Throws NullPointerException if this element was built with a null ID.
		if (!_id.equals(((ServerElement)o).getUID()))
			return false;

		return true;
	}
	
}
