package com.sun.im.service.util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Builds HTMLDocuments from text or from a URL on the calling thread, for a JEditorPane to show
 * with setDocument.
 */
public class HTMLDocumentLoader {

    private HTMLEditorKit _kit = new HTMLEditorKit();

    public HTMLDocumentLoader() {
    }

    public HTMLDocument loadDocument(String text) throws IOException, BadLocationException {
        HTMLDocument d = (HTMLDocument) _kit.createDefaultDocument();
        // Keeps the image cache of the new document.
        return loadDocument(d, text, true);
    }

    public HTMLDocument loadDocument(URL url) throws IOException, BadLocationException {
        HTMLDocument d = (HTMLDocument) _kit.createDefaultDocument();
        // Relative links and images resolve against the URL.
        d.setBase(url);
        URLConnection c = url.openConnection();
        String enc = null;
        String type = c.getContentType();
        if (type != null && type.toLowerCase().indexOf("charset=") >= 0) {
            // "text/html; charset=UTF-8" gives "UTF-8".
            enc = type.substring(type.toLowerCase().indexOf("charset=") + 8).trim();
        }
        // Without a charset in the header, ISO-8859-1 is used, the HTTP default for text.
        Reader r = (enc == null) ? new InputStreamReader(c.getInputStream(), "ISO-8859-1")
                                 : new InputStreamReader(c.getInputStream(), enc);
        try {
            return read(d, r);
        } finally {
            // Closed even when parsing fails.
            r.close();
        }
    }

    /**
     * Replaces the content of d with text. Without cache the document's image cache is dropped,
     * so images are loaded again.
     */
    public HTMLDocument loadDocument(HTMLDocument d, String text, boolean cache)
            throws IOException, BadLocationException {
        // The old content is cleared first, so the text replaces rather than adds.
        d.remove(0, d.getLength());
        if (!cache) {
            d.putProperty("imageCache", null);
        }
        // null text leaves the document empty.
        return read(d, new StringReader(text == null ? "" : text));
    }

    private HTMLDocument read(HTMLDocument d, Reader r) throws IOException, BadLocationException {
        // a <meta> charset in the text must not stop the reading of a Reader
        d.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
        _kit.read(r, d, 0);
        return d;
    }
}
