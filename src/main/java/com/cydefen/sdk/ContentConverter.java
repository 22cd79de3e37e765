package com.cydefen.sdk;

/**
 * Handed by the app with message content; the native core converts the content through it.
 */
public interface ContentConverter
{
}
