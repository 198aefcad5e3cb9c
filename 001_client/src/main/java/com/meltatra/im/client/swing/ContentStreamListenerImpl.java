/*
 * Carries one incoming transfer's profile, sender and stored name so that its end is reported to
 * the shared FileStreaming instance.
 */
package com.meltatra.im.client.swing;

import com.sun.im.service.ContentStreamListener;
import com.sun.im.service.ReceiverFileStreamingProfile;

class ContentStreamListenerImpl implements ContentStreamListener {
    String _name;
    String _sender;
    ReceiverFileStreamingProfile _profile;

    ContentStreamListenerImpl(ReceiverFileStreamingProfile profile, String sender,
            String name) {
        _name = name;
        _sender = sender;
        _profile = profile;
    }

    public void started() {
    }

    /**
     * Status and reason pass through unchanged.
     */
    public void closed(int status, String reason) {
        FileStreaming.getInstance().closed(_profile, _sender, _name, status, reason);
    }
}
