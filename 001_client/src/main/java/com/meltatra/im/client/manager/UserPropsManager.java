/*
 * Loads and saves a user's profile properties and notifies registered listeners after each save.
 * saveUserSettings hands the work to Manager.worker as a SaveUserSettingsRunnable when a worker
 * exists; otherwise it calls saveUserSettingsNow on the caller's thread. Both paths end in pp.save
 * followed by a change event. loadUserProperties converts a profile's property map into a flat
 * Properties object, and substituteMacros fills delimited property names in a text with a
 * principal's values.
 */
package com.meltatra.im.client.manager;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.PersonalProfile;
import com.sun.im.service.util.StringUtility;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public final class UserPropsManager
    extends Manager {

  ////////////////////////
  //User properties management
  ////////////////////////

  static final class SaveUserSettingsRunnable
      implements Runnable {

    private PersonalProfile pp;
    private Properties p;
    private boolean merge;

    public SaveUserSettingsRunnable(PersonalProfile pp, Properties p,
                                    boolean merge) {
      this.p = p;
      this.pp = pp;
      this.merge = merge;
    }

    /**
     * Exceptions from the deferred save are only printed, since run cannot pass them back to the
     * caller.
     */
    public void run() {
      try {
        UserPropsManager.saveUserSettingsNow(pp, p, merge);
      }
      catch (CollaborationException e) {

        e.printStackTrace();
      }
    }
  }

  public static void saveUserSettingsNow(PersonalProfile pp, Properties p,
                                         boolean merge) throws
      CollaborationException {

    // Without merge, every existing property is removed first, so the profile ends up holding
    // exactly the keys in p; the names are copied to an array before removal.
    if (!merge) {
      Object[] set = pp.getPropertyNames().toArray();
      for (int i = 0; i < set.length; i++) {
        pp.removeProperty( (String) set[i]);
      }
    }

    Enumeration enumeration = p.propertyNames();
    String key = null, value = null;
    while (enumeration.hasMoreElements()) {
      key = (String) enumeration.nextElement();
      value = p.getProperty(key);
      pp.setProperty(key, value);
    }
    pp.save();

    // Listeners hear about the change only after save returns; an exception from save skips the
    // event.
    UserPropsManager.firePropertyChangeEvent();
  }

  public static void saveUserSettings(PersonalProfile pp, Properties p,
                                      boolean merge) {
    if (Manager.worker != null) {
      Manager.worker.addRunnable(new SaveUserSettingsRunnable(pp, p, merge));
    }
    else {
      try {
        UserPropsManager.saveUserSettingsNow(pp, p, merge);
      }
      catch (CollaborationException e) {
        e.printStackTrace();
      }
    }

  }

  public static final Properties loadUserProperties(PersonalProfile pp) {
    if (pp == null) {
      return null;
    }

    Out(new StringBuffer().append("Loading properties for user ").
        append(pp.getEntryId()).toString());

    Properties props = new Properties();
    Map m = pp.getProperties();
    Iterator i = m.keySet().iterator();
    String key = null;
    Object value = null;
    while (i.hasNext()) {
      key = (String) i.next();
      value = m.get(key);
      // Multi-valued entries are reduced to their first value; entries that end up null are
      // skipped because Properties cannot store null values.
      if (value instanceof Set) {
        value = StringUtility.getFirstAttr(value);
      }
      if (value == null) {
        continue;
      }
      props.setProperty(key, (String) value);
    }

    return props;
  }

  public static final Properties loadUserProperties(String uid) {
    try {

      CollaborationPrincipal cp = UserCache.getPrincipal(uid);
      return loadUserProperties(Manager._personalStoreSession.getProfile(cp));
    }
    catch (CollaborationException e) {
      e.printStackTrace();
    }

    return null;
  }

  public static String substituteMacros(String in, CollaborationPrincipal p,
                                        String header, String trailer) {
    String out = in;
    Enumeration e = p.propertyNames();
    while (e.hasMoreElements()) {
      String key = (String) e.nextElement();
      // Each property key becomes header plus key plus trailer; with header "${attr:" and trailer
      // "}", the key email replaces every "${attr:email}" in the text.
      out = StringUtility.substitute(out,
                                     new StringBuffer().append(header).append(
          key).append(trailer).toString(),
                                     p.getProperty(key));
    }
    return out;
  }

  private static ArrayList _listeners = new ArrayList();

  public static void addPropertyChangeListener(PropertyChangeListener l) {
    if (!_listeners.contains(l)) {
      _listeners.add(l);
    }
  }

  public static void removePropertyChangeListener(PropertyChangeListener l) {
    _listeners.remove(l);
  }

  private static void firePropertyChangeEvent() {
    int count = _listeners.size();
    // The event carries the listener list as its source and no property name or values, so it only
    // signals that settings were saved.
    PropertyChangeEvent e = new PropertyChangeEvent(_listeners, null, null,
        null);
    PropertyChangeListener l = null;
    // The size is read once, so listeners added during notification are not called in this round.
    for (int i = 0; i < count; i++) {
      l = (PropertyChangeListener) _listeners.get(i);
      l.propertyChange(e);
    }
  }

}
