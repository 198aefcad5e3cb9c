package com.sun.im.gateway.http;

import com.sun.im.gateway.http.util.GatewayLog;
import com.sun.im.gateway.http.util.GatewayUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.AccessControlException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamError;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.io.DOMImporter;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One HTTP binding session: requests are processed strictly in rid order, currentRid is the last
 * rid taken, and processLock serializes request handling.
 */
public class HTTPBindSession implements ManagerConstants {

    private String sid;
    private int requests;
    private int hold;
    private int inactivity;
    private int polling;
    private int waitTime;
    private long currentRid = 0;
    private String contentType;
    private boolean terminated;
    private boolean unavailabilityNotified = false;
    private String userId;
    private String authSessionId;
    private boolean needFudge = true;
    private JID _jid = null;
    private Map jidMap = new HashMap();
    private long timestamp;
    private long terminatedTimestamp;
    private boolean _authDone;
    private AuthHandler authHandler;
    private boolean closeOnPoll;
    private boolean closeOnPollDone;
    private List queuedMessage = new LinkedList();
    private List streamErrorList = new LinkedList();
    private List forceRidExitList = Collections.synchronizedList(new LinkedList());
    private LinkedList prevResponse = new LinkedList();
    private ComponentSession componentSession = null;
    private Map authIQIds = new HashMap();
    private Object processLock = new Object();
    private ThreadLocal shouldTermThLocal = new ThreadLocal();
    private Map ridWaitMap = new HashMap();

    /** Creates a new instance of HTTPBindSession */
    public HTTPBindSession(long rid) {
        terminated = false;
        userId = null;
        _authDone = false;
        // By default, needFudge will be true - this will change if user authenticated.
        authHandler = null;
        componentSession = null;

        clearAuthIQIds();

        closeOnPoll = false;
        closeOnPollDone = false;
        queuedMessage.clear();

        // The starting rid counts as already taken, so the first request processed must carry rid
        // + 1.
        setCurrentRid(rid);
    }

    /** This method processing HTTPBindSession for single reuest from the client.
     *  This method is MT safe. This method calls sendClientResponse to send response
     *  back to client and terminates the client response.
     *  If this method encounters error - it would send and terminate the client
     *  connection.
     *  This method ensures that all the requests are processed in the proper order (by rid).
     *  @param request XML element form the client.
     *  @param contentHandler - object of ContentHandler used by ContentHandler to setup parameters
     *                      for client response.
     *  @param errorHandler - object of ErrorHandler used by ContentHandler to setup parameters
     *                      for client error response. If the error condition is encounterd -
     *                      the method returns immediately terminating the client connection.
     */
    public void process(Element request, ContentHandler contentHandler,
            ErrorHandler errorHandler) {

        int waitTimeLeft =  getWaitTime();
        long startTime = System.currentTimeMillis();

        // Get rid and set in Content & error handlers.
        long rid = GatewayUtil.getLongAttribute(request, "rid");
        String key = GatewayUtil.getStringAttribute(request, "key");
        // A blank key is treated as no key, so compareKey matches it against a stored null key.
        key = (null == key || 0 == key.trim().length()) ? null : key;

        contentHandler.setSession(this);
        contentHandler.setRid(rid);
        contentHandler.setKey(key);

        errorHandler.setSession(this);
        errorHandler.setRid(rid);
        errorHandler.setKey(key);
        errorHandler.setSid(getSid());

        // rid at or below currentRid was already taken by some thread: try to replay its stored
        // response.
        if (rid <= getCurrentRid()) {
            if (GatewayLog.isDebugOn())
                GatewayLog.debug("retransmission request , currrid : " + getCurrentRid() + " , reqrid : " + rid +
                                         " , forceRidExitList : " + forceRidExitList);
            handleRetransmission(rid, key, waitTimeLeft, contentHandler, errorHandler);
            return;
        }

        // Checked after the retransmission test so a late copy of an answered rid can still be
        // replayed after termination.
        if (isTerminated()) {
            errorHandler.setId(404);
            errorHandler.setCondition("item-not-found");
            errorHandler.setMessageServerOnTermination(false);
            errorHandler.terminateConnection();
            return;
        }

        // Wait till the requests with the previous rids have been processed
        // (possibly by other threads).
        boolean isSuccess = waitForRidMatch(rid, waitTimeLeft);
        if (!isSuccess) {
            errorHandler.setId(404);
            errorHandler.setNoContent(true);
            errorHandler.setMessageServerOnTermination(true);
            errorHandler.terminateConnection();
            return;
        }

        // HOLD > 1 (and queing was successful => and this rid == CurRid + 1) ...
        // also if HOLD is 1 - need to process the request to check for terminate

        synchronized (processLock) {

            // Another request with the same rid may have been processed meanwhile.
            if (rid <= getCurrentRid()) {
                if (GatewayLog.isDebugOn())
                    GatewayLog.debug("Multiple request's , currrid : " + getCurrentRid()
                                     + " , reqrid : " + rid +
                                     " , forceRidExitList : " + forceRidExitList);
                handleRetransmission(rid, key, waitTimeLeft, contentHandler, errorHandler);
                return;
            }

            // update the wait time after waiting for other request's to finish processing.
            int tmpWaitTime = getWaitTime();
            // Seconds left after waiting for earlier rids, truncated to whole seconds. For
            // example, wait 30 and 4.7 s elapsed gives 26.
            waitTimeLeft = tmpWaitTime - (int)((System.currentTimeMillis() - startTime) / 1000); 

            if (GatewayLog.isDebugOn()) {
                GatewayLog.debug("waitTimeLeft [" + getSid() + "] : " + waitTimeLeft);
                GatewayLog.debug("request.getChildNodes().getLength() : " + request.getChildNodes().getLength());
                GatewayLog.debug("isAuthDone() : " + isAuthDone());
            }

            getCurrentRid();

            try {
                boolean processed = false;

                if (! validateKey(key, request)) {
                    // On key failure, terminate the session.
                    errorHandler.setId(404);
                    errorHandler.setNoContent(true);
                    errorHandler.setMessageServerOnTermination(true);
                    errorHandler.terminateConnection();
                    return;
                }

                // A terminate was requested while an earlier poll was pending. This request
                // carries the terminate reply; once that is done, later polls get 404.
                if (isCloseOnPoll()) {
                    if (! isCloseOnPollDone()) {
                        if (GatewayLog.isDebugOn())
                            GatewayLog.debug("isCloseOnPoll , sid : " + getSid());
                        sendClientResponse(contentHandler, errorHandler, null);
                        return;
                    } else {
                        // If poll after termiante (either terminate or close on poll).
                        // Need to send item-not-found error.
                        if (isTerminated()) {
                            errorHandler.setId(404);
                            errorHandler.setCondition("item-not-found");
                            errorHandler.setMessageServerOnTermination(false);
                            errorHandler.terminateConnection();
                        } else {
                            assert(false): "Should not happen - FIXME !";
                            if (GatewayLog.isDebugOn())
                                GatewayLog.debug("isCloseOnPoll , sid : " + getSid());
                            sendClientResponse(contentHandler, errorHandler, null);
                        }
                        return;
                    }
                }

                if (! isAuthDone()) {
                    boolean isSuccess2 = handleAuth(request, contentHandler, errorHandler);
                    if (!isSuccess2)
                        return;
                } else {

                    // Check if the userId is valid if session already authed.
                    String uid = getUserId();
                    // If the manager now maps this user to another session, this one has been
                    // superseded and its requests are refused without notifying the server.
                    if (null != uid) {
                        HTTPBindSession session = HTTPBindSessionManager.getInstance().getSession_userID(uid);
                        if (this != session) {
                            errorHandler.setId(404);
                            errorHandler.setNoContent(true);
                            errorHandler.setMessageServerOnTermination(false);
                            errorHandler.terminateConnection();
                            return;
                        }
                    }

                    // Process all other request's
                    try {
                        processed = processInputRequest(request, errorHandler, false, false);
                    } catch (Exception pex) {
                        if (GatewayLog.isDebugOn())
                            GatewayLog.debug("HTTPBindSession.processInputRequest[" + getPrimaryJID() + "] : error senprocessing request", pex);
                        GatewayLog.info("HTTPBindSession.processInputRequest[" + getPrimaryJID() + "] : error processing request" + pex);
                        errorHandler.setId(400);
                        errorHandler.setNoContent(true);
                        errorHandler.setMessageServerOnTermination(true);
                        errorHandler.terminateConnection();
                        return;
                    }
                    if (!processed)
                        return;
                }
            } finally {
                assert(getCurrentRid() + 1 == rid);
                // This finally block runs on every exit from the locked section, early error
                // returns included, so currentRid always moves on by exactly one and the thread
                // waiting for rid + 1 is released. The assert holds because waitForRidMatch only
                // lets through rid <= currentRid + 1, and the recheck above ruled out rid <=
                // currentRid.
                incrementCurrentRid(1);
            }
        }

        // This code seems to be duplicate to above - but send can wait for response queued
        // and can block the main lock. So need to execute outside the mutex.
        // One more point to note - that below code is interleaved via mutex and possible 
        // one request execute below code while next request proceeds till beginning of method
        // (incrementing currid).
        int tmpWaitTime = getWaitTime();
        waitTimeLeft = tmpWaitTime - (int)((System.currentTimeMillis() - startTime) / 1000); 

        // Runs outside processLock so that waiting for queued server responses never blocks the
        // next rid. The next request may already have advanced currentRid while this one is still
        // here.
        dequeueMessages(contentHandler, errorHandler, waitTimeLeft, rid);
    }

