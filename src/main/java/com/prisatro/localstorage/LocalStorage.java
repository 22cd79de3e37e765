/*
 * Stores one shared Context in a volatile static field.
 */
package com.prisatro.localstorage;

import android.content.Context;

public class LocalStorage {
	private static volatile Context s_appContext;

	public static void updateContext(Context context) {
		s_appContext = context;
	}
}
