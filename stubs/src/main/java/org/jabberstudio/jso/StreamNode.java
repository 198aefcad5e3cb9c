/*
 * Stand-in for org.jabberstudio.jso.StreamNode of the JSO stream library (not served by any
 * registry): a node in a StreamElement tree, an element or a piece of text.
 */
package org.jabberstudio.jso;

public abstract class StreamNode {

    StreamElement parent;

    /**
     * Returns a deep copy whose parent is the given element; the copy is not yet added to it.
     */
    public abstract StreamNode copy(StreamElement parent);

    /**
     * Appends the XML of this node; defaultNs is the default namespace in scope.
     */
    abstract void write(StringBuffer sb, String defaultNs);

    static void escape(StringBuffer sb, String s, boolean attr) {
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '&' : sb.append("&amp;"); break;
                case '<' : sb.append("&lt;"); break;
                case '>' : sb.append("&gt;"); break;
                case '\'' : sb.append(attr ? "&apos;" : "'"); break;
                case '"' : sb.append(attr ? "&quot;" : "\""); break;
                default : sb.append(ch);
            }
        }
    }
}
