/*
 * Represents a signed length of time, either in weeks or in days, hours, minutes and seconds, and
 * converts it to and from iCalendar duration text such as 'DURATION:-P1DT2H'. The numeric
 * constructors range-check their parts through _init. The string constructor tokenizes the text
 * and fills the same fields. toRFC2445 writes them back with the 'DURATION:' prefix that the
 * string constructor accepts. A week count stands alone both when parsing and when writing.
 */
package com.sun.comclient.calendar;

import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.StringTokenizer;

public class Duration
{
	private int weeks = 0;
	private int days = 0;
	private int hours = 0;
	private int minutes = 0;
	private int seconds = 0;
	/**
	 * Only whether this is negative matters to getSign and toRFC2445; setSign stores any int as
	 * given.
	 */
	private int sign = +1;

	public Duration()
	{
	}

	public Duration(int weeks) throws PropertiesException
	{
		// Zero or negative week counts are rejected, and the day and time fields stay at zero.
		if (weeks <1)
			throw new PropertiesException("Invalid weeks value", 2);
		this.weeks = weeks;
	}

	public Duration(int hours, int minutes) throws PropertiesException
	{
		this._init(0, hours, minutes, 0);
	}

	public Duration(int days, int hours, int minutes, int seconds) throws PropertiesException
	{
		this._init(days, hours, minutes, seconds);
	}

	private void _init(int days, int hours, int minutes, int seconds) throws PropertiesException
	{
		// Bounds are inclusive: days 0..366, hours 0..24, minutes and seconds 0..59; each
		// violation throws before any field is assigned.
		if (days > 366 || days < 0)
			throw new PropertiesException("Invalid days value", 2);
		if (hours > 24 || hours < 0)
			throw new PropertiesException("Invalid hours value", 2);
		if (minutes > 59 || minutes < 0)
			throw new PropertiesException("Invalid minutes value", 2);
		if (seconds > 59 || seconds< 0)
			throw new PropertiesException("Invalid seconds value", 2);
		this.days=days;
		this.hours=hours;
		this.minutes=minutes;
		this.seconds=seconds;

		// Sign and weeks are reset so a day/time duration starts positive and carries no weeks.
		this.sign=1;
		this.weeks=0;
	}

	public Duration(String durationString) throws PropertiesException, IllegalArgumentException
	{
		String dursz = "";
		boolean numberPending = false;
		int numItems = 0;
		char tok	= '\0';
		int num		= 0;

		// A leading 'DURATION' property name is split off at the colon; any other number of
		// colon-separated pieces is rejected.
		if (durationString.startsWith("DURATION"))
		{
			StringTokenizer strTok = new StringTokenizer(durationString, ":");

			if (strTok.countTokens() != 2)
			{
				throw new PropertiesException("Duration:Invalid format.");
			}
			else
			{
				strTok.nextToken();
				dursz = strTok.nextToken();
			}
		}
		else
		{
			dursz = durationString;
		}
		
		StreamTokenizer st = new StreamTokenizer(new StringReader(dursz));
		try
		{
			// The designator letters are made ordinary so each comes back as its own
			// single-character token instead of merging with neighbours into a word, while digits
			// are still parsed as numbers.
			st.ordinaryChar('D');
			st.ordinaryChar('W');
			st.ordinaryChar('H');
			st.ordinaryChar('M');
			st.ordinaryChar('S');
			st.ordinaryChar('P');
			st.ordinaryChar('T');
			tok = (char)st.nextToken(); // P, + or -

			if ( tok == 'P' || tok == '-' || tok == '+' )
			{
				// After a minus sign the 'P' must follow directly; the token after 'P' is then
				// read below.
				if(tok == '-')
				{
					this.sign = -1;
					if( ((char)st.nextToken()) != 'P')//skip P
						throw new PropertiesException("Duration:" +PropertiesException.errorMessages[2]);
				}
				tok = (char)st.nextToken();
				// A number straight after 'P' must be followed by 'W', which ends the parse, or by
				// 'D': 'P2W' sets weeks to 2, and 'P1D' sets days to 1 and returns at end of
				// input.
				if (st.ttype == StreamTokenizer.TT_NUMBER)
				{
					num = (int)st.nval;
					tok = (char)st.nextToken();
					if (tok == 'W')
					{
						weeks = num;
						// PnW case end here!
						return;
					}
					else if (tok == 'D')
					{
						days = num;
						tok = (char)st.nextToken();
						if (st.ttype == StreamTokenizer.TT_EOF)
						{
							// done!
							return;
						}
						else if (tok != 'T')
						{
							throw new PropertiesException("Duration:" +PropertiesException.errorMessages[2]);
						}
					}
					else
					{
						throw new PropertiesException("Duration:" +PropertiesException.errorMessages[2]);
					}
				}
				else if ( tok != 'T' )
				{
					throw new PropertiesException("Duration:" +PropertiesException.errorMessages[2]);
				}

				// Now we process elements after T
				while (st.nextToken() != StreamTokenizer.TT_EOF )
				{
					switch (st.ttype)
					{
						case StreamTokenizer.TT_NUMBER:
							numberPending = true;
							num = (int)st.nval;
							numItems++;
							break;
						default:
							tok = (char)st.ttype;
							if ( tok != 'H' && tok != 'M' && tok != 'S')
							{
								throw new PropertiesException("Duration:" +PropertiesException.errorMessages[2]);
							}
							numItems++;
						if ( !numberPending )
						{
							throw new PropertiesException("Duration:" +PropertiesException.errorMessages[2]);
						}
						numberPending = false;
						if (tok == 'H')
							hours = num;
						else if (tok == 'M')
							minutes = num;
						else if (tok == 'S')
							seconds = num;
					}
				}// while
				// Fewer than two items covers an empty time part such as 'PT' and a lone number
				// such as 'PT5'.
				if (numItems < 2)
					throw new PropertiesException("Duration:" +PropertiesException.errorMessages[2]);
			} //if
			else
			{
				throw new PropertiesException("Duration:" +PropertiesException.errorMessages[2]);
			}
		}
		catch (Exception ex)
		{
			// The two declared exception types are passed through unchanged.
			if (ex instanceof IllegalArgumentException)
			{
				throw (IllegalArgumentException)ex;
			}
			else if (ex instanceof PropertiesException)
			{
				throw (PropertiesException)ex;
			}
		}
	}

	/**
	 * Normalizes whatever setSign stored to -1 or +1.
	 */
	public int getSign() { if (sign < 0) return -1; else return 1; }

	public int getWeeks() { return weeks; }

	public int getDays() { return days; }

	public int getHours() { return hours; }

	public int getMinutes() { return minutes; }

	public int getSeconds() { return seconds; }

	public void setSign(int sign) { this.sign = sign; }

	/**
	 * Writes weeks alone when set; otherwise writes days, then a 'T' section only when some time
	 * part is nonzero, skipping zero parts. Days 1, hours 2 and minutes 0 give 'DURATION:P1DT2H';
	 * an all-zero duration gives 'DURATION:P'.
	 */
	public String toRFC2445()
	{
		String str = "DURATION:";
		if (sign < 0)
		{
			str += "-";
		}
		str += "P";
		
		if (weeks > 0)
		{
			str += weeks + "W";
			return str;
		}
		else
		{
			if (days > 0)
			{
				str += days + "D";
			}
			if (hours + minutes + seconds > 0)
			{
				str += "T";
				if (hours > 0)
				{
					str += hours + "H";
				}
				if (minutes > 0)
				{
					str += minutes + "M";
				}
				if (seconds > 0)
				{
					str += seconds + "S";
				}
			}
		}

		return str;
	}
}
