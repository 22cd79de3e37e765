/*
 * Holds the integer code of one event notification, which an EventHandler receives.
 */
package com.cydefen.sdk;

public class Event
{
    public final int eventCode;

    public Event(int eventCode)
    {
        this.eventCode = eventCode;
    }
}
