package com.sun.im.service;

/**
 * A contact. Subscription status: inbound is whether the user gets the contact's presence,
 * outbound whether the contact gets the user's; 0 none, 1 subscribed, 2 asked for.
 */
public interface PersonalContact extends PersonalStoreEntry {

    /** The contact's address of that kind ("im"). */
    public String getAddress(String type);

    public CollaborationPrincipal getPrincipal();

    /**
     * 2 means the request is pending, not yet granted.
     */
    public int getInboundSubscriptionStatus();

    public int getOutboundSubscriptionStatus();
}
