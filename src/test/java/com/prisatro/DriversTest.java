/*
 * Checks the Java drivers that the native core calls, after an init in each test's setup. The
 * helpers share the checks: cString reads a byte buffer up to its first zero, broadcast sends an
 * intent and drains the main looper so receivers have run, and lastAndroidLog reads the newest
 * logcat line under the Tango tag. The tests cover messenger IPC, device facts written into
 * zero-terminated buffers, the advertising ID, and thread priority. They also cover call state and
 * SMS result matching, log routing between logcat and file writers, gzip, and log commands sent as
 * VIEW intents of the app's scheme.
 */
package com.prisatro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;
import com.cydefen.sdk.SdkTestBase;
import com.prisatro.adutil.AdUtil;
import com.prisatro.adutil.IAdvertisingHelper;
import com.prisatro.ipc.CommunicatorToService;
import com.prisatro.iphelper.IpHelper;
import com.prisatro.osutil.OSUtilWrapper;
import com.prisatro.telephony.Telephony;
import com.prisatro.util.Log;
import com.prisatro.util.LogModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * The drivers, called as the native core calls them once the session's init has handed them the
 * application context.
 */
public class DriversTest extends SdkTestBase
{
    /**
     * Used as the SMS destination and checked at the end of the callback's text.
     */
    private static final String NUMBER = "+15550100";

    @Before
    public void init()
    {
        // The drivers only have a context after init, so a failed init stops the test before its
        // body.
        assertTrue(session.init(activity, APP_ID, SCHEME));
    }

    /**
     * Requires a zero byte in the buffer, since the scan has no bound. For example, { 'a', 'd',
     * '-', 0 } gives "ad-".
     */
    private static String cString(byte[] bytes) throws Exception
    {
        int end = 0;
        while (bytes[end] != 0)
            end++;
        return new String(bytes, 0, end, "UTF-8");
    }

