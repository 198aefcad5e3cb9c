package com.meltatra.im.client.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JTabbedPane;
import javax.swing.Timer;

/**
 * A tabbed pane whose tabs can be marked as alerted: the title of each alerted tab blinks until
 * the mark is cleared. The mark follows the tab's component, so it survives tabs being added or
 * removed before it.
 */
public class BlinkableJTabbedPane extends JTabbedPane {

    /**
     * Milliseconds between toggles: a title is red for half a second, then plain for half a
     * second.
     */
    private static final int BLINK_RATE = 500;
    private static final Color ALERT_COLOR = Color.red;

    /**
     * Holds tab components, not indices, so a mark keeps its tab when others are inserted or
     * removed.
     */
    private Vector _alerted = new Vector();
    private Timer _timer;
    private boolean _blinkOn = false;

    public BlinkableJTabbedPane() {
        super();
        // A Swing Timer fires on the event dispatch thread, so blink may change the tabs directly.
        _timer = new Timer(BLINK_RATE, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                blink();
            }
        });
    }

    /**
     * Marks or unmarks the tab at index; an index out of range is ignored.
     */
    public void setAlertAt(int index, boolean alert) {
        if (index < 0 || index >= getTabCount()) {
            return;
        }
        Component c = getComponentAt(index);
        if (alert) {
            // Kept free of duplicates, so one removeElement clears a mark.
            if (!_alerted.contains(c)) {
                _alerted.addElement(c);
            }
            if (!_timer.isRunning()) {
                _timer.start();
            }
        } else {
            _alerted.removeElement(c);
            // null restores the default color, in case the tab was left red partway through a
            // blink.
            setForegroundAt(index, null);
            if (_alerted.isEmpty()) {
                _timer.stop();
            }
        }
    }

    public boolean isAlertAt(int index) {
        if (index < 0 || index >= getTabCount()) {
            return false;
        }
        return _alerted.contains(getComponentAt(index));
    }

    public void removeTabAt(int index) {
        if (index >= 0 && index < getTabCount()) {
            // Without this, the mark of a removed tab would keep the timer running with nothing
            // left to blink.
            _alerted.removeElement(getComponentAt(index));
            if (_alerted.isEmpty()) {
                _timer.stop();
            }
        }
        super.removeTabAt(index);
    }

    private void blink() {
        // All alerted tabs flip together, so they blink in step.
        _blinkOn = !_blinkOn;
        for (int i = 0; i < getTabCount(); i++) {
            if (_alerted.contains(getComponentAt(i))) {
                setForegroundAt(i, _blinkOn ? ALERT_COLOR : null);
            }
        }
    }
}
