package com.sun.im.service.util;

import java.util.Comparator;

/**
 * Priority queue of the redirect table tool. The head is the least element, by natural order or
 * by the given comparator; the JDK queue does the work.
 */
public class PriorityQueue extends java.util.PriorityQueue {

    public PriorityQueue() {
        super();
    }

    public PriorityQueue(Comparator comparator) {
        // 11 is the default initial capacity of the JDK queue. Only the comparator differs from
        // the no-argument form.
        super(11, comparator);
    }
}
