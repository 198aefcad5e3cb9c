/*
 * Connects the client's topic (news channel) windows to TopicManager. It creates and deletes
 * channels, routes incoming topic and alert messages into TopicManager, and then refreshes
 * whichever management, subscription and view windows are open. Subscription changes reach
 * listeners through a static list shared by all instances. That list is fired from a synchronized
 * copy, so listeners can be added or removed while an event is delivered. init loads the topic
 * list from TopicManager.
 */
package com.meltatra.im.client.swing;

import com.meltatra.im.client.manager.ApplicationManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.TopicManager;
import com.meltatra.im.client.swing.login.DefaultLoginDialog;
import com.meltatra.im.client.swing.topic.TopicManagement;
import com.meltatra.im.client.swing.topic.TopicSubscriptionFrame;
import com.meltatra.im.client.swing.topic.TopicView;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.ConflictException;
import com.sun.im.service.Message;
import com.sun.im.service.NewsChannel;

import java.awt.Frame;
import java.util.Vector;

public class Topics {
	static SafeResourceBundle topicsBundle = new SafeResourceBundle("com.meltatra.im.client.swing.topic.topic");
	private Client parent;
	private DefaultLoginDialog  login;
	private TopicManagement topicManager;
	/**
	 * Message shown when creating a topic hits a ConflictException; it is read from the bundle
	 * once, at class load.
	 */
	public static final String ID_ITEM_EXISTS = topicsBundle.getString("TopicManagement_topic_already_exists");
	private static Vector subscriptionListeners = null;
	private static TopicSubscriptionFrame tsFrame = null;
	private TopicView   _topicView = null;

	public Topics(Client c, DefaultLoginDialog d) {
		parent = c;
		login = d;
	}
	
	public void init(){
		initTopicConnections();
	}

	public void close(){
		if (_topicView != null){
			_topicView.dispose();
		}
		_topicView =null;
	}
	
	/**
	 * The list is created on first use, and a listener already in it is not added twice.
	 */
	private static final synchronized void addSubscriptionListener(SubscriptionListener l) {
		if (subscriptionListeners == null)
			subscriptionListeners = new Vector(2);
		if ( subscriptionListeners.contains (l) )
			return;
		subscriptionListeners.addElement(l);
	}

	/**
	 * Returns false without contacting the server when disconnected. The id is normalized first,
	 * and an empty name makes the normalized id the display name. Views refresh only after save
	 * and TopicManager.addTopicToServer both succeed.
	 */
	public final boolean addTopic(String id,String name,String server,int access) {
		if (!Client.isConnected())
			return false;
		id = Manager.getValidDestinationName (id);
		try {
			NewsChannel t = Manager._newsSession.newNewsChannel(id,null,access);
			if (name.equals ("")) {
				t.setDisplayName (id);
			} else {
				t.setDisplayName (name);
			}
			t.save();
			TopicManager.addTopicToServer(t);
		} catch (ConflictException ce) {
			ApplicationManager.showMessageBox (ID_ITEM_EXISTS);
			return false;
		} catch (CollaborationException collexp) {
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		refreshTopicViews(true);
		return true;
	}

	/**
	 * The list must already exist; fireSubscriptionListeners checks for null before calling this.
	 */
	public static final synchronized Vector cloneListeners() {
		return (Vector)subscriptionListeners.clone();
	}
	
	public final void deleteTopic(NewsChannel t) {
		// The UNSUBSCRIBE event goes out while the topic still exists, before TopicManager deletes
		// it.
		if (TopicManager.isTopicSubscribed(t.getDestination())) {
			// if sub window open, close
			fireSubscriptionListeners(t.getDestination(), SubscriptionEvent.UNSUBSCRIBE, null);
		}
		TopicManager.deleteTopic(t);
		refreshTopicViews(true);
	}

	/**
	 * Iterates over a snapshot, so a listener that removes itself during subscriptionChange does
	 * not shift the loop. The id is null for events that carry no message.
	 */
	public static final void fireSubscriptionListeners(String name,int type,String id) {
		if ( subscriptionListeners == null)
			return;
		Vector tl = cloneListeners();
		int size = tl.size();
		if (size == 0)
			return;
		SubscriptionEvent event = new SubscriptionEvent(name,type,id);
		for (int i = 0; i < size; i++) {
			SubscriptionListener listener = (SubscriptionListener)tl.elementAt(i);
			listener.subscriptionChange(event);
		}
	}

	/**
	 * Alert messages are stored under TopicManager.ID_ALERT_ID only when the alert channel is
	 * enabled; otherwise they are dropped.
	 */
	public static void handleAlertMsg(Message m) {
		if (TopicManager.isTopicAlertChannelEnabled() ) {
			TopicManager.addTopicMessage(TopicManager.ID_ALERT_ID,m,true);
		}
	}
	
	public final void handleNewTopicMsg(Message m,NewsChannel nc) {
		// update view ...
		String cname = nc.getDestination();
		TopicManager.addTopicMessage(cname,m,false);
		// A new message event carries the message id.
		fireSubscriptionListeners(cname, SubscriptionEvent.NEWTOPICMESSAGE, m.getMessageId());
		refreshTopicViews(false);
	}

	public final void initTopicConnections() {
			Manager.Out("DEBUG: Topics.initTopicConnections()");
			TopicManager.refreshTopics();
	}
	
	public final void openTopicManager() {
		// Reuses this instance's dialog when one is open; otherwise it builds a new one bound to
		// the login dialog.
		if (TopicManagement.isTopicManagementOpened()) {
			topicManager.setVisible(true);
			return;
		}
		topicManager = new TopicManagement(login);
		topicManager.setVisible(true);
	}
	
	public static void refreshTopics() {
		// Queues the refresh on Manager.worker, whereas initTopicConnections runs it on the
		// caller's thread.
		Manager.worker.addRunnable(new TopicRefreshRunnable());
	}
	
	public final void refreshTopicViews (boolean update) {
		if (topicManager != null)
			topicManager.refresh (update);
		if (tsFrame != null)
			tsFrame.refresh();
	}
	
	public final static synchronized void removeSubscriptionListener(SubscriptionListener l) {
		if (subscriptionListeners == null)
			subscriptionListeners = new Vector(2);
		subscriptionListeners.removeElement(l);
	}
	
	public void showTopicSubscription() {
		// Only one subscription frame opens at a time. tsFrame is static, so refreshTopicViews
		// from any instance updates it.
		if (TopicSubscriptionFrame._OPEN) return;
		tsFrame = new  TopicSubscriptionFrame();
        tsFrame.setVisible (true);
        tsFrame.refresh();	
    }

	public final void showTopicView() {
		Manager.Out("DEBUG: Topics.showTopicView()");
		// With topics already open, the existing view is shown, restored from iconified and
		// raised. Otherwise a new view is made and registered as a subscription listener.
		if (TopicView.getOpenedTopicsCount() > 0) {
			_topicView.setVisible(true);
			_topicView.setState(Frame.NORMAL);
			_topicView.toFront();
		} else {
			_topicView = new TopicView();
			
			addSubscriptionListener(_topicView);
		}
	}

	public final TopicView getTopicView(){
		return _topicView;
	}
	
	public final void updatePauseButton(){
		if(_topicView != null){
			_topicView.updatePauseButton();
		}
	}
	private final static class TopicUpdateThread implements Runnable {
		public void run() {
		}
	};

	private final static class TopicRefreshRunnable implements Runnable {
		public void run() {
			TopicManager.refreshTopics();
		}
	};
}
