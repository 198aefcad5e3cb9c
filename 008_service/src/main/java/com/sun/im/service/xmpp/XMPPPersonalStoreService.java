/*
 * Implements the personal store over the session's roster, its private XML storage, vCards and
 * service discovery. Contact and gateway entries are built anew from roster items on each read by
 * toEntry. Folder names are the union of the private folders list and the groups of contacts and
 * server groups. Groups, bookmarks, folders and the profile are read and written back as whole
 * private storage documents, with the save methods synchronized on this service so two saves do
 * not interleave their read-modify-write. Entry objects call back into this service from store and
 * unstore, and both search methods filter with the "*" patterns built by namePattern and tested by
 * matches.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.PersonalConference;
import com.sun.im.service.PersonalContact;
import com.sun.im.service.PersonalGateway;
import com.sun.im.service.PersonalGroup;
import com.sun.im.service.PersonalProfile;
import com.sun.im.service.PersonalStoreEntry;
import com.sun.im.service.PersonalStoreFolder;
import com.sun.im.service.PersonalStoreService;
import com.sun.im.service.PersonalStoreServiceListener;
import com.sun.im.service.ServiceUnavailableException;
import com.sun.im.service.util.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamElement;

/**
 * The personal store over the roster and private storage: contacts and gateways are roster
 * items, folders roster groups (empty ones, server groups and the profile are kept in private
 * XML storage), conferences are XEP-0048 bookmarks. Another user's profile is his vCard, the
 * user directory the server's jabber:iq:search service.
 */
public class XMPPPersonalStoreService implements PersonalStoreService {

    /**
     * The iim: namespaces name this service's own private storage documents; the others are the
     * protocol namespaces it reads and writes.
     */
    static final String FOLDERS_NS = "iim:folders";
    static final String GROUPS_NS = "iim:groups";
    static final String PROFILE_NS = "iim:profile";
    static final String BOOKMARKS_NS = "storage:bookmarks";
    static final String VCARD_NS = "vcard-temp";
    static final String SEARCH_NS = "jabber:iq:search";
    static final String DATA_NS = "jabber:x:data";

    private XMPPSession _session;
    private PersonalStoreServiceListener _listener;

    public XMPPPersonalStoreService(XMPPSession session) {
        _session = session;
    }

    XMPPSession getSession() {
        return _session;
    }

    XMPPRoster getRoster() {
        return _session._roster;
    }

    public void initialize(PersonalStoreServiceListener listener)
            throws CollaborationException {
        _listener = listener;
    }

    public PersonalStoreEntry getEntry(String type, String id) throws CollaborationException {
        if ("contact".equals(type) || "gateway".equals(type)) {
            // Roster entries are looked up directly; toEntry picks contact or gateway by the "@",
            // so asking for a contact by a gateway address gives null.
            StreamElement item = getRoster().getItem(id);
            PersonalStoreEntry e = (item == null) ? null : toEntry(item);
            return (e != null && e.getType().equals(type)) ? e : null;
        }
        if ("abook".equals(type)) {
            // A folder exists when its name appears in any source getFolderNames reads.
            return getFolderNames().contains(id) ? new XMPPPersonalFolder(this, id) : null;
        }
        // Groups and conferences are scanned, matching ids without regard to case; any other type
        // finds nothing.
        for (Iterator i = getEntries(type).iterator(); i.hasNext(); ) {
            PersonalStoreEntry e = (PersonalStoreEntry) i.next();
            if (e.getEntryId().equalsIgnoreCase(id)) {
                return e;
            }
        }
        return null;
    }

