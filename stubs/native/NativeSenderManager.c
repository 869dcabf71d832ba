/*
 * Stand-in for the native session and streaming engine, the library NativeSenderManager that
 * SenderManager loads with System.loadLibrary. It only pipes: nativeConnect opens the receiver's
 * WebSocket through SenderManager.onWsConnect, every other native call goes to the receiver as one
 * text message through SenderManager.onWsSend (only while the socket is open), and each message
 * from the receiver (nativeOnWsMessage) becomes the matching SenderManager.on* call.
 *
 * A message is fields joined by TAB, the first field being its name. Inside a field '\' is written
 * "\\", TAB "\t" and newline "\n". Booleans are "1"/"0"; string arrays are further fields. The
 * receiver stand-in (stubs/java/receiver/Receiver.java) speaks the other end.
 *
 * The receiver's port is the Java system property "receiver.port", 8650 by default.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define DEFAULT_PORT 8650

/* Life of the current socket. CLOSING: closed on request (nativeDisconnect), nothing to report. */
enum { WS_NONE, WS_CONNECTING, WS_OPEN, WS_CLOSING, WS_CLOSED };

static pthread_mutex_t gLock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *gVm;
static jobject gManager;            /* global ref to the SenderManager of the last nativeInit */
static int gState = WS_NONE;
static int gAwaitingClose;          /* the current socket's close event has not come yet */
static int gStaleSockets;           /* replaced sockets whose close event is still to come */
static char *gHello;                /* the hello message built from nativeConnect's args */
static int gScreenWidth;
static int gScreenHeight;
static __thread int tInSend;        /* this thread is inside SenderManager.onWsSend */

/* ---- message building ---- */

typedef struct {
    char *data;
    size_t len;
    size_t cap;
} Buf;

static void buf_add(Buf *b, const char *s, size_t n)
{
    if (b->len + n + 1 > b->cap) {
        b->cap = (b->len + n + 1) * 2;
        b->data = realloc(b->data, b->cap);
    }
    memcpy(b->data + b->len, s, n);
    b->len += n;
    b->data[b->len] = '\0';
}

/* Appends one field, escaped, with a TAB before it unless it is the name. */
static void buf_field(Buf *b, const char *s)
{
    if (b->len > 0)
        buf_add(b, "\t", 1);
    for (; *s; s++) {
        if (*s == '\\')
            buf_add(b, "\\\\", 2);
        else if (*s == '\t')
            buf_add(b, "\\t", 2);
        else if (*s == '\n')
            buf_add(b, "\\n", 2);
        else
            buf_add(b, s, 1);
    }
}

static void buf_int(Buf *b, int value)
{
    char text[16];
    snprintf(text, sizeof(text), "%d", value);
    buf_field(b, text);
}

/* A null string is sent as an empty field. */
static void buf_jstring(JNIEnv *env, Buf *b, jstring s)
{
    const char *chars = s != NULL ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    buf_field(b, chars != NULL ? chars : "");
    if (chars != NULL)
        (*env)->ReleaseStringUTFChars(env, s, chars);
}

/* ---- calls into Java ---- */

/* Calls an int-returning SenderManager method. */
static void call_java(JNIEnv *env, jobject thiz, const char *name, const char *sig, ...)
{
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), name, sig);
    if (method == NULL)
        return;
    va_list ap;
    va_start(ap, sig);
    (*env)->CallIntMethodV(env, thiz, method, ap);
    va_end(ap);
}

/* Calls from a SenderManager other than the current one (an earlier SenderService) are ignored. */
static int is_current_locked(JNIEnv *env, jobject thiz)
{
    return gManager != NULL && (*env)->IsSameObject(env, thiz, gManager);
}

static int is_current(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&gLock);
    int current = is_current_locked(env, thiz);
    pthread_mutex_unlock(&gLock);
    return current;
}

