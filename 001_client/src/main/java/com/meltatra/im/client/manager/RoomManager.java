package com.meltatra.im.client.manager;

import com.meltatra.im.client.swing.communicator.RoomListPanel;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceListener;
import com.sun.im.service.PersonalConference;
import com.sun.im.service.PersonalStoreEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * Keeps the cache of subscribed conference rooms and their participant counts.
 */
public class RoomManager extends Manager {
	

	/**
	 * Rooms are keyed by conference destination. Access to this table is synchronized only inside
	 * refreshRooms.
	 */
	static private Hashtable htRooms = new Hashtable(5);
	private static LinkedList _deleted = new LinkedList();
	private static LinkedList _autoJoin = new LinkedList();
	private static LinkedList _autoInvite = new LinkedList();
	/**
	 * Cached participant counts, keyed by conference destination and rebuilt from htRooms by
	 * refreshRoomParticipants.
	 */
	private static Hashtable htParticipants = new Hashtable();   // key, Integer
	private static long lastParticipantUpdationTime;  // in millis

	static {
        clearCache();
	}
	
	
	/**
	 * 
	 * Function addAutoJoin
	 * 
	 * @param uid
	 */
	public static void addAutoJoin(String uid) {
		// Duplicates are not filtered, so adding the same uid twice lists it twice.
		_autoJoin.add(uid);
	}
			
		
	/**
	 * Function getAutoJoin
	 * Get the list of the room ID's to be joined
	 * automatically when the user logs in
	 * 
	 * @return List
	 */
	public static List getAutoJoin() {
		// Returns the live list, so changes made by callers go straight into the cache.
		return _autoJoin;
	}
	
	
	/**
	 * Function addAutoInvite
	 * 
	 * @param l
	 */
	public static void addAutoInvite(List l) {
		// The whole list is stored as one element, not merged, so getAutoInvite returns a list of
		// lists.
		_autoInvite.add(l);
	}
	
	
	/**
	 * Function getAutoInvite
	 * 
	 * @return List
	 */
	public static List getAutoInvite() {
		return _autoInvite;
	}
	
	
	/**
	 * Function refreshRooms
	 * 
	 */
	public static void refreshRooms() {		

		synchronized (htRooms) {
			
			try {
				Conference [] rooms;
				Collection c;
				
				// Every subscribed conference entry is resolved against the server. Entries the
				// server no longer knows come back null and are recorded in _deleted.
				c = _personalStoreSession.getEntries("conference");
				rooms = new Conference[c.size()];
				int j = 0;
				
				for (Iterator i = c.iterator(); i.hasNext();) {
					PersonalConference pc = (PersonalConference)i.next();
					rooms[j] = _conferenceSession.getPublicConference(pc.getAddress());
					if (rooms[j] == null) {
						// The containment check keeps _deleted free of duplicates across repeated
						// refreshes.
						if ( !_deleted.contains(pc.getAddress())) {
							_deleted.add(pc.getAddress());
						}
					}
					j++;
				}	
				
				// each time this is called, the list is cleared
				htRooms.clear();	
				
				// addRooms skips the null slots left by rooms that no longer exist, so the cache
				// holds only rooms that resolved.
				addRooms(rooms);
				// Passing true forces the counts to be rebuilt now rather than waiting for the
				// two-minute interval.
				refreshRoomParticipants(true);
				
			} catch (CollaborationException ne) {
				ne.printStackTrace();
				debug("refreshRooms:" + ne.getMessage());
			}
		}
	}
			
	
	/**
	 * Function getRoom
	 * Get the room
	 * 
	 * @param  	id	String
	 * @return  Conference
	 */
	public static Conference getRoom(String id) {
		return (Conference)htRooms.get(id);
	}
	
	
	/**
	 * Function createConferenceRoom
	 * Create a public room and subscribe to it
	 * 
	 * @param  	id	String
	 * @param  	name	String
	 * @param  	access
	 * @param  	listener	ConferenceListener
	 * @return  Conference
	 */
	public static Conference createConferenceRoom(String id, String name, int access, ConferenceListener listener) throws Exception {		
		return createConferenceRoomAndUpdate(id, name, access, listener, null);
	}

	
	/**
	 * Function createConferenceRoomAndUpdate
	 * 
	 * @param  	id
	 * @param  	name
	 * @param  	access
	 * @param  	listener
	 * @param  	rlp
	 * @return  Conference
	 */
	public static Conference createConferenceRoomAndUpdate(String id, String name, int access, ConferenceListener listener, RoomListPanel rlp) throws Exception {
		// The table is keyed by destination, so this check against the display name only matches
		// when a destination equals the name.
		if (htRooms.containsKey(name))
			throw new Exception("Room name already in use");
		
		Conference c = _conferenceSession.setupPublicConference(id, listener, access);
		
		c.setDisplayName(name);
		// The conference is saved before subscribing, so the stored entry points at a room that
		// already exists.
		c.save();
		
		subscribe(c);
		
		if (rlp != null) {
			// The panel is refreshed only after refreshRooms has rebuilt the cache it reads from.
			refreshRooms();	
			rlp.refresh();
		}
		
		return c;
	}
		
