/*
 * HTMLEditorKit for chat panes. It adjusts the style sheet, installs its own view factory and
 * offers an action that inserts a line break at the caret. The constructor removes margin-top from
 * the "p" style and adds the rules of a branded chat-styles.css resource, falling back to a
 * default brand path. By default HTMLEditorKit shares one style sheet among all kits, so these
 * edits also reach other HTML panes, and each new kit adds the resource sheet again.
 */
package com.meltatra.im.client.util;

import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.Enumeration;

import javax.swing.JEditorPane;
import javax.swing.text.StyleContext;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * An HTMLEditorKit to be used for chats.
 * 
 */
public class IMHTMLEditorKit extends HTMLEditorKit {

    public IMHTMLEditorKit() {
        
        StyleSheet styleSheet = getStyleSheet();

        String marginTopAttribute = "margin-top"; //$NON-NLS-1$
        String fontFamilyAttribute = "font-family"; //$NON-NLS-1$
 
        // The cast assumes the "p" style is a StyleContext.NamedStyle; a missing style yields null
        // and is skipped.
        StyleContext.NamedStyle pStyle = (StyleContext.NamedStyle) (styleSheet.getStyle("p")); //$NON-NLS-1$
        if (pStyle != null) {
            Enumeration names = pStyle.getAttributeNames();
            while (names.hasMoreElements()) {
                Object thisobject = names.nextElement();
                
                // Names are matched by their string form, so "margin-top" is removed however the
                // key object is typed, and paragraphs lose their default top spacing.
                if (marginTopAttribute.compareTo(thisobject.toString()) == 0) {
                    pStyle.removeAttribute(thisobject);      
                }
            }
        }

        // Loading chat-styles stylesheet
        URL styleSheetURL = this.getClass().getResource("/com/sun/im/desktop/brand/chat-styles.css"); //$NON-NLS-1$
        // fall back to the default brand stylesheet
        if (styleSheetURL == null)
         styleSheetURL = this.getClass().getResource("/com/sun/im/desktop/default/brand/chat-styles.css"); //$NON-NLS-1$

        if(styleSheetURL != null) {
            StyleSheet tmpStyleSheet = new StyleSheet();
            // The resource is linked as a child sheet, so its rules add to the existing ones.
            tmpStyleSheet.importStyleSheet( styleSheetURL );
            styleSheet.addStyleSheet(tmpStyleSheet);
        }
        else {
            System.err.println( "IMHTMLEditorKit.<init>: Could not load stylesheet" ); //$NON-NLS-1$
        }
        setStyleSheet(styleSheet);
    }

    /**
     * One factory instance serves every kit; getViewFactory returns it in place of HTMLEditorKit's
     * default factory.
     */
    private static ViewFactory _HTMLFactory = new HTMLFactoryX();

    public ViewFactory getViewFactory() {
        return _HTMLFactory;
    }

    /**
     * Inserts a break into the document at the caret.
     */
    public static class InsertBreakAction extends HTMLTextAction {

        /**
         * Constructs an InsertBreakAction
         */
        public InsertBreakAction() {
            super("insert-br"); //$NON-NLS-1$
        }

        public void actionPerformed(ActionEvent e) {
            JEditorPane editor = getEditor(e);
            if (editor != null) {
                
                // The position is taken before inserting, so the caret can be put right after the
                // new break.
                int carPos = editor.getCaretPosition();

                try {
                    ((HTMLEditorKit) editor.getEditorKit()).insertHTML(
                            (HTMLDocument) editor.getDocument(), carPos,
                            "<br>", 0, 0, HTML.Tag.BR); //$NON-NLS-1$
                    
                    // The break takes one position in the document, so carPos + 1 leaves the caret
                    // after it. A failed insert is only printed.
                    editor.setCaretPosition(carPos + 1);

                } catch (Exception x) {
                    System.out
                            .println("IMHTMLEditorKit.InsertBreakAction.actionPerformed: Exception thrown: " //$NON-NLS-1$
                                    + x);
                }
            }
        }
    }
}