    public Collection getEntries(String type) throws CollaborationException {
        List l = new ArrayList();
        if ("contact".equals(type) || "gateway".equals(type)) {
            // New entry objects from the current roster items each call, so changes to them reach
            // the server only through save.
            for (Iterator i = getRoster().getItems().iterator(); i.hasNext(); ) {
                PersonalStoreEntry e = toEntry((StreamElement) i.next());
                if (e.getType().equals(type)) {
                    l.add(e);
                }
            }
        } else if ("abook".equals(type)) {
            return getFolders(type);
        } else if ("group".equals(type)) {
            // Each group element carries id and name attributes and folder children, as saveGroup
            // writes them.
            for (Iterator i = getPrivate("groups", GROUPS_NS, "group").iterator(); i.hasNext(); ) {
                StreamElement g = (StreamElement) i.next();
                XMPPPersonalGroup e = new XMPPPersonalGroup(this, g.getAttributeValue("id"),
                        g.getAttributeValue("name"));
                for (Iterator j = g.listElements("folder").iterator(); j.hasNext(); ) {
                    e._folders.add(((StreamElement) j.next()).getText());
                }
                l.add(e);
            }
        } else if ("conference".equals(type)) {
            for (Iterator i = getPrivate("storage", BOOKMARKS_NS, "conference").iterator();
                    i.hasNext(); ) {
                StreamElement c = (StreamElement) i.next();
                // A conference's id, and so its address, comes from the jid attribute.
                l.add(new XMPPPersonalConference(this, c.getAttributeValue("jid"),
                        c.getAttributeValue("name")));
            }
        }
        return l;
    }

    private XMPPPersonalStoreEntry toEntry(StreamElement item) {
        // The resource is dropped, so an entry always stands for a bare address.
        String jid = XMPPSession.bare(item.getAttributeValue("jid"));
        String name = item.getAttributeValue("name");
        int at = jid.indexOf('@');
        // An address without "@" is a server-side service, so it becomes a gateway.
        if (at < 0) {
            return new XMPPPersonalGateway(this, jid, name);
        }
        XMPPPersonalContact c = new XMPPPersonalContact(this, jid,
                (name == null) ? jid.substring(0, at) : name);
        c.setSubscription(item.getAttributeValue("subscription"),
                item.getAttributeValue("ask"), getRoster().isAsking(jid));
        c._folders.addAll(XMPPRoster.getGroups(item));
        // A contact in no roster group goes into the blank folder, so getFolderEntries("") lists
        // the ungrouped contacts.
        if (c._folders.isEmpty()) {
            c._folders.add("");
        }
        return c;
    }

    private List getPrivate(String name, String namespace, String child)
            throws CollaborationException {
        // Reads one private storage document by root name and namespace and returns its children
        // of the given name.
        return _session.getPrivateData(name, namespace).listElements(child);
    }

    public PersonalStoreEntry createEntry(String type, String name)
            throws CollaborationException {
        if ("contact".equals(type)) {
            // A name without "@" gets the session's domain: "user1" becomes "user1@" plus the
            // domain, displayed as "user1".
            String id = XMPPSession.bare((name.indexOf('@') < 0)
                    ? name + "@" + _session.getDomain() : name);
            return new XMPPPersonalContact(this, id, id.substring(0, id.indexOf('@')));
        } else if ("abook".equals(type)) {
            return new XMPPPersonalFolder(this, name);
        } else if ("group".equals(type)) {
            return new XMPPPersonalGroup(this, name, name);
        } else if ("conference".equals(type)) {
            return new XMPPPersonalConference(this, name, name);
        } else if ("gateway".equals(type)) {
            return new XMPPPersonalGateway(this, name, name);
        }
        throw new CollaborationException("No entries of type " + type);
    }

    public PersonalStoreEntry createEntry(CollaborationPrincipal principal, String type,
                                          String displayName)
            throws CollaborationException {
        // The entry is built from the principal's UID, then its default display name is replaced.
        PersonalStoreEntry e = createEntry(type, principal.getUID());
        e.setDisplayName(displayName);
        return e;
    }

    public Collection getFolders(String type) throws CollaborationException {
        List l = new ArrayList();
        if ("abook".equals(type)) {
            for (Iterator i = getFolderNames().iterator(); i.hasNext(); ) {
                l.add(new XMPPPersonalFolder(this, (String) i.next()));
            }
        }
        return l;
    }

