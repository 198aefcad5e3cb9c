package com.meltatra.im.client.manager;

import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.PersonalContact;
import com.sun.im.service.PersonalProfile;
import com.sun.im.service.util.StringUtility;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Holds the current user's session-derived identity, profile lookups and policy flags. The
 * instance created in init() exists only to reload user properties on change.
 */
public final class CurrentUserManager extends Manager implements PropertyChangeListener {

    /**
     * Initialize the manager
     */
    public static void init() {
        UserPropsManager.addPropertyChangeListener(new CurrentUserManager());
    }

    /**
     * Initialize the policy table
     */
    public static void initPolicyAttributes(String[][] thePolicyPairs) {
        for (int i = 0; i < thePolicyPairs.length; i++) {
            // Each row must have at least two entries: the policy name and then the profile
            // attribute. A later row with the same policy name replaces an earlier one. Hashtable
            // rejects null names and attributes.
            policyAttributes.put(thePolicyPairs[i][0],
                    thePolicyPairs[i][1]);
        }
    }

    /**
     * Mapping between NetLert policy attributes and the profile attributes
     * holding their values.
     *
     * Format: NETLERT_PROPERTY, PROFILE ATTRIBUTE
     */
    private static Hashtable policyAttributes = new Hashtable();

    /**
     * An utility class to group together a key-value pair.
     */

    private static final class attributeAndValueAssigned {
        /**
         * Mutable holder that readPolicy reuses for every policy: it sets the name, and
         * aValueHasBeenAssignedTo writes the value.
         */
        String attribute; //---  Descriptor of the policy to be processed. i.e.: allow_invite_others A boolean policy parameter
        boolean valueAssigned = false;

        void setAttribute(String attributeName) {
            attribute = attributeName;
        }

        String getAttribute() {
            return (attribute);
        }

        void setValue(boolean value) {
            valueAssigned = value;
        }

        boolean getValue() {
            return (valueAssigned);
        }
    };

    /**
     * Get the value of the entries in the policy table based on the attribute.
     * @return whether a value was assigned to the attribute.
     */
    static final boolean aValueHasBeenAssignedTo(attributeAndValueAssigned thePair) {
        // Returns true only when the policy is mapped, the profile attribute is present, and its
        // value parses as a boolean. In every other case the holder's value is reset to false, so
        // callers must test the result before using getValue().
        String attr;
        String val;
        boolean theValueAssigned;
        boolean validAssignment = false; // As a precondition.

        theValueAssigned = false;

        // check if the attribute exists in the policy, if so get the
        // profile attribute registered for it.

        attr = (String) policyAttributes.get(thePair.getAttribute());
        if (attr != null) {
            val = getAttribute(attr);
            if (val != null) {
                try {
                    Out(attr + "=" + val);

                    theValueAssigned = StringUtility.getBoolean(val);
                    validAssignment = true;
                } catch (Exception eee) {
                    // A value that cannot be parsed counts as unassigned, so the caller keeps its
                    // current flag.
                    ; // Drop any errors here.
                }
            } else {
                Out("config.me.getAttribute(" + attr + ") returned null");
            }
        } else {
            Out("policyAttributes.get(" + thePair.getAttribute() + ") returned null");
        }
        thePair.setValue(theValueAssigned);

        return (validAssignment);

    };

    /**
     * Parse out the entries in the policy toward the Manager flags
     * that this Client has access to, restricting functionalities from
     * being activated.
     */

