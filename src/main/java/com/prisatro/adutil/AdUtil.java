/*
 * Copies the Android advertising ID into a caller-supplied byte buffer as a NUL-terminated UTF-8
 * string. It uses a helper and context registered beforehand with updateContext and cleared with
 * removeFromPreviousContext.
 */
package com.prisatro.adutil;

import android.content.Context;

import com.prisatro.util.Log;

public class AdUtil {
	private static final String logTag = "AdUtil";
	private static volatile Context s_appContext;
	private static volatile IAdvertisingHelper s_advertisingHelper = null;
	
	public static void updateContext(Context context, IAdvertisingHelper helper) {
		s_appContext = context;
		s_advertisingHelper = helper;
	}

	public static void removeFromPreviousContext() {
		s_appContext = null;
		s_advertisingHelper = null;
	}
	
	/**
	 * Leaves the buffer untouched when nothing is registered or the helper returns null. Any
	 * exception, including a zero-length buffer, is logged here.
	 */
	public static void getAndroidAdvertisingID(byte[] id) {
		// Sanity check
		if (s_advertisingHelper == null || s_appContext == null) {
			return;
		}
		
		try {
			String idString = s_advertisingHelper.getAndroidAdvertisingID(s_appContext);
			if (idString != null) {
				getCStr(id, idString);
			}
		} catch(Exception e) {
			Log.e(logTag, "Error getting Android AdvertisingID: ", e);
		}
    }

	private static void getCStr(byte[] msg, String str) throws Exception {
		int i = 0;
		byte[] byteMsg = str.getBytes("UTF-8");
		// Stops at length-1 so the terminator fits, e.g. a 4-byte buffer with abcdef yields abc
		// and then 0.
		while (i < byteMsg.length && i < msg.length-1) {
			msg[i] = byteMsg[i];
			i++;
		}
		msg[i] = 0;
    }

}
