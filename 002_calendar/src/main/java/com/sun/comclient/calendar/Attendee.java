/*
 * Models an iCalendar ATTENDEE line: it parses text such as "ATTENDEE;ROLE=CHAIR:mailto:a@b" into
 * fields, checks the enumerated parameters against fixed keyword tables, and writes the fields
 * back out with toRFC2445. The parsing constructor tokenizes the text and hands each "name=value"
 * parameter to processParams, which passes it first to the Organizer version and then applies
 * attendee-specific names through the validating setters. Everything after the ':' that ends the
 * parameter list becomes the value. The keyword tables are static and shared by all instances,
 * while each instance starts from the defaults INDIVIDUAL, REQ-PARTICIPANT, NEEDS-ACTION and no
 * RSVP.
 */
package com.sun.comclient.calendar;

import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * This class represents the iCalendar ATTENDEE property. 
 */
public class Attendee extends Organizer
{
    public static final String ROLE = "ROLE";
    public static final String USERTYPE = "CUTYPE";
    public static final String PARTICIPANT_STATUS = "PARTSTAT";
    public static final String RSVP = "RSVP";
    public static final String MEMBER = "MEMBER"; 
    public static final String DELEGATED_TO = "DELEGATED-TO";
    public static final String DELEGATED_FROM = "DELEGATED-FROM";

    public static final String VALUE = "ATTENDEE";

    public static final String INDIVIDUAL = "INDIVIDUAL";
    public static final String GROUP = "GROUP";
    public static final String RESOURCE = "RESOURCE";
    public static final String ROOM = "ROOM";
    public static final String UNKNOWN = "UNKNOWN";

    public static final String CHAIR = "CHAIR";
    public static final String REQ_PARTICIPANT = "REQ-PARTICIPANT";
    public static final String OPT_PARTICIPANT = "OPT-PARTICIPANT";
    public static final String NON_PARTICIPANT = "NON-PARTICIPANT";

    public static final String NEEDS_ACTION = "NEEDS-ACTION";
    public static final String ACCEPTED = "ACCEPTED";
    public static final String DECLINED = "DECLINED";
    public static final String TENTATIVE = "TENTATIVE";
    public static final String COMPLETED = "COMPLETED";
    public static final String IN_PROCESS = "IN-PROCESS";
    public static final String DELEGATED = "DELEGATED";
    
    /**
     * Only the presence of a key is checked by the setters; the "Dummy" values are never read, so
     * adding a keyword means adding a key here.
     */
    private static final Hashtable _userTypeValues = new Hashtable();
    private static final Hashtable _roleValues = new Hashtable();
    private static final Hashtable _partStatValues = new Hashtable();

    /**
     * Defaults are uppercase keywords from the tables, matching what the setters store, so
     * toRFC2445 can emit them without another check.
     */
    private String userType = INDIVIDUAL;
    private String role = REQ_PARTICIPANT;
    private String participantStatus = NEEDS_ACTION;
    private String memberOf;
    private String delegatedTo;
    private String delegatedFrom;
    private boolean isRSVP = false;

    static {
	_userTypeValues.put( INDIVIDUAL, "Dummy1" );
	_userTypeValues.put( GROUP, "Dummy2" );
	_userTypeValues.put( RESOURCE, "Dummy3" );
	_userTypeValues.put( ROOM, "Dummy4" );
	_userTypeValues.put( UNKNOWN, "Dummy5" );

	_roleValues.put( CHAIR, "Dummy1" );
	_roleValues.put( REQ_PARTICIPANT, "Dummy2" );
	_roleValues.put( OPT_PARTICIPANT, "Dummy3" );
	_roleValues.put( NON_PARTICIPANT, "Dummy4" );

	_partStatValues.put( NEEDS_ACTION, "Dummy1" );
	_partStatValues.put( ACCEPTED, "Dummy2" );
	_partStatValues.put( DECLINED, "Dummy3" );
	_partStatValues.put( TENTATIVE, "Dummy4" );
	_partStatValues.put( IN_PROCESS, "Dummy5" );
	_partStatValues.put( DELEGATED, "Dummy6" );
    }
	
    /**
     * Default Constructor.
     */
    public Attendee()
    {
    }
   
    /**
     * Constructor for predefined property values.
     * 
     * @param	u user type
     * @param	a attendee
     *
     * @exception      PropertiesException(see PropertiesException)
     * @see PropertiesException
     */
    public Attendee( String u, String a )
	throws PropertiesException 
    {
	// Goes through setUserType, so an unknown user type fails the whole construction; u must be
	// non-null because the setter uppercases it.
	setUserType(u);
	myValue = a;
    }
  
    /**
     * Constructor for predefined property values.
     * 
     * @param	u user type
     * @param	r role
     * @param	a attendee
     *
     * @exception      PropertiesException(see PropertiesException)
     * @see PropertiesException
     */
    public Attendee( String u,String r, String a )
	throws PropertiesException 
    {
	setUserType(u);
	role = r;
	myValue = a;
    }

