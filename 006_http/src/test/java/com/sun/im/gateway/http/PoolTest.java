/*
 * Runs two gateway nodes as separate web apps in one Jetty server, each with its own configuration
 * file set to pool mode. It checks that a session created on node a can be used through node b. It
 * also checks that an unknown sid on node b is answered with 404. GatewayFixture supplies ejabberd
 * access, IMServer, Client and post.
 */
package com.sun.im.gateway.http;

import java.io.File;
import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

import static com.sun.im.gateway.http.GatewayFixture.*;
import static org.junit.Assert.*;

/**
 * Pool mode: two gateway nodes, each a web app with its own copy of the gateway classes (the
 * session managers are per class loader); a request with the other node's sid is forwarded.
 */
public class PoolTest {

    /**
     * The two configuration files are created empty in node and filled in by the test once the
     * node URLs are known.
     */
    private static File[] configs = new File[2];

    private static WebAppContext node(String path, int i) throws Exception {
        WebAppContext ctx = new WebAppContext();
        ctx.setContextPath(path);
        ctx.setDefaultsDescriptor(null);
        ctx.setResourceBase(new File("target").getAbsolutePath());
        ctx.setExtraClasspath(new File("target/classes").getAbsolutePath());
        configs[i] = File.createTempFile("httpbind", ".conf");
        configs[i].deleteOnExit();
        // The servlet is named by class, so each web app loads it through its own class loader
        // from target/classes.
        ServletHolder h = ctx.addServlet("com.sun.im.gateway.http.servlet.ConnectionManagerServlet", "/httpbind");
        h.setInitParameter("httpbind.config.file", configs[i].getPath());
        return ctx;
    }

    @Test
    public void requestWithOtherNodesSidIsForwarded() throws Exception {
        // Needed for imServer, whose port config writes into both configurations.
        GatewayFixture.start();
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        HandlerCollection nodes = new HandlerCollection();
        nodes.addHandler(node("/a", 0));
        nodes.addHandler(node("/b", 1));
        server.setHandler(nodes);
        server.start();
        try {
            // The port is known only after start, which is why the node URLs and configurations
            // are made afterwards.
            String base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            String[] urls = {base + "/a/httpbind", base + "/b/httpbind"};
            // the servlets start on their first request, after their configurations are written
            for (int i = 0; i < 2; i++) {
                // Each node id is the node's own URL, which then starts the sids that node issues.
                config("httpbind.pool.support=true\nhttpbind.pool.nodeid=" + urls[i] + "\n").renameTo(configs[i]);
            }
            Client c = new Client(urls[0]);
            // A sid from node a is its URL followed by #.
            assertTrue(c.sid, c.sid.startsWith(urls[0] + "#"));
            // The same sid and rid sequence now goes through node b, which must pass the request
            // on to node a.
            c.to = urls[1];
            String r = c.send("");
            assertTrue(r, r.startsWith("200 <body xmlns='" + NS + "'>"));
            // A sid that names node b itself but is unknown there gets 404 rather than being
            // forwarded.
            assertTrue(post(urls[1], "<body rid='3' sid='" + urls[1] + "#nosuch' xmlns='" + NS + "'/>").startsWith("404 "));
        } finally {
            server.stop();
        }
    }
}
