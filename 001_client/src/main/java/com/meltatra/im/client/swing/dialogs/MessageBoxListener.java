/*
 * Callback for non-modal message boxes; returning true closes the box.
 */
package com.meltatra.im.client.swing.dialogs;

public interface MessageBoxListener {

    public static int BUTTON1 = 0;
    public static int BUTTON2 = 1;
    public static int BUTTON3 = 2;
    
	public boolean actionPerformed(int buttonIndex);
}
