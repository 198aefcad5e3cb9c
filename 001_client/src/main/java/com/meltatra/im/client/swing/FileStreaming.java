/*
 * Receives streamed files into one storage directory and decides what the user sees when each
 * transfer ends. onContentStream checks the requested name, renames it on collision, picks a
 * transfer method and registers a listener whose end callback returns to closed. Files belonging
 * to a queued alert message are collected until that message's list empties, and then the message
 * goes to Client.handleAlertMsg; other files bring up a save/open prompt. A daemon timer also
 * releases queued messages whose files are no longer streaming.
 */
package com.meltatra.im.client.swing;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.UserCache;
import com.meltatra.im.client.swing.dialogs.MessageBox;
import com.meltatra.im.client.util.ClientMessageFactory;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.ContentStream;
import com.sun.im.service.Message;
import com.sun.im.service.ReceiverFileStreamingProfile;
import com.sun.im.service.ReceiverStreamingProfile;
import com.sun.im.service.StreamingServiceListener;
import com.sun.im.service.util.FileUtility;
import com.sun.im.service.util.StringUtility;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JFrame;

/**
 * 
 * Provides code to accept and manage data received by way of StreamingService.
 * Once the file has been streamed the user is informed by way of a message
 * box. Window manager and our UI don't work together properly and as a
 * result the dialog box is not guaranteed to be on top of other windows. To
 * mitigate this the frame is brought to the front before showing the
 * message box.
 *  
 */
public class FileStreaming implements StreamingServiceListener {

    /**
     * reset only clears the reference, so the next getInstance builds a new instance with its own
     * timer.
     */
    private static FileStreaming _fs = null;

    private File _defaultDir;

    /**
     * Maps each queued alert message to the file names it still waits for.
     */
    private Hashtable _alertMessages = new Hashtable();

    /**
     * Names that failed or did not pass the integrity check; nothing here ever removes them.
     */
    private List _badFiles = new ArrayList();
    
    /**
     * Names of accepted transfers not yet closed, stored as requested, before any rename.
     */
    private List _activeStreams = new LinkedList();

    public static SafeResourceBundle bundle = Chat.chatPanelBundle;

    /**
     * Milliseconds between sweeps, two minutes; read when an instance schedules its timer.
     */
    public static long CLEANUP_PERIOD = 120000;