    private void broadcast(Intent intent)
    {
        app.sendBroadcast(intent);
        // Receivers run on the main looper, so idling it makes their effects visible to the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastAndroidLog()
    {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Tango");
        // Throws if nothing has been logged under the tag yet.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void sendBindsHandsOneMessageAndUnbinds() throws Exception
    {
        final List<Message> received = new ArrayList<Message>();
        Messenger service = new Messenger(new Handler(Looper.getMainLooper())
        {
            public void handleMessage(Message msg)
            {
                // Copies the message, because Android recycles the original once handleMessage
                // returns.
                received.add(Message.obtain(msg));
            }
        });
        // Makes a bindService aimed at that package connect to the fake messenger.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.example.messenger", "SdkService"), service.getBinder());
        String token = "messengersdk2://token?value=abc";
        assertTrue(CommunicatorToService.getInstance().send(token, "com.example.messenger"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertEquals(CommunicatorToService.MSG_AUTH_TOKEN_SENT, received.get(0).what);
        assertEquals(token, received.get(0).getData().getString("uri"));
        // One unbound connection shows that send unbinds after handing over its single message.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // without a destination the token goes nowhere
        assertFalse(CommunicatorToService.getInstance().send(token, ""));

        // Once binding fails, send reports false even with a valid destination.
        shadowOf(app).declareActionUnbindable("android.intent.action.RUN");
        assertFalse(CommunicatorToService.getInstance().send(token, "com.example.messenger"));
    }

    @Test
    public void deviceFacts() throws Exception
    {
        byte[] name = new byte[128];
        IpHelper.getDevName(name);
        // The model and product are joined with an underscore and written zero-terminated.
        assertEquals(Build.MODEL + "_" + Build.PRODUCT, cString(name));
        byte[] locale = new byte[32];
        IpHelper.getLocale(locale);
        assertEquals(Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry(),
                cString(locale));
        assertEquals(Build.VERSION.SDK_INT, IpHelper.getSdkInt());
        assertTrue(IpHelper.getScreenWidth() > 0);
        assertTrue(IpHelper.getDpi() > 0);
    }

    @Test
    public void deviceIdFallsBackToTheAndroidIdWithoutPhoneRights() throws Exception
    {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setReadPhoneStatePermission(false);
        // the serial reads Build.UNKNOWN here, as on recent platforms
        byte[] id = new byte[64];
        IpHelper.getDevID(id);
        // Without phone-state rights and with no usable serial, the ANDROID_ID set above is
        // returned.
        assertEquals("a1b2c3", cString(id));
    }

    @Test
    public void advertisingIdFromTheAppsHelper() throws Exception
    {
        // the app hands its helper in after init
        AdUtil.updateContext(app, new IAdvertisingHelper()
        {
            public String getAndroidAdvertisingID(Context appContext)
            {
                return "ad-1234";
            }

            public boolean isLimitAdTrackingEnabled(Context appContext)
            {
                return false;
            }
        });
        byte[] id = new byte[64];
        AdUtil.getAndroidAdvertisingID(id);
        assertEquals("ad-1234", cString(id));

        byte[] shortId = { 9, 9, 9, 9 };
        AdUtil.getAndroidAdvertisingID(shortId);
        // A 4-byte buffer takes three characters of "ad-1234" plus the terminating zero, so the
        // last old 9 is overwritten.
        assertArrayEquals(new byte[] { 'a', 'd', '-', 0 }, shortId);
    }

    @Test
    public void aShortBufferKeepsItsTerminatingZero() throws Exception
    {
        String os = Build.VERSION.RELEASE;
        // The buffer is exactly as long as the release string, so for a release of length n only
        // n-1 characters fit before the zero.
        byte[] shortOs = new byte[os.length()];
        IpHelper.getOsVersion(shortOs);
        assertEquals(os.substring(0, os.length() - 1), cString(shortOs));
    }

    @Test
    public void threadPriority()
    {
        int tid = Process.myTid();
        assertTrue(OSUtilWrapper.setPriority(tid, Process.THREAD_PRIORITY_BACKGROUND));
        assertEquals(Process.THREAD_PRIORITY_BACKGROUND, OSUtilWrapper.getPriority(tid));
        // 100 lies outside Android's nice range of -20 to 19, so setPriority reports failure
        // instead of throwing.
        assertFalse(OSUtilWrapper.setPriority(tid, 100));
    }

    @Test
    public void callStateGoesToNativeAndSmsResultToItsCallback() throws Exception
    {
        File log = logFile();
        // an app that targets Android 14 must say who may send to its receivers
        app.getApplicationInfo().targetSdkVersion = 34;
        // Together with target SDK 34, this makes Robolectric reject receiver registrations that
        // lack an export flag, so updateContext would throw if it registered one without a flag.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        try
        {
            Telephony.updateContext(app);
        }
        finally
        {
            // Cleared in finally so later tests run without the stricter check.
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Ringing maps to 2 and off-hook to 3, per these assertions.
        assertEquals(2, Telephony.getTangoState());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(3, Telephony.getTangoState());
        assertTrue(read(log).contains("call state 2"));

        // Robolectric has no SMS service of its own
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default()
        {
            public IBinder asBinder()
            {
                return new Binder();
            }
        });
        final List<String> sent = new ArrayList<String>();
        Telephony.SmsCallback callback = new Telephony.SmsCallback()
        {
            public void onSmsSent(int resultCode, String phoneNumber)
            {
                sent.add(resultCode + " " + phoneNumber);
            }
        };
        Telephony.sendSms(NUMBER, "hello", callback);
        // The first sent intent of the multipart send carries the result that the app's receiver
        // must match.
        PendingIntent result = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams()
                .getSentIntents().get(0);
        // only this app gets the result, as it was sent
        assertTrue(shadowOf(result).isImmutable());
        assertEquals(app.getPackageName(), shadowOf(result).getSavedIntent().getPackage());

        // a result whose security code does not match leaves the entry waiting
        Intent forged = new Intent(shadowOf(result).getSavedIntent());
        forged.putExtra("com.prisatro.app.SMS_CODE",
                forged.getIntExtra("com.prisatro.app.SMS_CODE", 0) + 1);
        broadcast(forged);
        assertTrue(sent.isEmpty());

        // a result without extras matches nothing
        broadcast(new Intent("com.prisatro.app.SMS_SENT_ACTION"));
        // The unchanged intent matches, so the callback fires once with the result code and
        // number.
        broadcast(shadowOf(result).getSavedIntent());
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).endsWith(NUMBER));

        // telemetry that fails once the message is handed over does not report it as failed
        shadowOf(phone).setReadPhoneStatePermission(false);
        Telephony.sendSms(NUMBER, "again", callback);
        // The callback still waits for the result broadcast, even after telemetry failed.
        assertEquals(1, sent.size());
        broadcast(shadowOf(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams()
                .getSentIntents().get(0)).getSavedIntent());
        assertEquals(2, sent.size());
    }

    @Test
    public void logToAndroidOrToTheNativeWriters() throws Exception
    {
        Log.i("Net", "up");
        // The tag-only form logs under the tango_client module, in the format "moduleId: module :
        // tag : message".
        assertEquals("moduleId: " + LogModule.tango_client + " : Net : up", lastAndroidLog());
        Log.v(LogModule.network, "v");
        Log.d(LogModule.network, "d");
        Log.i(LogModule.network, "i");
        Log.w(LogModule.network, "w");
        Log.e(LogModule.network, "e", new RuntimeException("boom"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Tango");
        int[] priorities = { android.util.Log.VERBOSE, android.util.Log.DEBUG, android.util.Log.INFO,
                android.util.Log.WARN, android.util.Log.ERROR };
        // The last five entries must carry verbose through error in call order.
        for (int i = 0; i < priorities.length; i++)
            assertEquals(priorities[i], logs.get(logs.size() - priorities.length + i).type);
        // The throwable's text directly follows the message.
        assertTrue(lastAndroidLog().startsWith("moduleId: " + LogModule.network + " : e"
                + RuntimeException.class.getName() + ": boom"));

        File log = logFile();
        // Switches logging from logcat to the native writers, one of which writes the test's log
        // file.
        Log.setUseTangoLogs(true);
        Log.w(LogModule.network, "to the writer");
        assertTrue(read(log).contains(Log.warn + " " + LogModule.network + " to the writer"));
        // Returns true because a writer for that path exists; after removal, nothing more reaches
        // the file.
        assertTrue(Log.removeWriter(log.getPath()));
        Log.w(LogModule.network, "not any more");
        assertFalse(read(log).contains("not any more"));
    }

    @Test
    public void gzCompressFileReadsBack() throws Exception
    {
        File src = File.createTempFile("sdk", ".txt");
        File dst = new File(src.getPath() + ".gz");
        src.deleteOnExit();
        dst.deleteOnExit();
        byte[] text = "line one\nline two\n".getBytes("UTF-8");
        FileOutputStream out = new FileOutputStream(src);
        out.write(text);
        out.close();

        // Level 9 is gzip's highest compression level; the decompressed bytes must equal the
        // source.
        assertTrue(Log.gzCompressFile(src.getPath(), dst.getPath(), 9));
        InputStream in = new GZIPInputStream(new FileInputStream(dst));
        byte[] back = new byte[64];
        int n = in.read(back);
        in.close();
        assertEquals(new String(text, "UTF-8"), new String(back, 0, n, "UTF-8"));
        // A missing source gives false rather than an exception.
        assertFalse(Log.gzCompressFile(src.getPath() + ".missing", dst.getPath(), 9));
    }

    @Test
    public void logCommandsInViewIntentsOfTheAppsScheme() throws Exception
    {
        File file = File.createTempFile("sdk", ".log");
        file.deleteOnExit();
        // Encoded so the path's slashes survive as one query value.
        String path = Uri.encode(file.getPath());
        broadcast(new Intent(Intent.ACTION_VIEW, Uri.parse(SCHEME + "://log?tango=true&addWriter=" + path)));
        Log.i(LogModule.network, "by command");
        assertTrue(read(file).contains("by command"));

        // The host is not log, so tango=false is ignored and writing to the file continues.
        broadcast(new Intent(Intent.ACTION_VIEW, Uri.parse(SCHEME + "://other?tango=false")));
        Log.i(LogModule.network, "still native");
        assertTrue(read(file).contains("still native"));

        broadcast(new Intent(Intent.ACTION_VIEW,
                Uri.parse(SCHEME + "://log?tango=false&removeWriter=" + path)));
        Log.i(LogModule.network, "back to android");
        assertFalse(read(file).contains("back to android"));
        // With the writer removed and Tango logs off, the line goes to logcat only.
        assertTrue(lastAndroidLog().endsWith("back to android"));
    }

    @Test
    public void connectivityChangeIsLogged()
    {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The default shadow network is connected, so the first change is logged as connected.
        broadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        assertTrue(lastAndroidLog().contains("connectivity changed: connected"));
        // No active network makes the next change log as not connected.
        shadowOf(cm).setActiveNetworkInfo(null);
        broadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        assertTrue(lastAndroidLog().contains("connectivity changed: not connected"));
    }
}
