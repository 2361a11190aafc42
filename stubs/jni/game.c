/* Stand-in for the game's native library "game": each export only logs through android.util.Log. */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *e, const char *m) {
    jclass l = (*e)->FindClass(e, "android/util/Log");
    jmethodID i = (*e)->GetStaticMethodID(e, l, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*e)->CallStaticIntMethod(e, l, i, (*e)->NewStringUTF(e, "game"), (*e)->NewStringUTF(e, m));
}

JNIEXPORT void JNICALL Java_com_valroto_htower_TowerDefense_exitGame(JNIEnv *e, jclass c) {
    say(e, "exitGame");
}

JNIEXPORT void JNICALL Java_com_valroto_htower_TowerDefense_nativePaySuccess(JNIEnv *e, jclass c, jint t) {
    char m[32];
    snprintf(m, sizeof m, "nativePaySuccess %d", (int)t);
    say(e, m);
}

JNIEXPORT void JNICALL Java_com_valroto_htower_TowerDefense_nativePayFail(JNIEnv *e, jclass c, jint t) {
    char m[32];
    snprintf(m, sizeof m, "nativePayFail %d", (int)t);
    say(e, m);
}
