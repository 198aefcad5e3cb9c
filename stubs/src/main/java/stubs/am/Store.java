/*
 * Stands in for the directory behind the access manager (the sign-in service whose SDK is
 * com.meltatra.sso, com.meltatra.am.sdk, com.sun.identity.sm and com.sun.identity.policy): a plain
 * text file named by the system property am.store, one record a line, fields separated by tabs.
 * Lines of other kinds (comments starting with #) are kept as they are.
 *
 *   admin       <user> <password>               credentials an SSO token is issued to
 *   org         <dn>
 *   user        <dn> <service>...               services assigned to the user
 *   role        <dn> <attribute> <value>...
 *   service     <name> <version>                registered service schemas
 *   orgservice  <org dn> <service>              services registered for an organization
 *   policy      <org dn> <name> <description>
 *   rule        <org dn> <policy> <name> <service> <resource> <action>=<value>,...
 *   subject     <org dn> <policy> <name> <type> <value>...
 *
 * Every call reads the file afresh and every change writes it back. DNs and names compare
 * without regard to case or to blanks around ',' and '='.
 */
package stubs.am;

import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Store {

    public static final String PROPERTY = "am.store";

    private File file;
    private List lines = new ArrayList();   // String[] each

    private Store(File file) {
        this.file = file;
    }

    /** The store file in use, or null when am.store is not set. */
    public static String path() {
        return System.getProperty(PROPERTY);
    }

    public static Store load() throws StoreException {
        if (path() == null) {
            throw new StoreException("system property " + PROPERTY + " is not set");
        }
        Store store = new Store(new File(path()));
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(store.file), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                store.lines.add(line.split("\t", -1));
            }
        } catch (IOException e) {
            throw new StoreException("cannot read store " + store.file + ": " + e.getMessage());
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException e) {
            }
        }
        return store;
    }

    /** Loads the store for a caller holding a token; nothing is granted without a valid one. */
    public static Store open(SSOToken token) throws StoreException {
        if (!SSOTokenManager.getInstance().isValidToken(token)) {
            throw new StoreException("invalid SSO token");
        }
        return load();
    }

    public void save() throws StoreException {
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
            for (Iterator i = lines.iterator(); i.hasNext(); ) {
                String[] rec = (String[]) i.next();
                for (int j = 0; j < rec.length; j++) {
                    out.print((j > 0 ? "\t" : "") + rec[j]);
                }
                out.print("\n");
            }
            out.close();
            if (out.checkError()) {
                throw new IOException("write failed");
            }
        } catch (IOException e) {
            throw new StoreException("cannot write store " + file + ": " + e.getMessage());
        }
    }

    /** Records of a kind whose second field matches key; all of that kind when key is null. */
    public List find(String kind, String key) {
        List found = new ArrayList();
        for (Iterator i = lines.iterator(); i.hasNext(); ) {
            String[] rec = (String[]) i.next();
            if (rec[0].equals(kind) && (rec.length > 1) && ((key == null) || sameDn(rec[1], key))) {
                found.add(rec);
            }
        }
        return found;
    }

    public boolean exists(String kind, String key) {
        return (key != null) && !find(kind, key).isEmpty();
    }

    public boolean isAdmin(String user, String password) {
        List found = find("admin", user);
        for (Iterator i = found.iterator(); i.hasNext(); ) {
            String[] rec = (String[]) i.next();
            if ((rec.length > 2) && rec[2].equals(password)) {
                return true;
            }
        }
        return false;
    }

    public void add(String[] rec) {
        lines.add(clean(rec));
    }

    public void replace(String[] old, String[] rec) {
        lines.set(lines.indexOf(old), clean(rec));
    }

    public void remove(String[] rec) {
        lines.remove(rec);
    }

    public static boolean sameDn(String a, String b) {
        return (a != null) && (b != null) && normalize(a).equals(normalize(b));
    }

    /** True when dn lies strictly below base. */
    public static boolean isUnder(String dn, String base) {
        return normalize(dn).endsWith("," + normalize(base));
    }

    private static String[] clean(String[] rec) {
        for (int i = 0; i < rec.length; i++) {
            rec[i] = (rec[i] == null) ? "" : rec[i].replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
        }
        return rec;
    }

    private static String normalize(String dn) {
        return dn.trim().replaceAll("\\s*([,=])\\s*", "$1").toLowerCase();
    }
}
