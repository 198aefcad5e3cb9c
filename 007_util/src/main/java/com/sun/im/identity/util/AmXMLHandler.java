package com.sun.im.identity.util;

import java.io.StringReader;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Resolves every external entity (the DTD named by a service schema file) to empty text, so a
 * schema file is read without fetching or needing its DTD.
 */
public class AmXMLHandler extends DefaultHandler {
    
    public AmXMLHandler() {
    }
    
    /**
     * Every entity, whatever its ids, gets an empty source, so nothing is ever read from outside.
     */
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }
}
