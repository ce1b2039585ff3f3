/*
 * Gives a wallpaper engine a surface backed by an in-memory ARGB bitmap, so each frame the engine
 * draws can be read back pixel by pixel.
 */
package com.peltera.watchface.daringgraphite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.android.internal.view.BaseSurfaceHolder;

/**
 * Host stand-in: the wallpaper surface that Android would give the engine, here a bitmap.
 */
public class HostSurfaceHolder extends BaseSurfaceHolder {

    public final Bitmap bitmap;

    public HostSurfaceHolder(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    public Canvas lockCanvas() {
        // Every lock wraps the same bitmap in a new Canvas, so frames pile up in one place and
        // posting has nothing to swap.
        return new Canvas(bitmap);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        // The dirty rectangle is ignored and the whole bitmap is handed out.
        return lockCanvas();
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
    }

    @Override
    public void onUpdateSurface() {
    }

    @Override
    public void onRelayoutContainer() {
    }

    @Override
    public boolean onAllowLockCanvas() {
        return true;
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }
}
