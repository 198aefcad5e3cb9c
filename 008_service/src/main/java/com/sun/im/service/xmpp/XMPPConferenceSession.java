/*
 * Provides a conference-service session that answers the general session calls by forwarding them
 * to the XMPPSession it wraps. Conference operations come from the inherited
 * XMPPConferenceService. The constructor gives that service the same session, then passes this
 * object to it as the ConferenceServiceListener. Invitations therefore come in through onInvite
 * and go on to the single listener set by setSessionListener. Public conferences are listed by
 * reading conference entries from the personal store and resolving each address through the
 * conference service.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionListener;
import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceService;
import com.sun.im.service.ConferenceServiceListener;
import com.sun.im.service.ConferenceSession;
import com.sun.im.service.ConferenceSessionListener;
import com.sun.im.service.InviteMessage;
import com.sun.im.service.NewsService;
import com.sun.im.service.NotificationService;
import com.sun.im.service.PersonalConference;
import com.sun.im.service.PersonalStoreService;
import com.sun.im.service.PresenceService;
import com.sun.im.service.PrivacyList;
import com.sun.im.service.RegistrationListener;
import com.sun.im.service.StreamingService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class XMPPConferenceSession
        extends XMPPConferenceService
        implements ConferenceSession,
        ConferenceServiceListener {

    /**
     * The one invitation listener. It stays null until setSessionListener receives a
     * ConferenceSessionListener, and it is kept here rather than on the wrapped session.
     */
    private ConferenceSessionListener _sessionListener;
    /**
     * Wrapped session that handles the general session calls; the superclass is built on this same
     * object.
     */
    private XMPPSession __session;

    public XMPPConferenceSession(XMPPSession session)
            throws CollaborationException {
        super(session);
        __session = session;
        // Runs after __session is assigned and hands this object to the inherited initialize as
        // its ConferenceServiceListener. onInvite checks for a null listener, so invitations that
        // arrive before setSessionListener is called are dropped.
        initialize(this);
    }

    public Collection listPublicConferences(String domain)
            throws CollaborationException {


        // Conference entries are read from the personal store, not asked of the conference service
        // directly; the cast requires the session's personal store service to be an
        // XMPPPersonalStoreService.
        XMPPPersonalStoreService pss =
                (XMPPPersonalStoreService)
                __session.getPersonalStoreService();
        // Passes 0, the wildcard "*" and the "conference" category, then casts the result to
        // PersonalConference[]. An empty array gives an empty collection.
        PersonalConference[] pc =
                (PersonalConference[])
                pss.search(0, "*", "conference");


        Collection c = new ArrayList();
        for (int i = 0; i < pc.length; i++) {
            // Each entry's address is resolved through the session's conference service, so the
            // result holds what getPublicConference returns, in search order, rather than the
            // PersonalConference entries themselves.
            c.add(__session.getConferenceService().getPublicConference(
                    pc[i].getAddress()));
        }

        return c;
    }

    /**
     * This method and the ones through getPresenceService, as well as the privacy-list methods
     * below, forward unchanged to the wrapped session. Their results and exceptions are that
     * session's.
     */
    public CollaborationSession accessService(String service)
            throws CollaborationException {
        return __session.accessService(service);
    }

    public CollaborationPrincipal createPrincipal(String uid)
            throws CollaborationException {
        return __session.createPrincipal(uid);
    }

    public CollaborationPrincipal createPrincipal(String uid, String displayName)
            throws CollaborationException {
        return __session.createPrincipal(uid, displayName);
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

    public void setSessionListener(CollaborationSessionListener listener) {
        // Only a ConferenceSessionListener is kept. Any other listener, and null, return with no
        // change, so a listener once set cannot be cleared through this method.
        if (!(listener instanceof ConferenceSessionListener)) {
            return;
        }

        XMPPSessionProvider.debug("Setting conference listener");
        _sessionListener = (ConferenceSessionListener) listener;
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

    public NewsService getNewsService()
            throws CollaborationException {
        return __session.getNewsService();
    }

    public StreamingService getStreamingService()
            throws CollaborationException {
        return __session.getStreamingService();
    }

    public PersonalStoreService getPersonalStoreService()
            throws CollaborationException {
        return __session.getPersonalStoreService();
    }

    public PresenceService getPresenceService()
            throws CollaborationException {
        return __session.getPresenceService();
    }

    /**
     * Callback from the conference service. It forwards the same conference and message when a
     * listener is set; otherwise the invitation is discarded.
     */
    public void onInvite(Conference conference, InviteMessage message) {
        if (_sessionListener != null) {
            _sessionListener.onInvite(conference, message);
        }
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

    public String getDefaultPrivacyListName() throws CollaborationException {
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
     * Several listeners are not supported: add and remove both throw
     * UnsupportedOperationException, which leaves setSessionListener as the only way to attach
     * one.
     */
    public void addSessionListener(CollaborationSessionListener cl) {
        throw new UnsupportedOperationException();
    }

    public void removeSessionListener(CollaborationSessionListener cl) {
        throw new UnsupportedOperationException();
    }
}