    private Set getFolderNames() throws CollaborationException {
        Set names = new LinkedHashSet();
        // Stored empty folders come first, then contact groups, then group folders; the
        // LinkedHashSet drops repeats and keeps first-seen order, and includes the blank folder of
        // ungrouped contacts.
        for (Iterator i = getPrivate("folders", FOLDERS_NS, "folder").iterator(); i.hasNext(); ) {
            names.add(((StreamElement) i.next()).getText());
        }
        for (Iterator i = getEntries("contact").iterator(); i.hasNext(); ) {
            names.addAll(((XMPPPersonalStoreEntry) i.next())._folders);
        }
        for (Iterator i = getEntries("group").iterator(); i.hasNext(); ) {
            names.addAll(((XMPPPersonalStoreEntry) i.next())._folders);
        }
        return names;
    }

    /** The contacts and groups in the folder. */
    Collection getFolderEntries(String folder) {
        List l = new ArrayList();
        // Failures are logged, not thrown, since folder callers such as getEntries have no checked
        // exception: if reading contacts fails neither list is added, if only groups fails the
        // contacts stay.
        try {
            l.addAll(getEntries("contact"));
            l.addAll(getEntries("group"));
        } catch (CollaborationException e) {
            XMPPSessionProvider.debug("Cannot read the groups: " + e.getMessage());
        }
        for (Iterator i = l.iterator(); i.hasNext(); ) {
            // Folder names compare exactly, unlike entry ids.
            if (!((XMPPPersonalStoreEntry) i.next())._folders.contains(folder)) {
                i.remove();
            }
        }
        return l;
    }

    /**
     * Stores the folder under newName (the same name: creates it), or removes it (newName
     * null); its contacts and groups follow.
     */
    synchronized void saveFolder(String name, String newName) throws CollaborationException {
        // The whole folders document is read, changed and written back; the method lock keeps two
        // saves in this service from losing each other's change.
        StreamElement folders = _session.getPrivateData("folders", FOLDERS_NS);
        for (Iterator i = folders.listElements("folder").iterator(); i.hasNext(); ) {
            StreamElement f = (StreamElement) i.next();
            // Every element with the old name is dropped, so duplicates collapse into one.
            if (f.getText().equals(name)) {
                folders.remove(f);
            }
        }
        // An empty new name is not written, so the blank folder never enters private storage.
        if (newName != null && newName.length() > 0) {
            _session.addElement(folders, "folder", newName);
        }
        _session.setPrivateData(folders);
        // With an unchanged name only the private list is written, which keeps an empty folder;
        // members stay as they are.
        if (name.equals(newName)) {
            return;
        }
        // Members are moved to newName, or taken out for null, and each is saved, rewriting its
        // roster item or the groups document; e.g. renaming "Work" to "Team" turns folders
        // ["Work", "Home"] into ["Home", "Team"].
        for (Iterator i = getFolderEntries(name).iterator(); i.hasNext(); ) {
            XMPPPersonalStoreEntry e = (XMPPPersonalStoreEntry) i.next();
            e._folders.remove(name);
            if (newName != null && !e._folders.contains(newName)) {
                e._folders.add(newName);
            }
            e.save();
        }
    }

    synchronized void saveGroup(XMPPPersonalGroup g, boolean keep)
            throws CollaborationException {
        StreamElement groups = _session.getPrivateData("groups", GROUPS_NS);
        for (Iterator i = groups.listElements("group").iterator(); i.hasNext(); ) {
            StreamElement e = (StreamElement) i.next();
            // Matched by id without case, so the group's old element is replaced rather than kept
            // next to the new one.
            if (g.getEntryId().equalsIgnoreCase(e.getAttributeValue("id"))) {
                groups.remove(e);
            }
        }
        if (keep) {
            StreamElement e = _session.addElement(groups, "group", null);
            e.setAttributeValue("id", g.getEntryId());
            // The display name is stored so that expand can find the roster group of the same name
            // after reading it back.
            e.setAttributeValue("name", g.getDisplayName());
            for (Iterator i = g._folders.iterator(); i.hasNext(); ) {
                _session.addElement(e, "folder", (String) i.next());
            }
        }
        _session.setPrivateData(groups);
    }

