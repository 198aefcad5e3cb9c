package com.meltatra.im.client.manager;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.PersonalContact;
import com.sun.im.service.PersonalGroup;
import com.sun.im.service.PersonalStoreEntry;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Looks up the members of server groups.
 */
public class ServerGroupManager extends Manager {
	
	private static Hashtable _htServerGroup = new Hashtable();	
	
	/**
	 * Prefix that marks a group ID, stripped before lookups.
	 */
	public final static String ID_SERVER_GROUP_PREFIX = "g:";
	
	/**
	 * Function reload
	 * 
	 */
	public static void reload() {
		clearCache();
	}
	
	
	/**
	 * Function clearCache
	 */
	public final static void clearCache() {
		_htServerGroup.clear();
	}
	
	
	/**
	 * Function refreshStorageFromServer
	 * 
	*/
	public final static void refreshStorageFromServer() {
	}
	
	/**
	 * Returns list of servers in this account
	 * @return String [] 
	 */
	public final static String[] getServerList() {
		// The account has exactly one server, the current user's.
		String[] servers = new String[1];
		servers[0] = CurrentUserManager.getCurrentUserServer();
		return servers;
	}

	/**
	 * Function isMember
	 * 
	 * @param  	nu   PersonalContact
	 * @param  	ng   PersonalGroup
	 * @return  boolean
	 */
	public final static boolean isMember(PersonalContact nu, PersonalGroup ng) {
		CollaborationPrincipal prin;
		try {
			// Membership is tested by principal equality against the expanded group.
			prin = Manager._session.createPrincipal(nu.getEntryId());
			return ng.expand().contains(prin);
		} catch (CollaborationException ne) {
			System.out.println(ne.getMessage());
			return false;
		}
	}
	

	/**
	 * Function isMember
	 * 
	 * @param  	uid   String
	 * @param  	group String
	 * @return  boolean
	 */
	public final static boolean isMember(String uid, String group) {
		CollaborationPrincipal prin;
		try {
			prin = UserCache.getPrincipal(uid);
			// Returns false both for an unknown group and on lookup failure.
			PersonalGroup ng = (PersonalGroup)_personalStoreSession.getEntry("group", group);
			if(ng == null)
				return false;
			else
				return ng.expand().contains(prin);
		} catch (CollaborationException ne) {
			System.out.println(ne.getMessage());
			return false;
		}
	}	

	/**
	 * Strips the group prefix from the ID
	 * 
	 * @param id
	 * @return String
	 */
	public static String formatGroupID(String id) {
		// Same stripping as the ServerGroup constructor. Throws on a null id.
		if ( id.startsWith(ServerGroupManager.ID_SERVER_GROUP_PREFIX))
			return id.substring(ServerGroupManager.ID_SERVER_GROUP_PREFIX.length());
			else
				return id;
	}
	
	/**
	 * Function getUsersInGroupFromServer
	 * 
	 * @param  	ng    PersonalGroup
	 * @return  PersonalContact []
	 */
	public final static PersonalContact[] getUsersInGroupFromServer(PersonalGroup ng) {
		return getUsersInGroupFromServer(ng.getEntryId());
	}
	
	
	/**
	 * Function getUsersInGroupFromServer
	 * 
	 * @param  	uid   String
	 * @return  PersonalContact []
	 */
	public final static PersonalContact[] getUsersInGroupFromServer(String uid) {
		uid = formatGroupID(uid);
		PersonalContact[] nu = null;
		try {
			// A missing group makes ng null, and the NullPointerException is caught, so the method
			// returns null.
			PersonalGroup ng = (PersonalGroup)_personalStoreSession.getEntry("group", uid);
			Collection c = ng.expand();
			nu = new PersonalContact[c.size()];
			CollaborationPrincipal[] principal = new CollaborationPrincipal[c.size()];
			int j = 0;
			
			for (Iterator i = c.iterator(); i.hasNext();) {
				// Assumes every expanded member is a PersonalContact. Any other type causes a
				// ClassCastException, which is caught, and null is returned.
				nu[j] = (PersonalContact)i.next();
				principal[j] =  UserCache.getPrincipal(nu[j].getAddress("im"));
				j++;
			}
			UserCache.addPrincipalToCache(principal);
			return nu;
		} catch (Exception e) {
			System.out.println(e);
			return null;
		}
	}	
	
	 /**
     * Function getCollaborationPrincipalsInGroupFromServer
     *
     * @param   uid     String
     * @return  CollaborationPrincipal[]
     */
    public final static CollaborationPrincipal[] getCollaborationPrincipalsInGroupFromServer(String uid) {
        uid = formatGroupID(uid);
        try {
        	PersonalGroup ng = (PersonalGroup) _personalStoreSession.getEntry("group", uid);
        	if (ng == null) {
        		// search using name
        		PersonalStoreEntry[] pses = _personalStoreSession.search(0, uid, "group"); 
        		if (pses != null && pses.length == 1)
        			ng = (PersonalGroup) pses[0];
        	}
        	if (ng == null)
        		return null;
        	
        	Collection c = ng.expand();
            // Assumes every expanded member is a CollaborationPrincipal, otherwise toArray throws
            // and null is returned.
            CollaborationPrincipal[] principal = (CollaborationPrincipal[])c.toArray(new CollaborationPrincipal[c.size()]);
            UserCache.addPrincipalToCache(principal);
            return principal;
        } catch (Exception e) {
        	e.printStackTrace();
            Out(e);
        }
        return null;
    }
    
    
	
	/**
	 * Function getUsersInGroup
	 * 
	 * @param  	uid
	 * @return  PersonalContact []
	*/
	public final static PersonalContact[] getUsersInGroup(String uid) {
		// The text after the first "@" is passed as the server. With no "@", indexOf gives -1 and
		// the whole uid is passed.
		return getUsersInGroup(uid, uid.substring(uid.indexOf("@")+1));
	}


	/**
	 * Function getUsersInGroup
	 * Gets the users on the group using the cache
	 * 
	 * @param  	group     PersonalGroup
	 * @return  PersonalContact []
	 */
	public final static PersonalContact[] getUsersInGroup(PersonalGroup group) {
		return getUsersInGroup(group.getEntryId(),null);
	}
	
	/**
	 * Function getUsersInGroup
	 * 
	 * @param  	uid      String
	 * @param  	server   String
	 * @return  PersonalContact []
	 */
	public final static PersonalContact[] getUsersInGroup(String uid, String server) {
		uid = formatGroupID(uid);
		Out("ServerGroupManager.getUsersInGroup(): uid: >"+ uid + "< - server: >"+ server +"<");
		// Reads the cache first and, on a miss, loads the group from the server and caches it.
		// The server argument is only logged.
		PersonalContact[] nu = (PersonalContact[])_htServerGroup.get(uid);
		if (nu == null) {
			nu = getUsersInGroupFromServer(uid);
			if (nu != null)
				_htServerGroup.put(uid, nu);
		}
				
		return nu;
	}
}