/* Sends the message through onWsSend if the socket is open, and frees it. Returns 0. */
static jint send_message(JNIEnv *env, jobject thiz, Buf *b)
{
    pthread_mutex_lock(&gLock);
    int open = gState == WS_OPEN && is_current_locked(env, thiz);
    pthread_mutex_unlock(&gLock);
    if (open) {
        tInSend = 1;
        jstring text = (*env)->NewStringUTF(env, b->data);
        call_java(env, thiz, "onWsSend", "(Ljava/lang/String;)I", text);
        tInSend = 0;
    }
    free(b->data);
    return 0;
}

/* Sends a message made of its name and count ints. */
static jint send_ints(JNIEnv *env, jobject thiz, const char *name, int count, ...)
{
    Buf b = { 0 };
    buf_field(&b, name);
    va_list ap;
    va_start(ap, count);
    for (int i = 0; i < count; i++)
        buf_int(&b, va_arg(ap, int));
    va_end(ap);
    return send_message(env, thiz, &b);
}

static jint send_string(JNIEnv *env, jobject thiz, const char *name, jstring s)
{
    Buf b = { 0 };
    buf_field(&b, name);
    buf_jstring(env, &b, s);
    return send_message(env, thiz, &b);
}

static int receiver_port(JNIEnv *env)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (*env)->CallStaticObjectMethod(env, system, getProperty,
            (*env)->NewStringUTF(env, "receiver.port"));
    if ((*env)->ExceptionCheck(env) || value == NULL)
        return DEFAULT_PORT;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    int port = atoi(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return port;
}

/* ---- session ---- */

#define NATIVE(name) JNIEXPORT jint JNICALL Java_com_pelvara_sender_SenderManager_##name

NATIVE(nativeInit)(JNIEnv *env, jobject thiz)
{
    jobject ref = (*env)->NewGlobalRef(env, thiz);
    pthread_mutex_lock(&gLock);
    (*env)->GetJavaVM(env, &gVm);
    jobject old = gManager;
    gManager = ref;
    gState = WS_NONE;
    gAwaitingClose = 0;
    gStaleSockets = 0;
    gScreenWidth = 0;
    gScreenHeight = 0;
    pthread_mutex_unlock(&gLock);
    if (old != NULL)
        (*env)->DeleteGlobalRef(env, old);
    return 0;
}

NATIVE(nativeDeinit)(JNIEnv *env, jobject thiz)
{
    jobject old = NULL;
    pthread_mutex_lock(&gLock);
    if (is_current_locked(env, thiz)) {
        old = gManager;
        gManager = NULL;
        gState = WS_NONE;
    }
    pthread_mutex_unlock(&gLock);
    if (old != NULL)
        (*env)->DeleteGlobalRef(env, old);
    return 0;
}

NATIVE(nativeConnect)(JNIEnv *env, jobject thiz, jstring addr, jstring userName, jstring deviceId)
{
    if (!is_current(env, thiz))
        return 0;
    Buf hello = { 0 };
    buf_field(&hello, "hello");
    buf_jstring(env, &hello, userName);
    buf_jstring(env, &hello, deviceId);
    char url[300];
    const char *host = (*env)->GetStringUTFChars(env, addr, NULL);
    snprintf(url, sizeof(url), "ws://%s:%d/", host, receiver_port(env));
    (*env)->ReleaseStringUTFChars(env, addr, host);

    pthread_mutex_lock(&gLock);
    free(gHello);
    gHello = hello.data;
    if (gAwaitingClose)
        gStaleSockets++;
    gAwaitingClose = 1;
    gState = WS_CONNECTING;
    pthread_mutex_unlock(&gLock);

    call_java(env, thiz, "onWsConnect", "(Ljava/lang/String;)I", (*env)->NewStringUTF(env, url));
    return 0;
}

