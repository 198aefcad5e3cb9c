package com.meltatra.im.client.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text field document that holds at most a given number of characters; typed or pasted text
 * beyond the limit is cut off.
 */
public class JTextFieldLimit extends PlainDocument {

    private int limit;

    public JTextFieldLimit(int limit) {
        super();
        this.limit = limit;
    }

    public void insertString(int offset, String str, AttributeSet attr)
            throws BadLocationException {
        if (str == null) {
            return;
        }
        // Example: with a limit of 10 and 8 characters in the field, only "he" of a pasted "hello"
        // is kept; a full field takes nothing.
        int room = limit - getLength();
        if (room <= 0) {
            return;
        }
        if (str.length() > room) {
            str = str.substring(0, room);
        }
        super.insertString(offset, str, attr);
    }
}
