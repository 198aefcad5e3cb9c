/*
 * Hides the text field's caret while input-method text is still being composed, and shows it again
 * once all of it is committed.
 */
package com.meltatra.im.client.util;

import java.awt.event.InputMethodEvent;
import java.text.AttributedCharacterIterator;

import javax.swing.JTextField;

/*
 *  Fixes a problem when a cjk is enetered. 
 */
public class JFixedTextField extends JTextField {

	public JFixedTextField() {
		super();
	}

	public JFixedTextField(int columns) {
		super(columns);
	}

	public void processInputMethodEvent(InputMethodEvent evt) {
		super.processInputMethodEvent(evt);
		boolean composing = false;
		AttributedCharacterIterator iter = evt.getText();
		if (iter != null) {
			int length = iter.getEndIndex() - iter.getBeginIndex();
			// For example, with 3 characters of which 1 is committed, 3 > 1, so the caret is
			// hidden.
			composing = (length > evt.getCommittedCharacterCount());
		}
		getCaret().setVisible(!composing);
	}
}