    synchronized void saveBookmark(XMPPPersonalConference c, boolean keep)
            throws CollaborationException {
        StreamElement storage = _session.getPrivateData("storage", BOOKMARKS_NS);
        for (Iterator i = storage.listElements("conference").iterator(); i.hasNext(); ) {
            StreamElement e = (StreamElement) i.next();
            // Matched by address, not by entry id, ignoring case.
            if (c.getAddress().equalsIgnoreCase(e.getAttributeValue("jid"))) {
                storage.remove(e);
            }
        }
        if (keep) {
            StreamElement e = _session.addElement(storage, "conference", null);
            e.setAttributeValue("jid", c.getAddress());
            e.setAttributeValue("name", c.getDisplayName());
            // Every bookmark written here is set not to auto-join, whatever the replaced element
            // held.
            e.setAttributeValue("autojoin", "false");
        }
        _session.setPrivateData(storage);
    }

    public PersonalProfile getProfile() throws CollaborationException {
        // The id is the bare own address; repeated property names are collected into sets by
        // addValue.
        XMPPPersonalProfile p = new XMPPPersonalProfile(this,
                XMPPSession.bare(_session.getJID().toString()), true);
        for (Iterator i = getPrivate("profile", PROFILE_NS, "property").iterator();
                i.hasNext(); ) {
            StreamElement e = (StreamElement) i.next();
            p.addValue(e.getAttributeValue("name"), e.getText());
        }
        return p;
    }

