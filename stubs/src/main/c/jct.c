/*
 * Stands in for the native terminal library jct (libjct.so) behind
 * com.ibm.jc.terminal.NativeJCTerminal. There is no reader driver here: every terminal
 * (NAME:api) hands its calls to the stand-in card over the Remote terminal's TCP protocol
 * (frame: type, subtype, 2-byte length, payload; one reply of the same type per request).
 * Host and port are the stand-in card's settings, the system properties standin.host and
 * standin.port (default localhost:8050).
 */
#include <jni.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

typedef struct {
    char dev[64], host[256], port[16], error[400];
    int api, fd;
} term_t;

static void throw_jc(JNIEnv *env, int code, const char *msg)
{
    jclass c = (*env)->FindClass(env, "com/ibm/jc/JCException");
    jmethodID m;
    jobject e;
    if (c == NULL)
        return;
    m = (*env)->GetMethodID(env, c, "<init>", "(I[BLjava/lang/String;)V");
    e = (*env)->NewObject(env, c, m, code, NULL, (*env)->NewStringUTF(env, msg));
    if (e != NULL)
        (*env)->Throw(env, (jthrowable) e);
}

static void property(JNIEnv *env, const char *key, const char *def, char *out, size_t size)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring v = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, key), (*env)->NewStringUTF(env, def));
    const char *s = (*env)->GetStringUTFChars(env, v, NULL);
    snprintf(out, size, "%s", s);
    (*env)->ReleaseStringUTFChars(env, v, s);
}

static jfieldID handle_field(JNIEnv *env, jobject self)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "handle", "J");
}

static term_t *make(JNIEnv *env, jobject self, const char *dev, int api)
{
    term_t *t = calloc(1, sizeof(term_t));
    snprintf(t->dev, sizeof t->dev, "%s", dev);
    t->api = api;
    t->fd = -1;
    property(env, "standin.host", "localhost", t->host, sizeof t->host);
    property(env, "standin.port", "8050", t->port, sizeof t->port);
    (*env)->SetLongField(env, self, handle_field(env, self), (jlong) (intptr_t) t);
    return t;
}

/* The terminal of this object; a NativeJCTerminal made without setup gets one named "Native". */
static term_t *term(JNIEnv *env, jobject self)
{
    term_t *t = (term_t *) (intptr_t) (*env)->GetLongField(env, self, handle_field(env, self));
    return t != NULL ? t : make(env, self, "Native", 0);
}

static int fail(JNIEnv *env, term_t *t, const char *what)
{
    snprintf(t->error, sizeof t->error, "%s (card at %s:%s)", what, t->host, t->port);
    if (t->fd >= 0)
        close(t->fd);
    t->fd = -1;
    throw_jc(env, -6, t->error);
    return -1;
}

static int connect_card(JNIEnv *env, term_t *t)
{
    struct addrinfo hints, *res, *r;
    int one = 1;
    if (t->fd >= 0)
        return 0;
    memset(&hints, 0, sizeof hints);
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(t->host, t->port, &hints, &res) != 0)
        return fail(env, t, "Unknown host");
    for (r = res; r != NULL && t->fd < 0; r = r->ai_next) {
        t->fd = socket(r->ai_family, r->ai_socktype, r->ai_protocol);
        if (t->fd >= 0 && connect(t->fd, r->ai_addr, r->ai_addrlen) != 0) {
            close(t->fd);
            t->fd = -1;
        }
    }
    freeaddrinfo(res);
    if (t->fd < 0)
        return fail(env, t, "Cannot connect");
    setsockopt(t->fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
    t->error[0] = 0;
    return 0;
}

static int io(int fd, unsigned char *b, int n, int out)
{
    int done = 0, k;
    while (done < n) {
        k = out ? (int) write(fd, b + done, n - done) : (int) read(fd, b + done, n - done);
        if (k <= 0)
            return -1;
        done += k;
    }
    return 0;
}

/* One request and its reply; returns the reply payload length, or -1 with a JCException thrown. */
static int exchange(JNIEnv *env, term_t *t, int type, int sub, const unsigned char *p, int n, unsigned char *reply)
{
    unsigned char h[4];
    unsigned char *f;
    int len, bad;
    if (connect_card(env, t) != 0)
        return -1;
    f = malloc(n + 4);
    f[0] = (unsigned char) type;
    f[1] = (unsigned char) sub;
    f[2] = (unsigned char) (n >> 8);
    f[3] = (unsigned char) n;
    if (n > 0)
        memcpy(f + 4, p, n);
    bad = io(t->fd, f, n + 4, 1) != 0 || io(t->fd, h, 4, 0) != 0;
    free(f);
    if (bad)
        return fail(env, t, "Connection to the card lost");
    if (h[0] != type)
        return fail(env, t, "Mismatch of message types");
    len = h[2] << 8 | h[3];
    if (io(t->fd, reply, len, 0) != 0)
        return fail(env, t, "Connection to the card lost");
    return len;
}

static jbyteArray bytes(JNIEnv *env, const unsigned char *b, int n)
{
    jbyteArray a;
    if (n <= 0)
        return NULL;
    a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) b);
    return a;
}

static unsigned char reply[65537];

static jbyteArray atr(JNIEnv *env, jobject self, jint time, jboolean warm)
{
    unsigned char p[4] = { time >> 24, time >> 16, time >> 8, time };
    return bytes(env, reply, exchange(env, term(env, self), warm ? 0x30 : 0x00, 0x21, p, 4, reply));
}

