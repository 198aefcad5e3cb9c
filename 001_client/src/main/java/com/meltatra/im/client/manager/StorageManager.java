/*
 * Keeps a per-user on-disk cache of chat messages and sound files, and an index of the saved
 * messages. Each saved message is written as a file named by its key in the messages directory. A
 * properties file (msg.dat) in that same directory records, per key, its category, sender,
 * subject, file name and save time. On load, refreshPropKeys rebuilds the in-memory htMsgStore
 * index from those properties, keeping only keys whose file still exists. Callers then list keys
 * by category through the get*Keys methods and read details through the getMsgId* methods. init
 * must run initStorage first, because that sets the directory paths the properties file is read
 * from.
 */
package com.meltatra.im.client.manager;

import com.meltatra.im.client.util.EditorUtility;
import com.meltatra.im.client.util.NetUtility;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.Message;
import com.sun.im.service.util.FileUtility;
import com.sun.im.service.util.PlatformUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

/**
 * Store/Load properties or other data to the local disk The location is
 * platform specific...
 * 
 */
public class StorageManager extends Manager {

    /**
     * Selectors for saveMsgNow's type argument; they choose which category prefix the saved
     * message is indexed under.
     */
    public final static int MSG_TYPE_SENT             = 0;
    public final static int MSG_TYPE_RECEIVED         = 1;
    public final static int MSG_TYPE_STATUS           = 2;

    /**
     * A received message with this content type is filed under the store category rather than chat
     * or alert.
     */
    public static final String ID_MSGTYPE_STORE       = "client/store";

    private static String      _userCache             = "";
    private static String      _cache                 = "";
    public static String     UPDATE_DIR = "";
    private static String      _messageCache          = "";
    private static String      _soundCache            = "";

    /**
     * Set by initStorage to the same path as _messageCache.
     */
    public static String     USER_CACHE;

    public static final String ID_UPDATE_DIR          = "updates";
    public static final String ID_SOUNDS_DIR          = "sounds";
    public static final String ID_MESSAGE_LOG_DIR     = "messages";

    /**
     * Property-name prefixes: the full property name is the prefix followed by the message key, so
     * "msg.subj." plus key "42" gives "msg.subj.42".
     */
    static final String        ID_MSG_PROPS_FILE      = "msg.dat";
    static final String        ID_MSG_FILE            = "msg.file.";
    static final String        ID_MSG_SUBJ            = "msg.subj.";
    static final String        ID_MSG_FROM            = "msg.from.";
    static final String        ID_MSG_DATE            = "msg.date.";
    /**
     * Category prefixes: an entry such as "chat.id.42" holds the key "42" itself, so its value is
     * the file name that refreshPropKeys checks.
     */
    static final String        ID_TOPIC_MSG_KEY       = "topic.id.";
    static final String        ID_ALERT_MSG_KEY       = "alert.id.";
    static final String        ID_REPLY_MSG_KEY       = "reply.id.";
    static final String        ID_CHAT_MSG_KEY        = "chat.id.";
    static final String        ID_SENT_MSG_KEY        = "sent.id.";
    static final String        ID_STORE_MSG_KEY       = "store.id.";
    static final String        ID_STATUS_MSG_KEY      = "status.id.";

    /**
     * Message ids of poll replies that have not been read yet, checked through isNewMsg and
     * cleared through removeNewMsg.
     */
    private static Vector      newReplies;
    /**
     * Keys found to have no file on disk during a refresh; refreshPropKeys purges them once its
     * enumeration has finished.
     */
    private static Vector      removeKeyStorage;
    private static Properties  storageProps;
    /**
     * Maps each message key whose file exists to its category prefix; getKeysFromID filters on
     * these values.
     */
    private static Hashtable   htMsgStore;

    static {
        // Runs when the class first loads, so the profile session used by init must already be
        // available at that point.
        init();
    }

    public static final void reload() {
        // Empties the current collections before init replaces them with fresh ones and rereads
        // the properties from disk.
        clearCache();
        init();
    }

    public static final void init() {
        try {
            Out("StorageManager.init()");
            newReplies = new Vector(2);
            removeKeyStorage = new Vector(2);
            htMsgStore = new Hashtable(2);
            storageProps = new Properties();
            // Sets _messageCache and the other directory paths, so it must come before the
            // properties file is loaded from that directory.
            initStorage(_personalStoreSession.getProfile().getEntryId());
            loadLocalStorageProps();
            refreshPropKeys();

        } catch (CollaborationException e) {
            Out("Exception: " + e);
        } catch (java.lang.Exception e) {
            e.printStackTrace();
        }
    }

