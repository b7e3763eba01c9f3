/*
 * Stands in for the native terminal library jct (libjct.so) behind
 * com.ibm.jc.terminal.NativeJCTerminal. There is no reader driver here: every terminal
 * (NAME:api) hands its calls to the stand-in card through standin.CardLink, called back over
 * JNI, like the other reader-driver stand-ins. Host and port are the stand-in card's settings,
 * the system properties standin.host and standin.port (default localhost:8050).
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    char dev[64], error[400];
    int api;
    jobject link;   /* global reference to this terminal's standin.CardLink */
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

/* obj.toString() into out. */
static void text(JNIEnv *env, jobject obj, char *out, size_t size)
{
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "toString", "()Ljava/lang/String;");
    jstring s = (jstring) (*env)->CallObjectMethod(env, obj, m);
    const char *c;
    if ((*env)->ExceptionCheck(env) || s == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static jfieldID handle_field(JNIEnv *env, jobject self)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "handle", "J");
}

/* A method of standin.CardLink; NULL with the error pending when it can't be had. */
static jmethodID method(JNIEnv *env, const char *name, const char *sig)
{
    jclass c = (*env)->FindClass(env, "standin/CardLink");
    return c == NULL ? NULL : (*env)->GetMethodID(env, c, name, sig);
}

static term_t *make(JNIEnv *env, jobject self, const char *dev, int api)
{
    term_t *t = calloc(1, sizeof(term_t));
    jmethodID init = method(env, "<init>", "()V");
    snprintf(t->dev, sizeof t->dev, "%s", dev);
    t->api = api;
    if (init != NULL)
        t->link = (*env)->NewGlobalRef(env, (*env)->NewObject(env, (*env)->FindClass(env, "standin/CardLink"), init));
    (*env)->SetLongField(env, self, handle_field(env, self), (jlong) (intptr_t) t);
    return t;
}

/* The terminal of this object; a NativeJCTerminal made without setup gets one named "Native". */
static term_t *term(JNIEnv *env, jobject self)
{
    term_t *t = (term_t *) (intptr_t) (*env)->GetLongField(env, self, handle_field(env, self));
    return t != NULL ? t : make(env, self, "Native", 0);
}

/* After a call of the card link: a pending exception becomes the terminal's error and a JCException; returns 1 then. */
static int failed(JNIEnv *env, term_t *t)
{
    jthrowable e = (*env)->ExceptionOccurred(env);
    char what[300] = "?", card[80] = "?";
    if (e == NULL)
        return 0;
    (*env)->ExceptionClear(env);
    text(env, e, what, sizeof what);
    if (t->link != NULL)
        text(env, t->link, card, sizeof card);
    snprintf(t->error, sizeof t->error, "%s (card at %s)", what, card);
    throw_jc(env, -6, t->error);
    return 1;
}

/* Connects to the card unless connected; returns 1 with a JCException thrown on failure. */
static int connect_card(JNIEnv *env, term_t *t)
{
    jmethodID m = method(env, "open", "()V");
    if (m != NULL)
        (*env)->CallVoidMethod(env, t->link, m);
    if (failed(env, t))
        return 1;
    t->error[0] = 0;
    return 0;
}

static jbyteArray atr(JNIEnv *env, jobject self, jint time, jboolean warm)
{
    term_t *t = term(env, self);
    jmethodID m;
    jbyteArray r = NULL;
    if (connect_card(env, t) != 0)
        return NULL;
    m = method(env, "powerUp", "(IZ)[B");
    if (m != NULL)
        r = (jbyteArray) (*env)->CallObjectMethod(env, t->link, m, time, warm);
    return failed(env, t) ? NULL : r;
}

static jbyteArray apdu(JNIEnv *env, jobject self, jbyteArray buf, jint off, jint len)
{
    term_t *t = term(env, self);
    jmethodID m;
    jbyteArray r = NULL;
    if (connect_card(env, t) != 0)
        return NULL;
    m = method(env, "transmit", "([BII)[B");
    if (m != NULL)
        r = (jbyteArray) (*env)->CallObjectMethod(env, t->link, m, buf, off, len);
    return failed(env, t) ? NULL : r;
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
    jmethodID m = method(env, "close", "()V");
    if (m != NULL && t->link != NULL)
        (*env)->CallVoidMethod(env, t->link, m);
    (*env)->ExceptionClear(env);
    if (t->link != NULL)
        (*env)->DeleteGlobalRef(env, t->link);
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
    char s[400], card[80] = "?";
    term_t *t = term(env, self);
    if (t->link != NULL)
        text(env, t->link, card, sizeof card);
    snprintf(s, sizeof s, "Native(%s:%d, card at %s)", t->dev, t->api, card);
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
    jmethodID m = method(env, "close", "()V");
    if (m != NULL)
        (*env)->CallVoidMethod(env, t->link, m);
    failed(env, t);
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
    jmethodID m = method(env, "state", "()I");
    jint s = m == NULL ? 8 : (*env)->CallIntMethod(env, t->link, m);
    (*env)->ExceptionClear(env);
    return s;
}

JNIEXPORT jbyteArray JNICALL Java_com_ibm_jc_terminal_NativeJCTerminal_send(JNIEnv *env, jobject self, jint sel, jbyteArray buf, jint off, jint len)
{
    return apdu(env, self, buf, off, len);
}

JNIEXPORT jbyteArray JNICALL Java_com_ibm_jc_terminal_NativeJCTerminal_sendraw(JNIEnv *env, jobject self, jbyteArray buf, jint off, jint len, jint mode)
{
    return apdu(env, self, buf, off, len);
}

/* Protocol selection goes to the card as a change of protocol; its return code 2 and up is an error. */
JNIEXPORT void JNICALL Java_com_ibm_jc_terminal_NativeJCTerminal_pps(JNIEnv *env, jobject self, jint proto, jint param)
{
    term_t *t = term(env, self);
    jmethodID m;
    jbyteArray r = NULL;
    char reply[256] = { 0 };
    jsize n;
    if (connect_card(env, t) != 0)
        return;
    m = method(env, "protocol", "(I)[B");
    if (m != NULL)
        r = (jbyteArray) (*env)->CallObjectMethod(env, t->link, m, proto & 0xFF);
    if (failed(env, t) || r == NULL)
        return;
    n = (*env)->GetArrayLength(env, r);
    (*env)->GetByteArrayRegion(env, r, 0, n < 255 ? n : 255, (jbyte *) reply);
    if (n > 0 && (unsigned char) reply[0] >= 2)
        throw_jc(env, -6, reply + 1);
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
    jbyteArray a;
    memcpy(names, t->dev, strlen(t->dev));
    if (request == 3) {
        a = (*env)->NewByteArray(env, (jsize) strlen(t->dev) + 2);
        (*env)->SetByteArrayRegion(env, a, 0, (jsize) strlen(t->dev) + 2, (const jbyte *) names);
        return a;
    }
    throw_jc(env, -6, "Unsupported 'IOCTL' request!");
    return NULL;
}
