/*
 * Caches the client's news channels (topics) in three static tables: destination to channel,
 * destination to per-topic message holder, and an ordered list of subscribed destinations. The
 * static initializer runs init, which rebuilds the subscription list and, when a news session is
 * present, fills all three tables from the channels it reports as subscribed. The alert topic gets
 * a holder and a place in the subscription list without needing a channel in the channel map.
 * Message operations find the holder by destination and return null or do nothing when there is
 * none.
 */
package com.meltatra.im.client.manager;

import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.Message;
import com.sun.im.service.NewsChannel;

import java.text.Collator;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

public final class TopicManager extends Manager {
    /**
     * Read by getSubscribedTopicsFromServer to decide whether the alert entry is put back after
     * the subscription list is cleared; clearCache leaves it as is.
     */
    private static boolean _isTopicAlertChannelEnabled = true; // by default, it is enabled in client
    /**
     * Subscribed destinations in display order; insertSubscribedTopic puts the alert ID at index
     * 0.
     */
    private static LinkedList subscribedTopicIDs = new LinkedList();
    /**
     * Destination to TopicMessageHolder; can hold the alert ID with no matching entry in htTopics.
     */
    private static Hashtable topicObjectsHT = new Hashtable(10);
    /**
     * Destination to NewsChannel; getTopicCount and isTopic read only this map, so an alert entry
     * that exists only as a holder is not counted.
     */
    private static Hashtable htTopics = new Hashtable(10);

    static SafeResourceBundle topicManagerBundle = new SafeResourceBundle("com.meltatra.im.client.manager.manager");
    /**
     * All alert checks in this class compare against this field, so its bundle value is the key
     * for the alert holder and list entry.
     */
    public static String ID_TOPIC_ALERT_ID = topicManagerBundle.getString("Alerts");
    public static final String ID_ALERT_ID = topicManagerBundle.getString("Alerts");
    public static final String ID_LOCAL_TOPIC = "local";

    private static final Collator collator = Collator.getInstance();

    static {
        // Runs at class load, so the first use of the class fills the caches from whatever news
        // session is set at that moment.
        init();
    }

    public static final void reload() {
        // Clearing first matters because createTopicHolder without overwrite skips destinations
        // already in htTopics.
        clearCache();
        init();
    }

    public static final void init() {
        getSubscribedTopicsFromServer("");
    }

    private static final void addTopics(NewsChannel t[])
    {
        if (t == null) return;
        for (int i = 0; i < t.length; ++i){
            addTopic(t[i]);
        }
    }

    /**
     * A channel already cached keeps its existing holder and messages; only its destination is
     * added to the subscription list.
     */
    private static final void addSubscribedTopics(NewsChannel t[])
    {
        if (t == null) return;
        for (int i = 0; i < t.length; ++i){
            addTopic(t[i]);
            insertSubscribedTopic(t[i].getDestination());
        }
    }

    public static final int getTopicCount() { return htTopics.size(); }
    public static final void addTopic(NewsChannel t)
    {
        createTopicHolder(t, false);
    }

    public static final void refreshTopicHolders(NewsChannel t[])
    {
        if (t == null) return;
        for (int n = 0; n < t.length; ++n){
            refreshTopicHolder(t[n]);
        }
    }

    public static final void refreshTopicHolder(NewsChannel t)
    {
        if (t == null) return ;
        createTopicHolder(t, true);
    }

    public static final void createTopicHolder(NewsChannel t, boolean overwrite)
    {
        // Without overwrite, an already cached destination is left untouched; a null channel fails
        // on getDestination.
        if (!overwrite && htTopics.containsKey (t.getDestination()))
            return;
        
        htTopics.put(t.getDestination(), t);

        // The channel and a fresh holder are stored together, so overwriting drops any messages
        // stored for that destination.
        TopicMessageHolder h = new TopicMessageHolder();
        topicObjectsHT.put(t.getDestination(), h);
    }

    /**
     * Keyed only in topicObjectsHT, so alert messages can be stored though no channel exists for
     * it; an existing holder and its messages are kept.
     */
    public static final void createAlertTopicHolder() {
        if (topicObjectsHT.containsKey(ID_TOPIC_ALERT_ID))
            return;
        TopicMessageHolder h = new TopicMessageHolder();
        topicObjectsHT.put(ID_TOPIC_ALERT_ID, h);
    }

