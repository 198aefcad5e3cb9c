package com.sun.im.service;

/**
 * The notification service as a session of its own.
 */
public interface NotificationSession extends NotificationService, CollaborationSession {
}
