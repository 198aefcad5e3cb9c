package com.sun.im.service.util;

import java.util.Hashtable;

/**
 * Image cache for HTML documents: URL to Image, the form Swing reads from a document's
 * "imageCache" property.
 */
public class ImageDictionary extends Hashtable {

    /**
     * Starts empty, with the default capacity and load factor of Hashtable.
     */
    public ImageDictionary() {
        super();
    }
}
