package com.sun.im.service;

/**
 * A group of users kept by the server.
 */
public interface CollaborationGroup extends CollaborationPrincipal {
}
