/*
 * Stand-in for the access manager's service schema manager, backed by the service records of
 * stubs.am.Store. registerServices reads each <Service name version> of a
 * <ServicesConfiguration> file; its DTD is not fetched, and the rest of the schema is not kept.
 */
package com.sun.identity.sm;

import com.meltatra.sso.SSOToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import stubs.am.Store;
import stubs.am.StoreException;

public class ServiceManager {

    private SSOToken token;

    public ServiceManager(SSOToken token) throws StoreException {
        Store.open(token);
        this.token = token;
    }

    public Set getServiceNames() throws StoreException {
        Set names = new HashSet();
        for (Iterator i = Store.open(token).find("service", null).iterator(); i.hasNext(); ) {
            names.add(((String[]) i.next())[1]);
        }
        return names;
    }

    public Set getServiceVersions(String service) throws StoreException {
        Set versions = new HashSet();
        for (Iterator i = Store.open(token).find("service", service).iterator(); i.hasNext(); ) {
            versions.add(((String[]) i.next())[2]);
        }
        return versions;
    }

    public void removeService(String service, String version) throws StoreException {
        Store store = Store.open(token);
        for (Iterator i = store.find("service", service).iterator(); i.hasNext(); ) {
            String[] rec = (String[]) i.next();
            if (rec[2].equals(version)) {
                store.remove(rec);
                store.save();
                return;
            }
        }
        throw new StoreException("no service " + service + " version " + version);
    }

    /** Returns the names of the services registered; the stream is closed. */
    public Set registerServices(InputStream in) throws StoreException {
        Store store = Store.open(token);
        Set names = new HashSet();
        try {
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            db.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            NodeList services = db.parse(in).getDocumentElement().getElementsByTagName("Service");
            for (int i = 0; i < services.getLength(); i++) {
                String name = ((Element) services.item(i)).getAttribute("name");
                String version = ((Element) services.item(i)).getAttribute("version");
                List found = store.find("service", name);
                for (Iterator j = found.iterator(); j.hasNext(); ) {
                    if (((String[]) j.next())[2].equals(version)) {
                        throw new StoreException("service exists " + name + " version " + version);
                    }
                }
                store.add(new String[] {"service", name, version});
                names.add(name);
            }
        } catch (StoreException e) {
            throw e;
        } catch (Exception e) {
            throw new StoreException("bad service schema: " + e.getMessage());
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        store.save();
        return names;
    }
}
