/*
 * Exposes the native SDK to Java through the single enum constant Ivory_Java.Instance, whose
 * fields group ads, analytics, debug, events, localization and remote-config calls into binding
 * objects. Nearly every method is native, so the Java side only shapes arguments; the Emit
 * overloads, for example, supply an empty data string and a null listener when those are left out.
 * SystemEvents holds the reserved event names, each prefixed with "sys_".
 */
package com.torverel.ivorysdk.core;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An enum with one constant yields one instance created once by the JVM, so all calls go through
 * Ivory_Java.Instance.
 */
public enum Ivory_Java {
    Instance;

    /**
     * Each binding is an inner class with a private constructor, so these fields hold the only
     * instances, and each one is tied to Instance.
     */
    public AdsBinding Ads = new AdsBinding();
    public AnalyticsBinding Analytics = new AnalyticsBinding();
    public DebugBinding Debug = new DebugBinding();
    public EventsBinding Events = new EventsBinding();
    public LocalizationsBinding Localizations = new LocalizationsBinding();
    public RemoteConfigsBinding RemoteConfigs = new RemoteConfigsBinding();

//region - API -
    public final static class SystemEvents {
        /**
         * Names are lowercase, with underscore-separated scope segments followed by the event with
         * its words hyphenated; ADS_BANNER_LoadFailed, for example, becomes
         * "sys_ads_banner_load-failed".
         */
        public static String PLATFORM_APPLICATION_StartedFromLaunch = "sys_platform_application_started-from-launch";
        public static String PLATFORM_APPLICATION_StartedFromBackground = "sys_platform_application_started-from-background";
        public static String PLATFORM_APPLICATION_WillStop = "sys_platform_application_will-stop";
        public static String PLATFORM_APPLICATION_WillLoseFocus = "sys_platform_application_will-lose-focus";
        public static String PLATFORM_APPLICATION_WillGainFocus = "sys_platform_application_will-gain-focus";
        public static String PLATFORM_APPLICATION_LostFocus = "sys_platform_application_lost-focus";
        public static String PLATFORM_APPLICATION_GainedFocus = "sys_platform_application_gained-focus";

        public static String PLATFORM_WINDOW_Shown = "sys_platform_window_shown";
        public static String PLATFORM_WINDOW_Hidden = "sys_platform_window_hidden";
        public static String PLATFORM_WINDOW_WillShow = "sys_platform_window_will-show";
        public static String PLATFORM_WINDOW_WillHide = "sys_platform_window_will-hide";
        public static String PLATFORM_WINDOW_Created = "sys_platform_window_created";
        public static String PLATFORM_WINDOW_Destroyed = "sys_platform_window_destroyed";

        public static String PLATFORM_DEVICE_OrientationChanged = "sys_platform_device_orientation-changed";
        public static String PLATFORM_DEVICE_OrientationWillChange = "sys_platform_device_orientation-will-change";

        public static String PLATFORM_GDPR_ConsentGiven = "sys_platform_gdpr_consent-given";
        public static String PLATFORM_GDPR_StatusInitialized = "sys_platform_gdpr_status-initialized";

        public static String PLATFORM_MESSAGE_DIALOG_Shown = "sys_platform_message_dialog_shown";
        public static String PLATFORM_MESSAGE_DIALOG_Hidden = "sys_platform_message_dialog_hidden";

        public static String ADS_AD_MEDIATOR_SDK_InitializeFailed = "sys_ads_ad_mediator_sdk_initialize-failed";
        public static String ADS_AD_MEDIATOR_SDK_Initialized = "sys_ads_ad_mediator_sdk_initialized";

        public static String ADS_BANNER_LoadFailed = "sys_ads_banner_load-failed";
        public static String ADS_BANNER_Loaded = "sys_ads_banner_loaded";
        public static String ADS_BANNER_Shown = "sys_ads_banner_shown";
        public static String ADS_BANNER_Hidden = "sys_ads_banner_hidden";
        public static String ADS_BANNER_ModalShown = "sys_ads_banner_modal-shown";
        public static String ADS_BANNER_ModalHidden = "sys_ads_banner_modal-hidden";
        public static String ADS_BANNER_ModalClicked = "sys_ads_banner_modal-clicked";
        public static String ADS_BANNER_HouseBanner = "sys_ads_banner_house-banner";
        public static String ADS_BANNER_RemoveAds = "sys_ads_banner_remove-ads";

