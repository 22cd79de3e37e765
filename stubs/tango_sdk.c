/*
 * Stand-in for the SDK's native core (libtango_sdk) and the messenger service behind it.
 * The real core can't be had; this small JNI library holds every native method that the Java
 * code declares, so that the SDK's Java side runs as it would on a device. It keeps the state of
 * one signed-in player in memory and answers each request at once, before the request method
 * returns, with a com.cydefen.sdk.Response built from the request's own inputs. A purchase is
 * never valid here: a billing check's stand-in answers unpaid.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <zlib.h>

/* values of com.cydefen.sdk.ErrorCode */
#define TANGO_SDK_SUCCESS 0
#define TANGO_SDK_NOT_AUTHENTICATED 2
#define TANGO_SDK_PURCHASE_NOT_VALID 3

/* values of com.prisatro.util.Log and LogModule */
#define SEVERITY_INFO 4
#define MODULE_IPC_COMM 104
#define MODULE_SDK_SESSION 158
#define MODULE_TELEPHONY 193

#define MAX_WRITERS 16

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_initialized = 0;
static int g_authenticated = 0;
static int g_signins = 0;
static jint g_next_rid = 0;
static char *g_app_id = NULL;
static char *g_scheme = NULL;
static char *g_possessions = NULL;
static char *g_writers[MAX_WRITERS];

/* ---- growing text buffer for the answers' JSON ---- */

typedef struct { char *s; size_t len, cap; } Buf;

static void add_n(Buf *b, const char *t, size_t n)
{
	if (b->len + n + 1 > b->cap) {
		b->cap = (b->len + n + 1) * 2;
		b->s = realloc(b->s, b->cap);
	}
	memcpy(b->s + b->len, t, n);
	b->len += n;
	b->s[b->len] = 0;
}

static void add(Buf *b, const char *t)
{
	add_n(b, t, strlen(t));
}

static void add_int(Buf *b, long v)
{
	char num[32];
	snprintf(num, sizeof num, "%ld", v);
	add(b, num);
}

static void add_quoted_n(Buf *b, const char *t, size_t n)
{
	size_t i;
	if (t == NULL) {
		add(b, "null");
		return;
	}
	add(b, "\"");
	for (i = 0; i < n; i++) {
		unsigned char c = (unsigned char)t[i];
		char esc[8];
		if (c == '"' || c == '\\') {
			esc[0] = '\\';
			esc[1] = c;
			add_n(b, esc, 2);
		} else if (c < 0x20) {
			snprintf(esc, sizeof esc, "\\u%04x", c);
			add(b, esc);
		} else {
			add_n(b, (const char *)&c, 1);
		}
	}
	add(b, "\"");
}

static void add_quoted(Buf *b, const char *t)
{
	add_quoted_n(b, t, t == NULL ? 0 : strlen(t));
}

/* a Java string as a JSON string, or its text as it is when raw (the caller's own JSON) */
static void add_jstring(JNIEnv *env, Buf *b, jstring s, int raw)
{
	const char *t;
	if (s == NULL) {
		add(b, "null");
		return;
	}
	t = (*env)->GetStringUTFChars(env, s, NULL);
	if (raw)
		add(b, t);
	else
		add_quoted(b, t);
	(*env)->ReleaseStringUTFChars(env, s, t);
}

static void add_jstrings(JNIEnv *env, Buf *b, jobjectArray a)
{
	jsize i, n = a == NULL ? 0 : (*env)->GetArrayLength(env, a);
	add(b, "[");
	for (i = 0; i < n; i++) {
		jstring s = (*env)->GetObjectArrayElement(env, a, i);
		if (i > 0)
			add(b, ",");
		add_jstring(env, b, s, 0);
		(*env)->DeleteLocalRef(env, s);
	}
	add(b, "]");
}

static char *jdup(JNIEnv *env, jstring s)
{
	const char *t;
	char *copy;
	if (s == NULL)
		return strdup("");
	t = (*env)->GetStringUTFChars(env, s, NULL);
	copy = strdup(t);
	(*env)->ReleaseStringUTFChars(env, s, t);
	return copy;
}

/* ---- logger: one line "severity module msg" to stderr and to every writer ---- */

