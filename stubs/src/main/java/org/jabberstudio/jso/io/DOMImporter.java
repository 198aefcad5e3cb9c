/*
 * Stand-in for org.jabberstudio.jso.io.DOMImporter of the JSO stream library (not served by any
 * registry): turns a DOM element into a StreamElement tree. A top-level element becomes a Packet
 * of its class (message, presence, iq, stream error, any other name a plain Packet), or a
 * StreamFeatureset for <stream:features/>. Top-level elements without a namespace or in the
 * HTTP binding namespace are taken as jabber:client.
 */
package org.jabberstudio.jso.io;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.x.disco.DiscoInfoQuery;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DOMImporter {

    private static final String HTTPBIND_NS = "http://jabber.org/protocol/httpbind";
    private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

    private StreamDataFactory factory;

    public DOMImporter(StreamDataFactory factory) {
        this.factory = factory;
    }

    public StreamElement read(Node node) {
        Element elt = (node instanceof Document) ?
            ((Document) node).getDocumentElement() : (Element) node;
        String ns = elt.getNamespaceURI();
        if ((null == ns) || HTTPBIND_NS.equals(ns))
            ns = "jabber:client";
        NSI nsi = new NSI(localName(elt), ns);
        StreamElement se;
        if (StreamElement.STREAMS_NS.equals(ns) && "features".equals(nsi.getLocalName())) {
            se = factory.createFeatureset();
        } else if ("iq".equals(nsi.getLocalName()) && hasChild(elt, DiscoInfoQuery.NAMESPACE)) {
            se = factory.createPacketNode(nsi, DiscoInfoQuery.class);
        } else {
            se = factory.createPacketNode(nsi);
        }
        fill(se, elt);
        return se;
    }

    private void fill(StreamElement se, Element elt) {
        NamedNodeMap attrs = elt.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            String name = attr.getName();
            if (XMLNS_NS.equals(attr.getNamespaceURI()) || name.equals("xmlns") ||
                name.startsWith("xmlns:"))
                continue;
            String ns = attr.getNamespaceURI();
            if ((null == ns) && name.startsWith("xml:"))
                ns = StreamElement.XML_NS;
            se.setAttributeValue(new NSI((null != attr.getLocalName()) ?
                attr.getLocalName() : localName(name), ns), attr.getValue());
        }
        String parentNs = elt.getNamespaceURI();
        NodeList list = elt.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node n = list.item(i);
            if (n instanceof Element) {
                Element c = (Element) n;
                String ns = c.getNamespaceURI();
                // a child in its parent's namespace keeps no namespace of its own
                if ((null == ns) || ns.equals(parentNs))
                    ns = null;
                StreamElement child = factory.createElementNode(new NSI(localName(c), ns));
                fill(child, c);
                se.add(child);
            } else if ((Node.TEXT_NODE == n.getNodeType()) ||
                (Node.CDATA_SECTION_NODE == n.getNodeType())) {
                se.addText(n.getNodeValue());
            }
        }
    }

    private static boolean hasChild(Element elt, String ns) {
        NodeList list = elt.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            if ((list.item(i) instanceof Element) && ns.equals(list.item(i).getNamespaceURI()))
                return true;
        }
        return false;
    }

    private static String localName(Element elt) {
        return (null != elt.getLocalName()) ? elt.getLocalName() : localName(elt.getNodeName());
    }

    private static String localName(String name) {
        return name.substring(name.indexOf(':') + 1);
    }
}