    protected static void readPolicy() {
        String attr; // The profile attribute registered for a policy attribute.
        String val; // The value of the profile attribute.

        attributeAndValueAssigned avPair = new attributeAndValueAssigned();

        //--- allow_alert_only.bool policy

        avPair.setAttribute("allow_alert_only.bool");
        if (aValueHasBeenAssignedTo(avPair)) {
            ALLOW_ALERT_ONLY = avPair.getValue();
        }

        //---  allow_file_transfer.bool Processing
        avPair.setAttribute("allow_file_transfer.bool");
        if (aValueHasBeenAssignedTo(avPair)) {
            ALLOW_ATTACHMENTS = avPair.getValue();
        }

        //---  enable_moderator.bool Processing
        avPair.setAttribute("enable_moderator.bool");
        if (aValueHasBeenAssignedTo(avPair)) {
            MODERATED_FEATURE = avPair.getValue();
        }

        avPair.setAttribute("allow_presence_publish.bool");
        if (aValueHasBeenAssignedTo(avPair)) {
            ALLOW_PRESENCE_PUBLISH = avPair.getValue();
        }
        Out("ALLOW_PRESENCE_PUBLISH: " + ALLOW_PRESENCE_PUBLISH);

        //---  allow_presence_access.bool Processing. -
        avPair.setAttribute("allow_presence_access.bool");
        if (aValueHasBeenAssignedTo(avPair)) {
            ALLOW_PRESENCE_ACCESS = avPair.getValue();
        }
        Out("ALLOW_PRESENCE_ACCESS: " + ALLOW_PRESENCE_ACCESS);

        //---  allow_settings_changes.bool Processing. -
        avPair.setAttribute("allow_settings_changes.bool");
        if (aValueHasBeenAssignedTo(avPair)) {
            ALLOW_SETTINGS_CHANGES = avPair.getValue();
        }

        //---  allow_chat.bool Processing.
        avPair.setAttribute("allow_chat.bool");
        if (aValueHasBeenAssignedTo(avPair)) {
            ALLOW_CHAT = avPair.getValue();
        }

        Out("ALLOW_CHAT: " + ALLOW_CHAT);

        //---  allow_invite_others.bool Processing
        avPair.setAttribute("allow_invite_others.bool");
        if (aValueHasBeenAssignedTo(avPair)) {
            ALLOW_INVITE_OTHERS = avPair.getValue();
        }

        //---  allow_room_access.bool Processing
        avPair.setAttribute("allow_room_access.bool");
        if (aValueHasBeenAssignedTo(avPair)) {
            // Settings changes being disallowed forces room access off, but only when a room
            // access value is itself assigned. Otherwise the previous value stands.
            if (!ALLOW_SETTINGS_CHANGES) {
                ALLOW_ROOM_ACCESS = false;
            } else {
                ALLOW_ROOM_ACCESS = avPair.getValue();
            }
        }

        Out("ALLOW_ROOM_ACCESS: " + ALLOW_ROOM_ACCESS);

        //---  allow_room_management.bool Processing
        avPair.setAttribute("allow_room_management.bool");
        if (aValueHasBeenAssignedTo(avPair)) {
            if (!ALLOW_SETTINGS_CHANGES) {
                ALLOW_ROOM_MANAGEMENT = false;
            } else {
                ALLOW_ROOM_MANAGEMENT = avPair.getValue();
            }

        }

        Out("ALLOW_ROOM_MANAGEMENT: " + ALLOW_ROOM_MANAGEMENT);

        //---  allow_moderate.bool Processing
        avPair.setAttribute("allow_moderate.bool");
        if (aValueHasBeenAssignedTo(avPair)) {
            ALLOW_MODERATE = avPair.getValue();
        }
        //---  allow_receive_polls.bool Processing
        avPair.setAttribute("allow_receive_polls.bool");
        if (aValueHasBeenAssignedTo(avPair)) {
            ALLOW_RECEIVE_POLLS = avPair.getValue();
        }

        //---  allow_send_alerts.bool Processing
        avPair.setAttribute("allow_send_alerts.bool");
        if (aValueHasBeenAssignedTo(avPair)) {
            ALLOW_SEND_ALERTS = avPair.getValue();
        }

        //---  allow_receive_alerts.bool Processing
        avPair.setAttribute("allow_receive_alerts.bool");
        if (aValueHasBeenAssignedTo(avPair)) {
            ALLOW_RECEIVE_ALERTS = avPair.getValue();
        }

        //---  allow_news_access.bool Processing
        avPair.setAttribute("allow_news_access.bool");
        if (aValueHasBeenAssignedTo(avPair)) {
            ALLOW_NEWS_ACCESS = avPair.getValue();
        }

        //---  allow_news_management.bool Processing
        avPair.setAttribute("allow_news_management.bool");
        if (aValueHasBeenAssignedTo(avPair)) {
            ALLOW_NEWS_MANAGEMENT = avPair.getValue();
        }

        Out("ALLOW_NEWS_MANAGEMENT: " + ALLOW_NEWS_MANAGEMENT);

        //---  allow_polls.bool Processing
        avPair.setAttribute("allow_polls.bool");
        if (aValueHasBeenAssignedTo(avPair)) {
            ALLOW_POLLS = avPair.getValue();
        }

        //--- allow_contact_management.bool Processing
        avPair.setAttribute("allow_contact_management.bool");
        if (aValueHasBeenAssignedTo(avPair)) {
            ALLOW_CONTACT_MANAGEMENT = avPair.getValue();
        }

        //--- allow_presence_changes.bool Processing
        avPair.setAttribute("allow_presence_changes.bool");
        if (aValueHasBeenAssignedTo(avPair)) {
            ALLOW_PRESENCE_CHANGES = avPair.getValue();
        }

        //--- enable_archive.bool Processing
        avPair.setAttribute("enable_archive.bool");
        if (aValueHasBeenAssignedTo(avPair)) {
            SERVER_ARCHIVE_ENABLED = avPair.getValue();
        }

        //--- enable_email_archive.bool Processing
        avPair.setAttribute("enable_email_archive.bool");
        if (aValueHasBeenAssignedTo(avPair)) {
            SERVER_EMAIL_ARCHIVE_ENABLED = avPair.getValue();
        }

        /* Initialize the flavor from the policy, if one is set. */

        attr = (String) policyAttributes.get("flavor.token");

        if (attr != null) {
            val = getAttribute(attr);
            if (val != null) {
                Out("flavor policy read: " + attr + "=" + val);
                // The flavor is applied only when both the mapping and the profile value exist.
                Manager.initFlavor(val);
            }
        }//end if(attr != null)

        // Chat, sending alerts and polls are disabled when presence access is disabled.
        if (!ALLOW_PRESENCE_ACCESS) {
            ALLOW_CHAT = false;
            ALLOW_SEND_ALERTS = false;
            ALLOW_POLLS = false;
        }

        return;
    }

