/*
 * Static helpers for the chat text editors: saving and loading files and serialized objects,
 * changing and reading character styles in a JTextPane, moving HTML text in and out of editor
 * panes, and naming or clearing files on disk. File helpers either hand off to FileUtility or use
 * plain streams, and they report failures by printing to standard output; they show a dialog only
 * when a frame is passed. Most style setters change the pane's input attributes and apply them,
 * while the style getters all read through getCaretAttributes, which looks at the character before
 * a position. HTML loading reuses the lazily created static documentLoader, and the text getters
 * return ID_GETTEXT_ERROR instead of throwing.
 */
package com.meltatra.im.client.util;

import com.sun.im.service.util.FileUtility;
import com.sun.im.service.util.HTMLDocumentLoader;
import com.sun.im.service.util.ImageDictionary;
import com.sun.im.service.util.PlatformUtil;
import com.sun.im.service.util.StringUtility;
import com.sun.im.service.util.Worker;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.TextAction;
import javax.swing.text.html.HTMLDocument;

/**
 * This class contains Utility methods for Text Editors used in Instant
 * Messaging.
 * 
 */
public class EditorUtility {

  /**
   * Created on first use by overwriteHtmlDocumentText and reused by every later call.
   */
  public static HTMLDocumentLoader documentLoader;

  public static ImageDictionary _dic = new ImageDictionary();

  /**
   * Supplies the localized "not found" message that loadByte shows.
   */
  private static SafeResourceBundle _bundle = new SafeResourceBundle("com.meltatra.im.client.util.util"); //$NON-NLS-1$

  /**
   * Returned by getHtmlDocumentText, getHtmlDocumentBody and getDocumentText when writing fails,
   * so callers always receive a string and never an exception.
   */
  final static String ID_GETTEXT_ERROR = "** Error parsing text - Document may have been corrupted **"; //$NON-NLS-1$


  public static void writeString(File file, String s) {
    FileUtility.writeString(file, s);
  }

  public static final void save(String path, String s, Worker w) {
    FileUtility.save(new File(path), s, w);
  }

  public static void save(File file, String s, Worker w) {
      FileUtility.save(file, s, w);
  }

  /**
   * If file f is not null, this method saves the specified image to the
   * specified file. If file f is null, this method does nothing. 
   * @param f  the output file
   * @param img  the BufferedImage to be written to file f
   * @param quality  a number between 0.0 and 1.0 indication the image quality.  The larger
   * the number, the better the image quality.
   * @param useBaselineDCT  sets whether or not to force the output stream to have baseline
   * Huffman tables.
   */
  public static void saveImage(File f, BufferedImage img, float quality,
      boolean useBaselineDCT) {
    // A null file writes nothing. Any encoding or I/O failure is only printed, so the caller
    // cannot tell whether the image was saved.
    if (f == null) {
      return;
    }
    try {
      FileOutputStream out = new FileOutputStream(f);
      JPEGImageEncoder enc = JPEGCodec.createJPEGEncoder(out);
      JPEGEncodeParam param = enc.getDefaultJPEGEncodeParam(img);
      param.setQuality(quality, useBaselineDCT);
      enc.setJPEGEncodeParam(param);
      enc.encode(img);
      out.flush();
      out.close();
    } catch (Exception e) {
      System.out.println("saveImage:" + e);
    }

  }

  public static final void save(String path, byte[] b) {
    FileUtility.save(new File(path), b);
  }

  public static final void save(File file, byte[] b) {
      FileUtility.save(file, b);
  }

  /**
   * A null file is ignored. writeObject throws if o is not serializable, and that exception is
   * printed and not passed on.
   */
  public static final void saveObject(File f, Object o) {
      if (f == null)
          return;
   
      try {
          FileOutputStream fo = new FileOutputStream(f);
          ObjectOutputStream out = new ObjectOutputStream(fo);
          out.writeObject(o);
          out.flush();
          fo.close();
          out.close();
      } catch (Exception e) {
          System.out.println("saveObject:" + e);
      }
  }

  /**
   * Returns null for a null file and for any read or class-resolution failure, so a null result
   * does not tell an error apart from a stored null.
   */
  public static final Object loadObject(File f) {
      if (f == null)
          return null;
   
      Object o = null;
      
      try {
          FileInputStream fi = new FileInputStream(f);
          ObjectInputStream in = new ObjectInputStream(fi);
          o = in.readObject();
          fi.close();
          in.close();
      } catch (Exception e) {
          System.out.println("loadObject:" + e);
      }
      return o;
  }

