/*
 * Keeps a process-wide cache of presence state for each user, keyed by the user id with its
 * resource stripped, and publishes the current user's own presence. Presence that arrives or is
 * fetched goes through storeUserStatus into the cache. Outgoing changes go either straight to
 * setCurrentUserStatusToServerNow or onto the worker queue through SetStatusThread, which calls
 * the same method later. The alert-flag and first-update queries read the cached UserInfo objects
 * and answer false for a user not yet stored. Priorities sent with a published status are integer
 * settings scaled into a fraction by getCurrentUserPriority.
 */
package com.meltatra.im.client.manager;

import com.meltatra.im.client.swing.SwingImageManager;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.Presence;
import com.sun.im.service.PresenceInfoListener;
import com.sun.im.service.PresenceTuple;
import com.sun.im.service.util.StringUtility;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;

public class UserStatusManager extends Manager {
	
	//set alert for status
	
	public static final int WATCHED_ANY = 0;
	public static final int WATCHED_ON = 1;
	public static final int WATCHED_OFF = 2;
	
	/**
	 * The static block below must assign this bundle before the message constants that follow are
	 * initialized. Static initializers run in textual order, so moving those constants above the
	 * block would make them call getString on a null bundle during class initialization.
	 */
	static SafeResourceBundle userStatusManagerBundle;
	static {
		//pre-load
		userStatusManagerBundle = new SafeResourceBundle("com.meltatra.im.client.manager.manager");
	}
	
	public static final String OFFLINE_MSG = userStatusManagerBundle.getString("Offline");
	public static final String AWAY_MSG = userStatusManagerBundle.getString("Away");
	public static final String IDLE_MSG = userStatusManagerBundle.getString("Idle");
	
	public static final String ONLINE_MSG = userStatusManagerBundle.getString("Online");
	public static final String UNKNOWN_MSG = userStatusManagerBundle.getString("Unknown");
	
	/**
	 * Width of the integer priority range that getCurrentUserPriority scales into a fraction; half
	 * of it, 128, is the offset added first.
	 */
	final static int MAX_PRIORITY =  256;
	
	public static final String STATUS_INVISIBLE = "Invisible";
	
	/**
	 * Maps a bare user id, without resource, to its UserInfo; UI-facing calls and the worker-run
	 * publish path both read and write it.
	 */
	private static Hashtable htWatchedUsers;
	/**
	 * Holds the current user's earlier resource state; setCurrUsersPrevResourceInfo creates it on
	 * first use and reuses it afterwards.
	 */
	static UserInfo.ResourceInfo currUserPrevResourceInfo;
	
	static {			
		htWatchedUsers = new Hashtable(10);
	}

	/**
	 * Drops every cached user when clear is true; with false it does nothing.
	 */
	public static final void reload(boolean clear) {
		if(clear) {
			clearCache();
		}
	}
	
	public static final void clearCache() {
		htWatchedUsers.clear();
	}
	
	/**
	 * Passing -1 to setWatched sets none of WATCHED_ANY, WATCHED_ON or WATCHED_OFF. A user not in
	 * the cache is ignored here and in the three setters below.
	 */
	public static final void clearStatusWatch(String uid) {
		UserInfo u = getUserInfoObject(uid);
		if(u != null) {
			u.setWatched(-1);
		}
	}
	
	public static final void setUserWatchedAny(String uid) {
		UserInfo u = getUserInfoObject(uid);
		if(u != null) 
			u.setWatched(WATCHED_ANY);		
	}
	
	
	
	public static final void setUserWatchedOff(String uid) {
		UserInfo u = getUserInfoObject(uid);
		if(u != null) 
			u.setWatched(WATCHED_OFF);		
	}
	
	
	public static final void setUserWatchedOn(String uid) {
		UserInfo u = getUserInfoObject(uid);
		if(u != null) 
			u.setWatched(WATCHED_ON);		
	}
	
	public static final boolean isUserSetForAlertOn(String uid) {
		UserInfo u = getUserInfoObject(uid);
		if(u != null) 
			return u.isWatchedOn();
		else
			return false;
	}
	
	public static final boolean isUserSetForAlertOff(String uid) {
		UserInfo u = getUserInfoObject(uid);
		if(u != null) 
			return u.isWatchedOff();
		else
			return false;
	}
	
	public static final boolean isUserSetForAlertAny(String uid) {
		UserInfo u = getUserInfoObject(uid);
		if(u != null) 
			return u.isWatchedAny();
		else
			return false;
	}
	
	/**
	 * Returns false both for a user not in the cache and for one whose entry reports it is past
	 * its first update.
	 */
	public static final boolean isFirstUpdate(String uid) {
		UserInfo u = getUserInfoObject(uid);
		if(u != null)
			return u.isFirstUpdate();
		else
			return false;
	}
	
