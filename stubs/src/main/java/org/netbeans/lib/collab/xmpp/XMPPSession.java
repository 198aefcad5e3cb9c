/*
 * Stand-in for org.netbeans.lib.collab.xmpp.XMPPSession, the library session that
 * com.sun.im.service.xmpp.XMPPSession.getDelegatedObject() returns. Only the news channel listing
 * that XMPPNewsSession calls is here; the listing itself is handed to a Lister that the 008 XMPP
 * implementation supplies.
 */
package org.netbeans.lib.collab.xmpp;

import java.util.Collection;

import org.netbeans.lib.collab.CollaborationException;

public class XMPPSession {

    /**
     * Does the real channel listing: implemented by the owner of this object.
     */
    public interface Lister {
        public Collection listNewsChannels(String pattern) throws Exception;
    }

    private Lister _lister;

    public XMPPSession(Lister lister) {
        _lister = lister;
    }

    public Collection listNewsChannels(String pattern) throws CollaborationException {
        if (_lister == null) {
            throw new CollaborationException("No news service");
        }
        try {
            return _lister.listNewsChannels(pattern);
        } catch (CollaborationException e) {
            throw e;
        } catch (Exception e) {
            throw new CollaborationException(e.getMessage(), e);
        }
    }
}