  public static final byte[] loadByte(JFrame frm, String path) {
    return loadByte(frm, new File(path));
  }
    
  public static final byte[] loadByte(JFrame frm, File f) {
      // The buffer is sized from File.length(). A missing file has length 0, so an empty array
      // comes back after the read below fails.
      byte filebytes[] = new byte[(int) f.length()];
      loadByte(frm, f, filebytes);
      return filebytes;
  }

  
  public static void loadByte(JFrame frm, File f, byte filebytes[]) {
    try {
      FileInputStream stream = new FileInputStream(f);
      // One read call fills the caller's buffer, which the two-argument overload sizes to the
      // file.
      stream.read(filebytes);
      stream.close();
    } catch (IOException e) {
      System.out.println("loadByte:" + e);
      // no dialog without a frame
      if (frm != null) {
        // The file name replaces __MACRO__ in the localized message.
        String str = StringUtility.substitute(_bundle.getString("EditorUtility_not_found"), "__MACRO__", f.getName()); //$NON-NLS-1$ //$NON-NLS-2$
        JOptionPane.showMessageDialog(frm, str);
      }
    }

  }

  public static final String loadString(JFrame frm, String path) {
      File f = new File(path);
      return loadString(frm, f);
  }

  /**
   * readLine strips line terminators, so lines are joined with no separator: "ab" and "cd" give
   * "abcd". An empty file gives null, because the first readLine returns null. On an error,
   * whatever was read so far is returned, or "" if the file could not be opened.
   */
  public static String loadString(JFrame frm, File f) {
    String s = "";
    String temp = "";
    try {
      BufferedReader in = new BufferedReader(new FileReader(f));
      s = in.readLine();

      // temp starts as "", so only s being null can skip the loop; the loop then ends when
      // readLine returns null.
      while (s != null && temp != null) {
        temp = in.readLine();
        if (temp == null)
          break;

        s += temp;
      }

      in.close();
      return s;
    } catch (Exception e) {
      System.out.println("loadString:" + e);
      // no dialog without a frame
      if (frm != null) {
        JOptionPane.showMessageDialog(frm, e);
      }
    }
    return s;
  }

