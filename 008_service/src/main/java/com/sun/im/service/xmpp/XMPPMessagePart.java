/*
 * Keeps a part's content as either text or bytes, never both: each setContent clears the other
 * form. Each getter converts the stored form into the requested one through UTF-8 on each call.
 * isBinary reports which form was set, and XMPPMessage uses it to choose between element text and
 * base64.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.MessagePart;

import java.io.UnsupportedEncodingException;

/**
 * A message part: text, or the bytes of a file.
 */
public class XMPPMessagePart implements MessagePart {

    /**
     * Kept by setContent(String), which changes only the text, so a part stays text/plain unless a
     * type is given.
     */
    private String _contentType = "text/plain";
    private String _contentName;
    private String _text;
    private byte[] _bytes;

    public String getContent() throws CollaborationException {
        // Bytes are decoded on each call and the result is not stored, so _text stays null and
        // isBinary stays true.
        if (_text == null && _bytes != null) {
            try {
                return new String(_bytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new CollaborationException(e.getMessage(), e);
            }
        }
        return _text;
    }

    public void setContent(String content) throws CollaborationException {
        _text = content;
        _bytes = null;
    }

    /**
     * Sets the text through setContent(String) first, so the bytes are cleared before the type is
     * replaced.
     */
    public void setContent(String content, String type) throws CollaborationException {
        setContent(content);
        _contentType = type;
    }

    public void setContent(byte[] content, String type) throws CollaborationException {
        _bytes = content;
        _text = null;
        _contentType = type;
    }

    public byte[] getBytes() throws CollaborationException {
        // Example: text "é" yields two bytes; nothing is cached, so each call builds a new array.
        if (_bytes == null && _text != null) {
            try {
                return _text.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new CollaborationException(e.getMessage(), e);
            }
        }
        return _bytes;
    }

    /** Whether the content was given as bytes. */
    boolean isBinary() {
        return _bytes != null;
    }

    public String getContentType() {
        return _contentType;
    }

    public String getContentName() {
        return _contentName;
    }

    public void setContentName(String name) {
        _contentName = name;
    }
}
