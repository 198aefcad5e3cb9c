/*
 * Base frame for the client's windows. It tracks window activation and focus in flags, registers
 * itself with ApplicationManager while shown, and passes size and location through Manager before
 * applying them. It draws attention by raising or flashing itself. Flashing and always-on-top go
 * through JNILink native calls when those are available; otherwise the frame is only brought to
 * the front. One _isFrameBlinking flag drives the background blink loop, which
 * setFrameBlinking(false) or dispose stops.
 */
package com.meltatra.im.client.swing;

import com.meltatra.im.client.jni.JNILink;
import com.meltatra.im.client.manager.ApplicationManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.util.AutoOrientationJFrame;
import com.meltatra.im.client.util.SafeResourceBundle;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class iIMFrame extends AutoOrientationJFrame
    implements ActionListener, ItemListener, WindowListener, FocusListener {
    private FlashRunnable _frameFlasher;

    protected boolean _isFrameOnTop = false;
    protected boolean _isActive = false;
    protected boolean _hasFocus = false;
    /**
     * Milliseconds the blink thread sleeps between flashes.
     */
    private static final int NOTIFY_BLINK_RATE = 1500;
    protected boolean _isFrameBlinking = false;

    public iIMFrame() {
        // The close control does nothing here because windowClosing is empty, so closing needs an
        // override or an explicit dispose.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setIconImage(SwingImageManager.getAppIcon(this).getImage());
        addWindowListener(this);
        addFocusListener(this);

		setTitle(iIMFrameBundle.getString("iIMFrame_title"));
    }
  

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowOpened(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    /**
     * _isActive and _hasFocus mirror the latest window and focus events.
     */
    public void windowActivated(WindowEvent e) {
        _isActive = true;
    }

    public void windowDeactivated(WindowEvent e) {
        _isActive = false;
    }

    public void windowClosing(WindowEvent event) {
    }

    public void focusGained(FocusEvent e) {
        _hasFocus = true;
    }

    public void focusLost(FocusEvent e) {
        _hasFocus = false;
    }


    /* ItemListener Interface */

    public void itemStateChanged(ItemEvent event) {
    }


    /* ActionListener Interface */

    public void actionPerformed(ActionEvent event) {
    }


    /* Frame Ops */

    public void dispose() {
        // stop the blinker
        _isFrameBlinking = false;

        // Clearing the flag first lets a running blink thread exit after its current sleep. The
        // listeners are removed and the frame is deregistered before the window itself is
        // released.
        removeFocusListener(this);
        removeWindowListener(this);
        ApplicationManager.removeActiveObject(this);
        super.dispose();
    }


    private final class FlashRunnable implements Runnable {
        public void run() { JNILink.flashWindow(iIMFrame.this); }
    }

    public final void flashOnce() {
        // One FlashRunnable is reused, and invokeLater runs the native flash on the Swing event
        // thread.
        if (_frameFlasher == null)
            _frameFlasher = new FlashRunnable();
        SwingUtilities.invokeLater(_frameFlasher);
    }

    public final void setOnTop(boolean b) {
        // Does nothing when the state is unchanged or the native library is not loaded, so
        // _isFrameOnTop only records states that were actually applied.
        if ((b == _isFrameOnTop) || !JNILink.JNI_LOADED)
            return;
        _isFrameOnTop = b;
        Manager.Out("   DEBUG NLFrame: setOnTop() " + _isFrameOnTop);
        JNILink.alwaysOnTop(this, _isFrameOnTop);
        if (!b) // restore focus otw focus lost
            SwingUtilities.invokeLater(new Runnable() { public void run() { toFront(); }});
    }

    public void toFront() {
        toFront(true);
    }

    public void toFront(boolean stealFocus) {
        // Restores from iconified first. Without stealing focus the native call raises the window;
        // otherwise Swing's toFront is used.
        if (getState() == ICONIFIED)
            setState(NORMAL);
        if (!stealFocus && JNILink.USE_WIN_JNI)
            JNILink.toFront(this);
        else
            super.toFront();
    }

    public void setVisible(boolean b) {
        // Registration happens only on a hidden-to-shown change, so repeated setVisible(true)
        // calls do not add the frame twice.
        if (b && !isVisible())
            ApplicationManager.addActiveObject(this);
        super.setVisible(b);
    }

    public void setSize(int w, int h) {
        // Width and height go through Manager.getValidSize, and locations through
        // Manager.getValidPoint, before reaching the frame.
        Dimension d = Manager.getValidSize(this, w, h);
        super.setSize( d.width, d.height );
    }

    public void setLocation(int x, int y) {
        Point p = Manager.getValidPoint(this, new Point(x, y));
        super.setLocation( p.x, p.y );
    }

    public void setLocation(Point p) {
		super.setLocation( Manager.getValidPoint(this, p) );
    }

    public void setFrameBlinking(boolean b) {
        if (b)
            startBlinkThread();
        else
            _isFrameBlinking = false;
    }

    public final void startBlinkThread() {
        if (_isFrameBlinking)
            return;
        _isFrameBlinking = true;
        // Without Windows native support the frame is raised now and again after pending events.
        // The flag stays true, so further start calls do nothing until setFrameBlinking(false).
        if (!JNILink.USE_WIN_JNI) {
           toFront();
           SwingUtilities.invokeLater(new Runnable() { public void run() { toFront(); }});
           return;
        }
        Thread t = new Thread(new Runnable() {
                public void run() {
                    Manager.Out("DEBUG: Frame blinker thread starting");
                    // Each pass sleeps 1500 ms, then flashes once. The flag is checked again after
                    // the sleep, so a stop during the sleep adds no extra flash, though the thread
                    // can take up to 1.5 s to end.
                    while (_isFrameBlinking) {
                       try {
                            Thread.sleep(NOTIFY_BLINK_RATE);
                        } catch (Exception e) {
                            System.out.println(e);
                        }
                        if (_isFrameBlinking)
                            flashOnce();
                    }
                    Manager.Out("DEBUG: Frame blinker thread terminating");
                }
            });
         t.start();
    }

	/**
	 * Static, so it is set at class initialization, before any constructor reads the title from
	 * it.
	 */
	static SafeResourceBundle iIMFrameBundle = new SafeResourceBundle("com.meltatra.im.client.swing.swing");
}
