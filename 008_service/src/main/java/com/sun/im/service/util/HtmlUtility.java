package com.sun.im.service.util;

import javax.swing.text.Document;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Small HTML builders and rewrites for message text.
 */
public class HtmlUtility {

    /**
     * Indexed by the color number of getFontColor.
     */
    private static final String[] COLORS = {
        "#000000", "#0000FF", "#FF0000", "#008000", "#808080"
    };

    private static final String[] LINK_STARTS = {
        "http://", "https://", "ftp://", "www."
    };

    /**
     * Makes an anchor of each bare URL (http://, https://, ftp://, www.) in the text, leaving
     * tags and the text of existing anchors alone.
     */
    public static String convertLinks(String html) {
        if (html == null) return null;
        StringBuffer ret = new StringBuffer(html.length() + 32);
        // Lower-cased copy for matching tags and link starts regardless of case.
        String lc = html.toLowerCase();
        boolean inAnchor = false;
        int i = 0;
        while (i < html.length()) {
            char c = html.charAt(i);
            if (c == '<') {
                int end = html.indexOf('>', i);
                // A '<' that is never closed copies the rest of the text unchanged.
                if (end < 0) end = html.length() - 1;
                String tag = lc.substring(i, end + 1);
                // Only "<a " or "<a>" opens an anchor, so "<abbr>" does not.
                if (tag.startsWith("<a ") || tag.equals("<a>")) inAnchor = true;
                if (tag.startsWith("</a")) inAnchor = false;
                ret.append(html.substring(i, end + 1));
                i = end + 1;
                continue;
            }
            // Inside an anchor nothing is linked, so existing link text is not wrapped again.
            int len = inAnchor ? 0 : linkLength(html, lc, i);
            if (len > 0) {
                String url = html.substring(i, i + len);
                ret.append(createLink(formatUrl(url), url));
                i += len;
            } else {
                ret.append(c);
                i++;
            }
        }
        return ret.toString();
    }

    private static int linkLength(String s, String lc, int i) {
        if (i > 0 && Character.isLetterOrDigit(s.charAt(i - 1))) return 0;
        for (int k = 0; k < LINK_STARTS.length; k++) {
            if (lc.startsWith(LINK_STARTS[k], i)) {
                int end = i + LINK_STARTS[k].length();
                while (end < s.length()) {
                    char c = s.charAt(end);
                    if (Character.isWhitespace(c) || c == '<' || c == '"' || c == '>') break;
                    // a blank or bracket written as an entity ends the link; "&amp;" does not
                    if (c == '&' && (s.startsWith("&nbsp;", end) || s.startsWith("&lt;", end)
                            || s.startsWith("&gt;", end) || s.startsWith("&quot;", end))) break;
                    end++;
                }
                // a final full stop or comma belongs to the sentence
                while (end > i && ".,;:!?)".indexOf(s.charAt(end - 1)) >= 0) end--;
                return (end - i > LINK_STARTS[k].length()) ? end - i : 0;
            }
        }
        return 0;
    }

    public static String createImageTag(String src, String alt) {
        return "<img src=\"" + src + "\" alt=\"" + alt + "\">";
    }

    public static String createLink(String url, String text) {
        return "<a href=\"" + url + "\">" + text + "</a>";
    }

    /**
     * Adds "http://" to an address that names no scheme.
     */
    public static String formatUrl(String url) {
        if (url == null) return null;
        url = url.trim();
        // mailto: and any address with "://" are left as they are.
        if (url.indexOf("://") < 0 && !url.toLowerCase().startsWith("mailto:")) {
            url = "http://" + url;
        }
        return url;
    }

    /**
     * An opening font tag. color: 0 black, 1 blue, 2 red, 3 green, 4 grey; size as in HTML.
     */
    public static String getFontColor(int color, String size) {
        // A color out of range falls back to black.
        if (color < 0 || color >= COLORS.length) color = 0;
        return "<font color=\"" + COLORS[color] + "\" size=\"" + size + "\">";
    }

    /**
     * Inserts an image at pos of an HTML document; other documents are left as they are.
     */
    public static void insertImage(Document doc, int pos, String src, String alt) {
        if (!(doc instanceof HTMLDocument)) return;
        try {
            // Pop and push depth 0: the tag is inserted at pos without closing or opening
            // paragraphs.
            new HTMLEditorKit().insertHTML((HTMLDocument) doc, pos,
                    createImageTag(src, alt), 0, 0, HTML.Tag.IMG);
        } catch (Exception e) {
            System.err.println("HtmlUtility.insertImage: " + e);
        }
    }

    /**
     * Splits html at the end tag of the first paragraph of the given tag: { text before the end
     * tag, text after it }. Null when there is no such end tag.
     */
    public static String[] splitFirstParagraph(String html, HTML.Tag tag) {
        if (html == null) return null;
        String end = "</" + tag + ">";
        // Case-insensitive: for HTML.Tag.P this finds "</p>" and "</P>".
        int i = html.toLowerCase().indexOf(end.toLowerCase());
        if (i < 0) return null;
        // The end tag itself is in neither part.
        return new String[] { html.substring(0, i), html.substring(i + end.length()) };
    }

    /**
     * Replaces macro by value in the text of html, not inside its tags.
     */
    public static String substitute(String html, String macro, String value) {
        if (html == null) return null;
        StringBuffer ret = new StringBuffer(html.length());
        int i = 0;
        while (i < html.length()) {
            int lt = html.indexOf('<', i);
            if (lt < 0) lt = html.length();
            // Each run of text between tags is replaced on its own, so a macro split by a tag is
            // not found.
            ret.append(StringUtility.replaceString(macro, value, html.substring(i, lt)));
            // Done once no tag is left.
            if (lt == html.length()) break;
            int gt = html.indexOf('>', lt);
            // A '<' that is never closed copies the rest unchanged.
            if (gt < 0) gt = html.length() - 1;
            ret.append(html.substring(lt, gt + 1));
            i = gt + 1;
        }
        return ret.toString();
    }
}
