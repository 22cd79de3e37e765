package com.cydefen.sdk;

/**
 * Hands out the one session of the process.
 */
public class SessionFactory
{
    private static SessionImpl s_session = null;

    /**
     * Synchronized so that concurrent first calls still share one SessionImpl.
     */
    public static synchronized Session getSession()
    {
        if (s_session == null)
        {
            s_session = new SessionImpl();
        }
        return s_session;
    }
}
