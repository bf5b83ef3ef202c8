/*
 * Runs one pass through the SDK inside a Robolectric test so its features can be seen working
 * together. startApp prepares the environment in a fixed order: native library, then activity,
 * then the reported GL ES version. writeConfig builds a config folder on disk. run then drives
 * Ivory_Java.Instance through config, events, analytics, remote configs, ads and the debug view,
 * printing results to standard output. The helpers are public and static so IvorySdkTest reuses
 * them for its own setup.
 */
package com.torverel.ivorysdk.core.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.torverel.ivorysdk.core.IvoryDebugFragment;
import com.torverel.ivorysdk.core.Ivory_Java;
import com.torverel.ivorysdk.core.PlatformHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** An app that uses each part once and prints what comes back. Run: mvn -q test -Dtest=IvoryExample */
@RunWith(RobolectricTestRunner.class)
public class IvoryExample {
    /** The app's part: the native library loaded, the activity handed over, GL ES 2.0 reported. */
    public static ActivityController<FragmentActivity> startApp() {
        // Loaded first so the native methods, such as PlatformHelper's log calls, can bind before
        // any SDK call reaches them.
        System.loadLibrary("ivorycore");
        ActivityController<FragmentActivity> app = Robolectric.buildActivity(FragmentActivity.class).setup();
        // The activity is handed over before any other SDK call, as PlatformHelper requires.
        PlatformHelper.Instance.SetActivity(app.get());
        // 0x20000 puts 2 in the high 16 bits and 0 in the low 16, which is GL ES 2.0.
        reportGlEsVersion(0x20000);
        return app;
    }

    public static void reportGlEsVersion(int version) {
        // Replaces the configuration the shadow ActivityManager returns, so later reads of
        // reqGlEsVersion see the given value; tests call it again to switch versions mid-test.
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = version;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(info);
    }

    /** A config folder with two texts and a few remote values. */
    public static String writeConfig() throws IOException {
        Path config = Files.createTempDirectory("ivory");
        Files.writeString(config.resolve("localizations.txt"), "hello=Hello\nbye=Goodbye\n");
        // Each line is key=value; lives=3 and speed=1.5 let the same store be read back as long,
        // double and string.
        Files.writeString(config.resolve("remote_configs.txt"), "sound=true\nlives=3\nspeed=1.5\nname=Ivory\n");
        return config.toString();
    }

    @Test
    public void run() throws Exception {
        startApp();
        // Sends Robolectric's captured log output, including the SDK's IvoryCore lines, to the
        // console.
        ShadowLog.stream = System.out;
        Ivory_Java ivory = Ivory_Java.Instance;
        // LoadConfig must run before texts are read, since they come from localizations.txt in
        // that folder.
        System.out.println("LoadConfig: " + ivory.LoadConfig(writeConfig()));
        System.out.println("texts: " + ivory.Localizations.GetLocalizedText("hello") + ", " + ivory.Localizations.GetLocalizedText("bye"));

        ivory.Events.AddOneTimeListener("greet", (name, data) -> System.out.println("listener got " + name + " " + data));
        ivory.Events.Emit("greet", "hi");

        ivory.Analytics.Initialize();
        ivory.Analytics.LogEvent("start", new Bundle());
        ivory.Analytics.StartTrace("boot");
        ivory.Analytics.SetTraceAttribute("boot", "mode", "example");
        ivory.Analytics.IncrementTraceMetric("boot", "steps", 4);
        ivory.Analytics.StopTrace("boot");

        ivory.RemoteConfigs.Initialize();
        // Downloads and applies in one step, so values from remote_configs.txt are readable on the
        // next line.
        ivory.RemoteConfigs.DownloadAndApplyRemoteConfig();
        System.out.println("remote lives: " + ivory.RemoteConfigs.GetLongValue("lives", 0) + ", speed: " + ivory.RemoteConfigs.GetDoubleValue("speed", 0));

        ivory.Ads.Initialize();
        ivory.Ads.LoadBanner("top");
        ivory.Ads.ShowBanner("top");
        System.out.println("banner shown: " + ivory.Ads.IsBannerShown("top") + ", view: " + ivory.Ads.GetBannerView("top"));
        ivory.Ads.LoadInterstitial("level-end");
        ivory.Ads.ShowInterstitial("level-end");
        ivory.Ads.LoadRewardedVideo("extra-life");
        ivory.Ads.ShowRewardedVideo("extra-life");

        ivory.Debug.Show();
        View debugView = IvoryDebugFragment.instance.getView();
        // A press at (10,20) and a release at (30,40); the debug view passes both positions on to
        // native code.
        debugView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        debugView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 30, 40, 0));
    }
}
