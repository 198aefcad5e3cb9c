/*
 * Streams bytes into a Swing document by turning each write call into a String and queuing its
 * insertion on the event dispatch thread. When a nonzero maximum length is set, text is trimmed
 * from the document's start.
 */
package com.meltatra.im.client.util;

import java.io.IOException;
import java.io.OutputStream;

import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class DocumentOutputStream extends OutputStream {
    public DocumentOutputStream(Document doc, AttributeSet attributes, int length) {
        this.doc = doc;
        this.attributes = attributes;
        this.length = length;
    }

    public DocumentOutputStream(Document doc) {
        this(doc, null, 0);
    }

    /**
     * Reusing the one-byte array works because the bytes are copied into a String before write
     * returns.
     */
    public void write(int b) throws IOException {
        one[0] = (byte) b;
        write(one, 0, 1);
    }
    
    public void write(byte[] b, int off, int len)
    throws IOException {
      // Bytes are decoded with the platform default charset on each call, so a multibyte character
      // split across two writes decodes badly. The call returns before the text appears.
      SwingUtilities.invokeLater(new Later(new String(b, off, len)));
    }

    // Trims the document to the maximum length and appends the text on the event dispatch thread
    class Later implements Runnable {
      String text;

      Later(String text) {
        this.text = text;
      }

      public void run() {
        try {  
          // Trimming runs before the insert, so the document can exceed length by the new text.
          // With length 100 and 120 characters present, the first 20 are removed and then the text
          // is appended.
          if (length != 0 && doc.getLength() > length) {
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
          // Failures are only printed, since the write call has already returned.
          System.out.println("DocumentOutput Exception "+e);
        }
      }
    }

    private byte[] one = new byte[1];
    private Document doc;
    private AttributeSet attributes;
    private int length = 0;
}
