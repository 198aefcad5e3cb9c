/*
 * Provides a personal-store session whose general session calls, including setSessionListener,
 * forward unchanged to the wrapped XMPPSession, while store operations come from the inherited
 * XMPPPersonalStoreService. Its one behavioural addition is in initialize, which first asks the
 * wrapped session for its presence service. Only after that call succeeds does it run the
 * superclass initialization.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionListener;
import com.sun.im.service.ConferenceService;
import com.sun.im.service.NewsService;
import com.sun.im.service.NotificationService;
import com.sun.im.service.PersonalStoreService;
import com.sun.im.service.PersonalStoreServiceListener;
import com.sun.im.service.PersonalStoreSession;
import com.sun.im.service.PresenceService;
import com.sun.im.service.PrivacyList;
import com.sun.im.service.RegistrationListener;
import com.sun.im.service.StreamingService;

import java.util.List;

public class XMPPPersonalStoreSession extends XMPPPersonalStoreService implements PersonalStoreSession {

    /**
     * Wrapped session used by every forwarding method and by initialize; the superclass receives
     * this same object.
     */
    private XMPPSession __session;


    /**
     * No initialize call is made here; callers must invoke initialize with their own
     * PersonalStoreServiceListener.
     */
    public XMPPPersonalStoreSession(XMPPSession s) {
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
     * The listener is set on the shared wrapped session, not stored in this object.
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

    public NewsService getNewsService() throws CollaborationException {
        return __session.getNewsService();
    }

    public PersonalStoreService getPersonalStoreService() 
	throws CollaborationException {

	return __session.getPersonalStoreService();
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

    public void initialize(PersonalStoreServiceListener psl)
        throws CollaborationException {

        // Runs before the superclass initialization; if accessService("presence") throws, the
        // exception propagates and super.initialize is never reached. The returned session is not
        // kept.
        __session.accessService("presence");
        // The listener goes to the inherited initialize unchanged, once the presence step has
        // completed.
        super.initialize(psl);
    }

    /**
     * Adding and removing listeners both throw UnsupportedOperationException; the listener can
     * only be set through setSessionListener.
     */
    public void addSessionListener(CollaborationSessionListener cl) {
        throw new UnsupportedOperationException();
    }

    public void removeSessionListener(CollaborationSessionListener cl) {
        throw new UnsupportedOperationException();
    }
}
