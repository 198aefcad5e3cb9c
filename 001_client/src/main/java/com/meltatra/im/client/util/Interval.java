/*
 * Pairs an int value with a label, and toString returns only the label.
 */
package com.meltatra.im.client.util;

public final class Interval {

	private int interval;
	private String id;

	public Interval(String id, int update) {
		this.id = id;
		this.interval = update;
	}

	public final String toString() {
		return id;
	}

	public final int getInterval() {
		return interval;
	}
}
