package com.sun.comclient.calendar;

import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.StringTokenizer;

/**
 * This class represents the iCalendar ATTACH property. 
 */
public class Attach
{
    /**
     * Stays null unless an FMTTYPE parameter is parsed or set; toRFC2445 then omits the parameter.
     */
    private String fileType = null;
    private String myValue = null;

    /**
     * Expects one "name=value" pair. Only the first two pieces split at '=' are used, and the name
     * is matched case-insensitively. Any other parameter name is rejected, so ATTACH accepts
     * FMTTYPE only.
     */
    private void processParams(
	String paramStr
    )
	throws IllegalArgumentException
    {
	StringTokenizer tokens = new StringTokenizer(paramStr, "=");
	if (tokens.countTokens() <= 1 )
	    throw new IllegalArgumentException( 
		"Syntax error in Organizer(or subclass) object"
	    );

	String name = tokens.nextToken();
	String value = tokens.nextToken();
	
	if( name.toUpperCase().equals("FMTTYPE")) {
	    fileType = value;
	} else { 
	    throw new IllegalArgumentException( "Invalid ATTACH property parameter" );
	}
	
    }

    /**
     * Splits at most maxsplits-1 times and keeps the rest whole. For example, "a:b:c" with ':' and
     * 2 gives {"a", "b:c"}. Slots that are never filled stay null, so "abc" gives {"abc", null}.
     */
    private String[] _split( String str, char delim, int maxsplits ) {
	String[] res = new String[maxsplits];
	int strLength = str.length();
	int i,k=0, l=0;

	for( i=0; i<strLength; ++i ) {
	    if( str.charAt(i) == delim ) {
		if( l < (maxsplits-1)) {
		    res[l] = str.substring(k,i);
		    k = i+1;
		    ++l;
		} else {
		    break;
		}
	    }
	}
	if (l < maxsplits )
	    res[l] = str.substring(k,strLength);
	return res;
    }
    
    /**
     * Default Constructor.
     */
    public Attach()
    {
    }
    
    /**
     * Constructor for predefined property values.
     * 
     * @param	attachment attachment
     */
    public Attach( String attachment )
    {
        myValue = attachment;
    }

    /**
     * Constructor that parses iCAL5 property, or sets the file type and value. 
     * 
     * @param	mode "RFC" to parse str, otherwise the file type
     * @param	str the whole iCalendar element in "RFC" mode, otherwise the value
     *
     * @exception	PropertiesException(see PropertiesException)
     * @exception	IllegalArgumentException(see IllegalArgumentException)
     *
     * @see PropertiesException
     * @see java.lang.IllegalArgumentException
     */
    public Attach( String mode, String str )
	throws IllegalArgumentException, PropertiesException
    {
	if( "RFC".equals(mode) ) 
	{
	    StreamTokenizer tokens = new StreamTokenizer( new StringReader(str));
	    // Makes '/' a word character so a format type such as "text/plain" arrives as one token.
	    tokens.wordChars( '/','/');
	    String paramStr = "";
	    int tok;
	    
	    try {
		if( tokens.nextToken() != StreamTokenizer.TT_WORD  ||
		    !tokens.sval.equalsIgnoreCase("ATTACH")) 
		    {
			throw new IllegalArgumentException( 
			    "Invalid ATTACH definition format(see RFC2445)"
			);
		    }
		
		tok  = tokens.nextToken();
		// Each loop takes a parameter name, the '=' and its value as three tokens, and validates
		// them before reading the next separator.
		while( tok == ';' ) {
		    
		    tokens.nextToken();
		    paramStr += tokens.sval;
		    
		    tokens.nextToken();
		    paramStr += "=";
		    
		    tokens.nextToken();
		    paramStr += tokens.sval;

		    processParams( paramStr );
		    paramStr = "";
		    
		    tok = tokens.nextToken();
		}

		// Parameters must be followed by ':' before the value.
		if (tok != ':')
		    throw new PropertiesException(
			"ATTACH"
			+ ":"
			+ PropertiesException.errorMessages[3]
		    );
		
		// The value is cut from the raw string after the first ':', not from the tokens. Colons
		// inside the value therefore survive intact.
		myValue = _split( str, ':', 2)[1];
		
	    } catch( Exception e ) {
		if( e instanceof IllegalArgumentException )
		    throw (IllegalArgumentException)e;
		else if( e instanceof PropertiesException )
		    throw (PropertiesException)e;
	    }
	} else { 
	    // In any mode other than "RFC", the first argument is the file type and the second is the
	    // value.
	    fileType = mode;
	    myValue = str;
	}
    }
    
    /**
     * Return fileType.
     */   
    public String getFileType() 
    {
        return fileType;
    }

    /**
     * Return attachment value.
     */   
    public String getValue()
    {
        return myValue;
    }
    
    /**
     * Set fileType.
     */   
    public void setFileType(String type)
    {
        fileType = type;
    }


    /**
     * Set value. 
     */   
    public void setValue(String val)
    {    
        myValue = val;
    }

    /**
     * Return iCalendar5 classic form.
     */
    public  String toRFC2445() {
	String iCal = "ATTACH";
	if( fileType != null ) {
	    iCal += ";FMTTYPE=" + fileType;
	}	
	if( myValue != null ) {
	    iCal += ":" + myValue;
	}
	return iCal;
    }

}
