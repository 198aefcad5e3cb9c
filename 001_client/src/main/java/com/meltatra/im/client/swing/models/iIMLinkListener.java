/*
 * Reacts to hyperlink events in a JEditorPane: the cursor becomes a hand over a link and returns
 * to default on leaving it, and an activated link's URL string goes to Manager.openLink.
 */
package com.meltatra.im.client.swing.models;

import com.meltatra.im.client.manager.Manager;

import java.awt.Component;
import java.awt.Cursor;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Listen to events in JEditorPanes
 */
public final class iIMLinkListener implements HyperlinkListener
{
    private final void handleLink(Component c, URL url)
    {
    	Manager.openLink(url.toString());
    }

    public final void hyperlinkUpdate(HyperlinkEvent evt)
    {
        URL url = evt.getURL();
        // Events without a URL are ignored entirely, cursor change included.
        if (url == null)
            return;
        // The source is cast to JEditorPane, so this listener must only be registered on editor
        // panes.
        JEditorPane editor = (JEditorPane)evt.getSource();
        if (evt.getEventType() == HyperlinkEvent.EventType.ENTERED)
            editor.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        else if (evt.getEventType() == HyperlinkEvent.EventType.EXITED)
            editor.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        else if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        	System.out.println("activate");
            handleLink(editor, url);
            }
    }
   
}
