/*
 * Writes an HTML document in minimal HTML form with a 5000-character line length. Any write
 * failure is printed to standard output instead of being thrown.
 */
package com.meltatra.im.client.util;

import java.io.Writer;

import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.MinimalHTMLWriter;

final class MinSBHtmlWriter extends MinimalHTMLWriter {

    public MinSBHtmlWriter(Writer w, HTMLDocument d) {
	super(w, d);
	setLineLength(5000);
    }

    public MinSBHtmlWriter(Writer w, HTMLDocument d, int pos, int len) {
	super(w, d, pos, len);
	setLineLength(5000);
    }

    public void write() {
	try {
	    super.write();
	} catch (Exception e) {
	    System.out.println("write:" + e);
	}
    }
}
