package com.meltatra.im.client.util;

import java.awt.Component;
import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * File dialogs that open in the directory the user last chose a file in. Each method returns
 * the chosen file, or null when the user cancels.
 */
public final class StickyFileChooser {

    /**
     * This is shared by every dialog here. It is null until a file is first chosen, so the first
     * dialog opens in JFileChooser's default directory.
     */
    private static File _lastDir = null;

    private StickyFileChooser() {
    }

    /**
     * Accepts directories and the files whose name ends, in any case, with one of the extensions
     * of a list such as ".gif;.jpg".
     */
    static class ExtensionFilter extends FileFilter {
        private String[] _exts;
        private String _desc;

        ExtensionFilter(String extList, String desc) {
            Vector v = new Vector();
            StringTokenizer st = new StringTokenizer(extList, ";");
            while (st.hasMoreTokens()) {
                // Example: " GIF; .Jpg;" gives ".gif" and ".jpg"; empty tokens are dropped.
                String ext = st.nextToken().trim().toLowerCase();
                if (ext.length() > 0) {
                    if (!ext.startsWith(".")) {
                        ext = "." + ext;
                    }
                    v.addElement(ext);
                }
            }
            _exts = new String[v.size()];
            v.copyInto(_exts);
            _desc = desc;
        }

        public boolean accept(File f) {
            if (f.isDirectory()) {
                return true;
            }
            return hasExtension(f.getName());
        }

        boolean hasExtension(String name) {
            // With an empty list nothing matches, so the filter shows directories only.
            String n = name.toLowerCase();
            for (int i = 0; i < _exts.length; i++) {
                if (n.endsWith(_exts[i])) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The extension a saved file gets when its name has none of the list: the first one.
         */
        String getDefaultExtension() {
            return (_exts.length > 0) ? _exts[0] : "";
        }

        public String getDescription() {
            // Example: "Images (*.gif, *.jpg)", or "(*.gif)" without a description.
            StringBuffer buf = new StringBuffer();
            if (_desc != null && _desc.length() > 0) {
                buf.append(_desc).append(" ");
            }
            buf.append("(");
            for (int i = 0; i < _exts.length; i++) {
                if (i > 0) {
                    buf.append(", ");
                }
                buf.append("*").append(_exts[i]);
            }
            buf.append(")");
            return buf.toString();
        }
    }

    private static JFileChooser createChooser(String ext, String extDesc) {
        JFileChooser fc = new JFileChooser(_lastDir);
        // A null or empty ext gives no filter, so every file is shown.
        if (ext != null && ext.length() > 0) {
            fc.setFileFilter(new ExtensionFilter(ext, extDesc));
        }
        return fc;
    }

    private static File chosen(JFileChooser fc, int ret) {
        // The directory is remembered only on approval; a cancelled dialog leaves it unchanged.
        if (ret != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File f = fc.getSelectedFile();
        if (f != null) {
            _lastDir = f.getParentFile();
        }
        return f;
    }

    /**
     * A dialog with the given title and approve button; ext may be null for all files.
     */
    public static File chooseFile(Component parent, String ext, String extDesc, String title,
            String approveText, String approveMnemonic) {
        JFileChooser fc = createChooser(ext, extDesc);
        if (title != null && title.length() > 0) {
            fc.setDialogTitle(title);
        }
        if (approveMnemonic != null && approveMnemonic.length() > 0) {
            // Only the first character of approveMnemonic is used.
            fc.setApproveButtonMnemonic(approveMnemonic.charAt(0));
        }
        return chosen(fc, fc.showDialog(parent, approveText));
    }

    public static File chooseOpenFile(Component parent, String extList, String desc) {
        JFileChooser fc = createChooser(extList, desc);
        return chosen(fc, fc.showOpenDialog(parent));
    }

    /**
     * A save dialog proposing defaultName (may be null). With ext given, a chosen name that has
     * none of its extensions gets the first one added.
     */
    public static File chooseSaveFile(Component parent, String defaultName, String ext,
            String desc) {
        JFileChooser fc = createChooser(ext, desc);
        if (defaultName != null && defaultName.length() > 0) {
            // The proposed name is placed in the current directory, which is the remembered one
            // when there is one.
            fc.setSelectedFile(new File(fc.getCurrentDirectory(), defaultName));
        }
        File f = chosen(fc, fc.showSaveDialog(parent));
        // The check uses the filter selected when the dialog closed, so if the user switched to
        // all files, the name is kept as typed. Example: "notes" with ".txt;.log" becomes
        // "notes.txt".
        if (f != null && fc.getFileFilter() instanceof ExtensionFilter) {
            ExtensionFilter filter = (ExtensionFilter)fc.getFileFilter();
            if (!filter.hasExtension(f.getName())) {
                f = new File(f.getPath() + filter.getDefaultExtension());
            }
        }
        return f;
    }
}
