/*
 * Stand-in for the app's native core (not part of this project). The real core keeps the Java
 * proxies it is handed and drives the screens; this one implements every native method the Java
 * files declare: JNIInit keeps a global reference to the proxy, each call prints one line
 * "Class.method(args)" through Java's System.out, and JNIisAllowLoadingURL allows every URL.
 */
#include <jni.h>
#include <stdio.h>

#define PROXIES 5
static jobject proxies[PROXIES];

static void print(JNIEnv *env, const char *line) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jclass stream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, out, println, text);
    (*env)->DeleteLocalRef(env, text);
}

static void call(JNIEnv *env, const char *cls, const char *method, const char *args) {
    char line[4096];
    snprintf(line, sizeof line, "%s.%s(%s)", cls, method, args);
    print(env, line);
}

static void callString(JNIEnv *env, const char *cls, const char *method, jstring a, jstring b, int two) {
    char args[3800];
    const char *sa = a ? (*env)->GetStringUTFChars(env, a, NULL) : NULL;
    const char *sb = b ? (*env)->GetStringUTFChars(env, b, NULL) : NULL;
    if (two) snprintf(args, sizeof args, "%s, %s", sa ? sa : "null", sb ? sb : "null");
    else snprintf(args, sizeof args, "%s", sa ? sa : "null");
    if (sa) (*env)->ReleaseStringUTFChars(env, a, sa);
    if (sb) (*env)->ReleaseStringUTFChars(env, b, sb);
    call(env, cls, method, args);
}

static void callInt(JNIEnv *env, const char *cls, const char *method, jint value) {
    char args[16];
    snprintf(args, sizeof args, "%d", (int) value);
    call(env, cls, method, args);
}

static void keep(JNIEnv *env, int slot, jobject proxy, const char *cls) {
    if (proxies[slot]) (*env)->DeleteGlobalRef(env, proxies[slot]);
    proxies[slot] = (*env)->NewGlobalRef(env, proxy);
    call(env, cls, "JNIInit", "");
}

JNIEXPORT void JNICALL Java_com_talrevex_financialgeek_AppNotifProxy_JNIInit(JNIEnv *env, jobject self) {
    keep(env, 0, self, "AppNotifProxy");
}

JNIEXPORT void JNICALL Java_com_talrevex_common_AudioPlayerProxy_JNIInit(JNIEnv *env, jobject self) {
    keep(env, 1, self, "AudioPlayerProxy");
}

JNIEXPORT void JNICALL Java_com_talrevex_common_AudioPlayerProxy_JNIonMediaPrepared(JNIEnv *env, jobject self, jint length) {
    callInt(env, "AudioPlayerProxy", "JNIonMediaPrepared", length);
}

JNIEXPORT void JNICALL Java_com_talrevex_common_AudioPlayerProxy_JNIonMediaSeekto(JNIEnv *env, jobject self, jint pos) {
    callInt(env, "AudioPlayerProxy", "JNIonMediaSeekto", pos);
}

JNIEXPORT void JNICALL Java_com_talrevex_common_AudioRecorderProxy_JNIInit(JNIEnv *env, jobject self) {
    keep(env, 2, self, "AudioRecorderProxy");
}

JNIEXPORT void JNICALL Java_com_talrevex_common_AudioRecorderProxy_JNIonMediaPrepared(JNIEnv *env, jobject self, jint length) {
    callInt(env, "AudioRecorderProxy", "JNIonMediaPrepared", length);
}

JNIEXPORT void JNICALL Java_com_talrevex_common_AudioRecorderProxy_JNIonMediaSeekto(JNIEnv *env, jobject self, jint pos) {
    callInt(env, "AudioRecorderProxy", "JNIonMediaSeekto", pos);
}

JNIEXPORT void JNICALL Java_com_talrevex_common_VideoPlayDialogProxy_JNIInit(JNIEnv *env, jobject self) {
    keep(env, 3, self, "VideoPlayDialogProxy");
}

JNIEXPORT void JNICALL Java_com_talrevex_common_VideoPlayDialogProxy_JNIonClosed(JNIEnv *env, jobject self) {
    call(env, "VideoPlayDialogProxy", "JNIonClosed", "");
}

JNIEXPORT void JNICALL Java_com_talrevex_common_VideoPlayDialogProxy_JNIonError(JNIEnv *env, jobject self, jstring path) {
    callString(env, "VideoPlayDialogProxy", "JNIonError", path, NULL, 0);
}

JNIEXPORT void JNICALL Java_com_talrevex_common_WebViewDialogProxy_JNIInit(JNIEnv *env, jobject self) {
    keep(env, 4, self, "WebViewDialogProxy");
}

JNIEXPORT jboolean JNICALL Java_com_talrevex_common_WebViewDialogProxy_JNIisAllowLoadingURL(JNIEnv *env, jobject self, jstring url) {
    callString(env, "WebViewDialogProxy", "JNIisAllowLoadingURL", url, NULL, 0);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_talrevex_common_WebViewDialogProxy_JNIFinishLoadingURL(JNIEnv *env, jobject self, jstring url, jstring title) {
    callString(env, "WebViewDialogProxy", "JNIFinishLoadingURL", url, title, 1);
}

JNIEXPORT void JNICALL Java_com_talrevex_common_WebViewDialogProxy_JNIButtonClick(JNIEnv *env, jobject self, jstring button) {
    callString(env, "WebViewDialogProxy", "JNIButtonClick", button, NULL, 0);
}
