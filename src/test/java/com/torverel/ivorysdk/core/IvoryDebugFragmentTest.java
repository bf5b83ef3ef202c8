package com.torverel.ivorysdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class IvoryDebugFragmentTest {
    private ActivityController<FragmentActivity> controller;
    private FragmentActivity activity;

    /** Does the app's part: the native library loaded and the activity handed to PlatformHelper. */
    @Before
    public void setUp() {
        System.loadLibrary("ivorycore");
        IvoryDebugFragment.instance = null;
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = controller.get();
        PlatformHelper.Instance.SetActivity(activity);
        reportGlEsVersion(0x20000);
    }

    private void reportGlEsVersion(int version) {
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = version;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
    }

    private IvoryDebugFragment show() {
        IvoryDebugFragment fragment = new IvoryDebugFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    static List<String> nativeLog(int priority) {
        return ShadowLog.getLogsForTag("IvoryCore").stream().filter(item -> item.type == priority)
                .map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void viewHoldsTheGlSurfaceOnAnEs2Device() {
        View view = show().getView();
        assertTrue(view.findViewById(R.id.glSurfaceViewID) instanceof GLSurfaceView);
        assertTrue(nativeLog(android.util.Log.WARN).contains("This device support OpenGL ES 20000"));
    }

    @Test
    public void noViewWithoutEs2AndNoneForASecondFragment() {
        reportGlEsVersion(0x10000);
        assertNull(show().getView());
        reportGlEsVersion(0x20000);
        assertNull(show().getView());
        assertEquals(List.of("This device does not support OpenGL ES 2.", "Trying to create a second IvoryDebugFragment!"),
                nativeLog(android.util.Log.ERROR));
    }

    @Test
    public void touchesReachNativeWithTheirPosition() {
        View view = show().getView();
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12, 34, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 40, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 56, 78, 0));
        assertEquals(List.of("touch down at 12,34", "touch up at 56,78"), nativeLog(android.util.Log.INFO));
    }

    @Test
    public void placementIsByFractionsOfTheDisplay() {
        IvoryDebugFragment fragment = show();
        fragment.SetGLSurfaceViewRect(0.25f, 0.1f, 0.5f, 0.5f);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) fragment.getView().getLayoutParams();
        assertEquals(List.of(metrics.widthPixels / 4, metrics.heightPixels / 10, metrics.widthPixels / 2, metrics.heightPixels / 2),
                List.of(lp.leftMargin, lp.topMargin, lp.width, lp.height));
    }

    @Test
    public void pauseAndDestroyTearDownNativeAndFreeTheSlot() {
        IvoryDebugFragment fragment = show();
        controller.pause();
        assertTrue(nativeLog(android.util.Log.INFO).get(0).startsWith("renderer torn down after"));
        controller.resume();
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        assertTrue(nativeLog(android.util.Log.INFO).contains("IvoryDebugFragment.onDestroyView() has been called."));
        assertNull(IvoryDebugFragment.instance);
        assertTrue(show().getView() != null);
    }

    @Test
    public void rendererCallbacksReachNative() {
        IvoryDebugFragment.RendererWrapper renderer = show().new RendererWrapper();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 640, 480);
        renderer.onDrawFrame(null);
        renderer.onDrawFrame(null);
        controller.pause();
        assertEquals(List.of("surface created", "surface changed to 640x480", "renderer torn down after 2 frames"),
                nativeLog(android.util.Log.INFO));
    }

    @Test
    public void platformLoggingKeepsItsLevels() {
        PlatformHelper.Instance.LogNative("info");
        PlatformHelper.Instance.LogWarningNative("warning");
        PlatformHelper.Instance.LogErrorNative("error");
        assertEquals(List.of("info", "warning", "error"),
                List.of(nativeLog(android.util.Log.INFO).get(0), nativeLog(android.util.Log.WARN).get(0), nativeLog(android.util.Log.ERROR).get(0)));
    }
}
