/*
 * Declares the calls an app makes on the SDK: setup and lifecycle, sign-in, profiles, sharing and
 * messaging, possessions, metrics, purchases, tokens and URL handling. Most requests come in
 * pairs: the async form returns a request id and later hands the Response to a Callback on the
 * main thread, while the Sync form blocks and returns the Response, or TANGO_SDK_SYNC_TIMEOUT when
 * nothing comes in time. A session must be initialized before it makes requests. Initializing from
 * an Activity also starts answer delivery, while initForNative and init(Context) need start before
 * any answer arrives.
 */
package com.cydefen.sdk;

import android.app.Activity;
import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * The SDK's app-facing API; an app gets its one session from SessionFactory. Async request
 * methods return the request id (0 when no request was started) and answer on the callback; Sync
 * forms block for up to timeout seconds.
 */
public interface Session
{
    /**
     * Starts delivery at once; a second call still returns true but keeps the first app id and
     * scheme.
     */
    public boolean init(Activity activity, String app_id, String scheme);

    /**
     * Also routes event notifications to eventHandler through the main looper until stop.
     */
    public boolean init(Activity activity, String app_id, String scheme, EventHandler eventHandler);

    /**
     * Bringing the app forward starts launchActivity with FLAG_ACTIVITY_NEW_TASK, until a request
     * made from another activity takes its place.
     */
    public boolean init(Context context, Class launchActivity, String app_id, String scheme,
            EventHandler eventHandler);

    /**
     * Reads the app id, scheme and optional main activity from the application's manifest
     * meta-data. It returns false when the app id or scheme is missing or the named activity can't
     * be found. When no activity is named, it uses the one with a MAIN intent filter.
     */
    public boolean init(Context context);

    /**
     * Initializes without starting delivery, so a Sync call made before start runs out its
     * timeout.
     */
    public boolean initForNative(Activity activity, String app_id, String scheme);

    public boolean initForNative(Context context, Class launchActivity, String app_id,
            String scheme);

    public boolean isInitialized();

    /**
     * eventHandler may be null; start works again after stop and returns true.
     */
    public boolean start(EventHandler eventHandler);

    /**
     * Drops events still queued when it runs and those posted afterwards.
     */
    public void stop();

    /**
     * After uninit, Sync calls run out their timeout.
     */
    public void uninit();

    /**
     * The URI is written to the SDK log, where an added log file picks it up.
     */
    public void acceptURI(String uri);

    /**
     * On success the answer data holds AppId, and isAuthenticated turns true.
     */
    public int authenticate(Activity activity, Callback callback);

    public Response authenticateSync(Activity activity, int timeout);

    public int share(Activity activity, String sharing_data_json, Callback callback);

    /**
     * Builds the JSON with SharingData.toJSONStringWithRecipients; when that yields null, for
     * example for a null list, it returns 0 and no answer follows.
     */
    public int share(Activity activity, SharingData sharing_data, List<String> list,
            Callback callback);

    /**
     * The answer data has Authenticated set to false, and requests that need sign-in then fail
     * with TANGO_SDK_NOT_AUTHENTICATED.
     */
    public int resetAuthentication(Activity activity, Callback callback);

    public Response resetAuthenticationSync(Activity activity, int timeout);

    public boolean isAuthenticated();

    public int getMyProfile(Activity activity, Callback callback);

    public Response getMyProfileSync(Activity activity, int timeout);

    public int getFriendsProfiles(Activity activity, Callback callback);

    public Response getFriendsProfilesSync(Activity activity, int timeout);

    public int getCachedFriends(Activity activity, Callback callback);

    public Response getCachedFriendsSync(Activity activity, int timeout);

    /**
     * platforms may be null, which gives an empty Platforms array; each entry becomes one element
     * with the platform's numeric value and its ActionUrl.
     */
    public int sendMessageToRecipients(Activity activity, List<String> recipients, String text,
            String appLinkText, String subject, Map<Platform, MessagingAction> platforms,
            Callback callback);

    public Response sendMessageToRecipientsSync(Activity activity, int timeout,
            List<String> recipients, String text, String appLinkText, String subject, Map<Platform,
            MessagingAction> platforms);

