/*
 * Runs JnlpParser on a copy of the sample docroot inside a JUnit temporary folder. It checks the
 * files generated for a locale, and that a missing English JNLP or missing locale templates
 * produce no output.
 */
package com.meltatra.im.client.install;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** JnlpParser on a copy of the sample docroot (src/test/resources/docroot). */
public class JnlpParserTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Copies a tree recursively; Files.copy fails if the target exists, which the fresh temporary
	 * folder rules out.
	 */
	static void copy( File from, File to ) throws Exception
	{
		if (from.isDirectory())
		{
			to.mkdirs();
			String[] n = from.list();
			for (int i = 0; i < n.length; i++)
				copy(new File(from, n[i]), new File(to, n[i]));
		}
		else
			Files.copy(from.toPath(), to.toPath());
	}

	static String read( File f ) throws Exception
	{
		// ISO-8859-1 maps every byte to one character, so any file content decodes without error.
		return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
	}

	@Test
	public void writesLocaleFilesFromEnglishJnlp() throws Exception
	{
		File root = new File(tmp.getRoot(), "docroot");
		copy(new File(getClass().getResource("/docroot").toURI()), root);
		// The arguments are the docroot path and the locale to generate.
		JnlpParser.main(new String[] { root.getPath(), "fr" });

		String ssl = read(new File(root, "fr/imssl.jnlp"));
		assertTrue(ssl, ssl.indexOf("codebase=\"http://127.0.0.1:8080/im\" href=\"fr/imssl.jnlp\"") > 0);
		assertTrue(ssl, ssl.indexOf("<argument>server=127.0.0.1:5222</argument>") > 0);
		assertTrue(ssl, ssl.indexOf("<argument>usessl=true</argument>") > 0);
		String html = read(new File(root, "fr/im.html"));
		assertTrue(html, html.indexOf("href=\"http://127.0.0.1:8080/im/fr/im.jnlp\">Messagerie (127.0.0.1:5222)") > 0);
		assertTrue(new File(root, "fr/im.jnlp").exists() && new File(root, "fr/imssl.html").exists());
	}

	@Test
	public void missingFilesTakeTheErrorPath() throws Exception
	{
		// The bare temporary root has no en directory at all.
		File root = tmp.getRoot();
		// no en/im.jnlp: the error is printed and nothing is generated
		assertNull(JnlpParser.parse(root.getPath()));
		JnlpParser.main(new String[] { root.getPath(), "fr" });

		// no templates for the locale: the IOException is caught and no file is written
		copy(new File(getClass().getResource("/docroot/en").toURI()), new File(root, "en"));
		// The de directory exists but holds no templates.
		new File(root, "de").mkdir();
		JnlpParser.main(new String[] { root.getPath(), "de" });
		assertFalse(new File(root, "de/im.jnlp").exists());
	}
}