    // ///////////////////////////
    // Client Specific Code
    // ///////////////////////////
    public static String getMessageCache() {
        return _messageCache;
    }

    public static String getUserCache() {
        return _userCache;
    }

    /**
     * Null checks allow this to run before init has created the collections. It is also called at
     * the start of each refreshPropKeys.
     */
    public static final void clearCache() {
        if (newReplies != null)
            newReplies.removeAllElements();

        if (htMsgStore != null)
            htMsgStore.clear();

        if (removeKeyStorage != null)
            removeKeyStorage.removeAllElements();

    }// clearCache

    public static final boolean isNewMsg(String key) {
        return newReplies.contains(key);
    } // isNewMsg

    public static final void removeNewMsg(String key) {
        newReplies.removeElement(key);
    } // removeNewMsg

    public static final String[] getStoreKeys() {
        return getKeysFromID(ID_STORE_MSG_KEY);
    }// getStoreKeys

    public static final String[] getChatKeys() {
        return getKeysFromID(ID_CHAT_MSG_KEY);
    }// getChatKeys

    public static final String[] getSentKeys() {
        return getKeysFromID(ID_SENT_MSG_KEY);
    }// getSentKeys

    public static final String[] getReplyKeys() {
        return getKeysFromID(ID_REPLY_MSG_KEY);
    }// getReplyKeys

    public static final String[] getTopicKeys() {
        return getKeysFromID(ID_TOPIC_MSG_KEY);
    }// getTopicKeys

    public static final String[] getAlertKeys() {
        return getKeysFromID(ID_ALERT_MSG_KEY);
    } // getAlertKeys

    public static final String[] getStatusKeys() {
        return getKeysFromID(ID_STATUS_MSG_KEY);
    } // getStatusKeys

    /**
     * Returns every indexed message key whose category prefix equals key, in no particular order;
     * an empty array if none match.
     */
    public static final String[] getKeysFromID(String key) {
        Vector v = new Vector();
        // Enumerates a copy of the keys, while values are still read from the live table; a key
        // removed in the meantime yields null and is skipped.
        Hashtable ht = (Hashtable) htMsgStore.clone();

        String tmp, id;
        Enumeration e = ht.keys();
        while (e.hasMoreElements()) {
            tmp = (String) e.nextElement();
            id = (String) htMsgStore.get(tmp);

            if (id != null && id.equals(key))
                v.addElement(tmp);
        }// while

        String[] ret = new String[v.size()];
        v.copyInto(ret);
        return ret;
    } // getKeysFromID

    /**
     * Copies the tray icon resource, falling back to a second resource path, into the USER_CACHE
     * directory as tray_icon.ico.
     */
    public static void saveTryIcon(Object o) {
        URL u = o.getClass().getResource("/com/sun/im/desktop/brand/tray_icon.ico");
        if (u == null) {
            u = o.getClass().getResource("/com/sun/im/desktop/default/brand/tray_icon.ico");
        }
        byte[] b = NetUtility.loadUrlBytes(u, false);
        File f = new File(USER_CACHE);
        f = new File(f, "tray_icon.ico");
        FileUtility.save(f, b);
    }

    /**
     * Drops the entries for key under the per-message and category prefixes from the in-memory
     * properties only; nothing is written to msg.dat here.
     */
    public static final void removeKeys(String key) {
        storageProps.remove(ID_MSG_SUBJ + key);
        storageProps.remove(ID_MSG_FILE + key);
        storageProps.remove(ID_MSG_DATE + key);
        storageProps.remove(ID_MSG_FROM + key);
        storageProps.remove(ID_REPLY_MSG_KEY + key);
        storageProps.remove(ID_ALERT_MSG_KEY + key);
        storageProps.remove(ID_TOPIC_MSG_KEY + key);
        storageProps.remove(ID_STORE_MSG_KEY + key);
        storageProps.remove(ID_CHAT_MSG_KEY + key);
        storageProps.remove(ID_STATUS_MSG_KEY + key);
    }

