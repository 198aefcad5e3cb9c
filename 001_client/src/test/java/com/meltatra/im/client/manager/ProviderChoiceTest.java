/*
 * Checks which session provider Manager.initManager picks for given server, SSL and proxy
 * settings, and the server string it writes back into Manager.NetLertProperties. Each provider
 * call replaces the static properties and the SSL flag, so the cases share Manager's static state
 * and run in order.
 */
package com.meltatra.im.client.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The session provider Manager.initManager picks from the login settings, and the server
 * string it hands that provider.
 */
public class ProviderChoiceTest {

	@BeforeClass
	public static void setUp() {
		Manager.createLogger();
	}

	/** The dialog's server, SSL and proxy settings; the simple name of the provider picked. */
	static String provider(String nms, boolean ssl, String proxyType, String proxyPort) throws Exception {
		Properties p = new Properties();
		p.setProperty(Manager.NMS, nms);
		// The proxy keys are set only when a proxy type is given, with the host fixed to
		// 127.0.0.1.
		if (proxyType != null) {
			p.setProperty(Manager.USE_PROXY, "true");
			p.setProperty(Manager.PROXY_TYPE, proxyType);
			p.setProperty(Manager.PROXY_HOST, "127.0.0.1");
			p.setProperty(Manager.PROXY_PORT, proxyPort);
		}
		Manager.NetLertProperties = p;
		Manager._use_ssl = ssl;
		Manager.initManager();
		String c = Manager.getCollaborationSessionFactory().getCollaborationSessionProvider().getClass().getName();
		// The simple class name is what follows the last dot.
		return c.substring(c.lastIndexOf('.') + 1);
	}

	static String nms() {
		return Manager.NetLertProperties.getProperty(Manager.NMS);
	}

	@Test
	public void providerAndServerFromTheLoginSettings() throws Exception {
		assertEquals("XMPPSessionProvider", provider("localhost", false, null, null));
		assertEquals("XMPPSecureSessionProvider", provider("localhost", true, null, null));
		assertEquals("ProxySessionProvider", provider("localhost:5223", true, "socks", "1080"));
		// The SOCKS proxy wraps the server as a service parameter, carrying the SSL flag and a
		// keepalive.
		assertEquals("socks://127.0.0.1:1080?service=localhost:5223&usessl=true&keepalive=110", nms());

		// The to= parameter added to the httpbind URL comes from this domain, as the next check
		// shows.
		Manager._domain = "localhost";
		assertEquals("HTTPBindSessionProvider", provider("http://127.0.0.1:8080/httpbind", false, "http", "8888"));
		assertEquals("http://127.0.0.1:8080/httpbind?to=localhost&proxytype=http&proxyhostport=127.0.0.1:8888", nms());
		// An https URL turns _use_ssl on even when false is passed, and an existing to= is kept.
		provider("https://127.0.0.1:8443/httpbind?to=other", false, null, null);
		assertTrue(Manager._use_ssl);
		assertEquals("https://127.0.0.1:8443/httpbind?to=other&org.netbeans.lib.collab.xmpp.httpbind.ConnectionProvider="
			+ "org.netbeans.lib.collab.xmpp.httpbind.providers.HTTPSConnectionProvider", nms());
	}
}
