package com.prisatro.util;

/**
 * Reaches android.util.Log from this package, where the name Log is com.prisatro.util.Log and the
 * name android is the module id LogModule.android.
 */
public class AndroidUtilLogUnhider {
    /**
     * The same priority numbers as android.util.Log, so they can be passed straight to println.
     */
    public static final int VERBOSE = android.util.Log.VERBOSE;
    public static final int DEBUG = android.util.Log.DEBUG;
    public static final int INFO = android.util.Log.INFO;
    public static final int WARN = android.util.Log.WARN;
    public static final int ERROR = android.util.Log.ERROR;
    public static final int ASSERT = android.util.Log.ASSERT;

    /**
     * Returns android.util.Log.println's count of bytes written.
     */
    public static int println(int priority, String tag, String msg) {
        return android.util.Log.println(priority, tag, msg);
    }
}
