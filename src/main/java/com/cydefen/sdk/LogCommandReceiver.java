package com.cydefen.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Applies the log command that a VIEW intent of the app's own scheme carries:
 * scheme://log?tango=true|false switches the SDK's logs to the native logger or back,
 * scheme://log?addWriter=PATH and scheme://log?removeWriter=PATH add or drop a log file.
 * Any other URI is ignored.
 */
public class LogCommandReceiver extends BroadcastReceiver
{
    private static final String TAG = "tango.sdk.Session";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Uri uri = intent.getData();
        // Only the host is checked here, so a URI with host log but any other path is still acted
        // on.
        if (uri == null || !"log".equals(uri.getHost()))
        {
            return;
        }

        Log.v(TAG, "LogCommandReceiver: " + uri);
        // The three parameters are independent, and one URI may carry all of them.
        String tango = uri.getQueryParameter("tango");
        if (tango != null)
        {
            // parseBoolean gives false for anything but true in any letter case, so a bad value
            // turns the native logs off.
            com.prisatro.util.Log.setUseTangoLogs(Boolean.parseBoolean(tango));
        }
        String writer = uri.getQueryParameter("addWriter");
        if (writer != null)
        {
            com.prisatro.util.Log.addWriter(writer);
        }
        // Removal runs after adding, so the same path in both ends with that writer removed.
        writer = uri.getQueryParameter("removeWriter");
        if (writer != null)
        {
            com.prisatro.util.Log.removeWriter(writer);
        }
    }
}
