/*
 * Supplies the advertising ID and limit-ad-tracking flag for a context.
 */
package com.prisatro.adutil;

import android.content.Context;

public interface IAdvertisingHelper {
	public String getAndroidAdvertisingID(Context appContext);
	public boolean isLimitAdTrackingEnabled(Context appContext);
}
