package com.sun.im.service.util;

/**
 * Converter between message HTML and the text shown in the moderation views. The client only
 * creates one; no conversion is called yet.
 */
public class HTMLConverter {

    /**
     * Holds no state; creating one has no effect.
     */
    public HTMLConverter() {
    }
}
