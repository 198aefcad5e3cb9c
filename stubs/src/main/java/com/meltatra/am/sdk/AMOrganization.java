/*
 * Stand-in for the access manager SDK's organization entry: registers services for an org record
 * of stubs.am.Store, searches the users below it and creates roles (cn=<name>,<org dn>) in it.
 */
package com.meltatra.am.sdk;

import com.meltatra.sso.SSOToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import stubs.am.Store;
import stubs.am.StoreException;

public class AMOrganization {

    private SSOToken token;
    private String dn;

    AMOrganization(SSOToken token, String dn) {
        this.token = token;
        this.dn = dn;
    }

    /** The service must have a registered schema; the two flags are not kept. */
    public void registerService(String service, boolean createTemplate, boolean activate) throws StoreException {
        Store store = open();
        if (!store.exists("service", service)) {
            throw new StoreException("no service schema " + service);
        }
        List regs = store.find("orgservice", dn);
        for (Iterator i = regs.iterator(); i.hasNext(); ) {
            if (Store.sameDn(((String[]) i.next())[2], service)) {
                return;
            }
        }
        store.add(new String[] {"orgservice", dn, service});
        store.save();
    }

    /** pattern is matched against the user's naming value (uid), '*' standing for any text. */
    public AMSearchResults searchUsers(String pattern, AMSearchControl ctrl) throws StoreException {
        Store store = open();
        String[] parts = pattern.split("\\*", -1);
        StringBuffer re = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            re.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
        }
        Pattern p = Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE);
        Set found = new HashSet();
        List users = store.find("user", null);
        for (Iterator i = users.iterator(); i.hasNext(); ) {
            String udn = ((String[]) i.next())[1];
            if (!Store.isUnder(udn, dn) || ((ctrl.scope != 2) && !Store.sameDn(orgOf(store, udn), dn))) {
                continue;
            }
            String value = udn.substring(udn.indexOf('=') + 1, udn.indexOf(',')).trim();
            if (!p.matcher(value).matches()) {
                continue;
            }
            if ((ctrl.maxResults > 0) && (found.size() >= ctrl.maxResults)) {
                break;
            }
            found.add(udn);
        }
        return new AMSearchResults(found);
    }

    /** roles: role name -> (attribute name -> Set of values). */
    public void createRoles(Map roles) throws StoreException {
        Store store = open();
        for (Iterator i = roles.keySet().iterator(); i.hasNext(); ) {
            String name = (String) i.next();
            String roledn = "cn=" + name + "," + dn;
            if (store.exists("role", roledn)) {
                throw new StoreException("role exists " + roledn);
            }
            List rec = new ArrayList();
            rec.add("role");
            rec.add(roledn);
            Map attrs = (Map) roles.get(name);
            for (Iterator j = attrs.keySet().iterator(); j.hasNext(); ) {
                Object attr = j.next();
                for (Iterator k = ((Set) attrs.get(attr)).iterator(); k.hasNext(); ) {
                    rec.add(String.valueOf(attr));
                    rec.add((String) k.next());
                }
            }
            store.add((String[]) rec.toArray(new String[0]));
        }
        store.save();
    }

    private Store open() throws StoreException {
        Store store = Store.open(token);
        if (!store.exists("org", dn)) {
            throw new StoreException("no organization " + dn);
        }
        return store;
    }

    /** The nearest organization above an entry. */
    private static String orgOf(Store store, String entry) {
        for (int c = entry.indexOf(','); c >= 0; c = entry.indexOf(',', c + 1)) {
            if (store.exists("org", entry.substring(c + 1))) {
                return entry.substring(c + 1);
            }
        }
        return null;
    }
}
