/*
 * Stand-in for org.jabberstudio.jso.StreamAttribute of the JSO stream library (not served by
 * any registry): one attribute of a StreamElement, its name and its value.
 */
package org.jabberstudio.jso;

public class StreamAttribute {

    private NSI name;
    private String value;

    public StreamAttribute(NSI name, String value) {
        this.name = name;
        this.value = value;
    }

    public NSI getNSI() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String toString() {
        return value;
    }
}
