/*
 * Stand-in for the native side: libpay_native-lib.so, which BasePay loads, and the game's C
 * callbacks that PayforCUtil declares. The real library belongs to the game engine; this one
 * prints what the SDK hands to the game.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_sdk_pay_utils_cocos_PayforCUtil_onCPayException(JNIEnv *env, jobject self, jstring excep) {
    const char *text = (*env)->GetStringUTFChars(env, excep, NULL);
    printf("onCPayException: %s\n", text);
    fflush(stdout);
    (*env)->ReleaseStringUTFChars(env, excep, text);
}

JNIEXPORT void JNICALL Java_sdk_pay_utils_cocos_PayforCUtil_onCPayStatus(JNIEnv *env, jobject self, jint status) {
    printf("onCPayStatus: %d\n", (int) status);
    fflush(stdout);
}
