/*
 * A WallpaperService whose engine builds a DrawWatchFace once the surface has a size and then
 * redraws on the main looper: each drawFrame locks the canvas, fills it black, draws the face at a
 * position that follows the home screen's scroll offset, posts the canvas and schedules the next
 * frame. The loop runs only while the engine is visible and a face exists; hiding, losing the
 * surface or destroying the engine removes the pending callback, and a later
 * onVisibilityChanged(true), offset change or surface change starts it again.
 */
package com.peltera.watchface.daringgraphite.watchface;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * The live wallpaper: the face in its widget frame, drawn every "updateTime" ms while visible.
 */
public class WatchFaceWallpaper extends WallpaperService {

    private final String SHARED_PREF_NAME = "DaringGraphite_Prefs";

    @Override
    public Engine onCreateEngine() {
        return new WatchFaceEngine();
    }

    private class WatchFaceEngine extends Engine {

        /**
         * All frames run on the main looper, so drawFrame never overlaps itself.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable drawRunnable = new Runnable() {
            @Override
            public void run() {
                drawFrame();
            }
        };
        private SharedPreferences sharedPrefs;
        private DrawWatchFace watchFace;
        private int width;
        /**
         * 0.5 is the centre screen, where the scroll shift in drawFrame is zero.
         */
        private float xOffset = 0.5f;
        private boolean visible;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            this.width = width;
            // The frame is 1.48 times the face: the face takes a little under two thirds of the
            // shorter side.
            watchFace = new DrawWatchFace(WatchFaceWallpaper.this, null, false, (int) (Math.min(width, height) / 1.6f));
            watchFace.resetEverything();
            drawFrame();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            if (visible) {
                drawFrame();
            } else {
                handler.removeCallbacks(drawRunnable);
            }
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            this.xOffset = xOffset;
            drawFrame();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            visible = false;
            handler.removeCallbacks(drawRunnable);
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onDestroy() {
            handler.removeCallbacks(drawRunnable);
            super.onDestroy();
        }

        private void drawFrame() {
            // Removing the pending callback first keeps a single frame scheduled, even when
            // visibility, offset and surface changes call in between.
            handler.removeCallbacks(drawRunnable);
            // Returning here also ends the loop, since nothing is rescheduled.
            if (watchFace == null || !visible) {
                return;
            }
            SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = holder.lockCanvas();
            // lockCanvas can return null when the surface is not ready; that frame is skipped but
            // the next is still scheduled.
            if (canvas != null) {
                try {
                    watchFace.onDraw();
                    // The black fill clears the last frame before setLiveWallpaper draws; with
                    // width 720 the x passed is 720 at xOffset 0, 360 at 0.5 and 0 at 1.
                    canvas.drawColor(Color.BLACK);
                    // Scrolling the home screen moves the face the other way, by up to half a
                    // screen.
                    watchFace.setLiveWallpaper(canvas, width / 2.0f + (0.5f - xOffset) * width);
                } finally {
                    // Posting in finally releases the canvas even when drawing throws.
                    holder.unlockCanvasAndPost(canvas);
                }
            }
            // updateTime defaults to 20 ms, about 50 frames a second.
            handler.postDelayed(drawRunnable, sharedPrefs.getInt("updateTime", 20));
        }
    }
}
