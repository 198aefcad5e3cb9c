/*
 * Provides a notification-service session that forwards the general session calls to the wrapped
 * XMPPSession. Notification work is left to the inherited XMPPNotificationService. The constructor
 * builds that service on the same session, then passes this object to it as the
 * NotificationServiceListener. Messages then come in through onMessage and go to the single
 * NotificationSessionListener held here. Until setSessionListener supplies one, they are dropped.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionListener;
import com.sun.im.service.ConferenceService;
import com.sun.im.service.Message;
import com.sun.im.service.NewsService;
import com.sun.im.service.NotificationService;
import com.sun.im.service.NotificationServiceListener;
import com.sun.im.service.NotificationSession;
import com.sun.im.service.NotificationSessionListener;
import com.sun.im.service.PersonalStoreService;
import com.sun.im.service.PresenceService;
import com.sun.im.service.PrivacyList;
import com.sun.im.service.RegistrationListener;
import com.sun.im.service.StreamingService;

import java.util.List;

public class XMPPNotificationSession
    extends XMPPNotificationService
    implements NotificationSession, NotificationServiceListener {

    /**
     * The one message listener, null until setSessionListener receives a
     * NotificationSessionListener. It is not shared with the wrapped session.
     */
    private NotificationSessionListener _sessionListener;
    /**
     * Wrapped session behind every forwarding method; the superclass is built on this same object.
     */
    private XMPPSession __session;

    public XMPPNotificationSession(XMPPSession session) 
        throws CollaborationException {

        super(session);
        __session = session;
        // Called after __session is set and hands this object to the inherited initialize as its
        // NotificationServiceListener, so incoming messages reach onMessage.
        initialize(this);
    }

    /**
     * Callback from the notification service. It passes the message on when a listener is set and
     * otherwise discards it.
     */
    public void onMessage(Message message) {
        if (_sessionListener != null) {
            _sessionListener.onMessage(message);
        }
    }

    /**
     * This and the other session-level methods below forward to the wrapped session and return its
     * result or exception unchanged.
     */
    public CollaborationSession accessService(String name) 
        throws CollaborationException {

        return __session.accessService(name);
    }

    public CollaborationPrincipal createPrincipal(String name)
        throws CollaborationException {

        return __session.createPrincipal(name);
    }

    public CollaborationPrincipal createPrincipal(String name,
	String description) throws CollaborationException {

        return __session.createPrincipal(name, description);
    }

    public CollaborationPrincipal getPrincipal() throws CollaborationException {
        return __session.getPrincipal();
    }

    public void logout() {
        __session.logout();
    }

    public void changePassword(String password, RegistrationListener listener)
        throws CollaborationException {

        __session.changePassword(password, listener);
    }
    public void setSessionListener(CollaborationSessionListener listener) {
        // Only a NotificationSessionListener is stored. Other listener types and null return
        // silently, so the current listener stays in place and this method cannot clear it.
        if (!(listener instanceof NotificationSessionListener))
            return;

        _sessionListener = (NotificationSessionListener) listener;
    }

    public void unregister(RegistrationListener listener)
        throws CollaborationException {

        __session.unregister(listener);
    }

    public NotificationService getNotificationService()
        throws CollaborationException {

        return __session.getNotificationService();
    }

    public ConferenceService getConferenceService()
        throws CollaborationException {

        return __session.getConferenceService();
    }

    public PersonalStoreService getPersonalStoreService()
        throws CollaborationException {

        return __session.getPersonalStoreService();
    }

    public NewsService getNewsService()
        throws CollaborationException {

        return __session.getNewsService();
    }

    public PresenceService getPresenceService()
        throws CollaborationException {

        return __session.getPresenceService();
    }

    public void setDefaultPrivacyListName(String listName)
        throws CollaborationException {

        __session.setDefaultPrivacyListName(listName);
    }
    
    public StreamingService getStreamingService()
        throws CollaborationException {

        return __session.getStreamingService();
    }

    public void setActivePrivacyListName(String listName)
        throws CollaborationException {

        __session.setActivePrivacyListName(listName);
    }

    public void removePrivacyList(String listName)
        throws CollaborationException {

        __session.removePrivacyList(listName);
    }

    public List listPrivacyLists() throws CollaborationException {
        return __session.listPrivacyLists();
    }

    public PrivacyList getPrivacyList(String listName)
        throws CollaborationException {

        return __session.getPrivacyList(listName);
    }

    public String getDefaultPrivacyListName()
        throws CollaborationException {

        return __session.getDefaultPrivacyListName();
    }

    public String getActivePrivacyListName() throws CollaborationException {
	return __session.getActivePrivacyListName();
    }

    public PrivacyList createPrivacyList(String name)
        throws CollaborationException {

	return __session.createPrivacyList(name);
    }
    public void addPrivacyList(PrivacyList plist)
        throws CollaborationException {

	__session.addPrivacyList(plist);
    }

    /**
     * Multiple listeners are not supported: add and remove both throw
     * UnsupportedOperationException.
     */
    public void addSessionListener(CollaborationSessionListener cl) {
        throw new UnsupportedOperationException();
    }

    public void removeSessionListener(CollaborationSessionListener cl) {
        throw new UnsupportedOperationException();
    }
}