	/**
	 * A null status is ignored. The key strips the resource from id, but UserInfo receives the
	 * full id, so several resources of one user share one entry. A new entry gets the same status
	 * and reason as both its current and previous values; an existing one is updated through
	 * setCurrentStatus with the full id.
	 */
	public static final void storeUserStatus(String id, String status, String reason, float priority) {
		if(status == null) return;
		String uid = StringUtility.removeResource(id);
		Out("Storing presence info for " + uid);
		UserInfo ui = null;
		ui = (UserInfo)htWatchedUsers.get(uid);
		if(ui == null) {
		//store the status
		ui = new UserInfo(id, status, reason, status, reason, priority);
		} else {
			ui.setCurrentStatus(id, status, reason,priority);
		}
		htWatchedUsers.put(uid, ui);	
	}
	
	/**
	 * Unlike storeUserStatus, a null status is not filtered out, and a new entry is created with
	 * the bare id and priority 0.0 rather than the resource-qualified id.
	 */
	public static final void storePrevUserStatus(String id, String status, String reason) {
		String uid = StringUtility.removeResource(id);
		Out("Storing Previous presence info for " + uid);
		UserInfo ui = null;
		ui = (UserInfo)htWatchedUsers.get(uid);
		if(ui == null) {
		//store the status
			ui = new UserInfo(uid,status, reason, status, reason, 0.0f);
		} else {
			ui.setPrevStatus(status, reason);			
		}
		htWatchedUsers.put(uid, ui);
		
	}
	
	/**
	 * Carries the arguments for one deferred publish; with the three-argument constructor rcpt
	 * stays null, so run publishes without a recipient.
	 */
	static class SetStatusThread implements Runnable {		
		private String uid;
		private String status;
		private String reason;		
		private String[] rcpt;
		
		public SetStatusThread(String uid, String status, String reason) {
			this.uid = uid;
			this.status = status;
			this.reason = reason;
		}
		public SetStatusThread(String uid, String status, String reason,String[] rcpt) {
			this.uid = uid;
			this.status = status;
			this.reason = reason;
			this.rcpt = rcpt;
		}
		
		public void run() {
			setCurrentUserStatusToServerNow(this.uid, this.status, this.reason, this.rcpt );
		}
	}
	
	public static final void setCurrentUserStatusToServerNow(String uid, String status, String reason) {
		setCurrentUserStatusToServerNow(uid,status,reason, null);		
	}
	/**
	 * With rcpt null the presence is published once without a recipient and then cached locally.
	 * With a recipient list it is sent to each recipient separately and the cache is left as it
	 * was, so the cache keeps the status last published without a recipient. Publish failures are
	 * printed and swallowed, so callers cannot tell whether the server received the status.
	 */
	public static final void setCurrentUserStatusToServerNow(String uid, String status, String reason, String[] rcpt) {
		if(uid == null || status == null) return;
		try {
			PresenceTuple pt = new PresenceTuple(uid);
			pt.setStatus(status);
			pt.addNote(reason);
			// Priority is derived from the status; for example, AWAY uses the configured away
			// priority when that setting is enabled.
			pt.setPriority(getCurrentUserPriority(status));
			Presence p = new Presence(uid);
			p.addTuple(pt);			
			if(rcpt != null) {
				for(int i=0;i<rcpt.length;i++) {
					_presenceSession.publish(p,rcpt[i]);						
				}
			}else {
				_presenceSession.publish(p);			
				storeUserStatus(uid, status, reason, pt.getPriority());
			}
			
		} catch (CollaborationException ne) {
			System.out.println(ne);
		}
	}	
	/**
	 * Changes only the local cache entry for the current user, keyed by the bare id but recorded
	 * under the resource-qualified id; nothing is sent to the server.
	 */
	public static final void setCurrentUserStatus(String type, String msg) {		
		
		String uid = CurrentUserManager.getCurrentUserID();
		UserInfo ui = getUserInfoObject(uid);
		String curStatus = null;
		if(ui == null) {
			//store the status
			ui = new UserInfo(CurrentUserManager.getCurrUsrUIDWithResource(), type, msg, type,msg, getCurrentUserPriority(type));
		} else {
			ui.setCurrentStatus(CurrentUserManager.getCurrUsrUIDWithResource(),type, msg,getCurrentUserPriority(type));
		}
	
		htWatchedUsers.put(uid, ui);
	}
		
