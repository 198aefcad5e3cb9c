package com.sun.comclient.calendar;

/**
 * Marks the components that can be scheduled on a calendar: VEvent and VTodo.
 */
public interface SchedulingComponent
{
}
