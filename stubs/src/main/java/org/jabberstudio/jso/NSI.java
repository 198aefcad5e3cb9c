/*
 * Stand-in for org.jabberstudio.jso.NSI (namespace-qualified name) of the JSO stream library
 * (not served by any registry): a local name and a namespace URI, which may be null. Two NSIs
 * are equal when both parts are, so NSIs serve as map keys (element attributes).
 */
package org.jabberstudio.jso;

public class NSI {

    private String localName;
    private String namespaceURI;

    public NSI(String localName, String namespaceURI) {
        this.localName = localName;
        this.namespaceURI = namespaceURI;
    }

    public String getLocalName() {
        return localName;
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    public boolean equals(Object o) {
        if (!(o instanceof NSI))
            return false;
        NSI other = (NSI) o;
        return localName.equals(other.localName) &&
            ((null == namespaceURI) ? (null == other.namespaceURI) :
                namespaceURI.equals(other.namespaceURI));
    }

    public int hashCode() {
        return localName.hashCode() + ((null == namespaceURI) ? 0 : namespaceURI.hashCode());
    }

    public String toString() {
        return (null == namespaceURI) ? localName : "{" + namespaceURI + "}" + localName;
    }
}
