package com.sun.comclient.calendar.socs;

import com.sun.comclient.calendar.VEvent;
import com.sun.comclient.calendar.VFreeBusy;
import com.sun.comclient.calendar.VTodo;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Handles cos item types - ical events, ical todos, wcap params, etc.
 */
class SOCSContentHandler implements ContentHandler {

    // State table.
    static final int psNONE  = 0;
    /**
     * psICAL is the resting state between items: endElement returns here after each recognised
     * top-level child, and only the iCal end tag seen in this state produces a calendar.
     */
    static final int psICAL  = 1;
    static final int psERRNO = 2; // inside X-NSCP-WCAP-ERRNO 
    static final int psWCAP  = 3; // inside X-NSCP-WCAP-*
    static final int psCALPROPS = 4; // inside X-NSCP-CALPROPS-*
    static final int psPREFS = 5; // inside X-NSCP-WCAP-PREF-*
    static final int psSERVERPREFS = 6; // inside X-NSCP-WCAP-SERVER-PREF-*
    /**
     * From here each state is one more than the one before: psEVENT 7 through psEVENTALARMTRIGGER
     * 23, the VTODO family 24 through 40, then 41, 42 and psCHECK_ID 43. endElement switches on
     * these values, so they must stay distinct.
     */
    static final int psEVENT = 7; // inside VEVENT
    static final int psEVENTALARM = psEVENT+1; // inside VEVENT VALARM
    static final int psEVENTATTENDEE = psEVENTALARM+1; // inside VEVENT ATTENDEE
    static final int psEVENTORGANIZER = psEVENTATTENDEE+1;
	static final int psEVENTRDATE = psEVENTORGANIZER+1;
	static final int psEVENTRRULE = psEVENTRDATE+1;
	static final int psEVENTEXDATE = psEVENTRRULE+1;
	static final int psEVENTEXRULE = psEVENTEXDATE+1;
	static final int psEVENTATTACH = psEVENTEXRULE+1;
	static final int psEVENTCATEGORY = psEVENTATTACH+1;
	static final int psEVENTRELATEDTO = psEVENTCATEGORY+1;
	static final int psEVENTRESOURCE = psEVENTRELATEDTO+1;
	static final int psEVENTRSTATUS = psEVENTRESOURCE+1;
	static final int psEVENTCONTACT = psEVENTRSTATUS+1;
	static final int psEVENTCOMMENT = psEVENTCONTACT+1;
	static final int psEVENTALARMATTENDEE = psEVENTCOMMENT+1; // inside VEVENT VALARM ATTENDEE
	static final int psEVENTALARMTRIGGER = psEVENTALARMATTENDEE+1; // inside VEVENT VALARM TRIGGER
    /**
     * The VTODO states mirror the VEVENT ones one for one, so a change to one family usually needs
     * the same change to the other in both startElement and endElement.
     */
    static final int psTODO = psEVENTALARMTRIGGER+1; // inside VTODO
    static final int psTODOALARM = psTODO+1; // inside VTODO VALARM
    static final int psTODOATTENDEE = psTODOALARM+1; // inside VTODO ATTENDEE
    static final int psTODOORGANIZER = psTODOATTENDEE+1;
	static final int psTODORDATE = psTODOORGANIZER+1;
	static final int psTODORRULE = psTODORDATE+1;
	static final int psTODOEXDATE = psTODORRULE+1;
	static final int psTODOEXRULE = psTODOEXDATE+1;
	static final int psTODOATTACH = psTODOEXRULE+1;
	static final int psTODOCATEGORY = psTODOATTACH+1;
	static final int psTODORELATEDTO = psTODOCATEGORY+1;
	static final int psTODORESOURCE = psTODORELATEDTO+1;
	static final int psTODORSTATUS = psTODORESOURCE+1;
	static final int psTODOCONTACT = psTODORSTATUS+1;
	static final int psTODOCOMMENT = psTODOCONTACT+1;
	static final int psTODOALARMATTENDEE = psTODOCOMMENT+1; // inside VTODO VALARM ATTENDEE
	static final int psTODOALARMTRIGGER = psTODOALARMATTENDEE+1; // inside VTODO VALARM TRIGGER
    static final int psFREEBUSY = psTODOALARMTRIGGER+1; //inside VFREEBUSY
    static final int psFREEBUSYFBTIME = psFREEBUSY+1; //inside FB element of VFREEBUSY
	/**
	 * startElement tests for this name before the general X-NSCP-WCAP- prefix. The state both
	 * parses the text as an int and stores it under key CHECK-ID in properties[0].
	 */
	static final int psCHECK_ID = psFREEBUSYFBTIME+1; // inside X-NSCP-WCAP-CHECK-ID

    // Response
    SOCSSession session;
    /**
     * There is one response per handler, and each closed iCal element adds one calendar to it, so
     * a reply with several iCal blocks yields several calendars.
     */
    SOCSResponse response = new SOCSResponse();

    // Parse information
    int pState;
    /**
     * Text buffer for the element just opened. startElement creates it and endElement always nulls
     * it, so characters discards text that appears after a child's end tag and before the next
     * start tag.
     */
    StringBuffer chars;
    /**
     * The part of the current X-NSCP-* element name left after its prefix is stripped; putProperty
     * uses it as the property name, and it is cleared once the value is stored.
     */
    String key;
    
    // Items currently being built.
    Properties event;
    Properties todo;
    Properties freebusy;
    Properties alarm;
    Properties attendee;
    Properties attach;
    Properties organizer;
    Properties fbtimeinterval; // inside FREEBUSY, child of FB element