    /** HTTPBindSession.validateKey : validates key for the requests. Base class always
     *  returns true. However this has to be over-ridden for the proper implementation.
     */
    protected boolean validateKey(String key, Element request) {
        // Currently we do not validate keys - base HTTPBindSession.
        return true;
    }

    /** HTTPBindSession.processInputRequest : processes input requests from clients.
     *  The clients requests are marshalled (using jso api) and sent as is to the server.
     *  @param request Element corresponding to body node of request from client.
     *  @param errorHandler ErrorHandler contentHandler object is set with error in case of error.
     *  @param beforeBind boolean true if before bind response (by the server) , this value is ignored at the 
     *                    base class implementation.
     *  @param collectAuthIQIds boolean used to indicate if the method should track id's for auth and
     *                    dequeued corresponding success response would result in server switching from
     *                    auth handler to normal response handling.
     *                    FIXME - this might have to be torn out when we start supporting datacookie's.
     *  @return boolean false if an error was set up for the client , true otherwise.
     */
    protected boolean processInputRequest(Element request, ErrorHandler errorHandler, boolean beforeBind,
            boolean collectAuthIQIds) {
        boolean cleanupSession = false;
        boolean cleanupSession_messageServer = false;

        // Check for terminate type.
        String type = request.getAttribute("type");
        // A body of type terminate closes the session after its stanzas are forwarded, and the
        // server is told.
        if ((null != type) && type.trim().equalsIgnoreCase("terminate")) {
            cleanupSession = true;
            cleanupSession_messageServer = true;
            if (GatewayLog.isDebugOn())
                GatewayLog.debug("Got terminate body request from client - would be closing session");
        }

        NodeList allChildren = request.getChildNodes();
        int length = allChildren.getLength();
        int count = 0;
        DOMImporter importer = getComponentSession().getDOMImporter();
        Stream stream = getComponentSession().getConnection();

        JID jid = getPrimaryJID();

        while (count < length) {
            Node node = allChildren.item(count);
            ++count;

            // Need to parse node typically when new authentication (or reconnect)
            // fails.
            if (node instanceof Element) {
                Element stanza = (Element) node;
                Packet packet = (Packet) importer.read(stanza);

                // Check the from value, it should be equal to the USER's JID -
                if (null != jid) {
                    // If from is empty - set with the jid.
                    JID from = packet.getFrom();
                    // Stanzas without a from are stamped with the primary JID. A from outside the
                    // session's valid JIDs ends the session with 403.
                    if (null == from) {
                        packet.setFrom(jid);
                    } else if (! isValidJID(from)) {
                        // We are requiring the from should match what user has configured with +
                        // as the resource and base given by the client.
                        // In case the resource id changed for the authenticated session,
                        // The use should de-auth and re-auth.
                        errorHandler.setId(403);
                        errorHandler.setNoContent(true);
                        errorHandler.setMessageServerOnTermination(true);
                        errorHandler.terminateConnection();
                        return false;
                    }

                    // FIXME - need to handle case where the packet.getFrom  might not match
                    // the primary JID.
                }

                // Check if need to add auth session id.
                if (null != getAuthSessionId())
                    packet.setAttributeValue("authSessionId", getAuthSessionId());

                // Before sending the packet, if needFudge is enabled - fudge the id.
                boolean fudged = false;

                // Check if id is present - if so set fudge header.
                // Fudging needed in two cases - when user wants to start using same id.
                // xxx in case the user uses different starting id (same value) for both connections
                // xxx and the enter duplicate id - the gateway might intercept requires that should have
                // xxx gone to the server.
                // xxx This is used so we dont multiplex and return bogus ids.
                if (isNeedFudge() || HTTPBindSessionManager.getInstance().isForceIdFudge()) {
                    fudged = true;
                    packet.setID(GatewayUtil.fudgeId(packet.getID(), getSid()));
                }

                // test for close.
                if (packet instanceof Presence) {
                    // Check if the type is unvailable.
                    if (Presence.UNAVAILABLE.equals(packet.getType()) &&
                            (null != packet.getFrom()) && getPrimaryJID().equals(packet.getFrom()) &&
                            ((null == packet.getTo()) || packet.getTo().equals(getPrimaryJID()))) {
                        cleanupSession = true;
                        cleanupSession_messageServer = false;

                        // Mark unavailability as notified to make sure we do not re-send this
                        // to the server.
                        setUnavailabilityNotified(true);

                        if (GatewayLog.isDebugOn())
                            GatewayLog.debug("Got unavailable presence packet from client - would be closing session");
                    }
                } else if (packet instanceof StreamError) {
                    // If we got a stream Error from the client we dont send it to the server.
                    // Cleanup local, and need to notify (if already not done) to the server.
                    cleanupSession = true;
                    cleanupSession_messageServer = false;

                    // Mark unavailability as notified to make sure we do not re-send an unavailable to the server.
                    setUnavailabilityNotified(true);

                    if (GatewayLog.isDebugOn())
                        GatewayLog.debug("Got StreamError packet from client - would be closing session");

                    packet = null;
                }

                if (null != packet) {
                    // xxx This is used for auth - FIXME datacookie's later.

                    if (collectAuthIQIds && (packet instanceof InfoQuery)) {
                        String id = packet.getID();
                        if (fudged)
                            id = GatewayUtil.unfudgeId(packet.getID());

                        InfoQuery query = (InfoQuery) packet;
                        // If id is null or query is not a set - skip it.
                        if ((null != id) && (0 != id.trim().length()) &&
                                InfoQuery.SET.equals(query.getType())) {
                            List queryList = query.listExtensions("jabber:iq:auth");
                            if ((null != queryList) && (queryList.size() > 0)) {
                                addAuthIQId(id);
                                if (GatewayLog.isDebugOn())
                                    GatewayLog.debug("HTTPBindSession.processInputRequest[" + getPrimaryJID() + "] : addAuthIQId");
                            }
                        }
                    }

                    try {
                        stream.send(packet);
                    } catch (StreamException stEx) {
                        if (GatewayLog.isDebugOn())
                            GatewayLog.debug("HTTPBindSession.processInputRequest[" + getPrimaryJID() + "] : error sending request", stEx);
                        GatewayLog.info("HTTPBindSession.processInputRequest[" + getPrimaryJID() + "] : error sending request" + stEx);
                        // Remote connection failure (from http handler point of view)
                        // terminate indicates that both request and response are proper.
                        errorHandler.setId(200);
                        errorHandler.setCondition("remote-connection-failed");
                        errorHandler.setMessageServerOnTermination(true);
                        errorHandler.terminateConnection();
                        return false;
                    }
                }
            } else {
                // FIXME - handle this case.
                // Ignore the node - xxx does this mean the response is discarded, i guess so.
                // Again, this discard need not be consistent with all client packets.
                if (GatewayLog.isDebugOn())
                    GatewayLog.debug("HTTPBindSession.processInputRequest[" + getPrimaryJID() + "] : ignoring node : " +
                                             node + " , " + GatewayUtil.nodeToString(node));
            }
        }

        // Logout waits until every stanza in the body has been sent, so a terminate body's content
        // still reaches the server.
        if (cleanupSession) {
            logout(cleanupSession_messageServer);
        }

        return true;
    }

