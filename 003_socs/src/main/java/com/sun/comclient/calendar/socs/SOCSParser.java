package com.sun.comclient.calendar.socs;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Reads a server reply (XML) into a SOCSResponse with SOCSContentHandler.
 */
public class SOCSParser
{
    private SOCSSession session;
    private TimeZone tz;

    /**
     * Dates are read in the time zone of the session's store, else the session's.
     */
    public SOCSParser(SOCSSession session) {
        this.session = session;
    }

    public SOCSParser(TimeZone tz) {
        this.tz = tz;
    }

    /**
     * Fetches the URL (an HTTP GET) and parses the reply.
     */
    public SOCSResponse parse(URL url) throws IOException, SAXException {
        // The stream is closed in finally, even when parsing fails.
        InputStream in = url.openStream();
        try {
            return parse(new InputSource(in));
        } finally {
            in.close();
        }
    }

    public SOCSResponse parse(InputSource source) throws IOException, SAXException {
        SOCSContentHandler handler;
        // With a session the handler gets the session, otherwise the time zone passed to the other
        // constructor.
        if (session != null)
            handler = new SOCSContentHandler(session);
        else
            handler = new SOCSContentHandler(tz);

        XMLReader reader;
        try {
            // A new reader is made for each call, so calls share no parser state.
            reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        } catch (ParserConfigurationException e) {
            // Wrapped so that callers deal only with IOException and SAXException.
            throw new SAXException(e);
        }
        reader.setContentHandler(handler);
        reader.parse(source);
        return handler.getResponse();
    }
}