    // holds VALARM elements
    ArrayList alarmCol;
    ArrayList attendeeCol;
    ArrayList rruleCol;
    ArrayList rdateCol;
    ArrayList exruleCol;
    ArrayList exdateCol;
    ArrayList attachCol;
    ArrayList contactCol;
    ArrayList commentCol;
    ArrayList categoryCol;
    ArrayList relatedtoCol;
    ArrayList resourceCol;
    ArrayList rstatusCol;
    ArrayList alarmAttendeeCol; // inside VALARM, col of attendee elements    
    ArrayList fbtimeCol; // holds sub-fb elements (fb time info)

    /**
     * Holds the TRIGGER attributes plus its text under key TRIGGER, and is stored in the alarm as
     * a Properties object rather than a string.
     */
    Properties trigger; // inside VALARM, child of TRIGGER

    // item properties holding...
    // 0 - x-nscp-wcap-name=value
    // 1 - x-nscp-calprops-name=value
    // 2 - x-nscp-wcap-pref-name=value
    // 3 - x-nscp-wcap-server-pref-name=value
    Properties[] properties = new Properties[4];

    /**
     * Items finished since the last iCal end tag. When iCal closes they are handed to SOCSCalendar
     * and replaced by new lists rather than cleared, so this handler never touches the lists it
     * passed on.
     */
    ArrayList events = new ArrayList();
    ArrayList todos = new ArrayList();
    ArrayList freebusys = new ArrayList();

    /**
     * Stays -1 unless an X-NSCP-WCAP-ERRNO element was parsed in the current iCal block, and is
     * reset to -1 after each calendar is built.
     */
    int errCode = -1; // holds int errcode value
    /**
     * Parsed CHECK-ID value: -1 when absent, and reset at the end of each iCal block. The raw text
     * is also kept in properties[0].
     */
    int checkIdIndicator = -1;

    /**
     * Passed to every SOCSEvent, SOCSTodo and SOCSFreeBusy conversion; it stays null when the
     * handler is built with a null session.
     */
    TimeZone tz = null;

    /**
     * Prefers the time zone of the store's session and falls back to the session's own zone only
     * when that is null. A null session leaves tz null.
     */
    public SOCSContentHandler (SOCSSession session) throws SAXException {
        this.session = session;
        if (session != null) {
            tz = session.getCalStore().getSession().getTimeZone();
            if (tz == null) {
                tz = session.getTimeZone();
            }
        }
    }

    /**
     * Used when no session is at hand; the given zone, possibly null, goes straight to the item
     * converters.
     */
    public SOCSContentHandler (TimeZone tz) throws SAXException {
        this.tz = tz;
    }

    /**
     * Returns the same response object throughout, so calendars added during parsing are visible
     * through it once parsing ends.
     */
    public SOCSResponse getResponse() {
        return response;
    }

    /**
     * Both document boundaries reset the state, so a reused handler starts from psNONE. Builders
     * and the accumulated lists are not reset here.
     */
    public void startDocument() throws SAXException {
        pState = psNONE;
    }

    public void endDocument() throws SAXException {
        pState = psNONE;
    }

    /**
     * Namespace-aware parsers fill localName, while others may pass it empty, in which case the
     * qualified name is used. The result is null only when localName is empty and qName is null.
     */
    private String getElementName(String localName, String qName) {
    	if (localName != null && localName.length() > 0)
    		return localName;
    	return qName;
    }
    
