/*
 * Connects Android app code to a native session library and turns its numbered request results
 * into callbacks or blocking return values. Initialisation loads the native library, passes the
 * application context to several helper singletons, registers two broadcast receivers and stores
 * the context. start then creates the native session, a main-looper Handler and a worker thread.
 * Each request method records the caller's activity class and gets a request id from a native
 * call. Async calls then store a callback, while sync calls wait in getBlockingResponse.
 * postSessionUpdate queues incoming responses in responseMap, and the worker routes each
 * non-pending one by its request mode; stop joins the worker before destroying the native session.
 */
package com.cydefen.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.prisatro.adutil.AdUtil;
import com.prisatro.ipc.CommunicatorToService;
import com.prisatro.ipc.TaskStateController;
import com.prisatro.iphelper.IpHelper;
import com.prisatro.localstorage.LocalStorage;
import com.prisatro.mail.MailSender;
import com.prisatro.network.Network;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements both the app-facing Session API and TaskStateController. updateDriversContext
 * registers this instance as the controller, and postSessionUpdate and processEventNotification
 * are the entry points through which results and events come back in.
 */
public class SessionImpl implements Session, TaskStateController
{
    /**
     * Guards the handoff through blockingResponseMap between the worker thread and callers blocked
     * in getBlockingResponse. It is separate from the responseMap monitor, and getBlockingResponse
     * never takes that monitor, so the worker can hold both without a lock-order cycle.
     */
    private Lock  lock     = new ReentrantLock(); 
    /**
     * Signalled with signalAll rather than signal because several sync callers can wait at once,
     * each for a different rid. A single signal could wake only a caller whose response has not
     * arrived.
     */
    final private Condition notEmpty = lock.newCondition();

    /**
     * Drains responseMap in a loop. The monitor of responseMap protects both the queue and the
     * m_running flag, so one notifyAll wakes the thread for either a new response or a stop
     * request.
     */
    private class PostSessionUpdateThread extends Thread
    {
        private SessionImpl m_instance;
        /**
         * Read and written only while holding the responseMap monitor, which gives the visibility
         * a volatile would otherwise be needed for.
         */
        private boolean     m_running;

        public PostSessionUpdateThread(SessionImpl instance)
        {
            super("PostSessionUpdateThread");
            m_instance = instance;
            // Starts true so that the first isRunning check in run enters the loop.
            m_running = true;
        }

        /**
         * Sets the flag and notifies under the same monitor the worker waits on, so a worker
         * parked in wait wakes at once and sees the request. Without the notifyAll it would sleep
         * until the next response arrived.
         */
        public void setStopped()
        {
            synchronized (m_instance.responseMap)
            {
                m_running = false;
                m_instance.responseMap.notifyAll();
            }
        }

        private boolean isRunning()
        {
            synchronized (m_instance.responseMap)
            {
                return m_running;
            }
        }

        /**
         * Each pass waits for a non-empty map, then tries every queued entry once. Entries that
         * are not ready yet stay for a later pass, and the responseMap monitor is held for the
         * whole pass.
         */
        public void run()
        {
            while (isRunning())
            {
                synchronized (m_instance.responseMap)
                {
                    // Blocking while response list is empty
                    while (m_instance.responseMap.isEmpty() && m_running)
                    {
                        try
                        {
                            // wait releases the monitor so postSessionUpdate and setStopped can
                            // get in. The surrounding while re-tests both conditions after every
                            // wakeup, including spurious ones. Any exception, InterruptedException
                            // included, is swallowed, so the thread ends only through the flag.
                            m_instance.responseMap.wait();
                        }
                        catch (Exception ignored) {}
                    }

                    // Tested after waking so a stop request wins over queued work. Responses still
                    // in the map at that point are left there and the thread exits.
                    if (!m_running)
                    {
                        Log.v(TAG, "detected stop request, stopping thread");
                        break;
                    }

                    // The ConcurrentHashMap iterator tolerates it.remove() and puts made by other
                    // threads during the pass. A response whose rid has no mode entry yet, or
                    // whose code is pending, is skipped and looked at again next pass. For
                    // example, a pending response that postSessionUpdate later replaces with a
                    // final one is delivered then.
                    for (Iterator<Entry<Integer, Response>> it = m_instance.responseMap
                            .entrySet().iterator(); it.hasNext();)
                    {
                        Entry<Integer, Response> entry = it.next();
                        final Integer rid = entry.getKey();
                        final Response response = entry.getValue();

                        // pending responses are not final and stay queued
                        if (m_instance.requestModeMap.containsKey(rid)
                        		&& response.getErrorCode().intValue() != ErrorCode.TANGO_SDK_PENDING.getValue()) {
                            // Async rids go to a callback. The lookup uses response.requestId,
                            // which is also the key postSessionUpdate stored the entry under, so
                            // it matches rid.
                            if (m_instance.requestModeMap.get(rid) == SessionMode.AsyncMode) {
                                final Callback callback = m_instance.callbackMap
                                        .get(response.requestId);
                                // When no callback is stored, both the entry and its mode are
                                // kept, so the response is offered again on the next pass instead
                                // of being dropped.
                                if (callback == null) {
                                    continue;
                                } else {
                                    // deliver the callback on the main thread
                                    Runnable runThis = new Runnable() {
                                        @Override 
                                        public void run() {
                                            callback.process(response);
                                            
                                        }
                                    };
                                    
                                    // Queues the callback on the main looper. It runs after this
                                    // pass, outside the responseMap monitor, on the thread that
                                    // owns the UI.
                                    handler.post(runThis);

                                    // Removed right after posting so the same response cannot be
                                    // handed to the callback twice.
                                    m_instance.callbackMap.remove(response.requestId);
                                }
                            } else {
                                // Blocking rids are put into blockingResponseMap and all waiters
                                // are signalled while holding the lock. A woken
                                // getBlockingResponse therefore always finds the entry once it
                                // reacquires the lock.
                                m_instance.lock.lock();
                                m_instance.blockingResponseMap.put(rid, response);
                                m_instance.notEmpty.signalAll();
                                m_instance.lock.unlock();                                   
                            }

                            // Mode and response are removed together once delivered, so the rid no
                            // longer matches on later passes.
                            m_instance.requestModeMap.remove(rid);
                            it.remove();
                        }
                    }
                }
            }
        }

    }

    /**
     * Log tag used by part of the logging. Many calls in this class spell the same string
     * literally instead.
     */
    private static final String TAG          = "tango.sdk.Session";
    /**
     * Action of the connectivity broadcast that registerNetworkReceiver listens for.
     */
    private static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    /**
     * In seconds. Replaces any timeout of zero or less passed to getBlockingResponse.
     */
    private static final int DEFAULT_TIMEOUT = 5;