    /** HTTPBindSession.handleAuth : method called when the client is not authenticaed with the
     *  server. This can happen when the user is either trying to authenticate (jabber/auth) or
     *  client is trying to re-start stream (after initial auth failure maybe) or
     *  the client is trying to register with the server (jabber/register).
     */
    protected boolean handleAuth(Element request, ContentHandler contentHandler, ErrorHandler errorHandler) {
        AuthHandler handler = getAuthHandler();
        if (null == handler) {
            // FIXME ! Currently handling "stream-restart" as auth failures (not in JSO/core side)
            // Handle empty content (i.e processInputRequest).

            if (0 == request.getChildNodes().getLength())
                return processInputRequest(request, errorHandler, true, false);

            // Create new auth handler.
            handler = createAuthHandler(request);
            if (null == handler) {
                // Since method is not auth - check if it is register.
                // Getting OVER complicated here - ideally we should be using
                // FilterSet as used by MessageServer but this is a post commit
                // hack so going forward with this ...
                if (isRegisterationRequest(request)) {
                    // OK this is register - just forward it.
                    return processInputRequest(request, errorHandler, true, false);
                } else {
                    GatewayLog.info("Unable to create auth handler , terminating client session");
                    errorHandler.setId(400);
                    errorHandler.setNoContent(true);
                    errorHandler.setMessageServerOnTermination(true);
                    errorHandler.terminateConnection();
                    return false;
                }
            }
            setAuthHandler(handler);
        }

        boolean authDone = false;
        try {
            authDone = handler.handleRequest(request, contentHandler, errorHandler);
        } catch (AccessControlException acEx) {
            // Auth failure, clienterrorhandler set up correctly to return the error,
            // session terminate - force remove session without notifying - we will send
            // the terminate as response to this or next request.
            HTTPBindSessionManager.getInstance().forceRemoveSession(getSid(), false);
            return false;
        } catch (RequestProcessException rpEx) {
            // Processing error, clienterrorhandler set up correctly to return the error -
            // no need to terminate session.
            return false;
        }
        if (authDone)
            setAuthDone(true);
        return true;
    }

