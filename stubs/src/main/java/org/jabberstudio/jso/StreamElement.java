/*
 * Stand-in for org.jabberstudio.jso.StreamElement of the JSO stream library (not served by any
 * registry): an XML element of an XMPP stream, built by a StreamDataFactory or read from DOM
 * by io.DOMImporter. It keeps its name, the namespace it declares (null: that of its parent),
 * its attributes (NSI -> StreamAttribute) and its children; toString() gives its XML.
 * Elements in the streams namespace are written with the "stream" prefix.
 */
package org.jabberstudio.jso;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StreamElement extends StreamNode {

    public static final String STREAMS_NS = "http://etherx.jabber.org/streams";
    public static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

    private StreamDataFactory factory;
    private String localName;
    private String namespace;
    private Map attributes = new LinkedHashMap();
    private List children = new ArrayList();

    public StreamElement(StreamDataFactory factory, NSI nsi) {
        this.factory = factory;
        this.localName = nsi.getLocalName();
        this.namespace = nsi.getNamespaceURI();
    }

    public StreamDataFactory getDataFactory() {
        return factory;
    }

    public String getLocalName() {
        return localName;
    }

    /**
     * The name with the namespace in effect: the declared one or else the parent's default.
     */
    public NSI getNSI() {
        return new NSI(localName, getNamespace());
    }

    String getNamespace() {
        return (null != namespace) ? namespace : getDefaultNamespace();
    }

    // the default namespace in scope for this element's unqualified children
    private String getDefaultNamespace() {
        if ((null != namespace) && !STREAMS_NS.equals(namespace))
            return namespace;
        return (null == parent) ? null : parent.getDefaultNamespace();
    }

    public String getAttributeValue(String name) {
        StreamAttribute attr = (StreamAttribute) attributes.get(new NSI(name, null));
        return (null == attr) ? null : attr.getValue();
    }

    /**
     * A null value removes the attribute. "xmlns" sets the namespace of the element.
     */
    public void setAttributeValue(String name, String value) {
        if ("xmlns".equals(name)) {
            namespace = value;
        } else {
            setAttributeValue(new NSI(name, null), value);
        }
    }

    public void setAttributeValue(NSI name, String value) {
        if (null == value) {
            attributes.remove(name);
        } else {
            attributes.put(name, new StreamAttribute(name, value));
        }
    }

    /**
     * NSI -> StreamAttribute, in document order; namespace declarations are not attributes.
     */
    public Map getAttributes() {
        return attributes;
    }

    public void add(StreamNode node) {
        node.parent = this;
        children.add(node);
    }

    public void addText(String text) {
        add(new Text(text));
    }

    public void remove(StreamNode node) {
        if (children.remove(node))
            node.parent = null;
    }

    /**
     * The text directly inside this element.
     */
    public String getText() {
        StringBuffer sb = new StringBuffer();
        for (Iterator i = children.iterator(); i.hasNext();) {
            Object o = i.next();
            if (o instanceof Text)
                sb.append(((Text) o).text);
        }
        return sb.toString();
    }

    /**
     * The child elements, in order.
     */
    public List listElements() {
        List list = new ArrayList();
        for (Iterator i = children.iterator(); i.hasNext();) {
            Object o = i.next();
            if (o instanceof StreamElement)
                list.add(o);
        }
        return list;
    }

    /**
     * The child elements with this local name, in any namespace.
     */
    public List listElements(String localName) {
        List list = listElements();
        for (Iterator i = list.iterator(); i.hasNext();) {
            if (!((StreamElement) i.next()).getLocalName().equals(localName))
                i.remove();
        }
        return list;
    }

    public StreamElement getFirstElement() {
        List list = listElements();
        return list.isEmpty() ? null : (StreamElement) list.get(0);
    }

    public StreamElement getFirstElement(String localName) {
        List list = listElements(localName);
        return list.isEmpty() ? null : (StreamElement) list.get(0);
    }

    /**
     * The child elements other than the fields the element class reads itself (a message's
     * body, a presence's status, ...).
     */
    public List listExtensions() {
        List list = listElements();
        for (Iterator i = list.iterator(); i.hasNext();) {
            if (isField((StreamElement) i.next()))
                i.remove();
        }
        return list;
    }

    public List listExtensions(String ns) {
        List list = listExtensions();
        for (Iterator i = list.iterator(); i.hasNext();) {
            if (!ns.equals(((StreamElement) i.next()).getNamespace()))
                i.remove();
        }
        return list;
    }

    public StreamElement getExtension(String ns) {
        List list = listExtensions(ns);
        return list.isEmpty() ? null : (StreamElement) list.get(0);
    }

    protected boolean isField(StreamElement child) {
        return false;
    }

    /**
     * The xml:lang of this element, or null.
     */
    public Locale getDeclaredLocale() {
        StreamAttribute attr = (StreamAttribute) attributes.get(new NSI("lang", XML_NS));
        if (null == attr)
            return null;
        String lang = attr.getValue();
        int dash = lang.indexOf('-');
        return (dash < 0) ? new Locale(lang) :
            new Locale(lang.substring(0, dash), lang.substring(dash + 1));
    }

    // text of the first child with this name in the element's own namespace
    protected String getFieldText(String name, Locale locale) {
        for (Iterator i = listElements(name).iterator(); i.hasNext();) {
            StreamElement e = (StreamElement) i.next();
            Locale l = e.getDeclaredLocale();
            if (isField(e) && ((null == locale) ? (null == l) : locale.equals(l)))
                return e.getText();
        }
        if (null == locale) {
            for (Iterator i = listElements(name).iterator(); i.hasNext();) {
                StreamElement e = (StreamElement) i.next();
                if (isField(e))
                    return e.getText();
            }
        }
        return null;
    }

    // replaces the children with this name; null leaves none
    protected void setFieldText(String name, String value) {
        for (Iterator i = listElements(name).iterator(); i.hasNext();) {
            StreamElement e = (StreamElement) i.next();
            if (isField(e))
                remove(e);
        }
        if (null != value) {
            StreamElement e = factory.createElementNode(new NSI(name, null));
            e.addText(value);
            add(e);
        }
    }

    protected boolean isOwnNamespace(StreamElement child) {
        String ns = getNamespace();
        return (null == ns) ? (null == child.getNamespace()) : ns.equals(child.getNamespace());
    }

    public StreamNode copy(StreamElement parent) {
        StreamElement e = factory.createElementNode(new NSI(localName, namespace), getClass());
        e.parent = parent;
        e.attributes.putAll(attributes);
        for (Iterator i = children.iterator(); i.hasNext();) {
            StreamNode child = (StreamNode) i.next();
            e.add(child.copy(e));
        }
        return e;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        write(sb, (null == parent) ? null : parent.getDefaultNamespace());
        return sb.toString();
    }

    void write(StringBuffer sb, String defaultNs) {
        boolean stream = STREAMS_NS.equals(namespace);
        String name = stream ? "stream:" + localName : localName;
        sb.append('<').append(name);
        if (stream) {
            if ((null == parent) || !STREAMS_NS.equals(parent.namespace))
                sb.append(" xmlns:stream='").append(STREAMS_NS).append('\'');
        } else if ((null != namespace) && !namespace.equals(defaultNs)) {
            sb.append(" xmlns='");
            escape(sb, namespace, true);
            sb.append('\'');
            defaultNs = namespace;
        }
        int n = 0;
        for (Iterator i = attributes.values().iterator(); i.hasNext();) {
            StreamAttribute attr = (StreamAttribute) i.next();
            String ns = attr.getNSI().getNamespaceURI();
            sb.append(' ');
            if (XML_NS.equals(ns)) {
                sb.append("xml:");
            } else if (null != ns) {
                String prefix = "ns" + (n++);
                sb.append("xmlns:").append(prefix).append("='");
                escape(sb, ns, true);
                sb.append("' ").append(prefix).append(':');
            }
            sb.append(attr.getNSI().getLocalName()).append("='");
            escape(sb, attr.getValue(), true);
            sb.append('\'');
        }
        if (children.isEmpty()) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        for (Iterator i = children.iterator(); i.hasNext();) {
            ((StreamNode) i.next()).write(sb, defaultNs);
        }
        sb.append("</").append(name).append('>');
    }

    static class Text extends StreamNode {
        String text;

        Text(String text) {
            this.text = text;
        }

        public StreamNode copy(StreamElement parent) {
            Text t = new Text(text);
            t.parent = parent;
            return t;
        }

        void write(StringBuffer sb, String defaultNs) {
            escape(sb, text, false);
        }
    }
}
