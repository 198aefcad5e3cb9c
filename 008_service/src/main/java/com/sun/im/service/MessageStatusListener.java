package com.sun.im.service;

/**
 * Hears what became of a sent message. Delivery codes: 1 received, 2 and 6 unknown,
 * 3 stored offline, 4 forwarded, 5 recorded only, 7 read.
 */
public interface MessageStatusListener {

    /**
     * Gets each reply to the sent message; delivery receipts come through onReceipt.
     */
    public void onReply(Message reply);

    /**
     * @return false to hear no more receipts for the message
     */
    public boolean onReceipt(String destination, int deliveryStatus);
}
