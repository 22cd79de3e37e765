package com.cydefen.sdk;

/**
 * A platform that a message's recipients may read it on.
 */
public enum Platform
{
    /**
     * These numbers are sent as Platform, so keep them stable.
     */
    ANDROID(1), IOS(2);

    private final int value;

    private Platform(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