	/**
	 * Function createPrivateRoom
	 * Create a PrivateRoom
	 * 
	 * @param  	l    ConferenceListener
	 * @return  Conference
	 */
	public static Conference createPrivateRoom(ConferenceListener l) {
		try {
			Conference c = _conferenceSession.setupConference(l, 16);
			Out("[RoomManager] Added Room: " + c.getDestination());
			return c;
		} catch (CollaborationException e) {
			Out("Exception: " + e);
			// Callers must handle null, because a failed setup returns null instead of throwing.
			return null;
		}
	}
		
	/**
	 * Add the list of rooms in the array to the list of rooms
	 * 
	 * @param  	r
	 */
	private static void addRooms(Conference [] r) {

		if (r == null)
			return ;
		
       	for (int i=0; i<r.length; i++) {
       		if (r[i] != null) {
       			addRoom(r[i]);
       		}
       	}
	}
	
	
	/**
	 * Add the room to the list of rooms
	 * 
	 * @param  	r	Conference
	 */
	private static void addRoom(Conference r) {
		// A later room with the same destination replaces the earlier one.
		htRooms.put(r.getDestination(), r);		
	}
	
	
	/**
	 * Function clearCache
	 * Clear the cache
	 */
	public static void clearCache() {
		htRooms.clear();
	}

	
	
	/**
	 * Function getRoomsFromServer
	 * Get the list of all public rooms
	 * 
	 * @return  Conference []
	 */
	public static Conference[] getRoomsFromServer(String server) {
		// The server argument is ignored. "*" with search type 0 is passed to the personal store
		// search, and the results are added to the cache.
		Conference[] conf = searchRooms("*", 0);
		addRooms(conf);
		
		return conf;
	}

	
	/**
	 * Function roomExists
	 * Does the room exist
	 * 
	 * @param  	str
	 * @return  boolean
	 */
	public static boolean roomExists(String str) {
		try {
			return _conferenceSession.getPublicConference(str) != null;
		} catch(CollaborationException ce) {
			ce.printStackTrace();
			return false;
		}
	}
	
	
	/**
	 * Function searchRooms
	 * Search for the rooms based on the filter
	 * 
	 * @param  	filter
	 * @return  Conference []
	 */
	public static Conference[] searchRooms(String filter, int search_type) {
		Out("[RoomManager] searchRooms, filter: " + filter);
		try {
			PersonalStoreEntry[] pse = _personalStoreSession.search(search_type, filter, "conference");
			
			// Null from the store means failure. An empty array gives an empty result.
			if (pse == null)
				return null;
			
			List c = new ArrayList();
			for (int i=0; i<pse.length; i++) {
				// Entries the server cannot resolve are dropped, so the result may be shorter than
				// pse.
				Conference conf = _conferenceSession.getPublicConference(pse[i].getEntryId());
				if(conf != null)
					c.add(conf);
			}
			return (Conference[])c.toArray(new Conference[c.size()]);
		} catch (CollaborationException ne) {
			System.out.println("[RoomManager] searchRooms:" +ne.getMessage());
			return null;
		}
	}
	
	
	/**
	 * Function getManagedRooms
	 * Get the list of rooms which are being managed
	 * 
	 * @return  Conference []
	 */
	public static Conference[] getManagedRooms(String filter) {
		Conference[] tmpConf = null;
		
		try {
			// Returns null when listing fails. The filter argument is not used.
			tmpConf = _conferenceSession.listConference(16);
		} catch (CollaborationException ne) {
			ne.printStackTrace();
		}
		
		return tmpConf;
	}
	
