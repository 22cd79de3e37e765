package com.cydefen.sdk;

/**
 * Receives the final answer of an async request on the main thread.
 */
public interface Callback
{
    /**
     * Called at most once per request id; a pending answer never reaches it.
     */
    public void process(Response response);
}
