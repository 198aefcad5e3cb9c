/*
 * Reads every user's roster from a RosterProvider and groups users who are linked through roster
 * entries into networks. It then splits any network larger than the configured partition size and
 * bin-packs the networks into partitions. Finally it writes a JDBM table that maps each JID to its
 * partition index. main runs the steps in a fixed order: formNetworks fills a scratch users
 * database and merges network ids in _networks; createNetworks builds one Hash per merged network
 * and keeps its RecordManager in static fields; then come partitioning, binPackNetworks,
 * writeRedirect and cleanupDBs. createNetworksHash returns null, and main's commits on the static
 * RecordManager fail, unless createNetworks has already run.
 */
package com.sun.im.tools.redirect;

import com.meltatra.im.server.Log;
import com.meltatra.im.server.ServerConfig;
import com.sun.im.service.util.PriorityQueue;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jdbm.JDBMEnumeration;
import jdbm.hash.HTree;
import jdbm.helper.MRU;
import jdbm.helper.ObjectCache;
import jdbm.recman.RecordManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RedirectTableGenerator {
    // Stores <JID, NetworkUser>
    private HTree _usersTable = null;

    // Stores <Integer, ArrayList> or <Integer, Hash>
    private Hashtable _networks = null;
    /**
     * Set by createNetworks and kept open so createNetworksHash can add trees to the same networks
     * file; main commits it after each split and closes it only after writeRedirect, because every
     * network Hash lives in it.
     */
    private static RecordManager _networksTableRecMan = null;
    private static RecManCommiter _networksTableCommiter = null;

    // To access the rosters of users
    private RosterProvider _provider = null;


    //scratch list used during network formation.
    private ArrayList _scratchList = new ArrayList();

    private String _instanceVarDir = null;
    private String _dbDir = null;

    /**
     * Last network id handed out. Ids start at 1 and grow by one, and 0 means "no network yet", so
     * _networks always has the keys 1..networkID; createNetworks and assertValidityOfMaps depend
     * on this when they loop from 1 to _networks.size().
     */
    private int networkID = 0;

    private static final String PROPSTORE = "iim.userprops.store";
    private static final String PROPSTORE_FILE = "file";
    private static final String PROPSTORE_LDAP = "ldap";

    /**
     * Partition capacity, counted in users. Networks larger than this are split, and bins are
     * packed up to it.
     */
    private static final String PARTITIONSIZE =
        "iim_server.redirect.db.partitionsize";
    private static final int PARTITIONSIZE_DEFAULT = 5000;

    private static final String SERVER_DOMAIN_NAME =
        "iim_server.domainname";

    static final String INSTANCEVARDIR = "iim.instancevardir";
    static final String DBDIR = "iim_server.db_path";
    /**
     * Scratch subdirectory under the db path that holds the users and networks databases;
     * cleanupDBs deletes their files.
     */
    private static final String TMPDIR = "tmp";

    private static final String USERS_DB_NAME = "users";
    private static final String NETWORKS_DB_NAME = "networks";
    /**
     * The result is written under this name. cleanupDBs removes only its log file, so the .db file
     * stays as the output.
     */
    private static final String REDIRECT_DB_NEW_NAME = "redirect.new";

    static final String REDIRECT_DB_NAME = "redirect";

    static final String DB_EXT = ".db";
    private static final String DB_LOG_EXT = ".lg";

    /**
     * Named object that stores the recid of the JID-to-partition tree, so a reader can open the
     * tree by name.
     */
    static final String NAME_LOOKUP_TABLE= "redirect_table";

    private static final String ROSTER_PROVIDER =
                "iim_server.redirect.db.RosterProvider";

    private static DocumentBuilderFactory _domFactory = null;
    /**
     * Created lazily by parseRoster and then reused for every later parse.
     */
    private static DocumentBuilder _builder = null;

    static {
        // Parser settings: no validation or namespaces, comments and ignorable whitespace dropped,
        // and CDATA merged into text, so item elements and their jid attributes are read directly.
        _domFactory =  DocumentBuilderFactory.newInstance();
        _domFactory.setValidating(false);
        _domFactory.setNamespaceAware(false);
        _domFactory.setIgnoringElementContentWhitespace(true);
        _domFactory.setIgnoringComments(true);
        _domFactory.setCoalescing(true);

        // Keep roster parsing from resolving external entities or DTDs
        try {
            _domFactory.setFeature(
                "http://xml.org/sax/features/external-general-entities", false);
            _domFactory.setFeature(
                "http://xml.org/sax/features/external-parameter-entities", false);
            _domFactory.setFeature(
                "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            // parser does not support these features
        }
    }

    /**
     * Only resolves directories. With neither key set, the instance dir is "." and the db dir is
     * "./db".
     */
    public RedirectTableGenerator(RosterProvider provider)
                                           throws IOException {
        _provider = provider;

        _instanceVarDir = ServerConfig.getServerConfig().
                                        getConfigValue(INSTANCEVARDIR, ".");
        _dbDir = ServerConfig.getServerConfig().getConfigValue(DBDIR,
               _instanceVarDir + File.separator + "db");
    }

    /**
     * Creates targetDir and deletes any .lg and .db files left for dbName, so each run starts with
     * an empty database. If the .db file still exists after the delete, it logs and throws
     * IOException instead of reusing stale data.
     */
    private RecordManager createRecMan(String targetDir, String dbName)
                                               throws IOException {
        File file = new File(targetDir);
        file.mkdirs();

        file = new File(targetDir, dbName + DB_LOG_EXT);
        if (file.exists()) {
            file.delete();
        }

        file = new File(targetDir, dbName + DB_EXT);
        if (file.exists()) {
            file.delete();
        }

        if (!file.exists()) {
            RecordManager recman =
                new RecordManager(targetDir + File.separator + dbName);

            // With transactions disabled, each commit writes straight to the .db file and no log
            // is replayed.
            recman.disableTransactions();
            return recman;
        }

        Log.error("Unable to delete" + file);
        throw new IOException("Unable to delete" + file);
    }

    /**
     * Gets the NetworkUser for the given JID
     *
     * @param jid User's JID
     * @return NetworkUser if the user exists. Else null
     */
    private NetworkUser getUser(String jid) throws IOException {
        // Returns null for a JID that was never stored, either as a roster owner or as a roster
        // entry.
        return (NetworkUser)_usersTable.get(jid);
    }

    /**
     * Creates a user
     */
    private NetworkUser createUser(String jid, String[] roster) throws IOException {
        // roster may be null for users known only from other people's rosters; Hash.put counts the
        // new key once.
        NetworkUser user = new NetworkUser(jid, roster);
        _usersTable.put(jid, user);
        return user;
    }
     
    /**
     * Updates the user
     */
    private void updateUser(NetworkUser user) throws IOException {
        // Writes the changed user back under its JID. Because the key already exists, Hash.put
        // leaves the size count unchanged.
        _usersTable.put(user.getJID(), user);
    }

    /**
     * Algorithm :
     * 1. Fetch the roster of the user.
     * 2. For every user ui in the roster find the entry corresponding
     *    to the user uid.
     * 3. If every use ui.networkID = 0 then create a new networkID. 
     * 4. If ui.networkID != 0 && ui.networkID != id in (1) then
     *    for the given id set to ui.networkID.
     * 5. While there are pending elements in roster. Go to step 2.
     */
    ArrayList formNetworks() throws IOException {
        // Scratch users database: the committer commits every 1000 writes, and the cache keeps the
        // 100 most recently used records.
        RecordManager recman = createRecMan(_dbDir + 
                                         File.separator + TMPDIR, USERS_DB_NAME);
        RecManCommiter commiter = new RecManCommiter(recman, 1000);
        ObjectCache cache = new ObjectCache(recman, new MRU(100));
        _usersTable = new Hash(recman, cache, commiter);

        //Hashtable <Integer, ArrayList>
        _networks = new Hashtable();

        NetworkUser usr = null;
        Enumeration e = _provider.userRosters();
        UserRoster roster = null;
        int rosters = 0;

        // A user may already have been stored as an entry in an earlier roster; in that case only
        // the roster is attached and written back.
        while (e.hasMoreElements()) {
            roster = (UserRoster)e.nextElement();
            rosters++;

            usr = getUser(roster.getJID());
            if (usr == null) {
                usr = createUser(roster.getJID(), roster.getRoster());
            } else {
                usr.setRoster(roster.getRoster());
                updateUser(usr);
            }

            addUserToNetwork(usr);
        }

        recman.commit();

        // Runs only when assertions are enabled; it checks that every id in each merged list maps
        // back to that same list.
        assert assertValidityOfMaps() == true;

        Log.debug("Total no. of rosters " + rosters);

        // Called before close because createNetworks reads _usersTable, which lives in this
        // recman.
        ArrayList tmp = createNetworks();
        recman.close();

        Log.debug("Total no. of networks formed " + tmp.size());

        for (int i=0; i<tmp.size(); i++) {
            Log.debug("Size of network : " + (i+1) + " is " +
                   ((Hash)tmp.get(i)).size());
        }

        return tmp;
    }

    /* For testing purpose*/
    private void print(Hash hash) throws IOException {
        NetworkUser usr;
        JDBMEnumeration e = hash.values();

        while (e.hasMoreElements()) {
            usr = (NetworkUser)e.nextElement();
            System.out.print(usr.getJID() + ",");
        }
        System.out.println();
    }

    /**
     *  Consolidate the united collection of networks that were
     *  formed into a collection of individual networks.
     */
    private ArrayList createNetworks() throws IOException {
        // The networks file stays open after this method returns; see the static fields set below.
        RecordManager recman = createRecMan(_dbDir + 
                                         File.separator + TMPDIR, NETWORKS_DB_NAME);
        RecManCommiter commiter = new RecManCommiter(recman, 5000);
        int networkCount = _networks.size();
        ArrayList idsList = null;
        Object obj = null;
        ObjectCache cache = null;
        Hash tmp = null;

        // From _networks, we have -
        // 1 -> (1,2,3,4,5,6)
        // 2 -> (1,2,3,4,5,6)
        // 3 -> (1,2,3,4,5,6)
        // 4 -> (1,2,3,4,5,6)
        // 5 -> (1,2,3,4,5,6)
        // 6 -> (1,2,3,4,5,6)


        for (int i=1; i<=networkCount; i++) {
            // An id that still maps to an ArrayList gets a new Hash, and every id in that merged
            // list is pointed to it; later ids from the same list now hold a Hash and are skipped.
            // For example, 1→[1,2], 2→[1,2], 3→[3]: i=1 makes H1 for ids 1 and 2, i=2 is skipped,
            // and i=3 makes H2.
            obj = _networks.get(new Integer(i));
            if (obj instanceof ArrayList) {
                idsList = (ArrayList)obj;

                cache = new ObjectCache(recman, new MRU(1000));
                tmp = new Hash(recman, cache, commiter);

                int size = idsList.size();
                for (int j=0; j<size; j++) {
                    _networks.put(idsList.get(j), tmp);
                }
            }
        }

        NetworkUser usr;
        // Copies each user into the Hash that its network id now maps to. Users whose ids were
        // merged away still land in the merged Hash, because their id was pointed to it above.
        JDBMEnumeration e = _usersTable.values();
        int uniqueJIDs = 0;
        while (e.hasMoreElements()) {
            uniqueJIDs++;
            usr = (NetworkUser)e.nextElement();
            tmp = (Hash)_networks.get(new Integer(usr.getNetworkID()));
            tmp.put(usr.getJID(), usr);
        }
        
        Log.debug("Total no. Unique JID's " + uniqueJIDs);

        recman.commit();

        // To avoid same network file I/O.
        _networksTableRecMan = recman;
        _networksTableCommiter = commiter;

        // Several ids share one Hash, so each distinct Hash is added once. List order follows
        // Hashtable iteration and later becomes each network's index.
        ArrayList list = new ArrayList();
        Iterator itr  = _networks.values().iterator();

        while (itr.hasNext()) {
            obj = itr.next();
            if (list.contains(obj) == false) {
                list.add(obj);
            }
        }

        for (int i=0; i<list.size(); i++) {
            // Each member's roster entries must sit in the same Hash, and the counted size must
            // match an actual key enumeration.
            assert assertValidityOfNetworks((Hash)list.get(i)) == true;
            Hash hash = (Hash)list.get(i);
            assert hash.size() == hash.getCalculatedSize();
        }

        return list;
    }

    /**
     * Avoids file opening and closing overhead
     */
    static Hash createNetworksHash() throws IOException {
        // Returns null until createNetworks has stored the networks RecordManager and committer.
        ObjectCache cache = null;

        if (_networksTableRecMan != null &&
            _networksTableCommiter != null) {
            cache = new ObjectCache(_networksTableRecMan, new MRU(100));
            return new Hash(_networksTableRecMan, cache,
                            _networksTableCommiter);
        }

        return null;
    }

    /**
     * Used only from an assert in formNetworks, before createNetworks replaces the lists with
     * Hashes.
     */
    private boolean assertValidityOfMaps() {
        // From _networks, we have -
        // 1 -> (1,2,3,4,5,6)
        // 2 -> (1,2,3,4,5,6)
        // 3 -> (1,2,3,4,5,6)
        // 4 -> (1,2,3,4,5,6)
        // 5 -> (1,2,3,4,5,6)
        // 6 -> (1,2,3,4,5,6)
        int networkCount = _networks.size();

        ArrayList idsList = null;
        for (int i=1; i<=networkCount; i++) {
            idsList = (ArrayList)_networks.get(new Integer(i));

            int size = idsList.size();
            for (int j=0; j<size; j++) {
                if (_networks.get(idsList.get(j)) != idsList) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns false as soon as any roster entry of a member is missing from this Hash. A null
     * roster is allowed.
     */
    private boolean assertValidityOfNetworks(Hash hash) throws IOException {
        NetworkUser usr;
        JDBMEnumeration e = hash.values();
        String roster[] = null;

        while (e.hasMoreElements()) {
            usr = (NetworkUser)e.nextElement();
            roster = usr.getRoster();

            if (roster != null) {
                for (int i=0; i<roster.length; i++) {
                    if (hash.get(roster[i]) == null) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Merges network ids: it collects the distinct non-zero ids of the user and of the roster
     * entries already stored. With none it allocates a new id, with one it reuses it, and with
     * several it folds their lists into the first. Example: A has roster [B,C], B is in 2 ([2])
     * and C is in 5 ([3,5]). The scratch list is [2,5], list 2 becomes [2,3,5], ids 3 and 5 now
     * point to it, and A, B and C get id 2.
     */
    private void addUserToNetwork(NetworkUser usr)
                                  throws IOException {
        String roster[] = usr.getRoster();
        // A shared field reused by each call, so it must be cleared first.
        _scratchList.clear();

        int id = usr.getNetworkID();
        if (id != 0) {
            _scratchList.add(new Integer(id));
        }

        if (roster != null) {
            NetworkUser u = null;
            for (int i=0; i<roster.length; i++) {
                u = getUser(roster[i]);
                // Entries not stored yet have no id to merge; addRosterToNetwork creates them
                // below.
                if (u == null) {
                    continue;
                }

                id = u.getNetworkID();

                if (id != 0 &&
                    _scratchList.contains(new Integer(id)) == false) {
                    _scratchList.add(new Integer(id));
                }
            }
        }
    
        int size = _scratchList.size(); //no. of different networks.
        Integer idObj;
        ArrayList idsList, temp;
        Hashtable dest = null;

        if (size == 0) {
                // Pre-increment, so the first id is 1 and 0 stays reserved for "no network".
                id = ++networkID;
                idsList = new ArrayList();
                idObj = new Integer(id);
                idsList.add(idObj);
                _networks.put(idObj, idsList);
        } else if (size == 1) {
                id = ((Integer)_scratchList.get(0)).intValue();
        } else {
                // The first collected id survives. Every id in each other list is added to its
                // list and remapped to it, so all ids involved share one list object.
                idObj = ((Integer)_scratchList.get(0));
                idsList = (ArrayList)_networks.get(idObj);

                id = idObj.intValue();

                for (int i=1; i<size; i++) {
                idObj = (Integer)_scratchList.get(i);
                temp = (ArrayList)_networks.get(idObj);

                    for (int j=0; j<temp.size(); j++) {
                        if (idsList.contains(temp.get(j)) == false) {
                            idsList.add(temp.get(j));
                        }
                        _networks.put(temp.get(j), idsList);
                    }
            }
        }

        // Roster entries are given the id first; the user itself is set and written last.
        addRosterToNetwork(id, roster);
        usr.setNetworkID(id);
        updateUser(usr);
    }

    /**
     * Entries without a stored user are created with a null roster, so they still join a network.
     * Existing users are simply overwritten with this id, because their old ids were already
     * merged in addUserToNetwork.
     */
    private void addRosterToNetwork(int networkID, String users[])
                                                    throws IOException {
        NetworkUser user = null;
        for (int i=0; i<users.length; i++) {
            user = getUser(users[i]);

            if (user == null) {
                user = createUser(users[i], null);
            }

            user.setNetworkID(networkID);
            updateUser(user);
        }
    }

    /**
     * Only "-c <path>" is recognised and other arguments are ignored. A trailing "-c" with no
     * value prints usage and leaves the config uninitialised.
     */
    private static void initArgs(String args[]) {
        for (int i=0; i<args.length; i++) {
            if (args[i].equals("-c")) {
                if ((i+1) < args.length) {
                    i++;
                    ServerConfig.init(args[i]);
                } else {
                    System.out.println("Usage : -c <config file>");
                }
            }
        }
    }

    /**
     * The comparison ignores case; any value other than file or ldap falls back to the file
     * provider with a warning.
     */
    private static RosterProvider getRosterProvider() {
        String propStore = ServerConfig.getServerConfig().getConfigValue(
                                                        PROPSTORE, PROPSTORE_FILE);
        RosterProvider provider = null;

        if (PROPSTORE_FILE.equalsIgnoreCase(propStore)) {
            provider = new FileRosterProvider();
        } else if (PROPSTORE_LDAP.equalsIgnoreCase(propStore)) {
            provider = new LDAPRosterProvider();
        } else {
            Log.warning("Using default RosterProvider");
            provider = new FileRosterProvider();
        }

        Log.debug("Using " + provider);
        return provider;
    }

    /**
     * A value that is missing or cannot be parsed leaves the default of 5000; the parse failure is
     * logged.
     */
    private static int getPartitionSize() {
        String size = ServerConfig.getServerConfig().getConfigValue(
                                                PARTITIONSIZE);
        int partitionSize = PARTITIONSIZE_DEFAULT;

        if (size != null) {
            try {
                partitionSize = Integer.parseInt(size);
            } catch (NumberFormatException e) {
                Log.warning("Illeagl value for " + PARTITIONSIZE);
            }
        }

        Log.debug("Using partition size : " + partitionSize);
        return partitionSize;
    }

    public static void main(String args[]) throws Exception {
        // Must run before Log.init and any ServerConfig read, since -c selects the config file.
        initArgs(args);

        Log.init("genredirect");

        RedirectTableGenerator rtg = new RedirectTableGenerator(getRosterProvider());
        Log.debug("Starting network formation");
        ArrayList networkList = rtg.formNetworks();
        Log.debug("Ending network formation");

        int count = 0;
        Hash temp = null;
        Hash part = null;
        ArrayList list = null;

        Log.debug("Starting partitioning");
        count = networkList.size();
        int partitionSize = getPartitionSize();
        list = new ArrayList();

        // count is fixed before the loop, so the parts appended to networkList are not visited
        // again. list holds one original network plus its parts, for cost logging.
        for (int i=0; i<count; i++) {
            temp = (Hash)networkList.get(i);
            list.add(temp);

            // The loop ends only when temp has at most partitionSize users, so it relies on
            // simulatedAnnealer moving users out of temp into part.
            while (temp.size() > partitionSize) {
                Log.debug("size before partioning " + temp.size());
                part = NetworkPartitioner.simulatedAnnealer(temp, partitionSize);
                networkList.add(part);
                list.add(part);
                // Commits the networks file after each split, since each part is a Hash stored in
                // it.
                _networksTableRecMan.commit();
                Log.debug("size after partioning " + temp.size());
                Log.debug("New partition size  " + part.size());
            }

            if (list.size() > 1) {
                // Called only when at least one split happened, so there are two or more Hashes to
                // compare.
                calculateOuLinkCost(list);
            }

            list.clear();
        }

        Log.debug("Total no. of networks after partitioning : " +
                    networkList.size());
        Log.debug("Ending partitioning");

        Log.debug("Starting Bin Packing");
        count = networkList.size();
        Network nws[] = new Network[count];
        for (int i=0; i<count; i++) {
            // The Network id is the index in networkList; writeRedirect uses it to find that
            // network's Hash.
            nws[i] = new Network(i, ((Hash)networkList.get(i)).size());
        }

        Partition[] partitions = binPackNetworks(nws, partitionSize);
        Log.debug("Ending Bin Packing");
        rtg.writeRedirect(partitions, networkList);

        // Closed only after writeRedirect has read every network Hash from it.
        _networksTableRecMan.close();

        rtg.cleanupDBs();
    }

    /**
     * Delete failures are ignored. The redirect.new .db file is deliberately kept as the output.
     */
    private void cleanupDBs() {
        Log.debug("Cleaning up dbs in scratch area");

        String scratch = _dbDir + File.separator + TMPDIR + File.separator;
        File f = new File(scratch + USERS_DB_NAME + DB_EXT);
        f.delete();
        f = new File(scratch + USERS_DB_NAME + DB_LOG_EXT);
        f.delete();

        f = new File(scratch + NETWORKS_DB_NAME + DB_EXT);
        f.delete();
        f = new File(scratch + NETWORKS_DB_NAME + DB_LOG_EXT);
        f.delete();

        f = new File(_dbDir + File.separator + REDIRECT_DB_NEW_NAME + DB_LOG_EXT);
        f.delete();
    }

    /**
     * Maps every JID to the index of its partition in the array, which is the poll order from
     * binPackNetworks, not the partition name. The tree's recid is registered under
     * NAME_LOOKUP_TABLE before any write, and the committer commits every 1000 puts.
     */
    private void writeRedirect(Partition[] partitions, ArrayList networkList)
                                            throws IOException {
        String dbName = _dbDir + File.separator + REDIRECT_DB_NEW_NAME;
        RecordManager recman = createRecMan(_dbDir, REDIRECT_DB_NEW_NAME);
        RecManCommiter commiter = new RecManCommiter(recman, 1000);
        ObjectCache cache = new ObjectCache(recman, new MRU(100));
        Hash hash = new Hash(recman, cache, commiter);

        Log.debug("Writing to " + dbName);
        recman.setNamedObject(NAME_LOOKUP_TABLE, hash.getRecid());

        Network[] pnws = null;
        Hash tmp = null;
        Integer partitonID = null;
        NetworkUser usr;
        JDBMEnumeration e;

        for (int i=0; i<partitions.length; i++) {
            partitonID =  new Integer(i);

            pnws = partitions[i].getNetworks();
            for (int j=0; j<pnws.length; j++) {
                // getNetworkID is the position in networkList set in main.
                tmp = (Hash)networkList.get(pnws[j].getNetworkID());
                e = tmp.values();

                while (e.hasMoreElements()) {
                    usr = (NetworkUser)e.nextElement();
                    hash.put(usr.getJID(), partitonID);
                }
            }
        }

        recman.commit();
        recman.close();

        Log.notice("NO OF PARTITIONS FORMED " + partitions.length);
        Log.debug("Write to " + dbName + " Completed");
    }

    /**
     * Builds a symmetric matrix of pairwise costs between an original network and its split parts,
     * leaving the diagonal at 0, and logs each row sum. For three Hashes, row 0 logs c01 + c02.
     */
    private static void calculateOuLinkCost(ArrayList list)
                                                throws IOException {
        int size = list.size();

        int costs[][] = new int[size][size];
        for (int i=0; i<size; i++) {
            for (int j=i+1; j<size; j++) {
                costs[i][j] = NetworkPartitioner.calculateCost(
                        (Hash)list.get(i), (Hash)list.get(j));
                costs[j][i] = costs[i][j];
            }
        }

        int cost = 0;
        for (int i=0; i<size; i++) {
            for (int j=0; j<size; j++) {
               cost = cost + costs[i][j]; 
            }
       
            Log.debug("Consolidated cost of network " + cost);
            cost = 0;
        }
    }

    /**
     * Returns the jid attribute of every item element at any depth under the root, in document
     * order. The result is a zero-length array when there are no items.
     */
    public static String[] parseRoster(String xml)
                                         throws ParserConfigurationException,
                                                SAXException, IOException {
        if (_builder == null) {
            _builder = _domFactory.newDocumentBuilder();
        }

        StringReader strReader = new StringReader(xml);
        InputSource inputSrc = new InputSource(strReader);
    
        Document doc = _builder.parse(inputSrc);
        Element elem = doc.getDocumentElement();
        NodeList list = elem.getElementsByTagName("item");
        Element child = null;
    
        int listLength = list.getLength();
    
        String[] roster = new String[listLength];
    
        for (int k = 0; k < roster.length; k++) {
            child = (Element)list.item(k);
            roster[k] = child.getAttribute("jid");
        }
    
        return roster;
    }

    /**
     * Sorts networks largest first and places each one into the partition at the queue head if it
     * fits, or into a new partition otherwise. With Partition ordered by descending remaining
     * capacity, the head is the emptiest partition. Example with capacity 10 and sizes 7, 5, 4, 3:
     * 7 goes to P1 (3 left); 5 does not fit, so P2 (5 left); 4 goes to P2 (1 left); 3 goes to P1
     * (0 left), giving two partitions.
     */
    static Partition[] binPackNetworks(Network[] networks, int partitionSize) {
        Arrays.sort(networks);
        PriorityQueue partitions = new PriorityQueue();
        int name = 0;

        // Set the capacity of the partition same as the total users that
        // it can serve.
        partitions.offer(new Partition(""+(++name), partitionSize));

        Partition part;
        for (int i=0; i<networks.length; i++) {
            part = (Partition)partitions.peek();

            // If the head cannot fit the network, it stays queued and a new partition is made.
            // Otherwise the head is polled so it can be re-offered with its reduced remaining
            // capacity.
            if (part.getRemaining() < networks[i].getUsersCount()) {
                part = new Partition(""+(++name), partitionSize);
            } else {
                partitions.poll();
            }

            part.addNetwork(networks[i]);
            partitions.offer(part);
        }

        int count = partitions.size();
        Partition[] pts = new Partition[count];
        Log.debug("No. of partitions formed " + count);

        for (int i=0; i<count; i++) {
            // Draining by poll fixes the array order that writeRedirect uses as the partition
            // index.
            part = (Partition)partitions.poll();
            pts[i] = part;

            // The debug string is built only when debug logging is on.
            if (Log.dbgon()) {
                String debugMsg = "Partition : " + part + " : Network : ";
                Network[] nws = part.getNetworks();
                for (int j=0; j<nws.length; j++) {
                    debugMsg = debugMsg + nws[j] + ";"; 
                }

                Log.debug(debugMsg);
            }
        }

        return pts;
    }

    /**
     * Falls back from the config setting to the local host name, and to "localhost" if the host
     * cannot be resolved.
     */
    public static String getServerDomainName() {
        String domainName = ServerConfig.getServerConfig().getSetting(
                                            SERVER_DOMAIN_NAME);
        if (domainName == null) {
            try {
                domainName = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                domainName = "localhost";
            }
        }

        Log.debug("Server domain name " + domainName);
        return domainName;
    }

    /**
     * Generic Network class used during bin packing.
     */
    static class Network implements Comparable {
        /**
         * Index of the network's Hash in main's networkList.
         */
        private int _networkID = 0;
        private int _usersCount = 0;

        public Network(int networkID, int usersCount) {
            _networkID = networkID;
            _usersCount = usersCount;
        }

        public int getUsersCount() {
            return _usersCount;
        }

        public int getNetworkID() {
            return _networkID;
        }

        /**
         * Sort in the descending order of no. users in the network
         */
        public int compareTo(Object o) {
            if (o == null) {
                throw new NullPointerException();
            }

            Network other = (Network)o;
            // Descending by size: comparing 7 with 5 gives 5 - 7 = -2, so the larger network sorts
            // first.
            return  (other._usersCount - _usersCount);
        }

        public String toString() {
            return "NetworkID " + _networkID + " Count " + _usersCount;
        }
    }

    /**
     * Generic partition class used during bin packing.
     */
    private static class Partition implements Comparable {
        // Fixme : Could be improved to use a better lookup  algorithm
        private ArrayList _networks = new ArrayList();
        /**
         * Maximum number of users this partition can hold.
         */
        private int _capacity = 0;
        private String _name;

        public Partition(String name, int capacity) {
            _capacity = capacity;
            _name = name;
        }

        /**
         * Adds nothing and returns false when the network's users exceed the remaining capacity.
         */
        public boolean addNetwork(Network network) {
            if (getRemaining() >= network.getUsersCount()) {
                return _networks.add(network);
            }
            return false;
        }

        public int getRemaining() {
            // Recomputed from the sum of member sizes on every call, so it always reflects the
            // networks added so far.
            return (_capacity - getOccupancy());
        }

        private int getOccupancy() {
            int occupancy = 0;
            int count = _networks.size();
            Network network = null;

            for (int i=0; i<count; i++) {
                network = (Network)_networks.get(i);
                occupancy = occupancy + network.getUsersCount();
            }

            return occupancy;
        }

        /**
         * Sort in the descending order of "remaining" capacity
         */
        public int compareTo(Object o) {
            if (o == null) {
                throw new NullPointerException();
            }

            Partition other = (Partition)o;
            // The partition with more remaining capacity sorts first; remaining 8 versus 3 gives 3
            // - 8 = -5.
            return (other.getRemaining() - getRemaining());
        }

        public Network[] getNetworks() {
            return (Network[])_networks.toArray(new Network[_networks.size()]);
        }

        public String toString() {
            return "PartitionName " + _name + " Remaining " + getRemaining();
        }
    }

    /** 
     * NetworkUserRosterComparator
     */
    public static class NetworkUserRosterComparator implements Comparator {
        /**
         * Example: roster lengths 2 and 5 give -3, so the shorter roster sorts first.
         */
        public int compare(Object o1, Object o2) {
            NetworkUser u1 = (NetworkUser)o1;
            NetworkUser u2 = (NetworkUser)o2;

            // Any null roster sorts first; two null rosters compare as equal.
            if (u1.getRoster() == null) {
                return (u2.getRoster() == null) ? 0 : -1;
            }

            if (u2.getRoster() == null) {
                return 1;
            }

            // Sort in ascending order of roster length
            return (u1.getRoster().length - u2.getRoster().length);
        }
    }

    /**
     * NetworkUserOutDegreeComparator
     */
    static class NetworkUserOutDegreeComparator implements Comparator {
        /**
         * Compare the NetworkUser objects for order. Returns a negative
         * integer, zero, or a positive integer as the first argument
         * is less than, equal to, or greater than the second. 
         */
        public int compare(Object o1, Object o2) {
            // Example: u1 with out 4, in 1 (net 3) and u2 with out 2, in 2 (net 0) gives 0 - 3 =
            // -3, so u1 sorts first.
            NetworkUser u1 = (NetworkUser) o1;
            NetworkUser u2 = (NetworkUser) o2;

            // Sort in descending order of outdegree (out - in)
            return (u2.getOutDegree() - u2.getInDegree()) -
                    (u1.getOutDegree() - u1.getInDegree());
        }
    }

    /**
     * Counts writes and commits the record manager every _commitThreshold-th write, then resets
     * the count. Several Hash trees can share one committer, so their writes add to the same
     * count.
     */
    static class RecManCommiter {
        RecordManager _recman;
        private int _opsCount = 0;
        private int _commitThreshold;

        RecManCommiter(RecordManager recman, int commitThreshold) {
            _recman = recman;
            _commitThreshold = commitThreshold;
        }

        public void incrementOpsCount() throws IOException {
            _opsCount++;

            if (_opsCount == _commitThreshold) {
                _opsCount = 0;
                _recman.commit();
            }
        }
    }

    /**
     * HTree that keeps a key count in the _size field. The count starts at 0 on each new object
     * and changes only through this object's put and remove calls.
     */
    static class Hash extends HTree {
        private RecManCommiter _commiter;
        private int _size;

        Hash(RecordManager recman, ObjectCache cache,RecManCommiter commiter)
                                                      throws IOException {
            super(recman, cache);
            _commiter = commiter;
        }

        public void put(Object key, Object value) throws IOException {
            int temp = 0;

            // Counts a key only when the value is non-null and the key is absent, so replacing an
            // existing entry leaves the size unchanged.
            if (value != null && get(key) == null) {
                temp = 1;
            }

            super.put(key, value);
            _size = _size + temp;

            _commiter.incrementOpsCount();
        }

        public void remove(Object key) throws IOException {
            int temp = 0;

            // Decrements only when the key was present, so removing a missing key leaves the count
            // unchanged.
            if (get(key) != null) {
                temp = -1;
            }

            super.remove(key);
            _commiter.incrementOpsCount();
            _size =  _size + temp;
        }

        public int size() {
            return _size;
        }

        /**
         * Counts the keys by enumeration; the createNetworks asserts compare it with the
         * maintained size.
         */
        public int getCalculatedSize() throws IOException {
            JDBMEnumeration e = keys();
            int size = 0;

            while (e.hasMoreElements()) {
                size = size + 1;
                e.nextElement();
            }

            return size;
        }
    }
}