    private FileStreaming() {
        // A daemon timer does not keep the JVM alive; the first sweep runs at once.
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            public void run() {
                cleanQueuedAlertMessages();
            }
        }, 0, CLEANUP_PERIOD);
    }

    /**
     * Retrieves the singleton instance of the class
     * 
     * @return FileStreaming instance
     */
    public static FileStreaming getInstance() {
        if (_fs == null) {
            _fs = new FileStreaming();
        }
        return _fs;
    }

    public static void reset() {
        _fs = null;
    }

    /**
     * Sets the directory where the streamed files will be written to
     * 
     * @param dir
     */
    public void setDefaultFileStorageDir(File dir) {
        // Until this is called _defaultDir is null, so getFile resolves names against the working
        // directory. If canonicalizing fails the path is kept as given.
        try {
            _defaultDir = dir.getCanonicalFile();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            _defaultDir = dir;
        }
        if (!_defaultDir.exists()) {
            _defaultDir.mkdirs();
        }
    }

    public File getFile(String fileName) {
        return new File(_defaultDir, fileName);
    }

    public File getDefaultDir() {
        return _defaultDir;
    }

    public void onContentStream(String sender, ReceiverStreamingProfile profile,
            ContentStream stream) {
        Manager.debug("Received a request for streaming.");
        try {
            if (profile instanceof ReceiverFileStreamingProfile) {
                String name = ((ReceiverFileStreamingProfile) profile).getName();
                File f = new File(_defaultDir, name);
                // Rejects names whose resolved path lies outside the storage directory, such as
                // ../x.
                if (name == null || !isWithinDir(_defaultDir, f)) {
                    Manager.debug("File name outside of storage directory. Rejecting it");
                    stream.reject("bad-profile");
                    return;
                }
                 _activeStreams.add(name);
                // Change the file name if the name already exists
                if (f.exists()) {
                    // On collision FileUtility.getNewFile supplies another file, and its name is
                    // what the listener and the prompt use.
                    f = FileUtility.getNewFile(_defaultDir, name);
                    name = f.getName();
                }
                // The received file is deleted when the JVM exits.
                f.deleteOnExit();
                ((ReceiverFileStreamingProfile) profile).addOutput(f);
                ContentStreamListenerImpl listener = new ContentStreamListenerImpl(
                        (ReceiverFileStreamingProfile) profile, sender, name);          
                String [] availableMethods = stream.getSupportedMethods();         
                // Prefers ibb, then oob, and otherwise the first method the sender offers.
                String preferredMethod = availableMethods[0];
                
                if (StringUtility.contains(availableMethods, "http://jabber.org/protocol/ibb")) {
                    preferredMethod = "http://jabber.org/protocol/ibb";
                } else if (StringUtility.contains(availableMethods, "jabber:iq:oob")) {
                    preferredMethod = "jabber:iq:oob";
                } 
                
                stream.accept(preferredMethod, profile, listener);
            } else {
                Manager.debug("Cannot understand profile. Rejecting it");
                stream.reject("bad-profile");
            }
        } catch (CollaborationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the canonical file's parents up to the root and succeeds when one equals the canonical
     * base. With base /data/dl, a name a gives /data/dl/a and passes, while ../x gives /data/x and
     * fails. A name resolving to the base itself fails, since only parents are compared, and a
     * null dir stands for the working directory.
     */
    private static boolean isWithinDir(File dir, File file) {
        try {
            File base = (dir == null ? new File("") : dir).getCanonicalFile();
            for (File p = file.getCanonicalFile().getParentFile(); p != null; p = p.getParentFile()) {
                if (p.equals(base)) {
                    return true;
                }
            }
        } catch (IOException e) {
            Manager.debug("Cannot resolve file path: " + e);
        }
        return false;
    }

    /**
     * If the original name is in a queued message's list, it is removed there and the method
     * returns without a prompt; otherwise the file is handled on its own.
     */
    public void closed(ReceiverFileStreamingProfile profile, String sender,
            String name, int status, String reason) {
        Message m = null;
        _activeStreams.remove(profile.getName());
        Iterator itr = _alertMessages.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            List list = (List) entry.getValue();
            if (list.remove(profile.getName())) {
                // A failed transfer marks the file bad and leaves its message queued for the
                // cleanup sweep.
                if (status != 0) {
                    _badFiles.add(name);
                } else {
                    try {
                        // A checkIntegrity result of 1 or an IllegalStateException marks the file
                        // bad, but the message still advances.
                        if (profile.checkIntegrity() == 1) {
                            _badFiles.add(name);
                        }
                    } catch (IllegalStateException e) {
                        _badFiles.add(name);
                    }
                    m = (Message) entry.getKey();
                    // A file renamed in onContentStream gets the message's attachment pointed at
                    // its stored name.
                    if (!name.equals(profile.getName())) {
                        ClientMessageFactory.changeAttachmentName(m, profile.getName(), name);
                    }
                    if (list.size() == 0) {
                        _alertMessages.remove(m);
                        Client.handleAlertMsg(m);
                    }
                }
                return;
            }
        }

        // The prompt is parented to the buddy list window, or to the topic view when there is
        // none.
        JFrame frame = iIM.getBuddyList().getCommunicator();
        if (frame == null) {
            frame = iIM.getTopics().getTopicView();
        }

        // The file did not belong to a queued alert message
        if (status != 0) {
            _badFiles.add(name);
        }

        // A name marked bad by any earlier transfer also suppresses the prompt.
        if (!_badFiles.contains(name)) {
            handleReceivedFile(frame, sender, getFile(name));
        }        

    }

    public void queueAlertMessage(Message message, List list) {
        _alertMessages.put(message, list);
    }

    /**
     * Runs on the timer thread: a message is released when none of its names is still active,
     * which also covers failed transfers, and it is removed through the iterator so the walk stays
     * valid.
     */
    private void cleanQueuedAlertMessages() {
        Iterator msgItr = _alertMessages.entrySet().iterator();
        while (msgItr.hasNext()) {
            Map.Entry entry = (Map.Entry) msgItr.next();
            List list = (List) entry.getValue();
            boolean gc = true;
            for (Iterator listItr = list.iterator();listItr.hasNext();) {
                if (_activeStreams.contains(listItr.next())) {
                    gc = false;                     
                    break;
                }
            }
            if (gc) {
                Message m = (Message) entry.getKey();
                Manager.Out("Removing message from the alert queue");
                msgItr.remove();
                Client.handleAlertMsg(m);
            }
        }
    }

    public boolean isBadFile(String name) {
        return _badFiles.contains(name);
    }

    /**
     * Substitutes the sender's display name and the file name into the bundle texts; Open is
     * offered only when Manager.isFileLaunchable accepts the name.
     */
    public void handleReceivedFile(JFrame frame, String sender, File file) {
        String name = UserCache.getDisplayName(sender);
        String msg = StringUtility.substitute(
                bundle.getString("You_have_been_sent_the_file"), "__MACRO__", name);
        String title = StringUtility.substitute(bundle
                .getString("Received_a_file_from_"), "__MACRO__", name);
        String save = bundle.getString("Save");
        String ignore = bundle.getString("Ignore");
        String open = bundle.getString("Open");
        MessageBox mb = null;

        frame.toFront();
        Point p = frame.getLocation();
        MessageBoxListenerImpl msgBoxListener = new MessageBoxListenerImpl(frame, file);

        if (Manager.isFileLaunchable(file.getName())) {
            mb = new MessageBox(frame, p, title, StringUtility.substitute(msg,
                    "__MACRO1__", file.getName()), open, save, ignore,
                    true, msgBoxListener);
        } else {
            mb = new MessageBox(frame, p, title, StringUtility.substitute(msg,
                    "__MACRO1__", file.getName()), null, save, ignore,
                    true, msgBoxListener);
        }

    }
}