    public int sendMessageToRecipients(Activity activity, List<String> recipients, String text,
            String appLinkText, String subject, byte[] picture, String pictureUrl, byte[] content,
            int content_type, String contentUrl, ContentConverter contentConverter, String jsonData,
            Callback callback);

    public Response sendMessageToRecipientsSync(Activity activity, int timeout,
            List<String> recipients, String text, String appLinkText, String subject,
            byte[] picture, String pictureUrl, byte[] content, int content_type, String contentUrl,
            ContentConverter contentConverter, String jsonData);

    public int sendMessageToRecipients(Activity activity, List<String> recipients, String msg,
            String appLinkText, String subject, byte[] picture, Map<String, String> picturesMap,
            String pictureUrl, byte[] content, int content_type, String contentUrl,
            ContentConverter contentConverter, String jsonData, Callback callback);

    public Response sendMessageToRecipientsSync(Activity activity, int timeout,
            List<String> recipients, String msg, String appLinkText, String subject, byte[] picture,
            Map<String, String> picturesMap, String pictureUrl, byte[] content, int content_type,
            String contentUrl, ContentConverter contentConverter, String jsonData);

    public int sendInviteMessageToRecipients(Activity activity, List<String> recipients,
            String text, String subject, Callback callback);

    public Response sendInviteMessageToRecipientsSync(Activity activity, int timeout,
            List<String> recipients, String text, String subject);

    public int sendBragMessageToRecipients(Activity activity, List<String> recipients, String text,
            String subject, Callback callback);

    public Response sendBragMessageToRecipientsSync(Activity activity, int timeout,
            List<String> recipients, String text, String subject);

    public int sendGiftMessageToRecipients(Activity activity, List<String> recipients, String text,
            String itemId, String subject, Callback callback);

    public Response sendGiftMessageToRecipientsSync(Activity activity, int timeout,
            List<String> recipients, String text, String itemId, String subject);

    /**
     * Handled only when url has the scheme given to the first init; query values come back as
     * parameters.
     */
    public HandleUrlResult handleUrl(String url);

    /**
     * Removes the callback of a request, so its answer never reaches it, even if delivery starts
     * later.
     */
    public void cancelRequest(int requestId);

    /**
     * Starts an ACTION_VIEW activity and reports success.
     */
    public boolean installTango();

    /**
     * True once the messenger app's package is installed.
     */
    public boolean tangoIsInstalled();

    /**
     * True only when a service for the messenger app's SDK scheme can be bound.
     */
    public boolean tangoHasSdkSupport();

    public String getVersion();

    public String getEnvironmentName();

    public int getAllPossessions(Activity activity, Callback callback);

    public Response getAllPossessionsSync(Activity activity, int timeout);

    /**
     * A null list returns 0 and starts no request; the Sync form returns request id 0 with
     * TANGO_SDK_WRAPPER_INVALID_JSON.
     */
    public int setPossessions(Activity activity, List<Possession> possessions, Callback callback);

    public Response setPossessionsSync(Activity activity, int timeout,
            List<Possession> possessions);

    /**
     * A null metrics list gets the same TANGO_SDK_WRAPPER_INVALID_JSON answer as setPossessions.
     */
    public int getComputedMetrics(Activity activity, List<String> txfriendIds,
            List<Metrics> metrics, Callback callback);

    public int getLeaderboard(Activity activity, List<LeaderboardMetric> leaderboardMetrics,
            Callback callback);

    public Response getLeaderboardSync(Activity activity, int timeout,
            List<LeaderboardMetric> leaderboardMetrics);

    public Response getComputedMetricsSync(Activity activity, int timeout, List<String> txfriendIds,
            List<Metrics> metrics);

    /**
     * A null list returns 0 and starts no request.
     */
    public int setRawMetrics(Activity activity, List<Metrics> metrics, Callback callback);

    public Response setRawMetricsSync(Activity activity, int timeout, List<Metrics> metrics);

    public int validatePurchase(Activity activity, PurchasedItem purchasedItem, Callback callback);

    public Response validatePurchaseSync(Activity activity, int timeout,
            PurchasedItem purchasedItem);

    public int getAccessToken(Activity activity, Callback callback);

    public Response getAccessTokenSync(Activity activity, int timeout);
}
