package com.meltatra.im.client.swing.communicator;

import com.sun.im.service.util.PlatformUtil;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renderer for Buddy List Tree
 */

public class BuddyListTreeCellRenderer extends DefaultTreeCellRenderer {

    /**
     * <code>getTreeCellRendererComponent</code> method. Overrides base
     * behavior for changing the icons, text and tool tip shown based on the
     * node.
     * 
     * @param tree -
     *            a <code>Jtree</code> value
     * @param value -
     *            an <code>Object</code> value
     * @param sel -
     *            a <code>boolean</code> value
     * @param expanded -
     *            a <code>boolean</code> value
     * @param leaf -
     *            a <code>boolean</code> value
     * @param row -
     *            an <code>int</code> value
     * @param hasFocus -
     *            a <code>boolean</code> value
     * @return a <code>Component</code> value
     */

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row,
            boolean hasFocus) {
        // Every value given to this renderer must be a BaseTreeNode or the cast throws.
        BaseTreeNode node = (BaseTreeNode) value;
        // The icons are set before calling super, which picks among them from the expanded and
        // leaf flags.
        setOpenIcon(node.getOpenIcon());
        setClosedIcon(node.getClosedIcon());
        setLeafIcon(node.getLeafIcon());

        JLabel lbl = (JLabel) super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        // The text is replaced after super, so the node's name is shown instead of its toString.
        setText(node.getName());
        this.setToolTipText(node.getToolTip());
        if (sel) {
            // The white selected foreground is set only on Windows; other platforms keep the look
            // and feel's colour.
            if (PlatformUtil.isWin())
                lbl.setForeground(Color.white);

        }
        return lbl;
    }

    /**
     * Transparent background.
     */
    public Color getBackgroundNonSelectionColor() {
        // Returning null paints no background, so the tree's own background shows through
        // unselected cells.
        return null;
    }

    /**
     * Transparent background.
     */
    public Color getBackground() {
        return null;
    }

}