    /**
     * Constructor that parses iCAL5 property. 
     * 
     * @param	str the string representing the iCalendar property
     *
     * @exception	PropertiesException(see PropertiesException)
     * @exception      IllegalArgumentException(see IllegalArgumentException)
     *
     * @see PropertiesException
     * @see java.lang.IllegalArgumentException
     */
    public Attendee( String str )
	throws IllegalArgumentException, PropertiesException 
    {
	StreamTokenizer tokens = new StreamTokenizer( new StringReader(str));
	// Space and '@' become word characters, so an address like "a@b" or a value containing spaces
	// stays one word token.
	tokens.wordChars( 32,32);
	tokens.wordChars( 64,64);
	// Digits, '-' and '.' are word characters so an address or URI segment starting with one is
	// kept as written, and '/' is an ordinary character so a URI is not cut off as a comment.
	tokens.ordinaryChars( '0','9');
	tokens.wordChars( '0','9');
	tokens.ordinaryChar( '/');
	tokens.ordinaryChars( '-','.');
	tokens.wordChars( '-','.');

	String paramStr = "";
	int tok;

	try {
	    // The first token must be the word ATTENDEE in any case, otherwise the text is rejected
	    // before any parameter is read.
	    if( tokens.nextToken() != StreamTokenizer.TT_WORD  ||
		!tokens.sval.equalsIgnoreCase( VALUE )) 
		{
		    throw new IllegalArgumentException( 
			"Invalid ATTENDEE definition format(see RFC2445)"
		    );
		}
		
	    tok = tokens.nextToken();
	    // Each ';' starts one parameter laid out as name token, '=' token, value token; the '='
	    // token is skipped and rebuilt, so "ROLE=CHAIR" reaches processParams as the string
	    // "ROLE=CHAIR".
	    while( tok == ';' ) {
		    
		tokens.nextToken();
		paramStr += tokens.sval;
		    
		tokens.nextToken();
		paramStr += "=";
		    
		tokens.nextToken();
		paramStr += tokens.sval;
		    
		processParams( paramStr );
		// Reset so the next parameter does not inherit the previous name and value.
		paramStr = "";
		    
		tok = tokens.nextToken();
	    }
	    // After the last parameter the next token must be ':', so "ATTENDEE;ROLE=CHAIR" with no
	    // value is rejected.
	    if( tok != ':' ) {
		throw new IllegalArgumentException( 
		    "Missing ATTENDEE value(see RFC2445)"
		);
	    }
		
	    paramStr = "";
	    // Rebuilds the value from every remaining token; for ":mailto:a@b" the tokens "mailto",
	    // ':' and "a@b" join back into "mailto:a@b", with ordinary characters appended one by one.
	    while((tok = tokens.nextToken()) != StreamTokenizer.TT_EOF) 
	    {
		    
		switch( tok ) {
		    
		case StreamTokenizer.TT_WORD:
		    paramStr += tokens.sval;
		    break;
		    
		case StreamTokenizer.TT_NUMBER:
		    paramStr += String.valueOf( tokens.nval );
		    break;
		default:
		    char[] ch = new char[1];
		    ch[0] = (char)tokens.ttype;
		    paramStr += new String( ch );
		    break;
		}		
	    }

	    myValue = paramStr;
	    
	} catch( Exception e ) {
	    // Exceptions of other types are not rethrown, so the object keeps whatever fields were set
	    // before the failure.
	    if( e instanceof IllegalArgumentException )
		throw (IllegalArgumentException)e;
	    else if( e instanceof PropertiesException )
		throw (PropertiesException)e;
	}
    }

    /**
     * Return user type.
     */
    public String getUserType() 
    { 
	return userType;
    }
	
    /**
     * Return role.
     */
    public String getRole() 
    {
	return role;
    }
	
    /**
     * Return participant status.
     */
    public String getParticipantStatus() 
    {
	return participantStatus;
    }
	
    /**
     * Return member.
     */
    public String getMember() 
    { 
	return memberOf; 
    }
 
    /**
     * Return RSVP status.
     */   
    public boolean isRSVPRequired() 
    {
	return isRSVP;
    }

    /**
     * Return participant to which this attendee delegated to.
     */
    public String getDelegatedTo() 
    { 
	return delegatedTo; 
    }

    /**
     * Return participant to which this attendee delegated from.
     */
    public String getDelegatedFrom() 
    { 
	return delegatedFrom; 
    }

    /**
     * Set participant to which this attendee delegated to.
     */
    public void setDelegatedTo( String p ) 
    { 
	delegatedTo = p; 
    }

    /**
     * Set participant to which this attendee delegated from.
     */
    public void setDelegatedFrom( String p ) 
    { 
	delegatedFrom = p; 
    }