  /**
   * Opens a separate, read-only window that shows s in a scrolling editor pane. The window
   * disposes itself when closed.
   */
  public static final void viewSource(String s, String title) {

    final JFrame frm = new JFrame(title);
    frm.setBounds(0, 0, 500, 300);

    final JEditorPane txt = new JEditorPane();
    txt.setBounds(10, 10, 250, 100);

    JScrollPane scroll = new JScrollPane(txt, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

    frm.getContentPane().setLayout(new BorderLayout(0, 0));
    frm.getContentPane().add("Center", scroll);
    frm.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

    frm.setVisible(true);
    txt.setEditable(false);
    txt.setText(s);
    // Puts the caret at the start, so the view opens at the top of the text.
    txt.select(0, 0);
  }

  /**
   * Set Font Family for Styled components
   */
  public static final void setFontFamily(JTextPane txt, String fnt) {
    // Unlike the other setters, this one starts from an empty set, so only the family is applied.
    // The false flag merges it into the existing attributes instead of replacing them.
    MutableAttributeSet attr = new SimpleAttributeSet();

    StyleConstants.setFontFamily(attr, fnt);
    txt.setCharacterAttributes(attr, false);
  }

  /**
   * Set Font Size to Styled components
   */
  public static final void setFontSize(JTextPane txt, int size) {
    // This edits the pane's input attributes in place, then applies the whole set. Anything
    // already in that set, such as a bold set earlier, is applied along with the size. JTextPane
    // applies it to the selection, or only to the input attributes when nothing is selected.
    MutableAttributeSet attr = txt.getInputAttributes();
    StyleConstants.setFontSize(attr, size);
    txt.setCharacterAttributes(attr, false);
  }

  /**
   * Set Font Color to Styled components
   * 
   */
  public static final void setFontColor(JTextPane txt, Color c) {
    MutableAttributeSet attr = txt.getInputAttributes();
    StyleConstants.setForeground(attr, c);
    txt.setCharacterAttributes(attr, false);
  }

  public static final void setTextUnderline(JTextPane txt, boolean underline) {
    MutableAttributeSet attr = txt.getInputAttributes();
    StyleConstants.setUnderline(attr, underline);
    txt.setCharacterAttributes(attr, false);
  }

  public static final void setTextBold(JTextPane txt, boolean bold) {
    MutableAttributeSet attr = txt.getInputAttributes();
    StyleConstants.setBold(attr, bold);
    txt.setCharacterAttributes(attr, false);
  }

  public static final void setTextItalic(JTextPane txt, boolean italic) {
    MutableAttributeSet attr = txt.getInputAttributes();
    StyleConstants.setItalic(attr, italic);
    txt.setCharacterAttributes(attr, false);
  }

  /**
   * Returns the attributes of the character before pos, or the input
   * attributes when that position is at the end of the document.
   */
  public static final AttributeSet getCaretAttributes(JTextPane txt, int pos) {
    // Stepping back one position reads the character to the left of pos, whose style typed text
    // would inherit. A pos of 0 becomes -1, so the caret position is used instead: with pos 0 and
    // the caret at 5, the element at 5 is read.
    pos--;

    if (pos < 0)
      pos = txt.getCaretPosition();

    AttributeSet a = null;
    // At the end of the document there is no character after pos, so the input attributes are
    // returned instead. An empty document with pos 0 and the caret at 0 also ends up here.
    if (pos == txt.getStyledDocument().getLength()) {
      // if position is at the end of document
      a = txt.getInputAttributes();
    } else {
      a = txt.getStyledDocument().getCharacterElement(pos).getAttributes();
    }
    return a;
  }

  /**
   * Get Font Family at a position
   */
  public static final String getCaretFontFamily(JTextPane txt, int pos) {
    AttributeSet a = getCaretAttributes(txt, pos);
    return StyleConstants.getFontFamily(a);
  }

  public static final String getCurrentCaretFontFamily(JTextPane txt) {
    return getCaretFontFamily(txt, txt.getCaretPosition());
  }

  /**
   * Get Font Size at a position
   */
  public static final int getCaretFontSize(JTextPane txt, int pos) {
    AttributeSet a = getCaretAttributes(txt, pos);
    return StyleConstants.getFontSize(a);
  }

  public static final int getCurrentCaretFontSize(JTextPane txt) {
    return getCaretFontSize(txt, txt.getCaretPosition());
  }

  /**
   * Get Font Color at a position
   */
  public static final Color getCaretFontColor(JTextPane txt, int pos) {
    AttributeSet a = getCaretAttributes(txt, pos);
    return StyleConstants.getForeground(a);
  }

  public static final Color getCurrentCaretFontColor(JTextPane txt) {
    return getCaretFontColor(txt, txt.getCaretPosition());
  }

  /**
   * Get Text Underline state at a position
   */
  public static final boolean isCaretUnderline(JTextPane txt, int pos) {
    AttributeSet a = getCaretAttributes(txt, pos);
    return StyleConstants.isUnderline(a);
  }

  public static final boolean isCurrentCaretUnderline(JTextPane txt) {
    return isCaretUnderline(txt, txt.getCaretPosition());
  }

  /**
   * Get Text Italic state at a position
   */
  public static final boolean isCaretItalic(JTextPane txt, int pos) {
    // A negative pos is swapped for the caret position before getCaretAttributes steps back by
    // one. With the caret at 5, isCaretItalic(txt, -1) reads the character at 4, while
    // isCaretBold(txt, -1) reads the element at 5.
    if (pos < 0) {
      pos = txt.getCaretPosition();
    }

    AttributeSet a = getCaretAttributes(txt, pos);
    return StyleConstants.isItalic(a);
  }

  public static final boolean isCurrentCaretItalic(JTextPane txt) {
    return isCaretItalic(txt, txt.getCaretPosition());
  }

  /**
   * Get Text Bold state at a position
   */
  public static final boolean isCaretBold(JTextPane txt, int pos) {
    AttributeSet a = getCaretAttributes(txt, pos);
    return StyleConstants.isBold(a);
  }

  public static final boolean isCurrentCaretBold(JTextPane txt) {
    return isCaretBold(txt, txt.getCaretPosition());
  }

  public static final void appendToDocument(String text, JEditorPane pane) {
    // Position -1 means the end of the document, and the existing content is kept.
    insertDocumentText(-1, text, pane, false);
  }

  /**
   * With overwrite set, the pane gets a fresh document from its editor kit first, so pos then
   * refers to an empty document. The text is parsed by the pane's kit, so an HTML kit treats it as
   * markup, not literal text.
   */
  public static final void insertDocumentText(int pos, String text, JEditorPane txt, boolean overwrite) {
    if (overwrite) {
      txt.setDocument(txt.getEditorKit().createDefaultDocument());
    }

    try {
      Document doc = txt.getDocument();
      if (pos < 0)
        pos = doc.getLength();

      BufferedReader bufin = new BufferedReader(new StringReader(text));

      txt.getEditorKit().read(bufin, doc, pos);
      bufin.close();
      // The pane must have a parent. Otherwise the exception is caught and printed, but only after
      // the text has already been inserted.
      txt.getParent().repaint();
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println("insertDocumentText:" + e);
    }
  }

  /**
   * Loads text into a document (d, or a new one if d is null) and sets that
   * document into txt.
   */
  public static final void overwriteHtmlDocumentText(HTMLDocument d, String text, JEditorPane txt, boolean threaded, boolean cache) {
    // threaded is forced to false, so the document always loads on the calling thread, whatever
    // the caller passes.
    threaded = false;
    if (!threaded) {
      try {
        if (documentLoader == null) {
          documentLoader = new HTMLDocumentLoader();
        }

        if (d == null) {
          // create a new document
          txt.setDocument(documentLoader.loadDocument(text));
        } else {
          // reuse old document
          txt.setDocument(documentLoader.loadDocument(d, text, cache));
        }
      } catch (Exception e) {
        System.out.println("overwriteHtmlDocumentText:" + e);
      }
    }
  }

  /**
   * The pane's document must be an HTMLDocument, or the cast fails and ID_GETTEXT_ERROR is
   * returned. bw is closed before w is read, so all buffered output reaches the string.
   */
  public static final String getHtmlDocumentText(JEditorPane txtPane) {
    try {
      StringWriter w = new StringWriter();
      BufferedWriter bw = new BufferedWriter(w);
      SBHtmlWriter hw = new SBHtmlWriter(bw, (HTMLDocument) txtPane.getDocument());
      hw.write();
      bw.close();
      w.close();
      return w.toString();
    } catch (Exception e) {
      System.out.println("EditorUtility.getHtmlDocumentText(): " + e);
      return ID_GETTEXT_ERROR;
    }
  }

  /**
   * Same path as getHtmlDocumentText, but the document is written by MinSBHtmlWriter.
   */
  public static final String getHtmlDocumentBody(JEditorPane txtPane) {
    try {
      StringWriter w = new StringWriter();
      BufferedWriter bw = new BufferedWriter(w);
      MinSBHtmlWriter hw = new MinSBHtmlWriter(bw, (HTMLDocument) txtPane.getDocument());
      hw.write();
      bw.close();
      w.close();
      return w.toString();
    } catch (Exception e) {
      System.out.println("getHtmlDocumentBody:" + e);
      return ID_GETTEXT_ERROR;
    }
  }

  public static final void removeHtmlStartTags(JEditorPane txtMessage) {
    // only done on JDK 1.1 and 1.2
    if (!PlatformUtil.isJDK1_1() && !PlatformUtil.isJDK1_2()) {
      return;
    }
    try {
      // Deletes the first three characters of the document; on other JDKs the method has already
      // returned.
      txtMessage.setSelectionStart(0);
      txtMessage.setSelectionEnd(3);
      txtMessage.replaceSelection("");
    } catch (Exception e) {
      System.out.println("removeHtmlStartTags:" + e);
    }
  }

  /**
   * Get Document Text from a position
   * 
   * @param pos
   *          from this position in Doc, get the text
   * @param txtPane
   *          JTextPane or JEditorPane
   */
  public static final String getDocumentText(int pos, JEditorPane txtPane) {
    String tmp = ID_GETTEXT_ERROR;
    try {
      StringWriter writer = new StringWriter();
      BufferedWriter buf = new BufferedWriter(writer);
      // Writes from pos to the end through the pane's own editor kit, so the output format follows
      // that kit. For a 10-character document and pos 4, six characters are written.
      txtPane.getEditorKit().write(buf, txtPane.getDocument(), pos, txtPane.getDocument().getLength() - pos);
      buf.close();
      writer.close();
      tmp = writer.toString();
    } catch (Exception e) {
      System.out.println("getDocumentText:" + e);
    }
    return tmp;
  }

  /**
   * Walks every element of the document depth-first. For each element whose value under tag is
   * itself an AttributeSet, it collects that set's value for attrib. HTMLDocument stores inline
   * tags such as A that way on content elements, so asking for A and HREF gathers link targets. A
   * target appears once for each element that carries it.
   */
  public static final Object[] parseHtmlDocument(HTMLDocument doc, Object tag, Object attrib) {
    Element elem = doc.getDefaultRootElement();
    ElementIterator iter = new ElementIterator(elem);
    Vector data = new Vector();
    while ((elem = iter.next()) != null) {
      AttributeSet as = elem.getAttributes();
      Object o = as.getAttribute(tag);
      if (o != null && o instanceof AttributeSet) {
        Object r = ((AttributeSet) o).getAttribute(attrib);
        if (r != null) {
          data.addElement(r);
        }
      }
    }
    // Copies the matches into an array in document order; no matches gives an empty array.
    Object[] objects = new Object[data.size()];
    data.copyInto(objects);
    data = null;
    return objects;
  }

  /**
   * Deletes only plain files directly inside dir; subdirectories and their contents stay. A null
   * date deletes every such file, otherwise only files last modified before it. A dir that is not
   * a directory is left untouched, and failed deletions are not reported.
   */
  public static final void clearDir(File dir, Date delete) {
    if (dir.isDirectory()) {
      String list[] = dir.list();

      for (int i = 0; i < list.length; i++) {
        File temp = new File(dir, list[i]);
        if (!temp.isDirectory()) {
          if (delete == null)
            temp.delete();
          else {
            Date d = new Date(temp.lastModified());
            if (d.before(delete)) {
              temp.delete();
            }
          }
        }
      }
    }
  }

  /**
   * Replaces . space $ @ % and : with underscores, and on OS/2 cuts the result to eight
   * characters. "john.doe@host" becomes "john_doe_host", and on OS/2 "john_doe".
   */
  public static final String formatLongString(String fname) {
    fname = fname.replace('.', '_');
    fname = fname.replace(' ', '_');
    fname = fname.replace('$', '_');
    fname = fname.replace('@', '_');
    fname = fname.replace('%', '_');
    fname = fname.replace(':', '_');

    if (PlatformUtil.isOS2())
      if (fname.length() > 8)
        fname = fname.substring(0, 8);

    return fname;
  }

  /**
   * Returns a file in dir named after fname and ext that does not exist yet,
   * numbering the name if needed (gives up after 99 tries)
   */
  public final static File formatFileName(String dir, String fname, String ext, boolean short_name) {
    // Produces a name that does not yet exist: if the plain name is taken, the stem is cut to six
    // characters and a counter is appended. With dir "/tmp", fname "chat.log" and ext ".txt", the
    // first try is /tmp/chat_log.txt, then /tmp/chat_l1.txt, /tmp/chat_l2.txt and so on. ext is
    // appended as given, so it must include its own dot.
    int n = 0;
    File f;
    StringBuffer buf;

    // avoid double extension
    fname = fname.replace('.', '_');
    fname = fname.replace(':', '_');

    if (short_name)
      fname = formatLongString(fname);

    buf = new StringBuffer(dir);
    // The separator is added only when dir does not already end with one.
    if (!dir.endsWith(File.separator)) {
      buf.append(File.separator);
    }
    buf.append(fname);
    buf.append(ext);

    f = new File(buf.toString());
    while (f.exists()) {
      n++;
      if (fname.length() > 6)
        fname = fname.substring(0, 6);

      buf = new StringBuffer(dir);
      if (!dir.endsWith(File.separator)) {
        buf.append(File.separator);
      }
      buf.append(fname);
      buf.append(n);
      buf.append(ext);
      f = new File(buf.toString());
      buf = null;

      // Once the name numbered 100 is built, the loop stops and returns it whether or not that
      // file exists.
      if (n > 99)
        break;
    }

    return f;
  }

  /**
   * The keymap is registered under a fixed name and built only once. Its parent is the keymap of
   * the first component passed here, and every later component gets that same keymap. When Enter
   * is pressed, the component must be inside a root pane; with no default button, Enter does
   * nothing.
   */
  public static final void installEnterBinding(JTextComponent component) {
    // Enter clicks the root pane's default button instead of inserting a break

    KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
    String noEnter = "ENTER_Binding_Removed";

    // Looks up the keymap shared by name across all text components.
    Keymap map = JTextComponent.getKeymap(noEnter);
    if (map == null) {
      map = JTextComponent.addKeymap(noEnter, component.getKeymap());

      map.addActionForKeyStroke(enter, new TextAction(noEnter) {

        public void actionPerformed(ActionEvent e) {

          JTextComponent text = (JTextComponent) e.getSource();
          JButton button = SwingUtilities.getRootPane(text).getDefaultButton();

          if (button != null)
            button.doClick();
        }

      });

    }

    // Replaces the component's own keymap, so its earlier bindings remain only if they came from
    // the shared parent.
    component.setKeymap(map);

  }

}
