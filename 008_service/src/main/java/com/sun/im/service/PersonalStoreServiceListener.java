package com.sun.im.service;

/**
 * The listener given to PersonalStoreService.initialize.
 */
public interface PersonalStoreServiceListener {
}
