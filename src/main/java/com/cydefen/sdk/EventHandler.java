package com.cydefen.sdk;

/**
 * Receives the native core's event notifications on the main thread.
 */
public interface EventHandler
{
    /**
     * Not called for events posted after stop, nor for ones still queued when stop runs.
     */
    public void handleEvent(Event event);
}
