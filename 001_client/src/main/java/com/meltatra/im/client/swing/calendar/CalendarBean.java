package com.meltatra.im.client.swing.calendar;

import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.comclient.calendar.CalendarComponent;
import com.sun.comclient.calendar.CalendarSession;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.ICalendar;
import com.sun.comclient.calendar.VAlarm;
import com.sun.comclient.calendar.VEvent;
import com.sun.comclient.calendar.VTodo;
import com.sun.comclient.calendar.socs.SOCSCalendarStore;
import com.sun.comclient.calendar.socs.SOCSUtils;
import com.sun.im.desktop.MessengerAppContext;
import com.sun.im.desktop.MessengerBeanFactory;
import com.sun.im.desktop.MessengerContainer;
import com.sun.im.desktop.MessengerEventListener;
import com.sun.im.service.util.HostPort;
import com.sun.im.service.util.StringUtility;

import java.text.DateFormat;
import java.util.HashSet;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Calendar reminders. Once a minute, while the user has reminders turned on (Settings, Alerts),
 * the coming events and todos are fetched from the user's calendar server and an alert is shown
 * for each alarm that has fallen due. The calendar server is given with the settings
 * calendar_server (host[:port]), calendar_user and calendar_password, as launch parameters or in
 * the messenger properties file; user and password default to the messenger's. Without
 * calendar_server the bean does nothing.
 */
public class CalendarBean extends MessengerBeanFactory {

	static SafeResourceBundle calendarBundle = new SafeResourceBundle("com.meltatra.im.client.swing.calendar.calendar");

	public static final String PARAM_SERVER = "calendar_server";
	public static final String PARAM_USER = "calendar_user";
	public static final String PARAM_PASSWORD = "calendar_password";

	/**
	 * Milliseconds between two looks at the calendar.
	 */
	static long CHECK_PERIOD = 60000;

	/**
	 * How far ahead items are fetched, and how long after its time an alarm is still shown.
	 */
	static final long LOOK_AHEAD = 24 * 3600 * 1000L;
	/**
	 * LATE_LIMIT also reaches the fetch back by an hour, so alarms that fell due up to an hour ago
	 * are still fetched.
	 */
	static final long LATE_LIMIT = 3600 * 1000L;

	private MessengerAppContext _ctx = null;
	private Timer _timer = null;
	private SOCSCalendarStore _store = null;
	private ICalendar _calendar = null;
	/**
	 * Keys are the item id plus the due time in milliseconds. An alarm seen again on a later check
	 * is not shown twice, but a moved alarm gets a new key and is shown.
	 */
	private HashSet _shown = new HashSet();
	private int _failures = 0;
	/**
	 * This is the earliest time the next check may run after a failure.
	 */
	private long _retryAt = 0;

	/**
	 * Made before login: does nothing until init.
	 */
	public CalendarBean() {
	}

	public void init() {
		_ctx = MessengerAppContext.getAppContext();
		// Without a server no timer is made, so the bean stays idle. close copes with the null
		// timer.
		if (getCalendarServer() == null) {
			Manager.Out("CalendarBean: no calendar server set up (" + PARAM_SERVER + "), no reminders");
			return;
		}
		// The timer is a daemon, so it does not keep the program running.
		_timer = new Timer(true);
		// The first check runs at once, then one runs every CHECK_PERIOD. Exceptions are caught
		// inside the task, because an exception escaping a java.util.Timer task ends the timer's
		// thread.
		_timer.schedule(new TimerTask() {
			public void run() {
				try {
					checkReminders();
				} catch (Exception e) {
					Manager.Out("CalendarBean: " + e);
				}
			}
		}, 0, CHECK_PERIOD);
	}