NATIVE(nativeOnWsOpen)(JNIEnv *env, jobject thiz)
{
    Buf b = { 0 };
    int closing;
    pthread_mutex_lock(&gLock);
    if (!is_current_locked(env, thiz)) {
        pthread_mutex_unlock(&gLock);
        return 0;
    }
    /* A close requested while connecting did nothing (the socket was not open yet): redo it. */
    closing = gState == WS_CLOSING;
    if (!closing) {
        gState = WS_OPEN;
        buf_add(&b, gHello, strlen(gHello));
    }
    pthread_mutex_unlock(&gLock);
    if (closing)
        call_java(env, thiz, "onWsClose", "()I");
    else
        send_message(env, thiz, &b);
    return 0;
}

/* The socket closed (closeEvent) or failed: reports it once, unless the close was requested. */
static jint socket_ended(JNIEnv *env, jobject thiz, int closeEvent)
{
    int report = 0;
    pthread_mutex_lock(&gLock);
    if (is_current_locked(env, thiz)) {
        if (tInSend) {
            /* From onWsErrorFromJava: the failed send was reported there already. */
            if (gState != WS_NONE)
                gState = WS_CLOSED;
        } else if (gStaleSockets > 0) {
            /* An event of a socket that a later nativeConnect replaced. */
            if (closeEvent)
                gStaleSockets--;
        } else {
            /* An open session lost, or a connect that failed (the connect-failed page). */
            report = gState == WS_OPEN || gState == WS_CONNECTING;
            if (gState != WS_NONE)
                gState = WS_CLOSED;
            if (closeEvent)
                gAwaitingClose = 0;
        }
    }
    pthread_mutex_unlock(&gLock);
    if (report)
        call_java(env, thiz, "onWsError", "()I");
    return 0;
}

NATIVE(nativeOnWsClose)(JNIEnv *env, jobject thiz)
{
    return socket_ended(env, thiz, 1);
}

NATIVE(nativeOnWsError)(JNIEnv *env, jobject thiz)
{
    return socket_ended(env, thiz, 0);
}

NATIVE(nativeDisconnect)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&gLock);
    int close = is_current_locked(env, thiz) && (gState == WS_CONNECTING || gState == WS_OPEN);
    if (close)
        gState = WS_CLOSING;
    pthread_mutex_unlock(&gLock);
    if (close)
        call_java(env, thiz, "onWsClose", "()I");
    return 0;
}

/* ---- receiver -> sender ---- */

/*
 * Argument kinds: I int, Z boolean, S string, N the number of the remaining fields, A the remaining
 * fields as a String[].
 */
static const struct {
    const char *name;
    const char *method;
    const char *sig;
    const char *args;
} kCallbacks[] = {
    { "password", "onPasswordRequire", "(I)I", "I" },
    { "auth", "onAuthResult", "(I)I", "I" },
    { "connect", "onConnectResult", "(Z)I", "Z" },
    { "config", "onConfigSyncResult", "(Ljava/lang/String;)I", "S" },
    { "open", "onStreamingOpenSuccess", "(IZI[Ljava/lang/String;)I", "IZNA" },
    { "openFailure", "onStreamingOpenFailure", "(I)I", "I" },
    { "closed", "onStreamingClosed", "(I)I", "I" },
    { "streamStart", "onStreamingStartResult", "(IZ)I", "IZ" },
    { "streamStop", "onStreamingStopResult", "(IZ)I", "IZ" },
    { "streamState", "onStreamingStateNotify", "(III)I", "III" },
    { "remoteStart", "onRemoteStreamingStartResult", "(ILjava/lang/String;Z)I", "ISZ" },
    { "remoteStop", "onRemoteStreamingStopResult", "(IZ)I", "IZ" },
    { "filesProgress", "onReceiveFilesProgress", "(I)I", "I" },
    { "filesDone", "onReceiveFilesDone", "()I", "" },
    { "remoteCommand", "onReceiveRemoteControlCommand", "(I)I", "I" },
    { "controlSetup", "onRemoteControlSetupResult", "(IIZZZZZZZZZII)I", "IIZZZZZZZZZII" },
    { "moderation", "onModerationRequestControl", "(I)I", "I" },
};

