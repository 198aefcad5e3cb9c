package com.sun.im.gateway.http;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The component sessions of the gateway: one per (host, component JID), and for each domain
 * the sessions that serve it.
 */
public class ComponentSessionManager {

    /**
     * Both maps are guarded by the lock on sessions.
     */
    private static Map sessions = new HashMap();
    private static Map domainToSessions = new HashMap();

    /**
     * Returns the session for this host and component JID, creating and connecting it the first
     * time.
     */
    public static ComponentSession addComponentSession(String host, String componentJid,
            String password) {
        ComponentSession session;
        synchronized (sessions) {
            // The same string as ComponentSession.getId, so the host is compared as written: "srv"
            // and "srv:5347" make two sessions.
            String key = host + "/" + componentJid;
            session = (ComponentSession) sessions.get(key);
            if (null != session)
                return session;
            session = new ComponentSession(host, componentJid, password);
            sessions.put(key, session);
        }
        // start runs outside the lock because it connects and may wait up to 10 seconds for the
        // handshake; callers may get a session that is not yet connected.
        session.start();
        return session;
    }

    public static void associateComponentSession(ComponentSession session, List domains) {
        synchronized (sessions) {
            for (Iterator i = domains.iterator(); i.hasNext();) {
                // Domains are lowercased here and in getInstance, so lookup ignores case.
                String domain = ((String) i.next()).toLowerCase();
                List list = (List) domainToSessions.get(domain);
                if (null == list) {
                    list = new ArrayList();
                    domainToSessions.put(domain, list);
                }
                // A session is listed at most once per domain, however often it is associated.
                if (!list.contains(session))
                    list.add(session);
            }
        }
    }

    /**
     * A session serving the domain: the one on the host the route names ("xmpp:host:port"),
     * else a connected one, else any. null when nothing serves the domain.
     */
    public static ComponentSession getInstance(String domain, String route) {
        synchronized (sessions) {
            List list = (List) domainToSessions.get(domain.toLowerCase());
            if ((null == list) || list.isEmpty())
                return null;
            if ((null != route) && route.startsWith("xmpp:")) {
                // "xmpp:srv:5269" gives host "srv"; the route's port is ignored, so the first
                // listed session on that host wins.
                String host = route.substring(5);
                int colon = host.lastIndexOf(':');
                if (colon > 0)
                    host = host.substring(0, colon);
                for (Iterator i = list.iterator(); i.hasNext();) {
                    ComponentSession session = (ComponentSession) i.next();
                    if (session.getHost().equalsIgnoreCase(host))
                        return session;
                }
            }
            for (Iterator i = list.iterator(); i.hasNext();) {
                ComponentSession session = (ComponentSession) i.next();
                if (session.isConnected() && !session.isTerminated())
                    return session;
            }
            // Falls back to the first associated session even when it is disconnected, since it
            // may still reconnect.
            return (ComponentSession) list.get(0);
        }
    }

    public static void terminate() {
        synchronized (sessions) {
            for (Iterator i = sessions.values().iterator(); i.hasNext();) {
                ((ComponentSession) i.next()).terminate();
            }
            // Terminated sessions are dropped, so a later addComponentSession builds and connects
            // a new one.
            sessions.clear();
            domainToSessions.clear();
        }
    }
}
