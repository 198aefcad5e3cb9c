package com.meltatra.im.client.util;

import com.meltatra.im.client.manager.Manager;
import com.sun.im.service.Message;
import com.sun.im.service.util.StringUtility;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.print.PrinterException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

/**
 * Small helpers shared by the client's windows: versions, time stamps, printing, table columns.
 */
public class iIMUtility {

    static SafeResourceBundle utilBundle = new SafeResourceBundle("com.meltatra.im.client.util.util");

    /**
     * The protocol the client speaks (XMPP, stream version 1.0).
     */
    public static final String NET_VERSION = "XMPP 1.0";

    public static String getNETVersion() {
        return NET_VERSION;
    }

    /**
     * The version of the server's protocol; the service API tells no more of the server.
     */
    public static String getNMSVersion() {
        return NET_VERSION;
    }

    /**
     * Date and time, short, in the user's locale.
     */
    public static String getTimeStamp() {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date());
    }

    /**
     * The time of day, short, in the user's locale.
     */
    public static String getTimeStampReg() {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date());
    }

    /**
     * Prints the pane's document with the title as page header, after the print dialog.
     */
    public static void printDoc(Component parent, String title, JEditorPane pane) {
        MessageFormat header = null;
        // For example, the title Bob's {log} becomes the pattern 'Bob''s {log}', which
        // MessageFormat prints as Bob's {log}.
        if (title != null && title.length() > 0) {
            // quoted, so braces and quotes in the title print as they are
            header = new MessageFormat("'" + StringUtility.replaceString("'", "''", title) + "'");
        }
        try {
            // No footer. Shows the print dialog, and because interactive is true, a status dialog
            // while printing. The false returned on cancel is ignored.
            pane.print(header, null, true, null, null, true);
        } catch (PrinterException e) {
            Manager.Out(e);
            // The message is the bundle text with __MACRO__ replaced by the exception's message.
            JOptionPane.showMessageDialog(parent, StringUtility.substitute(
                    utilBundle.getString("iIMUtility_print_error"), "__MACRO__", e.getMessage()));
        }
    }

    /**
     * Sets a table column's header, width and whether the user may resize it.
     */
    public static void setColumn(JTable t, int col, boolean resizable, int width, String header) {
        TableColumn c = t.getColumnModel().getColumn(col);
        c.setHeaderValue(header);
        c.setPreferredWidth(width);
        c.setResizable(resizable);
        // Fixing the minimum and maximum at the width keeps the column at that width when the
        // table lays out the other columns.
        if (!resizable) {
            c.setMinWidth(width);
            c.setMaxWidth(width);
        }
    }

    /**
     * Shows the message's id, sender, recipients, content type, subject and attached files.
     */
    public static void showMessageProperties(Message m) {
        if (m == null) {
            return;
        }
        String[] r = m.getRecipients();
        StringBuffer to = new StringBuffer();
        // Null recipients give an empty To line.
        for (int i = 0; r != null && i < r.length; i++) {
            if (i > 0) {
                to.append(", ");
            }
            to.append(r[i]);
        }
        List files = ClientMessageFactory.getAttachmentList(m);
        StringBuffer att = new StringBuffer();
        // Each attachment is shown by its toString, separated by commas.
        for (int i = 0; i < files.size(); i++) {
            if (i > 0) {
                att.append(", ");
            }
            att.append(files.get(i));
        }
        Object[][] data = {
            { utilBundle.getString("iIMUtility_id"), m.getMessageId() },
            { utilBundle.getString("iIMUtility_from"), m.getOriginator() },
            { utilBundle.getString("iIMUtility_to"), to.toString() },
            { utilBundle.getString("iIMUtility_type"), m.getContentType() },
            { utilBundle.getString("iIMUtility_subject"), ClientMessageFactory.getSubject(m) },
            { utilBundle.getString("iIMUtility_attachments"), att.toString() }
        };
        Object[] columns = { utilBundle.getString("iIMUtility_property"),
                             utilBundle.getString("iIMUtility_value") };
        // Read-only cells, because the dialog only shows the properties.
        JTable table = new JTable(data, columns) {
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        JScrollPane scroll = new JScrollPane(table);
        // Room for the six rows plus two more row heights. For example, 16-pixel rows give 8 × 16
        // = 128 pixels.
        scroll.setPreferredSize(new Dimension(420, table.getRowHeight() * (data.length + 2)));
        JOptionPane.showMessageDialog(null, scroll, utilBundle.getString("iIMUtility_properties_title"),
                JOptionPane.PLAIN_MESSAGE);
    }
}
