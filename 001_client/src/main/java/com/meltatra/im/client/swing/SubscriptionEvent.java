/*
 * Describes a subscription change: the name passed as the event source, a type constant from 0 to
 * 5 (the field starts at -1 until a constructor sets it), and a message id. The id stays null when
 * the two-argument constructor is used. getName casts the source back to String.
 */
package com.meltatra.im.client.swing;

import java.util.EventObject;

public class SubscriptionEvent extends EventObject {
	
	public static final int SUBSCRIBE = 0;
	public static final int UNSUBSCRIBE = 1;
	public static final int NEWTOPICMESSAGE = 2;
	public static final int DELETETOPICMESSAGE = 3;
	public static final int NEWALERTMESSAGE = 4;
	public static final int REFRESH = 5;
	
	private int type = -1;
	private String id = null;

	/**
	 * Creates a new instance of SubscriptionEvent
	 */
	public SubscriptionEvent(String name, int type) {
		super(name);
		this.type = type;
	}
	
	public SubscriptionEvent(String name, int type, String id) {
		super(name);
		this.type = type;
		this.id = id;
	}
	
	public int getType() { return type; }
	
	public String getName() { return (String) source; }
	
	public String getMsgId() { return id; }

}
