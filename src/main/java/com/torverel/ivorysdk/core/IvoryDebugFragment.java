/*
 * Hosts one OpenGL ES 2 surface whose drawing and input are handled by native code. onCreateView
 * inflates the layout, attaches a RendererWrapper that forwards each GL callback to native
 * methods, and installs a touch listener that forwards the touch position and pressed state. The
 * static instance field allows only one live fragment at a time: onCreateView sets it and
 * onDestroyView clears it and tells the native side to tear down. SetGLSurfaceViewRect places the
 * surface's container as a fraction of the display.
 */
package com.torverel.ivorysdk.core;

import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class IvoryDebugFragment extends Fragment {
    /**
     * Set by onCreateView and cleared only by onDestroyView of the same fragment; while it is
     * non-null, any further fragment refuses to build a view.
     */
    public static IvoryDebugFragment instance;
    /**
     * Stays null when the GL ES check fails, which makes SetGLSurfaceViewRect, onPause and
     * onResume do nothing.
     */
    private GLSurfaceView _glSurfaceView = null;

    /**
     * Arguments are fractions of the display: on a 1080x1920 display, x=0.25 and width=0.5 give
     * leftMargin 270 and width 540. The params go on the surface's parent, which must be a
     * FrameLayout or the cast throws.
     */
    public void SetGLSurfaceViewRect(final float x, final float y, final float width, final float height) {
        if (_glSurfaceView != null) {
            FrameLayout p = (FrameLayout) _glSurfaceView.getParent();
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int)(width * metrics.widthPixels),
                                                                       (int)(height * metrics.heightPixels));
            lp.leftMargin = (int)(x * metrics.widthPixels);
            lp.topMargin = (int)(y * metrics.heightPixels);
            p.setLayoutParams(lp);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (_glSurfaceView != null) {
            _glSurfaceView.onPause();
            // Native teardown runs on every pause, not only when the view is destroyed.
            nativeOnDestroy();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        if (_glSurfaceView != null) {
            _glSurfaceView.onResume();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        PlatformHelper.Instance.LogNative("IvoryDebugFragment.onDestroyView() has been called.");
        // A fragment rejected in onCreateView never owned the static slot, so its destroy must not
        // tear down or clear the live instance.
        if (instance != this) return;
        nativeOnDestroy();
        instance = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (instance != null) {
            PlatformHelper.Instance.LogErrorNative("Trying to create a second IvoryDebugFragment!");
            return null;
        }
        View v = null;
        instance = this;

        final int glEsVersion = PlatformHelper.Instance.GetReqGlEsVersion();
        // Below 0x20000 the view stays null, so no surface or touch handling is set up.
        if (glEsVersion >= 0x20000) {
            PlatformHelper.Instance.LogWarningNative("This device support OpenGL ES " + Integer.toHexString(glEsVersion));

            v = inflater.inflate(R.layout.ivorydebugfragment, container, false);
            _glSurfaceView = v.findViewById(R.id.glSurfaceViewID);
            _glSurfaceView.setEGLContextClientVersion(2);
            _glSurfaceView.setRenderer(new RendererWrapper());

            v.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, final MotionEvent motionEvent) {
                    // The position is sent for every event, so move events update the coordinates
                    // without changing the pressed flag.
                    nativeOnTouch(motionEvent.getX(), motionEvent.getY());

                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        nativeOnTouchDown(true);
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                        nativeOnTouchDown(false);
                    }
                    // Consuming the event keeps the later move, up and cancel events of the same
                    // gesture coming to this listener.
                    return true;
                }
            });
        } else {
            PlatformHelper.Instance.LogErrorNative("This device does not support OpenGL ES 2.");
        }

        return v;
    }

    private native void nativeOnDestroy();
    private native void nativeOnTouch(float x, float y);
    private native void nativeOnTouchDown(boolean isTouchDown);

    /**
     * GLSurfaceView calls these on its render thread, so the native callbacks run there and not on
     * the UI thread.
     */
    public class RendererWrapper implements GLSurfaceView.Renderer {
        public void onSurfaceCreated(GL10 unused, EGLConfig config) {
            nativeOnSurfaceCreated();
        }

        public void onSurfaceChanged(GL10 unused, int width, int height) {
            nativeOnSurfaceChanged(width, height);
        }

        public void onDrawFrame(GL10 unused) {
            nativeOnDrawFrame();
        }

        public native void nativeOnSurfaceCreated();
        public native void nativeOnSurfaceChanged(int width, int height);
        public native void nativeOnDrawFrame();
    }
}
