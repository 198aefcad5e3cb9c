/*
 * Puts a panel holding a label and a close button on each tab as it is inserted, and JTabbedPane's
 * add and addTab methods also pass through insertTab. The label reads its title, icon and colour
 * from the pane each time it paints, by finding its own tab's index, so renamed or moved tabs need
 * no update. The close icon is loaded into one static field shared by all panes. The pane does not
 * remove the tab itself: that is left to whoever listens for "close".
 */
package com.meltatra.im.client.util;

import com.meltatra.im.client.manager.ImageDirectory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A blinkable tabbed pane with a close button on every tab. Pressing it selects that tab and
 * fires the property change "close"; the listener then removes the selected tab.
 */
public class CloseButtonTabbedPane extends BlinkableJTabbedPane {

    private static Icon _closeIcon = null;

    public CloseButtonTabbedPane() {
        super();
        // The icon is looked up only while the field is still null, so a missing resource is tried
        // again by each new pane.
        if (_closeIcon == null) {
            URL u = CloseButtonTabbedPane.class.getResource(ImageDirectory.ID_iconClose);
            if (u != null) {
                _closeIcon = new ImageIcon(u);
            }
        }
    }

    public void insertTab(String title, Icon icon, Component component, String tip, int index) {
        super.insertTab(title, icon, component, tip, index);
        // The index is found again because super.insertTab first removes the component if the pane
        // already holds it, which can shift its position.
        setTabComponentAt(indexOfComponent(component), new TabComponent());
    }

    /**
     * Shows the title, icon and colour the pane holds for its tab, so setTitleAt and blinking
     * work as on a plain tab, followed by the close button.
     */
    private class TabComponent extends JPanel implements ActionListener {

        TabComponent() {
            super(new FlowLayout(FlowLayout.LEFT, 0, 0));
            setOpaque(false);

            JLabel label = new JLabel() {
                public String getText() {
                    int i = indexOfTabComponent(TabComponent.this);
                    return (i >= 0) ? getTitleAt(i) : null;
                }

                public Icon getIcon() {
                    int i = indexOfTabComponent(TabComponent.this);
                    return (i >= 0) ? getIconAt(i) : null;
                }

                public Color getForeground() {
                    int i = indexOfTabComponent(TabComponent.this);
                    // While the panel is not yet, or no longer, a tab (index -1), the label's own
                    // colour is used.
                    return (i >= 0) ? getForegroundAt(i) : super.getForeground();
                }
            };
            label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
            add(label);

            JButton btn = new JButton();
            if (_closeIcon != null) {
                btn.setIcon(_closeIcon);
                // The button is 2 pixels larger than the icon, so a 16x16 icon gives an 18x18
                // button.
                btn.setPreferredSize(new Dimension(_closeIcon.getIconWidth() + 2,
                        _closeIcon.getIconHeight() + 2));
            } else {
                btn.setText("x");
                btn.setMargin(new java.awt.Insets(0, 2, 0, 2));
            }
            btn.setFocusable(false);
            btn.setBorderPainted(false);
            btn.setContentAreaFilled(false);
            btn.addActionListener(this);
            add(btn);
        }

        public void actionPerformed(ActionEvent e) {
            // The index is -1 once this panel's tab has been removed.
            int i = indexOfTabComponent(this);
            if (i < 0) {
                return;
            }
            setSelectedIndex(i);
            // The old value is null so the event always fires, since firePropertyChange skips it
            // when the old and new values are equal and not null.
            CloseButtonTabbedPane.this.firePropertyChange("close", null,
                    CloseButtonTabbedPane.this.getComponentAt(i));
        }
    }
}