static void write_line(int severity, int module, const char *msg)
{
	int i;
	pthread_mutex_lock(&g_lock);
	fprintf(stderr, "%d %d %s\n", severity, module, msg);
	for (i = 0; i < MAX_WRITERS; i++) {
		FILE *f = g_writers[i] == NULL ? NULL : fopen(g_writers[i], "a");
		if (f != NULL) {
			fprintf(f, "%d %d %s\n", severity, module, msg);
			fclose(f);
		}
	}
	pthread_mutex_unlock(&g_lock);
}

static void log_jstring(JNIEnv *env, int module, const char *what, jstring s)
{
	Buf b = { 0 };
	add(&b, what);
	add_jstring(env, &b, s, 0);
	write_line(SEVERITY_INFO, module, b.s);
	free(b.s);
}

/* ---- answers ---- */

/* the signed-in player's account: the app id and the number of its sign-ins */
static void add_account(Buf *b)
{
	add(b, g_app_id == NULL ? "" : g_app_id);
	add(b, ".");
	add_int(b, g_signins);
}

/* takes the next request id and hands its Response to session.postSessionUpdate */
static jint answer(JNIEnv *env, jobject session, int code, const char *text, Buf *data)
{
	jint rid = __atomic_add_fetch(&g_next_rid, 1, __ATOMIC_SEQ_CST);
	jclass cls = (*env)->FindClass(env, "com/cydefen/sdk/Response");
	jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(IILjava/lang/String;Ljava/lang/String;)V");
	jstring jtext = text == NULL ? NULL : (*env)->NewStringUTF(env, text);
	jstring jdata = data == NULL || data->s == NULL ? NULL : (*env)->NewStringUTF(env, data->s);
	jobject response = (*env)->NewObject(env, cls, ctor, rid, code, jtext, jdata);
	jmethodID post = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, session),
			"postSessionUpdate", "(Lcom/cydefen/sdk/Response;)V");
	(*env)->CallVoidMethod(env, session, post, response);
	if (data != NULL)
		free(data->s);
	return rid;
}

/* a request that needs a signed-in player */
static jint request(JNIEnv *env, jobject session, Buf *data)
{
	if (!g_authenticated) {
		free(data->s);
		return answer(env, session, TANGO_SDK_NOT_AUTHENTICATED, "not authenticated", NULL);
	}
	return answer(env, session, TANGO_SDK_SUCCESS, NULL, data);
}

/* the request's JSON as it was handed, under key */
static jint echo(JNIEnv *env, jobject session, const char *key, jstring json)
{
	Buf b = { 0 };
	add(&b, "{\"");
	add(&b, key);
	add(&b, "\":");
	add_jstring(env, &b, json, 1);
	add(&b, "}");
	return request(env, session, &b);
}

static jint message(JNIEnv *env, jobject session, jobjectArray recipients, jstring text,
		jstring itemId, jstring subject)
{
	Buf b = { 0 };
	add(&b, "{\"Recipients\":");
	add_jstrings(env, &b, recipients);
	add(&b, ",\"Text\":");
	add_jstring(env, &b, text, 0);
	if (itemId != NULL) {
		add(&b, ",\"ItemId\":");
		add_jstring(env, &b, itemId, 0);
	}
	add(&b, ",\"Subject\":");
	add_jstring(env, &b, subject, 0);
	add(&b, "}");
	return request(env, session, &b);
}

static jobject communicator(JNIEnv *env)
{
	jclass cls = (*env)->FindClass(env, "com/prisatro/ipc/CommunicatorToService");
	jmethodID get = (*env)->GetStaticMethodID(env, cls, "getInstance",
			"()Lcom/prisatro/ipc/CommunicatorToService;");
	return (*env)->CallStaticObjectMethod(env, cls, get);
}

static jint call_communicator(JNIEnv *env, const char *name, const char *sig)
{
	jobject c = communicator(env);
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, c), name, sig);
	return sig[2] == 'Z' ? (*env)->CallBooleanMethod(env, c, m) : (*env)->CallIntMethod(env, c, m);
}

/* ---- com.cydefen.sdk.SessionImpl ---- */

JNIEXPORT jboolean JNICALL Java_com_cydefen_sdk_SessionImpl_nativeInit(JNIEnv *env, jobject thiz,
		jstring app_id, jstring scheme, jstring params)
{
	jobject c;
	jstring pkg, v1, v2;
	free(g_app_id);
	free(g_scheme);
	g_app_id = jdup(env, app_id);
	g_scheme = jdup(env, scheme);
	g_initialized = g_app_id[0] != 0;
	if (!g_initialized)
		return JNI_FALSE;

	c = communicator(env);
	pkg = (*env)->NewStringUTF(env, "com.example.messenger");
	v1 = (*env)->NewStringUTF(env, "messengersdk1");
	v2 = (*env)->NewStringUTF(env, "messengersdk2");
	(*env)->CallVoidMethod(env, c, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, c),
			"setPackageAndScheme", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V"),
			pkg, v1, v2);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_cydefen_sdk_SessionImpl_nativeIsInitialized(JNIEnv *env, jobject thiz)
{
	return g_initialized;
}

