/*
 * Holds a set of weekdays as a 7-bit mask, one bit per day from Sunday (1) to Saturday (64), with
 * preset combinations, bit-level add/remove/contains and a colon-separated text form.
 */
package com.sun.comclient.calendar;

public class DaysOfWeek
{
	/**
	 * Each day is a distinct power of two, so adding different days gives the same result as
	 * OR-ing them and the sum can be used directly as a mask.
	 */
	public static final int SUNDAY		= 1;
	public static final int MONDAY		= 2;
	public static final int TUESDAY		= 4;
	public static final int WEDNESDAY	= 8;
	public static final int THURSDAY	= 16;
	public static final int FRIDAY		= 32;
	public static final int SATURDAY	= 64;
	
	public static final DaysOfWeek		MON_WED_FRI = new DaysOfWeek(MONDAY + WEDNESDAY + FRIDAY);
	public static final DaysOfWeek		TUE_THUR = new DaysOfWeek(TUESDAY + THURSDAY);
	public static final DaysOfWeek		WEEKEND = new DaysOfWeek(SATURDAY + SUNDAY);
	public static final DaysOfWeek		WEEKDAYS = new DaysOfWeek(MONDAY + TUESDAY + WEDNESDAY + THURSDAY + FRIDAY);
	public static final DaysOfWeek		ALL = new DaysOfWeek(MONDAY + TUESDAY + WEDNESDAY + THURSDAY + FRIDAY + SATURDAY + SUNDAY);

	private int dayMask = 0;
	private static final String[] days = { "SUN", "MON", "TUE", "WED", "THUR", "FRI", "SAT"};

	public DaysOfWeek(int mask)
	{
		// Bits above Saturday are dropped, so the stored mask stays within 0..127.
		this.dayMask = (mask & 0x7F);
	}

	public DaysOfWeek()
	{
		this.dayMask = 0;
	}

	public void add(int day)
	{
		this.dayMask |= (day & 0x7F);
	}

	public void remove(int day)
	{
		this.dayMask &= ~(day & 0x7F);
	}

	public boolean contains(int day)
	{
		boolean retVal = true;
		
		// Any overlap counts, so a multi-day mask such as WEEKEND is reported as contained when
		// even one of its days is set.
		if ((this.dayMask & day) == 0)
			retVal = false;
		
		return retVal;
	}

	public int getDayMask()
	{
		return this.dayMask;
	}

	public void clear()
	{
		this.dayMask = 0;
	}

	public String toString()
	{
		int printMask = dayMask & 0x7F;
		int mask = 0x01;
		StringBuffer buf = new StringBuffer();
		
		// Every day keeps a slot even when absent: MONDAY+WEDNESDAY (10) builds '::MON::WED:::',
		// and substring(1) drops the first colon to give ':MON::WED:::'.
		for(int i=0;i<7;i++)
		{
			buf.append(":");
			if ((printMask & mask) == mask)
				buf.append(days[i]);
			printMask = printMask >> 1;
		}
		return buf.substring(1);
	}
}