    /**
     * Set user type.
     */
    public void setUserType( String t ) 
	throws PropertiesException 
    {
	// The value is uppercased before lookup and before storing, so "group" is accepted and kept as
	// "GROUP"; the message names the rejected input in angle brackets.
	if( _userTypeValues.get(t.toUpperCase()) == null ) {
	    throw new PropertiesException( PropertiesException.errorMessages[1]+"<"+t+">" );
	}
	userType = t.toUpperCase();
    }
	
    /**
     * Set role.
     */
    public void setRole( String r ) 
	throws PropertiesException 
    {
	// Same uppercase lookup as setUserType, e.g. "opt-participant" is stored as "OPT-PARTICIPANT";
	// an unknown role leaves the current role unchanged.
	if( _roleValues.get(r.toUpperCase()) == null ) {
	    throw new PropertiesException( PropertiesException.errorMessages[1] );
	}
	role = r.toUpperCase();
    }
	
    /**
     * Set RSVP status.
     */   
    public void setRSVPRequired( boolean r ) 
    {
	isRSVP = r;
    }

    /**
     * Set participant status.
     */
    public void setParticipantStatus( String s ) 
	throws PropertiesException 
    {
	// Only the six keywords in _partStatValues pass; COMPLETED is declared as a constant but is
	// absent from the table, so setting it throws.
	if( _partStatValues.get(s.toUpperCase()) == null ) {
	    throw new PropertiesException( PropertiesException.errorMessages[1] );
	}
	participantStatus = s.toUpperCase();
    }
	
    /**
     * Set member.
     */
    public void setMember( String m ) 
    {
	memberOf = m;
    }

    /**
     * Return iCalendar5 classic form.
     */
    public  String toRFC2445() {
	// The four enumerated parameters are always written, even at their defaults, e.g.
	// "ATTENDEE;CUTYPE=INDIVIDUAL;ROLE=REQ-PARTICIPANT;PARTSTAT=NEEDS-ACTION;RSVP=FALSE".
	String paramStr = VALUE
	    +";"+ USERTYPE+"="+userType
	    +";"+ ROLE+"="+role
	    +";"+ PARTICIPANT_STATUS+"="+participantStatus
	    +";"+ RSVP+"=" + ( isRSVP?"TRUE":"FALSE");

	// Optional parameters follow in a fixed order and are written only when non-null; the value
	// always comes last after ':'.
	if( commonName != null ) {
	    paramStr += ";CN=" + commonName; 
	}
	if( memberOf != null ) {
	    paramStr += ";"+ MEMBER+"=" + memberOf; 
	}
	if( dirURL != null ) {
	    paramStr += ";DIR=" + dirURL; 
	}
	if( delegatedTo != null ) {
	    paramStr += ";"+ DELEGATED_TO+"=" + delegatedTo; 
	}
	if( delegatedFrom != null ) {
	    paramStr += ";"+ DELEGATED_FROM+"=" + delegatedFrom; 
	}
	if( sentBy != null ) {
	    paramStr += ";SENT-BY=" + sentBy; 
	}
	if( lang != null ) {
	    paramStr += ";LANGUAGE=" + lang; 
	}
	if( myValue != null ) {
	    paramStr += ":" + myValue;
	}

	return paramStr;
    }

    protected void processParams( String paramStr ) 
	throws IllegalArgumentException, PropertiesException {
	
	// The parent sees every parameter first; this method then handles the attendee names and
	// ignores any name it does not know.
	super.processParams( paramStr );
	
	StringTokenizer tokens = new StringTokenizer(paramStr,"=");
	// A parameter with no '=' or an empty side yields fewer than two tokens and is rejected.
	if (tokens.countTokens() <= 1 )
	    throw new IllegalArgumentException( 
		"Syntax error in Recurrence Pattern"
	    );

	// Names and values are trimmed because space is a word character in the parsing constructor
	// and can be carried into paramStr.
	String name = tokens.nextToken().trim();
	String value = tokens.nextToken().trim();
	
	String n = name.toUpperCase();
	if(n.equals( USERTYPE)) {
	    setUserType( value );
	} else if(n.equals(ROLE)) {
	    setRole( value );
	} else if(n.equals(PARTICIPANT_STATUS)) {
	    setParticipantStatus( value );
	} else if(n.equals(RSVP)) {
	    // Only "TRUE" in any case sets the flag; any other value leaves isRSVP as it was rather
	    // than clearing it.
	    if( value.equalsIgnoreCase( "TRUE" ))
		isRSVP = true;
	} else if(n.equals( MEMBER)) {
	    memberOf = value;
	} else if(n.equals( DELEGATED_TO)) {
	    delegatedTo = value;
	} else if(n.equals( DELEGATED_FROM)) {
	    delegatedFrom = value;
	}
    }
}