    public static final void deleteMsgFromKey(String key) {
        // The file name must be read before removeKeys erases its msg.file entry.
        String name = storageProps.getProperty(ID_MSG_FILE + key, "");
        removeKeys(key);

        File f = new File(_messageCache, name);
        if (f.exists())
            f.delete();
        // Rebuilds htMsgStore so the deleted key no longer appears in the category lists.
        refreshPropKeys();
    }

    public static final Message getMsgFromKey(String key) {
        String fname = storageProps.getProperty(ID_MSG_FILE + key, "");
        Message m = (Message) EditorUtility.loadObject(new File(_messageCache, fname));
        // A file that cannot be loaded has its property entries removed, but htMsgStore still
        // lists the key until the next refresh.
        if (m == null) {
            removeKeys(key);
        }
        return m;
    } // getMsgFromKey

    public static final String getMsgIdSubj(String key) {
        return storageProps.getProperty(ID_MSG_SUBJ + key, "empty");
    }// getMsgIdSubj

    public static final String getMsgIdFrom(String key) {
        return storageProps.getProperty(ID_MSG_FROM + key, "empty");
    }// getMsgIdFrom

    /**
     * A missing date defaults to "0", which is the epoch, and is then formatted like any other
     * date; a non-numeric value makes parseLong throw.
     */
    public static final String getMsgIdDate(String key) {
        String tmp = storageProps.getProperty(ID_MSG_DATE + key, "0");
        Date d = new Date(Long.parseLong(tmp));
        return getTimeStampSmall(d);
    }// getMsgIdDate

    /**
     * Formats a date as month/day and a 12-hour time with no AM/PM marker; 14:05 on March 7 gives
     * "3/7 2:05".
     */
    public static final String getTimeStampSmall(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        StringBuffer ret = new StringBuffer();

        // Calendar months start at zero, so one is added.
        ret.append(c.get(Calendar.MONTH) + 1);
        ret.append("/");
        ret.append(c.get(Calendar.DATE));
        ret.append(" ");

        // Hours 13 to 23 lose 12; hour 0 prints as 12, and hours 1 to 12 print unchanged, so 00:30
        // gives "12:30".
        if (c.get(Calendar.HOUR_OF_DAY) > 12) {
            ret.append(c.get(Calendar.HOUR_OF_DAY) - 12);
        } else {
            if (c.get(Calendar.HOUR_OF_DAY) == 0)
                ret.append(12);
            else
                ret.append(c.get(Calendar.HOUR_OF_DAY));
        }

        ret.append(":");
        // Pads minutes below ten, so 9 prints as "09".
        if (c.get(Calendar.MINUTE) < 10)
            ret.append("0");

        ret.append(c.get(Calendar.MINUTE));

        return ret.toString();
    } // getTimeStampSmall

    public static final String getMsgIdDateRaw(String key) {
        return storageProps.getProperty(ID_MSG_DATE + key, "0");
    }// getMsgIdDateRaw

    /**
     * Checks for the file by name in the message directory; a missing file queues the name for
     * purging as a side effect.
     */
    public static final boolean isStored(String key) {
        File f = new File(_messageCache, key);
        if (!f.exists()) {
            removeKeyStorage.addElement(key);
            return false;
        }
        return true;
    }// isStored

    public static final void refreshPropKeys() {
        // Also empties removeKeyStorage, so only keys found missing in this pass get purged.
        clearCache();

        String tmp = "";
        String prop = "";
        Enumeration e = storageProps.keys();
        while (e.hasMoreElements()) {
            tmp = (String) e.nextElement();
            prop = storageProps.getProperty(tmp);

            // Only category prefixes are matched; entries such as msg.file. or msg.date. fall
            // through and are not indexed.
            if (tmp.startsWith(ID_ALERT_MSG_KEY)) {
                if (isStored(prop))
                    htMsgStore.put(prop, ID_ALERT_MSG_KEY);
            } else if (tmp.startsWith(ID_TOPIC_MSG_KEY)) {
                if (isStored(prop))
                    htMsgStore.put(prop, ID_TOPIC_MSG_KEY);
            } else if (tmp.startsWith(ID_REPLY_MSG_KEY)) {
                if (isStored(prop))
                    htMsgStore.put(prop, ID_REPLY_MSG_KEY);
            } else if (tmp.startsWith(ID_SENT_MSG_KEY)) {
                if (isStored(prop))
                    htMsgStore.put(prop, ID_SENT_MSG_KEY);
            } else if (tmp.startsWith(ID_CHAT_MSG_KEY)) {
                if (isStored(prop))
                    htMsgStore.put(prop, ID_CHAT_MSG_KEY);
            } else if (tmp.startsWith(ID_STORE_MSG_KEY)) {
                if (isStored(prop))
                    htMsgStore.put(prop, ID_STORE_MSG_KEY);
            } else if (tmp.startsWith(ID_STATUS_MSG_KEY)) {
                if (isStored(prop))
                    htMsgStore.put(prop, ID_STATUS_MSG_KEY);
            }

        }// while

        // remove any keys we no longer have on disk...
        for (int n = 0; n < removeKeyStorage.size(); n++) {
            // Purging happens after the loop so that storageProps is not changed while its keys
            // are being enumerated. The purge is not saved to msg.dat here.
            removeKeys((String) removeKeyStorage.elementAt(n));
        }// for

    }// refreshPropKeys

