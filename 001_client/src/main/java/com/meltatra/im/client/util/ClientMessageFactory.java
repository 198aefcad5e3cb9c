package com.meltatra.im.client.util;

import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.RoomManager;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Conference;
import com.sun.im.service.ContentStreamListener;
import com.sun.im.service.InviteMessageStatusListener;
import com.sun.im.service.Message;
import com.sun.im.service.MessagePart;
import com.sun.im.service.MessageStatusListener;
import com.sun.im.service.NewsChannel;
import com.sun.im.service.util.StringUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Builds, reads and sends the client's messages.
 *
 * Layout of a message built here:
 * - part 0 is the body (text/html, text/plain, a URL or a poll), and the message's content
 *   type is the body's type;
 * - the subject is the header "subject";
 * - each attached file is the header "attachment:///N" (Manager.ATTACHMENT_KEY plus N) whose
 *   value is the file's name. Inline images and attached files share one numbering from 0
 *   with no gap, so the list is read back by counting up until a number is missing. The files
 *   themselves travel apart, by the streaming service, under the same names.
 */
public class ClientMessageFactory {

    /**
     * Puts the body into part 0 (made if the message has none) and sets the content type and
     * the subject.
     */
    public static void updateMessage(Message m, String content, String contentType, String subject)
            throws CollaborationException {
        // A null body is stored as "", so part 0 always holds a string and getHTMLContent gives ""
        // for it rather than null.
        if (content == null) {
            content = "";
        }
        // Only part 0 is replaced; any further parts stay as they are.
        MessagePart[] parts = m.getParts();
        if (parts != null && parts.length > 0) {
            parts[0].setContent(content, contentType);
        } else {
            MessagePart part = m.newPart();
            part.setContent(content, contentType);
            m.addPart(part);
        }
        m.setContentType(contentType);
        // A null subject leaves an existing "subject" header as it is rather than clearing it.
        addSubject(m, subject);
    }

    /**
     * Names each file of the list (File objects) in a header, numbered from startIndex.
     */
    public static void addAttachments(Message m, List files, int startIndex)
            throws CollaborationException {
        // Names are numbered in list order, so startIndex 2 with two files writes numbers 2 and 3.
        // startIndex must equal the count of names already written, inline images included, or
        // getAttachmentList stops at the gap and hides every later file.
        for (int i = 0; i < files.size(); i++) {
            File f = (File) files.get(i);
            m.setHeader(Manager.ATTACHMENT_KEY + (startIndex + i), f.getName());
        }
    }

