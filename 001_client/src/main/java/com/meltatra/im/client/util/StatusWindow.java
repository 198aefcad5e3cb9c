package com.meltatra.im.client.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.Timer;

/**
 * A small borderless window that shows a status line at a screen point for a few seconds,
 * without taking the focus from the window the user works in. A click closes it at once.
 */
public class StatusWindow extends JWindow {

    private static final int SHOW_TIME = 5000;

    private Point _location;
    private Timer _timer;

    /**
     * Builds the window around the label and shows it at once; the label may be changed later
     * and shown again with showStatusScreen.
     */
    public StatusWindow(Frame owner, JLabel label, Point p, Color bg) {
        super(owner);
        _location = p;

        JPanel pnl = new JPanel(new BorderLayout());
        pnl.setBackground(bg);
        pnl.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.gray),
                BorderFactory.createEmptyBorder(4, 8, 4, 8)));
        pnl.add(label, BorderLayout.CENTER);
        getContentPane().add(pnl);
        // The window is not focusable, so showing it leaves the keyboard focus where it was.
        setFocusableWindowState(false);

        MouseAdapter hide = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                setVisible(false);
            }
        };
        // The listener is set on both, so a click on the text or on the frame around it closes the
        // window.
        pnl.addMouseListener(hide);
        label.addMouseListener(hide);

        _timer = new Timer(SHOW_TIME, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
        // The timer fires once per showing, and restart gives a full SHOW_TIME of 5000 ms each
        // time.
        _timer.setRepeats(false);

        showStatusScreen();
    }

    /**
     * Shows the window again, sized to the label's current text, for another few seconds.
     */
    public void showStatusScreen() {
        // The window is packed before it is placed, so it fits text changed since the last
        // showing.
        pack();
        setLocation(_location);
        setVisible(true);
        _timer.restart();
    }

    public void close() {
        // The timer is stopped first so it cannot act on the window after dispose.
        _timer.stop();
        setVisible(false);
        dispose();
    }
}
