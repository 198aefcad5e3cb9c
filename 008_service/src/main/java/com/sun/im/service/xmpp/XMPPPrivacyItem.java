/*
 * Holds one privacy-list item: a type and access value fixed at construction, plus a subject and a
 * resource bit mask that can be set later.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.PrivacyItem;

/**
 * One item of a privacy list (XEP-0016).
 */
public class XMPPPrivacyItem implements PrivacyItem {

    private String _type;
    private int _access;
    /**
     * A value of 0 means no stanza-kind bits are set, which the list code treats as covering every
     * kind.
     */
    private int _resource = 0;
    private String _subject;

    XMPPPrivacyItem(String type, int access) {
        _type = type;
        _access = access;
    }

    public String getType() {
        return _type;
    }

    public int getAccess() {
        return _access;
    }

    public int getResource() {
        return _resource;
    }

    public void setResource(int resource) {
        _resource = resource;
    }

    public String getSubject() {
        return _subject;
    }

    public void setSubject(String subject) {
        _subject = subject;
    }
}