        public static String ADS_INTERSTITIAL_LoadFailed = "sys_ads_interstitial_load-failed";
        public static String ADS_INTERSTITIAL_Loaded = "sys_ads_interstitial_loaded";
        public static String ADS_INTERSTITIAL_Shown = "sys_ads_interstitial_shown";
        public static String ADS_INTERSTITIAL_Hidden = "sys_ads_interstitial_hidden";
        public static String ADS_INTERSTITIAL_Clicked = "sys_ads_interstitial_clicked";

        public static String ADS_REWARDED_VIDEO_LoadFailed = "sys_ads_rewarded_video_load-failed";
        public static String ADS_REWARDED_VIDEO_Loaded = "sys_ads_rewarded_video_loaded";
        public static String ADS_REWARDED_VIDEO_Shown = "sys_ads_rewarded_video_shown";
        public static String ADS_REWARDED_VIDEO_Hidden = "sys_ads_rewarded_video_hidden";
        public static String ADS_REWARDED_VIDEO_Clicked = "sys_ads_rewarded_video_clicked";
        public static String ADS_REWARDED_VIDEO_Rewarded = "sys_ads_rewarded_video_rewarded";
        public static String ADS_REWARDED_VIDEO_NotRewarded = "sys_ads_rewarded_video_not-rewarded";

        public static String REMOTE_CONFIGS_Initialized = "sys_remote_configs_initialized";

        public static String REMOTE_CONFIGS_DownloadFailed = "sys_remote_configs_download-failed";
        public static String REMOTE_CONFIGS_Downloaded = "sys_remote_configs_downloaded";

        public static String REMOTE_CONFIGS_ApplyFailed = "sys_remote_configs_apply-failed";
        public static String REMOTE_CONFIGS_Applied = "sys_remote_configs_applied";

        public static String PLATFORM_URL_OpenFailed = "sys_platform_url_open-failed";
        public static String PLATFORM_URL_Opened = "sys_platform_url_opened";

        public static String CONSOLE_COMMAND_DeepLinkFromApplication = "sys_console_command_deep-link-from-application";
        public static String CONSOLE_COMMAND_BroadcastWithArguments = "sys_console_command_broadcast-with-arguments";
    }

    /**
     * Takes the path of a folder rather than of a single file.
     */
    public native boolean LoadConfig(@NonNull String localizationsConfigFolderPath);

    /**
     * Has no return value; it is passed to AddOneTimeListener or to the Emit overloads that take a
     * listener, where it may be null.
     */
    public interface OneTimeListener {
        void invoke(@NonNull final String name, @NonNull final String data);
    }

    /**
     * Takes the same arguments as OneTimeListener but returns a boolean to the native code it was
     * registered with through SystemAddRemovableListener.
     */
    public interface RemovableListener {
        boolean invoke(@NonNull final String name, @NonNull final String data);
    }

    public class EventsBinding {
        private EventsBinding(){}

        public native void AddOneTimeListener(@NonNull final String name, @NonNull final OneTimeListener listener);

        void AddListener(@NonNull final String name) {}
        void RemoveListener(@NonNull final String name) {}

        public native void SystemAddRemovableListener(@NonNull final String name, @NonNull final RemovableListener listener);

        /**
         * Every Emit overload funnels into EmitNative and substitutes "" for missing data and null
         * for a missing listener, so Emit("x") and Emit("x", "", null) send identical arguments.
         */
        public void Emit(@NonNull final String name) {
            EmitNative(name, "", null);
        }
        public void Emit(@NonNull final String name, @NonNull final String data) {
            EmitNative(name, data, null);
        }

        public void Emit(@NonNull final String name, @Nullable final OneTimeListener listener) {
            EmitNative(name, "", listener);
        }
        public void Emit(@NonNull final String name, @NonNull final String data, @Nullable final OneTimeListener listener) {
            EmitNative(name, data, listener);
        }

        /**
         * The single native entry for emitting events from Java; the overloads above never pass
         * null data, but they may pass a null listener.
         */
        private native void EmitNative(@NonNull final String name, @NonNull final String data, @Nullable final OneTimeListener listener);

