/*
 * Writes an HTML document, or a range of it, as HTML with a 5000-character line length.
 */
package com.meltatra.im.client.util;

import java.io.Writer;

import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLWriter;

final class SBHtmlWriter extends HTMLWriter {

	public SBHtmlWriter(Writer w, HTMLDocument d) {
		super(w, d);
		setLineLength(5000);
	}

	public SBHtmlWriter(Writer w, HTMLDocument d, int pos, int len) {
		super(w, d, pos, len);
		setLineLength(5000);
	}

}
