package com.meltatra.im.net;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Vector;

/**
 * Finds the servers the messenger may connect to.
 */
public final class ConnectionFactory {

    /** How long to wait for each address to accept, in milliseconds. */
    private static final int CONNECT_TIMEOUT = 500;

    private ConnectionFactory() {
    }

    /**
     * Returns the addresses of this machine (its loopback and its named addresses) on which a
     * server accepts connections on the port; an empty array when there is none.
     */
    public static InetAddress[] findServers(int port) {
        Vector candidates = new Vector();
        // The loopback address goes first, so it leads the result whenever it answers.
        candidates.addElement(InetAddress.getLoopbackAddress());
        try {
            InetAddress[] local = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
            for (int i = 0; i < local.length; i++) {
                // contains compares by address, so an address the host name resolves to twice is
                // tried once.
                if (!candidates.contains(local[i])) {
                    candidates.addElement(local[i]);
                }
            }
        } catch (Exception e) {
            // no resolvable host name: only the loopback address is tried
        }

        Vector found = new Vector();
        for (int i = 0; i < candidates.size(); i++) {
            InetAddress a = (InetAddress)candidates.elementAt(i);
            Socket s = new Socket();
            try {
                // Addresses are tried one after another. Each silent address costs up to 500 ms,
                // so three take up to about 1.5 s. A refused connection returns at once.
                s.connect(new InetSocketAddress(a, port), CONNECT_TIMEOUT);
                found.addElement(a);
            } catch (Exception e) {
                // nothing listens there
            } finally {
                try {
                    // Closed whether or not it connected, because only whether the port answers is
                    // wanted.
                    s.close();
                } catch (Exception e) {
                }
            }
        }
        InetAddress[] list = new InetAddress[found.size()];
        found.copyInto(list);
        return list;
    }
}