    //---  user property fetching for this class
    /**
     * Get the properties for the current user
     *
     * @return The user properties
     */
    public static final Properties getCurrentUserProperties() {
        return userSettings;
    }

    /**
     * Set the user properties for the current user
     *
     */
    public static final void setCurrentUserProperties(Properties p) {
        userSettings = p;
    }

    /**
     * Gets the server for the current user.
     *
     * @return domain name of the current user, or null on error
     */
    public static final String getCurrentUserServer() {
        // Returns null when the principal lookup throws CollaborationException.
        try {
            return _session.getPrincipal().getDomainName();
        } catch (CollaborationException e) {
            Out("Exception: " + e);

        }
        return null;
    }

    /**
     * Gets the PersonalContact for the Current User
     *
     * @return PersonalContact for the representing current user or null if not
     * yet initialized
     */
    public static final PersonalContact getCurrentUser() {
        if (_session == null)
            return null;

        try {

            // The contact is looked up in the personal store under type "contact", keyed by the
            // current UID.
            return (PersonalContact) _personalStoreSession.getEntry("contact", getCurrentUserID());

        } catch (CollaborationException e) {
            Out("Exception: " + e);

            e.printStackTrace();
            return null;
        }
    }

    /**
     * Gets the CollaborationPrincipal for the Current User
     *
     * @return CollaborationPrincipal for the representing current user or null
     * if not yet initialized
     */
    public static final CollaborationPrincipal getCurrentPrincipal() {
        if (_session == null)
            return null;

        try {

            return _session.getPrincipal();

        } catch (CollaborationException e) {
            Out("Exception: " + e);

            return null;
        }

    }

    /**
     * Gets the profile for the Current User
     *
     * @return PersonalProfile for the representing current user or null if not
     * yet initialized
     */
    public static final PersonalProfile getCurrentProfile() {
        if (_session == null)
            return null;

        try {
            return _personalStoreSession.getProfile();
        } catch (CollaborationException e) {
            Out("Exception: " + e);

            return null;
        }
    }

    /**
     * Gets attribute value for the current user's profile
     *
     * @return first value of the named attribute, null if not yet
     * initialized
     */
    public static final String getAttribute(String name) {

        PersonalProfile profile = getCurrentProfile();

        if (profile == null)
            return null;

        // Multi-valued attributes yield only their first value.
        return StringUtility.getFirstAttr(profile.getProperty(name));

    }

    /**
     * Gets the ID for the Current User
     *
     * @return String for the representing User's ID or null if not yet
     * initialized
     */
    public static final String getCurrentUserID() {
        if (_session == null)
            return null;

        return getCurrentPrincipal().getUID();
    }

    /**
     * Gets the display name for the Current User
     *
     * @return String for the representing User's name or null if not yet
     * initialized
     */
    public static final String getCurrentUserDisplayName() {
        if (_session == null)
            return null;

        return getCurrentPrincipal().getDisplayName();
    }

    /**
     * Checks for the Current User ID for string equivalence
     *
     * @param in
     * @return true if the given ID equals the current user's ID, ignoring case
     */
    public static final boolean isCurrentUserID(String in) {
        // Needs an active session, because getCurrentUserID() returns null without one. The
        // comparison ignores case.
        return getCurrentUserID().equalsIgnoreCase(in);
    }

    /**
     * Gets the ID for the Current User with Resource
     *
     * @return String for the representing User's ID with appended resource
     */
    public static final String getCurrUsrUIDWithResource() {
        // Builds the UID, a slash and the net.resource property, e.g. UID "u1" with resource "r"
        // gives "u1/r".
        return getCurrentUserID() + "/" + NetLertProperties.get("net.resource");
    }

    /**
     * Current User profile update listener
     * @param evt
     */

    public void propertyChange(PropertyChangeEvent evt) {
        // Ignores the event's contents and reloads the whole property set for the current user on
        // any change.
        setCurrentUserProperties(UserPropsManager.loadUserProperties(getCurrentUserID()));
    }

    static SafeResourceBundle currentUserManagerBundle = new SafeResourceBundle("com.meltatra.im.client.manager.manager");

}
