/*
 * Runs the HTTP binding session layer of a gateway. It creates a session from a client's opening
 * body element, keeps maps from session id to session, to component session id and to bound user
 * id, and routes each packet arriving from the server into the matching session's queue. The
 * singleton must be initialise()d before sessions are created or cleaned. That call starts a
 * reaper thread and registers the singleton with ComponentSession for state changes and server
 * packets. The three session maps and removedSidList are all guarded by the sidToSession monitor,
 * while generatedSid and staleGeneratedSid use their own monitors.
 */
package com.sun.im.gateway.http;

import com.sun.im.gateway.http.util.GatewayLog;
import com.sun.im.gateway.http.util.GatewayUtil;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.StreamAttribute;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamFeatureset;
import org.jabberstudio.jso.event.PacketEvent;
import org.jabberstudio.jso.x.core.BindQuery;
import org.jabberstudio.jso.x.disco.DiscoInfoQuery;
import org.w3c.dom.Element;

public class HTTPBindSessionManager implements
    ManagerConstants, ComponentListener, PacketHandler {

    //
    // Namespace marking a gatewayed stream error packet.
    //
    public static final NSI GEP_STREAM_ERROR = new NSI("streamerror", "sun:xmpp:gatewayed:streamerror");

    /**
     * Namespace-less NSIs used by changeNSI to create fresh presence, iq and message nodes; the
     * target namespace is then written as an explicit xmlns attribute.
     */
    private static NSI IQ_NSI = new NSI("iq", null);
    private static NSI MESSAGE_NSI = new NSI("message", null);
    /**
     * changeNSI is only ever handed this NSI, so the rebuilt packets carry the jabber:client
     * namespace URI.
     */
    private static final NSI CLIENT_NSI = new NSI("client_nsi", "jabber:client");
    private static NSI PRESENCE_NSI = new NSI("presence", null);

    //
    // handshake packets: ignore this. not applicable for the gateway.
    //
    public static final String ELEMENT_HANDSHAKE = "handshake";
    public static final NSI HANDSHAKE_NSI = new NSI(ELEMENT_HANDSHAKE, null);

    /**
     * Set in the constructor from a SecureRandom long; each session's auth session id is this
     * prefix, a slash and the sid.
     */
    private String authSessionIdPrefix;

    /**
     * sid to HTTPBindSession. A session stays here after cleanupSession marks it terminated, until
     * the reaper drops it; its monitor also guards the two maps and the list that follow.
     */
    private Map sidToSession = new HashMap();
    /**
     * Holds HTTPBindSession objects, not sid strings, that cleanupSession has terminated; the
     * reaper drops each one from sidToSession once its terminated timestamp is older than its
     * inactivity.
     */
    private List removedSidList = new LinkedList();
    /**
     * sid to component session id, filled together with sidToSession and emptied by
     * cleanupSession; sessionStateChanged scans it to find sessions on a disconnected component.
     */
    private Map sidToComponentSession = new HashMap();

    // mapping between 'userids' and sessions
    private Map jidToSession = new HashMap();

    // sids which have been generated earlier
    private Map generatedSid = new HashMap();
    /**
     * Sids no longer in use whose reservation in generatedSid may be released; fed by failed
     * creations and by the reaper, drained in halves by the reaper.
     */
    private List staleGeneratedSid = new LinkedList();

    /**
     * Set once by initialise; createNewSession and cleanupSession throw IllegalStateException
     * while it is false.
     */
    private boolean initialised = false;

    // flag to force the id fudging
    private boolean forceIdFudge = false;

    /**
     * Eager singleton; initialise registers this instance with ComponentSession whichever object
     * the call is made on.
     */
    private static HTTPBindSessionManager instance = new HTTPBindSessionManager();

    /**
     * Produces candidate sids; generateSID retries until a candidate is not already reserved.
     * Replaceable through setSIDGenerator.
     */
    private SIDGenerator sidGenerator = new SimpleSIDGenerator();

    public static HTTPBindSessionManager  getInstance() {
        return instance;
    }

    public HTTPBindSessionManager() {
        // The random prefix makes auth session ids differ between manager instances even when two
        // issue the same sid.
        Random rand = new SecureRandom();
        setAuthSessionIdPrefix(rand.nextLong() + "");
    }

    //
    // only the singleton instance created via getInstance() call needs to be
    // initialised
    //
    public void initialise() {
        // A repeated call returns here, so only one reaper thread is started per instance.
        if (initialised)
            return;
        initialised = true;
        // The reaper keeps running until terminate() sets the flag and the thread next wakes up.
        Runnable cleaner = new SessionManagerCacheCleaner();
        Thread th = new Thread(cleaner);
        th.start();

        // listen to the component session state changes
        ComponentSession.addSessionStateChanged(instance);
        // listen to the packets from the server
        ComponentSession.setPacketHandler(instance);
    }

    public void terminate() {
        // Only stops the reaper, which exits at its next wake-up, up to half the default
        // inactivity later; live sessions are not cleaned up.
        setTerminated(true);
    }

    public void setForceIdFudge(boolean forceIdFudge) {
        this.forceIdFudge = forceIdFudge;
    }

    public boolean isForceIdFudge() {
        return forceIdFudge;
    }

    private boolean terminated = false;

    private void setTerminated(boolean terminated) {
        this.terminated = terminated;
    }

    protected boolean isTerminated() {
        return terminated;
    }

    public void setSIDGenerator(SIDGenerator sidGenerator) {
        // A null generator is ignored and the current one is kept.
        if (null != sidGenerator)
            this.sidGenerator = sidGenerator;
    }

    //
    //<body content='text/xml; charset=utf-8'
    //      'http://jabber.org/protocol/httpbind'
    // to=''
    // route=''
    // rid='' wait='60' hold='1' />
    //
    public void createNewSession(final Element bodyElement,
        final ContentHandler contentHandler,
        final ErrorHandler errorHandler) throws IOException {
        // Requires initialise(), because the reaper must be running to reclaim the sid reserved
        // below.
        if (!initialised)
            throw new IllegalStateException("Not initialised");

        // The sid is reserved before the request is validated, so every failure path below puts it
        // on staleGeneratedSid for the reaper to release later.
        String sid = generateSID();

        int clientWait =
            GatewayUtil.getIntAttribute(bodyElement, "wait");
        int hold = GatewayUtil.getIntAttribute(bodyElement, "hold");
        // A negative hold becomes 1 and zero is kept; anything above getMaxHold() is clamped, e.g.
        // hold 15 with maxHold 10 gives 10.
        hold = hold < 0 ? 1 : hold;
        if (hold > getMaxHold()) {
            hold = getMaxHold();
        }
        String domain =
            GatewayUtil.getStringAttribute(bodyElement, "to");
        // A blank 'to' counts as missing and makes the request fail with improper-addressing.
        domain = ((null == domain) || (0 == domain.trim().length())) ? null : domain;
        String routeServer =
            GatewayUtil.getStringAttribute(bodyElement, "route");
        // A blank route is treated as absent and passed on as null to ComponentSessionManager.
        routeServer =
            ((null == routeServer) ||
            (0 == routeServer.trim().length())) ? null : routeServer;
        long rid = GatewayUtil.getLongAttribute(bodyElement, "rid");
        String contentType =
            GatewayUtil.getStringAttribute(bodyElement, "content");
        // A blank content type falls back to getDefaultContentType() once the request is accepted.
        contentType =
            ((null == contentType) ||
            (0 == contentType.trim().length())) ? null : contentType;

        GatewayLog.info("Creating a new session - sid "
            + sid + " , rid : " + rid);

        // Used only when validation fails: improper-addressing if 'to' is missing, otherwise
        // undefined-condition for a non-positive wait or rid.
        String errorCondition = "undefined-condition";
        if (null == domain) {
            errorCondition = "improper-addressing";
        }

        // A session is created only with a positive wait, a positive rid and a non-blank domain.
        if ((clientWait > 0) &&
            (rid > 0) && (null != domain)) {

            //
            //wait - The longest time (in seconds) that the connection
            //manager is allowed to wait before responding to any request
            //during the session. This enables the client to limit the
            //delay before it discovers any network failure.
            //
            //hold - The maximum number of requests the connection manager
            //is allowed to keep waiting at any one time during the session.
            //If the client is unlikely to have more than one request
            //outstanding at any one time then it may specify a value of '1'
            //s to ensure that the connection manager responds immediately to
            //any request.
            //
            //content - The value of the 'Content-Type' HTTP header that the
            //client would prefer to use during the session. The connection
            //manager must reply using this value (although it does not need
            //to reply with the same value - for example, it may reply with
            //the value 'application/binary+xml' to signal the client to use
            //a binary XML encoding for the session). If this attribute is
            //not included, the connection manager will determine the
            //session's content type.
            //
            //inactivity
            //The longest time (in seconds) that the client may have no
            //outstanding request during the session. If a connection
            //manager specifies an inactivity period under its namespace,
            //clients must be prepared to send empty requests at the
            //specified interval while the session is otherwise inactive.
            //
            //polling - The minimum interval (in seconds) that the client
            //is permitted to wait between two successive requests during the
            //session, where a successive request is one that directly
            //follows an earlier request. If a connection manager specifies
            //a polling period under its namespace, clients must not send
            //successive requests at an interval shorter than that polling
            //period (this helps to manage the connection manager's use of
            //network bandwidth and routing resources).
            //
            //requests
            //The maximum number of simultaneous requests the client is
            //allowed to make for this stream (see the definition of
            //<hold/>).
            //

            int requests = getDefaultRequests();
            int inactivity = getDefaultInactivity();
            int polling = getDefaultPolling();

            // requests must be larger than hold; with the default 2 and hold 2, requests becomes
            // 3.
            if (requests <= hold) {
                requests = hold + 1;
            }

            contentType = (null == contentType) ? getDefaultContentType() : contentType;

            // Leaves time for two round trips and caps the result at the configured wait:
            // clientWait 60, round trip 1 and default 60 give min(58, 60) = 58.
            int wait = Math.min((clientWait - (2 * getDefaultRoundTripDelay())),
                getDefaultWaitTime());

            // If the margin leaves nothing, e.g. clientWait 2 gives min(0, 60) = 0, the client's
            // own wait is used unchanged.
            wait = (wait > 0 ? wait : clientWait);

            // Polling must stay below wait; with wait 1 and polling 1, integer halving gives
            // polling 0.
            polling = (polling >= wait ? (wait / 2) : polling);

            HTTPBindSession session = new HTTPBindSession(rid);
            session.setSID(sid);
            session.setRequests(requests);
            session.setInactivity(inactivity);
            session.setPolling(polling);
            session.setWaitTime(wait);
            session.setTimestamp(System.currentTimeMillis());
            // Null from the manager means no component connection for this domain and route, which
            // is reported below as host-unknown.
            session.setComponentSession(ComponentSessionManager.getInstance(domain, routeServer));
            session.setContentType(contentType);
            // '<prefix>/<sid>' is the auth session id
            session.setAuthSessionId(authSessionIdPrefix + "/" + sid);
            session.setHold(hold);

            // 'Session' created successfully.
            // The component session is trying to connect to the server.
            // Let us inform the client.

            // In case of failure send the appropriate error message
            if (null == session.getComponentSession()) {
                // Error replies here are not forwarded to the server, since no session was
                // registered.
                errorHandler.setId(400);
                errorHandler.setCondition("host-unknown");
                errorHandler.setMessageServerOnTermination(false);
                synchronized (staleGeneratedSid) { staleGeneratedSid.add(sid); }
                errorHandler.terminateConnection();
                return;
            } else {
                // The session is refused unless its component connection is both connected and not
                // terminated.
                boolean connected =
                    (session.getComponentSession().isConnected() &&
                    (!session.getComponentSession().isTerminated()));
                if (!connected) {
                    errorHandler.setId(400);
                    errorHandler.setCondition("remote-connection-failed");
                    errorHandler.setMessageServerOnTermination(false);
                    synchronized (staleGeneratedSid) { staleGeneratedSid.add(sid); }
                    errorHandler.terminateConnection();
                    return;
                }
            }

            // Both maps are updated under one lock, so sessionStateChanged never finds a sid in
            // sidToComponentSession without its session.
            synchronized (sidToSession) {
                sidToSession.put(sid, session);
                sidToComponentSession.put(sid, session.getComponentSession().getId());
            }
            GatewayLog.info("sid - " + sid +
                " using server : " + session.getComponentSession().getHost());

            // set the session and the rid to the response handler
            contentHandler.setSession(session);
            contentHandler.setRid(rid);

            StringBuffer sb = new StringBuffer();
            // Builds the session creation response: the component's authid, the negotiated wait,
            // inactivity, polling and requests, and the new sid, all under the httpbind namespace.
            sb.append("<body")
                .append(" authid='")
                .append(session.getComponentSession().getAuthId())
                .append("' wait='").append(wait).append('\'')
                .append(" inactivity='")
                .append(inactivity).append('\'')
                .append(" polling='").append(polling).append('\'')
                .append(" requests='").append(requests).append('\'')
                .append(" sid='").append(sid).append('\'')
                .append(" xmlns='")
                .append("http://jabber.org/protocol/httpbind").append('\'').append('>');

            // When the component session offers a feature set for the domain, its string form is
            // embedded inside the body element.
            StreamFeatureset features =
                session.getComponentSession().getStreamFeatureset(domain);
            if (null != features) {
                sb.append(features);
            }
            sb.append("</body>");
            contentHandler.setHeader(sb.toString());
            contentHandler.done();
        } else {
            errorHandler.setId(400);
            errorHandler.setCondition(errorCondition);
            errorHandler.setRemoteError("Syntax Error");
            errorHandler.setMessageServerOnTermination(false);
            synchronized (staleGeneratedSid) { staleGeneratedSid.add(sid); }
            errorHandler.terminateConnection();
        }
    }

    public HTTPBindSession getSession(String sid) {
        // Every successful lookup refreshes the timestamp, so any access counts as activity for
        // the reaper. Sessions already terminated by cleanupSession are still returned while they
        // remain in the map.
        HTTPBindSession retval = null;
        synchronized (sidToSession) {
            retval = (HTTPBindSession)sidToSession.get(sid);
            if (null != retval) {
                retval.setTimestamp(System.currentTimeMillis());
            }
        }
        return retval;
    }

    HTTPBindSession getSession_userID(String userId) {
        // Reads jidToSession under the sidToSession monitor, which guards that map too; a null
        // user id returns null.
        HTTPBindSession retval = null;
        if (null == userId)
            return null;
        synchronized (sidToSession) {
            retval = (HTTPBindSession)jidToSession.get(userId);
        }
        return retval;
    }

    boolean cleanupUserSession(String userId, String sid) {
        // Removes the user mapping only if it still points to this sid, leaving the session itself
        // registered. Returns true when a mapping was removed, telling the caller to send
        // unavailability to the server.
        boolean sendUnavailabilityToServer = false;
        if ((null == userId) || (null == sid))
            return sendUnavailabilityToServer;

        synchronized (sidToSession) {
            HTTPBindSession session =
                (HTTPBindSession)sidToSession.get(sid);
            if (null != session) {
                HTTPBindSession tsession =
                    (HTTPBindSession)jidToSession.get(userId);
                if ((null != tsession) && (tsession.getSid().equals(sid))) {
                    jidToSession.remove(userId);
                    sendUnavailabilityToServer = true;
                }
            }
        }
        return sendUnavailabilityToServer;
    }

    //
    // cleanups session and indicates if unavailability needs to be
    // sent to server
    //
    private boolean cleanupSession(String sid) {
        // The result is true only when this call removed the user's jidToSession entry, so a user
        // already rebound to a newer session is not logged out.
        boolean sendUnavailabilityToServer = false;
        if (!initialised)
            throw new IllegalStateException("Not initialised");
        synchronized (sidToSession) {
            HTTPBindSession session =
                (HTTPBindSession)sidToSession.get(sid);
            if (null != session) {
                String userId = session.getUserId();
                if (null != userId) {
                    HTTPBindSession tsession =
                        (HTTPBindSession)jidToSession.get(userId);
                    if ((null != tsession) && (tsession.getSid().equals(sid))) {
                        jidToSession.remove(userId);
                        sendUnavailabilityToServer = true;
                    }
                }
                // The session stays in sidToSession; putting it on removedSidList lets the reaper
                // drop it once its terminated time is older than its inactivity.
                removedSidList.add(session);
                session.setTerminated(true);
            }

            // Removed even for an unknown sid, which keeps terminated sessions out of
            // sessionStateChanged's scan.
            sidToComponentSession.remove(sid);
        }
        return sendUnavailabilityToServer;
    }

    //
    // sends the unavailability/logout message to the server
    //
    private void notifyUnavailabilityToServer(HTTPBindSession session) {
        if (null != session) {
            session.sendUnavailableToServer();
        }
    }

    /**
     * messageServer indicates if unavailability
     * needs to be sent to server.
     */
    public void forceRemoveSession(String sid, boolean messageServer) {
        // The session is fetched first because cleanupSession does not return it; this lookup also
        // refreshes its timestamp.
        HTTPBindSession session =
            getSession(sid);
        boolean needSendUnavailabilityToServer =
            cleanupSession(sid);
        // The server is notified only when asked and only when the user's mapping pointed to this
        // session.
        if (messageServer && needSendUnavailabilityToServer) {
            notifyUnavailabilityToServer(session);
        }
    }

    protected void bindSession(String sid, String userid) {
        if (GatewayLog.isDebugOn()) {
            GatewayLog.debug("bindSession : "
                + sid + " , userid : " + userid);
        }
        // A null or blank sid or user id is ignored without any change.
        if ((null == sid) || (null == userid) ||
            (0 == userid.trim().length()) ||
            (0 == sid.trim().length()))
            return;

        synchronized (sidToSession) {
            HTTPBindSession session =
                (HTTPBindSession)sidToSession.get(sid);
            if (null != session) {
                session.setUserId(userid);
                // The user now maps to the new session; a previous live session for the same user
                // is only logged, not closed or terminated.
                HTTPBindSession prevSession =
                    (HTTPBindSession)jidToSession.put(userid, session);

                if ((null != prevSession) &&
                    (!prevSession.isTerminated()) &&
                    (!prevSession.isCloseOnPoll())) {
                    GatewayLog.warning("bindSession - replacing : "
                        + prevSession.getSid() + " session with " + sid
                        + " for userid : " + userid);
                }
            }
        }
    }

    protected String generateSID() {
        // The loop ends only when the generator yields a value not yet in generatedSid; that value
        // is reserved in the same locked step, so two threads cannot both claim it.
        boolean done = false;
        String retval = null;
        while (!done) {
            retval = sidGenerator.generateSID();
            synchronized (generatedSid) {
                if (null == generatedSid.get(retval)) {
                    generatedSid.put(retval, retval);
                    break;
                }
            }
        }
        return retval;
    }

    /**
     * Reaper loop. It drops sessions idle longer than their inactivity, finally removes terminated
     * sessions, notifies the server and recycles sid reservations.
     */
    class SessionManagerCacheCleaner implements Runnable {
        /**
         * Counts wake-ups so the stale sid reservations are released on every tenth one.
         */
        private int generatedCleanupCount = 0;
        private int generatedCleanupMaxCount = 10;
        public void run() {
            // Half the default inactivity in milliseconds (120 gives 60000), read once when the
            // thread starts, so later setDefaultInactivity calls do not change it.
            long sleepTime = (getDefaultInactivity() * 1000) / 2;
            boolean done = false;
            while (!done) {
                try {
                    try {
                        // An interrupt only ends the sleep early; the pass below runs as usual.
                        Thread.currentThread().sleep(sleepTime);
                    } catch (InterruptedException iEx) {
                    }
                    if (!isTerminated()) {
                        if (GatewayLog.isDebugOn())
                            GatewayLog.debug("Session reaper wakes up !");

                        // Sessions needing a server notification are collected under the lock and
                        // notified after it is released.
                        List notifyServerList = new LinkedList();
                        List cleanedSidList = new LinkedList();
                        synchronized (sidToSession) {
                            Iterator iter = sidToSession.values().iterator();
                            // Whole seconds, so the comparisons below work in the same unit as the
                            // session inactivity.
                            long timstamp = System.currentTimeMillis() / 1000;
                            while (iter.hasNext()) {
                                // A session is idle when the seconds since its last timestamp
                                // exceed its inactivity; with inactivity 120, a session last
                                // touched 121 seconds ago is removed.
                                HTTPBindSession session = (HTTPBindSession)iter.next();
                                String sid = session.getSid();
                                // in seconds
                                if ((timstamp - (session.getTimestamp() / 1000)) >
                                    session.getInactivity()) {
                                    GatewayLog.info("Session reaper removing : " + sid);
                                    // cleanupSession takes the sidToSession monitor again, which
                                    // Java allows for the thread already holding it; it also adds
                                    // the session to removedSidList.
                                    if (cleanupSession(sid)) {
                                        notifyServerList.add(session);
                                    }
                                    // Removing through the values iterator deletes the map entry
                                    // without disturbing the iteration.
                                    iter.remove();
                                    cleanedSidList.add(sid);
                                }
                            }
                            // Second pass: sessions terminated earlier, e.g. by
                            // forceRemoveSession, leave sidToSession once their terminated
                            // timestamp is older than their inactivity.
                            iter = removedSidList.iterator();
                            while (iter.hasNext()) {
                                HTTPBindSession session = (HTTPBindSession)iter.next();
                                String sid = session.getSid();
                                // in seconds
                                if ((timstamp - (session.getTerminatedTimestamp() / 1000)) >
                                    session.getInactivity()) {
                                    iter.remove();
                                    sidToSession.remove(sid);
                                    cleanedSidList.add(sid);
                                }
                            }
                        }

                        Iterator iter = notifyServerList.iterator();
                        while (iter.hasNext()) {
                            HTTPBindSession session = (HTTPBindSession)iter.next();
                            if (GatewayLog.isDebugOn()) {
                                GatewayLog.debug("Session reaper notifying server : "
                                    + session.getSid());
                            }
                            notifyUnavailabilityToServer(session);
                        }
                        iter = null;

                        // Stale reservations are released only on every tenth wake-up.
                        generatedCleanupCount++;
                        if (generatedCleanupCount >= generatedCleanupMaxCount) {
                            generatedCleanupCount = 0;
                            if (GatewayLog.isDebugOn())
                                GatewayLog.debug("Cleaning up stale generatedSid's : "
                                    + staleGeneratedSid.size());

                            // Locks are taken in the order staleGeneratedSid then generatedSid;
                            // generateSID takes only generatedSid, so the two paths cannot
                            // deadlock.
                            synchronized (staleGeneratedSid) {
                                synchronized (generatedSid) {
                                    // Releases the older half, rounded up: 5 stale sids release 3,
                                    // 1 releases 1 and 0 releases none, since the list is appended
                                    // to and read from the front.
                                    int max = (staleGeneratedSid.size() + 1) / 2;
                                    iter = staleGeneratedSid.iterator();
                                    for (int count = 0; count < max; count++) {
                                        generatedSid.remove(iter.next());
                                        iter.remove();
                                    }
                                }
                            }
                            if (GatewayLog.isDebugOn())
                                GatewayLog.debug("Cleaning up stale DONE : "
                                    + generatedSid.size());
                        }

                        // Sids reaped in this pass are queued only after the release step, so none
                        // of them is freed before a later batch.
                        if (cleanedSidList.size() > 0) {
                            synchronized (staleGeneratedSid) {
                                iter = cleanedSidList.iterator();
                                while (iter.hasNext()) {
                                    String sid = (String)iter.next();
                                    staleGeneratedSid.add(sid);
                                }
                            }
                        }
                    } else {
                        break;
                    }
                } catch (Exception ex) {
                    if (GatewayLog.isDebugOn())
                        GatewayLog.debug("Session reaper caught unexpected exception : ",
                            ex);
                    GatewayLog.error("Session reaper caught unexpected exception : " + ex);
                }
            }
        }
    }

    //
    // ComponentListener methods begin

    //
    // mark the sessions of a disconnected component to close on poll
    //
    public void sessionStateChanged(int oldState, int newState, String componentId) {
        // A null component id throws NullPointerException; only a real change into DISCONNECTED
        // does any work.
        if (null == componentId)
            throw new NullPointerException("componentId cannot be null");
        // Affected sessions are not removed, only marked to close on the next poll.
        if ((oldState != newState) && (ComponentListener.DISCONNECTED == newState)) {
            // cleanup
            GatewayLog.info("HTTPComponentListener.DISCONNECTED " +
                "- so cleaning sessions : " + componentId);

            synchronized (sidToSession) {
                Iterator iter = sidToComponentSession.keySet().iterator();
                while (iter.hasNext()) {
                    String sid = (String)iter.next();
                    String id = (String)sidToComponentSession.get(sid);
                    // Only sids still in sidToComponentSession are matched, and cleanupSession
                    // removes those entries, so sessions already terminated are skipped.
                    if (componentId.equals(id)) {
                        HTTPBindSession session =
                            (HTTPBindSession)sidToSession.get(sid);
                        if (GatewayLog.isDebugOn())
                            GatewayLog.debug("Session [" + session.getSid() + "] set to closeOnPoll");
                        // The session is not removed here; it is only flagged to close at its next
                        // poll.
                        session.setCloseOnPoll(true);
                    }
                }
            }
        }
    }

    // 'data' packet is expected to reset the id to unfudged value
    public void handleServerPacket(PacketEvent evt, String componentId) {
        evt.getContext();
        // Packets from the server either address a bound user in 'to' or carry the session id
        // encoded in their 'id'. GatewayUtil extracts that sid and restores the client's original
        // id before the packet is queued.
        Packet data = evt.getData();
        JID to = data.getTo();
        HTTPBindSession session = null;

        HTTPBindSession checkSession = null;
        boolean closeAfterProcess = false;

        String id = data.getID();

        boolean authDone = false;
        String authId = null;

        //
        // ignore this. not applicable for the gateway.
        //
        if (ELEMENT_HANDSHAKE.equals(data.getLocalName())) {
            if (GatewayLog.isDebugOn()) {
                GatewayLog.debug("handleServerPacket : " +
                    "ignoring handshake packet - " + data);
            }
            return;
        }
        if (GatewayLog.isDebugOn()) {
            GatewayLog.debug("handleServerPacket , to : "
                + to + " , id : " + id);
        }

        // With no 'to', the only way to find the session is the sid inside the id; an id without a
        // sid leaves session null.
        if (null == to) {
            // unfudge the 'id'
            if (null != id) {
                String sid = GatewayUtil.getSidFromId(id);
                id = GatewayUtil.unfudgeId(id);
                data.setID(id);
                if (null != sid) {
                    session = getSession(sid);
                }
            }
        } else {
            String sid = null;
            // A sid is taken from the id only when unfudging changed it, meaning the gateway had
            // encoded a sid there.
            if (null != id) {
                String newId = GatewayUtil.unfudgeId(id);
                if (!id.equals(newId)) {
                    sid = GatewayUtil.getSidFromId(id);
                    id = newId;
                    data.setID(id);
                }
            }
            // The bound user id is tried first, since it names the session the server addressed.
            session = getSession_userID(to.toString());

            if (null == session) {
                if (GatewayLog.isDebugOn()) {
                    GatewayLog.debug("handleServerPacket : session == null , probing sid map");
                }
                // When no user is bound yet, the id's sid locates the session and 'to' becomes the
                // auth id, marking authentication as done.
                if (null != sid) {
                    authId = to.toString();
                    session = getSession(sid);
                    authDone = true;
                } else {
                    if (GatewayLog.isDebugOn()) {
                        GatewayLog.debug("Unexpected packet from server " +
                            "without a way to find 'to' or 'sid'");
                        GatewayLog.debug("packet : " + data);
                    }
                }
            } else if (null != sid) {
                // When both user and sid are known, checkSession is the session named by the id,
                // to detect a packet reaching a session other than the one that sent the request.
                authId = data.getTo().toString();
                // some packets can be broadcast
                // (most notably presence unavailable)
                // Cleanup the session for the
                // such packets

                checkSession = getSession(sid);
                // If the two sessions differ and their primary JIDs match or either is unknown,
                // both are closed after this packet is delivered.
                if ((null != session)
                    && (null != checkSession)
                    && (checkSession != session)) {
                    //
                    // Sessions are not the same
                    // So both these sessions have to be closed
                    // Consider this as an error packet
                    // Broadcasted
                    //
                    if (((null == checkSession.getPrimaryJID())
                        || (null == session.getPrimaryJID()))
                        || (checkSession.getPrimaryJID().equals(session.getPrimaryJID()))){
                        closeAfterProcess = true;
                                                if (GatewayLog.isDebugOn()) {
                        GatewayLog.debug("checkSession != session : " +
                            checkSession + " , " + session);
                                                }
                    }
                }
            }
        }

        if (null != session) {
            // A non-error bind result carries the client's full JID; it becomes the auth id and
            // marks authentication as done.
            if (data instanceof InfoQuery) {
                InfoQuery query = (InfoQuery)data;
                if ((null != query.getExtension("urn:ietf:params:xml:ns:xmpp-bind")) &&
                    (org.jabberstudio.jso.InfoQuery.ERROR != query.getType())) {
                    // search the packet to see if this is a
                    // bind result, in that case set authId to <jid/>
                    BindQuery bq = (BindQuery)
                        query.listExtensions("urn:ietf:params:xml:ns:xmpp-bind").get(0);
                    authId = bq.getJID().toString();
                    authDone = true;
                }
            }

            // Need to change the NSI of the incoming packets from
            // jabber:component:accept to jabber:client namespace
            // this would be required for the BOSH clients

            NSI nsi = data.getNSI();
            try {
                if ((null!= nsi) && "jabber:component:accept".equals(nsi.getNamespaceURI())) {
                    // Packets in the component namespace are rebuilt under jabber:client; if the
                    // rebuild throws, the original packet is queued unchanged.
                    data = changeNSI(data, data.getDataFactory(), CLIENT_NSI);
                }
            } catch (Exception ex) {
                if (GatewayLog.isDebugOn())
                    GatewayLog.debug("Exception thrown : ", ex);
            }

            ServerResponse serverResponse =
                new ServerResponse(null, null, data);
            serverResponse.setAuthDone(authDone);
            serverResponse.setAuthId(authId);
            // messageType is 2 for packets whose NSI equals GEP_STREAM_ERROR and 1 otherwise; it
            // is passed on to enqueue.
            int messageType = 1;
            if ((null != nsi) && nsi.equals(GEP_STREAM_ERROR)) {
                serverResponse.setStreamError(true);
                messageType = 2;
            }

            if (closeAfterProcess) {
                final HTTPBindSession tempCheckSession = checkSession;
                final HTTPBindSession tempSession = session;
                assert ((1 == messageType) ||
                    (serverResponse.isStreamError()));

                // The runnable handed to enqueue sends unavailability for both sessions to the
                // server and flags both to close on their next poll.
                session.enqueue(serverResponse, new Runnable() {
                    public void run() {
                        tempCheckSession.sendUnavailableToServer();
                        tempSession.sendUnavailableToServer();
                        tempCheckSession.setCloseOnPoll(true);
                        tempSession.setCloseOnPoll(true);
                    }
                }, messageType);
            } else {
                boolean closeOnPoll = false;
                if (data instanceof Presence) {
                    // if it is the primary jid
                    // set the session to close on poll
                    if (Presence.UNAVAILABLE.equals(data.getType()) &&
                        (null != data.getFrom()) &&
                        (data.getFrom().equals(session.getPrimaryJID())) &&
                        ((null == data.getTo()) ||
                        (data.getTo().equals(session.getPrimaryJID())))) {
                        // this is for the primary jid
                        closeOnPoll = true;
                    }
                }
                if (!closeOnPoll) {
                    assert ((1 == messageType) ||
                        (serverResponse.isStreamError()));
                    session.enqueue(serverResponse, messageType);
                } else {
                    final HTTPBindSession tempSession = session;
                    assert ((1 == messageType) ||
                        (serverResponse.isStreamError()));
                    // The runnable marks unavailability as already sent, since the server
                    // originated it, and flags the session to close on poll.
                    session.enqueue(serverResponse, new Runnable() {
                        public void run() {
                            tempSession.setUnavailabilityNotified(true);
                            tempSession.setCloseOnPoll(true);
                        }
                    }, messageType);
                }
            }
        } else {
            //
            // We haven't found any session (can't route)
            // so will have to ignore these packets.
            //
            if (data instanceof DiscoInfoQuery) {
                // ignore Disco Info Query if there is no
                // session.
                GatewayLog.warning("No session found. Ignoring Disco Info Query for the component session : " +
                    data);
            } else {
                // With no session found the packet cannot be routed; it is logged and dropped.
                GatewayLog.error("Session not found for server packet : " + data);
            }
        }
    }

    // ComponentListener methods end

    public int getMaxHold() {
        return maxHold;
    }

    public int getDefaultRequests() {
        return defaultRequests;
    }

    public int getDefaultInactivity() {
        return defaultInactivity;
    }

    public int getDefaultPolling() {
        return defaultPolling;
    }

    public String getDefaultContentType() {
        return defaultContentType;
    }

    public int getDefaultRoundTripDelay() {
        return defaultRoundTripDelay;
    }

    public int getDefaultWaitTime() {
        return defaultWaitTime;
    }

    /**
     * Trims and parses the value; null or non-numeric input returns the default, e.g. " 30 " gives
     * 30 and "abc" gives def.
     */
    public static int getIntFromString(String val, int def) {
        int retval = def;
        if (null != val) {
            try {
                retval = Integer.parseInt(val.trim());
            } catch (NumberFormatException nfEx) {
            }
        }
        return retval;
    }

    /**
     * Configuration setters below take strings, and each falls back to its listed default when the
     * value is not a number.
     */
    private int maxHold = 10;
    public void setMaxHold(String val) {
        maxHold = getIntFromString(val, 10);
    }

    private int defaultRequests = 2;
    public void setDefaultRequests(String val) {
        defaultRequests = getIntFromString(val, 2);
    }

    private int defaultInactivity = 120;
    public void setDefaultInactivity(String val) {
        defaultInactivity = getIntFromString(val, 120);
    }

    private String defaultContentType = "text/xml; charset=utf-8";

    private int defaultPolling = 1;
    public void setDefaultPolling(String val) {
        defaultPolling = getIntFromString(val, 1);
    }

    public void setDefaultContentType(String val) {
        // A null or blank value restores the default content type.
        defaultContentType = (null == val) || (0 == val.trim().length()) ?
            "text/xml; charset=utf-8" : val;
    }

    private int defaultRoundTripDelay = 1;
    public void setDefaultRoundTripDelay(String val) {
        defaultRoundTripDelay = getIntFromString(val, 1);
    }
    private int defaultWaitTime = 60;
    public void setDefaultWaitTime(String val) {
        defaultWaitTime = getIntFromString(val, 60);
    }

    public void setAuthSessionIdPrefix(String authSessionIdPrefix) {
        this.authSessionIdPrefix = authSessionIdPrefix;
    }

    /**
     * Rebuilds a packet under a new namespace. Presence and message nodes get their typed content
     * copied, an iq gets only the extensions, and any other packet is created directly with
     * newNsi. Extensions and every attribute except xmlns are then copied, and xmlns is set
     * explicitly for the three known kinds.
     */
    private static Packet changeNSI(Packet packet, StreamDataFactory sdf, NSI newNsi) {
        Packet node;
        boolean addnsi = true;

        if (packet instanceof Presence) {
            Presence pres =
                (Presence) sdf.createPacketNode(PRESENCE_NSI, Presence.class);

            Presence packetPres = (Presence) packet;

            // Makes one setStatus call per status element, reading the text by the element's
            // declared locale when one is present.
            Iterator i = packet.listElements("status").iterator();
            while (i.hasNext()) {
                StreamElement element = (StreamElement) i.next();
                Locale l = element.getDeclaredLocale();
                if (l != null) {
                    pres.setStatus(packetPres.getStatus(l));
                } else {
                    pres.setStatus(packetPres.getStatus());
                }
            }

            pres.setShow(packetPres.getShow());

            // Priority is copied only when present, so the rebuilt presence does not gain a
            // priority element.
            if (packetPres.hasPriority()) {
                pres.setPriority(packetPres.getPriority());
            }
            node = pres;
        } else if (packet instanceof InfoQuery) {
            // An iq carries its payload entirely in extensions, which the copy loop below
            // transfers.
            InfoQuery iq = (InfoQuery) sdf.createPacketNode(IQ_NSI, InfoQuery.class);
            node = iq;
        } else if (packet instanceof Message) {
            Message msg = (Message) sdf.createPacketNode(MESSAGE_NSI, Message.class);

            Message packetMsg = (Message) packet;

            Iterator i = packet.listElements("subject").iterator();
            while (i.hasNext()) {
                StreamElement element = (StreamElement) i.next();
                Locale l = element.getDeclaredLocale();
                if (l != null) {
                    msg.setSubject(packetMsg.getSubject(l));
                } else {
                    msg.setSubject(packetMsg.getSubject());
                }
            }

            // Bodies are copied element by element like subjects, each read by its declared locale
            // when one is present.
            i = packet.listElements("body").iterator();
            while (i.hasNext()) {
                StreamElement element = (StreamElement) i.next();
                Locale l = element.getDeclaredLocale();
                if (l != null) {
                    msg.setBody(packetMsg.getBody(l));
                } else {
                    msg.setBody(packetMsg.getBody());
                }

            }

            msg.setThread(packetMsg.getThread());

            node = msg;
        } else {
            // This node already has the new namespace, so no explicit xmlns attribute is added.
            node = sdf.createPacketNode(newNsi);
            addnsi = false;
        }


        for (Iterator i = packet.listExtensions().iterator(); i.hasNext();) {
            // Each extension is copied with the new node as its parent before being attached.
            StreamElement elt = (StreamElement) ((org.jabberstudio.jso.StreamElement) i.next()).copy(node);
            node.add(elt);
        }


        for (Iterator itr = packet.getAttributes().entrySet().iterator(); itr.hasNext();) {
            Map.Entry ent = (Map.Entry) itr.next();
            StreamAttribute attr = (StreamAttribute) ent.getValue();
            NSI name = (NSI) ent.getKey();
            // The old xmlns attribute is skipped so the source namespace is not carried onto the
            // rebuilt node.
            if (!name.getLocalName().equals("xmlns")) {
                node.setAttributeValue(name.getLocalName(), attr.getValue());
            }
        }

        if (addnsi) {
            node.setAttributeValue("xmlns", newNsi.getNamespaceURI());
        }

        return node;
    }

}
