package com.cydefen.sdk;

/**
 * How the answer of one request id is delivered: to a callback or to a blocked caller.
 */
public enum SessionMode
{
    AsyncMode, BlockingMode
}