    /**
     * Decides the new state from the element name and, for child tags, from the current state. It
     * also creates the builder that the end tag will fill and copies attributes into it.
     */
    public void startElement(String url, String localName, String qName,Attributes attributes)
            throws SAXException {
        String lName = getElementName(localName, qName);
        // A null name leaves both the state and the text buffer untouched, so characters keeps
        // appending to whatever buffer is current.
        if (lName == null)
        	return;
        // Names are matched case-sensitively, by exact equality or by prefix. An unrecognised name
        // leaves pState unchanged, so the enclosing item's state handles its end tag; SUMMARY
        // inside EVENT, for example, becomes a plain event property.
        if (lName.equals("iCal")) {
            pState = psICAL;
		} else if (lName.equals("iCalendar")) {
				// The iCalendar wrapper does not open a calendar; only iCal does, and this tag
				// just resets the state to psNONE.
				pState = psNONE;
        } else if (lName.equals("EVENT")) {
            // Every list is replaced at each EVENT start, dropping anything left over from an
            // earlier item. The child-tag branches in endElement add to these lists and expect
            // them to be non-null.
            pState = psEVENT;
            event = new Properties();
            alarmCol = new ArrayList(); 
            attendeeCol = new ArrayList(); 
            rruleCol = new ArrayList(); 
            rdateCol = new ArrayList(); 
            exruleCol = new ArrayList(); 
            exdateCol = new ArrayList(); 
            attachCol = new ArrayList(); 
            contactCol = new ArrayList(); 
            commentCol = new ArrayList(); 
            categoryCol = new ArrayList(); 
            relatedtoCol = new ArrayList(); 
            resourceCol = new ArrayList(); 
            rstatusCol = new ArrayList(); 
        } else if (lName.equals("TODO")) {
            pState = psTODO;
            todo = new Properties();
            alarmCol = new ArrayList(); 
            attendeeCol = new ArrayList();
            rruleCol = new ArrayList(); 
            rdateCol = new ArrayList(); 
            exruleCol = new ArrayList(); 
            exdateCol = new ArrayList(); 
            attachCol = new ArrayList(); 
            contactCol = new ArrayList(); 
            commentCol = new ArrayList(); 
            categoryCol = new ArrayList(); 
            relatedtoCol = new ArrayList(); 
            resourceCol = new ArrayList(); 
            rstatusCol = new ArrayList();            
        } else if (lName.equals("FREEBUSY")) {
            pState = psFREEBUSY;
            this.freebusy = new Properties();
            fbtimeCol = new ArrayList();
        } else if (lName.equals("FB")) {
            // FB is recognised only directly under FREEBUSY. Elsewhere it changes nothing, and its
            // end tag falls to the current state. Attributes are keyed by qualified name.
            if (psFREEBUSY == this.pState) { // FB element is only child of FREEBUSY element
                this.pState = psFREEBUSYFBTIME;
                this.fbtimeinterval = new Properties();
                for (int i = 0; i < attributes.getLength(); i++) {
                    String attr1 = attributes.getQName(i);
                    String attr2 = attributes.getValue(i);
                    this.fbtimeinterval.setProperty(attr1, attr2);
                }
            }
        } else if (lName.equals("ALARM")) {
            // The state moves only from psEVENT or psTODO, but a new alarm and a new
            // alarm-attendee list are created in any state, replacing any unfinished ones.
            if(pState ==  psEVENT)
            	pState = psEVENTALARM;
            else if (this.pState == psTODO)
            	pState = psTODOALARM;
            this.alarmAttendeeCol = new ArrayList();
            this.alarm = new Properties();
            for (int i = 0; i < attributes.getLength(); i++) {
                String attr1 = attributes.getQName(i);
                String attr2 = attributes.getValue(i);
                this.alarm.setProperty(attr1, attr2);
            }
        }    
        else if (lName.equals("ORGANIZER")) {
            if(pState ==  psEVENT)
            	pState = psEVENTORGANIZER;
            else if (this.pState == psTODO)
            	pState = psTODOORGANIZER;
            // Attributes go into a fresh Properties; the element text is added later under key
            // ORGANIZER when the tag closes.
            this.organizer = new Properties();
            for (int i = 0; i < attributes.getLength(); i++) {
                String attr1 = attributes.getQName(i);
                String attr2 = attributes.getValue(i);
                this.organizer.setProperty(attr1, attr2);
            }
        }
		else if (lName.equals("ATTENDEE")) {
			// The same tag has four possible parents. Each one maps to its own child state, so the
			// end tag returns to the right parent: the event, the to-do, or the alarm.
			if (pState == psEVENT)
				pState = psEVENTATTENDEE;
			else if (this.pState == psTODO)
				pState = psTODOATTENDEE;
			else if (pState == psEVENTALARM)
				pState = psEVENTALARMATTENDEE;
			else if (this.pState == psTODOALARM)
				pState = psTODOALARMATTENDEE;
            this.attendee = new Properties();
            for (int i = 0; i < attributes.getLength(); i++) {
                String attr1 = attributes.getQName(i);
                String attr2 = attributes.getValue(i);
                this.attendee.setProperty(attr1, attr2);
            }
        }
		else if (lName.equals("RRULE")) {
			// Recurrence and other list-valued children copy no attributes. Only their text is
			// kept, and it is added to the matching list when the tag closes.
			if (pState == psEVENT)
				pState = psEVENTRRULE;
			else if (this.pState == psTODO)
				pState = psTODORRULE;
			
		}
		else if (lName.equals("RDATE")) {
			if (pState == psEVENT)
				pState = psEVENTRDATE;
			else if(this.pState == psTODO)
				pState = psTODORDATE;
			
		}
		else if (lName.equals("EXRULE")) {
			if (pState == psEVENT)
				pState = psEVENTEXRULE;
			else if (this.pState == psTODO)
				pState = psTODOEXRULE;
			
		}
		else if (lName.equals("EXDATE")) {
			if (pState == psEVENT)
				pState = psEVENTEXDATE;
			else if (this.pState == psTODO)
				pState = psTODOEXDATE;
			
		}
		else if (lName.equals("ATTACH")) {
			if (pState == psEVENT)
				pState = psEVENTATTACH;
			else if(this.pState == psTODO)
				pState = psTODOATTACH;
            // ATTACH keeps its attributes, and its text is stored beside them under key VALUE when
            // the tag closes.
            this.attach = new Properties();
            for (int i = 0; i < attributes.getLength(); i++) {
                String attr1 = attributes.getQName(i);
                String attr2 = attributes.getValue(i);
                this.attach.setProperty(attr1, attr2);
            }
						
		}
		else if (lName.equals("CATEGORIES")) {
			if (pState == psEVENT)
				pState = psEVENTCATEGORY;
			else if (this.pState == psTODO)
				pState = psTODOCATEGORY;
			
		}
		else if (lName.equals("RELATED")) {
			// The element is named RELATED, but its values end up under RELATED-TO in the item,
			// just as RSTATUS values end up under REQUEST-STATUS.
			if (pState == psEVENT)
				pState = psEVENTRELATEDTO;
			else if(this.pState == psTODO)
				pState = psTODORELATEDTO;
			
		}
		else if (lName.equals("RESOURCES")) {
			if (pState == psEVENT)
				pState = psEVENTRESOURCE;
			else if(this.pState == psTODO)
				pState = psTODORESOURCE;
			
		}
		else if (lName.equals("RSTATUS")) {
			if (pState == psEVENT)
				pState = psEVENTRSTATUS;
			else if (this.pState == psTODO)
				pState = psTODORSTATUS;
			
		}
		else if (lName.equals("CONTACT")) {
			if (pState == psEVENT)
				pState = psEVENTCONTACT;
			else if(this.pState == psTODO)
				pState = psTODOCONTACT;
				
		}
		else if (lName.equals("COMMENT")) {
			if (pState == psEVENT)
				pState = psEVENTCOMMENT;
			else if (this.pState == psTODO)
				pState = psTODOCOMMENT;
			
		}
		else if (lName.equals("TRIGGER")) {
			// TRIGGER becomes a child state only inside an ALARM. Elsewhere the state stays put,
			// but the trigger Properties is still created.
			if (pState == psEVENTALARM)
				pState = psEVENTALARMTRIGGER;
			else if(this.pState == psTODOALARM)
				pState = psTODOALARMTRIGGER;
			this.trigger = new Properties();
            for (int i = 0; i < attributes.getLength(); i++) {
                String attr1 = attributes.getQName(i);
                String attr2 = attributes.getValue(i);
                this.trigger.setProperty(attr1, attr2);
            }
		
        } else if (lName.equals("X-NSCP-WCAP-ERRNO")) {
            pState = psERRNO;
        } else if (lName.startsWith("X-NSCP-WCAP-PREF-")) {
            // This test must come before the general X-NSCP-WCAP- prefix, which would also match.
            // 17 is the length of X-NSCP-WCAP-PREF-, so X-NSCP-WCAP-PREF-foo gives key foo, stored
            // in properties[2].
            pState = psPREFS;
            // Strip off X-NSCP-WCAP-PREF-
            key = lName.substring(17);
        } else if (lName.startsWith("X-NSCP-WCAP-SERVER-PREF-")) {
            // Also tested ahead of the X-NSCP-WCAP- prefix. 24 is the length of
            // X-NSCP-WCAP-SERVER-PREF-, and values go to properties[3].
            pState = psSERVERPREFS;
            // Strip off x-nscp-WCAP-server-PREF-
            key = lName.substring(24);
        } else if (lName.startsWith("X-NSCP-WCAP-")) {
			// Reached for any other X-NSCP-WCAP- name except ERRNO, which was matched exactly
			// above. Cutting 12 characters turns X-NSCP-WCAP-CHECK-ID into key CHECK-ID.
			if (lName.equals("X-NSCP-WCAP-CHECK-ID")) {
				pState = psCHECK_ID;
            } else {
                pState = psWCAP;
            }
            // Strip off x-nscp-WCAP-
            key = lName.substring(12);
        } else if (lName.startsWith("X-NSCP-CALPROPS-")) {
            // 16 is the length of X-NSCP-CALPROPS-. These values land in properties[1], where the
            // item end tags look up RELATIVE-CALID.
            pState = psCALPROPS;
            // Strip off x-nscp-calprops-
            key = lName.substring(16);
        }
        // Each start tag gets a fresh buffer, so an element's text never includes text from before
        // it; 256 is only the initial capacity.
        chars = new StringBuffer(256);
    }

