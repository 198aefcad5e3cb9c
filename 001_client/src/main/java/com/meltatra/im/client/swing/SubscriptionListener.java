package com.meltatra.im.client.swing;

import java.util.EventListener;

/**
 * Receives subscription change events.
 */
public interface SubscriptionListener extends EventListener {

	/**
	 * Subscription status is changed.
	 * 
	 * @param  evt  the subscription event
	 */
	public void subscriptionChange(SubscriptionEvent evt);

}