JNIEXPORT void JNICALL Java_com_cydefen_sdk_SessionImpl_nativeUninit(JNIEnv *env, jobject thiz)
{
	g_initialized = 0;
}

JNIEXPORT jboolean JNICALL Java_com_cydefen_sdk_SessionImpl_nativeCreateSession(JNIEnv *env, jobject thiz)
{
	return g_initialized;
}

JNIEXPORT void JNICALL Java_com_cydefen_sdk_SessionImpl_nativeDestroySession(JNIEnv *env, jobject thiz)
{
	write_line(SEVERITY_INFO, MODULE_SDK_SESSION, "session destroyed");
}

JNIEXPORT void JNICALL Java_com_cydefen_sdk_SessionImpl_nativeAcceptURI(JNIEnv *env, jobject thiz, jstring uri)
{
	log_jstring(env, MODULE_SDK_SESSION, "accepted URI ", uri);
}

JNIEXPORT jboolean JNICALL Java_com_cydefen_sdk_SessionImpl_nativeInstallTango(JNIEnv *env, jobject thiz)
{
	return call_communicator(env, "installTango", "()Z");
}

JNIEXPORT jboolean JNICALL Java_com_cydefen_sdk_SessionImpl_nativeTangoIsInstalled(JNIEnv *env, jobject thiz)
{
	return call_communicator(env, "tangoIsInstalled", "()Z");
}

JNIEXPORT jboolean JNICALL Java_com_cydefen_sdk_SessionImpl_nativeTangoHasSdkSupport(JNIEnv *env, jobject thiz)
{
	return call_communicator(env, "tangoIpcProtocolVersion", "()I") > 0;
}

JNIEXPORT jstring JNICALL Java_com_cydefen_sdk_SessionImpl_nativeGetVersion(JNIEnv *env, jobject thiz)
{
	return (*env)->NewStringUTF(env, "1.0-standin");
}

JNIEXPORT jstring JNICALL Java_com_cydefen_sdk_SessionImpl_nativeGetEnvironmentName(JNIEnv *env, jobject thiz)
{
	return (*env)->NewStringUTF(env, "standin");
}

JNIEXPORT jint JNICALL Java_com_cydefen_sdk_SessionImpl_nativeAuthenticate(JNIEnv *env, jobject thiz)
{
	Buf b = { 0 };
	g_authenticated = 1;
	g_signins++;
	add(&b, "{\"AppId\":");
	add_quoted(&b, g_app_id);
	add(&b, ",\"Authenticated\":true}");
	return answer(env, thiz, TANGO_SDK_SUCCESS, NULL, &b);
}

JNIEXPORT jint JNICALL Java_com_cydefen_sdk_SessionImpl_nativeResetAuthentication(JNIEnv *env, jobject thiz)
{
	Buf b = { 0 };
	g_authenticated = 0;
	add(&b, "{\"Authenticated\":false}");
	return answer(env, thiz, TANGO_SDK_SUCCESS, NULL, &b);
}

JNIEXPORT jboolean JNICALL Java_com_cydefen_sdk_SessionImpl_nativeIsAuthenticated(JNIEnv *env, jobject thiz)
{
	return g_authenticated;
}

JNIEXPORT jint JNICALL Java_com_cydefen_sdk_SessionImpl_nativeGetMyProfile(JNIEnv *env, jobject thiz)
{
	Buf b = { 0 };
	add(&b, "{\"Profile\":{\"AccountId\":\"");
	add_account(&b);
	add(&b, "\"}}");
	return request(env, thiz, &b);
}

/* the stand-in's player has no friends yet */
JNIEXPORT jint JNICALL Java_com_cydefen_sdk_SessionImpl_nativeGetFriendsProfiles(JNIEnv *env, jobject thiz)
{
	Buf b = { 0 };
	add(&b, "{\"Friends\":[]}");
	return request(env, thiz, &b);
}

