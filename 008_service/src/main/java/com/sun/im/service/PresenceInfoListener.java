package com.sun.im.service;

/**
 * Gets presence documents (see PresenceHelper).
 */
public interface PresenceInfoListener {

    /**
     * presenceInfo is read with new PresenceHelper(presenceInfo), which throws
     * CollaborationException when it is malformed.
     */
    public void onPresenceInfo(String presenceInfo);

    public void onError(String presentityURL, String errorText);
}
