/*
 * Stand-in for libnorveria, the native game engine that NorveRia (a NativeActivity) loads and
 * that is not part of this repository. It implements only the eight native methods NorveRia
 * declares and hands what each one receives to com.norveria.stubs.EngineStandIn, where a run
 * reads it back. It does not draw, connect or call back on its own.
 */
#include <jni.h>

/* The recorder's static method of the same name; NULL (with the Java exception pending) if absent. */
static jmethodID recorder(JNIEnv *env, const char *name, const char *signature, jclass *target) {
    *target = (*env)->FindClass(env, "com/norveria/stubs/EngineStandIn");
    return *target == NULL ? NULL : (*env)->GetStaticMethodID(env, *target, name, signature);
}

JNIEXPORT void JNICALL Java_com_norveria_NorveRia_commitText(JNIEnv *env, jclass cls, jstring text) {
    jclass target;
    jmethodID method = recorder(env, "commitText", "(Ljava/lang/String;)V", &target);
    if (method != NULL) (*env)->CallStaticVoidMethod(env, target, method, text);
}

JNIEXPORT void JNICALL Java_com_norveria_NorveRia_nativeInlineViewport(JNIEnv *env, jclass cls,
        jint left, jint top, jint right, jint bottom, jboolean keyboard) {
    jclass target;
    jmethodID method = recorder(env, "nativeInlineViewport", "(IIIIZ)V", &target);
    if (method != NULL) (*env)->CallStaticVoidMethod(env, target, method, left, top, right, bottom, keyboard);
}

JNIEXPORT void JNICALL Java_com_norveria_NorveRia_updateInlineText(JNIEnv *env, jclass cls,
        jstring text, jint start, jint end, jlong session, jboolean terminal) {
    jclass target;
    jmethodID method = recorder(env, "updateInlineText", "(Ljava/lang/String;IIJZ)V", &target);
    if (method != NULL) (*env)->CallStaticVoidMethod(env, target, method, text, start, end, session, terminal);
}

JNIEXPORT void JNICALL Java_com_norveria_NorveRia_nativeCaptureRevoked(JNIEnv *env, jclass cls) {
    jclass target;
    jmethodID method = recorder(env, "nativeCaptureRevoked", "()V", &target);
    if (method != NULL) (*env)->CallStaticVoidMethod(env, target, method);
}

JNIEXPORT void JNICALL Java_com_norveria_NorveRia_nativeAccountList(JNIEnv *env, jclass cls,
        jstring snapshot) {
    jclass target;
    jmethodID method = recorder(env, "nativeAccountList", "(Ljava/lang/String;)V", &target);
    if (method != NULL) (*env)->CallStaticVoidMethod(env, target, method, snapshot);
}

JNIEXPORT void JNICALL Java_com_norveria_NorveRia_nativeAccountSelected(JNIEnv *env, jclass cls,
        jstring account, jstring password) {
    jclass target;
    jmethodID method = recorder(env, "nativeAccountSelected",
            "(Ljava/lang/String;Ljava/lang/String;)V", &target);
    if (method != NULL) (*env)->CallStaticVoidMethod(env, target, method, account, password);
}

JNIEXPORT void JNICALL Java_com_norveria_NorveRia_nativeAccountError(JNIEnv *env, jclass cls,
        jstring code) {
    jclass target;
    jmethodID method = recorder(env, "nativeAccountError", "(Ljava/lang/String;)V", &target);
    if (method != NULL) (*env)->CallStaticVoidMethod(env, target, method, code);
}

JNIEXPORT jboolean JNICALL Java_com_norveria_NorveRia_nativeVerifyAndroidUpdate(JNIEnv *env,
        jclass cls, jbyteArray metadata, jbyteArray signature) {
    jclass target;
    jmethodID method = recorder(env, "nativeVerifyAndroidUpdate", "([B[B)Z", &target);
    return method == NULL ? JNI_FALSE
            : (*env)->CallStaticBooleanMethod(env, target, method, metadata, signature);
}
