/*
 * Holds an iCalendar recurrence rule: a frequency, an interval, an end given by count or until
 * date, the BY filter lists kept as raw text, and the week start. A rule can be built from a
 * numeric or named frequency or parsed from 'RRULE:' text. Parsing splits the text on ';' and
 * hands each 'NAME=value' piece to processParams, and setters can adjust the rule later.
 * generatePattern turns the fields back into 'NAME=value' text. Two static tables map names to the
 * numeric constants and back.
 */
package com.sun.comclient.calendar;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public final class RecurrencePattern
{
	/**
	 * Number of frequency units between occurrences; generatePattern omits it when it is 1.
	 */
	private int interval;
	/**
	 * Occurrence count, where -1 means no count and nothing is written for it.
	 */
	private int numInstances = 0;
	private int frequency;
	private DateTime dtUntil = null;
	private String byMonthList = null;
	private String byDayList = null;
	private String byHourList = null;
	private String byMinuteList = null;
	private String bySecondsList = null;
	private String byMonthDayList = null;
	private String byWeekNumberList = null;
	private String byYearDayList = null;
	private String byInstancePosList = null;
	/**
	 * Defaults to 'MO' and is written by generatePattern unless set to null.
	 */
	private String weekStart = "MO";

	/**
	 * Frequency codes step by 10 from seconds up to years; freqTable maps their names to these
	 * values.
	 */
	public static final int	SECONDLY		= 10;
	public static final int	MINUTELY		= 20;
	public static final int	HOURLY			= 30;
	public static final int	DAILY			= 40;
	public static final int	WEEKLY			= 50;
	public static final int	MONTHLY			= 60;
	public static final int	YEARLY			= 70;
	
	/**
	 * Codes that paramTable maps parameter names to; processParams switches on them to pick the
	 * field to set.
	 */
	public static final int FREQ			= 101;
	public static final int INTERVAL		= 201;
	public static final int COUNT			= 301;
	public static final int UNTIL			= 310;
	
	public static final int	WKST			= 325;
	public static final int BYSECOND		= 401;
	public static final int BYMINUTE		= 501;
	public static final int BYHOUR			= 601;
	public static final int BYMONTH			= 701;
	public static final int BYMONTHDAY		= 710;
	public static final int BYDAY			= 801;
	public static final int BYYEARDAY	 	= 901;
	public static final int BYWEEKNO		= 910;
	public static final int BYSETPOS		= 920;

	public static final String THIS_INSTANCE	= "THIS_INSTANCE";
	public static final String THIS_AND_FUTURE	= "THIS_AND_FUTURE";
	public static final String THIS_AND_PRIOR	= "THIS_AND_PRIOR";
	public static final String THIS_AND_ALL	= "THIS_AND_ALL";

	/**
	 * Both tables are filled once in the static block and only read afterwards; their keys are
	 * upper-case and are looked up with exact case.
	 */
	private static final Hashtable paramTable = new Hashtable(); // Parameter names and their token values
	private static final Hashtable freqTable = new Hashtable(); // Frequency names and their token values

	static
	{
		// Fill paramTable with RecurrencePattern parameter names and respective token values
		paramTable.put("FREQ"		,new Integer(FREQ));
		paramTable.put("INTERVAL"	,new Integer(INTERVAL));
		paramTable.put("COUNT"		,new Integer(COUNT));
		paramTable.put("UNTIL"		,new Integer(UNTIL));
		paramTable.put("BYSECOND"	,new Integer(BYSECOND));
		paramTable.put("BYMINUTE"	,new Integer(BYMINUTE));
		paramTable.put("BYHOUR"		,new Integer(BYHOUR));
		paramTable.put("BYMONTH"	,new Integer(BYMONTH));
		paramTable.put("BYMONTHDAY"	,new Integer(BYMONTHDAY));
		paramTable.put("BYDAY"		,new Integer(BYDAY));
		paramTable.put("WKST"		,new Integer(WKST));
		paramTable.put("BYWEEKNO"	,new Integer(BYWEEKNO));
		paramTable.put("BYYEARDAY"	,new Integer(BYYEARDAY));
		paramTable.put("BYSETPOS"	,new Integer(BYSETPOS));

		freqTable.put("SECONDLY",   new Integer(SECONDLY));
		freqTable.put("MINUTELY",   new Integer(MINUTELY));
		freqTable.put("HOURLY",     new Integer(HOURLY));
		freqTable.put("DAILY",      new Integer(DAILY));
		freqTable.put("WEEKLY",     new Integer(WEEKLY));
		freqTable.put("MONTHLY",    new Integer(MONTHLY));
		freqTable.put("YEARLY",     new Integer(YEARLY));
	}

	/**
	 * Handles one 'NAME=value' piece, where the name must match a paramTable key exactly:
	 * 'COUNT=5' sets numInstances to 5 and 'FREQ=WEEKLY' sets frequency to 50. Errors inside the
	 * switch are rethrown as IllegalArgumentException with the original message. These include a
	 * number that fails to parse and an unknown frequency name, whose table lookup yields null.
	 */
	private void processParams(String token) throws IllegalArgumentException
	{
		// Syntax check
		StringTokenizer strTok = new StringTokenizer(token, "=");
		if (!strTok.hasMoreTokens()) throw new IllegalArgumentException("Syntax error in Recurrence Pattern");
		// Get parameter name
		String paramName = strTok.nextToken();
		// get parameter value
		String paramValue = strTok.nextToken();
		
		Integer paramID = null;
		try
		{
			paramID = (Integer)paramTable.get(paramName);
		}
		catch (Exception e) { throw new 
			IllegalArgumentException(e.getMessage()); }

		if (paramID == null) throw 
			new IllegalArgumentException("Invalid Recurrence Pattern");
		// Based on the parameter values, setup the value of the
		// corresponding instance variable in this pattern
		try
		{
			int freqInt = paramID.intValue();
			switch(freqInt)
			{
				case FREQ:
					frequency = ((Integer)freqTable.get(paramValue)).intValue();
					break;
				case INTERVAL:
					interval = Integer.parseInt(paramValue);
					break;
				case COUNT:
					numInstances = Integer.parseInt(paramValue);
					break;
				case UNTIL:
					dtUntil = new DateTime(paramValue);
					break;
				case BYMONTH:
					byMonthList = paramValue;
					break;
				case BYDAY:
					byDayList = paramValue;
					break;
				case WKST:
					weekStart = paramValue;
					break;
				case BYHOUR:
					byHourList = paramValue;
					break;
				case BYMINUTE:
					byMinuteList = paramValue;
					break;
				case BYSECOND:
					bySecondsList = paramValue;
					break;
				case BYMONTHDAY:
					byMonthDayList = paramValue;
					break;
				case BYYEARDAY:
					byYearDayList = paramValue;
					break;
				case BYWEEKNO:
					byWeekNumberList = paramValue;
					break;
				case BYSETPOS:
					byInstancePosList = paramValue;
					break;
				default:
					throw new IllegalArgumentException("RecurrencePattern: Invalid property value");
			}
		}
		catch (Exception e) { throw 
			new IllegalArgumentException(e.getMessage()); }
	}

	/**
	 * Returns ';NAME=value', or an empty string when the value is null, so unset lists leave
	 * nothing in the pattern.
	 */
	private String getListParam(String paramName, String paramValue)
	{
		if (paramValue != null)
			return(";" + paramName + "=" + paramValue);
		else
			return("");
	}

	/**
	 * The numeric frequency is stored as given; getFrequency returns null for any value outside
	 * the seven constants.
	 */
	public RecurrencePattern(int frequency, int interval, int count)
	{
		this.frequency     = frequency;
		this.interval     = interval;
		this.numInstances = count;
	}

	/**
	 * -1 marks an open-ended rule with no COUNT.
	 */
	public RecurrencePattern(int frequency, int interval)
	{
		this.frequency     = frequency;
		this.interval     = interval;
		this.numInstances = -1;
	}

	/**
	 * numInstances stays 0 here, but generatePattern writes UNTIL whenever dtUntil is set and then
	 * skips COUNT.
	 */
	public RecurrencePattern(int frequency, int interval, DateTime dtUntil)
	{
		this.frequency = frequency;
		this.interval = interval;
		this.dtUntil = dtUntil;
	}

	/**
	 * The name is upper-cased before lookup, so 'daily' works; an unknown name makes the lookup
	 * return null and intValue then throws NullPointerException.
	 */
	public RecurrencePattern(String frequency, int interval, int count)
	{
		this.frequency = ((Integer)freqTable.get(frequency.toUpperCase())).intValue();
		this.interval = interval;
		this.numInstances = count;
	}

	public RecurrencePattern(String frequency, int interval)
	{
		this.frequency = ((Integer)freqTable.get(frequency.toUpperCase())).intValue();
		this.interval = interval;
		this.numInstances = -1;
	}


	/**
	 * Accepts text with or without the 'RRULE:' prefix. No count and interval 1 are set first, so
	 * a missing COUNT or INTERVAL keeps them. 'RRULE:FREQ=DAILY;COUNT=5' gives frequency 40, count
	 * 5 and interval 1.
	 */
	public RecurrencePattern(String input) throws IllegalArgumentException
	{
		StringTokenizer strTok = new StringTokenizer(input, ":"); // 2 chunks possible
		String rec = input;
		String header = "";

		numInstances = -1;
		interval = 1;

		// With more than one colon-separated piece, the first must be RRULE and only the second is
		// parsed.
		if (strTok.countTokens() > 1 )
		{
			header = strTok.nextToken();// Check header
			if (header != null)
				if (!header.equalsIgnoreCase("RRULE")) throw new IllegalArgumentException("Not a Recurrence Pattern");
			rec = strTok.nextToken();
		}

		strTok = new StringTokenizer(rec,";");
		while (strTok.hasMoreTokens())
		{
			processParams(strTok.nextToken());
		}
	}

	/**
	 * Unlike the String constructors, this does not upper-case the name, so only exact keys such
	 * as 'WEEKLY' are accepted.
	 */
	public void setFrequency(String freq) throws PropertiesException
	{
		Integer i = (Integer)freqTable.get(freq);
		int freqInt = 0;
		if (i != null)
		{
			freqInt = i.intValue();
			this.frequency = freqInt;
			return;
		}
		throw new PropertiesException("RecurrencePattern:Invalid frequency value", 2);
	}

	public void setUntilDate(DateTime dtUntil)
	{
		this.dtUntil = dtUntil;
	}

	public void setByMonth(String monthList)
	{
		this.byMonthList = monthList;
	}

	public void setByDay(String dayList)
	{
		this.byDayList = dayList;
	}

	public void setByHour(String hourList)
	{
		this.byHourList = hourList;
	}

	public void setByMinute(String minuteList)
	{
		this.byMinuteList = minuteList;
	}

	public void setBySecond(String secondsList)
	{
		this.bySecondsList = secondsList;
	}

	public void setByMonthDay(String monthDayList)
	{
		this.byMonthDayList = monthDayList;
	}

	public void setByYearDay(String yearDayList)
	{
		this.byYearDayList = yearDayList;
	}

	public void setByWeekNumber(String weekNumberList)
	{
		this.byWeekNumberList = weekNumberList;
	}

	public void setInstancePos(String byInstancePosList)
	{
		this.byInstancePosList = byInstancePosList;
	}

	public void setWeekStart(String weekStart)
	{
		this.weekStart = weekStart;
	}

	public void setInterval(int interval)
	{
		this.interval = interval;
	}

	public int getInterval()
	{
		return this.interval;
	}

	/**
	 * Finds the name by scanning freqTable for the matching code; enumeration order does not
	 * matter because each code appears under one key.
	 */
	public String getFrequency()
	{
		Integer freqInteger = new Integer(this.frequency);
		int size = freqTable.size();
		Enumeration keys = freqTable.keys();

		for (int i = 0; i < size; i++)
		{
			String key = (String) keys.nextElement();
			Integer value = (Integer) freqTable.get(key);
			if (value.equals(freqInteger))
				return key;
		}
		return null;
	}

	public DateTime getUntilDate()
	{
		return this.dtUntil;
	}

	public String getByHour()
	{
		return this.byHourList;
	}

	/**
	 * Output order is FREQ, INTERVAL, then UNTIL or COUNT, then WKST and the BY lists, with no
	 * 'RRULE:' prefix. new RecurrencePattern("daily", 2, 5) yields
	 * 'FREQ=DAILY;INTERVAL=2;COUNT=5;WKST=MO'.
	 */
	public String generatePattern()
	{
		String rpattern = "FREQ=" + this.getFrequency();

		if (this.interval != 1)
			rpattern += ";INTERVAL=" + this.interval;

		// UNTIL takes precedence, so at most one end condition is written.
		if (this.dtUntil != null)
			rpattern += ";UNTIL=" + this.dtUntil.toISO8601();
		else if (this.numInstances != -1)
			rpattern += ";COUNT=" + this.numInstances;

		rpattern += getListParam("WKST", this.weekStart);
		rpattern += getListParam("BYSECOND", this.bySecondsList);
		rpattern += getListParam("BYMINUTE", this.byMinuteList);
		rpattern += getListParam("BYHOUR" , this.byHourList);
		rpattern += getListParam("BYDAY", this.byDayList);
		rpattern += getListParam("BYMONTH", this.byMonthList);
		rpattern += getListParam("BYMONTHDAY", this.byMonthDayList);
		rpattern += getListParam("BYYEARDAY", this.byYearDayList);
		rpattern += getListParam("BYWEEKNO", this.byWeekNumberList);
		rpattern += getListParam("BYSETPOS" , this.byInstancePosList);

		return rpattern;
	}

	/**
	 * Returns the same text as generatePattern; unlike the Duration and Organizer output, no
	 * property name is put in front.
	 */
	public String toRFC2445()
	{
		return this.generatePattern();
	}
}
