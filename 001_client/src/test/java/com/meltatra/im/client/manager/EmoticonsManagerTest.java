package com.meltatra.im.client.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.Icon;

import org.junit.Test;

import com.meltatra.im.client.swing.models.EmoticonTableModel;

public class EmoticonsManagerTest {

	/**
	 * The chat's emoticon picker fills its table from the shipped bundle and images.
	 */
	@Test
	public void pickerTableHoldsEveryEmoticon() {
		EmoticonTableModel model = new EmoticonTableModel();
		int n = EmoticonsManager.getEmoticonsCount();
		assertEquals(n, EmoticonsManager.getUniqueShortcuts().length);
		// The model is a grid that may end in blank cells, so the count only has to fit in rows
		// times columns.
		assertTrue(n > 0 && n <= model.getRowCount() * model.getColumnCount());
		assertEquals(":-)", model.getShortCutAt(0, 0));
		assertEquals("Smile", model.getTooltipAt(0, 0));
		assertTrue(model.getValueAt(0, 0) instanceof Icon);
	}

	/**
	 * Shortcuts in the text become images, the longer form first; tags are left alone.
	 */
	@Test
	public void substitutesShortcutsInTextOnly() {
		String html = EmoticonsManager.substituteHTMLEmoticons("<p title=':)'>a :-) b :) c &lt;:) 8-)</p>");
		assertTrue(html, html.startsWith("<p title=':)'>a <img src=\""));
		// Splitting yields one piece more than there are matches. Four images: ":-)", ":)", the
		// ":)" after "&lt;", and "8-)". The ":)" inside the title attribute is not counted.
		assertEquals(4, html.split("<img ").length - 1);
		assertTrue(html, html.indexOf("alt=\":-)\"") > 0 && html.indexOf("a :-") < 0);
		assertTrue(html, html.indexOf("smile.gif") > 0 && html.endsWith("cool.gif\" alt=\"8-)\"></p>"));
	}
}
