/*
 * Stand-in for org.jabberstudio.jso.Presence of the JSO stream library (not served by any
 * registry): a <presence/> stanza. Its status, show and priority children are its fields.
 */
package org.jabberstudio.jso;

import java.util.Locale;

public class Presence extends Packet {

    public static final Packet.Type UNAVAILABLE = Packet.Type.get("unavailable");

    public Presence(StreamDataFactory factory, NSI nsi) {
        super(factory, nsi);
    }

    public String getStatus() {
        return getFieldText("status", null);
    }

    public String getStatus(Locale locale) {
        return getFieldText("status", locale);
    }

    public void setStatus(String status) {
        setFieldText("status", status);
    }

    public String getShow() {
        return getFieldText("show", null);
    }

    public void setShow(String show) {
        setFieldText("show", show);
    }

    public boolean hasPriority() {
        return null != getFieldText("priority", null);
    }

    /**
     * 0 when there is no priority or it is not a number.
     */
    public int getPriority() {
        try {
            return Integer.parseInt(getFieldText("priority", null).trim());
        } catch (Exception ex) {
            return 0;
        }
    }

    public void setPriority(int priority) {
        setFieldText("priority", String.valueOf(priority));
    }

    protected boolean isField(StreamElement child) {
        String name = child.getLocalName();
        return isOwnNamespace(child) &&
            (name.equals("status") || name.equals("show") || name.equals("priority"));
    }
}
