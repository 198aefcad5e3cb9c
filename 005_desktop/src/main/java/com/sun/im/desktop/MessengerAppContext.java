/*
 * Exposes messenger application services through one shared delegate. getAppContext looks up the
 * instance registered under "mbean.appcontext" in MNamingContext and stores it in a static field,
 * and every instance method forwards its arguments and result to that object. Instance methods
 * depend on getAppContext having run first, since the field is set only there.
 */
package com.sun.im.desktop;

import com.sun.im.desktop.util.MNamingContext;

public class MessengerAppContext {

    // Implementation registered in the naming context; all calls delegate to it.
    private static MessengerAppContext mbac;

    public static MessengerAppContext getAppContext() {
        // Each call repeats the lookup and overwrites the static field, so all instances switch to
        // the latest registered object; an object of another type fails this cast with
        // ClassCastException.
        mbac = (MessengerAppContext)MNamingContext.lookup("mbean.appcontext");
        return mbac;
    }

    public String getUserId() {
        return mbac.getUserId();
    }
    
    public String getProperty(String s) {
        return mbac.getProperty(s);
    }
    
    public String getDisplayName(String s) {
        // Forwards to the registered instance's getDisplayName.
        return mbac.getDisplayName(s);
    }
    
    public void showURL(String url, String target) throws MessengerException {
        // A MessengerException thrown by the delegate reaches the caller unchanged.
        mbac.showURL(url, target);
    }
    
    public void setUserPreference(String preferencePanel,
    String preferenceName, String preferenceValue) throws MessengerException {
        mbac.setUserPreference(preferencePanel, preferenceName, preferenceValue);
    }

    public String getUserPreference(String preferencePanel,
    String preferenceName, String defValue) throws MessengerException {
        return mbac.getUserPreference(preferencePanel, preferenceName, defValue);
    }  
    
    public void addMessageListener(String type, MessengerMessageListener ml)
    throws MessengerException {
        mbac.addMessageListener(type, ml);
    }
    
    public void addMessageListener(MessengerMessageListener ml)
    throws MessengerException {
        mbac.addMessageListener(ml);
    }
     
    public void displayAlert(String title, String alertText,
    String isSystemAlert) {
        mbac.displayAlert(title, alertText, isSystemAlert);
    }
    
    public void displayBotAlert(String userId, String message,
    String buddyName) {
        mbac.displayBotAlert(userId, message, buddyName);       
    } 
   
}
