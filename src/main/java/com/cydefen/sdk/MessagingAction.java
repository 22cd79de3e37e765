package com.cydefen.sdk;

/**
 * The action URL that a message opens on one platform; the native core reads actionUrl.
 */
public class MessagingAction
{
    public final String actionUrl;

    /**
     * Sent as ActionUrl beside the platform's number.
     */
    public MessagingAction(String actionUrl)
    {
        this.actionUrl = actionUrl;
    }
}
