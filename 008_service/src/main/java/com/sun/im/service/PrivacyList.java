package com.sun.im.service;

import java.util.Collection;

/**
 * A privacy list: ordered items that allow or deny.
 */
public interface PrivacyList {

    public String getName();

    public void setName(String name);

    /**
     * @param type null (everyone), "jid", "group" or "subscription"
     * @param access 1 allow, 2 deny
     */
    public PrivacyItem createPrivacyItem(String type, int access)
            throws CollaborationException;

    /** Adds after the items already there. */
    public void addPrivacyItem(PrivacyItem item) throws CollaborationException;

    /**
     * In list order; addPrivacyItem appends, so earlier items come first.
     */
    public Collection getPrivacyItems();

    /** Removes all items. */
    public void reset();
}