    /**
     * Dispatches on the state reached by the matching start tag, not on the name alone. When the
     * tag closing is the one that opened the state, the branch hands the builder to its parent and
     * moves back one level; otherwise it files the text into the current builder.
     */
    public void endElement(String url, String localName, String qName)
            throws SAXException {
        // index into properties[], -1 when nothing is to be stored
        int el = -1;

        String lName = getElementName(localName, qName);
        switch (pState) {

            // Reached both by the iCal end tag and by any other tag closing while in psICAL; in
            // either case the state drops to psNONE.
            case psICAL:
				// Only the iCal tag itself builds a calendar, from everything gathered since the
				// previous one.
				if (lName.equals("iCal")) {
					// create calendar, now that we have all the data
					SOCSCalendar cal = new SOCSCalendar(properties, events, todos, freebusys, errCode);

					// New objects replace the ones given to the calendar, so the next iCal block
					// starts empty without altering the calendar just built.
					properties = new Properties[4];
					events = new ArrayList();
					todos = new ArrayList();
					freebusys = new ArrayList();
					errCode = -1;
					checkIdIndicator = -1;

					response.addCalendar(cal);

				}
				pState = psNONE;
				break;

            case psERRNO:
                // Integer.parseInt takes the whole ERRNO text, so surrounding whitespace or an
                // empty element fails, and parsing is aborted with a SAXException.
                try {
                    errCode = Integer.parseInt(chars.toString());
                }
                catch (NumberFormatException nfe) {
                    errCode = -1;
                    throw new SAXException("Invalid ERRNO");
                }
                pState = psICAL;
                break;

            // The four property groups only choose an index here. The value is stored after the
            // switch, using the key set in startElement.
            case psWCAP:
                el = 0;
                pState = psICAL;
                break;
            case psCALPROPS:
                el = 1;
                pState = psICAL;
                break;
            case psPREFS:
                el = 2;
                pState = psICAL;
                break;
            case psSERVERPREFS:
                el = 3;
                pState = psICAL;
                break;

			case psCHECK_ID:
				try	{
					checkIdIndicator = Integer.parseInt(chars.toString());
				} catch (NumberFormatException nfe)	{
					checkIdIndicator = -1;
					throw new SAXException("Invalid CHECK-ID Value");
				}
				// Besides the parsed int, CHECK-ID is saved as text in properties[0] by the shared
				// code after the switch.
				el = 0;
				pState = psICAL;
				break;

            case psEVENT:
                // Closing EVENT finishes the item. Any other tag closing in this state is a simple
                // child whose text is added under its own name, and repeated names are joined with
                // ; by addProp.
                if (lName.equals("EVENT")) {
					// RELATIVE-CALID is copied from the calendar properties parsed so far, so an
					// event that precedes its X-NSCP-CALPROPS- element gets none.
					Properties sourceCal = getProperties(1);
					if (sourceCal != null && sourceCal.getProperty("RELATIVE-CALID") != null) {
                        addProp(event, "RELATIVE-CALID", sourceCal.getProperty("RELATIVE-CALID"));
                    }
                    // Empty lists are skipped, so the item then has no such key at all.
                    if (!this.alarmCol.isEmpty()) {
                        addProp(event, "VALARM", alarmCol);
                    }
                    if (!this.attendeeCol.isEmpty()) {
                        addProp(event, "ATTENDEE", attendeeCol);
                    }
                    if (!this.rruleCol.isEmpty()) {
                        addProp(event, "RRULE", rruleCol);
                    }
                    if (!this.rdateCol.isEmpty()) {
                        addProp(event, "RDATE", rdateCol);
                    }
                    if (!this.exruleCol.isEmpty()) {
                        addProp(event, "EXRULE", exruleCol);
                    }
                    if (!this.exdateCol.isEmpty()) {
                        addProp(event, "EXDATE", exdateCol);
                    }
                    if (!this.attachCol.isEmpty()) {
                        addProp(event, "ATTACH", attachCol);
                    }
                    if (!this.contactCol.isEmpty()) {
                        addProp(event, "CONTACT", contactCol);
                    }
                    if (!this.commentCol.isEmpty()) {
                        addProp(event, "COMMENT", commentCol);
                    }
                    if (!this.categoryCol.isEmpty()) {
                        addProp(event, "CATEGORIES", categoryCol);
                    }
                    if (!this.relatedtoCol.isEmpty()) {
                        addProp(event, "RELATED-TO", relatedtoCol);
                    }
                    if (!this.resourceCol.isEmpty()) {
                        addProp(event, "RESOURCES", resourceCol);
                    }
                    if (!this.rstatusCol.isEmpty()) {
                        addProp(event, "REQUEST-STATUS", rstatusCol);
                    }
					// Conversion happens right away, so a date that fails to parse aborts the
					// whole document through SAXException instead of skipping this event.
					addEvent(makeEvent(event));
                    event = null;
                    alarmCol = null; 
		            attendeeCol = null; 
		            rruleCol = null; 
		            rdateCol = null; 
		            exruleCol = null; 
		            exdateCol = null; 
		            attachCol = null; 
		            categoryCol = null; 
		            relatedtoCol = null; 
		            resourceCol = null; 
		            rstatusCol = null; 
                    pState = psICAL;
                } else {
                    if (event != null) {
                        if (chars != null)
                            addProp(event, lName, chars.toString());
                    }
                }
                break;

            case psEVENTALARM:
				// ALARM closes here only while an event is open. The alarm's attendee list is
				// stored even when empty, unlike the event-level lists.
				if (lName.equals("ALARM") && event != null) {
                	addProp(alarm, "ATTENDEE", alarmAttendeeCol);
                	pState = psEVENT;
                    alarmCol.add(alarm);
                    alarm = null;
                    alarmAttendeeCol = null;
                } else {
                    if (event != null) {
                        if (chars != null)
                            addProp(alarm, lName, chars.toString());
                    }
                }
				break;
				
            case psEVENTATTENDEE:
				// The attendee's text goes in beside its attributes under key ATTENDEE, and then
				// the whole Properties joins attendeeCol.
				if (lName.equals("ATTENDEE")) {
				    pState = psEVENT;
				    addProp(attendee, lName, chars.toString());
					attendeeCol.add(attendee);
					attendee = null;
				} else {
                   if (event != null) {
                        if (chars != null)
                            addProp(attendee, lName, chars.toString());
                   }
				}
				break;
				
            case psEVENTORGANIZER:
				// The organizer is stored as a nested Properties under ORGANIZER. A second
				// ORGANIZER would be joined with the first into a string by addProp.
				if (lName.equals("ORGANIZER") && event != null) {
                	pState = psEVENT;
                    addProp(organizer, lName, chars.toString());
					addProp(event, lName, organizer);
					organizer = null;
                } else {
                    if (event != null) {
                        if (chars != null)
                            addProp(organizer, lName, chars.toString());
                	}
                }
				break;

            case psEVENTRDATE:
				// Only the text directly inside RDATE is kept, as one entry in rdateCol.
				if (lName.equals("RDATE")) {
				    pState = psEVENT;
					rdateCol.add(chars.toString());
				} else {
                    if ((event != null) && (chars != null)){
                    }
                }
				break;
				
            case psEVENTRRULE:
				if (lName.equals("RRULE")) {
				    pState = psEVENT;
					rruleCol.add(chars.toString());
				} else {
                    if ((event != null) && (chars != null)){
                    }
                }
				break;
				
            case psEVENTEXDATE:
				if (lName.equals("EXDATE")) {
				    pState = psEVENT;
					exdateCol.add(chars.toString());
				} else {
                    if ((event != null) && (chars != null)){
                    }
                }
				break;
				
            case psEVENTEXRULE:
				if (lName.equals("EXRULE")) {
				    pState = psEVENT;
					exruleCol.add(chars.toString());
				} else {
                    if ((event != null) && (chars != null)){
                    }
                }
				break;
				
            case psEVENTATTACH:
				// The text is stored under VALUE alongside the attributes copied at the start tag,
				// and the entry joins attachCol.
				if (lName.equals("ATTACH")) {
					pState = psEVENT;
				    addProp(attach,"VALUE",chars.toString());
					attachCol.add(attach);
					attach = null;					
				} else {
                    if (event != null) {
                        if (chars != null)
                            addProp(attach, lName, chars.toString());
                   }
				}
				break;
				
            case psEVENTCATEGORY:
				if (lName.equals("CATEGORIES")) {
				    pState = psEVENT;
					categoryCol.add(chars.toString());
				} else {
                    if ((event != null) && (chars != null)){
                    }
                }
				break;
				
            case psEVENTRELATEDTO:
				// The RELATED text joins relatedtoCol, which the event end stores under
				// RELATED-TO.
				if (lName.equals("RELATED")) {
				    pState = psEVENT;
					relatedtoCol.add(chars.toString());
				} else {
                    if ((event != null) && (chars != null)){
                    }
                }
				break;
				
            case psEVENTRESOURCE:
				if (lName.equals("RESOURCES")) {
				    pState = psEVENT;
					resourceCol.add(chars.toString());
				} else {
                    if ((event != null) && (chars != null)){
                    }
                }
				break;
				
            case psEVENTRSTATUS:
				if (lName.equals("RSTATUS")) {
				    pState = psEVENT;
					rstatusCol.add(chars.toString());
				} else {
                    if ((event != null) && (chars != null)){
                    }
                }
				break;

            case psEVENTCONTACT:
				if (lName.equals("CONTACT")) {
					pState = psEVENT;
					contactCol.add(chars.toString());
				} else {
                    if ((event != null) && (chars != null)){
                    }
                }
				break;
				
            case psEVENTCOMMENT:
				if (lName.equals("COMMENT")) {
				    pState = psEVENT;
					commentCol.add(chars.toString());
				} else {
                    if ((event != null) && (chars != null)){
                    }
                }
				break;
				
            case psEVENTALARMATTENDEE:
                // Alarm attendees go to alarmAttendeeCol, and the state returns to the alarm
                // rather than the event.
                if (lName.equals("ATTENDEE")) {
                	pState = psEVENTALARM;
				    addProp(attendee, lName, chars.toString());
					alarmAttendeeCol.add(attendee);
					attendee = null;
				} else {
                   if (event != null) {
                        if (chars != null)
                            addProp(attendee, lName, chars.toString());
                   }
				}
				break;
				
            case psEVENTALARMTRIGGER:
				// The TRIGGER text is kept under key TRIGGER next to its attributes, and the
				// Properties object is then put into the alarm under the same name.
				if (lName.equals("TRIGGER")) {
                	pState = psEVENTALARM;
                	if (chars.toString() != null) {
                    	addProp(trigger, "TRIGGER", chars.toString());
                	}
					addProp(alarm, lName, trigger);
					this.trigger = null;
                } else {
                    if (event != null) {
                        if (chars != null)
                            addProp(trigger, lName, chars.toString());
                	}
                }
				break;
				
            case psTODO:
                if (lName.equals("TODO")) {
					Properties sourceCal = getProperties(1);
					if (sourceCal != null && sourceCal.getProperty("RELATIVE-CALID") != null) {
                        addProp(todo, "RELATIVE-CALID", sourceCal.getProperty("RELATIVE-CALID"));
                    }
                    if (!this.alarmCol.isEmpty()) {
                        addProp(todo, "VALARM", alarmCol);
                    }
                    if (!this.attendeeCol.isEmpty()) {
                        addProp(todo, "ATTENDEE", attendeeCol);
                    }
                    if (!this.rruleCol.isEmpty()) {
                        addProp(todo, "RRULE", rruleCol);
                    }
                    if (!this.rdateCol.isEmpty()) {
                        addProp(todo, "RDATE", rdateCol);
                    }
                    if (!this.exruleCol.isEmpty()) {
                        addProp(todo, "EXRULE", exruleCol);
                    }
                    if (!this.exdateCol.isEmpty()) {
                        addProp(todo, "EXDATE", exdateCol);
                    }
                    if (!this.attachCol.isEmpty()) {
                        addProp(todo, "ATTACH", attachCol);
                    }
                    if (!this.contactCol.isEmpty()) {
                        addProp(todo, "CONTACT", contactCol);
                    }
                    if (!this.commentCol.isEmpty()) {
                        addProp(todo, "COMMENT", commentCol);
                    }
                    if (!this.categoryCol.isEmpty()) {
                        addProp(todo, "CATEGORIES", categoryCol);
                    }
                    if (!this.relatedtoCol.isEmpty()) {
                        addProp(todo, "RELATED-TO", relatedtoCol);
                    }
                    if (!this.resourceCol.isEmpty()) {
                        addProp(todo, "RESOURCES", resourceCol);
                    }
                    if (!this.rstatusCol.isEmpty()) {
                        addProp(todo, "REQUEST-STATUS", rstatusCol);
                    }
					addTodo(makeTodo(todo));
                    todo = null;
                    alarmCol = null; 
		            attendeeCol = null; 
		            rruleCol = null; 
		            rdateCol = null; 
		            exruleCol = null; 
		            exdateCol = null; 
		            attachCol = null; 
		            categoryCol = null; 
		            relatedtoCol = null; 
		            resourceCol = null; 
		            rstatusCol = null; 
                    pState = psICAL;
                } else {
                    if (todo != null) {
                        if (chars != null)
                            addProp(todo, lName, chars.toString());
                    }
                }
                break;

            case psTODOALARM:
				// Mirrors the event alarm handling, but returns to psTODO and adds the alarm to
				// the to-do's alarm list.
				if (lName.equals("ALARM") && todo != null) {
                	addProp(alarm, "ATTENDEE", alarmAttendeeCol);
                	pState = psTODO;
                    alarmCol.add(alarm);
                    alarm = null;
                    alarmAttendeeCol = null;
                } else {
                    if (todo != null) {
                        if (chars != null)
                            addProp(alarm, lName, chars.toString());
                	}
                }
				break;
				
            case psTODOATTENDEE:
				if (lName.equals("ATTENDEE")) {
				    pState = psTODO;
				    addProp(attendee, lName, chars.toString());
					attendeeCol.add(attendee);
					attendee = null;
				} else {
                   if (todo != null) {
                        if (chars != null)
                            addProp(attendee, lName, chars.toString());
                   }
				}
				break;
				
            case psTODOORGANIZER:
				if (lName.equals("ORGANIZER") && todo != null) {
                	pState = psTODO;
                    addProp(organizer, lName, chars.toString());
					addProp(todo, lName, organizer);
					organizer = null;
                } else {
                    if (todo != null) {
                        if (chars != null)
                            addProp(organizer, lName, chars.toString());
                	}
                }
				break;

            case psTODORDATE:
				if (lName.equals("RDATE")) {
				    pState = psTODO;
					rdateCol.add(chars.toString());
				} else {
                    if ((todo != null) && (chars != null)){
                    }
                }
				break;
				 
            case psTODORRULE:
				if (lName.equals("RRULE")) {
				    pState = psTODO;
					rruleCol.add(chars.toString());
				} else {
                    if ((todo != null) && (chars != null)){
                    }
                }
				break;
				
            case psTODOEXDATE:
				if (lName.equals("EXDATE")) {
				    pState = psTODO;
					exdateCol.add(chars.toString());
				} else {
                    if ((todo != null) && (chars != null)){
                    }
                }
				break;
				
            case psTODOEXRULE:
				if (lName.equals("EXRULE")) {
				    pState = psTODO;
					exruleCol.add(chars.toString());
				} else {
                    if ((todo != null) && (chars != null)){
                    }
                }
				break;
				
            case psTODOATTACH:
				if (lName.equals("ATTACH")) {
					pState = psTODO;
				    addProp(attach,"VALUE",chars.toString());
					attachCol.add(attach);
					attach = null;					
				} else {
                    if (todo != null) {
                        if (chars != null)
                            addProp(attach, lName, chars.toString());
                   }
				}
				break;
				
            case psTODOCATEGORY:
				if (lName.equals("CATEGORIES")) {
				    pState = psTODO;
					categoryCol.add(chars.toString());
				} else {
                    if ((todo != null) && (chars != null)){
                    }
                }
				break;
				
            case psTODORELATEDTO:
				if (lName.equals("RELATED")) {
				    pState = psTODO;
					relatedtoCol.add(chars.toString());
				} else {
                    if ((todo != null) && (chars != null)){
                    }
                }
				break;
				
            case psTODORESOURCE:
				if (lName.equals("RESOURCES")) {
				    pState = psTODO;
					resourceCol.add(chars.toString());
				} else {
                    if ((todo != null) && (chars != null)){
                    }
                }
				break;
				
            case psTODORSTATUS:
				if (lName.equals("RSTATUS")) {
				    pState = psTODO;
					rstatusCol.add(chars.toString());
				} else {
                    if ((todo != null) && (chars != null)){
                    }
                }
				break;

            case psTODOCONTACT:
				if (lName.equals("CONTACT")) {
					pState = psTODO;
					contactCol.add(chars.toString());
				} else {
                    if ((todo != null) && (chars != null)){
                    }
                }
				break;
				
            case psTODOCOMMENT:
				if (lName.equals("COMMENT")) {
				    pState = psTODO;
					commentCol.add(chars.toString());
				} else {
                    if ((todo != null) && (chars != null)){
                    }
                }
				break;
				
            case psTODOALARMATTENDEE:
                if (lName.equals("ATTENDEE")) {
                	pState = psTODOALARM;
				    addProp(attendee, lName, chars.toString());
					alarmAttendeeCol.add(attendee);
					attendee = null;
				} else {
                   if (todo != null) {
                        if (chars != null)
                            addProp(attendee, lName, chars.toString());
                   }
				}
				break;
				
            case psTODOALARMTRIGGER:
				if (lName.equals("TRIGGER")) {
                	pState = psTODOALARM;
                	if (chars.toString() != null) {
                    	addProp(trigger, "TRIGGER", chars.toString());
                	}
					addProp(alarm, lName, trigger);
					this.trigger = null;
                } else {
                    if (todo != null) {
                        if (chars != null)
                            addProp(trigger, lName, chars.toString());
                	}
                }
				break;

            case psFREEBUSY:
                // The FB list is created at the FREEBUSY start tag, so it is attached here even
                // when empty; then makeFreeBusy converts the whole set.
                if (lName.equals("FREEBUSY")) {

					// Add the calid to the freebusy info
					Properties sourceCal = getProperties(1);
					if (sourceCal != null && sourceCal.getProperty("RELATIVE-CALID") != null)
						addProp(freebusy, "RELATIVE-CALID", sourceCal.getProperty("RELATIVE-CALID"));

					if (null != this.fbtimeCol) {
						addProp(freebusy, "FB", this.fbtimeCol);
					}
					addFreeBusy(makeFreeBusy(freebusy));
					freebusy = null;
					fbtimeCol = null;
					pState = psICAL;
				}
				else {
					if ((freebusy != null) && (chars != null)) {
						addProp(freebusy, lName, chars.toString());
					}
				}
				break;

			case psFREEBUSYFBTIME:
				// Each FB interval holds its attributes plus its text under key FB, and intervals
				// are added to fbtimeCol in document order.
				if (lName.equals("FB")) {
					pState = psFREEBUSY;
					addProp(this.fbtimeinterval, lName, chars.toString());
					this.fbtimeCol.add(this.fbtimeinterval);
					this.fbtimeinterval = null;
				}
				else {
					if ((this.fbtimeinterval != null) && (chars != null))
						addProp(this.fbtimeinterval, lName, chars.toString());
				}
                break;

            default:

        }
        // Runs only for the X-NSCP-* states. The text goes into properties[el] under the stripped
        // key, and key is cleared only when a value was actually stored.
        if (el != -1) {
            if (key != null) {
                if (chars != null) {
                    putProperty(el, key, chars.toString());
                    key = null;
                    pState = psICAL;
                }
            }
        }

        // From here on characters ignores text until the next start tag, so text between a child's
        // end tag and its parent's end tag is lost.
        chars = null;
    }