JNIEXPORT jint JNICALL Java_com_cydefen_sdk_SessionImpl_nativeGetCachedFriends(JNIEnv *env, jobject thiz)
{
	return Java_com_cydefen_sdk_SessionImpl_nativeGetFriendsProfiles(env, thiz);
}

JNIEXPORT jint JNICALL Java_com_cydefen_sdk_SessionImpl_nativeShare(JNIEnv *env, jobject thiz, jstring json)
{
	return echo(env, thiz, "Shared", json);
}

JNIEXPORT jint JNICALL Java_com_cydefen_sdk_SessionImpl_nativeSendMessages(JNIEnv *env, jobject thiz,
		jobjectArray recipients, jstring text, jstring appLinkText, jstring subject,
		jintArray platforms, jobjectArray actions)
{
	Buf b = { 0 };
	jsize i, n = (*env)->GetArrayLength(env, platforms);
	jint *values = (*env)->GetIntArrayElements(env, platforms, NULL);
	add(&b, "{\"Recipients\":");
	add_jstrings(env, &b, recipients);
	add(&b, ",\"Text\":");
	add_jstring(env, &b, text, 0);
	add(&b, ",\"AppLinkText\":");
	add_jstring(env, &b, appLinkText, 0);
	add(&b, ",\"Subject\":");
	add_jstring(env, &b, subject, 0);
	add(&b, ",\"Platforms\":[");
	for (i = 0; i < n; i++) {
		jobject action = (*env)->GetObjectArrayElement(env, actions, i);
		jstring url = action == NULL ? NULL : (*env)->GetObjectField(env, action,
				(*env)->GetFieldID(env, (*env)->GetObjectClass(env, action), "actionUrl", "Ljava/lang/String;"));
		add(&b, i > 0 ? ",{\"Platform\":" : "{\"Platform\":");
		add_int(&b, values[i]);
		add(&b, ",\"ActionUrl\":");
		add_jstring(env, &b, url, 0);
		add(&b, "}");
	}
	add(&b, "]}");
	(*env)->ReleaseIntArrayElements(env, platforms, values, JNI_ABORT);
	return request(env, thiz, &b);
}

JNIEXPORT jint JNICALL Java_com_cydefen_sdk_SessionImpl_nativeSendMessagesWithContent(JNIEnv *env,
		jobject thiz, jobjectArray recipients, jstring msg, jstring appLinkText, jstring subject,
		jbyteArray picture, jobject picturesMap, jstring pictureUrl, jbyteArray content,
		jint contentType, jstring contentUrl, jobject contentConverter, jstring jsonData)
{
	Buf b = { 0 };
	add(&b, "{\"Recipients\":");
	add_jstrings(env, &b, recipients);
	add(&b, ",\"Text\":");
	add_jstring(env, &b, msg, 0);
	add(&b, ",\"AppLinkText\":");
	add_jstring(env, &b, appLinkText, 0);
	add(&b, ",\"Subject\":");
	add_jstring(env, &b, subject, 0);
	add(&b, ",\"PictureBytes\":");
	add_int(&b, picture == NULL ? 0 : (*env)->GetArrayLength(env, picture));
	add(&b, ",\"PictureUrl\":");
	add_jstring(env, &b, pictureUrl, 0);
	add(&b, ",\"ContentBytes\":");
	add_int(&b, content == NULL ? 0 : (*env)->GetArrayLength(env, content));
	add(&b, ",\"ContentType\":");
	add_int(&b, contentType);
	add(&b, ",\"ContentUrl\":");
	add_jstring(env, &b, contentUrl, 0);
	add(&b, ",\"JsonData\":");
	add_jstring(env, &b, jsonData, 0);
	add(&b, "}");
	return request(env, thiz, &b);
}

JNIEXPORT jint JNICALL Java_com_cydefen_sdk_SessionImpl_nativeSendInviteMessage(JNIEnv *env, jobject thiz,
		jobjectArray recipients, jstring text, jstring subject)
{
	return message(env, thiz, recipients, text, NULL, subject);
}

JNIEXPORT jint JNICALL Java_com_cydefen_sdk_SessionImpl_nativeSendBragMessage(JNIEnv *env, jobject thiz,
		jobjectArray recipients, jstring text, jstring subject)
{
	return message(env, thiz, recipients, text, NULL, subject);
}

