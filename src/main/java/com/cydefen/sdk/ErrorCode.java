package com.cydefen.sdk;

/**
 * Error codes of a Response; the native core answers with the same values.
 */
public enum ErrorCode
{
    /**
     * These numbers must match the native core's codes, so never renumber them.
     */
    TANGO_SDK_SUCCESS(0),
    // not final: the delivery thread keeps such a response queued until a final one comes
    TANGO_SDK_PENDING(1),
    TANGO_SDK_NOT_AUTHENTICATED(2),
    TANGO_SDK_PURCHASE_NOT_VALID(3),
    /**
     * 100 and 101 arise with no native answer: a list that can't become JSON, or a Sync call's
     * timeout.
     */
    TANGO_SDK_WRAPPER_INVALID_JSON(100),
    TANGO_SDK_SYNC_TIMEOUT(101);

    private final int value;

    private ErrorCode(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