    /**
     * Set by start and cleared by stop. It is read both on the reporting thread and, later, on the
     * main thread inside the runnable posted by processEventNotification.
     */
    private EventHandler        m_eventHandler;
    private Network             m_networkReceiver;
    private LogCommandReceiver  m_logCommandReceiver;

    /**
     * Null until initP completes every step. Its non-null value is the already-initialised marker
     * that init(Context) and initP test, and bringToForeground needs it to build an intent.
     */
    private Context             context           = null;
    /**
     * Target class for bringToForeground. It is set at init and then overwritten by every request
     * method with the calling activity's class, so the most recent caller is the one brought
     * forward.
     */
    private Class               lastActivity;

    /**
     * Inbox keyed by request id. postSessionUpdate fills it and the worker thread drains it.
     */
    final private ConcurrentMap<Integer, Response> responseMap = new ConcurrentHashMap<Integer, Response>();
    /**
     * Final responses for sync requests. The worker puts them here and the waiting
     * getBlockingResponse removes its own entry.
     */
    final private ConcurrentMap<Integer, Response> blockingResponseMap = new ConcurrentHashMap<Integer, Response>();
    /**
     * Callbacks for async requests, keyed by rid. An entry is removed when its response is posted
     * or when cancelRequest drops it.
     */
    final private ConcurrentMap<Integer, Callback> callbackMap = new ConcurrentHashMap<Integer, Callback>();
    /**
     * Tells the worker how to route each rid. A response whose rid has no entry here stays queued
     * in responseMap.
     */
    final private ConcurrentMap<Integer, SessionMode> requestModeMap = new ConcurrentHashMap<Integer, SessionMode>();
    /**
     * A main-looper Handler, non-null only between a successful start and stop. start and stop
     * also use it as their started flag.
     */
    private Handler             handler;
    private PostSessionUpdateThread m_thread;

    /**
     * Package-private, so code outside this package cannot construct a session directly.
     */
    SessionImpl()
    {
    }

    // Session

    public synchronized boolean init(Activity activity, String app_id,
            String scheme)
    {

        // Uses the activity's own class as the foreground target and starts with no event handler.
        // If initP fails, start is not called and false is returned.
        Log.v("tango.sdk.Session", "init(activity=" + activity + " appName="
                + app_id + " callbackScheme=" + scheme + ")");
        // initP returns true when already initialised, so a repeated init still reaches start,
        // which in turn ignores a repeat while started.
        boolean initStatus = initP(activity, app_id, scheme, activity.getClass());
        if (!initStatus) {
        	return false;
        }
        return start(null);
    }

    /**
     * Same as the three-argument init, except that eventHandler is passed to start, so events
     * reach it through processEventNotification while the session runs.
     */
    public synchronized boolean init(Activity activity, String app_id,
            String scheme, EventHandler eventHandler)
    {

        Log.v("tango.sdk.Session", "init(activity=" + activity + " appName="
                + app_id + " callbackScheme=" + scheme + " eventHandler="
                + eventHandler + ")");

        boolean initStatus = initP(activity, app_id, scheme, activity.getClass());
        if (!initStatus) {
        	return false;
        }
        return start(eventHandler);
    }

    /**
     * For callers that hold only a Context. The launch activity class is given explicitly and
     * becomes the bringToForeground target.
     */
    public synchronized boolean init(Context context, Class launchActivity,
            String app_id,
            String scheme, EventHandler eventHandler)
    {

        boolean initialized;

        Log.v("tango.sdk.Session",
                "init(context=" + context + " launchActivity=" 
                        + launchActivity + " appName="  + app_id
                        + " callbackScheme=" + scheme + " eventHandler="
                        + eventHandler + ")");

        initialized = initP(context, app_id, scheme, launchActivity);
        		
        if (!initialized)
        {
            return false;
        }

        return start(eventHandler);
    }

    /**
     * Reads app id, scheme and main activity from the manifest metadata, then runs initP. It
     * returns false at the first item it cannot find, and it does not call start, so the caller
     * must call start afterwards.
     */
    public synchronized boolean init(Context context)
    {
        boolean initialized = false;
        String packageName = context.getPackageName();

        Log.v(packageName, "init(context=" + context + ")");

        // Returns before any metadata lookup when a previous init already stored the context.
        if (this.context != null)
        {
            Log.v(packageName, "init: already initialized, ignoring");
            return true;
        }

        Bundle meta_data = null;
        try  
        {
            // GET_META_DATA is needed for metaData to be filled in; without it the field comes
            // back null.
            ApplicationInfo app_info = context.getPackageManager()
                    .getApplicationInfo(packageName,
                            PackageManager.GET_META_DATA);
            meta_data = app_info.metaData;
        }
        catch (NameNotFoundException e)
        {
            Log.e(packageName,
                    "init: cannot get metadata: could not find package '"
                            + packageName + "'");
            return initialized;
        }

        String app_id = null;
        String uri_scheme = null;
        String main_activity_name = null;

        // metaData is null when the manifest has no meta-data entries. All three values then stay
        // null, and the app id check below returns false.
        if (meta_data != null)
        {
            app_id = meta_data.getString("tango_sdk_app_id");
            uri_scheme = meta_data.getString("tango_sdk_scheme");
            main_activity_name = meta_data.getString("tango_sdk_main_activity");
        }

        Log.v(packageName, "init: app_id=" + app_id + " scheme=" + uri_scheme
                + "' main_activity=" + main_activity_name);

        if (TextUtils.isEmpty(app_id))
        {
            Log.e(packageName,
                    "init: no metadata key 'tango_sdk_app_id', cannot determine App ID");
            return initialized;
        }

        if (TextUtils.isEmpty(uri_scheme))
        {
            Log
                    .e(packageName,
                            "init: no metadata key 'tango_sdk_scheme', cannot determine App ID");
            return initialized;
        }

        // Fallback when the main activity key is absent. For example, with app id and scheme
        // present but no activity key, an ACTION_MAIN intent is resolved within this package.
        if (TextUtils.isEmpty(main_activity_name))
        {
            Log.v(packageName,
                    "init: no metadata key 'tango_sdk_main_activity', detecting action.MAIN");
            Intent main_intent = new Intent(Intent.ACTION_MAIN);
            // setPackage limits resolution to this app's own activities, so another app's main
            // activity cannot be chosen.
            main_intent.setPackage(packageName);
            ResolveInfo resInfo = context.getPackageManager().resolveActivity(
                    main_intent, 0);
            if (resInfo != null && resInfo.activityInfo != null)
            {
                main_activity_name = resInfo.activityInfo.name;
                Log.v(packageName, "init: detected main activity "
                        + main_activity_name);
            }
        }
        // Covers both a missing key and an ACTION_MAIN lookup that found nothing.
        if (TextUtils.isEmpty(main_activity_name))
        {
            Log
                    .e(packageName,
                            "init: cannot detect main activity and no metadata key 'tango_sdk_main_activity'");
            return initialized;
        }

        Class main_activity;
        try
        {
            // Needs a fully qualified class name. Any failure here, such as
            // ClassNotFoundException, logs and returns false.
            main_activity = Class.forName(main_activity_name);
        }
        catch (Exception e)
        {
            Log.e(packageName, "init: cannot find class for main activity '"
                    + main_activity_name + "' : " + e + ".");
            return initialized;
        }

        // Initialises only; no session is started on this path.
        return initP(context, app_id, uri_scheme, main_activity);
    }

