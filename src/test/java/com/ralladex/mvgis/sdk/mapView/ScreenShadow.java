/*
 * Routes every SurfaceView's holder to an in-memory screen. The test calls create to allocate a
 * bitmap and fire surfaceCreated; the view then locks canvases on that bitmap, and each
 * unlockCanvasAndPost publishes a copy that lastFrame hands to the test thread.
 */
package com.ralladex.mvgis.sdk.mapView;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Test stand-in for the device's screen: Robolectric's SurfaceView holder has no surface, so this
 * shadow gives MapView a holder whose surface is valid and whose canvas draws into a Bitmap.
 */
@Implements(SurfaceView.class)
public class ScreenShadow extends ShadowSurfaceView {
    /**
     * There is one Screen per shadowed view, so each MapView gets its own holder and callbacks.
     */
    private final Screen screen = new Screen();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return screen;
    }

    public static class Screen implements SurfaceHolder {
        private final List<Callback> callbacks = new ArrayList<>();
        /**
         * Surface validity is forced to true so the view treats the surface as drawable.
         */
        private final Surface surface = new Surface() {
            @Override
            public boolean isValid() {
                return true;
            }
        };
        /**
         * A single backing bitmap, reused by every lockCanvas, so what was drawn before stays
         * until the view paints over it. It is null until create, so locking a canvas earlier
         * fails.
         */
        private Bitmap bitmap;
        /**
         * Volatile because the test thread reads it while frames are posted by whichever thread
         * draws.
         */
        private volatile Bitmap posted;

        /** Fires surfaceCreated as the device does once the view is on screen of the given size. */
        public void create(int width, int height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            for (Callback callback : callbacks) callback.surfaceCreated(this);
        }

        public void destroy() {
            for (Callback callback : callbacks) callback.surfaceDestroyed(this);
        }

        /** The last frame posted, or null before the first. */
        public Bitmap lastFrame() {
            return posted;
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Canvas lockCanvas() {
            // The dirty rectangle is ignored: every lock draws onto the whole bitmap.
            return new Canvas(bitmap);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // An immutable copy, so later drawing into the backing bitmap cannot change a frame
            // the test is inspecting.
            posted = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }

        @Override
        public Surface getSurface() {
            return surface;
        }
    }
}