    /**
     * Overwrites any existing sound file of the same name and returns the new file's absolute
     * path.
     */
    public static String saveSoundFile(byte[] b, String name) {
        File f = new File(_soundCache, name);
        if (f.exists()) {
            f.delete();
        }

        FileUtility.save(f, b);
        return f.getAbsolutePath();
    }

    /**
     * Chooses the category from the content type: poll reply, HTML chat, store, or alert for
     * anything else. Each branch also records the sender and the current time in milliseconds.
     */
    public static final void storeReceivedMsgProps(String key, Message m) {
        String type = m.getContentType();
        if (type.equals("application/x-iim-poll-reply")) {
            // A poll reply is marked unread by its message id.
            newReplies.addElement(m.getMessageId());
            storageProps.put(ID_REPLY_MSG_KEY + key, key);
            storageProps.put(ID_MSG_DATE + key, Long.toString(System.currentTimeMillis()));
            storageProps.put(ID_MSG_FROM + key, m.getOriginator());
        } else if (type.equals("text/html")) {
            storageProps.put(ID_CHAT_MSG_KEY + key, key);
            storageProps.put(ID_MSG_DATE + key, Long.toString(System.currentTimeMillis()));
            storageProps.put(ID_MSG_FROM + key, m.getOriginator());
        } else if (type.equals(ID_MSGTYPE_STORE)) {
            storageProps.put(ID_STORE_MSG_KEY + key, key);
            storageProps.put(ID_MSG_DATE + key, Long.toString(System.currentTimeMillis()));
            storageProps.put(ID_MSG_FROM + key, m.getOriginator());
        } else {// anything else is stored as an alert
            storageProps.put(ID_ALERT_MSG_KEY + key, key);
            storageProps.put(ID_MSG_DATE + key, Long.toString(System.currentTimeMillis()));
            storageProps.put(ID_MSG_FROM + key, m.getOriginator());
        }
    }// storeReceivedMsgProps

    /**
     * Wraps one saveMsgNow call so it can be queued on the worker.
     */
    static final class SaveMessageThread implements Runnable {
        private Message m;
        private int     type = 0;

        public SaveMessageThread(Message m, int type) {
            this.m = m;
            this.type = type;
        }

        public final void run() {
            saveMsgNow(m, type);
        }
    }

    /**
     * Records the message's properties, writes the message text to a file named by its key, and
     * then rewrites msg.dat.
     */
    public static final void saveMsgNow(Message m, int type) {
        String key = m.getMessageId();
        // The id becomes a file name, so it must be a plain name with no path part; otherwise a
        // random non-negative number is used as the key.
        if (key == null || !isPlainFileName(key)) {
            // no usable message id: use a random key
            Random r1 = new Random();
            Random r = new Random(r1.nextLong());
            int x = r.nextInt();
            if (x < 0) {
                x *= -1;
            }
            key = Integer.toString(x);
        }

        // The file path is fixed here, after any replacement key has been chosen.
        File f = new File(_messageCache, key);

        switch (type) {
            case MSG_TYPE_SENT:
                storageProps.put(ID_MSG_FROM + key, m.getOriginator());
                storageProps.put(ID_SENT_MSG_KEY + key, key);
                storageProps.put(ID_MSG_DATE + key, Long.toString(System.currentTimeMillis()));
                break;
            case MSG_TYPE_RECEIVED:
                storeReceivedMsgProps(key, m);
                break;
            case MSG_TYPE_STATUS:
                storageProps.put(ID_MSG_FROM + key, m.getOriginator());
                storageProps.put(ID_STATUS_MSG_KEY + key, key);
                storageProps.put(ID_MSG_DATE + key, Long.toString(System.currentTimeMillis()));
                break;
        }

        // The file name equals the key; refreshPropKeys and isStored rely on this when they check
        // the category values as file names.
        storageProps.put(ID_MSG_FILE + key, key);
        storageProps.put(ID_MSG_SUBJ + key, m.getHeader("subject"));

        EditorUtility.save(f, m.toString().getBytes());
        saveLocalStorageProps();

    }// saveMsgNow

