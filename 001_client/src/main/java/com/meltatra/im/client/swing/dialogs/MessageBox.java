/*
 * Shows a message dialog with up to three buttons and reports which one was pressed. Every
 * constructor leads into the first one. That constructor parks a 1x1 host frame off screen, stores
 * the texts in fields and builds a MessageBoxView dialog owned by that frame, and the dialog reads
 * those outer fields. A click writes the button index into _clickedButton, which the frame and the
 * dialog share. When modal, showing the dialog blocks until a click closes it, so the constructor
 * returns with getClickedButton already set; when non-modal with a listener, the listener's answer
 * decides whether the windows close.
 */
package com.meltatra.im.client.swing.dialogs;

import com.meltatra.im.client.swing.SwingImageManager;
import com.meltatra.im.client.util.AutoOrientationJFrame;
import com.meltatra.im.client.util.DialogButtonsPanel;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.service.util.PlatformUtil;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JLabel;

public class MessageBox extends AutoOrientationJFrame {
    
    /**
     * Owner of the dialog; the constructor sets it to this frame, so close() disposes the host
     * frame as well.
     */
    private Frame parent;
    
    /**
     * Screen point the dialog is moved to after pack(); it is set only here, to (50,50).
     */
    private Point position = new Point(50,50);
    
    private String title, message, b1, b2, b3;
    
    private boolean modal=true;
    
    /**
     * Index of the pressed button as a MessageBoxListener constant, or -1 while no button has been
     * pressed.
     */
    private int  _clickedButton = -1;
    
    /**
     * Set only by the listener constructor; while it is null, every click closes the box.
     */
    private MessageBoxListener _listener = null;
    
    //Constructors
    public MessageBox(Frame f, Point p, String title,
            String msg, String b1txt, String b2txt, String b3txt,boolean modal,boolean ontop) {
        super();
        setTitle(title);
        //hope that it won't be visible
        setLocation(-55, -55);
        this.b1 = b1txt;
        this.b2 = b2txt;
        this.b3 = b3txt;
        this.modal=modal;
        this.title = title;
        this.message = msg;
        
        // Replaces the caller's title set above, so the frame shows the bundle's MessageBox_title
        // while the dialog shows the caller's title.
        setTitle(messageBoxBundle.getString("MessageBox_title"));
        getContentPane().setLayout( new BorderLayout(0,0) );
        setSize( 1,1);
        // Create the frame as invisible.
        if(PlatformUtil.isSun()) {
            setVisible( false );
        } else {
            setVisible( true );
        }
        toFront();
        // The frame owns its own dialog, so close() can take down both windows.
        parent = this;
        setIconImage( SwingImageManager.getAppIcon(this).getImage() );
        viewOptionPane(p, title, message, b1txt, b2txt, b3txt,modal);
    }
    
    public MessageBox(Frame f, Point p, String title,  String msg)
    {
        // Single OK button labelled from the bundle key OK, always modal.
        this(f,p,title,msg,messageBoxBundle.getString("OK"),"","",true,false);
        
    }
    /**
     * Single button labelled from the key OK_1; the caller chooses modal.
     */
    public MessageBox(Frame f, Point p, String title,  String msg , boolean modal,boolean ontop)
    {       this(f,p,title,msg,messageBoxBundle.getString("OK_1"),"","",modal,ontop);
    }
    
    /**
     * Three caller labels, always modal; a null or empty label leaves that button out.
     */
    public MessageBox(Frame f, Point p, String title,
            String msg, String a, String b, String c, boolean ontop)
    {       this(f,p,title,msg,a,b,c,true,ontop);
    }
    

    /**
     * Always non-modal, so the constructor returns while the dialog is open and the listener,
     * stored afterwards, handles the clicks.
     */
    public MessageBox(Frame f, Point p, String title,
    String msg, String a, String b, String c, boolean ontop, MessageBoxListener msgBoxListener)
    {       this(f,p,title,msg,a,b,c,false,ontop);
    	_listener=msgBoxListener;
    }

    /**
     * Gives -1 until a click, then 0, 1 or 2 for the first, second or third button.
     */
    public int getClickedButton() {
    	return _clickedButton;
    }
    
    private final void viewOptionPane(Point p,String s, String m, String b1, String b2, String b3, boolean modal)
    {
        //Create the view and receive events
        if(parent == null) {
            parent = this;
        }
        
        new MessageBoxView(parent);
    }
    