    synchronized void saveProfile(XMPPPersonalProfile p) throws CollaborationException {
        // Built from scratch, so a property removed from the profile disappears from storage.
        StreamElement profile = _session.createElement("profile", PROFILE_NS);
        for (Iterator i = p.getProperties().entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry) i.next();
            // A Set value is written as one property element per member under the same name, which
            // getProfile reads back into a set.
            Collection values = (e.getValue() instanceof Collection)
                    ? (Collection) e.getValue() : java.util.Collections.singleton(e.getValue());
            for (Iterator j = values.iterator(); j.hasNext(); ) {
                _session.addElement(profile, "property", String.valueOf(j.next()))
                        .setAttributeValue("name", (String) e.getKey());
            }
        }
        _session.setPrivateData(profile);
    }

    /**
     * The user's vCard: each field with a value, named by its element ("FN") or by its element
     * and sub-element ("EMAIL.USERID").
     */
    public PersonalProfile getProfile(CollaborationPrincipal principal)
            throws CollaborationException {
        String uid = XMPPSession.bare(principal.getUID());
        // The user's own profile comes from private storage rather than the vCard and stays
        // writable.
        if (uid.equals(XMPPSession.bare(_session.getJID().toString()))) return getProfile();
        Packet r = _session.request(_session.createIQ(InfoQuery.GET, uid, "vCard", VCARD_NS));
        // Marked not own, so saving this profile throws.
        XMPPPersonalProfile p = new XMPPPersonalProfile(this, uid, false);
        StreamElement vcard = r.getExtension(VCARD_NS);
        if (vcard != null) {
            for (Iterator i = vcard.listElements().iterator(); i.hasNext(); ) {
                StreamElement e = (StreamElement) i.next();
                List sub = e.listElements();
                // A leaf with text becomes a property of its own name, an element with children
                // one property per non-empty child; e.g. EMAIL holding USERID "x" gives
                // "EMAIL.USERID" = "x".
                if (sub.isEmpty() && e.getText().trim().length() > 0) {
                    p.addValue(e.getLocalName(), e.getText().trim());
                }
                for (Iterator j = sub.iterator(); j.hasNext(); ) {
                    StreamElement s = (StreamElement) j.next();
                    if (s.getText().trim().length() > 0) {
                        p.addValue(e.getLocalName() + "." + s.getLocalName(), s.getText().trim());
                    }
                }
            }
        }
        return p;
    }

    /**
     * Entries whose id (searchType 0; for users also the user part) or display name (1)
     * matches the pattern, where "*" matches any text. "gateway" searches the gateways the
     * server offers.
     */
    public PersonalStoreEntry[] search(int searchType, String pattern, String type)
            throws CollaborationException {
        // Gateways and rooms come from discovery rather than the store, so a search finds services
        // the user has not added.
        Collection c = "gateway".equals(type) ? findGateways()
                : "conference".equals(type) ? findRooms() : getEntries(type);
        // Example: searchType 1 turns "ann" into "*ann*".
        pattern = namePattern(searchType, pattern);
        List l = new ArrayList();
        for (Iterator i = c.iterator(); i.hasNext(); ) {
            PersonalStoreEntry e = (PersonalStoreEntry) i.next();
            String id = e.getEntryId();
            // By id, the full id or just its local part may match, so a pattern without the domain
            // still finds full addresses.
            if ((searchType == 0) ? matches(pattern, id)
                    || matches(pattern, StringUtility.getLocalPartFromAddress(id))
                    : matches(pattern, e.getDisplayName())) {
                l.add(e);
            }
        }
        PersonalStoreEntry[] a;
        // The array's runtime type follows the requested type so callers can cast the result, e.g.
        // to PersonalContact[]; an unknown type gives an empty PersonalStoreEntry[], since
        // getEntries returns nothing for it.
        if ("contact".equals(type)) {
            a = new PersonalContact[l.size()];
        } else if ("group".equals(type)) {
            a = new PersonalGroup[l.size()];
        } else if ("abook".equals(type)) {
            a = new PersonalStoreFolder[l.size()];
        } else if ("conference".equals(type)) {
            a = new PersonalConference[l.size()];
        } else if ("gateway".equals(type)) {
            a = new PersonalGateway[l.size()];
        } else {
            a = new PersonalStoreEntry[l.size()];
        }
        return (PersonalStoreEntry[]) l.toArray(a);
    }

    /**
     * The "*" pattern of the client's search dialogs: by name 1 containing, 2 starting with,
     * 3 ending with; by id (0) the pattern as given.
     */
    static String namePattern(int searchType, String pattern) {
        if (searchType > 0) {
            // Type 2 omits the leading star and 3 the trailing one: "ann" becomes "*ann*", "ann*"
            // or "*ann" for 1, 2 or 3; 0 or less keeps the pattern.
            pattern = ((searchType == 2) ? "" : "*") + pattern + ((searchType == 3) ? "" : "*");
        }
        return pattern;
    }

    /** Whether s matches the pattern, ignoring case; "*" matches any text. */
    static boolean matches(String pattern, String s) {
        if (s == null) {
            return false;
        }
        // A limit of -1 keeps empty pieces, so edge stars survive: "a*" splits into ["a", ""] and
        // becomes "\Qa\E.*\Q\E".
        String[] parts = pattern.toLowerCase().split("\\*", -1);
        StringBuffer re = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            // Quoting each piece makes regex characters in names match literally, and
            // String.matches requires the whole text to match.
            re.append((i > 0) ? ".*" : "").append(Pattern.quote(parts[i]));
        }
        return s.toLowerCase().matches(re.toString());
    }

    /**
     * The conference directory: the listed rooms of the multi-user chat service (the ones the
     * user subscribed to are the bookmarks of getEntries).
     */
    private List findRooms() throws CollaborationException {
        List l = new ArrayList();
        String service = _session.findService(XMPPConferenceService.MUC_NS);
        // Without a multi-user chat service the directory is empty rather than an error.
        if (service == null) {
            return l;
        }
        Packet r = _session.request(_session.createIQ(InfoQuery.GET, service, "query",
                XMPPSession.DISCO_ITEMS_NS));
        for (Iterator i = r.getExtension(XMPPSession.DISCO_ITEMS_NS).listElements("item").iterator();
                i.hasNext(); ) {
            StreamElement item = (StreamElement) i.next();
            // "Lobby (3)" becomes "Lobby"; a null name leaves the display name falling back to the
            // room address.
            String name = item.getAttributeValue("name");
            // ejabberd names an item "title (occupants)"
            l.add(new XMPPPersonalConference(this, XMPPSession.bare(item.getAttributeValue("jid")),
                    (name == null) ? null : name.replaceFirst(" \\(\\d+\\)$", "")));
        }
        return l;
    }

    private List findGateways() throws CollaborationException {
        List l = new ArrayList();
        // Each discovery item of the server is asked for its identities; an item that fails is
        // logged and skipped so the rest are still listed.
        for (Iterator i = _session.discoItems(_session.getDomain()).iterator(); i.hasNext(); ) {
            String jid = (String) i.next();
            try {
                for (Iterator j = _session.discoInfo(jid).listElements("identity").iterator();
                        j.hasNext(); ) {
                    StreamElement id = (StreamElement) j.next();
                    if ("gateway".equals(id.getAttributeValue("category"))) {
                        l.add(new XMPPPersonalGateway(this, jid, id.getAttributeValue("name")));
                        // The first gateway identity names the entry; later identities of the same
                        // item are ignored.
                        break;
                    }
                }
            } catch (CollaborationException e) {
                XMPPSessionProvider.debug(jid + ": " + e.getMessage());
            }
        }
        return l;
    }

    /**
     * Searches the server's user directory by user name (0) or by full name: 1 containing,
     * 2 starting with, 3 ending with the pattern. The directory matches whole values, so a
     * pattern with "*" fetches all and is matched here.
     * @return null when nothing matches
     * @throws ServiceUnavailableException when the server has no user search
     */
    public CollaborationPrincipal[] searchPrincipals(int searchType, String pattern)
            throws CollaborationException {
        String service = _session.findService(SEARCH_NS);
        if (service == null) {
            throw new ServiceUnavailableException("No user search on " + _session.getDomain());
        }
        // A submitted data form; with no fields added it asks the directory for every user.
        InfoQuery iq = _session.createIQ(InfoQuery.SET, service, "query", SEARCH_NS);
        StreamElement x = _session.createElement("x", DATA_NS);
        x.setAttributeValue("type", "submit");
        iq.getExtension(SEARCH_NS).add(x);
        pattern = namePattern(searchType, pattern);
        // After namePattern every name search (types 1 to 3) carries a star, so a field is sent
        // only for a user search without one, e.g. type 0 "user1" sends user = "user1".
        boolean glob = pattern.indexOf('*') >= 0;
        if (!glob) {
            StreamElement f = _session.addElement(x, "field", null);
            f.setAttributeValue("var", (searchType == 0) ? "user" : "fn");
            // For a user search only the local part of the pattern is sent.
            _session.addElement(f, "value", (searchType == 0)
                    ? StringUtility.getLocalPartFromAddress(pattern) : pattern);
        }
        StreamElement result = _session.request(iq).getExtension(SEARCH_NS).getFirstElement("x");
        List l = new ArrayList();
        if (result != null) {
            for (Iterator i = result.listElements("item").iterator(); i.hasNext(); ) {
                Map fields = new HashMap();
                for (Iterator j = ((StreamElement) i.next()).listElements("field").iterator();
                        j.hasNext(); ) {
                    StreamElement f = (StreamElement) j.next();
                    StreamElement v = f.getFirstElement("value");
                    // Empty values are skipped, so a blank field counts as missing.
                    if (v != null && v.getText().length() > 0) {
                        fields.put(f.getAttributeValue("var"), v.getText());
                    }
                }
                // Items without a jid can't become principals and are dropped.
                if (fields.get("jid") == null) {
                    continue;
                }
                String name = (String) fields.get("fn");
                // The display name is the full name, else the nickname.
                XMPPPrincipal p = new XMPPPrincipal(XMPPSession.bare((String) fields.get("jid")),
                        (name != null) ? name : (String) fields.get("nick"));
                for (Iterator j = fields.entrySet().iterator(); j.hasNext(); ) {
                    Map.Entry e = (Map.Entry) j.next();
                    // Every returned field is also kept as a property of the principal.
                    p.setProperty((String) e.getKey(), (String) e.getValue());
                }
                String uid = p.getUID();
                // the client shows search results as "${attr:uid}@{domainname}"
                p.setProperty("uid", StringUtility.getLocalPartFromAddress(uid));
                // Only star patterns are filtered here; results of an exact search are kept as the
                // directory returned them.
                if (!glob || ((searchType == 0) ? matches(pattern, uid)
                        || matches(pattern, StringUtility.getLocalPartFromAddress(uid))
                        : matches(pattern, p.getDisplayName()))) {
                    l.add(p);
                }
            }
        }
        // An empty result gives null rather than an empty array.
        return l.isEmpty() ? null : (CollaborationPrincipal[]) l.toArray(
                new CollaborationPrincipal[l.size()]);
    }
}