JNIEXPORT jint JNICALL Java_com_cydefen_sdk_SessionImpl_nativeSendGiftMessage(JNIEnv *env, jobject thiz,
		jobjectArray recipients, jstring text, jstring itemId, jstring subject)
{
	return message(env, thiz, recipients, text, itemId, subject);
}

/* {"Handled":<the url has the app's scheme>,"Parameters":{<its query values>}} as UTF-8 */
JNIEXPORT jbyteArray JNICALL Java_com_cydefen_sdk_SessionImpl_nativeHandleUrl(JNIEnv *env, jobject thiz, jstring url)
{
	Buf b = { 0 };
	char *u = jdup(env, url);
	char *colon = strchr(u, ':');
	char *query = strchr(u, '?');
	char *end = strchr(u, '#');
	jbyteArray bytes;
	int first = 1;

	add(&b, "{\"Handled\":");
	add(&b, colon != NULL && g_scheme != NULL && g_scheme[0] != 0
			&& (size_t)(colon - u) == strlen(g_scheme)
			&& strncasecmp(u, g_scheme, colon - u) == 0 ? "true" : "false");
	add(&b, ",\"Parameters\":{");
	if (end != NULL)
		*end = 0;
	if (query != NULL && end != NULL && query > end)
		query = NULL;
	while (query != NULL && *query != 0) {
		char *pair = query + 1;
		char *next = strchr(pair, '&');
		char *eq;
		if (next == NULL)
			next = pair + strlen(pair);
		eq = memchr(pair, '=', next - pair);
		if (next > pair) {
			add(&b, first ? "" : ",");
			add_quoted_n(&b, pair, (eq != NULL ? eq : next) - pair);
			add(&b, ":");
			add_quoted_n(&b, eq != NULL ? eq + 1 : next, eq != NULL ? next - eq - 1 : 0);
			first = 0;
		}
		query = *next != 0 ? next : NULL;
	}
	add(&b, "}}");
	free(u);

	bytes = (*env)->NewByteArray(env, b.len);
	(*env)->SetByteArrayRegion(env, bytes, 0, b.len, (const jbyte *)b.s);
	free(b.s);
	return bytes;
}

JNIEXPORT jint JNICALL Java_com_cydefen_sdk_SessionImpl_nativeSetPossessions(JNIEnv *env, jobject thiz, jstring json)
{
	if (g_authenticated) {
		pthread_mutex_lock(&g_lock);
		free(g_possessions);
		g_possessions = jdup(env, json);
		pthread_mutex_unlock(&g_lock);
	}
	return echo(env, thiz, "Stored", json);
}

JNIEXPORT jint JNICALL Java_com_cydefen_sdk_SessionImpl_nativeGetAllPossessions(JNIEnv *env, jobject thiz)
{
	Buf b = { 0 };
	pthread_mutex_lock(&g_lock);
	add(&b, g_possessions != NULL ? g_possessions : "{\"Possessions\":[]}");
	pthread_mutex_unlock(&g_lock);
	return request(env, thiz, &b);
}

JNIEXPORT jint JNICALL Java_com_cydefen_sdk_SessionImpl_nativeSetRawMetrics(JNIEnv *env, jobject thiz, jstring json)
{
	return echo(env, thiz, "Stored", json);
}

JNIEXPORT jint JNICALL Java_com_cydefen_sdk_SessionImpl_nativeGetComputedMetrics(JNIEnv *env, jobject thiz, jstring json)
{
	return echo(env, thiz, "Requested", json);
}

JNIEXPORT jint JNICALL Java_com_cydefen_sdk_SessionImpl_nativeGetLeaderboard(JNIEnv *env, jobject thiz, jstring json)
{
	return echo(env, thiz, "Requested", json);
}

JNIEXPORT jint JNICALL Java_com_cydefen_sdk_SessionImpl_nativeValidatePurchase(JNIEnv *env, jobject thiz,
		jstring itemId, jstring receipt, jstring signature)
{
	Buf b = { 0 };
	if (!g_authenticated)
		return answer(env, thiz, TANGO_SDK_NOT_AUTHENTICATED, "not authenticated", NULL);
	add(&b, "{\"ItemId\":");
	add_jstring(env, &b, itemId, 0);
	add(&b, ",\"Valid\":false}");
	return answer(env, thiz, TANGO_SDK_PURCHASE_NOT_VALID, "purchase not valid", &b);
}