    /**
     * Initialises without creating the native session, so the caller must call start separately
     * before making requests.
     */
    public synchronized boolean initForNative(Activity activity, String app_id,
            String scheme)
    {
        Log.v("tango.sdk.Session",
                "initForNative(activity=" + activity + " appName=" + app_id
                        + " callbackScheme=" + scheme + ")");
        return initP(activity, app_id, scheme, activity.getClass());
    }

    /**
     * Context variant of initForNative. It also leaves start to the caller.
     */
    public synchronized boolean initForNative(Context context,
            Class launchActivity, String app_id,
            String scheme)
    {

        Log.v("tango.sdk.Session",
                "initForNative(context=" + context + " launchActivity="
                        +launchActivity + " appName="
                        + app_id + " callbackScheme=" + scheme + ")");

        return initP(context, app_id, scheme, launchActivity);
    }
    

    /**
     * The steps run in a fixed order: load the native library, give helpers the context, run
     * nativeInit, register receivers, then store the context. Because context is stored last, a
     * failure at any step leaves the session uninitialised, and a later init retries from the
     * beginning.
     */
    private boolean initP(Context context, String app_id, String uri_scheme,
            Class lastActivity)
    {
        Log.v("tango.sdk.Session", "initP(context=" + context + " appName="
                + app_id + " callbackScheme=" + uri_scheme + ")");
        // Returns true without updating lastActivity, so the first init's launch class stays until
        // a request method overwrites it.
        if (this.context != null)
        {
            Log.w("tango.sdk.Session", "initP: already initialized, ignoring");
            return true;
        }

        try
        {
            Log.i("tango.sdk.Session", "initP: loading tango_sdk");
            // Must come before any native method in this class is called. A load failure is
            // reported as an UnsatisfiedLinkError and turned into false.
            System.loadLibrary("tango_sdk");
        }
        catch (UnsatisfiedLinkError e)
        {
            Log.e("tango.sdk.Session", "initP: cannot load tango_sdk: " + e);
            return false;
        }

        // The application context is used for the helpers, the receivers and the stored field, so
        // none of them hold on to an activity.
        Context appContext = context.getApplicationContext();

        if (!updateDriversContext(appContext))
        {
            Log.e("tango.sdk.Session", "initP: updateDriverContext failed");
            return false;
        }

        // The third argument, recognizedParams, is always passed as an empty string from here.
        if (!nativeInit(app_id, uri_scheme, ""))
        {
            Log.e("tango.sdk.Session", "initP: nativeInit failed");
            return false;
        }

        // Runs only after nativeInit succeeds, and the early return above limits it to once per
        // successful initialisation.
        registerNetworkReceiver(appContext);
        registerLogCommandReceiver(appContext, uri_scheme);

        this.context = appContext;
        this.lastActivity = lastActivity;

        return true;

    }

    /**
     * Asks the native side, independent of the Java context field. UnsatisfiedLinkError, thrown
     * when the native code is not loaded, is reported as false.
     */
    public boolean isInitialized()
    {
        boolean ret = true;
        try
        {
            ret = nativeIsInitialized();
        }
        catch (UnsatisfiedLinkError e)
        {
            Log.v("tango.sdk.Session", "SDK JNI library is not loaded");
            ret = false;
        }

        return ret;
    }

    /**
     * The handler null check makes a repeated start return true without changes, even if a
     * different eventHandler is passed. If no init has loaded the native library,
     * nativeCreateSession throws UnsatisfiedLinkError, which is not caught here.
     */
    public synchronized boolean start(EventHandler eventHandler)
    {
        Log.v("tango.sdk.Session", "start");
        if (handler != null)
        {
            Log.v("tango.sdk.Session", "start: already started, ingoring");
            return true;
        }

        // If nativeCreateSession fails, no Handler or worker thread is created, so the session
        // stays stopped and start can be tried again.
        if (!nativeCreateSession())
        {
            Log.e("tango.sdk.Session", "start: nativeCreateSession failed");
            return false;
        }

        this.m_eventHandler = eventHandler;
        this.handler = new Handler(Looper.getMainLooper());

        // A new thread is created on every start. stop joins the old one and clears the field,
        // since a finished Thread cannot be started again.
        m_thread = new PostSessionUpdateThread(this);
        m_thread.start();

        return true;
    }
    
 

    /**
     * The worker is stopped and joined first, so no routing happens during teardown. Then the
     * event handler is cleared and the native session destroyed. handler is cleared last so a
     * later start sees the session as stopped. The lock is shared with start and every init
     * through synchronized.
     */
    public synchronized void stop()
    {
        Log.v("tango.sdk.Session", "stop");

        if (handler == null)
        {
            Log.v("tango.sdk.Session", "stop: already stopped, ignoring.");
            return;
        }

        if (m_thread != null)
        {
            m_thread.setStopped();
            try
            {
                // Blocks the caller until run returns. If the caller is interrupted, the reference
                // is dropped without waiting further.
                m_thread.join();
            }
            catch (InterruptedException ignored) {}
            m_thread = null;
        }

        // Events already posted to the main looper read this field when they run, so they are
        // dropped after this point.
        this.m_eventHandler = null;

        nativeDestroySession();

        this.handler = null;
    }

    /**
     * Listens for ACTION_VIEW intents whose data scheme equals the app's callback scheme, on the
     * application context.
     */
    private void registerLogCommandReceiver(Context appContext,
            String uri_scheme)
    {
        Log.v("tango.sdk.Session", "Registering LogCommand receiver for scheme " + uri_scheme);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme(uri_scheme);
        m_logCommandReceiver = new LogCommandReceiver();

        // Log commands come from outside the app, and from Android 14 on an app that targets it
        // must say that its receiver takes them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            appContext.registerReceiver(m_logCommandReceiver, filter, Context.RECEIVER_EXPORTED);
        else
            appContext.registerReceiver(m_logCommandReceiver, filter);
    }

