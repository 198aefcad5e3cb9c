/*
 * Tests the redirect table tool end to end. Each run writes a config into a temporary folder,
 * calls RedirectTableGenerator.main on it, and reads the JDBM hash table the tool wrote back into
 * a map from JID to partition number. fileRosters and ldapRosters feed the sample users from
 * roster files and from an in-memory LDAP server, and both results are checked by
 * assertSampleTable. splitAtPartitionSize and packingOrder check the bin packing.
 * unreadableSources checks that bad inputs fail with the expected exceptions and leave no table
 * behind.
 */
package com.sun.im.tools.redirect;

import static org.junit.Assert.*;

import com.sun.im.tools.redirect.RedirectTableGenerator.Network;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import jdbm.JDBMEnumeration;
import jdbm.hash.HTree;
import jdbm.helper.MRU;
import jdbm.helper.ObjectCache;
import jdbm.recman.RecordManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the tool on the sample rosters (samples/: 34 users in groups a 12, b 7, c 6, d 4, e 3 and
 * two loners s01, s02; partition size 10) and reads the written table back.
 */
public class RedirectTableGeneratorTest {
    /**
     * A fresh folder is created for each test, and the database path of every config points inside
     * it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Properties conf(String sample) throws Exception {
        Properties conf = new Properties();
        FileInputStream in = new FileInputStream("samples/" + sample);
        conf.load(in);
        in.close();
        // Overriding the sample's database path means each test writes its own table and cannot
        // see another test's.
        conf.setProperty("iim_server.db_path", tmp.getRoot() + "/db");
        return conf;
    }

    /** Runs main with the config and returns the table, JID to partition. */
    private Map run(Properties conf) throws Exception {
        File file = tmp.newFile();
        FileOutputStream out = new FileOutputStream(file);
        // main takes only a config path, so the edited Properties are first saved to a file.
        conf.store(out, null);
        out.close();
        RedirectTableGenerator.main(new String[] {"-c", file.getPath()});

        // JDBM keeps this as redirect.new.db; the table is the HTree whose record id is stored
        // under the name redirect_table.
        RecordManager recman = new RecordManager(tmp.getRoot() + "/db/redirect.new");
        HTree table = HTree.load(recman, new ObjectCache(recman, new MRU(100)),
                                 recman.getNamedObject("redirect_table"));
        // The table is copied into a HashMap so the record manager can be closed before the method
        // returns.
        Map map = new HashMap();
        JDBMEnumeration e = table.keys();
        while (e.hasMoreElements()) {
            Object jid = e.nextElement();
            map.put(jid, table.get(jid));
        }
        recman.close();
        return map;
    }

    private static Set partitionsOf(Map table, String group) {
        // Collects the partition numbers of every JID whose text starts with the group prefix; for
        // example, "b" matches b01@localhost.
        Set set = new HashSet();
        for (Iterator i = table.keySet().iterator(); i.hasNext(); ) {
            String jid = (String)i.next();
            if (jid.startsWith(group)) {
                set.add(table.get(jid));
            }
        }
        return set;
    }

    /** Every user mapped; groups that fit stay whole, b with e and c with d; group a is split. */
    private static void assertSampleTable(Map table) {
        // With partition size 10, b 7 plus e 3 fill one partition and c 6 plus d 4 fill another,
        // while a 12 cannot fit and spans two. Only four partitions exist, so partition 0, which
        // holds both loners, must be one of those four.
        assertEquals(34, table.size());
        assertEquals(new Integer(0), table.get("s01@localhost"));
        assertEquals(new Integer(0), table.get("s02@localhost"));
        assertEquals(partitionsOf(table, "b"), partitionsOf(table, "e"));
        assertEquals(partitionsOf(table, "c"), partitionsOf(table, "d"));
        assertEquals(1, partitionsOf(table, "b").size());
        assertEquals(1, partitionsOf(table, "c").size());
        assertEquals(2, partitionsOf(table, "a").size());
        assertEquals(4, new HashSet(table.values()).size());
    }

