/*
 * Resolves user and group ids to CollaborationPrincipal objects and keeps them in two static
 * tables keyed by lowercased uid. The primary table is filled only by explicit calls; the general
 * table is filled by lookups and searches. getPrincipal checks the primary table, then the general
 * one, and only then asks the personal store session for a contact, then a group, then a server
 * search, finally creating a principal through the session. The other helpers build on
 * getPrincipal or on the primary table, which also decides how formatUserGroupDisplay renders a
 * principal. Both tables are shared static state, so clearing them affects every caller.
 */
package com.meltatra.im.client.manager;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationGroup;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.PersonalContact;
import com.sun.im.service.PersonalGroup;
import com.sun.im.service.PersonalStoreEntry;
import com.sun.im.service.ServiceUnavailableException;
import com.sun.im.service.util.StringUtility;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class UserCache
    extends Manager {

  /**
   * Holds principals added through addToPrimaryCache; lookups check it before _principals.
   */
  private static Hashtable _primaryCache =
      new Hashtable(20);
  private static Hashtable _principals =
      new Hashtable(20);

  /**
   * The uid is lowercased so that getPrincipal and belongsToPrimaryCache, which lowercase their
   * argument, match regardless of case.
   */
  public final static void addToPrimaryCache(CollaborationPrincipal p) {
    _primaryCache.put(p.getUID().toLowerCase(), p);
  }

  public final static void clearPrimaryCache() {
    _primaryCache.clear();
  }

  public final static void clearCache() {
    _principals.clear();
  }

  public final static void addPrincipalToCache(CollaborationPrincipal p) {
    if (p == null) {
      return;
    }

    UserCache._principals.put(p.getUID().toLowerCase(), p);
  }

  /**
   * Null elements inside the array are skipped by the single-principal overload.
   */
  public final static void addPrincipalToCache(CollaborationPrincipal[] p) {
    if (p == null) {
      return;
    }

    for (int n = 0; n < p.length; n++) {
      UserCache.addPrincipalToCache(p[n]);
    }

  }

  public final static CollaborationPrincipal getPrincipal(String uid) {
    try {
      CollaborationPrincipal element = (CollaborationPrincipal) UserCache.
          _primaryCache.get(uid.toLowerCase());
      if (element == null) {
        element = (CollaborationPrincipal) UserCache._principals.get(uid.
            toLowerCase());
      }

      if (element != null) {
        return element;
      }

      // The contact lookup uses the uid with its resource removed, while the group lookup below
      // uses the uid unchanged.
      PersonalContact pc = (PersonalContact) Manager._personalStoreSession.
          getEntry(
          "contact", StringUtility.removeResource(uid));

      if (pc != null) {
        element = pc.getPrincipal();
      }
      else {
        PersonalGroup pg = (PersonalGroup) Manager._personalStoreSession.
            getEntry(
            "group", uid);
        if (pg != null) {
          element = pg.getGroup();
        }
        else {

          // For a uid whose domain equals the current user's server, only the local part is
          // searched; ids on other domains are searched in full.
          String pattern = uid;
          String localDomain = CurrentUserManager.getCurrentUserServer();
          String domain = StringUtility.getDomainFromAddress(uid,
              localDomain);
          if (domain.equalsIgnoreCase(localDomain)) {
            pattern = StringUtility.getLocalPartFromAddress(uid);
          }

          CollaborationPrincipal[] users = Manager._personalStoreSession.
              searchPrincipals(
              0, pattern);
          if (users != null) {
            // The first search result is taken; when there is none, the session creates a
            // principal straight from the uid.
            element = users[0];
          }
          if (element == null) {
            element = Manager._session.createPrincipal(uid);
          }
        }

      }

      UserCache._principals.put(uid, element);

      return element;
    }
    catch (ServiceUnavailableException sue) {
      // When the personal store is unavailable, the principal is built directly from the uid and
      // cached, so later calls skip the store.
      try {

        CollaborationPrincipal p = Manager._session.createPrincipal(uid);
        UserCache._principals.put(uid, p);
        return p;
      }
      catch (CollaborationException e) {
        e.printStackTrace();
        return null;
      }
    }
    catch (CollaborationException e) {
      // Any other collaboration failure yields null, which callers such as
      // getPrincipalVectorFromUids filter out.
      e.printStackTrace();
      return null;
    }
  }

  public final static CollaborationPrincipal[] search(
  	String pattern,int searchType)
      throws CollaborationException {
    CollaborationPrincipal[] users = null;

    try {
      users = Manager._personalStoreSession.searchPrincipals(searchType,
        pattern);
      // Every search result is added to the general cache, so later getPrincipal calls for these
      // ids need no store access.
      UserCache.addPrincipalToCache(users);
    }
    catch (ServiceUnavailableException sue) {
      // Only a search of type 0 has this fallback, where the pattern itself becomes a single
      // principal; other types return null when the service is unavailable.
      if(searchType==0){
        users = new CollaborationPrincipal[1];
        users[0] = Manager._session.createPrincipal(pattern);
        UserCache._principals.put(pattern, users[0]);
      }
    }

    return users;
  }

  public final static CollaborationPrincipal[] getPrincipal(String[] uid) {
    if (uid == null) {
      return null;
    }

    CollaborationPrincipal[] ret = new CollaborationPrincipal[uid.length];

    for (int n = 0; n < uid.length; n++) {
      ret[n] = UserCache.getPrincipal(uid[n]);
    }

    return ret;
  }

  public static final Vector getPrincipalVectorFromUids(String[] uid) throws
      CollaborationException {
    if (uid == null) {
      return null;
    }

    Vector ret = new Vector(5);

    for (int n = 0; n < uid.length; n++) {
      CollaborationPrincipal element = UserCache.getPrincipal(uid[n]);
      // Null results and principals already present, by equals, are skipped, so the vector holds
      // each resolved principal once, in input order.
      if (element != null && !ret.contains(element)) {
         ret.addElement(element);
      }

    }

    return ret;
  }

  public final static String getDisplayName(String uid) {
  	CollaborationPrincipal element = getPrincipal(uid);
  	return element.getDisplayName();
  }

  public final static String[] getUIDsFromUsers(Collection users) {
    String[] ret = new String[users.size()];
    int n = 0;

    for (Iterator i = users.iterator(); i.hasNext(); ) {
      // Each element must be a CollaborationPrincipal; the array is sized from size() and filled
      // in iteration order.
      ret[n++] = ( (CollaborationPrincipal) i.next()).getUID();
    }

    return ret;
  }

  public final static String[] getUIDsFromUsers(PersonalStoreEntry[] entries) {

    String[] ret = new String[entries.length];

    for (int n = 0; n < entries.length; n++) {
      ret[n] = entries[n].getEntryId();
    }
    return ret;

  }

  public static boolean isActiveUser(CollaborationPrincipal principal) {

    // A principal with no "last" property counts as active; only the value "never", in any case,
    // marks it inactive.
    String ret = principal.getProperty("last");
    return (ret == null) ? true : !ret.equalsIgnoreCase("never");
  }

  public static boolean isRegularUser(String uid) {
    try {
      PersonalContact pc = (PersonalContact) Manager._personalStoreSession.
          getEntry(
          "contact", uid);

      // A missing contact gives false; otherwise the result depends on the inbound subscription
      // status being 1.
      return (pc == null) ? false :
          (pc.getInboundSubscriptionStatus() == 1);
    }
    catch (CollaborationException e) {

    }

    // Reached only when the store lookup throws, so a failed lookup treats the user as regular.
    return true;
  }

  public static String formatUserGroupDisplay(CollaborationPrincipal cp,
                                              String searchResultUserFormat,
                                              String searchResultGroupFormat) {
    StringBuffer ret = new StringBuffer();

    // Principals in the primary cache show only their display name; others are formatted with the
    // user or group pattern, which format prefixes with a space.
    if (UserCache.belongsToPrimaryCache(cp.getUID())) {
      ret.append(cp.getDisplayName());
    }
    else if (!(cp instanceof CollaborationGroup)) {
      format(ret, cp, searchResultUserFormat);
    }
    else {
      format(ret, cp, searchResultGroupFormat);
    }

    return ret.toString();
  }

  private static void format(StringBuffer ret, CollaborationPrincipal cp,
                             String format) {
    // A null pattern leaves the buffer untouched, so formatUserGroupDisplay returns an empty
    // string.
    if (format == null) {
      return;
    }

    // Principal properties are substituted first, then the generic macro pass, then the display
    // and domain name placeholders.
    String tmp = UserPropsManager.substituteMacros(format, cp, "${attr:",
        "}");
    tmp = StringUtility.substituteMacros(tmp,
                                         "${attr:",
                                         "}", "");
    tmp = StringUtility.substitute(tmp,
                                   "{displayname}",
                                   cp.getDisplayName());
    tmp = StringUtility.substitute(tmp,
                                   "{domainname}",
                                   cp.getDomainName());

    ret.append(" ").append(tmp);
  }

  public static boolean belongsToPrimaryCache(String uid) {
    CollaborationPrincipal element = (CollaborationPrincipal) UserCache.
        _primaryCache.get(uid.toLowerCase());

    return element != null;
  }

}
