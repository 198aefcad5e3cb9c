package com.meltatra.im.client.util;

import javax.swing.SizeRequirements;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.InlineView;
import javax.swing.text.html.ParagraphView;

/**
 * View factory of the chat editor kit. Text runs and paragraphs ask for no minimum width, so a
 * long word (a pasted link, say) wraps at the edge of the message pane instead of making the
 * pane wider than its window. Every other element gets the standard HTML view.
 */
public class HTMLFactoryX extends HTMLEditorKit.HTMLFactory {

    public View create(Element elem) {
        View v = super.create(elem);
        // exact classes only: a line break, for one, is a subclass of InlineView and must keep
        // its own view
        if (v.getClass() == InlineView.class) {
            return new WrapInlineView(elem);
        }
        if (v.getClass() == ParagraphView.class) {
            return new WrapParagraphView(elem);
        }
        return v;
    }

    static class WrapInlineView extends InlineView {
        WrapInlineView(Element elem) {
            super(elem);
        }

        /**
         * A minimum of zero lets the paragraph break the run anywhere, even in the middle of a
         * word.
         */
        public float getMinimumSpan(int axis) {
            if (axis == View.X_AXIS) {
                return 0;
            }
            return super.getMinimumSpan(axis);
        }
    }

    static class WrapParagraphView extends ParagraphView {
        WrapParagraphView(Element elem) {
            super(elem);
        }

        /**
         * For a paragraph the minor axis is X, its width; zeroing its minimum keeps the widest run
         * from setting how narrow the paragraph may get.
         */
        protected SizeRequirements calculateMinorAxisRequirements(int axis, SizeRequirements r) {
            r = super.calculateMinorAxisRequirements(axis, r);
            r.minimum = 0;
            return r;
        }
    }
}