    /**
     * A new Network receiver instance is created per call. The receiver is registered for the
     * connectivity action on the application context.
     */
    private void registerNetworkReceiver(Context appContext)
    {
        Log
                .v("tango.sdk.Session",
                        "Registering Network receiver for android.net.conn.CONNECTIVITY_CHANGE");
        IntentFilter filter = new IntentFilter(CONNECTIVITY_CHANGE_ACTION);
        m_networkReceiver = new Network();

        appContext.registerReceiver(m_networkReceiver, filter);
    }

    /**
     * Only calls stop; context stays set. A later init therefore skips initP's work and goes
     * straight to start.
     */
    public synchronized void uninit()
    {
        Log.v("tango.sdk.Session", "uninit");
        Log.w("tango.sdk.Session",
                "uninit: Uninit is deprectated, calling stop() instead");
        stop();
    }

    /**
     * Passed straight to native code, with no check that init has run.
     */
    public void acceptURI(String uri)
    {
        nativeAcceptURI(uri);
    }

    /**
     * Async pattern shared by the methods below: get a rid from native code, then store the
     * callback, then the async mode. If the response arrives before the mode is stored, the worker
     * keeps it queued, and storing the callback first means the callback is present once the mode
     * appears.
     */
    public int authenticate(Activity activity, Callback callback)
    {
        lastActivity = activity.getClass();
        int rid = nativeAuthenticate();
        callbackMap.put(rid, callback);
        requestModeMap.put(rid, SessionMode.AsyncMode);

        return rid;
    }

    /**
     * Sync pattern shared by the *Sync methods: get a rid, then block in getBlockingResponse. That
     * method registers blocking mode and returns either the response or a timeout Response.
     */
    public Response authenticateSync(Activity activity, int timeout)
    {
        lastActivity = activity.getClass();
        int rid = nativeAuthenticate();

        return getBlockingResponse(rid, timeout);
    }

    /**
     * Expects the sharing data already encoded as a JSON string.
     */
    public int share(Activity activity, String sharing_data_json,
            Callback callback)
    {
        lastActivity = activity.getClass();
        int rid = nativeShare(sharing_data_json);
        callbackMap.put(rid, callback);
        requestModeMap.put(rid, SessionMode.AsyncMode);

        return rid;
    }

    public int share(Activity activity, SharingData sharing_data,
            List<String> list, Callback callback)
    {
        // A null result means the SharingData could not be converted. The method then returns 0,
        // makes no native call and registers no callback.
        String json = sharing_data.toJSONStringWithRecipients(activity, list);

        if (json == null)
        {
            Log
                    .v("tango.sdk.Session",
                            "share(): cannot convert SharingData object into JSON");
            return 0;
        }

        return share(activity, json, callback);
    }

    /**
     * Reset Tango Authentication
     */
    public int resetAuthentication(Activity activity, Callback callback)
    {
        // Same async registration as authenticate, with a different native request.
        lastActivity = activity.getClass();
        int rid = nativeResetAuthentication();
        callbackMap.put(rid, callback);
        requestModeMap.put(rid, SessionMode.AsyncMode);

        return rid;
    }

    /**
     * Reset Tango Authentication Synchronously
     */
    public Response resetAuthenticationSync(Activity activity, int timeout)
    {
        // Blocks the calling thread for up to the timeout, so it should not run on the main thread
        // while the callback path needs the main looper.
        lastActivity = activity.getClass();
        int rid = nativeResetAuthentication();

        return getBlockingResponse(rid, timeout);
    }

    /**
     * Check if user is authenticated
     */
    public boolean isAuthenticated()
    {
        // A direct native query; it does not create a request id or touch the routing maps.
        return nativeIsAuthenticated();
    }

    /**
     * Asynchronous version of getProfile API
     */
    public int getMyProfile(Activity activity, Callback callback)
    {
        // Same async registration as authenticate, with a different native request.
        lastActivity = activity.getClass();
        int rid = nativeGetMyProfile();
        callbackMap.put(rid, callback);
        requestModeMap.put(rid, SessionMode.AsyncMode);

        return rid;
    }

    /**
     * Synchronous version of getProfile API
     */
    public Response getMyProfileSync(Activity activity,int timeout)
    {
        lastActivity = activity.getClass();
        int rid = nativeGetMyProfile();

        return getBlockingResponse(rid, timeout);
    }

    /**
     * Asynchronous version of getFriendsProfiles API
     */
    public int getFriendsProfiles(Activity activity, Callback callback)
    {
        lastActivity = activity.getClass();
        // Same async registration as authenticate, with a different native request.
        int rid = nativeGetFriendsProfiles();
        callbackMap.put(rid, callback);
        requestModeMap.put(rid, SessionMode.AsyncMode);

        return rid;
    }

    /**
     * Synchronous version of getFriendsProfiles API
     */
    public Response getFriendsProfilesSync(Activity activity, int timeout)
    {
        lastActivity = activity.getClass();
        int rid = nativeGetFriendsProfiles();

        return getBlockingResponse(rid, timeout);
    }

    /**
     * get the cached friends
     */
    public int getCachedFriends(Activity activity, Callback callback)
    {
        lastActivity = activity.getClass();
        // Same async registration as authenticate, with a different native request.
        int rid = nativeGetCachedFriends();
        callbackMap.put(rid, callback);
        requestModeMap.put(rid, SessionMode.AsyncMode);

        return rid;
    }

    /**
     * get the cached friends synchronously
     */
    @Override
    public Response getCachedFriendsSync(Activity activity, int timeout) {
        lastActivity = activity.getClass();
        int rid = nativeGetCachedFriends();
        return getBlockingResponse(rid, timeout);
		
    }
    
    /**
     * Send a message to the list of recipients across all the platforms
     * specified
     */
    public int sendMessageToRecipients(Activity activity,
            List<String> recipients, String text, String appLinkText,
            String subject, Map<Platform, MessagingAction> platforms,
            Callback callback)
    {
        lastActivity = activity.getClass();
        // Turns the map into two parallel arrays in its iteration order, using index x to keep
        // each pair aligned. For example, {A→a1, B→b2} gives platformList [A.getValue(),
        // B.getValue()] and actionList [a1, b2]. With a null map, native code receives an empty
        // int array and a null action array.
        int[] platformList = new int[platforms == null ? 0 : platforms.size()];
        MessagingAction[] actionList = null;
        int x = 0;

        if (platforms != null)
        {
            actionList = new MessagingAction[platforms.size()];
            for (Entry<Platform, MessagingAction> entry : platforms.entrySet())
            {
                platformList[x] = entry.getKey().getValue();
                actionList[x] = entry.getValue();
                x++;
            }
        }
        // recipients must not be null. The array is sized to the list so toArray fills it in
        // place.
        int rid = nativeSendMessages(recipients.toArray(new String[recipients
                .size()]), text, appLinkText, subject, platformList, actionList);
        callbackMap.put(rid, callback);
        requestModeMap.put(rid, SessionMode.AsyncMode);

        return rid;
    }