    /**
     * Copies each entry of the table into a header; an array value is written with its
     * elements separated by commas.
     */
    public static void addHeaders(Message m, Hashtable ht) throws CollaborationException {
        // Each key is its own header, so the table's unfixed enumeration order does not matter.
        Enumeration e = ht.keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            Object value = ht.get(key);
            String s;
            // Example: {"a", "b", "c"} becomes "a,b,c" and an empty array becomes "". Elements are
            // appended as objects, so a null element is written as "null".
            if (value instanceof Object[]) {
                Object[] a = (Object[]) value;
                StringBuffer buf = new StringBuffer();
                for (int i = 0; i < a.length; i++) {
                    if (i > 0) {
                        buf.append(",");
                    }
                    buf.append(a[i]);
                }
                s = buf.toString();
            } else {
                s = String.valueOf(value);
            }
            m.setHeader(key.toString(), s);
        }
    }

    /**
     * Adds a part; the first part also gives the message its content type.
     */
    public static void addPart(Message m, String contentType, String content)
            throws CollaborationException {
        // The parts are read before the new one is added, so the content type is set only for the
        // first part; later parts never change it.
        MessagePart[] parts = m.getParts();
        MessagePart part = m.newPart();
        part.setContent(content == null ? "" : content, contentType);
        m.addPart(part);
        if (parts == null || parts.length == 0) {
            m.setContentType(contentType);
        }
    }

    public static void addSubject(Message m, String subject) {
        // A failure to set the subject is logged and not thrown, so updateMessage still completes.
        if (subject == null) {
            return;
        }
        try {
            m.setHeader("subject", subject);
        } catch (CollaborationException e) {
            Manager.Out(e);
        }
    }

    /**
     * The subject, or "" when the message has none.
     */
    public static String getSubject(Message m) {
        String s = m.getHeader("subject");
        if (s == null) {
            return "";
        }
        return s;
    }

    /**
     * The part's content as HTML: an HTML part as it is, plain text escaped with its line
     * breaks kept. "" for an empty part, null when the content cannot be read.
     */
    public static String getHTMLContent(MessagePart part) {
        String content;
        try {
            content = part.getContent();
        } catch (CollaborationException e) {
            Manager.Out(e);
            return null;
        }
        if (content == null) {
            return "";
        }
        // Only exactly "text/plain" is escaped; every other type, a URL or poll body included, is
        // passed through as it is.
        if (!"text/plain".equals(part.getContentType())) {
            return content;
        }
        // The 16 spare characters leave room for a few entities before the buffer grows.
        StringBuffer buf = new StringBuffer(content.length() + 16);
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            switch (c) {
                case '&': buf.append("&amp;"); break;
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '"': buf.append("&quot;"); break;
                // Carriage returns are dropped so that a CRLF line end gives one break: "a\r\nb"
                // becomes "a<br>b".
                case '\r': break;
                case '\n': buf.append("<br>"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * The names of the message's attached files, in their order; a new list each call (empty
     * when there are none), which the caller may change. null for no message (AttachmentPanel
     * is cleared with one).
     */
    public static List getAttachmentList(Message m) {
        if (m == null) {
            return null;
        }
        List list = new ArrayList();
        String name;
        // Counting stops at the first missing number, so with numbers 0, 1 and 3 only the first
        // two names are returned.
        for (int i = 0; (name = m.getHeader(Manager.ATTACHMENT_KEY + i)) != null; i++) {
            list.add(name);
        }
        return list;
    }

    /**
     * Renames an attached file (FileStreaming stores a received file under another name when
     * the name is taken).
     */
    public static void changeAttachmentName(Message m, String oldName, String newName) {
        String name;
        // Only the first file with the old name is renamed; if no file has it, the message is left
        // as is.
        for (int i = 0; (name = m.getHeader(Manager.ATTACHMENT_KEY + i)) != null; i++) {
            if (name.equals(oldName)) {
                try {
                    m.setHeader(Manager.ATTACHMENT_KEY + i, newName);
                } catch (CollaborationException e) {
                    Manager.Out(e);
                }
                return;
            }
        }
    }

    /**
     * Tells the sender what became of a received message: 1 received, 7 read. A message made
     * here (no sender) is left alone.
     */
    public static void markMessage(Message m, int status) {
        if (m == null || m.getOriginator() == null) {
            return;
        }
        try {
            m.sendStatus(status);
        } catch (CollaborationException e) {
            Manager.Out(e);
        }
    }

    /**
     * Writes the message to the debug log.
     */
    public static void printMessage(Message m) {
        if (m == null) {
            Manager.debug("Message: null");
            return;
        }
        StringBuffer buf = new StringBuffer("Message ");
        buf.append(m.getMessageId());
        buf.append(" from ").append(m.getOriginator());
        String[] r = m.getRecipients();
        if (r != null) {
            buf.append(" to");
            for (int i = 0; i < r.length; i++) {
                buf.append(" ").append(r[i]);
            }
        }
        buf.append(" type ").append(m.getContentType());
        buf.append(" subject ").append(m.getHeader("subject"));
        // This is never null here, since m was checked above.
        List files = getAttachmentList(m);
        if (files.size() > 0) {
            buf.append(" attachments ").append(files);
        }
        MessagePart[] parts = m.getParts();
        // A part whose content cannot be read shows the exception in its place, so one bad part
        // does not stop the log line.
        for (int i = 0; parts != null && i < parts.length; i++) {
            buf.append(StringUtility.lineSeparator).append("  part ").append(i).append(" ");
            buf.append(parts[i].getContentType()).append(": ");
            try {
                buf.append(parts[i].getContent());
            } catch (CollaborationException e) {
                buf.append(e);
            }
        }
        Manager.debug(buf.toString());
    }

    // ----------------------------------------------------------------------
    // Rooms
    // ----------------------------------------------------------------------

    /**
     * A room message with one part holding content ("" for none); null if the room cannot
     * make one.
     */
    public static Message createRoomMsg(String contentType, String content, Conference conf) {
        try {
            Message m = conf.createMessage();
            addPart(m, contentType, content);
            return m;
        } catch (CollaborationException e) {
            Manager.Out(e);
            return null;
        }
    }

    public static void sendConferenceMsg(Message m, Conference conf) {
        try {
            conf.addMessage(m);
        } catch (CollaborationException e) {
            Manager.Out(e);
        }
    }

    /**
     * Moderation: status 32 submits the message, 34 (pending), 36 (accepted), 38 (modified) and
     * 40 (rejected) answer a submitted one; text is the reason shown to its sender.
     */
    public static void sendModeratedConferenceMsg(Message m, Conference conf, int status, String text) {
        try {
            conf.addModeratedMessage(m, status, text);
        } catch (CollaborationException e) {
            Manager.Out(e);
        }
    }

    public static void sendTypingMsg(Conference conf, boolean on) {
        try {
            conf.setTyping(on);
        } catch (CollaborationException e) {
            Manager.Out(e);
        }
    }

    /**
     * Invites the users to the room with msg as the invitation text. The invitees get write
     * access to a private chat and the room's default access to a public room.
     * @param removeMe leave the current user out of the invitees
     */
    public static void sendInviteMsg(CollaborationPrincipal[] invitees, String msg, Conference conf,
            boolean removeMe, InviteMessageStatusListener listener) throws CollaborationException {
        if (invitees == null) {
            return;
        }
        // Null entries are skipped, and a user listed twice is invited once, in the order first
        // seen.
        Vector v = new Vector(invitees.length);
        for (int i = 0; i < invitees.length; i++) {
            if (invitees[i] == null) {
                continue;
            }
            String uid = invitees[i].getUID();
            if (removeMe && CurrentUserManager.isCurrentUserID(uid)) {
                continue;
            }
            if (!v.contains(uid)) {
                v.addElement(uid);
            }
        }
        // With nobody left to invite, no message is created and nothing is sent.
        if (v.size() == 0) {
            return;
        }
        String[] uids = new String[v.size()];
        v.copyInto(uids);

        Message m = conf.createMessage();
        // The invitation text is always sent as HTML, whatever msg holds.
        addPart(m, "text/html", msg);
        int access = RoomManager.isLikelyPrivate(conf) ? 4 : conf.getDefaultPrivilege();
        conf.invite(access, uids, m, listener);
    }

    // ----------------------------------------------------------------------
    // News, alerts and polls, files
    // ----------------------------------------------------------------------

    public static void sendNewsMsg(Message m, NewsChannel nc) throws CollaborationException {
        nc.addMessage(m);
    }

    /**
     * Sends an alert or a poll to its recipients; the listener (may be null) hears the replies
     * and the delivery receipts.
     */
    public static void sendAlertPollMsg(Message m, MessageStatusListener listener)
            throws CollaborationException {
        if (listener != null) {
            Manager._messageSession.sendMessage(m, listener);
        } else {
            Manager._messageSession.sendMessage(m);
        }
    }

    /**
     * Streams each file (File objects) to each recipient; empty entries are skipped, and in a
     * conference (the room's participant list) the current user too.
     */
    public static void sendAttachments(String[] rcptUids, List files, boolean conference) {
        if (rcptUids == null || files == null || files.size() == 0) {
            return;
        }
        // Every file goes to every recipient in a transfer of its own with its own listener, so
        // two recipients and three files make six transfers.
        for (int i = 0; i < rcptUids.length; i++) {
            String uid = rcptUids[i];
            if (uid == null || (conference && CurrentUserManager.isCurrentUserID(uid))) {
                continue;
            }
            for (int n = 0; n < files.size(); n++) {
                File f = (File) files.get(n);
                try {
                    Manager._streamingService.sendFile(uid, f, new SendListener(uid, f));
                } catch (CollaborationException e) {
                    Manager.Out("Could not send " + f + " to " + uid + ": " + e);
                }
            }
        }
    }

    /**
     * Logs how a sent file ended.
     */
    static final class SendListener implements ContentStreamListener {
        private String uid;
        private File file;

        SendListener(String uid, File file) {
            this.uid = uid;
            this.file = file;
        }

        public void started() {
            Manager.debug("Sending " + file.getName() + " to " + uid);
        }

        public void closed(int status, String reason) {
            // Only status 0 is logged as success; any other status is reported with the reason
            // given.
            if (status == 0) {
                Manager.debug("Sent " + file.getName() + " to " + uid);
            } else {
                Manager.Out("Sending " + file.getName() + " to " + uid + " failed: " + reason);
            }
        }
    }
}
