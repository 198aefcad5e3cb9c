package com.sun.im.service;

/**
 * The personal store service as a session of its own.
 */
public interface PersonalStoreSession extends PersonalStoreService, CollaborationSession {
}