    public void logout(boolean messageServer) {
        // Force remove session.
        HTTPBindSessionManager.getInstance().forceRemoveSession(getSid(), messageServer);
    }

    /** HTTPBindSession.constructUnavailablePresence : used to construct unavailable presence.
     *  @return String containing XML with unavailable presence.
     */
    protected String constructUnavailablePresence(JID jid, String authId) {
        StringBuffer sb = new StringBuffer();
        sb.append("<presence type='unavailable' ");
        if (null != jid) sb.append(" from='").append(escapeAttribute(jid.toString())).append("' ");
        // Both values are escaped; for example, a resource a'b is written as a&apos;b inside the
        // single-quoted attribute.
        if (null != authId)
            sb.append(" ").append("authSessionId").append("='").append(escapeAttribute(authId)).append("' ");
        sb.append(" xmlns='jabber:client'/>");
        return sb.toString();
    }

    /** Escapes a value for use inside an XML attribute. */
    private static String escapeAttribute(String value) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '&' : sb.append("&amp;"); break;
                case '<' : sb.append("&lt;"); break;
                case '>' : sb.append("&gt;"); break;
                case '\'' : sb.append("&apos;"); break;
                case '"' : sb.append("&quot;"); break;
                default : sb.append(ch);
            }
        }
        return sb.toString();
    }

    /** HTTPBindSession.sendUnavailableToServer : Sends unavailable presence to the server.
     *  This presence packet is sent when the client connection times out or when the server
     *  rejects auth.
     */
    public synchronized void sendUnavailableToServer() {
        if (isUnavailabilityNotified()) {
            if (GatewayLog.isDebugOn())
                GatewayLog.debug("\n\nHTTPBindSession.sendUnavailableToServer : ALREADY NOTIFIED !!\n\n");
            return;
        }

        // cache - if any of the below get cleared - we cache to local variables.
        JID jid = getPrimaryJID();

        // Set unavail notify so we do not re-send this for both the request
        // and response thread.
        setUnavailabilityNotified(true);

        try {
            DOMImporter importer = getComponentSession().getDOMImporter();
            Stream stream = getComponentSession().getConnection();
            String unavailablePresence = constructUnavailablePresence(jid, getAuthSessionId());
            if (GatewayLog.isDebugOn())
                GatewayLog.debug("\n\nunavailablePresence : \n" + unavailablePresence + "\n\n");

            Element stanza = GatewayUtil.parseXMLInput(new ByteArrayInputStream(
                    unavailablePresence.getBytes("UTF-8")));
            Packet packet = (Packet) importer.read(stanza);
            if (null != jid)
                packet.setFrom(jid);
            try {
                stream.send(packet);
            } catch (StreamException stEx) {
                if (GatewayLog.isDebugOn())
                    GatewayLog.debug("Error sending logout to server", stEx);
                GatewayLog.info("Error sending logout to server" + stEx);
            }
        } catch (IOException ioEx) {
            if (GatewayLog.isDebugOn())
                GatewayLog.debug("Error sending logout to server", ioEx);
            GatewayLog.info("Error sending logout to server" + ioEx);
        }
    }

    /** HTTPBindSession.waitForRidMatch : method used to wait for rid request match.
     *  That is - the request we are to process comes after a previous queued request.
     *  @param rid long whose processing request we are waiting for.
     *  @param waitTime int is wait time (in seconds) as per client request.
     *  @return boolean indicating if the wait succeeded or not - on false return - client should
     *  terminate connection.
     */
    public boolean waitForRidMatch(long rid, int waitTime) {
        long startTime = System.currentTimeMillis();
        int loopTime = 0;

        if (GatewayLog.isDebugOn())
            GatewayLog.debug("waitForRidMatch : " + getCurrentRid() + " -> " + rid);

        // XXX for HOLD value 0 - requests are queued and sessions
        // terminates immediately, the actual thread processing the
        // request is responsible for handling 0 and should return without
        // sending any response - or anything.
        if (getHold() < 1) {
            if (GatewayLog.isDebugOn())
                GatewayLog.debug("hold does not permit waiting!");
            // Queue permits only one thread to be queued. 
            // so among cur rid + 1 - only one should be permitted & nonzero
            return rid <= getCurrentRid() + 1;
        }

        // Reject requests beyond the permitted request window.
        if ((getCurrentRid() + getRequests()) < rid) {
            // xxx that the caller should ideally seperate the two cases at high level
            // throw item-not-found
            // throw policy-violation
            return false;
        }

        Long ridLong = null;
        ThreadLocal otherThreadLocal = null;
        boolean isSuccess = false;

        // Check if the current rid is going to wait on other rid thread and
        // if so mutually wake up the others.

        synchronized (ridWaitMap) {
            if (rid <= getCurrentRid() + 1)
                return true;
            ridLong = new Long(rid);
            // FIXME ? - can have multiple generic queue at session level.
            otherThreadLocal = (ThreadLocal) ridWaitMap.get(ridLong);
            if (null != otherThreadLocal) {
                // Indicate the other thread to exit.
                otherThreadLocal.set(Boolean.TRUE);
                return false;
            }

            otherThreadLocal = shouldTermThLocal;
            otherThreadLocal.set(Boolean.FALSE);
            ridWaitMap.put(ridLong, otherThreadLocal);
        }

        try {
            while (waitTime > loopTime) {
                // Still b4 current request and the thread is no exiting
                // then wait for the previous rid to be processed.

                if (rid <= getCurrentRid() + 1) {
                    isSuccess = true;
                    break;
                }

                if (((Boolean)otherThreadLocal.get()).booleanValue())
                    break;

                try {
                    Thread.currentThread().sleep(500);
                } catch (InterruptedException iEx) {
                }

                // Polls every 500 ms and rounds elapsed time to whole seconds: 1400 ms counts as 1
                // s, 1600 ms as 2 s.
                loopTime = (int) ((System.currentTimeMillis() - startTime + 500) / 1000);
            }

        } finally {
            // The entry is always removed, even on success. If the termination flag was set by
            // then, the wait counts as failed whatever isSuccess says.
            synchronized (ridWaitMap) {
                // Key + value should be what we put in the map.
                ridLong = new Long(rid);
                otherThreadLocal = (ThreadLocal) ridWaitMap.remove(ridLong);
                if (otherThreadLocal != shouldTermThLocal) {
                    // This should not happen - things are scheduled by mutex !
                    if (GatewayLog.isDebugOn())
                        GatewayLog.debug("\n\nThreadlocal mismatch ! Potential synch bug ?\n\n");
                } else if (((Boolean)otherThreadLocal.get()).booleanValue()) {
                    // One more corner case - that the thread is no longer exitable
                    // since some other thread woke it up but the remove and put happened
                    // before we started doing remove.
                    if (GatewayLog.isDebugOn())
                        GatewayLog.debug("rid wait failure as per Threadlocal");
                    return false;
                }

            }
        }

        return isSuccess;
    }

    /** HTTPBindSesison.dequeueMessages : sends dequed messages to client till the
     *   current rid is at least one more rid (and we have queued messages) or
     *   terminate condition has occured.
     */
    public void dequeueMessages(ContentHandler contentHandler, ErrorHandler errorHandler,
            int waitTime, long currentRid)  {
        long startTime = System.currentTimeMillis();
        int loopTime = 0;
        ServerResponse stanza = null;

        // Send queued messages to the client.
        // Try to minimize by sending as much of the data as we can - no more bare minime
        // But not indefinetly - as debugged - has one config setting for the socket timeout
        // in clients - and responses should be sent back before that timeout. 
        // Once in a while the client does not send data request - so flooding the client
        // means client ping time to the gateway increaes.
        // So permit more than default one reponse (per 10 config) per waitTime period.
        // NEED TO BALANCE WITH CLIENT SIDE CHANGES ! Where client context normally returns
        // back on response (more than one if server perfers).
        while (waitTime > loopTime) {

            stanza = dequeue();
            assert(getCurrentRid() >= currentRid);
            // xx change the boolean order evaluation - experimenting.
            // xx earlier - goes even if it was currenttime ???
            // xx done for responses with empty body or polling ...
            if ((null != stanza) || isStreamErrorPresent() ||
                    (getCurrentRid() > currentRid) || isCloseOnPoll() ||
                    isTerminated() || (getHold() < 1) || isForceRidExit(currentRid)) {
                if ((null == stanza) && GatewayLog.isDebugOn())
                    GatewayLog.debug("getCurrentRid() > currentRid : " +
                                      getCurrentRid() + " > " + currentRid);
                break;
            }

            try {
                Thread.currentThread().sleep(500);
            } catch (InterruptedException iEx) {
            }
            loopTime = (int)((System.currentTimeMillis() - startTime + 500) / 1000);
        }

        sendClientResponse(contentHandler, errorHandler, stanza);
    }

    /** HTTPBindSession.sendClientResponse : sends and terminates the client response.
     *  If some session should be closed (close on polling) - the session is closed.
     *  @param ContentHandler contentHandler object used to set the content.
     *  @param ContentHandler errorHandler object used to set error conditions while sending.
     *  @param stanza ServerResponse to be used to send response to client. If null, calls
     *         dequeue to dequeue one such response, untill none remains.
     *  @throws IllegalStateException thrown in case of client connection failure.
     */
    protected void sendClientResponse(ContentHandler contentHandler, ErrorHandler errorHandler,
            ServerResponse stanza) throws IllegalStateException {
        // sendClientResponseImpl returns true once the session must end, so the session is removed
        // here without notifying the server.
        if (sendClientResponseImpl(contentHandler, errorHandler, stanza)) {
            // Force remove the session.
            HTTPBindSessionManager.getInstance().forceRemoveSession(getSid(), false);
        }
    }

    /** HTTPBindSession.sendClientResponseImpl : sends and terminates the client response.
     *  @param ContentHandler contentHandler object user to set the content.
     *  @param ContentHandler errorHandler object used to set error conditions while sending.
     *  @param stanza ServerResponse to be used to send response to client. If null, calls
     *         dequeue to dequeue one such response, untill none remains.
     *  @return boolean indicating if the session was terminated and is no longer usable.
     *  @throws IllegalStateException thrown in case of client connection failure.
     */
    protected synchronized boolean sendClientResponseImpl(ContentHandler contentHandler, ErrorHandler errorHandler,
            ServerResponse stanza) {
        boolean retVal = false;
        boolean closePoll = isCloseOnPoll();

        int count = 0;

        // RE : TERMINATE - NEED TO HANDLE IN CASE TERM SENT TO CLIENT AND
        // PREVIOUS CONNECTION STILL ALIVE !
        if (isCloseOnPollDone() || isTerminated()) {
            // XXX - may be client has handled since connection was gone - need to terminate ?

            // return empty body and terminate.
            // FIXME : are we supposed to send an XML document in case of empty repsonse.

            contentHandler.setHeader("<body/>");
            contentHandler.done();
            retVal = false;
            return retVal;
        }

        if (null == stanza)
            stanza = dequeue();

        while (null != stanza) {
            ++count;

            AuthHandler handler = getAuthHandler();
            if (GatewayLog.isDebugOn())
                GatewayLog.debug("isAuthDone() : " + isAuthDone() +
                                 " authHandler : " + handler);

            // Until auth completes, server responses go to the auth handler instead of the client
            // body. setAuthDone(true) clears the handler, so later stanzas in this same loop are
            // appended as normal content.
            if (!isAuthDone() && (null != handler)) {
                boolean authDone = false;
                try {
                    authDone = handler.handleResponse(stanza, contentHandler, errorHandler);
                    if (GatewayLog.isDebugOn())
                        GatewayLog.debug("authHandler.handleResponse [ " + getSid() + "] authDone : " + authDone);
                } catch (AccessControlException acEx) {
                    // Force remove session, error already set for the response.
                    HTTPBindSessionManager.getInstance().forceRemoveSession(getSid(), false);
                    if (GatewayLog.isDebugOn())
                        GatewayLog.debug("authHandler.handleResponse [ " + getSid() + "] acEx : ", acEx);
                    GatewayLog.info("authHandler.handleResponse [ " + getSid() + "] acEx : " + acEx);
                    break;
                }

                // Mark auth done.
                if (authDone) {
                    setAuthDone(true);
                    // add mapping - release auth Id.
                    HTTPBindSessionManager.getInstance().bindSession(getSid(), stanza.getAuthId());
                }
            } else {
                contentHandler.appendContent(stanza.getBareString());
            }
            stanza = dequeue();
        }

        // Terminate the session if
        // a. streamerror is queued
        // b. if nothing was sent and stream error is pending.
        // TODO !!!  *******************************************************
        // If we are currently holding the request on THIS thread - then the request has with it
        // the KEY and it should be validated.
        if ((0 == count) && isStreamErrorPresent()) {
            // This was stream error, so connection should be terminated.
            stanza = dequeueStreamError();
            assert(null != stanza);
            if (null != stanza) {
                contentHandler.setHeader(generateStreamErrorHeader());
                contentHandler.appendContent(generateStreamErrorContent(stanza));
                contentHandler.setFooter("</body>");
            } else {
                // xxx this is bizarre - copy pasted from earlier code
                // but if there is any stream error and then start fresh session, the notification
                // would happen to the new session - but the issue is how would the client know
                // and why a stream error is generated.
                contentHandler.setHeader("<body/>");
                contentHandler.setFooter("");
            }

            contentHandler.done();
            if (closePoll)
                setCloseOnPollDone(true);
            retVal = true;
            return retVal;
        }

        contentHandler.setHeader(closePoll ?
                                     generateCloseSessionRequestStart() :
                                     "<body xmlns='http://jabber.org/protocol/httpbind'>");
        contentHandler.setFooter(closePoll ?
                                     generateCloseSessionRequestEnd() :
                                     "</body>");

        contentHandler.done();

        // The terminate reply has been sent, so returning true makes sendClientResponse remove the
        // session without notifying the server.
        if (closePoll) {
            setCloseOnPollDone(true);
            retVal = true;
        }
        return retVal;
    }

    public String generateStreamErrorHeader() {
        return "<body condition='remote-stream-error' type='terminate' " +
                "xmlns='http://jabber.org/protocol/httpbind'>";
    }

    protected static String getAttributeValue(Packet packet, String name) {
        return packet.getAttributeValue(name);
    }

    /** HTTPBindSession.generateStreamErrorContent : generates xml string for stream:error
     *  @param ServerResponse containing server response to be used.
     *  @return String containing the string to be sent to the client.
     */
    public String generateStreamErrorContent(ServerResponse resp) {
        Packet packet = resp.getPayload();
        String error = getAttributeValue(packet, "error");
        assert(null != error);
        StreamError streamError = getComponentSession().getDataFactory().createStreamError(error);

        String errorText = getAttributeValue(packet, "errorText");
        if (null != errorText)
            streamError.setText(errorText);

        String additionalErrorText = getAttributeValue(packet, "additionalText");
        if (null != additionalErrorText) {
            streamError.getFirstElement().addText(additionalErrorText);
        }
        return streamError.toString();
    }

    public String generateCloseSessionRequestStart() {
        return "<body type='terminate' xmlns='http://jabber.org/protocol/httpbind'>";
    }

    public String generateCloseSessionRequestEnd() {
        return "<presence type='unavailable' xmlns='jabber:client'/></body>";
    }

    /**
     * Two null keys match, so requests without keys can be replayed.
     */
    protected boolean compareKey(String key1, String key2) {
        return ((null == key1) && (null == key2)) ||
                       ((null != key1) && (null != key2) && key1.equals(key2));
    }

    protected void handleRetransmission(long rid, String key, int waitTimeLeft,
            ContentHandler contentHandler, ErrorHandler errorHandler) {
        // FIXME should the current rid by put in queue and the request should
        // be throw or queued for rid's responses - which would strictly enforce

        if ((getCurrentRid() <= (rid + getRequests())) && (rid <= getCurrentRid())) {
            // Resend
            Response resp = getPreviousResponse(rid);
            if ((null != resp) && compareKey(resp.getKey(), key)) {
                resp.send(contentHandler);
            } else {
                if (null == resp) {
                    // The server might still be processing the request gone (with the key) previously.
                    // This request would not be enterring the synch block which 
                    // enforces the order. Wait for sometime and re-try - from prev responses.

                    // FIXME we need to identify that this request is a part of already
                    // current processed rid - if that is the case why is the key not matching.
                    // FIXME it should never happen that a higher rid is processed before this rid.
                    int retryCount = Math.min(10, waitTimeLeft);

                    // FIXME create a LIST cleared at connection termination
                    // so in case you retry - you delist else revert to which ever
                    // response of previous request comes first
                    addForceRidExit(rid);
                    while (isForceRidExit(rid) && (retryCount >= 0)) {
                        try {
                            Thread.currentThread().sleep(1000);
                        } catch (InterruptedException iEx) {
                        }
                        --retryCount;
                    }
                    removeForceRidExit(rid);
                    // enqueue response puts the object in queue for later tracking
                    // of the previous request - if that is the case
                    resp = getPreviousResponse(rid);
                }

                if ((null != resp) && compareKey(resp.getKey(), key)) {
                    resp.send(contentHandler);
                } else {
                    // Item not found - we retransmitted and need to throw
                    // item not found .
                    errorHandler.setId(404);
                    errorHandler.setNoContent(true);
                    errorHandler.setMessageServerOnTermination(true);
                    errorHandler.terminateConnection();
                }
            }
        } else {
            // Item not found
            errorHandler.setId(404);
            errorHandler.setNoContent(true);
            errorHandler.setMessageServerOnTermination(true);
            errorHandler.terminateConnection();
        }
    }

    public void enqueueResponse(String header, String message, String footer, long rid, String key) {
        synchronized (prevResponse) {            
            Response toInsert = new Response(header, message, footer, rid, key);
            int len = prevResponse.size();

            if (0 == len) {
                prevResponse.add(toInsert);
            } else {
                Response resp = (Response) prevResponse.getLast();
                // Keep only the last getRequests() responses.
                if (resp.rid < rid) {
                    prevResponse.add(toInsert);
                    if (prevResponse.size() > getRequests())
                        prevResponse.removeFirst();
                } else {
                    int indx = 0;
                    for (Iterator iter = prevResponse.iterator() ; iter.hasNext() ;) {
                        resp = (Response) iter.next();
                        if (resp.rid > toInsert.rid) {
                            break;
                        } else {
                            assert(resp.rid < toInsert.rid);
                            ++indx;
                        }
                    }

                    // First element queued by got lost over the network - so we choose
                    // to store the next response hoping that the gateway responses would
                    // appear in order.
                    if ((indx != 0) || (prevResponse.size() < getRequests())) {
                        prevResponse.add(indx, toInsert);
                        if (prevResponse.size() > getRequests())
                            prevResponse.removeFirst();
                        assert(prevResponse.size() <= getRequests());
                    } else {
                        // will run in error condition for the client.
                        return;
                    }
                }
            }
        }

        // Releases any handleRetransmission waiter for this rid now that its response can be
        // found.
        removeForceRidExit(rid);
    }

    protected Response getPreviousResponse(long rid) {
        synchronized (prevResponse) {
            Response resp = null;
            for (Iterator iter = prevResponse.iterator() ; iter.hasNext() ;) {
                resp = (Response) iter.next();
                if (rid == resp.getRid())
                    return resp;
            }
            return null;
        }
    }

    private void clearAuthIQIds() {
        synchronized (authIQIds) {
            authIQIds.clear();
        }
    }

    public void addAuthIQId(String id) {
        synchronized (authIQIds) {
            // precaution - duplicate auth's disallowed.
            authIQIds.put(id, id);
        }
    }

    public void removeAuthIQId(String id) {
        synchronized (authIQIds) {
            authIQIds.remove(id);
        }
    }

    /** HTTPBindSession.isAuthIQId : returns boolean indicating if id was previously submitted
     *  along with authentication request.
     */
    public boolean isAuthIQId(String id) {
        synchronized (authIQIds) {
            return (null != authIQIds.get(id));
        }
    }

    protected ServerResponse dequeue() {
        synchronized (queuedMessage) {
            return queuedMessage.isEmpty() ? null : ((ServerResponse) queuedMessage.remove(0));
        }
    }

    /**
     * Type 1 queues a normal response and type 2 a stream error; any other type is logged and the
     * entry is dropped.
     */
    public void enqueue(ServerResponse entry, int type) {
        switch (type) {
            case 1 : {
                enqueueMessage(entry);
                break;
            }
            case 2 : {
                enqueueStreamError(entry);
                break;
            }
            default : {
                GatewayLog.error("Unknown type in enquque : " + type);
            }
        }
    }

    /**
     * The Runnable runs while the queue lock is held, so no dequeue can take the entry before it
     * has run.
     */
    public void enqueue(ServerResponse entry, java.lang.Runnable process, int type) {
        switch (type) {
            case 1 : {
                enqueueMessage(entry, process);
                break;
            }
            case 2 : {
                enqueueStreamError(entry, process);
                break;
            }
            default : {
                GatewayLog.error("Unknown type in enquque : " + type);
            }
        }
    }

    // Use enqueue .
    protected void enqueueMessage(ServerResponse entry) {
        synchronized (queuedMessage) {
            queuedMessage.add(entry);
        }
    }

    protected void enqueueMessage(ServerResponse entry, java.lang.Runnable process) {
        synchronized (queuedMessage) {
            queuedMessage.add(entry);
            process.run();
        }
    }

    protected void enqueueStreamError(ServerResponse entry) {
        synchronized (streamErrorList) {
            streamErrorList.add(entry);
        }
    }

    protected void enqueueStreamError(ServerResponse entry, java.lang.Runnable process) {
        synchronized (streamErrorList) {
            streamErrorList.add(entry);
            process.run();
        }
    }


    protected boolean isStreamErrorPresent() {
        return !streamErrorList.isEmpty();
    }

    protected ServerResponse dequeueStreamError() {
        synchronized (streamErrorList) {
            return streamErrorList.isEmpty() ? null : ((ServerResponse) streamErrorList.remove(0));
        }
    }

    /** HTTPBindSession.isForceRidExit : returns boolean indicating if the RID's request
     *  being processed from a different thread - should exit and return to client immediately.
     */
    public boolean isForceRidExit(long rid) {
        return forceRidExitList.contains(new Long(rid));
    }

    /** HTTPBindSession.addForceRidExit : adds RID to the RIDS list for which the processing 
     *  thread should exit immediately.
     */
    public boolean addForceRidExit(long rid) {
        return forceRidExitList.add(new Long(rid));
    }

    /** HTTPBindSession.removeForceRidExit : removes RID from the RIDS list for which the processing 
     *  thread should exit immediately.
     */
    public boolean removeForceRidExit(long rid) {
        return forceRidExitList.remove(new Long(rid));
    }

    // Mechanism for identifying when each of the request is to be passed on or
    // as some sort of filtering and how do we handle previous request type
    // (like auth) - but BOSH would be simpler as that's authentication and nothing else.

    private Element getFirstIQQuery(Element bodyElement) {
        NodeList list = bodyElement.getChildNodes();
        if ((null == list) || (0 == list.getLength()))
            return null;

        // Looks only at the first child node of the body, and within that iq only at the first
        // child named query.
        Node nd = list.item(0);
        if (!(nd instanceof Element))
            return null;

        bodyElement = (Element) nd;
        if (! bodyElement.getTagName().equals("iq"))
            return null;

        // Walk through the children.
        list = bodyElement.getChildNodes();
        int count = 0;
        int length = list.getLength();

        while (count < length) {
            Node node = list.item(count);
            ++count;
            if (node instanceof Element) {
                Element element = (Element) node;
                if (element.getTagName().equals("query")) {
                    return element;
                }
            }
        }
        return null;
    }

    protected boolean isAuthRequest(Element bodyElement) {
        Element authQuery = getFirstIQQuery(bodyElement);
        return ((null != authQuery) && authQuery.getAttribute("xmlns").equals("jabber:iq:auth"));
    }

    /** HTTPBindSession.isSASLRequest : returns boolean indicating if XML request
     *  is corresponding to SASL request.
     */
    protected boolean isSASLRequest(Element bodyElement) {
        NodeList list = bodyElement.getChildNodes();
        if ((null == list) || (0 == list.getLength()))
            return false;

        Node nd = list.item(0);
        if (!(nd instanceof Element))
            return false;

        Element ele = (Element) nd;
        return ((null != ele) && ele.getAttribute("xmlns").equals("urn:ietf:params:xml:ns:xmpp-sasl"));
    }

    /** HTTPBindSession.isRegisterationRequest : returns boolean indicating if this is registeration request.
     */
    protected boolean isRegisterationRequest(Element bodyElement) {
        Element regisQuery = getFirstIQQuery(bodyElement);
        return ((null != regisQuery) && regisQuery.getAttribute("xmlns").equals("jabber:iq:register"));
    }

    /** HTTPBindSession.createAuthHandler : creates auth handler.
     */
    protected AuthHandler createAuthHandler(Element request) {
        // jabber:iq:auth is tried before SASL; registration is not handled here and gives null.
        if (isAuthRequest(request)) {
            return AuthHandlerFactory.createAuthHandler(AuthHandlerFactory.PLAIN_OR_DIGEST, this);
        }

        if (isSASLRequest(request)) {
            return AuthHandlerFactory.createAuthHandler(AuthHandlerFactory.SASL, this);
        }

        if (GatewayLog.isDebugOn())
            GatewayLog.debug("HTTPBindSession.createAuthHandler[" + getSid() + "] - not supported auth request");
        return null;
    }


    public void setUnavailabilityNotified(boolean val) {
        unavailabilityNotified = val;
    }

    public boolean isUnavailabilityNotified() {
        return unavailabilityNotified;
    }

    public void setSID(String sid) {
        this.sid = sid;
    }

    public void setRequests(int requests) {
        this.requests = requests;
    }

    public void setInactivity(int inactivity) {
        this.inactivity = inactivity;
    }

    public void setPolling(int polling) {
        this.polling = polling;
    }

    public void setWaitTime(int waitTime) {
        this.waitTime = waitTime;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public synchronized void setCloseOnPoll(boolean closeOnPoll) {
        // Close on poll is set when a terminate is requested and the previous poll
        // is still active. Also we need to remove entry from session map at user level and
        // we do not need to call forceClose.

        if ((this.closeOnPoll != closeOnPoll) && closeOnPoll) {
            // Remove mapping and notify.
            String id = getUserId();
            if (null != id) {
                HTTPBindSessionManager.getInstance().cleanupUserSession(id, getSid());
            }
        }

        if (this.closeOnPoll && !closeOnPoll) {
            GatewayLog.error("trying to revert close on poll - not supported !");
            throw new IllegalStateException("trying to revert closeOnPoll");
        }

        if (GatewayLog.isDebugOn())
            GatewayLog.debug("setCloseOnPoll - " + closeOnPoll + " for : " + getSid());

        this.closeOnPoll = closeOnPoll;
    }

    public void setCloseOnPollDone(boolean closeOnPollDone) {
        this.closeOnPollDone = closeOnPollDone;
        if (closeOnPollDone) {
            if (GatewayLog.isDebugOn())
                GatewayLog.debug("setCloseOnPollDone : " + getSid());
        }
    }


    private synchronized void setCurrentRid(long currentRid) {
        this.currentRid = currentRid;
    }

    public void setAuthDone(boolean authDone) {
        this._authDone = authDone;
        // Dropping the handler routes all later responses to the client body.
        if (authDone)
            setAuthHandler(null);
    }

    public String getSid() {
        return sid;
    }

    public int getRequests() {
        return requests;
    }

    public int getInactivity() {
        return inactivity;
    }

    public int getPolling() {
        return polling;
    }

    public int getWaitTime() {
        return waitTime;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getTerminatedTimestamp() {
        return terminatedTimestamp;
    }

    public boolean isCloseOnPoll() {
        return closeOnPoll;
    }

    public boolean isCloseOnPollDone() {
        return closeOnPollDone;
    }

    public synchronized long getCurrentRid() {
        return currentRid;
    }

    /** HTTPBindSession.isAuthDone : returns boolean indicating if auth has already  happened
     *  with the client.
     *  @return boolean true if authenticated, false otherwise.
     */
    public boolean isAuthDone() {
        return _authDone;
    }

    public String getContentType() {
        return contentType;
    }

    private synchronized void incrementCurrentRid(int incrby) {
        this.currentRid += incrby;
    }

    public String getAuthSessionId() {
        return authSessionId;
    }

    public void setAuthSessionId(String authSessionId) {
        this.authSessionId = authSessionId;
    }

    public void setNeedFudge(boolean needFudge) {
        this.needFudge = needFudge;
    }

    public boolean isNeedFudge() {
        return needFudge;
    }

    public void setUserId(String userId) {
        if (GatewayLog.isDebugOn())
            GatewayLog.debug("HTTPBindSession.setUserId[" + getSid() + "] - userId : " + userId);
        // Once a user id is known, the auth session id is dropped and id rewriting is turned off
        // for this session.
        if (null != userId) {
            setAuthSessionId(null);
            setNeedFudge(false);
        }
        this.userId = userId;
        setPrimaryJID(new JID(userId));
    }

    public String getUserId() {
        return userId;
    }

    public JID getPrimaryJID() {
        return _jid;
    }

    public void setPrimaryJID(JID _jid) {
        this._jid = _jid;
        // Earlier JIDs are never removed from jidMap, so they stay valid as from values.
        addValidJID(_jid);
    }

    public boolean isValidJID(JID jid) {
        return (null != jidMap.get(jid));
    }

    public void addValidJID(JID jid) {
        if (null != jid) {
            jidMap.put(jid, jid);
        }
    }

    public boolean isTerminated() {
        return terminated;
    }

    protected void setTerminated(boolean terminated) {
        this.terminated = terminated;
        terminatedTimestamp = System.currentTimeMillis();
    }

    public AuthHandler getAuthHandler() {
        return authHandler;
    }

    /** HTTPBindSession.setAuthHandler : sets auth handler to be used for authentication.
     *  @param handler AuthHandler to be set.
     */
    public void setAuthHandler(AuthHandler handler) {
        authHandler = handler;
    }

    public void setComponentSession(ComponentSession componentSession) {
        this.componentSession = componentSession;
    }

    public ComponentSession getComponentSession() {
        return componentSession;
    }

    public int getHold() {
        return hold;
    }

    public void setHold(int hold) {
        this.hold = hold;
    }

    /**
     * A stored reply, replayed verbatim to a retransmitted request only when its rid and key
     * match.
     */
    public class Response {
        private String header;
        private String message;
        private String footer;
        private long rid;
        private String key;

        public Response(String header, String message, String footer, long rid, String key) {
            this.header = header;
            this.message = message;
            this.footer = footer;
            this.rid = rid;
            this.key = key;
        }

        public void send(ContentHandler contentHandler) throws IllegalStateException {
            contentHandler.setHeader(header);
            contentHandler.appendContent(message);
            contentHandler.setFooter(footer);
            contentHandler.done();
        }

        public String getKey() {
            return key;
        }

        public long getRid() {
            return rid;
        }
    }
}
