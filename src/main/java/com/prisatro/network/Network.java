/*
 * Logs the device's connectivity whenever a connectivity broadcast arrives, reading the active
 * network from ConnectivityManager. updateContext keeps a process-wide Context in a volatile
 * field.
 */
package com.prisatro.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.prisatro.util.Log;

/**
 * Receives CONNECTIVITY_CHANGE and logs the connectivity state it then reads.
 */
public class Network extends BroadcastReceiver {
	private static final String TAG = "Network";
	private static volatile Context s_appContext;

	public static void updateContext(Context context) {
		s_appContext = context;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and a missing active network both end up as not connected.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A network can be active without being connected yet; only a connected one logs its type.
		if (info != null && info.isConnected()) {
			Log.i(TAG, "connectivity changed: connected, type " + info.getTypeName());
		} else {
			Log.i(TAG, "connectivity changed: not connected");
		}
	}
}