static jbyteArray apdu(JNIEnv *env, jobject self, jint sel, jbyteArray buf, jint off, jint len)
{
    unsigned char *c = malloc(len > 0 ? len : 1);
    int n;
    (*env)->GetByteArrayRegion(env, buf, off, len, (jbyte *) c);
    if ((*env)->ExceptionCheck(env)) {
        free(c);
        return NULL;
    }
    n = exchange(env, term(env, self), 0x01, sel & 0xFF, c, len, reply);
    free(c);
    return bytes(env, reply, n);
}

JNIEXPORT void JNICALL Java_com_ibm_jc_terminal_NativeJCTerminal_setup(JNIEnv *env, jobject self, jstring dev, jint api)
{
    const char *d = (*env)->GetStringUTFChars(env, dev, NULL);
    make(env, self, d, api);
    (*env)->ReleaseStringUTFChars(env, dev, d);
}

JNIEXPORT void JNICALL Java_com_ibm_jc_terminal_NativeJCTerminal_destroy(JNIEnv *env, jobject self)
{
    term_t *t = term(env, self);
    if (t->fd >= 0)
        close(t->fd);
    free(t);
    (*env)->SetLongField(env, self, handle_field(env, self), 0);
}

JNIEXPORT jobject JNICALL Java_com_ibm_jc_terminal_NativeJCTerminal_init(JNIEnv *env, jobject self, jobject context)
{
    term(env, self);
    return self;
}

JNIEXPORT jstring JNICALL Java_com_ibm_jc_terminal_NativeJCTerminal_toString(JNIEnv *env, jobject self)
{
    char s[400];
    term_t *t = term(env, self);
    snprintf(s, sizeof s, "Native(%s:%d, card at %s:%s)", t->dev, t->api, t->host, t->port);
    return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jstring JNICALL Java_com_ibm_jc_terminal_NativeJCTerminal_getErrorMessage(JNIEnv *env, jobject self)
{
    term_t *t = term(env, self);
    return t->error[0] ? (*env)->NewStringUTF(env, t->error) : NULL;
}

JNIEXPORT void JNICALL Java_com_ibm_jc_terminal_NativeJCTerminal_open(JNIEnv *env, jobject self)
{
    connect_card(env, term(env, self));
}

JNIEXPORT void JNICALL Java_com_ibm_jc_terminal_NativeJCTerminal_close(JNIEnv *env, jobject self)
{
    term_t *t = term(env, self);
    if (t->fd >= 0)
        close(t->fd);
    t->fd = -1;
}

JNIEXPORT jbyteArray JNICALL Java_com_ibm_jc_terminal_NativeJCTerminal_waitForCard__I(JNIEnv *env, jobject self, jint time)
{
    return atr(env, self, time, JNI_FALSE);
}

JNIEXPORT jbyteArray JNICALL Java_com_ibm_jc_terminal_NativeJCTerminal_waitForCard__IZ(JNIEnv *env, jobject self, jint time, jboolean reset)
{
    return atr(env, self, time, JNI_FALSE);
}

JNIEXPORT jbyteArray JNICALL Java_com_ibm_jc_terminal_NativeJCTerminal_waitForCard__IZZ(JNIEnv *env, jobject self, jint time, jboolean reset, jboolean warm)
{
    return atr(env, self, time, warm);
}

/* JCTerminal state bits: 1 not connected, 2 slot empty, 4 card present, 8 error. */
JNIEXPORT jint JNICALL Java_com_ibm_jc_terminal_NativeJCTerminal_getState(JNIEnv *env, jobject self)
{
    term_t *t = term(env, self);
    int n;
    if (t->fd < 0)
        return 1;
    n = exchange(env, t, 0x02, 0x21, NULL, 0, reply);
    if (n < 0) {
        (*env)->ExceptionClear(env);
        return 8;
    }
    return n < 4 ? 8 : reply[0] << 24 | reply[1] << 16 | reply[2] << 8 | reply[3];
}

JNIEXPORT jbyteArray JNICALL Java_com_ibm_jc_terminal_NativeJCTerminal_send(JNIEnv *env, jobject self, jint sel, jbyteArray buf, jint off, jint len)
{
    return apdu(env, self, sel, buf, off, len);
}

JNIEXPORT jbyteArray JNICALL Java_com_ibm_jc_terminal_NativeJCTerminal_sendraw(JNIEnv *env, jobject self, jbyteArray buf, jint off, jint len, jint mode)
{
    return apdu(env, self, 0, buf, off, len);
}

/* Protocol selection goes to the card as a change of protocol; its return code 2 and up is an error. */
JNIEXPORT void JNICALL Java_com_ibm_jc_terminal_NativeJCTerminal_pps(JNIEnv *env, jobject self, jint proto, jint param)
{
    unsigned char p = (unsigned char) proto;
    int n = exchange(env, term(env, self), 0x08, 0x00, &p, 1, reply);
    if (n > 0 && reply[0] >= 2) {
        reply[n] = 0;
        throw_jc(env, -6, (const char *) reply + 1);
    }
}

JNIEXPORT void JNICALL Java_com_ibm_jc_terminal_NativeJCTerminal_generateParityError(JNIEnv *env, jobject self, jint n)
{
    throw_jc(env, -6, "Parity error generation not supported by this terminal!");
}

/* Request 3 lists the readers as NUL-separated names ending in two NULs: this terminal's device. */
JNIEXPORT jbyteArray JNICALL Java_com_ibm_jc_terminal_NativeJCTerminal_ioctl(JNIEnv *env, jobject self, jint request, jbyteArray args, jint inlen, jint maxlen)
{
    unsigned char names[66] = { 0 };
    term_t *t = term(env, self);
    memcpy(names, t->dev, strlen(t->dev));
    if (request == 3)
        return bytes(env, names, (int) strlen(t->dev) + 2);
    throw_jc(env, -6, "Unsupported 'IOCTL' request!");
    return NULL;
}
