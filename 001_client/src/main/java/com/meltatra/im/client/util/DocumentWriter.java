/*
 * Writer that queues each string for appending to a Swing document on the event dispatch thread,
 * trimming old text from the start once a nonzero maximum length is exceeded. Closing only drops
 * the writer's document reference, after which write and flush throw IOException.
 */
package com.meltatra.im.client.util;

import java.io.IOException;
import java.io.Writer;

import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class DocumentWriter extends Writer {
    public DocumentWriter(Document doc, AttributeSet attributes, int length) {
        this.doc = doc;
        this.attributes = attributes;
        this.length = length;
    }

    public DocumentWriter(Document doc) {
        this(doc, null, 0);
    }

    /**
     * Both the array form and the offset form reduce to write(String). substring(off, off + len)
     * throws if that range lies outside the text.
     */
    public void write(char[] cbuf, int off, int len) throws IOException {
        write(new String(cbuf, off, len));
    }

    public void write(String text, int off, int len) throws IOException {
        write(text.substring(off, off + len));
    }

    public void write(String text) throws IOException {
        if (doc == null) {
          throw new  IOException("Writer was closed");
        }
        SwingUtilities.invokeLater(new Later(text));
    }

    /**
     * Nothing is buffered, because every write is queued at once, so flush only checks that the
     * writer is still open.
     */
    public void flush() throws IOException {
        if (doc == null) {
          throw new  IOException("Writer was closed");
        }
    }

    public void close() throws IOException {
        doc = null; 
    }

    // Trims the document to the maximum length (0 means unlimited) and appends the text on the event dispatch thread
    class Later implements Runnable {
        String text;
        /**
         * Copied when the Later is created in write, right after write checked that the document
         * was not null.
         */
        Document doc = DocumentWriter.this.doc;

        Later(String text) {
            this.text = text;
        }

        public void run() {
          try {  
            // A Later queued before close keeps the document it was created with, so its
            // text is still appended.
            if (length != 0 && doc.getLength() > length) {
                // With length 50 and 70 characters present, the first 20 are removed, keeping the
                // newest 50 before the new text is appended. A length of 0 skips this step.
                try {
                    doc.remove(0, doc.getLength() - length );
                }
                catch (BadLocationException e) { }
            }
            try {
                doc.insertString(doc.getLength(), text, attributes);
            } catch (BadLocationException ble) {
                throw new IOException(ble.getMessage());
            }
          }
          catch(Exception e) {
            System.out.println("DocumentOutput Exception "+e);
          }
        }
    }

    private Document doc;
    private AttributeSet attributes;
    private int length = 0;
}
