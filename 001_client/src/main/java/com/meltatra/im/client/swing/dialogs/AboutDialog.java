/*
 * Shows a non-resizable dialog with two tabs. The first tab holds a logo, a bold version label, an
 * HTML legal notice and a footer image. The second holds a read-only two-column table of session
 * and platform facts. initComponents collects those facts from Manager, CurrentUserManager and
 * PlatformUtil, works out the server host and port, the SSL status and the log file list, and
 * passes the rows to InfoTableModel. ToolTipRenderer shows a cell's full text as a tool tip when
 * the text is wider than its column, and the constructor calls pack after building so the dialog
 * takes its preferred size.
 */
package com.meltatra.im.client.swing.dialogs;

import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.swing.SwingImageManager;
import com.meltatra.im.client.util.AutoOrientationJDialog;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.service.util.PlatformUtil;
import com.sun.im.service.util.StringUtility;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public class AboutDialog extends AutoOrientationJDialog {
    public AboutDialog(Frame parent) {
        super(parent);
        initComponents();
        pack();
    }

    private void initComponents() {
        JTabbedPane tabs = new JTabbedPane();
        JLabel lblFooterimage = new JLabel();
        JLabel lblVersion = new JLabel();
        JLabel lblImage = new JLabel();
        JPanel aboutPanel = new JPanel();
        JPanel infoPanel = new JPanel();
        
        JEditorPane editor = new JEditorPane();
        editor.setContentType("text/html");
        editor.setEditable(false);
        
        getContentPane().setLayout(new GridBagLayout());
        String server_host = null, server_port = null;
        // The property must be set, because lastIndexOf is called on it directly. The split is
        // made at the last colon, so "chat.host:5223" gives host "chat.host" and port "5223". A
        // value with no colon keeps the whole value as the host and shows 5222, the standard XMPP
        // client port. Since k must be above 0, a colon in the first position counts as no colon.
        String server = Manager.NetLertProperties.getProperty("net.nms");
        String resource = Manager.NetLertProperties.getProperty("net.resource");
        int k = server.lastIndexOf(":");
        if(k>0) {
            server_host = server.substring(0,k);
            server_port = server.substring(k+1);
        } else {
            server_host = server;
            server_port = "5222";
        }

        boolean secureGateway = false;
        // The gateway counts as secure only when its URL parses and has the https scheme; a URL
        // that fails to parse leaves the flag false, because the exception is swallowed.
        if( null != Manager.gateway_url ) {
            try {
                URI uri = new URI(Manager.gateway_url);
                if( "https".equalsIgnoreCase(uri.getScheme()) ) 
                    secureGateway = true;
            } catch (Exception e) {
            }
        }
        
        String ssl;
        // The table reports SSL as in use when any one of three is true: the SSL flag, TLS, or an
        // https gateway.
        if(Manager._use_ssl || Manager.usingTLS || secureGateway)
            ssl = aboutBundle.getString("about_usessl");
        else
            ssl = aboutBundle.getString("about_notssl");
        String logs = "";
        String[] logFiles = Manager.getLogFiles();
        // Each name gets a comma after it, so {"a.log", "b.log"} builds "a.log,b.log," and the
        // trim below gives "a.log,b.log". With no files the string stays empty and the len>0 check
        // skips the trim.
        for(int i=0;i<logFiles.length;i++) {
            logs = logs+logFiles[i];
            logs += ",";
        }
        
        // remove trailing ","
        int len = logs.length();
        if(len>0) logs=logs.substring(0,len-1);
        
        String columnNames[] = {
                aboutBundle.getString("about_info"),
                aboutBundle.getString("about_details") };
        
        // Each row is a label and its value. The priority is turned into text with +"" so the
        // details column holds strings.
        Object data[][] = {
                { aboutBundle.getString("about_currentuid"), StringUtility.getLocalPartFromAddress(CurrentUserManager.getCurrentUserID())},
                { aboutBundle.getString("about_session"), resource },
                {aboutBundle.getString("about_priority"), Manager.getSessionPriority()+""},
                { aboutBundle.getString("about_jvm"), PlatformUtil.getVMVersion() },
                { aboutBundle.getString("about_os"), PlatformUtil.getOSName() },
                { aboutBundle.getString("about_osv"), PlatformUtil.getOSVersion() },
                { aboutBundle.getString("about_softwarev"), aboutBundle.getString("about_javaim")},
                { aboutBundle.getString("about_serverhost"), server_host },
                { aboutBundle.getString("about_serverport"), server_port },
                { aboutBundle.getString("about_sslstatus"), ssl },
                {aboutBundle.getString("about_debug"), Manager.debugEnabled()?aboutBundle.getString("about_enabled"):aboutBundle.getString("about_disabled")},
                {aboutBundle.getString("about_logfiles"), logs}};

        
        InfoTableModel infoModel = new InfoTableModel(data, columnNames);
        JTable infoTable = new JTable(infoModel);
        // JTable uses this renderer for any column whose getColumnClass returns String, and that
        // class comes from the first row's values.
        infoTable.setDefaultRenderer(String.class, new ToolTipRenderer());
        
        JScrollPane infoScrollPane = new JScrollPane(infoTable);
        // Fixing the column order keeps the label column on the left of each value.
        infoTable.getTableHeader().setReorderingAllowed(false);
        
        tabs.add(aboutPanel);
        tabs.add(infoPanel);
        
        // A tiny preferred size keeps the details tab from enlarging the tabbed pane, so the about
        // tab sets the size after pack and the table scrolls inside its tab.
        infoPanel.setPreferredSize(new Dimension(10,10));
        
        // Tab titles are set by index, following the add order: 0 is the about panel and 1 is the
        // details panel.
        tabs.setTitleAt(0,aboutBundle.getString("About"));
        tabs.setTitleAt(1,aboutBundle.getString("about_details"));
        
        
        Font font = lblVersion.getFont().deriveFont(Font.BOLD);
        
        lblVersion.setFont(font);
        
        aboutPanel.setLayout(new GridBagLayout());
        infoPanel.setLayout(new GridLayout());
        infoPanel.add(infoScrollPane);
        
        ImageIcon ico = SwingImageManager.getIcon("/com/sun/im/desktop/brand/logo_sun.png",
                "/com/sun/im/desktop/default/brand/logo_sun.png", this);
        lblImage.setIcon(ico);
        
        setTitle(aboutBundle.getString("About"));
        
        // Set version string
        lblVersion.setText(aboutBundle.getString("about_version"));
        
        lblFooterimage.setIcon(SwingImageManager.getIcon("/com/sun/im/desktop/default/brand/logo_login_footer.png", this));
        
        // Giving the editor the dialog's background makes the HTML text blend into the panel.
        editor.setBackground(this.getBackground());
        editor.setText(getLabelText());
        
        // These constraints are reused for every row of the about panel; anchor, fill and weightx
        // carry over from row to row.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        aboutPanel.add(lblImage, gridBagConstraints);
        
        aboutPanel.setBorder(BorderFactory.createRaisedBevelBorder());
        
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(12, 12, 0, 0);
        aboutPanel.add(lblVersion, gridBagConstraints);
        
        
        gridBagConstraints.gridy = 2;
        // Only the editor row gets vertical weight, so any extra height goes to the legal text;
        // weighty is reset to 0 for the footer row.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 10, 0, 0);
        aboutPanel.add(editor, gridBagConstraints);
        
        gridBagConstraints.gridy = 3;
        gridBagConstraints.weighty = 0.0;
        gridBagConstraints.insets = new Insets(12, 12, 12, 0);
        aboutPanel.add(lblFooterimage, gridBagConstraints);
        // The tabbed pane fills the only cell of the content pane with no insets.
        this.getContentPane().add(tabs, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.setResizable(false);
        
    }
    
    /**
     * Returns a fixed HTML notice at font size 3 in which each line starts with a <br>; it
     * contains no runtime values.
     */
    private final String getLabelText()
    {
        StringBuffer s = new StringBuffer();
        s.append("<html><font size=3>")
        .append("<br>Copyright &#169; 2006 Example Corp. All rights reserved.")
        .append("<br>Example Corp. has intellectual property rights relating to")
        .append("<br>technology embodied in the product that is described in this document. ")
        .append("<br>In particular, and without limitation, these intellectual property rights")
        .append("<br>may include one or more of the U.S. patents listed at")
        .append("<br>http://www.corp.example/patents and one or more additional patents or")
        .append("<br>pending patent applications in the U.S. and in other countries.")
        .append("<br>U.S. Government Rights - Commercial software. Government users are")
        .append("<br>subject to the Example Corp. standard license agreement and")
        .append("<br>applicable provisions of the FAR and its supplements.")
        .append("<br>Use is subject to license terms.")
        .append("<br>This distribution may include materials developed by third parties.")
        .append("<br>Example, Example Corp., the Example logo, Java and Example Java System")
        .append("<br>Instant Messaging are trademarks or registered trademarks of")
        .append("<br>Example Corp. in the U.S. and other countries.")
        .append("</font></html>");
        
        return s.toString();
    }
    
    
    
    /**
     * Wraps the arrays that are passed in, giving a read-only table whose size follows their
     * lengths.
     */
    class InfoTableModel extends AbstractTableModel {
        private String columnNames[] = null;
        private Object data[][] = null;
        
        private InfoTableModel(Object data[][], String columnnames[]) {
            super();
            this.data = data;
            this.columnNames = columnnames;
        }
        
        public int getColumnCount() {
            return columnNames.length;
        }
        
        public int getRowCount() {
            return data.length;
        }
        
        public String getColumnName(int col) {
            return columnNames[col];
        }
        
        public Object getValueAt(int row, int col) {
            return data[row][col];
        }
        
        /**
         * The class is taken from row 0, so the table needs at least one row with a non-null value
         * in every column.
         */
        public Class getColumnClass(int c) {
            return getValueAt(0, c).getClass();
        }
        
        /**
         * Every cell is read-only, so clicking a row never opens an editor.
         */
        public boolean isCellEditable(int row, int col) {
            return false;
        }
    }
    
    class ToolTipRenderer extends DefaultTableCellRenderer {
        /**
         * The renderer measures the value's width in the label's font and compares it with the
         * column's current width, so a 300-pixel string in a 200-pixel column gets its full text
         * as a tip. The tip is cleared in the else branch because the same label is reused for
         * every cell.
         */
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JLabel label = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (value instanceof String) {
                String text = (String)value;
                FontMetrics metrics = label.getFontMetrics(label.getFont());
                int width = metrics.charsWidth(text.toCharArray(), 0, text.length());
                if (width > table.getColumnModel().getColumn(column).getWidth()) {
                    label.setToolTipText(text);
                } else {
                    label.setToolTipText(null);
                }
            }
            return label;
        }
    }
    /**
     * The bundle is static, so every dialog instance shares one copy that is loaded when the class
     * initializes.
     */
    static  SafeResourceBundle aboutBundle = new SafeResourceBundle("com.meltatra.im.client.swing.dialogs.dialogs");

    
}