    /**
     * SAX may split one text node into several calls; they are concatenated here, but only into
     * the buffer of the element currently open.
     */
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        if (chars != null && length > 0) {
			chars.append(ch,start,length);
        }
    }

    /**
     * True only for line feed, space and carriage return; tab and other whitespace characters
     * return false.
     */
    boolean whitespace(char ch) {
        switch (ch) {
        case 10: // newline
            return true;
        case 32: // space
            return true;
        case 13: // carriage return
            return true;
        default:
            return false;
        }
    }

    /**
     * SOCSTodo.loadFromStream reads the flattened properties using the handler's zone. A
     * ParseException becomes a SAXException with a fixed message, so the original detail is lost.
     */
    SOCSTodo makeTodo(Properties params) throws SAXException {
        SOCSTodo todo = new SOCSTodo();
        try {
            todo.loadFromStream(tz, params);
            return todo;
        } catch (ParseException e) {
            throw new SAXException("Couldn't parse date string");
        }
    }

    /**
     * Same pattern as makeTodo, producing a SOCSEvent.
     */
    SOCSEvent makeEvent(Properties params) throws SAXException {
        SOCSEvent event = new SOCSEvent();
        try {
            event.loadFromStream(tz, params);
            return event;
        } catch (ParseException e) {
            throw new SAXException("Couldn't parse date string");
        }
		}

    /**
     * Any exception from SOCSFreeBusy.fromXML is wrapped, with its toString text kept at the front
     * of the message.
     */
    private SOCSFreeBusy makeFreeBusy(Properties params) throws SAXException {
        try {
            return SOCSFreeBusy.fromXML(tz, params);
        } catch (Exception ex) {
            throw new SAXException(ex.toString() + ": Couldn't parse Free/Busy XML response data");
		}
    }

    /**
     * Joins repeated keys instead of overwriting: adding a and then b under X gives the string
     * a;b. The join is string concatenation, so a repeated list or Properties value collapses into
     * its text form.
     */
    void addProp(Properties properties, String key, Object value) {
        Object prop = properties.get(key);
        if (prop != null) {
            properties.put(key, prop+";"+value);
        } else {
            properties.put(key, value);
        }
    }

    /**
     * Creates the group on its first value, then applies the same ; join as addProp. A null key or
     * value adds nothing, though the empty group is still created.
     */
    void putProperty(int which, String key, String value) {
        Properties properties = getProperties(which);
        if (properties == null) {
            properties = new Properties();
            this.properties[which] = properties;
        }
        if (key != null) {
            if (value != null) {
                Object prop = properties.get(key);
                if (prop != null) {
                    properties.put(key, prop+";"+value);
                } else {
                    properties.put(key, value);
                }
            }
        }
    }

    /**
     * The index is passed to SOCSCalendar.checkWhich before the array lookup. The result is null
     * until putProperty has stored something in that group.
     */
    Properties getProperties(int which) {
        SOCSCalendar.checkWhich(which);
        return properties[which];
    }

    /**
     * Items are only collected here; they reach a calendar when the enclosing iCal closes.
     */
    void addEvent (VEvent event) {
        events.add(event);
    }

    void addTodo (VTodo todo) {
        todos.add(todo);
    }
    private void addFreeBusy(VFreeBusy freeBusy)	{
        this.freebusys.add(freeBusy);
    }

    /**
     * The remaining callbacks exist to satisfy ContentHandler and do nothing; in particular,
     * ignorable whitespace is never added to chars.
     */
    public void setDocumentLocator(Locator locator) {
    }

    public void startPrefixMapping(String prefix, String uri) {
    }

    public void endPrefixMapping(String prefix) {
    }

    public void skippedEntity(String name) {
    }

    public void ignorableWhitespace(char[] ch, int start, int length)
            throws SAXException {
    }

    public void processingInstruction(String target, String data)
            throws SAXException {
    }
}