    public Response sendMessageToRecipientsSync(Activity activity, int timeout, List<String> recipients,
            String text, String appLinkText, String subject,
            Map<Platform, MessagingAction> platforms) 
    {
        lastActivity = activity.getClass();
        // Same map-to-arrays conversion as the async variant, then a blocking wait instead of a
        // callback.
        int[] platformList = new int[platforms == null ? 0 : platforms.size()];
        MessagingAction[] actionList = null;
        int x = 0;

        if (platforms != null)
        {
            actionList = new MessagingAction[platforms.size()];
            for (Entry<Platform, MessagingAction> entry : platforms.entrySet())
            {
                platformList[x] = entry.getKey().getValue();
                actionList[x] = entry.getValue();
                x++;
            }
        }
        int rid = nativeSendMessages(recipients.toArray(new String[recipients
                .size()]), text, appLinkText, subject, platformList, actionList);
        
        return getBlockingResponse(rid, timeout);
    }

    /**
     * Send a message with content to the list of recipients, without a
     * pictures map.
     */

    public int sendMessageToRecipients(Activity activity,
            List<String> recipients, String text, String appLinkText,
            String subject, byte[] picture, String pictureUrl, byte[] content,
            int content_type, String contentUrl,
            ContentConverter contentConverter, String jsonData,
            Callback callback)
    {
        // Delegates with a null picturesMap; everything else is passed through unchanged.
        return this.sendMessageToRecipients(activity, recipients, text,
                appLinkText, subject, picture, null, pictureUrl, content,
                content_type, contentUrl, contentConverter, jsonData, callback);
    }
    
    /**
     * Send a message with content to the list of recipients, without a
     * pictures map, synchronously
     */
    
    public Response sendMessageToRecipientsSync(Activity activity, int timeout, List<String> recipients, String text, String appLinkText, String subject, byte[] picture, String pictureUrl, byte[] content,
			int content_type, String contentUrl, ContentConverter contentConverter, String jsonData) {
        // Delegates with a null picturesMap to the sync content variant.
        return this.sendMessageToRecipientsSync(activity, timeout, recipients, text,
                appLinkText, subject, picture, null, pictureUrl, content,
                content_type, contentUrl, contentConverter, jsonData);
		
		
	}

    /**
     * send message with the content field
     * 
     */
    public int sendMessageToRecipients(Activity activity,
            List<String> recipients, String msg, String appLinkText,
            String subject, byte[] picture, Map<String, String> picturesMap,
            String pictureUrl, byte[] content, int content_type,
            String contentUrl, ContentConverter contentConverter,
            String jsonData, Callback callback)
    {
        // Every argument except recipients, which becomes an array, is passed through to native
        // code as given.
        lastActivity = activity.getClass();
        int rid = nativeSendMessagesWithContent(
                recipients.toArray(new String[recipients.size()]), msg,
                appLinkText, subject, picture, picturesMap, pictureUrl, content,
                content_type, contentUrl, contentConverter, jsonData);
        callbackMap.put(rid, callback);
        requestModeMap.put(rid, SessionMode.AsyncMode);

        return rid;
    }
	
    /**
     *  send message with the content field synchronously
     */
    public Response sendMessageToRecipientsSync(Activity activity, int timeout,
            List<String> recipients, String msg, String appLinkText,
            String subject, byte[] picture, Map<String, String> picturesMap,
            String pictureUrl, byte[] content, int content_type,
            String contentUrl, ContentConverter contentConverter,
            String jsonData) {
        lastActivity = activity.getClass();
        // Same native call as the async content variant, followed by a blocking wait.
        int rid = nativeSendMessagesWithContent(
                recipients.toArray(new String[recipients.size()]), msg,
                appLinkText, subject, picture, picturesMap, pictureUrl, content,
                content_type, contentUrl, contentConverter, jsonData);
        return getBlockingResponse(rid, timeout);
	}

    /**
     * Asynchronous version of sending invite
     */
    public int sendInviteMessageToRecipients(Activity activity,
            List<String> recipients, String text,
            String subject, Callback callback)
    {
        lastActivity = activity.getClass();
        // Same async registration pattern; recipients become an array sized to the list.
        int rid = nativeSendInviteMessage(recipients.toArray(new String[recipients
                .size()]), text, subject);
        callbackMap.put(rid, callback);
        requestModeMap.put(rid, SessionMode.AsyncMode);

        return rid;
    }

    /**
     * Synchronous version of sending invites
     */
    public Response sendInviteMessageToRecipientsSync(Activity activity, int timeout, List<String> recipients, String text, String subject)
    {
        lastActivity = activity.getClass();
        int rid = nativeSendInviteMessage(recipients.toArray(new String[recipients
                .size()]), text, subject);

        return getBlockingResponse(rid, timeout);
    }

    /**
     * Asynchronous version of sendBrag
     */
    public int sendBragMessageToRecipients(Activity activity,
            List<String> recipients, String text,
            String subject, Callback callback)
    {
        lastActivity = activity.getClass();
        // Same async registration pattern; recipients become an array sized to the list.
        int rid = nativeSendBragMessage(recipients.toArray(new String[recipients
                .size()]), text, subject);
        callbackMap.put(rid, callback);
        requestModeMap.put(rid, SessionMode.AsyncMode);

        return rid;
    }

    /**
     * Synchronous version of sendBrag
     */
    public Response sendBragMessageToRecipientsSync(Activity activity,
                                               int timeout,
                                               List<String> recipients,
                                               String text,
                                               String subject)
    {
        lastActivity = activity.getClass();
        int rid = nativeSendBragMessage(recipients.toArray(new String[recipients
                .size()]), text, subject);

        return getBlockingResponse(rid, timeout);
    }

    /**
     * Asynchronous version of sendGift
     */
    public int sendGiftMessageToRecipients(Activity activity,
            List<String> recipients, String text,
            String itemId, String subject, Callback callback)
    {
        lastActivity = activity.getClass();
        // Same async registration pattern, with the item id passed between text and subject.
        int rid = nativeSendGiftMessage(recipients.toArray(new String[recipients
                .size()]), text, itemId, subject);
        callbackMap.put(rid, callback);
        requestModeMap.put(rid, SessionMode.AsyncMode);

        return rid;
    }

    /**
     * Synchronous version of sendGift
     */
    public Response sendGiftMessageToRecipientsSync(Activity activity,
                                               int timeout,
                                               List<String> recipients,
                                               String text,
                                               String itemId,
                                               String subject)
    {
        lastActivity = activity.getClass();
        int rid = nativeSendGiftMessage(recipients.toArray(new String[recipients
                .size()]), text, itemId, subject);

        return getBlockingResponse(rid, timeout);
    }
    
    