    /**
     * Dialog owned by the host frame; it takes title, message, labels and modal from the enclosing
     * MessageBox.
     */
    class MessageBoxView extends JDialog implements ActionListener {
        
        DialogButtonsPanel pnlButtons;

        public MessageBoxView(Frame parent) {
            super(parent);
            
            setTitle(title);
            setModal(modal);
            
            // Bit mask of the buttons to show: 4 for the first, 2 for the second, 1 for the third.
            // For the labels "Yes", "No" and "" it is 4|2 = 6, so no third button is made.
            int buttons=0; 
            
            if(b1 != null && !("".equals(b1))) {
                buttons = (buttons | 4);
            }
            if(b2 != null && !("".equals(b2))) {
                buttons = (buttons | 2);
            }
            if(b3 != null && !("".equals(b3))) {
                buttons = (buttons | 1);
            }
            
            pnlButtons = new DialogButtonsPanel(this,buttons);
            
            if((buttons & 4) == 4) {
                pnlButtons.setOkButtonLabel(b1);
            }
            if((buttons & 2) == 2) {
                pnlButtons.setCancelButtonLabel(b2);
            }
            if((buttons & 1) == 1) {
                pnlButtons.setHelpButtonLabel(b3);
            }
            
            JLabel lblHeader = new JLabel();
            JLabel lblMessage = new JLabel();
            JLabel lblImgIcon = new JLabel();
            getContentPane().setLayout( new GridBagLayout() );
            setVisible( false );
            setTitle(title);
            
            lblHeader.setText(title);
            // Wrapping the text in html makes the JLabel render the message as HTML, so callers
            // may pass markup such as line-break tags; a null message shows as the text null.
            String msg="<html>" + message + "</html>";
            lblMessage.setText(msg);
            lblImgIcon.setIcon(SwingImageManager.getIcon("/com/meltatra/im/client/images/warning.png",this));
            
            Font font = lblHeader.getFont();
            font = font.deriveFont(Font.BOLD);
            lblHeader.setFont(font);
            
            // The icon spans rows 0 and 1 in column 0; the header and the message stack in column
            // 1, and the buttons go in row 3.
            getContentPane().add( lblImgIcon,
                    new GridBagConstraints( 0, 0, 1, 2,0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 12, 12, 0, 0),0, 0));
            
            getContentPane().add( lblHeader,
                    new GridBagConstraints( 1, 0, 1, 1,0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 12, 11, 0, 12),0, 0));

            
            getContentPane().add( lblMessage,
                    new GridBagConstraints( 1, 1, 1, 1,0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 11, 0, 12),0, 0));
            
            getContentPane().add( pnlButtons,
                    new GridBagConstraints( 1, 3, 1, 1,0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 17, 11, 12, 12),0, 0));
            // Size comes from pack() before the move to position; when modal, the setVisible(true)
            // below blocks until close hides the dialog.
            pack();
            setLocation( position );
            
            setVisible( true );
        }
        
        /**
         * Hides and disposes the dialog, then its host frame, so no window of the box remains.
         */
        public final void close() {
            setVisible(false);
            dispose();
            parent.setVisible(false);
            parent.dispose();
        }
        
        public int getClickedButton() {
            return _clickedButton;
        }
        
        /**
         * Maps the button's action command to an index; a command that matches none keeps the
         * previous value.
         */
        public void actionPerformed(java.awt.event.ActionEvent event) {
        	String actionCommand = event.getActionCommand();
        	if(actionCommand == "ok") {
        		_clickedButton = MessageBoxListener.BUTTON1;
        	} else	if(actionCommand == "cancel") {
        		_clickedButton = MessageBoxListener.BUTTON2;
        	} else	if(actionCommand == "help") {
        		_clickedButton = MessageBoxListener.BUTTON3;
        	}
        	
        	// Non-modal with a listener, the box stays open unless the listener returns true; in
        	// every other case any click closes it.
        	if(!modal && _listener != null) {
        		if(_listener.actionPerformed(_clickedButton)) {
        			close();
        		}
        		
        	} else
            	close();
        }
    }
    
    /**
     * Static, so the delegating constructors can read labels from it inside their this(...) calls.
     */
    static  SafeResourceBundle messageBoxBundle = new SafeResourceBundle("com.meltatra.im.client.swing.dialogs.dialogs");
    
}
