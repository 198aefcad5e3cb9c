/*
 * Models an iCalendar ORGANIZER property: a value such as a mail address, plus optional common
 * name, directory, sent-by and language parameters. The string constructor tokenizes a line like
 * 'ORGANIZER;CN=Name:MAILTO:addr'. It passes each ';name=value' pair to processParams and
 * concatenates everything after the colon into the value. toRFC2445 writes the fields back in the
 * same shape.
 */
package com.sun.comclient.calendar;

import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.StringTokenizer;

public class Organizer
{
	public static final String COMMON_NAME	= "CN";
	public static final String LANGUAGE		= "LANGUAGE";
	public static final String SENTBY		= "SENTBY";
	public static final String DIR			= "DIR";

	protected String commonName = null;
	protected String dirURL = null;
	protected String sentBy = null;
	protected String myValue = null;
	protected String lang = null;

	public Organizer()
	{
	}

	public Organizer(String commonName, String value)
	{
		this.commonName = commonName;
		this.myValue = value;
	}

	public Organizer(String orgObj) throws IllegalArgumentException
	{
		StreamTokenizer st = new StreamTokenizer(new StringReader(orgObj));
		// '@' and space are made word characters so that addresses and names containing them are
		// read as words.
		st.wordChars ('@','@');
		st.wordChars (' ',' ');
		char tok;
		String organizerString = "";

		try
		{
			// Expect organizer tag!
			if ( st.nextToken() != StreamTokenizer.TT_WORD || !((st.sval).equalsIgnoreCase("ORGANIZER")))
			{
				throw new IllegalArgumentException("Invalid ORGANIZER definition format(see RFC2445)");
			}
			// Process parameters
			tok = (char)st.nextToken();
			String params = "";

			// Each parameter is read as a name token, a separator token and a value token. The
			// separator is not checked; '=' is inserted in its place so processParams can split
			// the pair again.
			while( tok == ';')
			{
				st.nextToken();
				params += st.sval;
				st.nextToken();
				params += "=";
				st.nextToken();
				params += st.sval;
				processParams(params);
				params = "";
				tok = (char)st.nextToken();
			}
			// Expect ':'
			if (tok != ':')
				throw new IllegalArgumentException("Missing ORGANIZER value(see RFC2445)");
			// Now process the value; digits, '.' and '-' are read as word characters, not numbers
			st.ordinaryChars('0','9');
			st.ordinaryChar('.');
			st.ordinaryChar('-');
			st.wordChars('0','9');
			st.wordChars('.','.');
			st.wordChars('-','-');
			// '/' is a comment character by default; making it ordinary keeps the rest of a value
			// containing '//' instead of discarding it.
			st.ordinaryChar('/');
			// Tokens are joined without separators, so the ':' in 'MAILTO:addr' comes back as its
			// own character token and is put back in place.
			while (st.nextToken() != StreamTokenizer.TT_EOF)
			{
				switch (st.ttype)
				{
					case StreamTokenizer.TT_NUMBER:
						organizerString += (String.valueOf(st.nval));
						break;
					case StreamTokenizer.TT_WORD:
						organizerString += (st.sval);
						break;
					default:
						organizerString += (new String(new char[] {(char)st.ttype}));
				}
			}
			// Set organizer string
			this.myValue = organizerString;
		}
		catch (Exception ex)
		{
			// Only IllegalArgumentException propagates; on other exceptions the object keeps
			// whatever fields were already set.
			if (ex instanceof IllegalArgumentException)
			{
				throw (IllegalArgumentException)ex;
			}
		}
	}

	public String getCommonName() { return this.commonName; }

	public String getLanguage() { return this.lang; }

	public String getSentBy() { return this.sentBy; }

	public String getValue() { return this.myValue; }

	public String getDir() { return this.dirURL; }

	public void setSentBy(String value) { this.sentBy = value; }

	public void setLanguage(String value) { this.lang = value; }

	public void setCommonName(String value) { this.commonName = value; }

	public void setDir(String value) { this.dirURL = value; }

	public void setValue(String value) { this.myValue = value; }

	/**
	 * Splits on '=' and uses only the first two pieces, so 'CN=' with no value throws and a value
	 * containing '=' is cut short. Names are matched case-insensitively, and unrecognised names
	 * are ignored.
	 */
	protected void processParams(String params) throws IllegalArgumentException, PropertiesException
	{
		// Syntax check
		StringTokenizer strTok = new StringTokenizer(params, "=");
		if (strTok.countTokens() <= 1)
			throw new IllegalArgumentException("Syntax error in Organizer(or subclass) object");
		// Get parameter name
		String paramName = strTok.nextToken().trim();
		// get parameter value
		String paramValue = strTok.nextToken().trim();
		String pupper = paramName.toUpperCase();
		if (pupper.equals(COMMON_NAME))
			this.commonName = paramValue;
		else if (pupper.equals("SENT-BY"))
			this.sentBy = paramValue;
		else if (pupper.equals(LANGUAGE))
			this.lang = paramValue;
		else if (pupper.equals(DIR))
			this.dirURL = paramValue;
	}

	/**
	 * Parameters are written in the fixed order CN, DIR, SENT-BY, LANGUAGE, each only when
	 * non-null. With commonName 'A' and value 'MAILTO:x' the result is 'ORGANIZER;CN=A:MAILTO:x'.
	 */
	public String toRFC2445()
	{
		String retStr = "ORGANIZER";
		if (this.commonName != null)
			retStr += ";CN=" + this.commonName;
		if (this.dirURL != null)
			retStr += ";DIR=" + this.dirURL;
		if (this.sentBy != null)
			retStr += ";SENT-BY=" + this.sentBy;
		if (this.lang != null)
			retStr += ";LANGUAGE=" + this.lang;
	
		if (this.myValue != null)
			retStr += ":" + this.myValue;
		return retStr;
	}
}