    @Test
    public void fileRosters() throws Exception {
        Map table = run(conf("iim.conf"));
        assertSampleTable(table);
        assertNotNull(table.get("b01@localhost"));  // a bare file name gets the domain
        assertNotNull(table.get("d04@localhost"));  // only in d03's roster
        // The tool's temporary users database must be gone after a run.
        assertFalse(new File(tmp.getRoot(), "db/tmp/users.db").exists());
    }

    @Test
    public void ldapRosters() throws Exception {
        InMemoryDirectoryServerConfig config =
            new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Schema checking is switched off so the LDIF's imRoster attribute needs no schema. Port 0
        // lets the system pick a free port, which is read back later through getListenPort.
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig(
                "ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        // true clears the base before importing; the LDIF must yield the same sample table as the
        // roster files.
        server.importFromLDIF(true, "samples/users.ldif");
        server.startListening();
        try {
            Properties conf = conf("iim-ldap.conf");
            conf.setProperty("iim.ldap.port", "" + server.getListenPort());
            assertSampleTable(run(conf));
        } finally {
            server.shutDown(true);
        }
    }

    @Test
    public void splitAtPartitionSize() throws Exception {
        Properties conf = conf("iim.conf");
        conf.setProperty("iim_server.redirect.db.partitionsize", "5");
        Map table = run(conf);
        assertEquals(34, table.size());
        // Counts the users in each partition number.
        Map counts = new HashMap();
        for (Iterator i = table.values().iterator(); i.hasNext(); ) {
            Object part = i.next();
            Integer n = (Integer)counts.get(part);
            counts.put(part, new Integer(n == null ? 1 : n.intValue() + 1));
        }
        for (Iterator i = counts.values().iterator(); i.hasNext(); ) {
            assertTrue(((Integer)i.next()).intValue() <= 5);
        }
        // a 12 -> 5,5,2; b 7 -> 5,2; c 6 -> 5,1; d 4; e 3; s 1,1: four full, 4(+1), 3+2, 2+1+1(+1)
        assertEquals(7, counts.size());
    }

    /** Largest first into the emptiest partition; the emptiest comes out first. */
    @Test
    public void packingOrder() {
        // Sorted, the sizes are 6, 5, 4, 3, 2. 6 opens a partition (4 left); 5 does not fit there
        // and opens a second (5 left); 4 joins the second (1 left); 3 joins the first (1 left); 2
        // fits nowhere and opens a third (8 left). That gives 8, 1, 1 with the emptiest first.
        Network[] nws = new Network[] {new Network(0, 3), new Network(1, 6), new Network(2, 2),
                                       new Network(3, 5), new Network(4, 4)};
        Object[] parts = RedirectTableGenerator.binPackNetworks(nws, 10);
        assertEquals(3, parts.length);
        assertTrue(parts[0].toString().endsWith("Remaining 8"));
        assertTrue(parts[1].toString().endsWith("Remaining 1"));
        assertTrue(parts[2].toString().endsWith("Remaining 1"));
    }

    @Test
    public void unreadableSources() throws Exception {
        try {
            // A config file that does not exist must make main throw IllegalArgumentException.
            RedirectTableGenerator.main(new String[] {"-c", tmp.getRoot() + "/none.conf"});
            fail();
        } catch (IllegalArgumentException e) {
        }

        Properties conf = conf("iim.conf");
        // A roster directory that does not exist must end in an IllegalStateException.
        conf.setProperty("iim.userprops.dir", tmp.getRoot() + "/none");
        try {
            run(conf);
            fail();
        } catch (IllegalStateException e) {
        }

        // Binding port 0 and closing the socket at once gives a local port with nothing listening,
        // so the LDAP connection is refused.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        socket.close();
        conf = conf("iim-ldap.conf");
        conf.setProperty("iim.ldap.port", "" + socket.getLocalPort());
        try {
            run(conf);
            fail();
        } catch (IllegalStateException e) {
        }
        // None of the failed runs may leave the new table file behind.
        assertFalse(new File(tmp.getRoot(), "db/redirect.new.db").exists());
    }
}
