/*
 * STAND-IN, not project code: replacement for the native authenticator kernel library "akuaf"
 * (libakuaf.so) that com.dorrotro.android.client.asm.authenticator.KSAuthenticatorKernel loads.
 * A thin JNI shim: its two native methods hand their arguments, with the kernel object, to the
 * static methods of the Java class akuaf.UafAuthenticatorKernel (stubs/java), which performs the
 * UAF authenticator commands with the ICryptoLayer it is handed. FindClass, called from these
 * native methods, uses the class loader of KSAuthenticatorKernel. A Java exception raised there
 * stays pending and is thrown on return to Java.
 *
 * Build (the JNI headers come from the JDK):
 *   gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o libakuaf.so akuaf.c
 * and put the directory of libakuaf.so on java.library.path.
 */
#include <jni.h>

#define KERNEL_LOGIC_CLASS "akuaf/UafAuthenticatorKernel"

JNIEXPORT jstring JNICALL
Java_com_dorrotro_android_client_asm_authenticator_KSAuthenticatorKernel_initJni(JNIEnv *env, jobject kernel)
{
    jclass logic = (*env)->FindClass(env, KERNEL_LOGIC_CLASS);
    if (logic == NULL) {
        return NULL;
    }
    jmethodID method = (*env)->GetStaticMethodID(env, logic, "initJni", "(Ljava/lang/Object;)Ljava/lang/String;");
    if (method == NULL) {
        return NULL;
    }
    return (jstring) (*env)->CallStaticObjectMethod(env, logic, method, kernel);
}

JNIEXPORT jbyteArray JNICALL
Java_com_dorrotro_android_client_asm_authenticator_KSAuthenticatorKernel_processJni(JNIEnv *env, jobject kernel,
                                                                                    jobject cryptoLayer,
                                                                                    jbyteArray request,
                                                                                    jobject additionalParams)
{
    jclass logic = (*env)->FindClass(env, KERNEL_LOGIC_CLASS);
    if (logic == NULL) {
        return NULL;
    }
    jmethodID method = (*env)->GetStaticMethodID(env, logic, "processJni",
            "(Ljava/lang/Object;Lcom/dorrotro/android/client/asm/core/ICryptoLayer;[BLjava/util/Map;)[B");
    if (method == NULL) {
        return NULL;
    }
    return (jbyteArray) (*env)->CallStaticObjectMethod(env, logic, method, kernel, cryptoLayer, request, additionalParams);
}
