// Stand-in for the Ivory SDK's native core (C++, built into the app on a device), which is not in this
// repository. It implements the Java side's native methods with plain, real work on their input, keeps
// its state in memory and writes what it does to android.util.Log. It draws nothing.
#include <jni.h>

#include <sstream>
#include <string>

namespace {
enum Priority { INFO = 4, WARN = 5, ERROR = 6 };

std::string str(JNIEnv* env, jstring s) {
    const char* chars = env->GetStringUTFChars(s, nullptr);
    std::string result(chars);
    env->ReleaseStringUTFChars(s, chars);
    return result;
}

template <class... Parts> void log(JNIEnv* env, int priority, const Parts&... parts) {
    std::ostringstream message;
    (message << ... << parts);
    jclass log = env->FindClass("android/util/Log");
    jstring tag = env->NewStringUTF("IvoryCore"), text = env->NewStringUTF(message.str().c_str());
    env->CallStaticIntMethod(log, env->GetStaticMethodID(log, "println", "(ILjava/lang/String;Ljava/lang/String;)I"),
                             priority, tag, text);
    env->DeleteLocalRef(tag);
    env->DeleteLocalRef(text);
    env->DeleteLocalRef(log);
}

float touchX = 0, touchY = 0;
long frames = 0;
}  // namespace

#define JNI(type, name) extern "C" JNIEXPORT type JNICALL Java_com_torverel_ivorysdk_core_##name

JNI(void, PlatformHelper_LogNative)(JNIEnv* env, jobject, jstring message) { log(env, INFO, str(env, message)); }
JNI(void, PlatformHelper_LogWarningNative)(JNIEnv* env, jobject, jstring message) { log(env, WARN, str(env, message)); }
JNI(void, PlatformHelper_LogErrorNative)(JNIEnv* env, jobject, jstring message) { log(env, ERROR, str(env, message)); }

JNI(void, IvoryDebugFragment_nativeOnTouch)(JNIEnv*, jobject, jfloat x, jfloat y) {
    touchX = x;
    touchY = y;
}
JNI(void, IvoryDebugFragment_nativeOnTouchDown)(JNIEnv* env, jobject, jboolean isTouchDown) {
    log(env, INFO, isTouchDown ? "touch down at " : "touch up at ", touchX, ",", touchY);
}
JNI(void, IvoryDebugFragment_nativeOnDestroy)(JNIEnv* env, jobject) {
    log(env, INFO, "renderer torn down after ", frames, " frames");
}
JNI(void, IvoryDebugFragment_00024RendererWrapper_nativeOnSurfaceCreated)(JNIEnv* env, jobject) {
    frames = 0;
    log(env, INFO, "surface created");
}
JNI(void, IvoryDebugFragment_00024RendererWrapper_nativeOnSurfaceChanged)(JNIEnv* env, jobject, jint width, jint height) {
    log(env, INFO, "surface changed to ", width, "x", height);
}
JNI(void, IvoryDebugFragment_00024RendererWrapper_nativeOnDrawFrame)(JNIEnv*, jobject) { frames++; }