    /**
     * Both server calls are made for their side effects: listed channels are cached without
     * overwrite, then the subscription list is rebuilt; the returned arrays are discarded.
     */
    public static final void refreshTopics() {
        NewsChannel t[] = getTopicsFromServer("");
        t = getSubscribedTopicsFromServer("");
        t = null;
    }

    /**
     * Removes only the channel; its holder and subscription entry stay.
     */
    public static final void clearCachedTopic(String uid) { htTopics.remove(uid); }
    public static final boolean isStoredTopic(String t) { return htTopics.containsKey(t); }

    // ordering's done according to the locale
    private static void insertSubscribedTopic(String id)
    {
		// the alert id is always kept first in the list of subscribed topics
		if (id.equals (ID_TOPIC_ALERT_ID) && !subscribedTopicIDs.contains (id))
			subscribedTopicIDs.add (0, id);
		else {
			// Scans the non-alert entries and keeps the last one the collator rates equal to id,
			// then inserts id just before it; otherwise id is appended. Example: list [Alerts, b]
			// and id a has no equal entry, so the result is [Alerts, b, a].
			String next = null;
			Iterator i = subscribedTopicIDs.iterator();
			while (i.hasNext()) {
				String cur = (String) (i.next());
				if (cur.equals(ID_TOPIC_ALERT_ID)) continue;
				if (TopicManager.collator.compare(cur, id) == 0) next = cur;
			}
			if (next != null) {
				int index = subscribedTopicIDs.indexOf(next);
				if (index != -1)
					subscribedTopicIDs.add(index, id);
				else
					subscribedTopicIDs.add (id);
			}
			else 
				subscribedTopicIDs.add(id);
		}
    }

    /**
     * Changes only the local list and skips destinations already present.
     */
    public static final void addSubscribedTopic(String destination) throws CollaborationException
    {
        if(!subscribedTopicIDs.contains(destination)) {
            if(destination.equals(ID_TOPIC_ALERT_ID)) {
            }
            else {
            }
            insertSubscribedTopic(destination);
        }
    }

    public static final void removeSubscribedTopic(String id)
    {
        // For the alert ID, the disabled setting is written to the current user's properties and
        // saved through the personal store profile; a save failure is printed and removal goes on.
        if (subscribedTopicIDs.contains(id)) {
            subscribedTopicIDs.remove (id);
            if (ID_TOPIC_ALERT_ID.equals (id)) {
                // persist that the alert channel is now disabled
                iIMPropsUtil.setTopicAlertChannelEnabled (CurrentUserManager.getCurrentUserProperties (), false);
                try {
                    UserPropsManager.saveUserSettings (_personalStoreSession.getProfile(), CurrentUserManager.getCurrentUserProperties(), true);
                }
                catch (CollaborationException e) {
                    e.printStackTrace();
                }
            }
            // The alert ID has a channel only if one with that destination was cached, so leave is
            // usually skipped for it.
            NewsChannel t = getTopic(id);
            if (t != null)
            	t.leave();
        }
        // This runs even when id was not subscribed. When no holder exists for id,
        // clearTopicMessages does nothing.
        clearTopicMessages(id);
    } 

    public static final boolean isTopicSubscribed(String t)
    {
        return subscribedTopicIDs.contains(t);
    }

    /**
     * Copies in list order, so an inserted alert ID comes first.
     */
    public static final String [] getSubscribedTopicIDs()
    {
        String tsa[] = new String[subscribedTopicIDs.size()];

        int n = 0;
        Iterator i = subscribedTopicIDs.iterator();
        while(i.hasNext())
            tsa[n++] = (String)i.next();

        return tsa;
    }

    public static final NewsChannel [] getTopics()
    {
        // Order follows Hashtable enumeration, not the subscription list.
        Vector v = getVectorFromEnumeration(htTopics.elements()); 

        NewsChannel ret[] = new NewsChannel[v.size()];
        v.copyInto(ret);

        return ret;
    }