	/**
	 * Queues the publish on the shared worker so the caller does not wait on the presence session
	 * call.
	 */
	public static final void setCurrentUserStatusToServer(String uid, String status, String reason) {
		worker.addRunnable(new SetStatusThread(uid, status, reason));
	}
	public static final void setCurrentUserStatusToServer(String uid, String status, String reason,String[] rcpt) {
		worker.addRunnable(new SetStatusThread(uid, status, reason, rcpt));
	}
	
	public static final UserInfo getUserInfoObject(String id) {
		return (UserInfo)htWatchedUsers.get(id);
	}
	public static final void removeUserInfoObject(String id) {
		htWatchedUsers.remove(id);
	}

	/**
	 * Starts from the session priority. For OPEN, AWAY, BUSY or IDLE, the per-status value from
	 * the user's properties replaces it when that value is enabled; any other status keeps the
	 * session value. A result of -1 maps to 0.5. Otherwise the value is shifted by 128 and divided
	 * by 256, so 0 gives 0.5, 64 gives 0.75 and -128 gives 0.0.
	 */
	public static final float getCurrentUserPriority(String status) {
		int priority = getSessionPriority();

		if("OPEN".equals(status)) {
			if(iIMPropsUtil.isOnlinePriorityEnabled(CurrentUserManager.getCurrentUserProperties()))
				priority = iIMPropsUtil.getOnlinePriority(CurrentUserManager.getCurrentUserProperties());
		} else if("AWAY".equals(status)) {
			if(iIMPropsUtil.isAwayPriorityEnabled(CurrentUserManager.getCurrentUserProperties())) {
				priority = iIMPropsUtil.getAwayPriority(CurrentUserManager.getCurrentUserProperties());
			}
		} else if("BUSY".equals(status)) {
			if(iIMPropsUtil.isDNDPriorityEnabled(CurrentUserManager.getCurrentUserProperties())) {
				priority = iIMPropsUtil.getDNDPriority(CurrentUserManager.getCurrentUserProperties());
			}
		} else if("IDLE".equals(status)) {
			if(iIMPropsUtil.isIdlePriorityEnabled(CurrentUserManager.getCurrentUserProperties())) {
				priority = iIMPropsUtil.getIdlePriority(CurrentUserManager.getCurrentUserProperties());
			}
		}
		
		float pri = 0.5f;
		if(priority != -1) {
			// shift and scale the integer priority into a float fraction
			pri = (float)(priority + MAX_PRIORITY/2)/(float)MAX_PRIORITY;
		}
		
		return pri;
	}
	
	/**
	 * The id must already be cached, because the entry is used without a null check; the result is
	 * that entry's curMsg field.
	 */
	public static final String getUserStatusString(String id) {				
		UserInfo i = (UserInfo)htWatchedUsers.get(id);		
		StringBuffer status = new StringBuffer();		
		return i.curMsg;

	}
	
	/**
	 * Takes a snapshot of the cache keys when called, so later changes to the cache do not alter
	 * the returned array.
	 */
	public static final String[] getWatchedUsers() {
		Vector v = getVectorFromEnumeration(htWatchedUsers.keys());		
		String[] ret = new String[v.size()];
		v.copyInto(ret);
		return ret;
	}	
	
	/**
	 * Copies the keys first and then looks each one up again, keeping the ids whose entry is not
	 * off line.
	 */
	public static final String[] getOnlineWatchedUsers() {
        Vector v = getVectorFromEnumeration(htWatchedUsers.keys());
        java.util.ArrayList onlineIDs = new java.util.ArrayList();
        UserInfo ui;
        String id = "";
        for(int i = 0; i < v.size(); i++) {
            id = (String)v.get(i);
            ui = (UserInfo)htWatchedUsers.get(id);
            if (!ui.isOffLine()) {
                onlineIDs.add(id);
            }
        }
        String[] toReturn = new String[onlineIDs.size()];
        toReturn = (String[])onlineIDs.toArray(toReturn);
        return toReturn;
    }
	
	public static final boolean isWatchedUser(String id) {
		return htWatchedUsers.containsKey(id);
	}

	/**
	 * Checks only the current user's own resource, so another session of the same user being
	 * invisible does not make this return true.
	 */
	public static final boolean isStatusInvisible() {
		String uid = CurrentUserManager.getCurrentUserID();
		UserInfo ui = getUserInfoObject(uid);
		if(ui != null) {
			UserInfo.ResourceInfo ri = ui.getResourceInfo(CurrentUserManager.getCurrUsrUIDWithResource());
			if(ri != null && STATUS_INVISIBLE.equals(ri.getStatus())) {
				return true;
			}
		} else {
			return false;
		}
		return false;
	}
	
