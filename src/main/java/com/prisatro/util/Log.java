/*
 * Sends log text at one of six severities, tagged with an integer module id, either to the native
 * log method or to AndroidUtilLogUnhider.println. Every public level method (d, e, i, v, w) ends
 * in logTangoOrSystem, which reads the static m_useTangoLogs flag on each call to pick the sink,
 * so setUseTangoLogs switches all later messages at once. The Throwable overloads first flatten
 * the stack trace into the message text through addExceptionInfo. The String-tag overloads fix the
 * module to LogModule.tango_client and prefix the tag, then reuse the int-module overloads.
 * Because the class extends LogModule, callers can also reach the module ids as Log.tango_client
 * and so on.
 */
package com.prisatro.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * \brief Low level logging
 * 
 */
public class Log extends LogModule {

    /**
     * Severity codes are distinct powers of two, 1 through 32; severity2androidPriority maps each
     * one to its own Android priority, and any other int, such as the combination 3, falls to
     * ERROR.
     */
    public static final int trace = 1;
    public static final int debug = 2;
    public static final int info = 4;
    public static final int warn = 8;
    public static final int error = 16;
    public static final int fatal = 32;

    /**
     * Implemented in native code; the boolean result comes straight from that code, and nothing in
     * this class calls these three methods.
     */
    public static native boolean addWriter(String writer);

    public static native boolean removeWriter(String writer);
    
    public static native boolean gzCompressFile( String src, String dst, int level );
    
    /**
     * Native sink used by logTangoOrSystem only while m_useTangoLogs is true; the public
     * log(module, msg) overload also calls it directly, whatever the flag says.
     */
    public static native void log(int severity, int module, String msg);

    /**
     * The five single-letter methods differ only in the severity they pass; each always returns 1
     * and never reports whether the message was written.
     */
    public static int d(int module, String msg) {
        logTangoOrSystem(debug, module, msg);
        return 1;
    }

    public static int e(int module, String msg) {
        logTangoOrSystem(error, module, msg);
        return 1;
    }

    public static int i(int module, String msg) {
        logTangoOrSystem(info, module, msg);
        return 1;
    }

    public static int v(int module, String msg) {
        logTangoOrSystem(trace, module, msg);
        return 1;
    }

    public static int w(int module, String msg) {
        logTangoOrSystem(warn, module, msg);
        return 1;
    }

    /**
     * The message and the printed stack trace are joined into one string, so the whole trace
     * arrives as a single log entry at this severity.
     */
    public static int d(int module, String msg, Throwable tr) {
        StringBuilder buf = addExceptionInfo(msg, tr);
        logTangoOrSystem(debug, module, buf.toString());
        return 1;
    }

    public static int e(int module, String msg, Throwable tr) {
        StringBuilder buf = addExceptionInfo(msg, tr);
        logTangoOrSystem(error, module, buf.toString());
        return 1;
    }

    public static int i(int module, String msg, Throwable tr) {
        StringBuilder buf = addExceptionInfo(msg, tr);
        logTangoOrSystem(info, module, buf.toString());
        return 1;
    }

    public static int v(int module, String msg, Throwable tr) {
        StringBuilder buf = addExceptionInfo(msg, tr);
        logTangoOrSystem(trace, module, buf.toString());
        return 1;
    }

    public static int w(int module, String msg, Throwable tr) {
        StringBuilder buf = addExceptionInfo(msg, tr);
        logTangoOrSystem(warn, module, buf.toString());
        return 1;
    }

    /**
     * Tag overloads always log under module 188 (tango_client) with the text "tag : msg"; for
     * example d("Net", "up") with the flag false prints "moduleId: 188 : Net : up" at DEBUG.
     */
    public static int d(String tag, String msg) {
        return Log.d(LogModule.tango_client, tag + " : " + msg);
    }

    public static int e(String tag, String msg) {
        return Log.e(LogModule.tango_client, tag + " : " + msg);
    }

    public static int i(String tag, String msg) {
        return Log.i(LogModule.tango_client, tag + " : " + msg);
    }

    public static int v(String tag, String msg) {
        return Log.v(LogModule.tango_client, tag + " : " + msg);
    }

    public static int w(String tag, String msg) {
        return Log.w(LogModule.tango_client, tag + " : " + msg);
    }

    public static int d(String tag, String msg, Throwable tr) {
        return Log.d(LogModule.tango_client, tag + " : " + msg, tr);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return Log.e(LogModule.tango_client, tag + " : " + msg, tr);
    }

    public static int i(String tag, String msg, Throwable tr) {
        return Log.i(LogModule.tango_client, tag + " : " + msg, tr);
    }

    public static int v(String tag, String msg, Throwable tr) {
        return Log.v(LogModule.tango_client, tag + " : " + msg, tr);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return Log.w(LogModule.tango_client, tag + " : " + msg, tr);
    }

    /**
     * A null msg or a null tr is simply skipped, so both null yield an empty builder. The trace is
     * appended straight after msg with no separator, so "failed" plus an exception gives
     * "failedjava.lang..." on the same first line.
     */
    protected static StringBuilder addExceptionInfo(String msg, Throwable tr) {
        StringBuilder buf = new StringBuilder();

        if (msg != null) {
            buf.append(msg);
        }
        if (tr != null) {
            StringWriter trace = new StringWriter();
            PrintWriter pw = new PrintWriter(trace);
            tr.printStackTrace(pw);
            // The text is read from the StringWriter, whose contents stay available after the
            // PrintWriter is closed.
            String trString = trace.toString();
            pw.close();
            buf.append(trString);
        }
        return buf;
    }

    /**
     * Bypasses m_useTangoLogs and always goes to the native log at info severity.
     */
    public static void log(int module, String msg) {
        log(info, module, msg);
    }
    
    
    /**
     * Static and shared by every caller; it starts false, so until setUseTangoLogs(true) is called
     * every level method prints through AndroidUtilLogUnhider.
     */
    private static boolean m_useTangoLogs = false;
    public static void setUseTangoLogs( boolean set ){
        m_useTangoLogs = set;
    }

    /**
     * Forwards log messages to tango logs, or to internal android logs
     * dependently the value of m_useTangoLogs value. 
     */
    private static void logTangoOrSystem( int severity, int moduleId, String message ){
        if( m_useTangoLogs ){
            log(severity, moduleId, message);
        }else{
            // The Android path always uses the tag "Tango" and puts the numeric module id into the
            // text, because println takes no module argument.
            AndroidUtilLogUnhider.println(severity2androidPriority(severity), "Tango", "moduleId: "+moduleId+" : "+message);
        }
    }

    private static int severity2androidPriority( int severity ){
        switch( severity ){
        case trace: return AndroidUtilLogUnhider.VERBOSE;
        case warn: return AndroidUtilLogUnhider.WARN;
        case debug: return AndroidUtilLogUnhider.DEBUG;
        case info: return AndroidUtilLogUnhider.INFO;
        case error: return AndroidUtilLogUnhider.ERROR;
        case fatal: return AndroidUtilLogUnhider.ASSERT;
        // Unknown severities are logged as ERROR rather than being dropped.
        default: return AndroidUtilLogUnhider.ERROR;
        }
    }

}
