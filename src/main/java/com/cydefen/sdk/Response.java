package com.cydefen.sdk;

/**
 * One answer of the native core; data is the answer's JSON text, or null.
 */
public class Response
{
    /**
     * 0 when no request was started, as for a list that couldn't become JSON.
     */
    public final int requestId;
    private final int errorCode;
    private final String errorText;
    private final String data;

    public Response(int requestId, int errorCode, String errorText, String data)
    {
        this.requestId = requestId;
        this.errorCode = errorCode;
        this.errorText = errorText;
        this.data = data;
    }

    public int getRequestId()
    {
        return requestId;
    }

    /**
     * Boxed from an int field, so never null; compare through intValue().
     */
    public Integer getErrorCode()
    {
        return errorCode;
    }

    public String getErrorText()
    {
        return errorText;
    }

    public String getData()
    {
        return data;
    }
}