    public static final NewsChannel getTopic(String id)
    {
        return (NewsChannel) htTopics.get(id);
    }

    public static final String [] getTopicIds()
    {
        // One slot longer than htTopics: index 0 always holds the alert ID, even when alerts are
        // disabled, and the pre-increment fills keys from index 1. With two cached topics the
        // result has length 3.
        String ret[] = new String[htTopics.size() + 1];
        int i = 0;
        // put alert at the first index always
        ret[i] = ID_TOPIC_ALERT_ID;

        Enumeration enumeration = htTopics.keys();
        while (enumeration.hasMoreElements()) {
            ret[++i] = (String) enumeration.nextElement();
        }

        return ret;
    }

    public static final void clearCache()
    {
        topicObjectsHT.clear();
        subscribedTopicIDs.clear();
        htTopics.clear();
    }

    /**
     * Only caches the channel locally and always reports success.
     */
    public static final boolean addTopicToServer(NewsChannel t)
    {
        addTopic(t);
        return true;
    }

    /**
     * Each listed channel is cached without overwrite; on failure the trace is printed and null
     * returned.
     */
    public static final NewsChannel [] getTopicsFromServer(String server)
    {
        try {
            Collection c = Manager._newsSession.listNewsChannels();
            NewsChannel topics[] = new NewsChannel[c.size()];
            topics = (NewsChannel []) c.toArray(topics);
            addTopics(topics);
            return topics;
        }
        catch (CollaborationException ne) {
            ne.printStackTrace();
            return null;
        }
    }

    public static final NewsChannel [] getManagedTopics()
    {
        try {
    	    // Unlike getTopicsFromServer, the result is not cached.
    	    Collection c = Manager._newsSession.listNewsChannels(16);
    	    NewsChannel topics[] = new NewsChannel[c.size()];
    	    topics = (NewsChannel []) c.toArray(topics);
    	    return topics;
        }
        catch (CollaborationException ce) {
            ce.printStackTrace();
            return null;
        }
    }

    public static final NewsChannel [] getSubscribedTopicsFromServer(String server)
    {
        try {
            // Clearing before re-adding the alert ID places it at index 0, ahead of the server's
            // channels.
            subscribedTopicIDs.clear();
            if (_isTopicAlertChannelEnabled) {
                insertSubscribedTopic(ID_TOPIC_ALERT_ID);
                createAlertTopicHolder();
            }
            
            // Without a news session the result is an empty array and the list holds at most the
            // alert entry.
            NewsChannel topics[] = new NewsChannel[0];
            if (Manager._newsSession != null) {
                Collection c = Manager._newsSession.getSubscribedNewsChannels();
                topics = new NewsChannel[c.size()];
                topics = (NewsChannel []) c.toArray(topics);
                addSubscribedTopics(topics);
            }

            return topics;
        }
        catch (CollaborationException ne) {
            ne.printStackTrace();
            return null;
        }
    }

    // sync functions (local operations)
    public static final boolean isTopic(String id) { return htTopics.containsKey(id); }

    public static final Message getTopicMessage(String tname, String msg_id)
    {

        TopicMessageHolder h = (TopicMessageHolder) topicObjectsHT.get(tname);
        if (h == null)
            return null;

        // topicMsgIDs and topicMessages are parallel vectors, so the ID's index locates the
        // message; null when either the holder or the ID is missing.
        int index = h.topicMsgIDs.indexOf(msg_id);
        if (index < 0)
            return null;

        return (Message) h.topicMessages.elementAt(index);
    }

    public static final String [] getTopicMessageIds(String s)
    {
        TopicMessageHolder h = (TopicMessageHolder) topicObjectsHT.get(s);
        if (h ==null)
            return null;

        // A known topic with no messages yields an empty array, an unknown one null.
        String ret[] = new String[h.topicMsgIDs.size()];

        h.topicMsgIDs.copyInto(ret);

        return ret;
    }

