/*
 * Tests that CalendarBean raises a due event's reminder only while the user's calendar reminder
 * setting is on, and only once over repeated checks, and that a refused login gives no alert and
 * no exception. setUp starts a CalendarServer with one account and installs an empty Properties
 * object as the current user's settings. It also binds an app context: getProperty answers from
 * params, and displayAlert appends each title to alerts. Each test fills params before it creates
 * the bean, and tearDown cleans up MBeanManager and closes the server.
 */
package com.meltatra.im.client.swing.calendar;

import static org.junit.Assert.assertEquals;

import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.MBeanManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.comclient.calendar.CalendarSession;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.Duration;
import com.sun.comclient.calendar.ICalendar;
import com.sun.comclient.calendar.VAlarm;
import com.sun.comclient.calendar.VEvent;
import com.sun.comclient.calendar.socs.SOCSCalendarStore;
import com.sun.im.desktop.MessengerAppContext;
import com.sun.im.desktop.util.MNamingContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.calserver.CalendarServer;

/**
 * Calendar reminders against the calendar server stand-in, the bean loaded by MBeanManager.
 */
public class CalendarBeanTest {

	CalendarServer server;
	Properties user = new Properties();
	Properties params = new Properties();
	List alerts = new ArrayList();

	@Before
	public void setUp() throws Exception {
		Manager.createLogger();
		server = new CalendarServer(0);
		server.addUser("alice", "secret");
		server.start();
		// The same Properties object is later changed by setCalendarReminder, so the bean sees the
		// reminder setting switch on without being reloaded.
		CurrentUserManager.setCurrentUserProperties(user);
		MNamingContext.bind("mbean.appcontext", new MessengerAppContext() {
			public String getProperty(String s) {
				return params.getProperty(s);
			}
			public void displayAlert(String title, String text, String system) {
				alerts.add(title);
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		MBeanManager.cleanup();
		server.close();
	}

	/** An event starting in two minutes with a display alarm two minutes before: due now. */
	void addDueEvent() throws Exception {
		Properties p = new Properties();
		p.setProperty("cal.host", "127.0.0.1");
		p.setProperty("cal.port", String.valueOf(server.getPort()));
		p.setProperty("cal.user", "alice");
		p.setProperty("cal.password", "secret");
		SOCSCalendarStore store = new SOCSCalendarStore(new CalendarSession(p));
		store.connect();
		ICalendar cal = store.openCalendar();
		DateTime start = new DateTime();
		// The start is 120000 ms, two minutes, ahead. The -PT2M alarm below triggers two minutes
		// before the start, which is roughly now, so checkReminders finds it due.
		start.setTimeInMillis(System.currentTimeMillis() + 120000);
		DateTime end = new DateTime();
		end.setTimeInMillis(System.currentTimeMillis() + 3600000);
		VEvent ev = new VEvent(start, end, "Standup");
		ev.addAlarmComponent(new VAlarm(ev, VAlarm.DISPLAY, new Duration("-PT2M")));
		// The event is stored and the store disconnected before the bean logs in, so the bean can
		// only learn of it from the server.
		cal.addEvent(ev, false);
		store.disconnect();
	}

	@Test
	public void dueAlarmShowsOneReminderWhileRemindersAreOn() throws Exception {
		addDueEvent();
		params.setProperty(CalendarBean.PARAM_SERVER, "127.0.0.1:" + server.getPort());
		params.setProperty(CalendarBean.PARAM_USER, "alice");
		params.setProperty(CalendarBean.PARAM_PASSWORD, "secret");
		CalendarBean bean = new CalendarBean();
		MBeanManager.addFactory(bean);
		MBeanManager.load();

		// Reminders are still off in the user settings, so even a due alarm must raise no alert.
		bean.checkReminders();
		assertEquals(0, alerts.size());

		iIMPropsUtil.setCalendarReminder(user, true);
		// Two checks giving exactly one alert shows the same alarm is not shown twice.
		bean.checkReminders();
		bean.checkReminders();
		assertEquals(1, alerts.size());
		assertEquals("Reminder: Standup", alerts.get(0));
	}

	@Test
	public void refusedLoginGivesNoReminderAndNoError() throws Exception {
		addDueEvent();
		params.setProperty(CalendarBean.PARAM_SERVER, "127.0.0.1:" + server.getPort());
		params.setProperty(CalendarBean.PARAM_USER, "alice");
		// The password differs from the one registered in setUp, so the server refuses the bean's
		// login.
		params.setProperty(CalendarBean.PARAM_PASSWORD, "wrong");
		iIMPropsUtil.setCalendarReminder(user, true);
		CalendarBean bean = new CalendarBean();
		// Here the bean is driven directly through init and close rather than MBeanManager. The
		// test fails if any call throws.
		bean.init();
		bean.checkReminders();
		bean.checkReminders();
		bean.close();
		assertEquals(0, alerts.size());
	}
}
