package com.meltatra.im.client.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.im.desktop.MessengerBeanFactory;
import com.sun.im.desktop.MessengerContainer;
import com.sun.im.desktop.MessengerEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MBeanManagerTest {

	/**
	 * Every bean whose init ran, in call order. It is static and never cleared, so it spans all
	 * instances.
	 */
	static List inits = new ArrayList();

	/** A bean named in the "mbean" parameter. */
	public static class ChatBean extends MessengerBeanFactory {
		/**
		 * Chat, conference and poll-compose bits. The field is reset per instance, so one class
		 * serves as both beans.
		 */
		int locations = MBEAN_LOCATION_CHAT | MBEAN_LOCATION_CONFERENCE | MBEAN_LOCATION_COMPOSE_POLL;
		public void init() {
			inits.add(this);
		}
		public int getLocations() {
			return locations;
		}
		public MessengerEventListener getEventListener(MessengerContainer c) {
			return null;
		}
		public void removeEventListener(MessengerEventListener l) {
		}
	}

	/**
	 * The beans the "mbean" parameter names (a bad name is skipped) and the ones the client adds
	 * are initialised at load and listed under each container key whose location bit they set,
	 * the keys RoomView asks for among them.
	 */
	@Test
	public void factoriesAreListedByTheirLocationBits() {
		Manager.createLogger();
		ChatBean contacts = new ChatBean();
		// Communicator bits only, so this bean must be absent from the chat and conference keys.
		contacts.locations = MessengerBeanFactory.MBEAN_LOCATION_COMMUNICATOR | MessengerBeanFactory.MBEAN_LOCATION_COMM_TAB_CONTACTS;
		MBeanManager.addFactory(contacts);
		// The unknown class is skipped without stopping the list. The space after the comma must
		// not stop the second name from loading.
		MBeanManager.init("no.such.Bean, " + ChatBean.class.getName());
		MBeanManager.load();

		Object chat = MBeanManager.getBeans("mbean.chat").get(0);
		assertEquals(ChatBean.class, chat.getClass());
		assertEquals(Arrays.asList(new Object[] { chat }), MBeanManager.getBeans("mbean.conference"));
		assertEquals(Arrays.asList(new Object[] { chat }), MBeanManager.getBeans(MBeanManager.MBEAN_POLLCOMPOSE));
		assertNull(MBeanManager.getBeans(MBeanManager.MBEAN_POLLRECV));
		assertEquals(Arrays.asList(new Object[] { contacts }), MBeanManager.getBeans(MBeanManager.MBEAN_COMMUNICATOR));
		assertEquals(Arrays.asList(new Object[] { contacts }), MBeanManager.getBeans(MBeanManager.MBEAN_COMM_TAB_CONTACTS));
		// The factory added in code is initialised before those named in the parameter.
		assertEquals(Arrays.asList(new Object[] { contacts, chat }), inits);
		assertEquals(inits, MBeanManager.getBeans());
	}
}