static void unescape(char *s)
{
    char *out = s;
    for (; *s; s++) {
        if (*s == '\\' && s[1] != '\0') {
            s++;
            *out++ = *s == 't' ? '\t' : *s == 'n' ? '\n' : *s;
        } else {
            *out++ = *s;
        }
    }
    *out = '\0';
}

#define CALLBACK_COUNT (sizeof(kCallbacks) / sizeof(kCallbacks[0]))

/* Converts fields[1..count) by the callback's argument kinds and calls it. */
static void dispatch(JNIEnv *env, jobject thiz, size_t c, char **fields, int count)
{
    jvalue args[16];
    int f = 1;
    for (int k = 0; kCallbacks[c].args[k]; k++) {
        const char *field = f < count ? fields[f] : "";
        int rest = f < count ? count - f : 0;
        switch (kCallbacks[c].args[k]) {
        case 'I':
            args[k].i = atoi(field);
            f++;
            break;
        case 'Z':
            args[k].z = strcmp(field, "1") == 0;
            f++;
            break;
        case 'S':
            args[k].l = (*env)->NewStringUTF(env, field);
            f++;
            break;
        case 'N':
            args[k].i = rest;
            break;
        case 'A':
            args[k].l = (*env)->NewObjectArray(env, rest,
                    (*env)->FindClass(env, "java/lang/String"), NULL);
            for (int i = 0; f < count; i++, f++) {
                jstring item = (*env)->NewStringUTF(env, fields[f]);
                (*env)->SetObjectArrayElement(env, args[k].l, i, item);
                (*env)->DeleteLocalRef(env, item);
            }
            break;
        }
    }
    if (strcmp(kCallbacks[c].name, "controlSetup") == 0) {
        /* Its last two ints are the receiver's screen height and width. */
        pthread_mutex_lock(&gLock);
        gScreenHeight = args[11].i;
        gScreenWidth = args[12].i;
        pthread_mutex_unlock(&gLock);
    }
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz),
            kCallbacks[c].method, kCallbacks[c].sig);
    if (method != NULL)
        (*env)->CallIntMethodA(env, thiz, method, args);
}

NATIVE(nativeOnWsMessage)(JNIEnv *env, jobject thiz, jstring message)
{
    if (!is_current(env, thiz))
        return 0;
    const char *chars = (*env)->GetStringUTFChars(env, message, NULL);
    Buf copy = { 0 };
    buf_add(&copy, chars, strlen(chars));
    (*env)->ReleaseStringUTFChars(env, message, chars);
    char *text = copy.data;

    int count = 1;
    for (char *p = text; *p; p++)
        count += *p == '\t';
    char **fields = malloc(count * sizeof(char *));
    fields[0] = text;
    for (int n = 1, i = 0; text[i]; i++) {
        if (text[i] == '\t') {
            text[i] = '\0';
            fields[n++] = text + i + 1;
        }
    }
    for (int i = 0; i < count; i++)
        unescape(fields[i]);

    size_t c = 0;
    while (c < CALLBACK_COUNT && strcmp(kCallbacks[c].name, fields[0]) != 0)
        c++;
    if (c < CALLBACK_COUNT)
        dispatch(env, thiz, c, fields, count);
    else
        fprintf(stderr, "NativeSenderManager: unknown message \"%s\" ignored\n", fields[0]);
    free(fields);
    free(text);
    return 0;
}

/* ---- sender -> receiver: one message each ---- */

NATIVE(nativeSetLoginCode)(JNIEnv *env, jobject thiz, jstring code)
{
    return send_string(env, thiz, "login", code);
}

NATIVE(nativeSyncConfig)(JNIEnv *env, jobject thiz)
{
    return send_ints(env, thiz, "syncConfig", 0);
}

NATIVE(nativeStartStream)(JNIEnv *env, jobject thiz, jint type, jobject audioRecord)
{
    return send_ints(env, thiz, "startStream", 2, type, audioRecord != NULL);
}