JNIEXPORT jint JNICALL Java_com_cydefen_sdk_SessionImpl_nativeGetAccessToken(JNIEnv *env, jobject thiz)
{
	Buf b = { 0 };
	add(&b, "{\"AccessToken\":\"");
	add_account(&b);
	add(&b, ".token\"}");
	return request(env, thiz, &b);
}

/* ---- com.prisatro.ipc.CommunicatorToService ---- */

JNIEXPORT void JNICALL Java_com_prisatro_ipc_CommunicatorToService_acceptURI(JNIEnv *env, jobject thiz, jstring data)
{
	log_jstring(env, MODULE_IPC_COMM, "accepted URI ", data);
}

JNIEXPORT void JNICALL Java_com_prisatro_ipc_CommunicatorToService_appStateChanged(JNIEnv *env, jobject thiz, jint state)
{
	char line[64];
	snprintf(line, sizeof line, "app state %d", state);
	write_line(SEVERITY_INFO, MODULE_IPC_COMM, line);
}

/* ---- com.prisatro.telephony.Telephony ---- */

JNIEXPORT void JNICALL Java_com_prisatro_telephony_Telephony_onStateChangedNative(JNIEnv *env, jobject thiz, jint state)
{
	char line[64];
	snprintf(line, sizeof line, "call state %d", state);
	write_line(SEVERITY_INFO, MODULE_TELEPHONY, line);
}

JNIEXPORT void JNICALL Java_com_prisatro_telephony_Telephony_onSmsSentNative(JNIEnv *env, jobject thiz,
		jint serial, jboolean success, jint errorCode, jstring phoneNumber)
{
	char line[96];
	snprintf(line, sizeof line, "sms %d %s, code %d, to ", serial, success ? "sent" : "failed", errorCode);
	log_jstring(env, MODULE_TELEPHONY, line, phoneNumber);
}

/* ---- com.prisatro.util.Log ---- */

JNIEXPORT void JNICALL Java_com_prisatro_util_Log_log(JNIEnv *env, jclass cls, jint severity, jint module, jstring msg)
{
	char *text = jdup(env, msg);
	write_line(severity, module, text);
	free(text);
}

JNIEXPORT jboolean JNICALL Java_com_prisatro_util_Log_addWriter(JNIEnv *env, jclass cls, jstring writer)
{
	int i, done = 0;
	char *path = jdup(env, writer);
	FILE *f = fopen(path, "a");
	if (f == NULL) {
		free(path);
		return JNI_FALSE;
	}
	fclose(f);
	pthread_mutex_lock(&g_lock);
	for (i = 0; i < MAX_WRITERS && !done; i++)
		done = g_writers[i] != NULL && strcmp(g_writers[i], path) == 0;
	for (i = 0; i < MAX_WRITERS && !done; i++) {
		if (g_writers[i] == NULL) {
			g_writers[i] = path;
			path = NULL;
			done = 1;
		}
	}
	pthread_mutex_unlock(&g_lock);
	free(path);
	return done;
}

JNIEXPORT jboolean JNICALL Java_com_prisatro_util_Log_removeWriter(JNIEnv *env, jclass cls, jstring writer)
{
	int i, done = 0;
	char *path = jdup(env, writer);
	pthread_mutex_lock(&g_lock);
	for (i = 0; i < MAX_WRITERS; i++) {
		if (g_writers[i] != NULL && strcmp(g_writers[i], path) == 0) {
			free(g_writers[i]);
			g_writers[i] = NULL;
			done = 1;
		}
	}
	pthread_mutex_unlock(&g_lock);
	free(path);
	return done;
}

JNIEXPORT jboolean JNICALL Java_com_prisatro_util_Log_gzCompressFile(JNIEnv *env, jclass cls,
		jstring src, jstring dst, jint level)
{
	char *in_path = jdup(env, src), *out_path = jdup(env, dst);
	char mode[8], chunk[65536];
	FILE *in = fopen(in_path, "rb");
	gzFile out = NULL;
	size_t n;
	int ok = 0;

	snprintf(mode, sizeof mode, "wb%d", level < 0 ? 0 : level > 9 ? 9 : level);
	if (in != NULL)
		out = gzopen(out_path, mode);
	if (out != NULL) {
		ok = 1;
		while (ok && (n = fread(chunk, 1, sizeof chunk, in)) > 0)
			ok = gzwrite(out, chunk, n) == (int)n;
		ok = gzclose(out) == Z_OK && ok && !ferror(in);
	}
	if (in != NULL)
		fclose(in);
	free(in_path);
	free(out_path);
	return ok;
}
