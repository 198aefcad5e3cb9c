package com.sun.im.gateway.http;

/**
 * Marks the session manager and its sessions; no constants are shared through it yet.
 */
public interface ManagerConstants {
}
