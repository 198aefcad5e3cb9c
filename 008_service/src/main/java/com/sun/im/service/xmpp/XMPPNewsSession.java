/*
 * Provides a news-service session whose general session calls, including setSessionListener,
 * forward unchanged to the wrapped XMPPSession. News operations come from the inherited
 * XMPPNewsService, which is built on the same session. listNewsChannels reaches past the wrapper
 * to the library's session object, then turns the library's exception type back into this
 * package's.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionListener;
import com.sun.im.service.ConferenceService;
import com.sun.im.service.NewsService;
import com.sun.im.service.NewsSession;
import com.sun.im.service.NotificationService;
import com.sun.im.service.PersonalStoreService;
import com.sun.im.service.PresenceService;
import com.sun.im.service.PrivacyList;
import com.sun.im.service.RegistrationListener;
import com.sun.im.service.StreamingService;
import com.sun.im.service.util.ReflectUtil;

import java.util.Collection;
import java.util.List;

import org.jabberstudio.jso.JID;

public class XMPPNewsSession extends XMPPNewsService implements NewsSession {

    private final JID pubSubService = new JID("pubsub.jabber.org");
    
    /**
     * Wrapped session that serves the forwarded calls; the superclass receives this same object.
     */
    private XMPPSession __session;

    /**
     * Unlike the conference and notification sessions, this constructor calls no initialize, so no
     * listener is handed to the inherited service here.
     */
    public XMPPNewsSession(XMPPSession s) {
        super(s);
        __session = s;
    }

    /**
     * From here through addPrivacyList, each method forwards to the wrapped session and returns
     * its result or exception unchanged.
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
        String displayName) throws CollaborationException {

        return __session.createPrincipal(name, displayName);
    }

    public CollaborationPrincipal getPrincipal() 
        throws CollaborationException {

        return __session.getPrincipal();
    }

    public void logout() {
        __session.logout();
    }

    public void changePassword(String password, RegistrationListener listener)
        throws CollaborationException {

        __session.changePassword(password, listener);
    }

    /**
     * The listener goes to the shared wrapped session instead of being kept here, so it is set for
     * that session as a whole.
     */
    public void setSessionListener(CollaborationSessionListener listener) {
        __session.setSessionListener(listener);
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

    public StreamingService getStreamingService() 
        throws CollaborationException {

        return __session.getStreamingService();
    }

    public void setDefaultPrivacyListName(String listName) 
        throws CollaborationException {

        __session.setDefaultPrivacyListName(listName);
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

    public String getActivePrivacyListName() 
        throws CollaborationException {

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

    public Collection listNewsChannels(String pattern) 
        throws CollaborationException {

        try {
            // Requires the wrapped session's delegated object to be the library's XMPPSession; any
            // other type fails the cast with ClassCastException. The pattern is passed on
            // unchanged.
            return ((org.netbeans.lib.collab.xmpp.XMPPSession)
                (__session.getDelegatedObject())).listNewsChannels(pattern);
        } catch (org.netbeans.lib.collab.CollaborationException ce) {
            // The library's CollaborationException is mapped through
            // ReflectUtil.getDelegatorObject and cast to this package's CollaborationException, so
            // callers see only the wrapper type.
            throw (CollaborationException) 
                ReflectUtil.getDelegatorObject(ce);
        }
    }

    /**
     * Adding and removing listeners both throw UnsupportedOperationException; setSessionListener
     * is the only supported way to register one.
     */
    public void addSessionListener(CollaborationSessionListener cl) {
        throw new UnsupportedOperationException();
    }

    public void removeSessionListener(CollaborationSessionListener cl) {
        throw new UnsupportedOperationException();
    }
}
