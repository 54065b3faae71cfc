/*
 * Stand-in for the app's native core (libvox_client_lib), which is not part of this project.
 * It implements only Ipc.ipc(url, message), the one native method the Java side calls, and
 * writes what the page sent to android.util.Log under the tag "VoxIpc", as "<url> <message>".
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_telvalin_client_Ipc_ipc(JNIEnv *env, jobject self, jstring url, jstring message)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID concat = (*env)->GetMethodID(env, string, "concat", "(Ljava/lang/String;)Ljava/lang/String;");
    jobject prefix = (*env)->CallObjectMethod(env, url, concat, (*env)->NewStringUTF(env, " "));
    jobject text = (*env)->CallObjectMethod(env, prefix, concat, message);
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "VoxIpc"), text);
}
