/*
 * Holds the activity that the native core queries for device facts, and declares the native log
 * calls it uses. SetActivity must run first: GetReqGlEsVersion dereferences _activity, which stays
 * null until then.
 */
package com.torverel.ivorysdk.core;

import android.app.ActivityManager;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

/**
 * Enum singleton, like Ivory_Java, for what the native core asks of the platform. The app hands it
 * its activity at start, before any other call.
 */
public enum PlatformHelper {
    Instance;

    private FragmentActivity _activity = null;

    public void SetActivity(@NonNull final FragmentActivity activity) {
        _activity = activity;
    }

    /**
     * The device's GL ES version, major in the high 16 bits and minor in the low 16.
     */
    public int GetReqGlEsVersion() {
        ActivityManager am = (ActivityManager) _activity.getSystemService(Context.ACTIVITY_SERVICE);
        // For example, 0x20000 means GL ES 2.0 and 0x10000 means 1.0.
        return am.getDeviceConfigurationInfo().reqGlEsVersion;
    }

    public native void LogNative(@NonNull final String message);
    public native void LogWarningNative(@NonNull final String message);
    public native void LogErrorNative(@NonNull final String message);
}
