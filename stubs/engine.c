/*
 * Stand-in for the native game engine (libnative-activity.so), which this project does not have.
 * It holds no game: each JNI entry point that the Java side calls reports itself as one line on
 * Java's System.out, "engine: name(arguments)", so a run shows what the engine got. The loop keeps
 * answering true until signal_shutdown; read_file_in_pak reads the app's assets through the
 * AssetManager handed to setassetmanager.
 */
#include <jni.h>
#include <stdio.h>
#include <stdarg.h>

static jobject asset_manager = NULL;
static int shutdown_signalled = 0;

static void report(JNIEnv *env, const char *format, ...)
{
    char line[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);

    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID out_id = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, out_id);
    jclass stream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, out, println, text);
}

/* The string's characters; release with release_text. */
static const char *text_of(JNIEnv *env, jstring s)
{
    return s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
}

static void release_text(JNIEnv *env, jstring s, const char *chars)
{
    if (s != NULL) (*env)->ReleaseStringUTFChars(env, s, chars);
}

static const char *bool_text(jboolean b) { return b ? "true" : "false"; }

static void report_string(JNIEnv *env, const char *name, jstring s)
{
    const char *chars = text_of(env, s);
    report(env, "engine: %s(%s)", name, chars ? chars : "null");
    release_text(env, s, chars);
}

static void report_bool(JNIEnv *env, const char *name, jboolean b)
{
    report(env, "engine: %s(%s)", name, bool_text(b));
}

/* JNexusInterface */

JNIEXPORT void JNICALL Java_com_allatia_JNexusInterface_androidsetpath(JNIEnv *env, jclass c, jstring path)
{ report_string(env, "androidsetpath", path); }

JNIEXPORT void JNICALL Java_com_allatia_JNexusInterface_androidsetscreentype(JNIEnv *env, jclass c, jint type)
{ report(env, "engine: androidsetscreentype(%d)", type); }

JNIEXPORT jint JNICALL Java_com_allatia_JNexusInterface_androidkeyinput(JNIEnv *env, jclass c, jint key, jint state)
{
    report(env, "engine: androidkeyinput(%d, %d)", key, state);
    return 1;
}

JNIEXPORT void JNICALL Java_com_allatia_JNexusInterface_androidcharinput(JNIEnv *env, jclass c, jint character, jint key)
{ report(env, "engine: androidcharinput(%d, %d)", character, key); }

JNIEXPORT void JNICALL Java_com_allatia_JNexusInterface_androidmouseinput(JNIEnv *env, jclass c, jfloat x, jfloat y, jint action, jint pointer)
{ report(env, "engine: androidmouseinput(%.1f, %.1f, %d, %d)", x, y, action, pointer); }

JNIEXPORT void JNICALL Java_com_allatia_JNexusInterface_androidinit(JNIEnv *env, jclass c, jobject activity, jint width, jint height)
{ report(env, "engine: androidinit(%d, %d)", width, height); }

