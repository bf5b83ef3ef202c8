// Stand-in for the SDK's native core, which is not in this repository: plain work on the natives' input,
// state in memory, and a line to android.util.Log for what it does. It draws nothing.
#include <jni.h>

#include <fstream>
#include <map>
#include <set>
#include <sstream>
#include <string>
#include <vector>

namespace {
enum Priority { INFO = 4, WARN = 5, ERROR = 6 };

std::string str(JNIEnv* env, jstring s) {
    const char* chars = env->GetStringUTFChars(s, nullptr);
    std::string result(chars);
    env->ReleaseStringUTFChars(s, chars);
    return result;
}

jstring jstr(JNIEnv* env, const std::string& s) { return env->NewStringUTF(s.c_str()); }

template <class... Parts> void log(JNIEnv* env, int priority, const Parts&... parts) {
    std::ostringstream message;
    (message << ... << parts);
    jclass log = env->FindClass("android/util/Log");
    env->CallStaticIntMethod(log, env->GetStaticMethodID(log, "println", "(ILjava/lang/String;Ljava/lang/String;)I"), priority,
                             jstr(env, "IvoryCore"), jstr(env, message.str()));
}

jmethodID method(JNIEnv* env, jobject object, const char* name, const char* signature) {
    return env->GetMethodID(env->GetObjectClass(object), name, signature);
}

float touchX = 0, touchY = 0;
long frames = 0;

using Values = std::map<std::string, std::string>;
std::string configFolder;
Values texts;

// Reads lines key=value into values; false, and values kept, when the file can't be read.
bool readValues(const std::string& path, Values& values) {
    std::ifstream file(path);
    if (!file) return false;
    values.clear();
    for (std::string line; std::getline(file, line);) {
        size_t equals = line.find('=');
        if (equals != std::string::npos) values[line.substr(0, equals)] = line.substr(equals + 1);
    }
    return true;
}

struct Listener {
    jobject object;
    bool removable;
};
std::map<std::string, std::vector<Listener>> listeners;

// Calls a listener; true when it is done: always for a one-time listener, else when it answers true.
bool invoke(JNIEnv* env, const Listener& l, jstring name, jstring data) {
    if (l.removable) return env->CallBooleanMethod(l.object, method(env, l.object, "invoke", "(Ljava/lang/String;Ljava/lang/String;)Z"), name, data);
    env->CallVoidMethod(l.object, method(env, l.object, "invoke", "(Ljava/lang/String;Ljava/lang/String;)V"), name, data);
    return true;
}

// Calls the name's listeners in the order added, drops those that are done, then the given listener.
void emit(JNIEnv* env, const std::string& name, const std::string& data, jobject listener) {
    log(env, INFO, "emit ", name, " (", data, ")");
    jstring jname = jstr(env, name), jdata = jstr(env, data);
    std::vector<Listener> called, kept;
    called.swap(listeners[name]);
    for (const Listener& l : called) {
        if (invoke(env, l, jname, jdata)) env->DeleteGlobalRef(l.object);
        else kept.push_back(l);
    }
    listeners[name].insert(listeners[name].begin(), kept.begin(), kept.end());
    if (listener) invoke(env, {listener, false}, jname, jdata);
}

// Emits the event that the field of Ivory_Java.SystemEvents names.
void emitSystem(JNIEnv* env, const std::string& field, const std::string& data = "") {
    jclass events = env->FindClass("com/torverel/ivorysdk/core/Ivory_Java$SystemEvents");
    jobject name = env->GetStaticObjectField(events, env->GetStaticFieldID(events, field.c_str(), "Ljava/lang/String;"));
    emit(env, str(env, (jstring)name), data, nullptr);
}

jobject platformActivity(JNIEnv* env) {
    jclass helper = env->FindClass("com/torverel/ivorysdk/core/PlatformHelper");
    jobject instance = env->GetStaticObjectField(helper, env->GetStaticFieldID(helper, "Instance", "Lcom/torverel/ivorysdk/core/PlatformHelper;"));
    return env->GetObjectField(instance, env->GetFieldID(helper, "_activity", "Landroidx/fragment/app/FragmentActivity;"));
}

struct Trace {
    Values attributes;
    std::map<std::string, jlong> metrics;
};
std::map<std::string, Trace> traces;

Trace* trace(JNIEnv* env, jstring name) {
    auto found = traces.find(str(env, name));
    return found == traces.end() ? nullptr : &found->second;
}

struct {
    bool initialized = false, disabled = false, cached = false, ready = false;
    Values cache, applied;
} remote;

void download(JNIEnv* env) {
    bool read = remote.initialized && !remote.disabled && readValues(configFolder + "/remote_configs.txt", remote.cache);
    remote.cached = remote.cached || read;
    emitSystem(env, read ? "REMOTE_CONFIGS_Downloaded" : "REMOTE_CONFIGS_DownloadFailed");
}

void applyCached(JNIEnv* env) {
    if (remote.cached) remote.applied = remote.cache, remote.ready = true;
    emitSystem(env, remote.cached ? "REMOTE_CONFIGS_Applied" : "REMOTE_CONFIGS_ApplyFailed");
}

std::string applied(JNIEnv* env, jstring key) {
    auto found = remote.applied.find(str(env, key));
    return found == remote.applied.end() ? "" : found->second;
}

// The applied value read as T (a bool from true/false), or the fallback when missing or unparsable.
template <class T> T remoteValue(JNIEnv* env, jstring key, T fallback) {
    std::istringstream in(applied(env, key));
    T value;
    return in >> std::boolalpha >> value && in.peek() == EOF ? value : fallback;
}

struct Kind {
    std::string prefix;  // of its SystemEvents fields
    std::set<std::string> loaded;
} banners{"ADS_BANNER_"}, interstitials{"ADS_INTERSTITIAL_"}, rewardedVideos{"ADS_REWARDED_VIDEO_"};
bool adsInitialized = false, adsDisabled = false;
std::set<std::string> shownBanners;
std::string adMediators;
std::map<std::string, jobject> bannerViews;

void load(JNIEnv* env, Kind& kind, const std::string& zone) {
    bool ready = adsInitialized && !adsDisabled;
    if (ready) kind.loaded.insert(zone);
    emitSystem(env, kind.prefix + (ready ? "Loaded" : "LoadFailed"), zone);
}

// Shows a loaded zone; an interstitial or rewarded video is used up by it.
void show(JNIEnv* env, Kind& kind, const std::string& zone) {
    if (!kind.loaded.count(zone)) return;
    if (&kind == &banners) return shownBanners.insert(zone), emitSystem(env, "ADS_BANNER_Shown", zone);
    kind.loaded.erase(zone);
    emitSystem(env, kind.prefix + "Shown", zone);
    if (&kind == &rewardedVideos) emitSystem(env, kind.prefix + "Rewarded", zone);
    emitSystem(env, kind.prefix + "Hidden", zone);
}

void hideBanner(JNIEnv* env, const std::string& zone) {
    if (shownBanners.erase(zone)) emitSystem(env, "ADS_BANNER_Hidden", zone);
}

// A plain solid block on the activity, one per loaded zone; null for a zone not loaded.
jobject bannerView(JNIEnv* env, const std::string& zone) {
    if (!banners.loaded.count(zone)) return nullptr;
    jobject& view = bannerViews[zone];
    if (!view) {
        jclass viewClass = env->FindClass("android/view/View");
        view = env->NewGlobalRef(env->NewObject(viewClass, env->GetMethodID(viewClass, "<init>", "(Landroid/content/Context;)V"), platformActivity(env)));
        env->CallVoidMethod(view, env->GetMethodID(viewClass, "setBackgroundColor", "(I)V"), (jint)0xFF2E7D32);
    }
    return view;
}

template <class Action> void each(JNIEnv* env, jobjectArray zones, Action action) {
    for (jsize i = 0; i < env->GetArrayLength(zones); i++) action(str(env, (jstring)env->GetObjectArrayElement(zones, i)));
}

bool all(JNIEnv* env, jobjectArray zones, const std::set<std::string>& set) {
    bool result = true;
    each(env, zones, [&](const std::string& zone) { result = result && set.count(zone); });
    return result;
}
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

JNI(jboolean, Ivory_1Java_LoadConfig)(JNIEnv* env, jobject, jstring folder) {
    configFolder = str(env, folder);
    bool read = readValues(configFolder + "/localizations.txt", texts);
    log(env, read ? INFO : ERROR, "config ", configFolder, read ? " loaded" : " can't be read");
    return read;
}
JNI(jstring, Ivory_1Java_00024LocalizationsBinding_GetLocalizedText)(JNIEnv* env, jobject, jstring key) {
    auto found = texts.find(str(env, key));
    return found == texts.end() ? key : jstr(env, found->second);
}

#define EVENTS(name) JNI(void, Ivory_1Java_00024EventsBinding_##name)
EVENTS(AddOneTimeListener)(JNIEnv* env, jobject, jstring name, jobject listener) {
    listeners[str(env, name)].push_back({env->NewGlobalRef(listener), false});
}
EVENTS(SystemAddRemovableListener)(JNIEnv* env, jobject, jstring name, jobject listener) {
    listeners[str(env, name)].push_back({env->NewGlobalRef(listener), true});
}
EVENTS(EmitNative)(JNIEnv* env, jobject, jstring name, jstring data, jobject listener) {
    emit(env, str(env, name), str(env, data), listener);
}
EVENTS(SystemEmit)(JNIEnv* env, jobject, jstring name, jstring data) { emit(env, str(env, name), str(env, data), nullptr); }

JNI(void, Ivory_1Java_00024DebugBinding_Show)(JNIEnv* env, jobject) {
    jobject manager = platformActivity(env);
    manager = env->CallObjectMethod(manager, method(env, manager, "getSupportFragmentManager", "()Landroidx/fragment/app/FragmentManager;"));
    jobject transaction = env->CallObjectMethod(manager, method(env, manager, "beginTransaction", "()Landroidx/fragment/app/FragmentTransaction;"));
    jclass fragmentClass = env->FindClass("com/torverel/ivorysdk/core/IvoryDebugFragment");
    jobject fragment = env->NewObject(fragmentClass, env->GetMethodID(fragmentClass, "<init>", "()V"));
    env->CallObjectMethod(transaction, method(env, transaction, "add", "(ILandroidx/fragment/app/Fragment;)Landroidx/fragment/app/FragmentTransaction;"),
                          (jint)0x01020002 /* android.R.id.content */, fragment);
    env->CallVoidMethod(transaction, method(env, transaction, "commitNow", "()V"));
}

#define ANALYTICS(type, name) JNI(type, Ivory_1Java_00024AnalyticsBinding_##name)
ANALYTICS(void, Initialize)(JNIEnv* env, jobject) { log(env, INFO, "analytics initialized"); }
ANALYTICS(void, LogEvent)(JNIEnv* env, jobject, jstring name, jobject params) {
    jstring text = params ? (jstring)env->CallObjectMethod(params, method(env, params, "toString", "()Ljava/lang/String;")) : jstr(env, "");
    log(env, INFO, "event ", str(env, name), " ", str(env, text));
}
ANALYTICS(void, SetUserId)(JNIEnv* env, jobject, jstring id) { log(env, INFO, "user id ", str(env, id)); }
ANALYTICS(void, SetUserProperty)(JNIEnv* env, jobject, jstring name, jstring value) {
    log(env, INFO, "user property ", str(env, name), "=", str(env, value));
}
ANALYTICS(void, StartTrace)(JNIEnv* env, jobject, jstring name) { traces[str(env, name)] = Trace(); }
ANALYTICS(jstring, GetTraceAttribute)(JNIEnv* env, jobject, jstring name, jstring attribute) {
    Trace* t = trace(env, name);
    return jstr(env, t && t->attributes.count(str(env, attribute)) ? t->attributes[str(env, attribute)] : "");
}
ANALYTICS(void, SetTraceAttribute)(JNIEnv* env, jobject, jstring name, jstring attribute, jstring value) {
    if (Trace* t = trace(env, name)) t->attributes[str(env, attribute)] = str(env, value);
}
ANALYTICS(void, IncrementTraceMetric)(JNIEnv* env, jobject, jstring name, jstring metric, jlong value) {
    if (Trace* t = trace(env, name)) t->metrics[str(env, metric)] += value;
}
ANALYTICS(void, StopTrace)(JNIEnv* env, jobject, jstring name) {
    Trace* t = trace(env, name);
    if (!t) return;
    std::ostringstream text;
    for (auto& a : t->attributes) text << " " << a.first << "=" << a.second;
    for (auto& m : t->metrics) text << " " << m.first << "=" << m.second;
    log(env, INFO, "trace ", str(env, name), text.str());
    traces.erase(str(env, name));
}

#define REMOTE(type, name) JNI(type, Ivory_1Java_00024RemoteConfigsBinding_##name)
REMOTE(jboolean, Initialize)(JNIEnv* env, jobject) {
    remote.initialized = true;
    emitSystem(env, "REMOTE_CONFIGS_Initialized");
    return true;
}
REMOTE(void, Disable)(JNIEnv*, jobject) { remote.disabled = true; }
REMOTE(void, DownloadAndCacheRemoteConfig)(JNIEnv* env, jobject) { download(env); }
REMOTE(void, ApplyCachedRemoteConfig)(JNIEnv* env, jobject) { applyCached(env); }
REMOTE(void, DownloadAndApplyRemoteConfig)(JNIEnv* env, jobject) {
    download(env);
    applyCached(env);
}
REMOTE(jboolean, GetBooleanValue)(JNIEnv* env, jobject, jstring key, jboolean fallback) { return remoteValue<bool>(env, key, fallback); }
REMOTE(jlong, GetLongValue)(JNIEnv* env, jobject, jstring key, jlong fallback) { return remoteValue<long long>(env, key, fallback); }
REMOTE(jdouble, GetDoubleValue)(JNIEnv* env, jobject, jstring key, jdouble fallback) { return remoteValue<double>(env, key, fallback); }
REMOTE(jstring, GetStringValue)(JNIEnv* env, jobject, jstring key) { return jstr(env, applied(env, key)); }
REMOTE(jboolean, IsReady)(JNIEnv*, jobject) { return remote.ready; }

#define ADS(type, name) JNI(type, Ivory_1Java_00024AdsBinding_##name)
// A single-zone call and its array form; a query and its array form, true when every zone is in the set.
#define ZONES(single, plural, call)                                                                           \
    ADS(void, single)(JNIEnv* env, jobject, jstring id) { std::string zone = str(env, id); call; }            \
    ADS(void, plural)(JNIEnv* env, jobject, jobjectArray zones) { each(env, zones, [&](const std::string& zone) { call; }); }
#define IN_SET(single, plural, set)                                                                                \
    ADS(jboolean, single)(JNIEnv* env, jobject, jstring zone) { return set.count(str(env, zone)); }                 \
    ADS(jboolean, plural)(JNIEnv* env, jobject, jobjectArray zones) { return all(env, zones, set); }

ADS(jboolean, Initialize)(JNIEnv* env, jobject) {
    adsInitialized = true;
    emitSystem(env, "ADS_AD_MEDIATOR_SDK_Initialized");
    return true;
}
ADS(jboolean, IsReadyForAds)(JNIEnv*, jobject) { return adsInitialized && !adsDisabled; }
ADS(void, SetActiveAdMediators)(JNIEnv* env, jobject, jobjectArray mediators) {
    adMediators.clear();
    each(env, mediators, [&](const std::string& name) { adMediators += " " + name; });
    log(env, INFO, "active ad mediators:", adMediators);
}
ADS(void, DisableAds)(JNIEnv* env, jobject) {
    adsDisabled = true;
    for (const std::string& zone : std::set<std::string>(shownBanners)) hideBanner(env, zone);
}
ZONES(LoadBanner, LoadBanners, load(env, banners, zone))
ZONES(ShowBanner, ShowBanners, show(env, banners, zone))
ZONES(HideBanner, HideBanners, hideBanner(env, zone))
IN_SET(IsBannerShown, AreBannersShown, shownBanners)
ADS(jobject, GetBannerView)(JNIEnv* env, jobject, jstring zone) { return bannerView(env, str(env, zone)); }
ADS(jobjectArray, GetBannerViews)(JNIEnv* env, jobject, jobjectArray zones) {
    jobjectArray views = env->NewObjectArray(env->GetArrayLength(zones), env->FindClass("android/view/View"), nullptr);
    jsize i = 0;
    each(env, zones, [&](const std::string& zone) { env->SetObjectArrayElement(views, i++, bannerView(env, zone)); });
    return views;
}
ZONES(LoadInterstitial, LoadInterstitials, load(env, interstitials, zone))
ZONES(ShowInterstitial, ShowInterstitials, show(env, interstitials, zone))
IN_SET(IsInterstitialLoaded, AreInterstitialsLoaded, interstitials.loaded)
ZONES(LoadRewardedVideo, LoadRewardedVideos, load(env, rewardedVideos, zone))
ZONES(ShowRewardedVideo, ShowRewardedVideos, show(env, rewardedVideos, zone))
IN_SET(IsRewardedVideoLoaded, AreRewardedVideosLoaded, rewardedVideos.loaded)
