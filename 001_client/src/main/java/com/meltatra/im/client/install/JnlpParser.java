/*
 * Command-line tool that reads the English im.jnlp under a document root and fills the localized
 * launch templates from it. parse loads root/en/im.jnlp with a DOM builder whose entity resolver
 * returns empty input, and buildJnlp pulls codebase, spec version, locale and the server argument
 * into the fields. generateFiles then maps four placeholder tokens to those values and rewrites
 * four templates in root/locale into their .jnlp and .html outputs. main skips generation when
 * parse returns null.
 */
package com.meltatra.im.client.install;

import com.sun.im.service.util.FileUtility;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class JnlpParser
{
	private Collection arguments;
	private String application;
	private String version;
	private String server;
	private String codeBase;
	private String helpCodeBase;
	private String locale;


    public Collection getArguments()			{ return arguments; }
    public void addArgument( String arg)		{ arguments.add(arg); }
    public void setApplication(String javaClass){ application = javaClass; }
    public void setJnlpSpecVersion(String version){ this.version = version; }
    public void setServer(String server)		{ this.server = server; }
    public void setCodeBase(String codebase)	{ this.codeBase = codebase; }
    public void setHelpCodeBase(String helpCodeBase){ this.helpCodeBase = helpCodeBase; }
    public void setLocale(String locale)		{ this.locale = locale; }
    public String getJnlpSpecVersion()			{ return version; }
    public String getLocale()					{ return locale; }
    public String getCodeBase()					{ return codeBase; }
    public String getHelpCodeBase()				{ return helpCodeBase; }
    public String getServer()					{ return server; }
    public void getApplication(String javaClass){ application = javaClass; }

    public void buildJnlp(Document doc)
	{
		Element root = doc.getDocumentElement();
		int startIndex;

		// getAttribute returns an empty string for a missing attribute, so codebase and spec are
		// empty rather than null when absent.
		setCodeBase(root.getAttribute("codebase"));
		setJnlpSpecVersion(root.getAttribute("spec"));
		String href = root.getAttribute("href");

		// The locale is the part of href before the first slash: href fr/im.jnlp gives fr. With no
		// slash, locale stays null.
		startIndex = href.indexOf("/");
		if (startIndex != -1)
		{
			setLocale(href.substring(0, startIndex));
		}

		// Searches the whole document, not only the root's children, so argument elements at any
		// depth are read in document order.
		NodeList arguments = doc.getElementsByTagName("argument");
		for (int i=0; i < arguments.getLength(); i++)
		{
			Node arg = arguments.item(i);
			NodeList argValues = arg.getChildNodes();
			// Assumes each argument element has text as its first child; that text node supplies
			// the value.
			Node argValueNode = argValues.item(0);
			String argValue = argValueNode.getNodeValue();
			// The match is a substring test, and the value is everything after the first equals
			// sign, e.g. server=host:5222 gives host:5222; if several arguments match, the last
			// one wins.
			if (argValue.indexOf("server=") != -1)
			{
				startIndex = argValue.indexOf("=");
				setServer(argValue.substring(startIndex+1));
			}
			else if (argValue.indexOf("help_codebase=") != -1)
			{
				// Unlike the server value, the help codebase keeps the whole text including its
				// help_codebase= prefix.
				setHelpCodeBase(argValue);
			}
			else
			{
				System.out.println("not a server argument neither helpcode");
			}
		}
    }

	public static void main(String[] args)
	{
		if (args.length < 2)
		{
			System.out.println("Usage: java -cp jaxp.jar:imnet.jar:msgrinstall.jar JnlpParser "+
								" IMDocRoot locale");
			return;
		}

		String enDocDir = args[0];
		String locale = args[1];

		String localized_dir = new StringBuffer().append(enDocDir).append(File.separator).append(locale).toString();
		JnlpParser jnlpDoc = parse(enDocDir);
		if (jnlpDoc != null)
			generateFiles(jnlpDoc, enDocDir, locale);
	}

	/**
	 * Returns null when parsing or reading fails, after printing the error.
	 */
	public static JnlpParser parse(String enDocDir)
	{
		DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
		// Validation and namespaces are off; the parser only needs element and attribute lookups
		// by plain name.
		fac.setValidating(false);
		fac.setNamespaceAware(false);

		Document doc = null;
		DocumentBuilder builder = null;
		JnlpParser jnlpDoc = null;

		enDocDir = new StringBuffer().append(enDocDir).append(File.separator).append("en").toString();
		try
		{
			builder = fac.newDocumentBuilder();
			// never load external entities or DTDs referenced by the document
			builder.setEntityResolver(new EntityResolver()
			{
				// Returning an empty source rather than null keeps the parser from falling back to
				// fetching the systemId itself.
				public InputSource resolveEntity(String publicId, String systemId)
				{
					return new InputSource(new StringReader(""));
				}
			});
			doc = builder.parse(new File(new StringBuffer().append(enDocDir).append(File.separator).append("im.jnlp").toString()));
			jnlpDoc = new JnlpParser();
			jnlpDoc.buildJnlp(doc);
		}
		catch (SAXException se)
		{
			System.out.println("Error while parsing the jnlp document");
			se.printStackTrace();
		}
		catch (ParserConfigurationException pse)
		{
			System.out.println("Error while parsing the jnlp document");
			pse.printStackTrace();
		}
		catch (IOException ioe)
		{
			System.out.println("Error in opening the file"+enDocDir);
			ioe.printStackTrace();
		}

		// Null when the builder, the parse or the file read failed; runtime errors from buildJnlp
		// are not caught here.
		return jnlpDoc;
	}

	public static void generateFiles(JnlpParser jnlpDoc, String enDocDir, String locale)
	{
		String localizedDocDir = new StringBuffer().append(enDocDir).append(File.separator).append(locale).toString();
		String codebase = jnlpDoc.getCodeBase();
		String server = jnlpDoc.getServer();
		System.out.println("codebase = "+codebase);
		System.out.println("server = "+server);
		System.out.println("locale = "+locale);
		// Keys are the tokens substituted in each template; SSL is always set to true, and a
		// missing server argument leaves its value null.
		HashMap hmap = new HashMap();
		hmap.put ("INSERT_LOCALE_HERE",locale);
		hmap.put ("INSERT_SERVER_HERE",server);
		hmap.put ("INSERT_CODEBASE_HERE",codebase);
		hmap.put ("INSERT_USESSL_HERE", "true");

		File infile = null;
		File outfile = null;
   		try
   		{
			// Each template is rewritten to a file of the same name without .template, read in
			// ISO-8859-1; the first IOException stops the remaining files, so earlier outputs may
			// already exist.
			infile = new File(new StringBuffer().append(localizedDocDir).append(File.separator).append("im.jnlp.template").toString());
	   		outfile = new File(new StringBuffer().append(localizedDocDir).append(File.separator).append("im.jnlp").toString());
			FileUtility.findReplace(infile, outfile, hmap, null, "ISO-8859-1");

			infile = new File(new StringBuffer().append(localizedDocDir).append(File.separator).append("imssl.jnlp.template").toString());
	   		outfile = new File(new StringBuffer().append(localizedDocDir).append(File.separator).append("imssl.jnlp").toString());
			FileUtility.findReplace(infile, outfile, hmap, null, "ISO-8859-1");

			infile = new File(new StringBuffer().append(localizedDocDir).append(File.separator).append("im.html.template").toString());
	   		outfile = new File(new StringBuffer().append(localizedDocDir).append(File.separator).append("im.html").toString());
			FileUtility.findReplace(infile, outfile, hmap, null, "ISO-8859-1");

			infile = new File(new StringBuffer().append(localizedDocDir).append(File.separator).append("imssl.html.template").toString());
	   		outfile = new File(new StringBuffer().append(localizedDocDir).append(File.separator).append("imssl.html").toString());
			FileUtility.findReplace(infile, outfile, hmap, null, "ISO-8859-1");
   		}
   		catch (IOException ioe)
   		{
			System.out.println("Error in opening the file "+infile+" "+outfile);
			ioe.printStackTrace();
     	}
	}
}
