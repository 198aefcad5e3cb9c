/*
 * Represents a free/busy result and builds one from the parsed XML response: START and END become
 * the overall span, and each entry under FB is rewritten as an RFC 2445 FREEBUSY line and parsed
 * by FreeBusy.fromRFC2445. All periods from every entry are gathered into a single SOCSFreeBusy.
 */
package com.sun.comclient.calendar.socs;

import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.Duration;
import com.sun.comclient.calendar.FreeBusy;
import com.sun.comclient.calendar.PropertiesException;
import com.sun.comclient.calendar.VFreeBusy;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.TimeZone;

public class SOCSFreeBusy extends VFreeBusy {

  public SOCSFreeBusy(DateTime start, DateTime end, FreeBusy[] freeBusys)
              	throws IllegalArgumentException {
    super(start, end, freeBusys);
  }
  public SOCSFreeBusy(DateTime start, Duration duration, FreeBusy[] freeBusys)
              	throws IllegalArgumentException, PropertiesException {
    super(start, duration, freeBusys);
  }
  public SOCSFreeBusy(SOCSFreeBusy freeBusy) throws IllegalArgumentException,
                                                    PropertiesException {
    super(freeBusy);
  }
    

  /**
   * Takes the time zone from the store's CalendarSession, falling back to the SOCS session's zone
   * when that is null, and passes it to the static overload.
   */
  public SOCSFreeBusy fromXML(SOCSSession session, Properties xmlProps)
		                throws ParseException, PropertiesException, ParseException {
    TimeZone tz = session.getCalStore().getSession().getTimeZone();
    if (tz == null)
        tz = session.getTimeZone();
    return SOCSFreeBusy.fromXML(tz, xmlProps);
  }

  /**
   * START, END and FB are all required, and each missing one raises IllegalArgumentException
   * naming the tag. FB holds a list of Properties, each with an FB value and an optional FBTYPE;
   * an empty list gives an object with no periods.
   */
  public static SOCSFreeBusy fromXML(TimeZone tz, Properties props)
	                  throws IllegalArgumentException, 
                          PropertiesException, 
                          ParseException {
    if (null == props) {
        throw new IllegalArgumentException("Null Argument passed: props is null");
    }            
	Properties freeBusyProps = null;
	ArrayList arr = new ArrayList();
	DateTime start = null;
	DateTime end   = null;
	SOCSFreeBusy fBusy = null;
	if (null != props.getProperty("START"))
		start = new DateTime(props.getProperty("START"));
	else
		throw new IllegalArgumentException("The tag or property \"START\" is missing in Free/Busy XML response");
	if (null != props.getProperty("END"))
		end = new DateTime(props.getProperty("END"));
	else
		throw new IllegalArgumentException("The tag or property \"END\" is missing in Free/Busy XML response");
	if (null != props.get("FB")) {
		ArrayList freebusys = (ArrayList)props.get("FB");
		for (int i=0; i<freebusys.size(); i++) {
			freeBusyProps = (Properties)freebusys.get(i);
			FreeBusy[]  fBusys = null;
			// With FBTYPE "BUSY" and FB "p1,p2" the line becomes "FREEBUSY;FBTYPE=BUSY:p1,p2", and
			// without FBTYPE it becomes "FREEBUSY:p1,p2".
			String freeBusyType = freeBusyProps.getProperty("FBTYPE");
			StringBuffer strBuf = null;
			if (null == freeBusyType) {
				strBuf = new StringBuffer("FREEBUSY:");
			}
			else {
				strBuf = new StringBuffer("FREEBUSY;FBTYPE=");
				strBuf.append(freeBusyType).append(":");
			}
			strBuf.append(freeBusyProps.getProperty("FB"));	
			fBusys = FreeBusy.fromRFC2445(strBuf.toString());
			for (int j=0; j<fBusys.length; j++) {
				arr.add(fBusys[j]);
			}
		}
		FreeBusy[] arr1 = new FreeBusy[arr.size()];
		arr.toArray(arr1);
		fBusy = new SOCSFreeBusy(start, end, arr1);
	}
	else {
	  throw new IllegalArgumentException("The tag or property \"FB\" is missing in Free/Busy XML response");
	}	
    return fBusy;
  }
}