	public void close() {
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}
		disconnect();
	}

	/**
	 * No control in any window: the Alerts settings tab has the reminder switch.
	 */
	public int getLocations() {
		// No location flags are set, so no window gets a control.
		return 0;
	}

	public MessengerEventListener getEventListener(MessengerContainer container) {
		return null;
	}

	public void removeEventListener(MessengerEventListener listener) {
	}

	private String getCalendarServer() {
		String s = _ctx == null ? null : _ctx.getProperty(PARAM_SERVER);
		// A blank setting counts as unset. A set value is returned trimmed.
		if (s == null || s.trim().length() == 0) {
			return null;
		}
		return s.trim();
	}

	/**
	 * One look at the calendar; connects first if needed, backs off after a failure.
	 */
	synchronized void checkReminders() {
		Properties p = CurrentUserManager.getCurrentUserProperties();
		// When reminders are off or no one is logged in, the check returns before touching the
		// connection or the back-off.
		if (p == null || !iIMPropsUtil.getCalendarReminder(p)) {
			return;
		}
		long now = System.currentTimeMillis();
		if (now < _retryAt) {
			return;
		}
		try {
			if (_calendar == null) {
				connect();
			}
			DateTime from = new DateTime();
			from.setTimeInMillis(now - LATE_LIMIT);
			DateTime to = new DateTime();
			to.setTimeInMillis(now + LOOK_AHEAD);
			CalendarComponent[] c = _calendar.fetchComponents(from, to, ICalendar.VEVENT | ICalendar.VTODO);
			// One successful fetch clears the back-off.
			_failures = 0;
			for (int i = 0; c != null && i < c.length; i++) {
				checkComponent(c[i], now);
			}
		} catch (Exception e) {
			Manager.Out("CalendarBean: calendar not reachable: " + e);
			disconnect();
			_failures++;
			// The wait grows by one period per failure and is capped at ten. After the 3rd failure
			// the next try is 3 minutes later, and from the 10th on it is 10 minutes later.
			_retryAt = now + Math.min(_failures, 10) * CHECK_PERIOD;
		}
	}

	private void connect() throws Exception {
		// Port 80 is used when the server setting gives none.
		HostPort hp = new HostPort(getCalendarServer(), 80);
		Properties cp = new Properties();
		cp.setProperty("cal.host", hp.getHostName());
		cp.setProperty("cal.port", Integer.toString(hp.getPort()));
		String user = _ctx.getProperty(PARAM_USER);
		// Without calendar_user or calendar_password, the messenger's own login is used.
		if (user == null) {
			user = Manager.NetLertProperties.getProperty(Manager.USER);
		}
		String password = _ctx.getProperty(PARAM_PASSWORD);
		if (password == null) {
			password = Manager.NetLertProperties.getProperty(Manager.PASS);
		}
		if (user != null) cp.setProperty("cal.user", user);
		if (password != null) cp.setProperty("cal.password", password);
		// The local time zone is sent as the preferred one, so times come back as local times.
		cp.setProperty("cal.preferredTimezone", TimeZone.getDefault().getID());
		_store = new SOCSCalendarStore(new CalendarSession(cp));
		_store.connect();
		_calendar = _store.openCalendar();
	}

	private void disconnect() {
		if (_store != null) {
			try {
				_store.disconnect();
			} catch (Exception e) {
				Manager.Out("CalendarBean: " + e);
			}
		}
		_store = null;
		_calendar = null;
	}

	/**
	 * Shows each display or sound alarm of the item that is due and not yet shown.
	 */
	private void checkComponent(CalendarComponent c, long now) throws Exception {
		VAlarm[] alarms;
		DateTime start, end;
		String summary, location, description;
		if (c instanceof VEvent) {
			VEvent e = (VEvent)c;
			alarms = e.getAlarmComponents();
			start = e.getStartTime();
			end = e.getEndTime();
			summary = e.getSummary();
			location = e.getLocation();
			description = e.getDescription();
		} else if (c instanceof VTodo) {
			VTodo t = (VTodo)c;
			alarms = t.getAlarmComponents();
			start = t.getStartTime();
			end = t.getDueTime();
			summary = t.getSummary();
			location = t.getLocation();
			description = t.getDescription();
		} else {
			return;
		}
		for (int i = 0; alarms != null && i < alarms.length; i++) {
			VAlarm a = alarms[i];
			// An alarm with no action is treated as a display alarm. Alarms with any action other
			// than display or audio are skipped.
			if (a.getAction() != null && !VAlarm.DISPLAY.equals(a.getAction()) && !VAlarm.AUDIO.equals(a.getAction())) {
				continue;
			}
			DateTime due = getDueTime(a, start, end);
			if (due == null) {
				continue;
			}
			long t = due.getTimeInMillis();
			String key = c.getID() + "/" + t;
			// An alarm is shown once it is due and for less than LATE_LIMIT after. An alarm due at
			// 10:00 is shown at the first check between 10:00 and 10:59, and only once.
			if (t <= now && now - t < LATE_LIMIT && !_shown.contains(key)) {
				_shown.add(key);
				// The time shown is the start, or the end or due time when there is no start.
				showReminder(c instanceof VTodo, summary, start != null ? start : end, location, description);
			}
		}
	}

	/**
	 * An absolute trigger, or the trigger duration from the start (from the end or due time when
	 * the alarm is related to the end).
	 */
	static DateTime getDueTime(VAlarm a, DateTime start, DateTime end) throws Exception {
		if (a.getAbsTrigger() != null) {
			// An absolute trigger takes precedence over a relative one.
			return new DateTime(a.getAbsTrigger());
		}
		DateTime base = VAlarm.END.equals(a.getRelated()) ? end : start;
		// When the chosen bound is missing, the other one is used.
		if (base == null) {
			base = start != null ? start : end;
		}
		return SOCSUtils.toEndDate(base, a.getTrigger());
	}

	private void showReminder(boolean todo, String summary, DateTime time, String location, String description) {
		String title = StringUtility.substitute(calendarBundle.getString("reminder_title"), "__MACRO__",
			summary == null ? "" : summary);
		StringBuffer text = new StringBuffer("<b>").append(escape(summary)).append("</b>");
		if (time != null) {
			String when = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(time.getTime());
			text.append("<br>").append(StringUtility.substitute(
				calendarBundle.getString(todo ? "reminder_due" : "reminder_start"), "__MACRO__", escape(when)));
		}
		if (location != null && location.length() > 0) {
			text.append("<br>").append(StringUtility.substitute(
				calendarBundle.getString("reminder_location"), "__MACRO__", escape(location)));
		}
		if (description != null && description.length() > 0) {
			text.append("<br>").append(escape(description));
		}
		Manager.Out("CalendarBean: reminder " + title);
		_ctx.displayAlert(title, text.toString(), "false");
	}

	/**
	 * This escapes text going into the HTML alert, so it cannot be read as markup. For example
	 * "A<B & C" becomes "A&lt;B &amp; C". Null gives "".
	 */
	private static String escape(String s) {
		if (s == null) return "";
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '<') b.append("&lt;");
			else if (c == '>') b.append("&gt;");
			else if (c == '&') b.append("&amp;");
			else if (c == '"') b.append("&quot;");
			else b.append(c);
		}
		return b.toString();
	}
}
