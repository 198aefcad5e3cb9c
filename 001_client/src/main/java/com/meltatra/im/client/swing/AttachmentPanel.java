/*
 * Builds a panel that lists a message's attachment files, with Open and Save buttons and a
 * right-click popup, and handles the events that drive them. updateAttachmentPanelForMessage fills
 * the shared attachmentNames Vector with File objects resolved through FileStreaming, then tells
 * the list model it changed. A selection or right-click stores the chosen File in selectedFile and
 * enables the matching actions. Open launches the file through Manager, and Save copies it to a
 * path picked with StickyFileChooser; both first check that selectedFile is still among the listed
 * attachments. dispose removes this object as a listener from the buttons, the list and the menu
 * items.
 */
package com.meltatra.im.client.swing;

import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.swing.models.iIMListModel;
import com.meltatra.im.client.swing.models.iIMListRenderer;
import com.meltatra.im.client.util.ClientMessageFactory;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.SmartJPopupMenu;
import com.meltatra.im.client.util.StickyFileChooser;
import com.meltatra.im.client.util.SwingUtils;
import com.sun.im.service.Message;
import com.sun.im.service.util.FileUtility;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class AttachmentPanel implements ActionListener, 
        MouseListener, 
        ListSelectionListener
{
    private JPanel pnlAttachments;
    private JPanel pnlAttachmentActions;

    private JScrollPane attachmentScroller;
    private JButton btnOpenAttachment;
    private JButton btnSaveAttachment;
    private JList attachmentList;
    private JMenuItem miOpenAttachment;
    private JMenuItem miSaveAttachment;
    
    private SmartJPopupMenu popup;

    private static SafeResourceBundle bundle = new SafeResourceBundle("com/meltatra/im/client/swing/swing");

    private iIMFrame theFrame;

    /**
     * Holds File objects rather than names, as the casts in the listeners rely on; it is cleared
     * and refilled for each message.
     */
    private Vector attachmentNames = new Vector( 1 );
    private iIMListModel attachmentModel;
    private iIMListRenderer attachmentRenderer;
    /**
     * Set by valueChanged and mouseReleased and read by open, save and double-click. Loading a new
     * message does not reset it, so each action also checks attachmentNames.contains before using
     * it.
     */
    private File selectedFile = null;


    /**
     * Leaves every component null, so only the frame constructor yields a panel that the other
     * methods can use.
     */
    public AttachmentPanel() {
        super();
    }


    /**
     * Places the scrolled list in column 0, stretching vertically, and a nested panel of two
     * stacked buttons in column 1; both buttons start disabled until a row is selected.
     */
    public AttachmentPanel( iIMFrame frame ) {
        theFrame = frame;

        pnlAttachments = new JPanel();
        GridBagLayout layout = new GridBagLayout();
        pnlAttachments.setLayout( layout );
        
        // attachment list
        // first in the parent panel
        attachmentScroller = new JScrollPane();
        pnlAttachments.add( attachmentScroller,
            new GridBagConstraints( 0, 0, 1, 1, 0.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.VERTICAL, 
                new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        
        // buttons in a nested panel
        pnlAttachmentActions = new JPanel();
        pnlAttachmentActions.setLayout( new GridBagLayout() );

        btnOpenAttachment = new JButton();
        SwingUtils.setupButton( btnOpenAttachment, bundle, "AttachmentPanel_btnOpen_text", "AttachmentPanel_btnOpen_text_M", null, null );
        btnOpenAttachment.setEnabled( false );
        pnlAttachmentActions.add( btnOpenAttachment,
            new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 
                new Insets( 2, 5, 2, 5 ), 0, 0 ) );

        btnSaveAttachment = new JButton();
        SwingUtils.setupButton( btnSaveAttachment, bundle, "AttachmentPanel_btnSave_text", "AttachmentPanel_btnSave_text_M", null, null );
        btnSaveAttachment.setEnabled( false );
        pnlAttachmentActions.add( btnSaveAttachment,
            new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 
                new Insets( 2, 5, 2, 5 ), 0, 0 ) );

        pnlAttachments.add( pnlAttachmentActions,
            new GridBagConstraints( 1, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, 
                new Insets( 2, 5, 2, 5 ), 0, 0 ) );

        // initialize the list
        attachmentList = new JList();
        attachmentList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        // The model and renderer are built around the same attachmentNames Vector, and every later
        // edit to it is followed by attachmentModel.changed so the list repaints.
        attachmentModel = new iIMListModel( attachmentList, attachmentNames );
        attachmentRenderer = new iIMListRenderer( attachmentModel );
        attachmentList.setCellRenderer( attachmentRenderer );
        attachmentList.setModel( attachmentModel );
        attachmentModel.changed( attachmentNames );
        attachmentScroller.setViewportView( attachmentList );

        pnlAttachments.setPreferredSize( new Dimension( 385, 65 ) );
        attachmentScroller.setMinimumSize( new Dimension( 200, 60 ) );
        attachmentScroller.setPreferredSize( new Dimension( 200, 60 ) );
        
        // prepare the popup menu for use
        miOpenAttachment = SwingUtils.menuItem( this, bundle, "AttachmentPanel_miOpen_text", "AttachmentPanel_miOpen_text_M", null );
        miOpenAttachment.setFont( miOpenAttachment.getFont().deriveFont( Font.BOLD ) );
        miSaveAttachment = SwingUtils.menuItem( this, bundle, "AttachmentPanel_miSave_text", "AttachmentPanel_miSave_text_M", null );

        btnOpenAttachment.addActionListener( this );
        btnSaveAttachment.addActionListener( this );
        attachmentList.addListSelectionListener( this );
        attachmentList.addMouseListener( this );
    }


    // ActionListener methods.

    public void actionPerformed( ActionEvent event ) {
        Object o = event.getSource();

        Manager.Out("DEBUG: In AttachmentPanel, actionPerformed");

        // Buttons and popup items share the same handlers, so both routes run the same checks.
        if( o == btnOpenAttachment || o == miOpenAttachment ) {
            openSelectedAttachment();
            return;

        } else if( o == btnSaveAttachment || o == miSaveAttachment ) {
            saveSelectedAttachment();
            return;
        }
    }
    
    
    // ListSelectionListener methods.
    
    public void valueChanged( ListSelectionEvent e ) {
        // Skips intermediate events while a selection is still being dragged and acts once on the
        // final value.
        if( e.getValueIsAdjusting() ) return;
        
        // With nothing selected, neither action is offered.
        if( attachmentList.isSelectionEmpty() ) {
            btnOpenAttachment.setEnabled( false );
            btnSaveAttachment.setEnabled( false );
            
        } else {
             selectedFile = (File)attachmentList.getSelectedValue();
             
             if( selectedFile != null ) {
                 // Open is enabled only for files that Manager can launch and that FileStreaming
                 // does not flag as bad; Save is allowed for any file.
                 btnOpenAttachment.setEnabled( isOpenable( selectedFile ) );
                 btnSaveAttachment.setEnabled( true );
             }
             else
             {
                 System.err.println("attachmentPanel: Attachment list selection listener: Unknown error: can't do nothing with attachment");
             }
        }
    }


    private boolean isOpenable( File f ) {
        return Manager.isFileLaunchable( f.getName() ) && !FileStreaming.getInstance().isBadFile( f.getName() );
    }


    private void openSelectedAttachment() {
        // The bad-file test is applied when the button or popup item is enabled; here only
        // launchability is checked before launching.
        if( selectedFile != null && attachmentNames.contains( selectedFile ) ) {
            if( Manager.isFileLaunchable( selectedFile.getName() ) ) { 
                try {
                    Manager.launchFile( selectedFile );

                } catch( Exception x ) {
                    // A failed launch is only printed; the user sees no message.
                    System.out.println( "AttachmentListener.mouseClicked(): Exception thrown while trying to execute a file: " + x);
                }
            } 
        }
    }


    private void saveSelectedAttachment() {
        if( selectedFile != null && attachmentNames.contains( selectedFile ) ) {
            // Offers the attachment's own name as the default; a cancelled chooser returns null
            // and nothing is copied.
            File f = StickyFileChooser.chooseSaveFile( theFrame, selectedFile.getName(), null, null );

            if( f == null ) return;
            FileUtility.copyFile( selectedFile, f );
        }
    }


    // MouseListener methods.

    public void mouseClicked( MouseEvent e ) {
        Object o = e.getSource();

        // Acts on the file selected by the first click of the pair: an openable file is launched,
        // and any other file goes straight to the save dialog.
        if( o == attachmentList &&  
                SwingUtilities.isLeftMouseButton( e ) && 
                e.getClickCount() > 1 ) { // double click
            
            if( selectedFile != null && attachmentNames.contains( selectedFile ) ) {
                if( isOpenable( selectedFile ) ) {
                    try {
                        Manager.launchFile( selectedFile );

                    } catch( Exception x ) {
                        System.out.println( "AttachmentListener.mouseClicked(): Exception thrown while trying to execute a file: " + x);
                    }

                } else {
                    File f = StickyFileChooser.chooseSaveFile( theFrame, selectedFile.getName(), null, null );

                    if( f == null ) return;

                    FileUtility.copyFile( selectedFile, f );
                }
            }
        }
    }


    public void mouseEntered(MouseEvent mouseEvent) {}
    public void mouseExited(MouseEvent mouseEvent) {}
    public void mousePressed(MouseEvent mouseEvent) {}

    public void mouseReleased( MouseEvent e ) {
        Object o = e.getSource();

        if( o == attachmentList ) {
            // If the row under the pointer is not already selected, for example on a right-click,
            // it is selected first so the popup acts on that row. locationToIndex returns the
            // nearest row, so a click below the last row picks the last row.
            if( ! attachmentList.isSelectedIndex( attachmentList.locationToIndex( e.getPoint() ) ) ) {             
                attachmentList.setSelectedIndex( attachmentList.locationToIndex( e.getPoint() ) );
                selectedFile = (File)attachmentList.getSelectedValue();
            }

            // The popup is created on first use and refilled each time it is shown. Testing both
            // isRightMouseButton and isPopupTrigger covers platforms that report the popup trigger
            // on release.
            if( selectedFile != null && ( SwingUtilities.isRightMouseButton( e ) || e.isPopupTrigger() ) ) {
                if( popup == null ) popup = new SmartJPopupMenu();
                if( popup != null ) {
                    popup.removeAll();

                    // show the menu where the mouse right-clicked
                    popup.add( miOpenAttachment );
                    popup.add( miSaveAttachment );
                    
                    // Uses the same isOpenable rule as the Open button, so the popup never offers
                    // Open for a file the button would refuse.
                    miOpenAttachment.setEnabled( isOpenable( selectedFile ) );

                    popup.show( e.getComponent(), new Point( e.getX(), e.getY() ) );
                }
            }
        }
    }


    public boolean attachmentsPresent() {
        // True once updateAttachmentPanelForMessage has added at least one file.
        return ( attachmentNames != null && attachmentNames.size() > 0 );
    }


    public JPanel getAttachmentPanel() {
        return pnlAttachments;
    }

    /**
     * Disables both buttons, then lists this message's attachments only.
     */
    public void updateAttachmentPanelForMessage(Message m)
    {
        // Clearing first means a message without attachments (a null list) leaves an empty panel
        // with both buttons disabled, instead of the previous message's files.
        btnOpenAttachment.setEnabled(false);
        btnSaveAttachment.setEnabled(false);
        attachmentNames.removeAllElements();
        attachmentModel.changed(attachmentNames);

        List list = ClientMessageFactory.getAttachmentList(m);

        if(list == null)
            return;

        FileStreaming fs = FileStreaming.getInstance();
        Iterator itr = list.iterator();
        while (itr.hasNext()) 
        {
            // Each attachment name is resolved to a File by FileStreaming, and those File objects
            // are what the list shows and what the actions open or copy.
            attachmentNames.add(fs.getFile((String) itr.next() ));
        }

        attachmentModel.changed(attachmentNames);
    }

    public final void dispose() {

        // Removes this object from every component it listens to, including the popup items, so
        // the panel's components no longer call back into it.
        btnOpenAttachment.removeActionListener( this );
        btnSaveAttachment.removeActionListener( this );
        attachmentList.removeListSelectionListener( this );
        attachmentList.removeMouseListener( this );
        miOpenAttachment.removeActionListener( this );
        miSaveAttachment.removeActionListener( this );
    }

}