        /**
         * Package-private, so only code in this package can emit system events; the one-argument
         * form sends empty data, the same way Emit does.
         */
        void SystemEmit(@NonNull final String name) {
            SystemEmit(name, "");
        }
        native void SystemEmit(@NonNull final String name, @NonNull final String data);
    }

    public class LocalizationsBinding {
        private LocalizationsBinding(){}

        public native String GetLocalizedText(@NonNull final String key);
    }

    public class DebugBinding {
        private DebugBinding(){}

        public native void Show();
    }

    public class AnalyticsBinding {
        private AnalyticsBinding(){}

        public native void Initialize();
        public native void LogEvent(@NonNull final String name, final Bundle params);
        public native void SetUserId(@NonNull final String id);
        public native void SetUserProperty(@NonNull final String name, @NonNull final String value);
        /**
         * Traces are addressed only by string; no Java object stands for a trace between
         * StartTrace and StopTrace.
         */
        public native void StartTrace(@NonNull final String name);
        public native String GetTraceAttribute(@NonNull final String trace, @NonNull final String attribute);
        public native void SetTraceAttribute(@NonNull final String trace, @NonNull final String attribute, @NonNull final String value);
        public native void IncrementTraceMetric(@NonNull final String trace, @NonNull final String attribute, final long value);
        public native void StopTrace(@NonNull final String name);
    }

    public class RemoteConfigsBinding {
        private RemoteConfigsBinding(){}

        /**
         * Initialize returns a boolean, while Disable and the download and apply calls return
         * nothing to the caller.
         */
        public native boolean Initialize();
        public native void Disable();
        public native void DownloadAndCacheRemoteConfig();
        public native void DownloadAndApplyRemoteConfig();
        public native void ApplyCachedRemoteConfig();

        public native boolean GetBooleanValue(@NonNull final String key, final boolean defaultValue);
        public native long GetLongValue(@NonNull final String key, final long defaultValue);
        @NonNull public native String GetStringValue(@NonNull final String key);
        public native double GetDoubleValue(@NonNull final String key, final double defaultValue);

        public native boolean IsReady();
    }

    /**
     * Most calls come in pairs: a single-zone form that takes a zoneId and a plural form that
     * takes an array of zone ids.
     */
    public class AdsBinding {
        private AdsBinding(){}

        public native boolean Initialize();

        public native boolean IsReadyForAds();

        public native void SetActiveAdMediators(@NonNull final String[] mediators);

        public native void DisableAds();

        public native void LoadBanner(@NonNull final String zoneId);
        public native void LoadBanners(@NonNull final String[] zonesIds);

        public native void ShowBanner(@NonNull final String zoneId);
        public native void ShowBanners(@NonNull final String[] zonesIds);
        public native void HideBanner(@NonNull final String zoneId);
        public native void HideBanners(@NonNull final String[] zonesIds);

        public native boolean IsBannerShown(@NonNull final String zoneId);
        /**
         * Returns one boolean for the whole array rather than one per zone; AreInterstitialsLoaded
         * and AreRewardedVideosLoaded work the same way.
         */
        public native boolean AreBannersShown(@NonNull final String[] zonesIds);
        public native View GetBannerView(@NonNull final String zoneId);
        public native View[] GetBannerViews(@NonNull final String[] zonesIds);

        public native void LoadInterstitial(@NonNull final String zoneId);
        public native void LoadInterstitials(@NonNull final String[] zonesIds);

        public native void ShowInterstitial(@NonNull final String zoneId);
        public native void ShowInterstitials(@NonNull final String[] zonesIds);

        public native boolean IsInterstitialLoaded(@NonNull final String zoneId);
        public native boolean AreInterstitialsLoaded(@NonNull final String[] zonesIds);

        /**
         * Rewarded videos follow the same load, show and loaded-check pattern as interstitials,
         * each in single and array form.
         */
        public native void LoadRewardedVideo(@NonNull final String zoneId);
        public native void LoadRewardedVideos(@NonNull final String[] zonesIds);

        public native void ShowRewardedVideo(@NonNull final String zoneId);
        public native void ShowRewardedVideos(@NonNull final String[] zonesIds);

        public native boolean IsRewardedVideoLoaded(@NonNull final String zoneId);
        public native boolean AreRewardedVideosLoaded(@NonNull final String[] zonesIds);
    }
//endregion
}