	/**
	 * Function getFavorites
	 * 
	 * @return  Vector
	 */
	public static Vector getFavorites() {
		return getVectorFromEnumeration(htRooms.elements());
	}
	
	
	/**
	 * Function isLikelyPrivate
	 * is this the private room
	 * 
	 * @param  	r	Conference
	 * @return  boolean
	 */
	public static boolean isLikelyPrivate(Conference r) {						
		return !r.isPublic();
	}

	/**
	 * Function deleteRoomNow
	 * delete the room now
	 * 
	 * @param  	c	Conference
	 */
	public static void deleteRoomNow(Conference c) {
		// The room is removed from the cache before closing, so it leaves the cache even if close
		// throws.
		htRooms.remove(c.getDestination());
		
		try {
			c.close();
		} catch (CollaborationException e) {
			System.out.println("deleteRoomNow:"+e);
		}
	}
	
	
	/**
	 * Function deleteManagedRoom
	 * 
	 * @param r
	 */
	public static void deleteManagedRoom(Conference r) {
		// When a worker exists, deletion runs later on the worker. Without one it runs on the
		// caller's thread.
		if (worker != null) {
			worker.addRunnable(new DeleteRoomThread(r));
		} else {
			deleteRoomNow(r);
		}
	}	


	/**
	 * Deletes a room when run by the worker
	 */
	static class DeleteRoomThread implements Runnable {
		private Conference r;
		public DeleteRoomThread(Conference r) {
			this.r = r;
		}
		
		public void run() {
			deleteRoomNow(r);
		}
	}
	
	
	/**
	 * Function refreshRoomParticipants
	 * 
	 */
	public static void refreshRoomParticipants(boolean ignoreTime) {
		
		// refresh every 2 minutes
		if (!ignoreTime && System.currentTimeMillis() - lastParticipantUpdationTime < 120000)
			return;
		
		// Clearing first means a room whose participant read fails has no entry afterwards, and
		// getParticipants then reports -1 for it.
		htParticipants.clear();
		Iterator itr = htRooms.values().iterator();
		int size;
		
		while (itr.hasNext()) {
			Conference c = (Conference)itr.next();
			try {
				size = c.getParticipants().size();
			} catch (CollaborationException e) {
				continue;
			}
			
			htParticipants.put(c.getDestination(), new Integer(size));
		}
		// The time is stamped even when some rooms failed, so they are not retried until the next
		// interval.
		lastParticipantUpdationTime = System.currentTimeMillis();
	}
	
	
	/**
	 * Function getParticipants
	 * Given a Conference name, get the number of participants it has
	 * This uses the list from the cache
	 * 
	 * @param  	conf	String
	 * @return  int
	 */
	public static int getParticipants(String conf) {
		// -1 means the room has no cached count. 0 is a real, empty count.
		Integer i = (Integer)htParticipants.get(conf);
		if (i != null)
			return i.intValue();
		else
			return -1; // room does'nt exist
	}
	
	
	/**
	 * Function getParticipantsFromServer
	 * Get number of participants from the server
	 * Returns 0 when the participant list cannot be read
	 * 
	 * @param  	c	Conference
	 * @return  int
	 */
	public static int getParticipantsFromServer(Conference c) {
		try {
			return c.getParticipants().size();
		} catch (CollaborationException e) {
			return 0;  // room is closed
		}
	}


    /**
      * Function:-          subscribe
      *                       Subscribe to a conference
      * Parameters:-  conf -- the Conference
      * Return Value:-    None
      */
     public static void subscribe(Conference conf) throws CollaborationException {
         // The destination serves as both the entry name and the stored address.
         PersonalConference pc = (PersonalConference)_personalStoreSession.createEntry("conference", conf.getDestination());
         pc.setAddress(conf.getDestination());    
         pc.save();
         // The room is cached only after pc.save() succeeds. If saving throws, it is not cached.
         addRoom(conf);
     }

     /**
       * Function:-           unsubscribe
       *                        Unsubscribe the Conference
       * Parameters:-   conf -- conference to be unsubscribed
       * Return Value:-     None
       */
     public static void unsubscribe(Conference conf) throws CollaborationException {
         // The room leaves the cache even when no stored entry exists or the removal throws.
         htRooms.remove(conf.getDestination());
         PersonalStoreEntry pc = _personalStoreSession.getEntry("conference", conf.getDestination());
         if(pc != null)
        	 pc.remove();
     }

}
