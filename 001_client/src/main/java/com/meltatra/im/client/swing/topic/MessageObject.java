package com.meltatra.im.client.swing.topic;

import com.meltatra.im.client.manager.TopicManager;
import com.sun.im.service.Message;

import java.util.Vector;

final class MessageObject {
    /**
     * Stores the messageids in a given topic
     */
    private Vector messages;

    /**
     * -1 means no message has been stepped to yet; getMessage then shows the newest, index 0.
     */
    private int current_message = -1;

    private String topic;

    public boolean ROTATE = false;

    public MessageObject(Vector v, String t) {
        topic = t;
        messages = v;
    }

    /**
     * Add a message to the top of the list
     * 
     * @param id
     *            MessageId
     */
    public final void addMessageToFront(String id) {
        // Newest ids go at index 0, so any stored position now points one message further back.
        messages.insertElementAt(id, 0);
    }

    public final boolean isEmpty() {
        if (messages.size() == 0) return true;
        return false;
    }

    public final Message getMessage() {
        if (messages.size() == 0) return null;
        // if this is first time reset to begin
        // return the top new message
        if (current_message == -1) return TopicManager.getTopicMessage(topic,
                (String) messages.elementAt(0));
        else return TopicManager.getTopicMessage(topic,
                (String) messages.elementAt(current_message));
    }

    /**
     * Throws rather than returning null when the list is empty.
     */
    public final Message getFirstMessage() {
        current_message = 0;
        return TopicManager.getTopicMessage(topic,
                (String) messages.elementAt(0));
    }

    public final Message getmiNextMessage() {
        if (messages.size() == 0) return null;
        // Stepping past the end wraps to index 0; from -1 the first call lands on 0.
        current_message++;

        if (current_message >= messages.size()) current_message = 0;

        return TopicManager.getTopicMessage(topic,
                (String) messages.elementAt(current_message));
    }

    // sets the message to top
    public final void reset() {
        current_message = -1;
    }

    // sets the message to previous message..
    public final boolean setToPreviousMessage() {
        // Returns true when already at the top so the caller can stop; otherwise it moves back two
        // because the next getmiNextMessage adds one, leaving one step back in all. From 3 it
        // becomes 1, then 2 is shown.
        if (current_message == -1 || current_message == 0) return true;
        else {
            current_message -= 2;
            return false;
        }
    }

    // sets the message to last message in current message
    public final void setToLastMessage() {
        // With no messages this becomes -1, the same as the reset state.
        current_message = messages.size() - 1;
    }

    // returns true if message is set to last else false.
    public final boolean isLastMessage() {
        if ((current_message + 1) == messages.size()) return true;
        return false;
    }

    public final void setCurrentMessage(int x) {
        current_message = x;
    }

    // returns the total number of topic messages
    public final int getMessageSize() {
        return messages.size();

    }

}
