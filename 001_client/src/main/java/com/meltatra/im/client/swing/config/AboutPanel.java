/*
 * Builds the read-only "About" panel: a label with the product name and version sits above a
 * scrolling text area that lists the server version, the optional local IP address, the operating
 * system, the JRE, user and directory details, the SSL state and a legal notice. The constructor
 * lays out both rows, registers a mouse listener on the splash label and then fills the text area
 * through initAboutPanel. A double-click on that label opens the platform's system information in
 * a viewer. Calling close() unregisters the listener.
 */
package com.meltatra.im.client.swing.config;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.swing.login.DefaultLoginDialog;
import com.meltatra.im.client.util.EditorUtility;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.iIMUtility;
import com.sun.im.service.util.PlatformUtil;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class AboutPanel extends JPanel {
    /**
     * Localized strings for this panel: the accessible name, the version header at the top of the
     * text and the title of the system-information viewer.
     */
    static SafeResourceBundle aboutPanelBundle =
    new SafeResourceBundle(
    "com.meltatra.im.client.swing.config.config");
    /**
     * Supplies the messenger.name and messenger.version keys used for the version label.
     */
    static SafeResourceBundle brandBundle =
    new SafeResourceBundle(
    "com.sun.im.desktop.brand.brand",
    "com.sun.im.desktop.default.brand.brand");

    JLabel lblUser = new JLabel();
    JLabel lblSplash = new JLabel();
    JLabel lblVersion = new JLabel();
    JScrollPane JScrollPane1 = new javax.swing.JScrollPane();
    JTextArea txtProperties = new javax.swing.JTextArea();
    public AboutPanel() {
        setLayout(new GridBagLayout());
        setSize(275,376);
        setVisible(false);

        // Name and version are joined with one space between them.
        lblVersion.setText(brandBundle.getString("messenger.name") + " " +
        brandBundle.getString("messenger.version"));
        // Row 2 has weighty 0.0, so the label keeps its preferred height and only stretches
        // horizontally.
        add(lblVersion, new GridBagConstraints(
        0, 2, 1, 1, 1.0, 0.0,
        GridBagConstraints.NORTHWEST,
        GridBagConstraints.BOTH,
        new Insets(2, 5, 2, 5), 0, 0));

        JScrollPane1.setOpaque(true);
        // Row 3 has weighty 1.0, so the scroll pane takes all extra vertical space when the panel
        // is resized.
        add(JScrollPane1, new GridBagConstraints(
        0, 3, 1, 1, 1.0, 1.0,
        GridBagConstraints.NORTHWEST,
        GridBagConstraints.BOTH,
        new Insets(2, 5, 2, 5), 0, 0));
        txtProperties.getAccessibleContext().setAccessibleName(
        aboutPanelBundle.getString("about_accessible_Name"));
        txtProperties.setEditable(false);
        // Adding the text area to the viewport makes it the scrolled view.
        JScrollPane1.getViewport().add(txtProperties);
        // A style of 0 is Font.PLAIN, so the text is plain Dialog at 10 points.
        txtProperties.setFont(new Font("Dialog", 0, 10));

        // The listener is kept in a field so that close() can remove this same instance.
        aSymMouse = new SymMouse();
        lblSplash.addMouseListener(aSymMouse);

        // init variables
        initAboutPanel();

    }

    // double-click on the splash label shows the system properties
    final class SymMouse extends MouseAdapter {
        public void mousePressed(MouseEvent event){
            // A click count above 1 matches the second press of a double-click, and also any later
            // press in the same burst, so a triple-click opens the viewer again.
            if( event.getSource() == lblSplash && event.getClickCount() > 1 ){
                EditorUtility.viewSource(
                PlatformUtil.viewSystemInfo(),
                aboutPanelBundle.getString("System_Properties"));
            }

        }
    }

    private SymMouse aSymMouse;

    private final void initAboutPanel() {
        txtProperties.setText(getLabelText());
        // After setText the caret can end up at the end of the text; selecting 0 to 0 moves it
        // back to the start so the view opens at the top.
        txtProperties.select(0,0);
    }

    private final String getLabelText() {
        // Each section ends with its own newline, so sections can be added or removed without
        // changing their neighbours.
        StringBuffer s = new StringBuffer();

        s.append(aboutPanelBundle.getString("lblVersion_text"));

        s.append("\nInstant Messaging Server Version: ");
        s.append(iIMUtility.getNMSVersion());

        s.append("\n");

        // The IP line is written only when this flag is set; otherwise the text goes straight from
        // the server version to the operating system.
        if (iIM.GET_IP) {
            s.append("IP Address: ");

            String hostAddress = PlatformUtil.getLocalHost();

            s.append(hostAddress);
            s.append("\n");
        }

        // O/S
        s.append("Operating System: ");
        s.append(" ");
        s.append(PlatformUtil.getOSName());
        s.append(" ");
        s.append(PlatformUtil.getOSVersion());
        s.append(" ");
        s.append(PlatformUtil.getOSArch());
        s.append("\n");

        // JRE
        s.append("JRE Version: ");
        s.append(PlatformUtil.getJavaVersion());
        s.append("\n");

        s.append("System User Name: ");
        s.append(PlatformUtil.getUserName());
        s.append("\n");

        s.append("User Home: ");
        s.append(PlatformUtil.getHomeDir());
        s.append("\n");

        s.append("User Dir: ");
        s.append(PlatformUtil.getUserDir());
        s.append("\n");

        // This reads a static flag from the login dialog; a blank line comes before the SSL
        // notice.
        if(DefaultLoginDialog._ssl_connection) {
            s.append("\nUsing SSL\n");
        }

        // The legal notice comes last, in English and then French, and ends with two newlines.
        s.append("\n\nCopyright (c) 2003 Acme Software, Inc.  All rights reserved.\n"
                +       "U.S. Government Rights - Commercial software.  \n"
                +       "Government users are subject to the Acme Software, Inc. standard \n"
                +       "license agreement and applicable provisions of the FAR and its supplements.\n"
                +       "Use is subject to license terms.  Acme,  Acme Software,  the Acme logo,  \n"
                +       "Java,  Solaris and  Acme[tm] ONE are trademarks or registered trademarks of\n"
                +       "Acme Software, Inc. in the U.S. and other countries.  \n"
                +       "All SPARC trademarks are used under license and are trademarks or registered\n"
                +       "trademarks of SPARC International, Inc. in the U.S. and other countries.  \n"
                +       "UNIX is a registered trademark in the U.S. and other countries, exclusively\n"
                +       "licensed through X/Open Company, Ltd.\n\n"
                +       "Copyright (c) 2003 Acme Software, Inc. Tous droits reserves.\n"
                +       "L'utilisation est soumise aux termes du contrat de licence.\n"
                +       "Acme,  Acme Software,  le logo Acme,  Java,  Solaris et  Acme[tm] ONE sont\n"
                +       "des marques de fabrique ou des marques deposees de Acme Software, Inc.\n"
                +       "aux Etats-Unis et dans d'autres pays.\n"
                +       "Toutes les marques SPARC sont utilisees sous licence et sont des marques de\n"
                +       "fabrique ou des marques deposees de SPARC International, Inc. aux Etats-Unis\n"
                +       "et dans d'autres pays.\n"
                +       "UNIX est une marque deposee aux Etats-Unis et dans d'autres pays et\n"
                +       "licenciee exlusivement par X/Open Company, Ltd.\n\n");
        return s.toString();
    }

    /**
     * Only the mouse listener is removed; the text and layout are left as they are.
     */
    public final void close(){
        lblSplash.removeMouseListener(aSymMouse);
    }
}