    public HandleUrlResult handleUrl(String url)
    {
        HandleUrlResult ret = null;
        // Native code returns the result as bytes, which are decoded as UTF-8 into the result
        // object.
        byte[] buffer = nativeHandleUrl(url);
        try
        {
            ret = new HandleUrlResult(new String(buffer, "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            // The Java platform requires UTF-8 support, so this branch is not expected to run. If
            // it did, null would be returned.
            Log.v("tango.sdk.Session", "Unsupported Encoding");
        }

        return ret;
    }
    
    /**
     * Drops both routing entries for the rid, so the worker no longer matches its response and no
     * callback is invoked for it. A sync caller already waiting on this rid ends with the timeout
     * response.
     */
    public synchronized void cancelRequest(int requestId)
    {       
        callbackMap.remove(requestId);
        requestModeMap.remove(requestId);
    }
    
    public boolean installTango()
    {
        Log.v(TAG, "installTango");
        // Forwards to native code and logs the call; it does not use the request and response
        // maps.
        return nativeInstallTango();
    }

    public boolean tangoIsInstalled()
    {
        Log.v(TAG, "tangoIsInstalled");
        return nativeTangoIsInstalled();
    }

    public boolean tangoHasSdkSupport()
    {
        Log.v(TAG, "tangoHasSdkSupport");
        return nativeTangoHasSdkSupport();
    }

    public String getVersion()
    {
        // Returned as produced by native code, without caching.
        return nativeGetVersion();
    }

    public String getEnvironmentName()
    {
        return nativeGetEnvironmentName();
    }
    
    /**
     * Asynchronous version of getAllPossessions
     */
    public int getAllPossessions(Activity activity, Callback callback)
    {
        lastActivity = activity.getClass();
        // Same async registration pattern as authenticate.
        int rid = nativeGetAllPossessions();
        callbackMap.put(rid, callback);
        requestModeMap.put(rid, SessionMode.AsyncMode);

        return rid;
        
    }

    /**
     * Synchronous version of getAllPossessions
     */

     public Response getAllPossessionsSync(Activity activity, int timeout) 
     {
        lastActivity = activity.getClass();
        int rid = nativeGetAllPossessions();
        return getBlockingResponse(rid, timeout);
	}


    /**
     * Asynchronous version of setPossessions
     */
    public int setPossessions(Activity activity,
            List<Possession> possessions, Callback callback)
    {
        lastActivity = activity.getClass();

        // A null result means conversion failed. No native request is made, and 0 is returned
        // instead of a rid.
        String possessionJsonStr = convertPossessionsToJSONArray(possessions);
        
        if (possessionJsonStr == null)
            return 0;
        
        int rid = nativeSetPossessions(possessionJsonStr);
        callbackMap.put(rid, callback);
        requestModeMap.put(rid, SessionMode.AsyncMode);

        return rid;
    }

    /**
     * Synchronous version of setPossessions
     */
    public Response setPossessionsSync(Activity activity, int timeout,
                                       List<Possession> possessions)
    {
        lastActivity = activity.getClass();

        String possessionJsonStr = convertPossessionsToJSONArray(possessions);

        // Reports the conversion failure as a Response with rid 0 and the invalid-JSON code,
        // without contacting native code.
        if (possessionJsonStr == null)
            return  new Response(0,
                                 ErrorCode.TANGO_SDK_WRAPPER_INVALID_JSON.getValue(),
                                 "List of possessions cannot be represented as JSON object",
                                 null);

        int rid = nativeSetPossessions(possessionJsonStr);

        return getBlockingResponse(rid, timeout);
    }

    
    /**
     * Builds {"Possessions":[...]} with one entry per item, in list order; for example, two items
     * give a two-element array. Any exception, including a null list or a failing getJSONObject,
     * is logged and yields null.
     */
    private String convertPossessionsToJSONArray(List<Possession> possessions) 
    {
        String ret;

        try
        {
            JSONArray jsonArray = new JSONArray();

            for (Possession item : possessions)
                jsonArray.put(item.getJSONObject());

            JSONObject jsonRetObj = new JSONObject();
            jsonRetObj.put("Possessions",jsonArray);
            ret = jsonRetObj.toString();
        }
        catch (Exception e)
        {
            Log.e(TAG, "convertPossessionsToJSONArray failed: " + e);
            ret = null;
        }

        return ret;
	}
    
    /**
     * Asynchronous version of getComputedMetrics 
     */
    public int getComputedMetrics(Activity activity,
            List<String> txfriendIds, List<Metrics> metrics,
            Callback callback) 
    {
        lastActivity = activity.getClass();

        // A null result means conversion failed; 0 is then returned without a native call.
        String metricsJsonStr =  convertMetricsToComputedJSONArray(txfriendIds, metrics);
        
        if(metricsJsonStr == null)
            return 0;
        
        int rid = nativeGetComputedMetrics(metricsJsonStr);        
        callbackMap.put(rid, callback);
        requestModeMap.put(rid, SessionMode.AsyncMode);
        
        return rid;
    }
    
    public int getLeaderboard(Activity activity, List<LeaderboardMetric> leaderboardMetrics, Callback callback)
    {
        lastActivity = activity.getClass();
        // No null check is needed because the converter returns an empty string on failure, and
        // that empty string is what native code receives.
        String objectsStr = convertLeaderboardMetricsToJSONArray(leaderboardMetrics);
        int rid = nativeGetLeaderboard(objectsStr);
        
        callbackMap.put(rid, callback);
        requestModeMap.put(rid, SessionMode.AsyncMode);
        return rid;
    }
    
    public Response getLeaderboardSync(Activity activity, int timeout, List<LeaderboardMetric> leaderboardMetrics)
    {
        lastActivity = activity.getClass();

        // Same conversion as the async variant. A failed conversion sends an empty string to
        // native code.
        String jsonStr =  convertLeaderboardMetricsToJSONArray(leaderboardMetrics);
        
        int rid = nativeGetLeaderboard(jsonStr);        
        return getBlockingResponse(rid, timeout);
    }
    
    /**
     * Synchronous version of getComputedMetrics
     */
    public Response getComputedMetricsSync(Activity activity, int timeout, List<String> txfriendIds, List<Metrics> metrics)
    {
        lastActivity = activity.getClass();

        // Null from the converter becomes an invalid-JSON Response with rid 0, without a native
        // call.
        String metricsJsonStr =  convertMetricsToComputedJSONArray(txfriendIds, metrics);
        
        if(metricsJsonStr == null)
            return new Response(0,
                                ErrorCode.TANGO_SDK_WRAPPER_INVALID_JSON.getValue(),
                                "List of metrics cannot be represented as JSON object",
                                null);

        int rid = nativeGetComputedMetrics(metricsJsonStr);

        return getBlockingResponse(rid, timeout);
    }
    
    /**
     * Wraps each metric's toJSON under the key "ComputedMetrics". Unlike the other converters it
     * starts from an empty string, so a failure returns "" rather than null.
     */
    private String convertLeaderboardMetricsToJSONArray(List<LeaderboardMetric> leaderboardMetrics)
    {
        String ret = "";
        try
        {
            JSONArray jsonArray = new JSONArray();
            for(LeaderboardMetric item : leaderboardMetrics)
              jsonArray.put(item.toJSON());
            
            JSONObject jsonRetObj = new JSONObject();
            jsonRetObj.put("ComputedMetrics",jsonArray);
            ret = jsonRetObj.toString();
        }
        catch (Exception e)
        {
            Log.e(TAG, "convertLeaderboardMetricsToJSONArray failed: "+ e );
        }
        return ret;
    }
    
    // Helper function to convert txFriendIDs and Metrics to Json String
    private String convertMetricsToComputedJSONArray(List<String> txfriendIds, List<Metrics> metrics)
    {
        // Builds {"EncodedAccountIds":[...],"ComputedMetrics":[...]}. For example, ids a and b
        // with one metric give a two-element id array and a one-element metric array. Any
        // exception, such as a null list, makes it return null.
        String retJsonStr = null;

        try
        {
            JSONArray txfriends = new JSONArray();

            // Put all encodedAccountIds
            for (String item : txfriendIds)
                txfriends.put(item);

            // Put all computed metrics
            JSONArray objs = new JSONArray();

            for (Metrics item : metrics)
                objs.put(item.getComputedJSONObject());

            // Combines both into a big Json object
            JSONObject jsonRetObj = new JSONObject();
            jsonRetObj.put("EncodedAccountIds", txfriends);
            jsonRetObj.put("ComputedMetrics", objs);
            retJsonStr = jsonRetObj.toString();
        }
        catch (Exception e)
        {
            Log.e(TAG, "convertMetricsToComputedJSONArray failed: " + e);
            retJsonStr = null;
        }

        return retJsonStr;
    }
    
    /**
     * Asynchronous version of setRawMetrics 
     */
    public int setRawMetrics(Activity activity, List<Metrics> metrics, 
            Callback callback)
    {
        lastActivity = activity.getClass();

        /* Before making a call, we can now check the metrics object to signify validity */
        
        String metricsJsonStr =  convertMetricsToRawJSONArray(metrics);
        if(metricsJsonStr == null)
            return 0;
        // Reached only with a non-null JSON string, because a failed conversion has already
        // returned 0.
        int rid = nativeSetRawMetrics(metricsJsonStr);
        callbackMap.put(rid, callback);
        requestModeMap.put(rid, SessionMode.AsyncMode);

        return rid;
    }

    /**
     * Synchronous version of setRawMetrics 
     */
    public Response setRawMetricsSync(Activity activity, int timeout,
                                      List<Metrics> metrics)
    {
        lastActivity = activity.getClass();

        /* Before making a call, we can now check the metrics object to signify validity */
        
        String metricsJsonStr =  convertMetricsToRawJSONArray(metrics);
        if(metricsJsonStr == null)
            return new Response(0,
                                ErrorCode.TANGO_SDK_WRAPPER_INVALID_JSON.getValue(),
                                "List of metrics cannot be represented as JSON object",
                                null);

        // Reached only when conversion succeeded; a failure has already returned the invalid-JSON
        // Response.
        int rid = nativeSetRawMetrics(metricsJsonStr);

        return getBlockingResponse(rid, timeout);
    }
    
    //helper function to convert Metrics to Json String
    private String convertMetricsToRawJSONArray(List<Metrics> metrics)
    {
        // Builds {"RawMetrics":[...]} from each item's raw JSON, in list order. Any exception,
        // including a null list, yields null.
        String retJsonStr = null;
        
        try {
                
                JSONArray objs = new JSONArray();
                
                for(Metrics item : metrics)
                    objs.put(item.getRawJSONObject());
                
                JSONObject jsonRetObj=new JSONObject();
                jsonRetObj.put("RawMetrics", objs);
                
                retJsonStr = jsonRetObj.toString();
        }
        catch(Exception e)
        {
            Log.e(TAG, "convertMetricsToRawJSONArray failed: " + e);
            retJsonStr = null;
        }
        return retJsonStr;
    }
    
    /**
     * Asynchronous version of validate purchase 
     */
    public int validatePurchase(Activity activity, PurchasedItem purchasedItem,
			Callback callback) 
    {
        lastActivity = activity.getClass();

        // Item id, receipt and signature are passed as three separate strings, in that order.
        int rid = nativeValidatePurchase(purchasedItem.getItemId(),
                                         purchasedItem.getReceipt(),
                                         purchasedItem.getSignature());

        callbackMap.put(rid, callback);
        requestModeMap.put(rid, SessionMode.AsyncMode);

        return rid;
	}

    /**
     * Synchronous version of validate purchase 
     */
    public  Response validatePurchaseSync(Activity activity, int timeout,
                                          PurchasedItem purchasedItem)
    {
        lastActivity = activity.getClass();

        int rid = nativeValidatePurchase(purchasedItem.getItemId(),
                                         purchasedItem.getReceipt(),
                                         purchasedItem.getSignature());
        return getBlockingResponse(rid, timeout);
    }

	public int getAccessToken(Activity activity, Callback callback) 
    {
        lastActivity = activity.getClass();
        // Same async registration pattern as authenticate.
        final int rid = nativeGetAccessToken();
        callbackMap.put(rid, callback);
        requestModeMap.put(rid, SessionMode.AsyncMode);

        return rid;		
	}

    /**
     * Synchronous version of getAccessToken
     */
    @Override
    public Response getAccessTokenSync(Activity activity, int timeout) {
        lastActivity = activity.getClass();

        // Same native request as getAccessToken, followed by a blocking wait.
        int rid = nativeGetAccessToken();
        return getBlockingResponse(rid, timeout);
    }

    
    /**
     * Passes the application context to each helper in turn and registers this session as the task
     * state controller. Any exception makes it return false, though helpers earlier in the list
     * keep the context they already received.
     */
    private boolean updateDriversContext(Context ctx)
    {
        boolean ret = false;
        Log.v(TAG, "updateDriversContext(" + ctx + ")");

        if (ctx == null)
        {
            Log.e(TAG, "updateDriversContext: invalid parameter, no context");
            return false;
        }

        try
        {
            LocalStorage.updateContext(ctx);
            IpHelper.updateContext(ctx);
            CommunicatorToService.getInstance().init(ctx);
            CommunicatorToService.getInstance().setTaskStateController(this);
            MailSender.getInstance().init(ctx);
            Network.updateContext(ctx);
            AdUtil.updateContext(ctx, null);
            ret = true;
        }
        catch (Exception e)
        {
            Log.e(TAG, "updateDriverContext failed: " + e);
        }
        return ret;
    }
    
    /**
     * Sets blocking mode first, so the worker routes this rid into blockingResponseMap, then waits
     * on notEmpty. With timeout 0, for example, it waits 5 seconds. Each await gets the full
     * timeout again, so wakeups for other rids lengthen the total wait.
     */
    private Response getBlockingResponse(final int rid, int timeout)
    {   
        requestModeMap.put(rid, SessionMode.BlockingMode);
        final Response resp;
        
        try 
        {    
            if(timeout <= 0) 
                timeout = DEFAULT_TIMEOUT;
            
            lock.lock();

            // The loop re-tests after every wakeup, since signalAll also wakes callers waiting for
            // other rids. When await reports that time ran out, the second containsKey still
            // catches a response put just before the deadline.
            while(!blockingResponseMap.containsKey(rid)) 
                if (!notEmpty.await(timeout, TimeUnit.SECONDS)
                        && !blockingResponseMap.containsKey(rid))
                    return new Response(rid,
                                        ErrorCode.TANGO_SDK_SYNC_TIMEOUT.getValue(),
                                        "operation timeout", null);
            
            // Get and remove run under the lock, so the entry is taken by this caller only once.
            resp = blockingResponseMap.get(rid);
            blockingResponseMap.remove(rid);
        } 
        catch (Exception e)
        {
            return new Response(rid,
                                ErrorCode.TANGO_SDK_SYNC_TIMEOUT.getValue(),
                                "operation timeout", null);
        } 
        finally
        {
            // Runs on every path, including the early timeout return inside the loop.
            lock.unlock();
        }
        
        return resp;      
    }
    
    /**
     * Stores the response under its own request id and wakes the worker, both under the monitor
     * the worker checks isEmpty with, so the wakeup cannot be missed. A second response for the
     * same rid that arrives before the worker takes the first replaces it, for example a final
     * result replacing a pending one.
     */
    public void postSessionUpdate(Response response) 
    {
        Log.v(TAG, "postSessionUpdate: rid=" + response.getRequestId());

        synchronized (responseMap)
        {
            this.responseMap.put(response.requestId, response);
            responseMap.notifyAll();
        }
    }

    /**
     * Does nothing when no event handler is set. Otherwise it hands the event to the main looper,
     * so handleEvent always runs on the main thread.
     */
    public void processEventNotification(final Event event)
    {
        Log.v(TAG, "processEventNotification: eid=" + event.eventCode);

        if (m_eventHandler == null)
        {
            Log.v(TAG, "processEventNotification: eid=" + event.eventCode + ": no event handler, skipping");
            return;
        }

        // Reads m_eventHandler when the runnable runs on the main thread, not when the event is
        // posted, so an event still queued when stop clears the handler is dropped.
        Runnable runThisOnUI = new Runnable()
        {
            public void run() 
            {   
                EventHandler eventHandler = m_eventHandler;
                if (eventHandler != null)
                    eventHandler.handleEvent(event);
            }
        };

        handler.post(runThisOnUI);
    }

    /**
     * Starts lastActivity from the stored application context. Both must be set; otherwise it logs
     * and returns.
     */
    public void bringToForeground()
    {
        Log.v(TAG, "bringToForeground()");

        if (context == null)
        {
            Log.e(TAG, "bringToForeground: no context");
            return;
        }

        if (lastActivity == null)
        {
            Log.e(TAG, "bringToForeground: last activity is not set");
            return;
        }

        Intent fore_intent = new Intent(context, lastActivity);

        // NEW_TASK is needed to start an activity from a non-activity context. SINGLE_TOP reuses
        // the instance already on top instead of stacking a new one.
        fore_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        fore_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        try
        {
            Log.v(TAG, "bringAppToForeground: " + fore_intent);
            // Failures to start the activity are logged and not rethrown, so callers see no error.
            context.getApplicationContext().startActivity(fore_intent);
        }
        catch (Exception e)
        {
            Log.e(TAG, "bringAppToForeground failed: " + e);
        }
    }	


    // Native methods
    private native void nativeUninit();

    private native void nativeAcceptURI(String uri);

    private native boolean nativeInstallTango();

    private native boolean nativeTangoIsInstalled();

    private native boolean nativeTangoHasSdkSupport();
    
    private native String nativeGetVersion();
    
    private native String nativeGetEnvironmentName();

    /**
     * nativeCreateSession and nativeDestroySession are paired by start and stop, and the handler
     * field keeps them from running twice in a row.
     */
    private native boolean nativeCreateSession();

    private native void nativeDestroySession();

    private native boolean nativeIsInitialized();

    /**
     * Called from initP once the library is loaded and the helper context is set; a false return
     * aborts initialisation.
     */
    private native boolean nativeInit(String app_id, String scheme,
            String recognizedParams);

    /**
     * Each int-returning request method here returns the rid that later appears in responseMap and
     * is routed through requestModeMap.
     */
    private native int nativeAuthenticate();

    private native int nativeShare(String data_as_json_object);

    private native int nativeResetAuthentication();

    private native boolean nativeIsAuthenticated();

    private native int nativeGetMyProfile();

    private native int nativeGetFriendsProfiles();

    private native int nativeGetCachedFriends();

    private native int nativeSendMessages(String[] recipients, String text,
            String app_link_text, String subject, int[] platforms,
            MessagingAction[] action_urls);

    private native int nativeSendMessagesWithContent(String[] recipients,
            String msg, String appLinkText, String subject,
            byte[] picture, Map<String, String> picturesMap,
            String pictureUrl, byte[] content, int contentType,
            String contentUrl, ContentConverter contentConverter,
            String jsonData);

    private native int nativeSendInviteMessage(String[] recipients, String text,
            String subject);

    private native int nativeSendBragMessage(String[] recipients, String text,
            String subject);

    private native int nativeSendGiftMessage(String[] recipients, String text,
            String itemId, String subject);

    /**
     * The returned bytes are decoded as UTF-8 by handleUrl.
     */
    private native byte[] nativeHandleUrl(String url);

    private native int nativeGetAllPossessions();
    
    private native int nativeSetPossessions(String possession_list_as_json);
    
    private native int nativeGetComputedMetrics(String computed_metrics_as_json);

    private native int nativeSetRawMetrics(String set_raw_metrics_as_json);
    
    private native int nativeValidatePurchase(String marketItemId,
                                              String receiptDataJson,
                                              String receiptSignature);
    
    private native int nativeGetAccessToken();
    
    /**
     * Receives the JSON string built by convertLeaderboardMetricsToJSONArray, or an empty string
     * when that conversion failed.
     */
    private native int nativeGetLeaderboard(String metrics);
}