    /**
     * Rejects empty names, "." and "..", and any name with a directory part; "a/b" fails because
     * File.getName gives "b".
     */
    private static boolean isPlainFileName(String name) {
        return name.length() > 0 && !name.equals(".") && !name.equals("..")
                && new File(name).getName().equals(name);
    }

    public static final void saveMsg(Message m, int type) {
        // Nothing is saved when _is_applet is set.
        if (_is_applet)
            return;

        // The save is handed to the worker as a Runnable instead of being done on the caller's
        // thread.
        worker.addRunnable(new SaveMessageThread(m, type));
    }// saveMsg

    /**
     * Rewrites msg.dat from the in-memory properties. A failure to write is only reported on
     * standard error.
     */
    public static final void saveLocalStorageProps() {
        if (storageProps == null)
            return;

        try {
            FileOutputStream out = new FileOutputStream(new File(_messageCache, ID_MSG_PROPS_FILE));

            storageProps.store(out, null);
            out.flush();
            out.close();
        } catch (IOException e) {
            System.err.println("ERROR Could not save storage properties file ");
        }
    }// saveLocalStorageProps

    private static final void loadLocalStorageProps() {
        // A fresh instance is created first, so a missing or unreadable file leaves the properties
        // empty instead of keeping old data.
        storageProps = new Properties();
        try {
            File f = new File(_messageCache, ID_MSG_PROPS_FILE);
            FileInputStream in = new FileInputStream(f);
            storageProps.load(in);
            in.close();
        } catch (java.lang.Exception e) {
            System.out.println(" Storage Props file not found");
        }
    }

    /*******************************************************************************
     * Returns the path of the directory that was created, or null if it
     * could not be created
     * 
     ******************************************************************************/
    private static final String createCache(String dir, String subdir, boolean clean, Date d) {
        // Creates dir/subdir if needed. On failure it returns null instead of a path.
        File f = new File(dir, subdir);
        Out("StorageManager.createCache: f:" + f);

        if (!f.isDirectory()) {
            if (!f.mkdirs()) {
                System.err.println("ERROR StorageManager: Could not create: " + dir);
                return null;
            }
        }
        // With clean set, the directory and the date d are passed to EditorUtility.clearDir.
        if (clean)
            EditorUtility.clearDir(f, d);

        return f.getPath();
    } // createCache

    /**
     * Builds the cache tree: a base directory, then a per-user directory named from the formatted
     * uid, then the messages and sounds directories inside it.
     */
    public static final void initStorage(String uid) {
        int delete_after = iIMPropsUtil.getCacheDeleteTime(userSettings);

        // Converts the configured days to milliseconds; 7 days gives 7 × 86,400 × 1,000 =
        // 604,800,000.
        long tmp = ((delete_after) * 86400L) * 1000L;
        if (delete_after == 0)
            tmp = tmp * 1000L;

        // Clean the message cache...
        Date d = new Date(System.currentTimeMillis() - tmp);

        String home;
        // A net.user.cache setting overrides the platform home directory as the base.
        if (userSettings.containsKey("net.user.cache")) {
            home = (String) userSettings.get("net.user.cache");
        } else {
            home = PlatformUtil.getHomeDir();
        }
        _cache = createCache(home, ".sunmsgr", false, null);
        _userCache = createCache(_cache, EditorUtility.formatLongString(uid), true, null);

        // create the message and sound caches
        _messageCache = createCache(_userCache, ID_MESSAGE_LOG_DIR, true, d);
        USER_CACHE = _messageCache;
        _soundCache = createCache(_userCache, ID_SOUNDS_DIR, false, null);

    }// initStorage
}// Class StorageManager
