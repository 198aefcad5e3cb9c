/*
 * Reads the roster of each user from a directory of per-user XML files and hands them out one at a
 * time as UserRoster objects through an Enumeration. The constructor fixes the directory and
 * domain from the server configuration, so ServerConfig must be initialized before this provider
 * is made. Files are read and parsed lazily: each nextElement reads one file, and a file that
 * cannot be read or parsed yields an empty roster instead of an error. Only a directory that
 * cannot be listed fails the whole run.
 */
package com.sun.im.tools.redirect;

import com.meltatra.im.server.Log;
import com.meltatra.im.server.ServerConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Rosters from the file user properties store: the directory named by iim.userprops.dir (default
 * <iim_server.db_path>/user) holds one file <user>.xml per user with the user's roster,
 * <query xmlns='jabber:iq:roster'><item jid='...'/>...</query>. A user or item without a domain
 * gets the server's domain name.
 */
public class FileRosterProvider implements RosterProvider {
    static final String USERDIR = "iim.userprops.dir";
    private static final String EXT = ".xml";

    private File _dir;
    private String _domain;

    /**
     * The directory falls back in steps: with no settings at all it is ./db/user; with only the
     * instance var dir set to /var/im it is /var/im/db/user.
     */
    public FileRosterProvider() {
        ServerConfig config = ServerConfig.getServerConfig();
        String dbDir = config.getConfigValue(RedirectTableGenerator.DBDIR,
                config.getConfigValue(RedirectTableGenerator.INSTANCEVARDIR, ".") +
                File.separator + "db");
        _dir = new File(config.getConfigValue(USERDIR, dbDir + File.separator + "user"));
        _domain = RedirectTableGenerator.getServerDomainName();
    }

    /**
     * A directory that can't be listed is logged and thrown as IllegalStateException.
     */
    public Enumeration userRosters() {
        // Only names ending in ".xml" are taken; listFiles gives null when the directory is
        // missing or unreadable.
        final File[] files = _dir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(EXT);
            }
        });
        if (files == null) {
            Log.error("Unable to read rosters from " + _dir);
            throw new IllegalStateException("Unable to read rosters from " + _dir);
        }

        return new Enumeration() {
            private int _next = 0;

            public boolean hasMoreElements() {
                return _next < files.length;
            }

            public Object nextElement() {
                File file = files[_next++];
                String name = file.getName();
                String jid = toJID(name.substring(0, name.length() - EXT.length()), _domain);
                return new UserRoster(jid, readRoster(read(file), jid, _domain));
            }
        };
    }

    /**
     * Reads the whole file as UTF-8 in 1024-character chunks; on an IOException it logs and
     * returns null, which readRoster turns into an empty roster.
     */
    private static String read(File file) {
        StringBuffer buf = new StringBuffer();
        Reader in = null;
        try {
            in = new InputStreamReader(new FileInputStream(file), "UTF-8");
            char[] chars = new char[1024];
            int n;
            while ((n = in.read(chars)) != -1) {
                buf.append(chars, 0, n);
            }
        } catch (IOException e) {
            Log.error("Unable to read " + file + " : " + e.getMessage());
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return buf.toString();
    }

    /**
     * Only the presence of '@' is checked, so any id that has one is returned unchanged.
     */
    static String toJID(String id, String domain) {
        return (id.indexOf('@') == -1) ? id + "@" + domain : id;
    }

    /**
     * The roster's JIDs; no roster, or one that does not parse (logged), gives an empty one.
     */
    static String[] readRoster(String xml, String jid, String domain) {
        // A null from read means the file was not readable; that has already been logged.
        if (xml == null) {
            return new String[0];
        }
        String[] items;
        try {
            // Any exception from the parser, not only I/O, is caught, so one bad file cannot stop
            // the enumeration of the rest.
            items = RedirectTableGenerator.parseRoster(xml);
        } catch (Exception e) {
            Log.error("Bad roster of " + jid + " : " + e.getMessage());
            return new String[0];
        }
        ArrayList list = new ArrayList();
        for (int i=0; i<items.length; i++) {
            // Empty items are dropped and the rest get the domain when they have none, so items
            // "", "carol" and "dave@x" give carol@<domain> and dave@x.
            if (items[i].length() > 0) {
                list.add(toJID(items[i], domain));
            }
        }
        return (String[])list.toArray(new String[list.size()]);
    }

    public String toString() {
        return "FileRosterProvider " + _dir;
    }
}