JNIEXPORT jboolean JNICALL Java_com_allatia_JNexusInterface_androidnativeloop(JNIEnv *env, jclass c, jobject activity)
{
    report(env, "engine: androidnativeloop() = %s", bool_text(!shutdown_signalled));
    return shutdown_signalled ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_allatia_JNexusInterface_androidsurfacechanged(JNIEnv *env, jclass c, jint width, jint height)
{ report(env, "engine: androidsurfacechanged(%d, %d)", width, height); }

JNIEXPORT void JNICALL Java_com_allatia_JNexusInterface_setobbpath(JNIEnv *env, jclass c, jboolean main, jstring path)
{
    const char *chars = text_of(env, path);
    report(env, "engine: setobbpath(%s, %s)", bool_text(main), chars ? chars : "null");
    release_text(env, path, chars);
}

JNIEXPORT void JNICALL Java_com_allatia_JNexusInterface_userpresent(JNIEnv *env, jclass c, jboolean present)
{ report_bool(env, "userpresent", present); }

JNIEXPORT void JNICALL Java_com_allatia_JNexusInterface_setpaused(JNIEnv *env, jclass c, jboolean paused)
{ report_bool(env, "setpaused", paused); }

JNIEXPORT void JNICALL Java_com_allatia_JNexusInterface_setstopped(JNIEnv *env, jclass c, jboolean stopped)
{ report_bool(env, "setstopped", stopped); }

JNIEXPORT void JNICALL Java_com_allatia_JNexusInterface_setassetmanager(JNIEnv *env, jclass c, jobject am)
{
    if (asset_manager != NULL) (*env)->DeleteGlobalRef(env, asset_manager);
    asset_manager = am == NULL ? NULL : (*env)->NewGlobalRef(env, am);
    report(env, "engine: setassetmanager()");
}

/* The engine ends with the activity; a new one starts without the shutdown. */
JNIEXPORT void JNICALL Java_com_allatia_JNexusInterface_ondestroy(JNIEnv *env, jclass c)
{
    shutdown_signalled = 0;
    report(env, "engine: ondestroy()");
}

/* NativeFunctions */

JNIEXPORT void JNICALL Java_com_allatia_NativeFunctions_signal_1shutdown(JNIEnv *env, jclass c)
{
    shutdown_signalled = 1;
    report(env, "engine: signal_shutdown()");
}

JNIEXPORT jbyteArray JNICALL Java_com_allatia_NativeFunctions_read_1file_1in_1pak(JNIEnv *env, jclass c, jstring name)
{
    report_string(env, "read_file_in_pak", name);
    if (asset_manager == NULL || name == NULL) return NULL;

    jclass am_class = (*env)->GetObjectClass(env, asset_manager);
    jmethodID open = (*env)->GetMethodID(env, am_class, "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    jobject stream = (*env)->CallObjectMethod(env, asset_manager, open, name);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jclass stream_class = (*env)->GetObjectClass(env, stream);
    jmethodID read_all = (*env)->GetMethodID(env, stream_class, "readAllBytes", "()[B");
    jobject bytes = (*env)->CallObjectMethod(env, stream, read_all);
    jmethodID close = (*env)->GetMethodID(env, stream_class, "close", "()V");
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        bytes = NULL;
    }
    (*env)->CallVoidMethod(env, stream, close);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    return (jbyteArray) bytes;
}

JNIEXPORT void JNICALL Java_com_allatia_NativeFunctions_update_1keystate_1i(JNIEnv *env, jclass c, jint key, jint value)
{ report(env, "engine: update_keystate_i(%d, %d)", key, value); }

JNIEXPORT void JNICALL Java_com_allatia_NativeFunctions_update_1keystate_1f(JNIEnv *env, jclass c, jint key, jfloat value)
{ report(env, "engine: update_keystate_f(%d, %.3f)", key, value); }

JNIEXPORT void JNICALL Java_com_allatia_NativeFunctions_iap_1setinitialized(JNIEnv *env, jclass c)
{ report(env, "engine: iap_setinitialized()"); }

JNIEXPORT void JNICALL Java_com_allatia_NativeFunctions_iap_1usercancel(JNIEnv *env, jclass c, jstring entry)
{ report_string(env, "iap_usercancel", entry); }

JNIEXPORT void JNICALL Java_com_allatia_NativeFunctions_iap_1updateitemstatus(JNIEnv *env, jclass c, jstring entry, jboolean owned, jbyteArray payload)
{
    char text[256] = "";
    if (payload != NULL) {
        jsize n = (*env)->GetArrayLength(env, payload);
        if (n > (jsize) sizeof text - 1) n = sizeof text - 1;
        (*env)->GetByteArrayRegion(env, payload, 0, n, (jbyte *) text);
        text[n] = 0;
    }
    const char *chars = text_of(env, entry);
    report(env, "engine: iap_updateitemstatus(%s, %s, %s)", chars ? chars : "null", bool_text(owned), text);
    release_text(env, entry, chars);
}

JNIEXPORT void JNICALL Java_com_allatia_NativeFunctions_iap_1purchaseitem(JNIEnv *env, jclass c, jstring entry, jboolean consumable)
{
    const char *chars = text_of(env, entry);
    report(env, "engine: iap_purchaseitem(%s, %s)", chars ? chars : "null", bool_text(consumable));
    release_text(env, entry, chars);
}