NATIVE(nativeStopStream)(JNIEnv *env, jobject thiz)
{
    return send_ints(env, thiz, "stopStream", 0);
}

NATIVE(nativeSendFilePaths)(JNIEnv *env, jobject thiz, jobjectArray paths)
{
    Buf b = { 0 };
    buf_field(&b, "filePaths");
    int count = paths != NULL ? (*env)->GetArrayLength(env, paths) : 0;
    for (int i = 0; i < count; i++) {
        jstring path = (*env)->GetObjectArrayElement(env, paths, i);
        buf_jstring(env, &b, path);
        (*env)->DeleteLocalRef(env, path);
    }
    return send_message(env, thiz, &b);
}

NATIVE(nativeSendInstallFilePath)(JNIEnv *env, jobject thiz, jstring path)
{
    return send_string(env, thiz, "installFile", path);
}

NATIVE(nativeControlStream)(JNIEnv *env, jobject thiz, jint control, jint index)
{
    return send_ints(env, thiz, "controlStream", 2, control, index);
}

NATIVE(nativeStartRemoteView)(JNIEnv *env, jobject thiz)
{
    return send_ints(env, thiz, "startRemoteView", 0);
}

NATIVE(nativeStopRemoteView)(JNIEnv *env, jobject thiz)
{
    return send_ints(env, thiz, "stopRemoteView", 0);
}

NATIVE(nativeStartRemoteControl)(JNIEnv *env, jobject thiz)
{
    return send_ints(env, thiz, "startRemoteControl", 0);
}

NATIVE(nativeStopRemoteControl)(JNIEnv *env, jobject thiz)
{
    return send_ints(env, thiz, "stopRemoteControl", 0);
}

NATIVE(nativeSendControlSimulatorMouseEvent)(JNIEnv *env, jobject thiz,
        jint a, jint b, jint c, jint d)
{
    return send_ints(env, thiz, "mouse", 4, a, b, c, d);
}

NATIVE(nativeSendControlSimulatorTouchEvent)(JNIEnv *env, jobject thiz,
        jint a, jint b, jint c, jint d)
{
    return send_ints(env, thiz, "touch", 4, a, b, c, d);
}

NATIVE(nativeSendControlSimulatorKeyboardEvent)(JNIEnv *env, jobject thiz, jint a, jint b)
{
    return send_ints(env, thiz, "key", 2, a, b);
}

NATIVE(nativeSenderControlSimulatorRemoteTextEvent)(JNIEnv *env, jobject thiz, jstring text)
{
    return send_string(env, thiz, "text", text);
}

NATIVE(nativeSenderControlSimulatorRemoteCommandEvent)(JNIEnv *env, jobject thiz, jint command)
{
    return send_ints(env, thiz, "command", 1, command);
}

NATIVE(nativeUpdateSenderInfo)(JNIEnv *env, jobject thiz, jint type, jstring value)
{
    Buf b = { 0 };
    buf_field(&b, "senderInfo");
    buf_int(&b, type);
    buf_jstring(env, &b, value);
    return send_message(env, thiz, &b);
}

/* ---- surfaces ---- */

/* The receiver's screen {width, height} from the last controlSetup, {0, 0} before one. */
JNIEXPORT jintArray JNICALL Java_com_pelvara_sender_SenderManager_nativeSetRemoteViewSurface(
        JNIEnv *env, jobject thiz, jobject surface)
{
    jint size[2];
    pthread_mutex_lock(&gLock);
    size[0] = gScreenWidth;
    size[1] = gScreenHeight;
    pthread_mutex_unlock(&gLock);
    jintArray result = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, result, 0, 2, size);
    return result;
}

/* No video engine here: the webrtc stand-in accepts a null observer. */
JNIEXPORT jobject JNICALL Java_com_pelvara_sender_SenderManager_nativeGetJavaVideoCapturerObserver(
        JNIEnv *env, jobject thiz)
{
    return NULL;
}
