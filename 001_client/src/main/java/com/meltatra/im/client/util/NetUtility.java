package com.meltatra.im.client.util;

import com.sun.im.service.util.HTMLDocumentLoader;
import com.sun.im.service.util.HtmlUtility;
import com.sun.im.service.util.Worker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JEditorPane;

public final class NetUtility {

    // loads a specific html fill inline
    public static final void setPageEx(JEditorPane txt, String url) {
	try {
	    setPageEx(txt, new URL(url));
	} catch (Exception e) {
		// On a malformed URL or load error, the pane shows the exception text instead of the page.
		txt.setText(e.toString());
		System.out.println("setPageEx:" + e);
	}
    }

    // loads a specific html fill inline
    public static final void setPageEx(JEditorPane txt, URL url) {
	try {
	    // The shared loader is created lazily on first use and reused afterwards.
	    if (EditorUtility.documentLoader == null) {
		EditorUtility.documentLoader = new HTMLDocumentLoader();
	    }
	    txt.setDocument(EditorUtility.documentLoader.loadDocument(url));
	} catch (Exception e) {
		txt.setText(e.toString());
		System.out.println("setPageEx:" + e);
	}
    }

    // loads as a string
    public static final void setPage(JEditorPane txt, String url) {
	try {
	    setPage(txt, new URL(url));
	} catch (Exception e) {
		txt.setText(e.toString());
		System.out.println("setPage:" + e);
	}
    }

    // loads as a url
    public static final void setPage(JEditorPane txt, URL url) {
	try {
	    txt.setPage(url);
	} catch (Exception e) {
	    // On failure the pane shows an HTML error page with the URL and the exception.
	    String msg = "Error Loading URL ";
	    StringBuffer ret = new StringBuffer("<html><body>");
	    ret.append(HtmlUtility.getFontColor(2, "2"));
	    ret.append("<b>");
	    ret.append(msg);
	    ret.append(url.toString());
	    ret.append("</b>");
	    ret.append("<br>");
	    ret.append("</font>");
	    ret.append(e);
	    ret.append("</body></html>");
	    txt.setText(ret.toString());
	}
    }

    public static final URL createUrl(String s) {
	try {
		return new URL(s);
	} catch (Exception e) {
		System.out.println("createUrl:" + e);
	}
	// Returns null for any malformed string, and callers must handle that.
	return null;
    }

    // loads the bytes and returns a byte array
    public static final byte[] loadUrl(String url, boolean use_cache) {
	URL u = createUrl(url);
	return loadUrlBytes(u, use_cache);
    }

    public static final byte[] loadUrlBytes(URL u, boolean use_cache) {
	InputStream infile;

	URLConnection uc;

	int bytesread = 0;

	final int cache_size = 1024;

	byte b[];

	// When the URL is null or reading fails, an empty array is returned, never null.
	b = new byte[cache_size];
	if (u == null) {
		return new byte[0];
	}
	try {
		uc = u.openConnection();
		uc.setUseCaches(use_cache);
		infile = uc.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (bytesread >= 0) {
			bytesread = infile.read(b, 0, cache_size);
			if (bytesread == -1) {
				break;
			}
			out.write(b, 0, bytesread);
		}
		infile.close();
		// Only reached after a full read; replaces the buffer with exactly the bytes read.
		b = out.toByteArray();
		out.close();
	} catch (Exception e) {
		System.out.println("loadUrlBytes:" + e);
		b = new byte[0];
	}
	return b;
    }

    /**
     * With a worker the save runs later through it; without one it downloads and saves on the
     * calling thread.
     */
    public static final void SaveUrl(String lnk, String pth, boolean use_cache, Worker w) {
	if (w != null) {
	    w.addRunnable(new SaveUrlRunnable(lnk, pth, use_cache));
	} else {
		EditorUtility.save(new File(pth), loadUrl(lnk, use_cache));
	}
    }

    // gets just the file part of the url
    public static final String getUrlFileName(URL u) {
	String s = u.getFile();
	// Everything after the last slash; a path ending in "/" yields an empty string.
	return s.substring(s.lastIndexOf("/") + 1, s.length());
    }

    // gets a value indicating if an url is an image url
    public static final boolean isImageUrl(URL u) {
	return isImageUrl(u.getFile());
    }

    // gets a value indicating if a file is an image based on its extension
    public static final boolean isImageUrl(String s) {
	// Only .jpg and .gif count, in any letter case; .jpeg and .png do not.
	s = s.toLowerCase();
	return (s.endsWith(".jpg") || s.endsWith(".gif"));
    }

}