	public static final void cancelSubscription(String uid) {
	  try {
        _presenceSession.cancel(uid);
      } catch (CollaborationException e) {
        e.printStackTrace();
      }
	}
	
	/**
	 * With watch false, the ids are unsubscribed and dropped from the cache. With watch true,
	 * their presence is fetched once and each result is stored.
	 */
	public static final void getUsersStatusFromServer(String[] ids, boolean watch, PresenceInfoListener listener) {	
		if(ids == null || ids.length == 0) return;
		try {			
			if (!watch) {
			  _presenceSession.unsubscribe(ids);
			  for (int i=0; i<ids.length; i++) {
			    htWatchedUsers.remove(ids[i]);
			  }
			} else {
	        // fetchPresence
	        Presence[] p = _presenceSession.fetchPresence(ids);
	        for(int i=0; i<p.length;i++) {
	        	// Skips a null presence, so later ids in the same batch are still stored.
	        	if(p[i] == null) {
	        		continue;
	        	}
	        	Object[] o = p[i].getTuples().toArray();
	        	// Only the first tuple of each presence is stored, and the cache key comes from
	        	// that tuple's contact id, not from ids[i].
	        	PresenceTuple pt = (PresenceTuple)o[0];
	        	storeUserStatus(pt.getContact(), pt.getStatus(), pt.getNote(), pt.getPriority());	        	
	        }			    
			}
		} catch (CollaborationException e) {
		  e.printStackTrace();
      }
	}
		
	/**
	 * Each known status maps to a themed icon path plus a default path passed with it, and CHAT
	 * reuses the online icon. FORWARDED and PENDING are looked up by index instead. OTHER, unknown
	 * and null statuses give no icon.
	 */
	public static final ImageIcon getIcon(String status, Object obj) {
		if(status == null) {
			return null;
		}
		if("OPEN".equals(status)) {
			return SwingImageManager.getIcon("/com/sun/im/desktop/presenceicons/sb_online.png", "/com/sun/im/desktop/default/presenceicons/sb_online.png", obj);
		} else if("CLOSED".equals(status)) {
			return  SwingImageManager.getIcon("/com/sun/im/desktop/presenceicons/sb_offline.png", "/com/sun/im/desktop/default/presenceicons/sb_offline.png", obj);
		} else if("AWAY".equals(status)) {
			return SwingImageManager.getIcon("/com/sun/im/desktop/presenceicons/sb_away.png", "/com/sun/im/desktop/default/presenceicons/sb_away.png", obj);
		} else if("BUSY".equals(status)) {
			return  SwingImageManager.getIcon("/com/sun/im/desktop/presenceicons/sb_dnd.png", "/com/sun/im/desktop/default/presenceicons/sb_dnd.png", obj);
		} else if("CHAT".equals(status)) {
			return SwingImageManager.getIcon("/com/sun/im/desktop/presenceicons/sb_online.png", "/com/sun/im/desktop/default/presenceicons/sb_online.png", obj);
		} else if("IDLE".equals(status)) {
			return SwingImageManager.getIcon("/com/sun/im/desktop/presenceicons/sb_idle.png", "/com/sun/im/desktop/default/presenceicons/sb_idle.png", obj);
		} else if("FORWARDED".equals(status)) {
			return SwingImageManager.getIcon(4, obj);
		} else if("PENDING".equals(status)) {
			return SwingImageManager.getIcon(10, obj);
		} else if("OTHER".equals(status)) {
			return null;			
		} else {
			return null;
		}		
	}
	
    /**
     * The first call needs the current user's UserInfo in the cache: ResourceInfo is an inner
     * class created through that instance, and a null outer instance throws NullPointerException.
     * Later calls overwrite the fields of the same object, so anyone holding the value from
     * getCurrUsersPrevResourceInfo sees the new values.
     */
    public static void setCurrUsersPrevResourceInfo(UserInfo.ResourceInfo ri) {
        UserInfo ui = getUserInfoObject(CurrentUserManager.getCurrentUserID()); 
        if(currUserPrevResourceInfo == null) {
            currUserPrevResourceInfo = ui.new ResourceInfo(CurrentUserManager.getCurrUsrUIDWithResource(),
                    ri.getStatus(), ri.getReason(),ri.getPriority(), ri.getTimestamp());
        } else {
            currUserPrevResourceInfo.setStatus(ri.getStatus());
            currUserPrevResourceInfo.setReason(ri.getReason());
            currUserPrevResourceInfo.setPriority(ri.getPriority());
            currUserPrevResourceInfo.setTimestamp(ri.getTimestamp());
        }
    }
    public static UserInfo.ResourceInfo getCurrUsersPrevResourceInfo() {
        return currUserPrevResourceInfo;
    }

}
