/*
 * Stand-in for the native library dwg_viewer, which this project does not have. Both functions
 * that NativeBridge declares hand the request to the Java class com.daldevia.dwgviewer
 * .DwgViewerEngine (stubs/java), found through NativeBridge's own class loader.
 */
#include <errno.h>
#include <jni.h>
#include <unistd.h>

static jclass engine(JNIEnv *env) {
    return (*env)->FindClass(env, "com/daldevia/dwgviewer/DwgViewerEngine");
}

JNIEXPORT jstring JNICALL Java_com_daldevia_cgsapp_NativeBridge_call(
        JNIEnv *env, jclass bridge, jstring request) {
    jclass type = engine(env);
    if (type == NULL) return NULL;
    jmethodID method = (*env)->GetStaticMethodID(env, type, "call", "(Ljava/lang/String;)Ljava/lang/String;");
    if (method == NULL) return NULL;
    return (jstring) (*env)->CallStaticObjectMethod(env, type, method, request);
}

/* Writes the whole answer to the descriptor and returns the engine's short acknowledgement. */
JNIEXPORT jstring JNICALL Java_com_daldevia_cgsapp_NativeBridge_callToFileDescriptor(
        JNIEnv *env, jclass bridge, jstring request, jint descriptor) {
    jclass type = engine(env);
    if (type == NULL) return NULL;
    jmethodID method = (*env)->GetStaticMethodID(env, type, "callToFileDescriptor",
            "(Ljava/lang/String;)[Ljava/lang/Object;");
    if (method == NULL) return NULL;
    jobjectArray parts = (jobjectArray) (*env)->CallStaticObjectMethod(env, type, method, request);
    if (parts == NULL || (*env)->ExceptionCheck(env)) return NULL;
    jbyteArray payload = (jbyteArray) (*env)->GetObjectArrayElement(env, parts, 1);
    if (payload != NULL) {
        jsize length = (*env)->GetArrayLength(env, payload);
        jbyte *bytes = (*env)->GetByteArrayElements(env, payload, NULL);
        jsize written = 0;
        while (written < length) {
            ssize_t count = write(descriptor, bytes + written, (size_t) (length - written));
            if (count < 0 && errno == EINTR) continue;
            if (count <= 0) break;
            written += (jsize) count;
        }
        (*env)->ReleaseByteArrayElements(env, payload, bytes, JNI_ABORT);
        if (written < length) {
            return (*env)->NewStringUTF(env, "{\"ok\":false,\"error\":\"图纸显示响应写入失败。\"}");
        }
    }
    return (jstring) (*env)->GetObjectArrayElement(env, parts, 0);
}
