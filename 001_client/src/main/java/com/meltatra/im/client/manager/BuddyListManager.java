/*
 * Keeps an in-memory model of the user's buddy list and mirrors it against the "abook" folders of
 * the personal store session inherited from the superclass. The model is two static structures
 * that are shared by every caller: a table from group name to BuddyListGroup, and a parallel
 * sorted vector of the same names. loadBuddyListNow fills the model from the store, seeds the user
 * cache and asks the server for each contact's status. The add, remove, rename, move and copy
 * methods change the store entry first and update the model only if the store calls did not throw.
 * A folder with a blank display name is shown under the name held in _dummyFolderName, and that
 * name is mapped back to the real folder on removals and moves.
 */
package com.meltatra.im.client.manager;

import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationGroup;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.PersonalContact;
import com.sun.im.service.PersonalGateway;
import com.sun.im.service.PersonalGroup;
import com.sun.im.service.PersonalStoreEntry;
import com.sun.im.service.PersonalStoreFolder;
import com.sun.im.service.util.StringUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class BuddyListManager extends Manager {

    /**
     * Supplies localized strings, including the "My_Contacts" default name used for blank-named
     * folders.
     */
    static SafeResourceBundle buddyListManagerBundle =
            new SafeResourceBundle(
                    "com.meltatra.im.client.manager.manager");

    /**
     * Maps each group display name to its BuddyListGroup and is the model's set of groups.
     * reload(true) and clear empty it. Every method that adds, renames or removes a group updates
     * this table and _sortedBuddyListGroups together so that the two hold the same names.
     */
    private static Hashtable _htRoot = new Hashtable();

    /**
     * Holds the group names in the order returned by StringUtility.sort. Each add and rename
     * replaces the field with the sorted result, so getBuddyListGroups and indexOfGroup see sorted
     * order and not insertion order.
     */
    private static Vector _sortedBuddyListGroups = new Vector();

    /**
     * Holds the PersonalGateway entries read by loadGateways. It is null until the first load and
     * again after clear or reload(true), and in that state getGateways returns null.
     */
    private static ArrayList _gateways = null;

    /** Indicator for custom group. */
    public static final String    ID_CUST_GROUP = "custom.";

    /** Indicator for custom user. */
    public static final String    ID_CUST_USER  = "custusr.";

    /** Indicator for number of custom users.
     * Used in properties and does not
     * have to be localized. */
    public static final String    ID_CUST_USER_COUNT  = "cust.usr.num.";

    /** Indicator for expansion of custom buddy list group. */
    public static final String    ID_CUST_GRP_EXPANDED = "cust.grp.expand.";

    /**
     * Resolved once, when the class loads, from the localized bundle.
     */
    public static final String ID_MY_CONTACTS = buddyListManagerBundle.getString("My_Contacts");

    /**
     * Name under which a store folder with an empty display name is shown. It starts as the
     * localized default, is replaced by the orphans-folder property in init and by
     * renameBuddyListGroup, and is reset to the default when that group is removed.
     */
    private static String _dummyFolderName = ID_MY_CONTACTS;

    /**
     * Folder whose contacts only seed the primary user cache and never become groups or members in
     * the model.
     */
    public static final String SERVER_GROUP_MEMBERS = "Server Group Members";

    /**
     * init.
     */
    public static final void init() {
        // The orphans-folder name is read before the load so that blank folders are mapped to it
        // during loadBuddyListNow. The load runs synchronously. A CollaborationException from it
        // is logged and also skips loadGateways.
        try {
            Properties p = CurrentUserManager.getCurrentUserProperties();
            String df = iIMPropsUtil.getOrphansFolder(p);
            if (df != null) {
                _dummyFolderName = df;
            }
            loadBuddyListNow();
            loadGateways();
            
        } catch (CollaborationException e) {
            Out("Exception: " + e);
        }
    }

    /**
     * With true, the groups and gateways are dropped first, so the load re-adds every folder from
     * scratch. With false, existing groups stay, because addBuddyListGroup0 ignores names it
     * already has, and the load only adds to them. In both cases the load is queued on the worker,
     * so this returns before the model is filled.
     */
    public static final void reload(boolean reloadDatabase) {
        if (reloadDatabase) {
            _htRoot.clear();
            _sortedBuddyListGroups.clear();
            _gateways = null;
        }
        loadBuddyList();
    }

    /**
     * Empties the model without reloading. _dummyFolderName is kept as it is.
     */
    public static final void clear() {
        _htRoot.clear();
        _sortedBuddyListGroups.clear();
        _gateways = null;
    }

    /**
     * This class is responsible for pulling the buddy list from the server
     * and placing it in memory cache.
     */
    final static class LoadBuddyListThread implements Runnable {

        /**
         * Obtains the buddy list associated with user id.
         */
        public void run() {

            // Runs on the worker queue. A CollaborationException from the load is logged and not
            // rethrown, so the worker thread carries on.
            Out(
                "BuddyListManager.LoadBuddyListThread.run():" +
                " Thread starting");

            try {
                loadBuddyListNow();
            } catch (CollaborationException e) {
                Out("Exception: " + e);
            }
            Out(
                "BuddyListManager.LoadBuddyListThread.run():" +
                " Thread terminating");
        }
    }

    /**
     * Does nothing when presence access is disabled. Otherwise the load happens later, on the
     * worker.
     */
    public static final void loadBuddyList() {

        if (ALLOW_PRESENCE_ACCESS) {
            worker.addRunnable(new LoadBuddyListThread());
        }
    }

    /*
     *  Loads the buddy list from the personal store into memory.
     */
    public static final void loadBuddyListNow() throws CollaborationException {
        // Presence access off leaves the model, the cache and the statuses untouched.
        if (! ALLOW_PRESENCE_ACCESS) {
            Out("BuddyListManager.loadBuddyListNow(): no presence access");
            return;
        }
        Out("BuddyListManager.loadBuddyListNow(): Starting");

        // get property - check if group is expanded
        Properties p = (Properties) userSettings.clone();

        // Collects the "im" address of every contact in shown folders, watchers included, for the
        // single status request made at the end.
        Vector users = new Vector();

        p.keys();
        // Becomes true once any contact or group entry is found outside the server-group folder.
        // If it stays false, a default group holding the current user is created.
        boolean hasContacts = false;

        // clear the primary cache
        UserCache.clearPrimaryCache();

        // Each address-book folder becomes a group, except the server-group folder, which only
        // feeds the cache.
        Collection folders = _personalStoreSession.getFolders("abook");

        for (Iterator i = folders.iterator(); i.hasNext();) {
            PersonalStoreFolder f = (PersonalStoreFolder)i.next();
            PersonalStoreFolder newFolder = null;
            String folder =  f.getDisplayName();
            // These contacts get presence tracking through the cache only, so no group is created
            // for this folder.
            if (folder.equals(SERVER_GROUP_MEMBERS)) {
                Collection c = f.getEntries();
                Iterator j = c.iterator();
                // Server group members are only put into the cache.
                while (j.hasNext()) {
                    PersonalStoreEntry pse = (PersonalStoreEntry)j.next();
                    if ("contact".equals(pse.getType())) {
                        PersonalContact pc = (PersonalContact)pse;
                        // Add to primary cache only. Server side will take
                        // care of the extended cache
                        UserCache.addToPrimaryCache(pc.getPrincipal());
                    }
                }
                continue;
            }
            // A blank folder name is replaced by _dummyFolderName, both for the group key and for
            // the member additions below.
            if (folder.equals("")) {
                Out("folder name is blank");
                addBuddyListGroup0(_dummyFolderName);
                folder = _dummyFolderName;
            } else {
                addBuddyListGroup0(folder);
            }

            Out(" - " + folder);

            Collection entries = f.getEntries();
            for (Iterator j = entries.iterator(); j.hasNext();) {
                PersonalStoreEntry pse = (PersonalStoreEntry)j.next();

                // While loading the contacts, also add the principal to
                // primary cache, for user presence status.
                // But, if the entry is a watcher, then do not add it to
                // the buddy list.
                if ("contact".equals(pse.getType())) {
                    PersonalContact c = (PersonalContact)pse;
                    // add to the primary cache also
                    UserCache.addToPrimaryCache(c.getPrincipal());
                    // The "im" address is the member id used in the model and in the status
                    // request.
                    String id = c.getAddress("im");
                    // Do not add watchers to buddylist

                    if (!isWatcher(c)) {
                        // A watcher (inbound status 0, outbound 1) is still cached and
                        // status-queried but is not added to the group.
                        addBuddyListGroupMember0(folder, id);
                        Out("     - " + c.getDisplayName() + " <" + id + ">");
                    }

                    users.addElement(id);
                    hasContacts = true;
                } else if ("group".equals(pse.getType())) {
                    PersonalGroup c = (PersonalGroup)pse;
                    // add to the cache also
                    CollaborationGroup cg = c.getGroup();
                    UserCache.addToPrimaryCache(cg);
                    // The CollaborationGroup is passed on, and addBuddyListGroupMember0 wraps it
                    // as a ServerGroup keyed by its UID.
                    addBuddyListGroupMember0(folder, cg);
                    hasContacts = true;
                    Out("     - " + c.getDisplayName() + " <"
                        + c.getEntryId() + ">");
                } else {
                    Out("     - " + pse.getDisplayName()
                        + " <" + pse.getEntryId()
                        + "> - Not added to buddy list");
                }

                // Builds the property key from the folder name with spaces turned into
                // underscores. For example, folder "Work Friends" reads
                // "cust.grp.expand.Work_Friends".
                String grpKey = folder.replace(' ','_');

                // Each member addition expands the group, so this step, run after every entry,
                // reapplies the saved state. It defaults to "true" when no state was saved. A
                // folder with no entries never reaches this step and keeps the state it was
                // created with.
                setBuddyListGroupExpansion(folder,
                        StringUtility.getBoolean(
                            p.getProperty(
                                ID_CUST_GRP_EXPANDED + grpKey, "true")));

                // The key is removed from the live userSettings, but the value is read from the
                // clone p, so later entries of the same folder still see the saved state.
                // saveBuddyListGroups writes the key back.
                userSettings.remove(ID_CUST_GRP_EXPANDED + grpKey);
            }
        }

        // The default member is added through addBuddyListGroupMember, which also writes a store
        // entry and may subscribe, unlike the model-only calls used above.
        if (!hasContacts) {
            // add the current user as a default member
            Out("Buddy list is empty. Creating a new list.");
            addBuddyListGroup0(_dummyFolderName);
            addBuddyListGroupMember(_dummyFolderName,
                    CurrentUserManager.getCurrentUserID());
        }

        // With exactly one group, that group, which is the only name in the sorted vector, is
        // expanded whatever its saved state.
        if (_htRoot.size() == 1) {
            // set the first group expanded if only one (1) group exists
            setBuddyListGroupExpansion(
                (String)_sortedBuddyListGroups.get(0), true);
        }
        // the contacts' status as the server has it now (offline, pending)
        UserStatusManager.getUsersStatusFromServer(
            (String[])users.toArray(new String[users.size()]), true, null);
        Out("BuddyListManager.loadBuddyListNow(): Terminating");
    }

    /*
     *  Check whether the entry is a watcher: no inbound subscription
     *  but an outbound one.
     */
    private static boolean isWatcher(PersonalContact pc) {
        // True only for inbound status 0 together with outbound status 1. For example, statuses 0
        // and 1 give true, while 1 and 1 or 0 and 0 give false.
        return (pc.getInboundSubscriptionStatus() == 0 &&
            pc.getOutboundSubscriptionStatus() == 1);
    }


    /**
     * Save Buddy lists groups.
     *
     * @param p the properties representing current user properties.
     */
    public static final void saveBuddyListGroups(Properties p) {
        // Writes each group's expansion state into p as a boolean string under the underscore key
        // that loadBuddyListNow reads. Any exception is printed, and groups not yet written are
        // skipped.
        try {
            new LinkedList(_personalStoreSession.getFolders("abook"));
            // save the expansion state of each group
            for (Enumeration groupNames = _htRoot.keys();
            groupNames.hasMoreElements(); ) {
                String groupName = (String)groupNames.nextElement();
                String tmp = groupName.replace(' ', '_');
                BuddyListGroup cg =
                        (BuddyListGroup)_htRoot.get(groupName);
                p.put(ID_CUST_GRP_EXPANDED + tmp,
                        StringUtility.getBooleanString(
                                       cg.isExpanded()));
                cg.getMembers();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a new array each call, so callers can change it without touching the model.
     */
    public static final String[] getBuddyListGroups() {
        String[] sortedBuddyListGroups =
                new String[_sortedBuddyListGroups.size()];
        _sortedBuddyListGroups.copyInto(sortedBuddyListGroups);
        return sortedBuddyListGroups;
    }

    /**
     * Returns -1 for a name that is not in the model, which is the Vector.indexOf result.
     */
    public static final int indexOfGroup(String buddyListGroupName) {
        return (_sortedBuddyListGroups.indexOf(buddyListGroupName));
    }

    public static final boolean setBuddyListGroupCollapsed(String id) {
        return (setBuddyListGroupExpansion(id, false));
    }

    public static final boolean setBuddyListGroupExpanded(String id) {
        return (setBuddyListGroupExpansion(id, true));
    }

    /**
     * Returns true only when the group exists and its state actually changes. An unknown id or an
     * unchanged state returns false and logs nothing.
     */
    public static final boolean setBuddyListGroupExpansion(
                                                    String id, boolean expand) {
        BuddyListGroup cg = (BuddyListGroup)_htRoot.get(id);
         if (cg != null && cg.isExpanded() != expand) {
            Out(
                "BuddyListManager.setBuddyListGroupExpansion():"
                + " id: "
                + id
                + "+ setting expansion to: "
                + expand);

            cg.setExpanded(expand);

            return (true);
        }
        return (false);
    }

    /**
     * An unknown id is ignored.
     */
    public static final void toggleBuddyListGroupExpansion(String id) {
        BuddyListGroup cg = (BuddyListGroup)_htRoot.get(id);
        if (cg != null) {
            cg.toggleExpansion();
        }
    }

    /**
     * An unknown group reports false, the same as a collapsed one.
     */
    public static final boolean isGroupExpanded(String id) {
        BuddyListGroup cg = (BuddyListGroup)_htRoot.get(id);
        if (cg != null) {
            return cg.isExpanded();
        }
        return false;
    }

    /**
     * Server-group ids are recognised only by the "g:" prefix. For example, "g:team" gives true
     * and "alice" gives false.
     */
    public static final boolean isServerGroup(String grp) {
        if (grp == null) {
            return false;
        }
        return grp.startsWith("g:");
    }

    /**
     * Returns null for an unknown group. Otherwise the members are sorted by status and converted
     * to an array, which is also null when no member survives the sort or when a null member makes
     * the sort return null.
     */
    public static final CollaborationPrincipal[] getBuddyListGroupElements(
                String g) {
        BuddyListGroup cg = (BuddyListGroup)_htRoot.get(g);
        if (cg == null) {
            return null;
        }
        Out("group = " + g + "Member size is " + cg.getMemberCount());
        return toPrincipalArray(sortByElementsStatus(cg.getMembers()));
    }

    /**
     * Builds the union of the members of all groups, walking the groups in Hashtable key order
     * rather than sorted order. Duplicates are dropped through Vector.contains, so equality is the
     * principal's equals.
     */
    public static final CollaborationPrincipal[] getAllElements() {



        Enumeration buddyListGroups = _htRoot.keys();

        Vector allElements = new Vector();

        while (buddyListGroups.hasMoreElements()) {

            String key = (String)buddyListGroups.nextElement();
            CollaborationPrincipal[] elements =
                    getBuddyListGroupElements(key);
            if (elements != null && elements.length > 0) {
                for (int i = 0; i < elements.length; i++) {
                    if (!allElements.contains(elements[i])) {
                        allElements.add(elements[i]);
                    }
                }
            }
        }

        // Returns null, never an empty array, when no group has any member.
        if (allElements.size() == 0) {
             return null;
        }

        CollaborationPrincipal[] tmpArray =
            new CollaborationPrincipal[allElements.size()];

        allElements.copyInto(tmpArray);

        return tmpArray;
    }

    /**
     * Returns null when getAllElements has nothing. Otherwise it returns one UID for each distinct
     * principal, in the same order.
     */
    public static final String[] getAllElementsIDs() {
        CollaborationPrincipal[] allElements = getAllElements();
        if (allElements == null || allElements.length == 0) {
            return null;
        }

        String[] allElementsIds = new String[allElements.length];

        for (int i = 0; i < allElements.length; i++) {
            // Add UID to list of all elements
            allElementsIds[i] = allElements[i].getUID();
        }

        return allElementsIds;
    }

    /**
     * Flattens the model into a single array in which each group name is followed by the UIDs of
     * its sorted members. For example, group "A" holding u1 and u2 yields ["A", "u1", "u2"].
     * Members that sit in two groups appear twice.
     */
    public static final String[] getAllGroupsAndUserIDs() {

        Out("Debug: in getAllGroupsAndUserIDs()");

        // The first part will be adding each buddy list group
        // The second part will be adding each user under that buddy list group

        Enumeration buddyListGroups = _htRoot.keys();

        Vector allElements = new Vector();

        while (buddyListGroups.hasMoreElements()) {

            String key = (String)buddyListGroups.nextElement();

            allElements.add(key);

            Out("Debug: Added group: " + key);

            CollaborationPrincipal[] elements =
                    getBuddyListGroupElements(key);
            if (elements != null && elements.length > 0) {
                for (int i = 0; i < elements.length; i++) {
                    allElements.add(elements[i].getUID());
                    Out("Debug: Added user: " + elements[i].getUID());
                }
            }
        }

        // With no groups the vector is empty, so null is returned.
        if (allElements == null || allElements.size() == 0) {
            return null;
        }

        Out("Debug: size is: " + allElements.size());

        String[] allElementsIds = new String[allElements.size()];

        for (int i = 0; i < allElements.size(); i++) {
            // Add UID to list of all elements
            allElementsIds[i] = (String)allElements.elementAt(i);
        }


        return allElementsIds;
    }

    /**
     * Both overloads return false for an unknown group and otherwise defer to
     * BuddyListGroup.isMember, one with a principal and one with a UID.
     */
    public static final boolean isElementInGroup(
                                    CollaborationPrincipal element,
                                    String group) {
        BuddyListGroup cg = (BuddyListGroup)_htRoot.get(group);
        if (cg == null) {
            return false;
        }
        return cg.isMember(element);
    }

    public static final boolean isElementInGroup(String uid, String group) {
      BuddyListGroup cg = (BuddyListGroup)_htRoot.get(group);
        if (cg == null) {
            return false;
        }
        return cg.isMember(uid);
    }
    /**
     * Returns false for any arguments.
     */
    public static final boolean isLdapGroupInGroup(String
                                              u, String g, String s) {
        return (false);
    }

    public static final int getGroupMemberCount(String grp) {
        BuddyListGroup cg = (BuddyListGroup)_htRoot.get(grp);
        return (cg.getMemberCount());
    }

    /**
     * Clear a buddy list group.
     *
     * @param g the name of the buddy list group to clear.
     */
    public static final void clearBuddyListGroupUsers(String g) {
        // An unknown group is ignored. Only the in-memory members are cleared, and the store is
        // not touched.
        BuddyListGroup cg = (BuddyListGroup)_htRoot.get(g);

        if (cg == null) {
            return;
        }
        cg.clear();
    }

    /*
     * Add a buddy list group to data model
     */
    public static final void addBuddyListGroup0(String name) {
        // Changes the model only, with no store access. A null name is ignored, and so is a name
        // already present, which keeps the sorted vector free of duplicates.
        if (name == null) {
            return;
        }
        if (_htRoot.get(name) != null) {
            return;
        }
        _htRoot.put(name, new BuddyListGroup());
        _sortedBuddyListGroups.add(name);
        // The field is replaced by the vector that StringUtility.sort returns, so later readers
        // see the sorted result.
        _sortedBuddyListGroups =
            StringUtility.sort(_sortedBuddyListGroups);
    }

    /**
     * Creates the group on the server and adds it to the data model.
     * Nothing is done if the folder already exists on the server.
     */
    public static final void addBuddyListGroup(String name) {
        // Unlike addBuddyListGroup0, this also writes to the store. It returns without touching
        // the model when the name is null, is already modelled, already exists as a store folder,
        // or when a store call throws.
        if (name == null) {
            return;
        }
        if (_htRoot.get(name) != null) {
            return;
        }
        try {
            // Check if the folder exists
            PersonalStoreFolder psf = (PersonalStoreFolder)
                _personalStoreSession.getEntry("abook", name);
            // If not create it
            if (psf != null) {
                // An existing store folder leaves the model without the group, so callers that
                // look the group up afterwards get null.
                return;
            }
            psf = (PersonalStoreFolder)
                _personalStoreSession.createEntry("abook", name);
            // The new folder is saved before the model is changed, so a failed save leaves both
            // unchanged.
            psf.save();
        } catch (CollaborationException e) {
            return;
        }
        _htRoot.put(name, new BuddyListGroup());
        _sortedBuddyListGroups.add(name);
        _sortedBuddyListGroups =
            StringUtility.sort(_sortedBuddyListGroups);
    }

    /**
     * Changes the model only. A missing group is created through addBuddyListGroup, which writes a
     * store folder. If that returns early, the lookup below finds nothing, and the member is
     * dropped with a log line.
     */
    static void addBuddyListGroupMember0(String groupName, Object o) {
        if (groupName == null || o == null) {
            return;
        }
        if (! _htRoot.containsKey(groupName)) {
            Out("BuddyListGroup _htRoot.containsKey(groupName) "  + groupName);
            addBuddyListGroup(groupName);
        }
        BuddyListGroup cg = (BuddyListGroup)_htRoot.get(groupName);
        if (cg == null) {
            Out("BuddyListGroup " + groupName + " not found");
            return;
        }
        String uid = null;
        // A String is classified by its "g:" prefix and a principal by being a CollaborationGroup.
        // The ServerGroup or ServerUser wrapper is keyed by the UID. Any other object type adds no
        // member, but the group is still expanded.
        if (o instanceof String) {

            uid = (String)o;

            if (isServerGroup(uid)) {
                cg.addMember(new ServerGroup(uid));
            } else {
                cg.addMember(new ServerUser(uid));
            }

        } else if (o instanceof CollaborationPrincipal) {

            uid = ((CollaborationPrincipal)o).getUID();

            if (o instanceof CollaborationGroup) {
                cg.addMember(new ServerGroup(uid));
            } else {
                cg.addMember(new ServerUser(uid));
            }
        }
        // Every addition expands the group. loadBuddyListNow reapplies the saved state afterwards.
        cg.setExpanded(true);
    }

    /*
     * Add a principal to a buddy list group and subscribe to it.
     */
    public static final void addBuddyListGroupMember(String groupName,
                                                    Object o) {
        // Defaults to subscribing to the contact's presence.
        addBuddyListGroupMember(groupName, o, true);
    }

    /**
     * Writes the store entry first and the model second. A CollaborationException in the store
     * step returns before the model is touched, and an object that is neither a String nor a
     * principal skips the store step entirely.
     */
    public static final void addBuddyListGroupMember(String groupName,
                                                    Object o,
                                                    boolean subscribe) {
        if (groupName == null || o == null) {
            return;
        }

        String uid = null;
        boolean group = false;

        if (o instanceof String) {

            uid = (String)o;

            if (isServerGroup(uid)) {
                group = true;
            }

        } else if (o instanceof CollaborationPrincipal) {

            uid = ((CollaborationPrincipal)o).getUID();

            if (o instanceof CollaborationGroup) {
                group = true;
            }
        }

        PersonalStoreEntry pse = null;
        if (uid != null) {
            try {
                // The folder is looked up by display name and created when it is missing.
                PersonalStoreFolder psf = (PersonalStoreFolder)
                    _personalStoreSession.getEntry("abook", groupName);
                if (psf == null) {
                    psf = (PersonalStoreFolder)
                        _personalStoreSession.createEntry("abook", groupName);
                }

                // The entry type follows the group flag, so a group UID is looked up among "group"
                // entries and a user UID among "contact" entries.
                pse = _personalStoreSession.getEntry(
                                    group?"group":"contact", uid);
                if (pse == null) {
                    // A new entry takes its principal and display name from UserCache for this
                    // uid.
                    pse = _personalStoreSession.createEntry(
                              UserCache.getPrincipal(uid),
                              group?"group":"contact",
                              UserCache.getPrincipal(uid).getDisplayName());
                } else {
                    // An existing entry whose only folder has a blank name is also added to the
                    // dummy-named folder, through getFolderToCopy.
                    PersonalStoreFolder temp = getFolderToCopy(pse);
                    if (temp != null) {
                        pse.addToFolder(temp);
                    }
                }

                pse.addToFolder(psf);


                // One save persists both folder links.
                pse.save();

            } catch (CollaborationException e) {
                return;
            }

            // A subscription is sent only for contacts whose inbound status is 0. Any exception
            // here is ignored and does not undo the store changes.
            try {
                if (subscribe &&
                    !group) {
                    pse = _personalStoreSession.getEntry("contact", uid);
                 if (((PersonalContact)pse).getInboundSubscriptionStatus() ==
                        0) {
                        _presenceSession.subscribe(
                                    pse.getEntryId());
                    }
                }
            } catch (Exception e) {
                // Ignore the exception. If exception occurs, the subscription
                // should be sent at the time of next login
            }
         }
        // A store error returns above, leaving the model untouched.
        if (! _htRoot.containsKey(groupName)) {
            Out("BuddyListGroup _htRoot.containsKey(groupName) "  + groupName);
            addBuddyListGroup(groupName);
        }
        BuddyListGroup cg = (BuddyListGroup)_htRoot.get(groupName);
        if (cg == null) {
            return;
        }
        // The model is updated through addBuddyListGroupMember0, which repeats the missing-group
        // check.
        addBuddyListGroupMember0(groupName, o);
    }

    public static final void addBuddyListGroupMembers(
                                String buddyListGroupID,
                                Object[] members) {
        // Each member goes through the subscribing add, with its own store round trip. A
        // CollaborationException for one member ends only that member's addition.
        for (int n = 0; n < members.length; n++) {
            addBuddyListGroupMember(buddyListGroupID, members[n]);
        }
    }



    /**
     * Removes a group from the store and the model. When the group is the dummy-named one, the
     * blank-named folder shown under that name is processed first by a nested call, so its members
     * are removed too.
     */
    public static final void removeBuddyListGroup(String grp) {

        Out("BuddyListManager.removeBuddyListGroup(): " + grp);

        if (grp == null) {
            return;
        }
        if (grp.equals(_dummyFolderName)) {
            removeBuddyListGroup("");
        }
        try {
            // Check if the folder exists
            PersonalStoreFolder psf = (PersonalStoreFolder)
                _personalStoreSession.getEntry("abook", grp);
            // A folder missing from the store returns without changing the model.
            if (psf == null) {
                return;
            }
            Collection c = psf.getEntries();
            Iterator it = c.iterator();
            while (it.hasNext()) {
                PersonalStoreEntry pse = (PersonalStoreEntry)it.next();
                // A watcher in several folders is only unlinked from this one. A watcher in a
                // single folder is moved to the blank folder, so the contact stays in the store.
                // The continue skips the member removal below for both cases.
                if (pse instanceof PersonalContact
                    && isWatcher((PersonalContact)pse)) {

                    if (pse.getFolders().size() > 1) {
                        pse.removeFromFolder(psf);
                        pse.save();
                    } else {
                        addBuddyListGroup("");
                        moveBuddyListElement(((PersonalContact)pse).
                                getPrincipal(),
                                grp, "");
                    }
                    continue;
                }  else if (pse instanceof PersonalContact
                        && !CurrentUserManager.isCurrentUserID(
                        pse.getEntryId())
                    && pse.getFolders().size() == 1
                    && ((PersonalContact)pse).getOutboundSubscriptionStatus()
                            == 1) {

                    // User member of a single group has an explicit outbound
                    // subscription to the buddy. Add him to temp folder.
                    addBuddyListGroup("");
                    // A non-current-user contact in only this folder with outbound status 1 is
                    // moved to the blank folder, and then the removal below still runs for this
                    // group.
                    moveBuddyListElement(((PersonalContact)pse).getPrincipal(),
                           grp, "");

                }
                // The entry id serves as the member id, so removeBuddyListGroupMember applies its
                // subscription rules to each remaining entry.
                removeBuddyListGroupMember(
                                          pse.getEntryId(), grp);
            }
            // The blank-named folder itself is never deleted from the store, only emptied.
            if (!"".equals(grp)) {
                psf.remove();
            }
            // Removing the dummy-named group clears the orphans-folder property and restores the
            // localized default name.
            if (grp.equals(_dummyFolderName)) {
                iIMPropsUtil.setOrphansFolder(
                        CurrentUserManager.getCurrentUserProperties(), null);
                _dummyFolderName = buddyListManagerBundle.getString("My_Contacts");
            }
        } catch (CollaborationException e) {
            return;
        }

        // Reached only when no store call threw. Both model structures drop the name.
        _sortedBuddyListGroups.remove(grp);
        BuddyListGroup cg = (BuddyListGroup)_htRoot.remove(grp);
        cg = null;
    }

    public static final void removeBuddyListGroupMembers(
                                String[] ids,
                                String g) {
        // A null array is ignored. Each id is removed separately with the same per-member rules.
        if (ids == null) {
            return;
        }
        for (int n = 0; n < ids.length; n++) {
            removeBuddyListGroupMember(ids[n], g);
        }
    }

    /**
     * For a contact in several folders, only this folder's link is removed. For a single-folder
     * contact other than the current user, both statuses nonzero means unsubscribe only, and
     * otherwise the entry is removed. For example, inbound 1 and outbound 1 unsubscribes, while
     * inbound 0 and outbound 1 removes the entry.
     */
    public static final void removeBuddyListGroupMember(
                                String id, String g) {
        if (id == null || g == null) {
            return;
        }

        // delete contact
        try {
            // Check if the folder exists
            PersonalStoreFolder psf = (PersonalStoreFolder)
                _personalStoreSession.getEntry("abook", g);
            // The dummy group name is not a store folder name, so this resolves the folder that
            // holds the entry: the dummy-named one if it contains the id, otherwise the blank one.
            if (g.equals(_dummyFolderName)) {
                // Resolve the dummy folder name to the folder
                // that actually holds the entry.
                psf = getResolvedDummyFolder(id);
            }

            // Without a folder the store is left alone, but the model removal below still runs.
            if (psf != null) {
                PersonalStoreEntry pse =
                    _personalStoreSession.getEntry("contact", id);
                if (pse == null) {
                    // null may mean it is a group
                    pse = _personalStoreSession.getEntry("group", id);
                 } else if (pse.getFolders().size() > 1) {
                        pse.removeFromFolder(psf);
                        pse.save();
                } else if (!CurrentUserManager.isCurrentUserID(id)) {
                        PersonalContact pc = (PersonalContact)pse;
                        int inss = pc.getInboundSubscriptionStatus();
                        int outss = pc.getOutboundSubscriptionStatus();
                    Out("BuddyListManager remove buddy " +
                            pc.getEntryId() +
                            " outss=" + outss + " inss=" + inss);
                    // Subscribed both ways: only unsubscribe. pse is nulled, so the store edit
                    // below is skipped; the contact, now a watcher, still leaves the group.
                    if (inss != 0 && outss != 0) {
                            // Subscribed in both directions: unsubscribe only
                            Out("BuddyListManager calling unsubscribe on " +
                                    pc.getEntryId());
                            pse = null;
                            _presenceSession.unsubscribe(id);
                            } else {
                            // Otherwise remove the entry from the
                            // persistent store
                            Out("BuddyListManager calling remove on " +
                                    pc.getEntryId());
                            // After remove, pse stays non-null, so the unlink and save below also
                            // run on the removed entry.
                            pse.remove();
                            }
                    }
                // Also reached when the id matches no contact and no group.
                if (pse != null) {
                    // A current-user contact held in only this folder reaches this step directly
                    // and is only unlinked.
                    pse.removeFromFolder(psf);
                    pse.save();
                }
            }
        } catch (CollaborationException e) {
            return;
        }

        // Runs whenever no store call threw, even if no folder or entry was found.
        BuddyListGroup cg = (BuddyListGroup)_htRoot.get(g);

        if (cg != null) {
            Out("BuddyListManager.removeBuddyListGroupMember():" +
                " removing element: " +
                id + " from group: " + g);

            cg.removeMember(id);
        }
    }

    /**
     * Removed the contact for the passed id from the list of contacts of the
     * user if there is no more an inbound subscription to the person.
     *
     * @param id Id of the person who could be removed from the list of
     * contacts.
     */
    public static final void removeWatcher(String id) {
        // Acts on the store and presence session only, never on the model. A null id or an unknown
        // contact does nothing.
        if (id == null) {
            return;
        }
        // Get contact information.
        try {
            PersonalStoreEntry pse =
                        _personalStoreSession.getEntry("contact", id);
            if (pse == null) {
                return;
            }
            PersonalContact pc = (PersonalContact)pse;
            // The inbound status decides the action: 0 removes and saves the entry, and any other
            // value cancels through the presence session.
            int outss = pc.getInboundSubscriptionStatus();
            if (outss == 0) {
                                 Out("BuddyListManager calling remoive on " +
                                pc.getEntryId());
                                    pse.remove();
                                    pse.save();
                            } else {
                        Out("BuddyListManager calling cancel on " +
                            pc.getEntryId());
                        _presenceSession.cancel(id);
                            }
        } catch (CollaborationException e) {
            return;
        }
    }

    /**
     * Only String arguments can name a group. Any other object gives false.
     */
    public static final boolean isBuddyListGroup(Object o) {
        if (o == null || ! (o instanceof String)) {
            return (false);
        }
        return(_htRoot.containsKey((String)o));
    }

    /**
     * Renames the store folder when it exists. The model is renamed even when the folder is
     * missing, because only a CollaborationException returns early.
     */
    public static final void renameBuddyListGroup(String g, String to) {

        Out("BuddyListManager.renameBuddyListGroup(): " + g + " to " + to);

        if (g == null || to == null) {
            return;
        }

        try {
            // Check if the folder exists
            PersonalStoreFolder psf = (PersonalStoreFolder)
                _personalStoreSession.getEntry("abook", g);
            if (psf != null) {
                psf.rename(to);
                psf.save();
            }
        } catch (CollaborationException e) {
            return;
        }

        // Renaming the dummy-named group stores the new name as the orphans-folder property, so
        // init maps blank folders to it on the next start.
        if (g.equals(_dummyFolderName)) {
            iIMPropsUtil.setOrphansFolder(
                    CurrentUserManager.getCurrentUserProperties(), to);
            _dummyFolderName = to;
        }

        BuddyListGroup cg = (BuddyListGroup)_htRoot.remove(g);
        if (cg != null) {

            Out("BuddyListManager.renameBuddyListGroup():" +
                " adding " + to);

            // The same BuddyListGroup object moves to the new key, so its members and expansion
            // state are kept.
            _htRoot.put(to, cg);

            _sortedBuddyListGroups.remove(g);
            _sortedBuddyListGroups.addElement(to);
            _sortedBuddyListGroups =
                StringUtility.sort(_sortedBuddyListGroups);

        }
    }

    /**
     * Changes the store entry and the cached principal whose name the tree shows.
     */
    public static final void renameBuddyListElement(CollaborationPrincipal p,
                String name) {

        // Updates the store entry's display name, then re-adds the contact's principal to the
        // primary cache so that the cache holds the principal from the updated entry. Groups are
        // renamed in the store only.
        Out("BuddyListManager.renameBuddyListElement(): principal "
                + p + " name " + name);

        // A null principal or null name does nothing. A missing entry is silently skipped.
        if (p == null || name == null) {
            return;
        }

        try {
            String type = (p instanceof CollaborationGroup) ? "group":"contact";
            // Check if the entry exists
            PersonalStoreEntry pse = _personalStoreSession.getEntry(type, p.getUID());
            if (pse != null) {
                pse.setDisplayName(name);
                pse.save();
                if (pse instanceof PersonalContact) {
                    UserCache.addToPrimaryCache(((PersonalContact)pse).getPrincipal());
                }
            }
        } catch (CollaborationException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Scans every store entry of the principal's kind for an exact, case-sensitive display-name
     * match. A store error reports false.
     */
    public static boolean checkDisplayNameExists(CollaborationPrincipal p,
            String name) {
        String type = (p instanceof CollaborationGroup) ? "group":"contact";
        try {
            Collection c = _personalStoreSession.getEntries(type);
            for (Iterator itr = c.iterator(); itr.hasNext();) {
                PersonalStoreEntry pse = (PersonalStoreEntry)itr.next();
                String displayName = pse.getDisplayName();

                if (name.equals(displayName)) {
                    return true;
                }
            }
        } catch (CollaborationException e) {
            return false;
        }
        return false;
    }

    public static final String getDummyFolderName() {
        return (_dummyFolderName);
    }

    /**
     * Moves an entry between folders in the store, then in the model. If the entry or either
     * folder cannot be found, nothing changes.
     */
    public static final void moveBuddyListElement(CollaborationPrincipal p,
                                                String fromGroup,
                                                String toGroup) {

        if (p == null || fromGroup == null || toGroup == null) {
            return;
        }

        try {
            String type = (p instanceof CollaborationGroup) ? "group":"contact";
            // Move the entry

            PersonalStoreEntry pse = _personalStoreSession.getEntry(type, p.getUID());

            // Folder to remove the item from
             PersonalStoreFolder from = (PersonalStoreFolder)
                    _personalStoreSession.getEntry("abook", fromGroup);

                    // Folder to add the item to
            PersonalStoreFolder to = (PersonalStoreFolder)
                                _personalStoreSession.getEntry("abook", toGroup);
            // The dummy group name is resolved to the folder actually holding this UID, either the
            // dummy-named folder or the blank one.
            if (fromGroup.equals(_dummyFolderName)) {
                from = getResolvedDummyFolder(p.getUID());
            }

            // Only the dummy-named target is created on demand. Any other missing target stops the
            // move.
            if (to == null && toGroup.equals(_dummyFolderName)) {
                to = (PersonalStoreFolder)
                    _personalStoreSession.createEntry("abook", _dummyFolderName);
            }

            if (pse != null &&
                from != null &&
                to != null) {
                pse.removeFromFolder(from);
                pse.addToFolder(to);
                pse.save();
                // and in the in-memory groups the tree is built from
                BuddyListGroup cg = (BuddyListGroup)_htRoot.get(fromGroup);
                if (cg != null) {
                    cg.removeMember(p.getUID());
                }
                // Adding through addBuddyListGroupMember0 also creates the target group in the
                // model when it is missing, and expands it.
                addBuddyListGroupMember0(toGroup, p);
            }
        } catch (CollaborationException e) {
            e.printStackTrace();
            return;
        }
    }


    /**
     * Returns the dummy-named folder when it exists and contains the id, and otherwise the
     * blank-named folder. A CollaborationException leaves whichever folder, or null, was found so
     * far.
     */
    private static PersonalStoreFolder getResolvedDummyFolder(String id) {

        PersonalStoreFolder from = null;
        try {
            from = (PersonalStoreFolder)

                    _personalStoreSession.getEntry("abook",
                    _dummyFolderName);
            if (from == null) {
                from = (PersonalStoreFolder)
                _personalStoreSession.getEntry("abook",
                         "");
            } else {
                // Check if this dummy folder has the entry
                if (! from.hasEntry(id)) {
                        from = (PersonalStoreFolder)
                             _personalStoreSession.getEntry("abook",
                             "");
                }
            }
        } catch (CollaborationException e) {
        }

        return from;
    }

    /**
     * Returns the dummy-named folder, creating it if needed, only when the entry sits in exactly
     * one folder and that folder's display name is empty. Otherwise, or on a store error, it
     * returns null.
     */
    private static PersonalStoreFolder getFolderToCopy(PersonalStoreEntry pse) {
        PersonalStoreFolder psf = null;
        try {
            Collection c = pse.getFolders();
            if (c.size() == 1) {
                Iterator itr = c.iterator();
                 PersonalStoreFolder temp = (PersonalStoreFolder)itr.next();
                if ("".equals(temp.getDisplayName())) {
                    psf = (PersonalStoreFolder)
                        _personalStoreSession.getEntry("abook",
                        _dummyFolderName);
                    if (psf == null) {
                        psf = (PersonalStoreFolder)
                            _personalStoreSession.createEntry("abook",
                            _dummyFolderName);
                    }
                }
            }
        } catch (CollaborationException e) {
        }
        return psf;
    }

    /**
     * Adds the entry to another folder without removing it from its current ones. An entry held
     * only in the blank folder is also linked to the dummy-named folder, as in
     * addBuddyListGroupMember.
     */
    public static final void copyBuddyListElement(CollaborationPrincipal p,
                                                String toGroup) {

        if (p == null || toGroup == null) {
            return;
        }

        try {
            String type = (p instanceof CollaborationGroup) ? "group" :
                "contact";
            // Copy the entry to a new folder
            PersonalStoreEntry pse = _personalStoreSession.getEntry(type, p.getUID());

            PersonalStoreFolder to = (PersonalStoreFolder)
                _personalStoreSession.getEntry("abook", toGroup);
            // As in moveBuddyListElement, only the dummy-named target folder is created on demand.
            if (to == null && toGroup.equals(_dummyFolderName)) {
                to = (PersonalStoreFolder)
                    _personalStoreSession.createEntry("abook", _dummyFolderName);
            }

            if (pse != null && to != null) {

                PersonalStoreFolder psf = getFolderToCopy(pse);
                if (psf != null) {
                    pse.addToFolder(psf);
                }
                pse.addToFolder(to);
                pse.save();
                addBuddyListGroupMember0(toGroup, p);
            }
        } catch (CollaborationException e) {
            e.printStackTrace();
            return;
        }
    }


    /**
     * Splits the members into an online part and an offline part, each passed through
     * StringUtility.sort, with the online part placed first. Statuses that are neither
     * online-like, offline nor pending are dropped.
     */
    public static final List sortByElementsStatus(List list) {
        Vector sortedOn = new Vector();
        Vector sortedOff = new Vector();

        LinkedList l = new LinkedList();

        for (Iterator itr = list.iterator(); itr.hasNext();) {
            CollaborationPrincipal element =
                (CollaborationPrincipal)itr.next();

            // A single null element makes the whole result null instead of skipping that element.
            if (element == null) {
                Out("NULL ELEMENT IN ARRAY. ");
                return (null);
            }

            // Groups always go to the online part.
            if (element instanceof CollaborationGroup) {
                sortedOn.add(element);
                continue;
            }

            String id = element.getUID();
            // Principals without a UID are dropped.
            if (id == null) {
                continue;
            }

            UserInfo ui = UserStatusManager.getUserInfoObject(id);
            // Checked before any status, so a contact with no store entry or with inbound status 0
            // is listed as online whatever its presence. A contact without a known status is
            // listed as online as well.
            if (isAuthorizationReq(element)) {
                sortedOn.add(element);
            } else if (ui == null) {
                sortedOn.add(element);
            } else if (
                ui.isOnLine() ||
                ui.isAway() ||
                ui.isIdle() ||
                ui.isBusy() ||
                ui.isChat()) {
                Out("Adding " + id + " to online on list");
                sortedOn.add(element);
            } else if (ui.isOffLine() && SHOW_ONLY_OFFLINE) {
                sortedOff.add(element);
            } else if (ui.isPending() && SHOW_PENDING_CONTACTS) {
                sortedOff.add(element);
            }
        }
        StringUtility.sort(sortedOn);
        l.addAll(sortedOn);

        StringUtility.sort(sortedOff);
        l.addAll(sortedOff);


        Out("BuddyListManager.sortByElementStatus(): "
                + "list.size()="
                + list.size());
        sortedOn         = null;
        sortedOff        = null;

        return (l);
    }

/**
 * Array form of the sort: a null input gives null, and an empty or filtered-out result also gives
 * null through toPrincipalArray.
 */
public static final CollaborationPrincipal[] sortByElementsStatus(
                        CollaborationPrincipal[] elements) {

        if (elements == null) {
            return (null);
        }

        ArrayList list = new ArrayList(Arrays.asList(elements));

        List l = sortByElementsStatus(list);

        Out("BuddyListManager.sortByElementStatus(): "
                + "list.size()="
                + l.size());

        return toPrincipalArray(l);
    }

    /**
     * Returns null for a null or empty list, never an empty array. Callers such as getAllElements
     * test for both.
     */
    public static final CollaborationPrincipal[] toPrincipalArray(List list){
        if (list != null && list.size() > 0){
            CollaborationPrincipal[] p = new
                        CollaborationPrincipal[list.size()];
            int k = 0;
            for (Iterator i =
                            list.iterator(); i.hasNext(); ) {
                p[k++] = (CollaborationPrincipal)i.next();
            }
            return p;
        } else {
            return null;
        }
    }


    /*
     * returns the pending requests
     *
     */
    public static Vector getWatchers() {
        // Collects every contact entry that meets the watcher test, skipping duplicates with
        // contains. A store error returns null instead of an empty vector.
        try {
            Collection c = _personalStoreSession.getEntries("contact");
        Vector ret = new Vector();
            for (Iterator itr = c.iterator(); itr.hasNext();) {
                PersonalContact pc = (PersonalContact)itr.next();
                if (isWatcher(pc)) {
                    if (!ret.contains(pc)) {
                        ret.addElement(pc);
                    }
                }
            }
            return ret;
        } catch (CollaborationException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Groups never need authorization. For a contact, a store error gives false, a missing entry
     * gives true, and otherwise inbound status 0 gives true.
     */
    public static boolean isAuthorizationReq(CollaborationPrincipal c) {
        PersonalContact pc = null;
        if (! (c instanceof CollaborationGroup) ) {
             try {
                pc = (PersonalContact)_personalStoreSession.
                        getEntry("contact", c.getUID());
            } catch (CollaborationException e) {
                return (false);
            }
        if (pc == null) {
            return (true);
        }
            return ( pc.getInboundSubscriptionStatus() == 0);
        } else {
            return (false);
        }
    }
    /*
     * Get the Gateway entries from Personal Store
     */
    public static void loadGateways() {
        // The list is replaced before the fetch, so a CollaborationException leaves an empty list
        // and getGateways then returns an empty array, not null.
        if (! ALLOW_PRESENCE_ACCESS) {
            return;
        }
        _gateways = new ArrayList();
        Collection gateways = null;

        try {
            gateways = _personalStoreSession.getEntries("gateway");
        } catch (CollaborationException e) {
            warning("Unabe to get Gateway entries " + e);
            return;
        }
        for (Iterator i = gateways.iterator(); i.hasNext(); ) {
            _gateways.add(i.next());
        }
    }

    /**
     * Get the list of gateways.
     * @returns the array of PersonalGateway objects.
     */
    public static PersonalGateway[] getGateways() {
        // Each call builds a new array from the loaded list. The result is null until loadGateways
        // has run, and again after clear or reload(true).
        if (_gateways != null) {
            return ((PersonalGateway[])
                    _gateways.toArray(new
                                       PersonalGateway[_gateways.size()]));
        } else {
            return null;
        }
    }
}
