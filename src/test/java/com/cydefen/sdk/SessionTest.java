/*
 * Drives the session through SdkTestBase: each test gets a fresh session and activity, calls the
 * public API, and checks the codes and JSON data of the Responses that come back. The first group
 * covers each job: setup from each init form, sign-in, profiles, sharing, messaging, possessions,
 * metrics, purchases, tokens, URLs, events and bringing the app forward. The second group covers
 * delivery rules: one answer per callback, pending answers held until a final one, and no request
 * for lists that can't become JSON. next() runs the main looper until an answer comes, and
 * noAnswer() fails if any arrives.
 */
package com.cydefen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.prisatro.ipc.CommunicatorToService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SessionTest extends SdkTestBase
{
    /**
     * A second activity class, so a test can tell which activity was started.
     */
    public static class OtherActivity extends Activity
    {
    }

    /**
     * A one-recipient list shared by the messaging and sharing tests.
     */
    private static final List<String> BOB = Arrays.asList("bob");

    /**
     * Unboxes the Integer error code so it compares with int values.
     */
    private int code(Response response)
    {
        return response.getErrorCode().intValue();
    }

    // jobs

    @Test
    public void initFromAnActivityStartsTheSession() throws Exception
    {
        // The activity form starts delivery itself, so the answer arrives without a call to start.
        assertTrue(session.init(activity, APP_ID, SCHEME));
        assertTrue(session.isInitialized());
        int rid = session.authenticate(activity, callback);
        assertEquals(rid, next().getRequestId());
    }

    @Test
    public void initFromTheManifestMetaDataFindsTheLauncherActivity() throws Exception
    {
        PackageManager pm = app.getPackageManager();
        Bundle meta = new Bundle();
        // Swaps in an empty meta-data bundle that the test then fills step by step.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        // With no app id, init fails.
        assertFalse(session.init(app));
        meta.putString("tango_sdk_app_id", APP_ID);
        // An app id without a scheme still fails.
        assertFalse(session.init(app));
        meta.putString("tango_sdk_scheme", SCHEME);
        meta.putString("tango_sdk_main_activity", "NoSuchActivity");
        // A named main activity that can't be found fails too.
        assertFalse(session.init(app));

        meta.remove("tango_sdk_main_activity");
        // With no activity named, the one carrying a MAIN intent filter becomes the launcher.
        ComponentName main = new ComponentName(app, OtherActivity.class);
        shadowOf(pm).addActivityIfNotPresent(main);
        shadowOf(pm).addIntentFilterForActivity(main, new IntentFilter(Intent.ACTION_MAIN));
        assertTrue(session.init(app));
        // this form does not start the session
        assertTrue(session.start(null));
        session.getVersion();
        // Bringing the app forward must start the launcher activity found above.
        CommunicatorToService.getInstance().bringToForeground();
        assertEquals(OtherActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSecondInitKeepsTheFirstSettings()
    {
        assertTrue(session.init(activity, APP_ID, SCHEME));
        // The second call still reports success, but handleUrl below shows that only the first
        // scheme is in force.
        assertTrue(session.init(activity, "app-two", "apptwo"));
        assertTrue(session.handleUrl(SCHEME + "://x").isHandled());
        assertFalse(session.handleUrl("apptwo://x").isHandled());
    }

    @Test
    public void startStopAndUninit() throws Exception
    {
        assertTrue(session.initForNative(activity, APP_ID, SCHEME));
        // no delivery thread before start: a blocked caller gives up after its timeout
        long began = System.currentTimeMillis();
        // A one-second timeout keeps the wait short.
        Response late = session.authenticateSync(activity, 1);
        assertEquals(ErrorCode.TANGO_SDK_SYNC_TIMEOUT.getValue(), code(late));
        // One second is 1000 ms; a shorter elapsed time would mean the call returned before its
        // timeout ran out.
        assertTrue(System.currentTimeMillis() - began >= 1000);

        assertTrue(session.start(null));
        assertEquals(0, code(session.authenticateSync(activity, 5)));
        // Stop followed by start must work again, so delivery can be restarted.
        session.stop();
        assertTrue(session.start(null));
        assertEquals(0, code(session.authenticateSync(activity, 5)));
        session.uninit();
        // After uninit nothing answers, so the Sync call again waits out its timeout.
        assertEquals(ErrorCode.TANGO_SDK_SYNC_TIMEOUT.getValue(), code(session.authenticateSync(activity, 1)));
    }

    @Test
    public void authenticateThenReset() throws Exception
    {
        assertTrue(session.init(activity, APP_ID, SCHEME));
        session.authenticate(activity, callback);
        // The sign-in answer echoes the app id the session was initialized with.
        assertEquals(APP_ID, data(next()).getString("AppId"));
        assertTrue(session.isAuthenticated());

        session.resetAuthentication(activity, callback);
        // The reset answer and the session state agree that the user is signed out.
        assertFalse(data(next()).getBoolean("Authenticated"));
        assertFalse(session.isAuthenticated());
        // The profile request fails with this code instead of running out its timeout.
        assertEquals(ErrorCode.TANGO_SDK_NOT_AUTHENTICATED.getValue(),
                code(session.getMyProfileSync(activity, 5)));
    }

    @Test
    public void profilesAndFriends() throws Exception
    {
        signIn();
        session.getMyProfile(activity, callback);
        // AccountId is checked only for its app id prefix.
        assertTrue(data(next()).getJSONObject("Profile").getString("AccountId").startsWith(APP_ID));
        // A new account starts with an empty friends list.
        assertEquals(0, data(session.getFriendsProfilesSync(activity, 5)).getJSONArray("Friends").length());
        session.getCachedFriends(activity, callback);
        // For the cached list, only the presence of Friends is checked.
        assertTrue(data(next()).has("Friends"));
    }

    @Test
    public void shareSharingData() throws Exception
    {
        signIn();
        // The SharingData form: the answer echoes the text and recipients under Shared.
        int rid = session.share(activity, new SharingData("Play with me", SCHEME + "://x"), BOB, callback);
        Response answer = next();
        // The returned request id ties the answer to this call.
        assertEquals(rid, answer.getRequestId());
        JSONObject shared = data(answer).getJSONObject("Shared");
        assertEquals("Play with me", shared.getString("Text"));
        assertEquals("bob", shared.getJSONArray("Recipients").getString(0));

        // no recipients list: the JSON can't be built and no request starts
        assertEquals(0, session.share(activity, new SharingData("x", null), null, callback));
        noAnswer();
    }

    @Test
    public void sendMessagesWithPlatformsAndWithContent() throws Exception
    {
        signIn();
        Map<Platform, MessagingAction> platforms = new EnumMap<Platform, MessagingAction>(Platform.class);
        platforms.put(Platform.IOS, new MessagingAction(SCHEME + "://open"));
        // Only an IOS entry is given, so Platforms holds one element.
        JSONObject sent = data(session.sendMessageToRecipientsSync(activity, 5, BOB, "hi", "open",
                "subject", platforms));
        JSONObject platform = sent.getJSONArray("Platforms").getJSONObject(0);
        // The platform is sent as its numeric value, not its name.
        assertEquals(Platform.IOS.getValue(), platform.getInt("Platform"));
        assertEquals(SCHEME + "://open", platform.getString("ActionUrl"));
        // A null platform map gives an empty Platforms array rather than an error.
        assertEquals(0, data(session.sendMessageToRecipientsSync(activity, 5, BOB, "hi", "open",
                "subject", null)).getJSONArray("Platforms").length());

        // Buffers of 3 and 5 bytes let the test check that the answer reports each length back.
        session.sendMessageToRecipients(activity, BOB, "look", "open", "subject", new byte[3],
                "http://picture", new byte[5], 2, "http://content", null, "{}", callback);
        JSONObject content = data(next());
        assertEquals(3, content.getInt("PictureBytes"));
        assertEquals(5, content.getInt("ContentBytes"));
        assertEquals("look", content.getString("Text"));
    }

    @Test
    public void inviteBragAndGift() throws Exception
    {
        signIn();
        session.sendInviteMessageToRecipients(activity, BOB, "join", "subject", callback);
        // The invite answer echoes the recipients.
        assertEquals("bob", data(next()).getJSONArray("Recipients").getString(0));
        assertEquals("beat that", data(session.sendBragMessageToRecipientsSync(activity, 5, BOB,
                "beat that", "subject")).getString("Text"));
        session.sendGiftMessageToRecipients(activity, BOB, "for you", "sword", "subject", callback);
        // The gift's item id is carried through to the answer.
        assertEquals("sword", data(next()).getString("ItemId"));
    }

    @Test
    public void setThenGetPossessions() throws Exception
    {
        signIn();
        session.setPossessions(activity, Arrays.asList(new Possession("sword", 2)), callback);
        // Waiting for the set's answer before reading back makes the read see the stored item.
        next();
        // The stored possession comes back with the same id and amount.
        JSONObject item = data(session.getAllPossessionsSync(activity, 5)).getJSONArray("Possessions")
                .getJSONObject(0);
        assertEquals("sword", item.getString("ItemId"));
        assertEquals(2, item.getInt("Value"));
    }

    @Test
    public void metricsAndLeaderboard() throws Exception
    {
        signIn();
        // Raw metrics are echoed under Stored with both name and value.
        JSONArray raw = data(session.setRawMetricsSync(activity, 5, Arrays.asList(new Metrics("score", 10))))
                .getJSONObject("Stored").getJSONArray("RawMetrics");
        assertEquals("score", raw.getJSONObject(0).getString("Name"));
        assertEquals(10, raw.getJSONObject(0).getInt("Value"));

        // The answer echoes the friend ids as EncodedAccountIds and the metric names as
        // ComputedMetrics; the value 0 is not checked.
        session.getComputedMetrics(activity, Arrays.asList("friend-1"),
                Arrays.asList(new Metrics("score", 0)), callback);
        JSONObject computed = data(next()).getJSONObject("Requested");
        assertEquals("friend-1", computed.getJSONArray("EncodedAccountIds").getString(0));
        assertEquals("score", computed.getJSONArray("ComputedMetrics").getJSONObject(0).getString("Name"));

        // Leaderboard metrics come back in the same ComputedMetrics shape.
        JSONObject board = data(session.getLeaderboardSync(activity, 5,
                Arrays.asList(new LeaderboardMetric("level")))).getJSONObject("Requested");
        assertEquals("level", board.getJSONArray("ComputedMetrics").getJSONObject(0).getString("Name"));
    }

    @Test
    public void aPurchaseIsNotValid() throws Exception
    {
        signIn();
        // This receipt and signature fail the check, so the answer carries
        // TANGO_SDK_PURCHASE_NOT_VALID instead of data.
        session.validatePurchase(activity, new PurchasedItem("gold", "{}", "signature"), callback);
        assertEquals(ErrorCode.TANGO_SDK_PURCHASE_NOT_VALID.getValue(), code(next()));
    }

    @Test
    public void accessToken() throws Exception
    {
        signIn();
        session.getAccessToken(activity, callback);
        // The token is checked only for its app id prefix.
        assertTrue(data(next()).getString("AccessToken").startsWith(APP_ID));
    }

    @Test
    public void handleUrlAndAcceptUri() throws Exception
    {
        assertTrue(session.init(activity, APP_ID, SCHEME));
        // Each query value comes back as a string, so level maps to "3"; the part after # is not a
        // parameter.
        HandleUrlResult result = session.handleUrl(SCHEME + "://invite?from=bob&level=3#top");
        assertTrue(result.isHandled());
        assertEquals("bob", result.getParameters().get("from"));
        assertEquals("3", result.getParameters().get("level"));
        // A URL with another scheme is not handled.
        assertFalse(session.handleUrl("other://invite?from=bob").isHandled());

        // The log file is added before acceptURI so that its line lands there.
        File log = logFile();
        session.acceptURI(SCHEME + "://done");
        assertTrue(read(log).contains(SCHEME + "://done"));
    }

    @Test
    public void cancelRequestDropsTheCallback() throws Exception
    {
        // initForNative holds back delivery, so the cancel comes before any answer could be
        // delivered.
        assertTrue(session.initForNative(activity, APP_ID, SCHEME));
        int rid = session.authenticate(activity, callback);
        session.cancelRequest(rid);
        assertTrue(session.start(null));
        // Once delivery starts, nothing may reach the dropped callback.
        noAnswer();
    }

    @Test
    public void installAndSdkSupportOfTheMessengerApp()
    {
        assertTrue(session.init(activity, APP_ID, SCHEME));
        // No messenger package is installed yet.
        assertFalse(session.tangoIsInstalled());
        // Installs a minimal package under the messenger's package name so the session finds it.
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = "com.example.messenger";
        messenger.applicationInfo = new ApplicationInfo();
        messenger.applicationInfo.packageName = messenger.packageName;
        shadowOf(app.getPackageManager()).installPackage(messenger);
        assertTrue(session.tangoIsInstalled());

        // installTango must report success and start an ACTION_VIEW activity.
        assertTrue(session.installTango());
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());

        // a service that answers the messenger app's SDK scheme binds
        assertTrue(session.tangoHasSdkSupport());
        // no package to bind to: no support
        CommunicatorToService.getInstance().setPackageAndScheme(null, "messengersdk1", "messengersdk2");
        assertFalse(session.tangoHasSdkSupport());
        // Restores the package, so the next check fails only because binding is refused.
        CommunicatorToService.getInstance().setPackageAndScheme("com.example.messenger", "messengersdk1", "messengersdk2");
        shadowOf(app).declareActionUnbindable("android.intent.action.RUN");
        // With the package present but binding refused, there is no support.
        assertFalse(session.tangoHasSdkSupport());
    }

    @Test
    public void versionAndEnvironment()
    {
        assertTrue(session.init(activity, APP_ID, SCHEME));
        // Only checks that neither string is empty.
        assertFalse(TextUtils.isEmpty(session.getVersion()));
        assertFalse(TextUtils.isEmpty(session.getEnvironmentName()));
    }

    @Test
    public void eventsReachTheHandlerUntilStop() throws Exception
    {
        final List<Event> events = new ArrayList<Event>();
        // The handler given to init collects events in arrival order.
        assertTrue(session.init(activity, APP_ID, SCHEME, new EventHandler()
        {
            public void handleEvent(Event event)
            {
                events.add(event);
            }
        }));
        ((SessionImpl) session).processEventNotification(new Event(7));
        // Events pass through the main looper, so it must run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, events.get(0).eventCode);

        // one still queued when stop runs is dropped too
        ((SessionImpl) session).processEventNotification(new Event(8));
        session.stop();
        ((SessionImpl) session).processEventNotification(new Event(9));
        shadowOf(Looper.getMainLooper()).idle();
        // A size of one shows that neither 8 nor 9 arrived; 9 was posted after stop.
        assertEquals(1, events.size());
    }

    @Test
    public void bringToForegroundStartsTheLastActivity() throws Exception
    {
        // The Context form with an explicit activity class and no event handler.
        assertTrue(session.init(app, Activity.class, APP_ID, SCHEME, null));
        CommunicatorToService.getInstance().bringToForeground();
        Intent fore = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity.class.getName(), fore.getComponent().getClassName());
        // An activity started from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((fore.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        Activity other = Robolectric.buildActivity(OtherActivity.class).setup().get();
        // A request made from another activity makes that activity the one brought forward.
        session.getLeaderboard(other, Arrays.asList(new LeaderboardMetric("level")), callback);
        CommunicatorToService.getInstance().bringToForeground();
        assertEquals(OtherActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    // rules

    @Test
    public void anAsyncAnswerReachesItsCallbackOnce() throws Exception
    {
        signIn();
        int rid = session.getAccessToken(activity, callback);
        assertEquals(rid, next().getRequestId());
        ((SessionImpl) session).postSessionUpdate(new Response(rid, 0, null, "{}"));
        noAnswer();
    }

    @Test
    public void aNotFinalAnswerStaysQueuedUntilTheFinalOne() throws Exception
    {
        assertTrue(session.initForNative(activity, APP_ID, SCHEME));
        SessionImpl impl = (SessionImpl) session;
        int rid = session.getAccessToken(activity, callback);
        // A PENDING answer posted before start; noAnswer after start shows it is held back.
        impl.postSessionUpdate(new Response(rid, ErrorCode.TANGO_SDK_PENDING.getValue(), "pending", null));
        assertTrue(session.start(null));
        noAnswer();
        // The final answer for the same id is the one that reaches the callback.
        impl.postSessionUpdate(new Response(rid, 0, null, "{\"Done\":true}"));
        assertTrue(data(next()).getBoolean("Done"));
    }

    @Test
    public void listsThatAreNotJsonStartNoRequest() throws Exception
    {
        signIn();
        // A null list can't become JSON, so no request id is issued.
        assertEquals(0, session.setPossessions(activity, null, callback));
        Response sync = session.setPossessionsSync(activity, 5, null);
        // The Sync form reports the same failure without blocking, with request id 0 and
        // TANGO_SDK_WRAPPER_INVALID_JSON.
        assertEquals(0, sync.getRequestId());
        assertEquals(ErrorCode.TANGO_SDK_WRAPPER_INVALID_JSON.getValue(), code(sync));

        assertEquals(0, session.setRawMetrics(activity, null, callback));
        // The same rule holds for metrics lists.
        assertEquals(ErrorCode.TANGO_SDK_WRAPPER_INVALID_JSON.getValue(),
                code(session.getComputedMetricsSync(activity, 5, BOB, null)));
        // Confirms that none of the rejected calls produced an answer later.
        noAnswer();
    }
}