    public static final Message [] getTopicMessages(String id)
    {
        TopicMessageHolder h = (TopicMessageHolder) topicObjectsHT.get(id);
        if (h == null)
            return null;

        Out("TopicManager.getTopicMessages(): Topic ID: " + id + " - h.topicMessages.size(): " + (h.topicMessages.size()));

        Message ret[] = new Message[h.topicMessages.size()];
        h.topicMessages.copyInto(ret);

        return ret;
    }

    // if tofront, insert at the front, otherwise add to the back
    public static final void addTopicMessage(String s, Message m, boolean tofront)
    {
        Out("DEBUG: TopicManager.addTopicMessage(): s: " + s);
        TopicMessageHolder h = (TopicMessageHolder) topicObjectsHT.get(s);
        // Messages for a destination without a holder are silently dropped.
        if (h == null)
            return;

        // Both vectors change at the same end to stay parallel; trimming then cuts capacity down
        // to size.
        if (tofront) {
            h.topicMessages.insertElementAt(m, 0);
            h.topicMsgIDs.insertElementAt(m.getMessageId(), 0);
        }
        else {
            h.topicMessages.addElement(m);
            h.topicMsgIDs.addElement(m.getMessageId());
        }

        h.topicMessages.trimToSize();
        h.topicMsgIDs.trimToSize();
    }

    public static final void removeTopicMessage(String s, Message m)
    {
        // The destination must have a holder; an unknown one ends in NullPointerException.
        // removeElement drops the first equal entry from each vector.
        TopicMessageHolder h = (TopicMessageHolder) topicObjectsHT.get(s);
        h.topicMessages.removeElement(m);
        h.topicMsgIDs.removeElement(m.getMessageId());
    }

    public static final void clearTopicMessages(String s)
    {
        // Clears messages but keeps the holder, so later messages for this destination are still
        // stored.
        TopicMessageHolder h = (TopicMessageHolder) topicObjectsHT.get(s);
        if (h == null)
            return;
        h.topicMessages.removeAllElements();
        h.topicMsgIDs.removeAllElements();
    }

    // asynch funcs
    // asynch process to delete a topic from the server
    static final class DeleteTopicThread implements Runnable 
    {
        /**
         * Channel to close when the worker runs this task.
         */
        private NewsChannel t;

        public DeleteTopicThread(NewsChannel t)
        {
            this.t = t;
        }

        public void run() { TopicManager.deleteTopicNow(t); }
    }

    /**
     * Close failures are printed to standard output and not rethrown.
     */
    private final static void deleteTopicNow(NewsChannel t) { 
		try {  
			t.close(); 
		} catch (CollaborationException e) {
			System.out.println(e);
		} 
    }
    
    public static final void deleteTopic(NewsChannel t)
    {
        deleteTopic(t.getDestination(), t);
    }

    public static final void deleteTopic(String id, NewsChannel t)
    {
        // All three caches are cleared for id even when t is null; a channel is then closed on the
        // worker when one is set, otherwise on the calling thread.
        htTopics.remove(id);
        topicObjectsHT.remove(id);
        subscribedTopicIDs.remove(id);

        if(t == null)
            return;

        if(worker != null)
            worker.addRunnable(new DeleteTopicThread(t));
        else
            deleteTopicNow(t);
    }

    /**
     * Enabling adds the alert entry and holder if missing. Disabling a subscribed alert goes
     * through removeSubscribedTopic, which saves the setting and clears its messages, then
     * deleteTopic with a null channel drops the holder without closing anything; an unsubscribed
     * alert only changes the flag.
     */
    public static final void setTopicAlertChannelEnabled (boolean b) {
        _isTopicAlertChannelEnabled = b;
        // add or remove the alert topic
        if (_isTopicAlertChannelEnabled) {
            if (!isTopicSubscribed(ID_TOPIC_ALERT_ID)) {
                insertSubscribedTopic(ID_TOPIC_ALERT_ID);
                createAlertTopicHolder();
            }
        }
        else if (isTopicSubscribed(ID_TOPIC_ALERT_ID)) {
            removeSubscribedTopic(ID_TOPIC_ALERT_ID);
            deleteTopic(ID_TOPIC_ALERT_ID, null);
        }
    }

    public static final boolean isTopicAlertChannelEnabled() {
        return _isTopicAlertChannelEnabled;
    }
}
