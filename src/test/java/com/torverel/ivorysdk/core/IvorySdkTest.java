/*
 * Tests each SDK feature through the Ivory_Java singleton and its debug fragment, mostly by
 * reading back what native code logs under the IvoryCore tag. setUp reuses IvoryExample to load
 * the library, start an activity and report GL ES 2.0, and writes a fresh config folder for each
 * test. Small helpers show the debug fragment, filter the log by priority and record system events
 * into a shared list. Assertions then compare that list in order.
 */
package com.torverel.ivorysdk.core;

import static android.util.Log.ERROR;
import static android.util.Log.INFO;
import static android.util.Log.WARN;
import static com.torverel.ivorysdk.core.example.IvoryExample.reportGlEsVersion;
import static org.junit.Assert.*;

import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.torverel.ivorysdk.core.Ivory_Java.SystemEvents;
import com.torverel.ivorysdk.core.example.IvoryExample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class IvorySdkTest {
    private final Ivory_Java ivory = Ivory_Java.Instance;
    private final List<String> events = new ArrayList<>();
    private ActivityController<FragmentActivity> app;
    private String config;

    @Before
    public void setUp() throws Exception {
        // The static slot is cleared so each test's first show() creates a new fragment instead of
        // tripping the second-fragment check.
        IvoryDebugFragment.instance = null;
        app = IvoryExample.startApp();
        config = IvoryExample.writeConfig();
    }

    private IvoryDebugFragment show() {
        ivory.Debug.Show();
        return IvoryDebugFragment.instance;
    }

    /**
     * Returns the messages logged under IvoryCore with the given priority, in logging order.
     */
    private static List<String> nativeLog(int priority) {
        return ShadowLog.getLogsForTag("IvoryCore").stream().filter(item -> item.type == priority)
                .map(item -> item.msg).collect(Collectors.toList());
    }

    private void record(String... names) {
        // Returning !events.add(...) is always false, so these listeners stay registered; a
        // listener that returns true is removed after it runs.
        for (String name : names) ivory.Events.SystemAddRemovableListener(name, (n, data) -> !events.add(n + " " + data));
    }

    @Test
    public void debugShowPutsTheGlSurfaceOverTheActivity() {
        assertTrue(show().getView().findViewById(R.id.glSurfaceViewID) instanceof GLSurfaceView);
        assertEquals(List.of("This device support OpenGL ES 20000"), nativeLog(WARN));
    }

    @Test
    public void noViewWithoutEs2AndNoneForASecondFragment() {
        // With GL ES 1.0 no view is made, yet the fragment still takes the slot. The next show()
        // is therefore refused as a second fragment even after 2.0 is reported.
        reportGlEsVersion(0x10000);
        assertNull(show().getView());
        reportGlEsVersion(0x20000);
        assertNull(show().getView());
        assertEquals(List.of("This device does not support OpenGL ES 2.", "Trying to create a second IvoryDebugFragment!"), nativeLog(ERROR));
    }

    @Test
    public void touchesReachNativeWithTheirPosition() {
        View view = show().getView();
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12, 34, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 56, 78, 0));
        assertEquals(List.of("touch down at 12,34", "touch up at 56,78"), nativeLog(INFO));
    }

    @Test
    public void placementIsByFractionsOfTheDisplay() {
        IvoryDebugFragment fragment = show();
        // Arguments are fractions of the display: left 0.25*320=80, top 0.1*470=47, width
        // 0.5*320=160, height 0.5*470=235 pixels.
        fragment.SetGLSurfaceViewRect(0.25f, 0.1f, 0.5f, 0.5f);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) fragment.getView().getLayoutParams();
        // Robolectric's display is 320 x 470 pixels.
        assertEquals(List.of(80, 47, 160, 235), List.of(lp.leftMargin, lp.topMargin, lp.width, lp.height));
    }

    @Test
    public void destroyingTheViewTearsDownNativeAndFreesTheSlot() {
        IvoryDebugFragment fragment = show();
        var fragments = app.get().getSupportFragmentManager();
        // The second show() is refused, but its fragment is still added, at index 1.
        show();
        fragments.beginTransaction().remove(fragments.getFragments().get(1)).commitNow();
        // Removing the refused fragment leaves the slot pointing at the first one.
        assertSame(fragment, IvoryDebugFragment.instance);
        fragments.beginTransaction().remove(fragment).commitNow();
        assertTrue(nativeLog(INFO).contains("IvoryDebugFragment.onDestroyView() has been called."));
        // Only destroying the view of the fragment held in the slot frees it, so a new show() gets
        // a view again.
        assertNotNull(show().getView());
    }

    @Test
    public void rendererCallbacksReachNativeAndPauseTearsItDown() {
        // RendererWrapper is an inner class and needs a fragment instance; the GL arguments are
        // passed as null, and the callbacks are expected to work without them.
        IvoryDebugFragment.RendererWrapper renderer = show().new RendererWrapper();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 640, 480);
        renderer.onDrawFrame(null);
        renderer.onDrawFrame(null);
        // Pausing the activity triggers the teardown, whose log line counts the two onDrawFrame
        // calls.
        app.pause();
        assertEquals(List.of("surface created", "surface changed to 640x480", "renderer torn down after 2 frames"), nativeLog(INFO));
    }

    @Test
    public void configGivesTextsAndAWrongFolderFails() {
        assertTrue(ivory.LoadConfig(config));
        // A folder without the config files returns false; the texts from the earlier load remain,
        // and an unknown key yields the key itself.
        assertFalse(ivory.LoadConfig(config + "/missing"));
        assertEquals(List.of("Hello", "Goodbye", "unknown"), List.of(ivory.Localizations.GetLocalizedText("hello"),
                ivory.Localizations.GetLocalizedText("bye"), ivory.Localizations.GetLocalizedText("unknown")));
    }

    @Test
    public void eventsReachListenersInOrderWithEmptyDataByDefault() {
        ivory.Events.AddOneTimeListener("tap", (name, data) -> events.add("once " + data));
        ivory.Events.SystemAddRemovableListener("tap", (name, data) -> events.add("removable " + data) && data.equals("stop"));
        // Emit without data passes an empty string. The one-time listener logs "once " and is
        // dropped; the removable one returns false because the data is not "stop".
        ivory.Events.Emit("tap");
        // The given callback runs after the registered listeners and receives the event name with
        // empty data.
        ivory.Events.Emit("tap", (name, data) -> events.add("given " + name + data));
        // With data "stop" the removable listener returns true and is removed.
        ivory.Events.Emit("tap", "stop");
        ivory.Events.AddOneTimeListener("tap", (name, data) -> events.add("system " + data));
        // SystemEmit reaches the new one-time listener just as Emit would.
        ivory.Events.SystemEmit("tap");
        // No listeners are left, so only the given callback runs.
        ivory.Events.Emit("tap", "late", (name, data) -> events.add("given " + data));
        assertEquals(List.of("once ", "removable ", "removable ", "given tap", "removable stop", "system ", "given late"), events);
    }

    @Test
    public void analyticsLogsEventsUserAndTraces() {
        Bundle params = new Bundle();
        params.putInt("level", 3);
        var analytics = ivory.Analytics;
        analytics.Initialize();
        analytics.LogEvent("level_up", params);
        analytics.SetUserId("u1");
        analytics.SetUserProperty("tier", "gold");
        analytics.StartTrace("load");
        analytics.SetTraceAttribute("load", "screen", "menu");
        // A missing attribute reads as an empty string.
        assertEquals(List.of("menu", ""), List.of(analytics.GetTraceAttribute("load", "screen"), analytics.GetTraceAttribute("load", "other")));
        analytics.IncrementTraceMetric("load", "frames", 2);
        // Increments add up: 2 + 3 gives frames=5 in the logged trace.
        analytics.IncrementTraceMetric("load", "frames", 3);
        analytics.StopTrace("load");
        assertEquals(List.of("analytics initialized", "event level_up Bundle[{level=3}]", "user id u1", "user property tier=gold",
                "trace load screen=menu frames=5"), nativeLog(INFO));
    }

    @Test
    public void remoteConfigsAreDownloadedAppliedAndReadWithFallbacks() {
        var remote = ivory.RemoteConfigs;
        record(SystemEvents.REMOTE_CONFIGS_Downloaded, SystemEvents.REMOTE_CONFIGS_DownloadFailed, SystemEvents.REMOTE_CONFIGS_Applied);
        ivory.LoadConfig(config);
        assertTrue(remote.Initialize());
        remote.DownloadAndApplyRemoteConfig();
        assertTrue(remote.IsReady());
        // Values parse by the requested type. "speed" (1.5) is not a long, so GetLongValue falls
        // back to 7. A missing key gives the 2.5 default, or an empty string for GetStringValue.
        assertEquals(List.of(true, 3L, 1.5, "Ivory", "", 7L, 2.5), List.of(remote.GetBooleanValue("sound", false), remote.GetLongValue("lives", 0),
                remote.GetDoubleValue("speed", 0), remote.GetStringValue("name"), remote.GetStringValue("missing"),
                remote.GetLongValue("speed", 7), remote.GetDoubleValue("missing", 2.5)));
        remote.Disable();
        // After Disable, a download reports failure instead of a result.
        remote.DownloadAndCacheRemoteConfig();
        // These events carry empty data; download and apply arrive as two separate events.
        assertEquals(List.of("sys_remote_configs_downloaded ", "sys_remote_configs_applied ", "sys_remote_configs_download-failed "), events);
    }

    @Test
    public void adsLoadShowAndHideByZone() {
        var ads = ivory.Ads;
        record(SystemEvents.ADS_BANNER_Hidden, SystemEvents.ADS_INTERSTITIAL_Shown,
                SystemEvents.ADS_REWARDED_VIDEO_Rewarded, SystemEvents.ADS_BANNER_LoadFailed);
        assertTrue(ads.Initialize());
        ads.LoadBanners(new String[] {"top", "bottom"});
        ads.ShowBanner("top");
        // Showing a zone that was never loaded does nothing, so "never" reads as not shown.
        ads.ShowBanner("never");
        // AreBannersShown is false because "bottom" was loaded but never shown.
        assertEquals(List.of(true, false, false), List.of(ads.IsBannerShown("top"), ads.AreBannersShown(new String[] {"top", "bottom"}), ads.IsBannerShown("never")));
        View[] views = ads.GetBannerViews(new String[] {"top", "never"});
        // A zone without a banner gives null in its slot of the returned array.
        assertArrayEquals(new View[] {ads.GetBannerView("top"), null}, views);
        assertNotNull(views[0]);
        ads.LoadInterstitials(new String[] {"i1", "i2"});
        ads.LoadRewardedVideo("r1");
        assertTrue(ads.AreInterstitialsLoaded(new String[] {"i1", "i2"}) && ads.IsRewardedVideoLoaded("r1"));
        ads.ShowInterstitial("i1");
        ads.ShowRewardedVideos(new String[] {"r1"});
        // Showing consumes the loaded ad, so both read as not loaded afterwards.
        assertFalse(ads.IsInterstitialLoaded("i1") || ads.AreRewardedVideosLoaded(new String[] {"r1"}));
        // DisableAds hides the shown "top" banner, and later loads fail with a load-failed event.
        ads.DisableAds();
        ads.LoadBanner("late");
        assertFalse(ads.IsReadyForAds() || ads.IsBannerShown("top"));
        // Each event's data is its zone name, listed in the order the actions happened.
        assertEquals(List.of("sys_ads_interstitial_shown i1", "sys_ads_rewarded_video_rewarded r1", "sys_ads_banner_hidden top",
                "sys_ads_banner_load-failed late"), events);
    }
}
