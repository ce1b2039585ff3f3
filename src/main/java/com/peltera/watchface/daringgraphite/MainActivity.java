/*
 * Shows the face in the activity's ImageView, sized to the shorter side of the display in pixels,
 * and stops and restarts its refresh as the activity pauses and resumes.
 */
package com.peltera.watchface.daringgraphite;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.peltera.watchface.daringgraphite.watchface.DrawWatchFace;

/**
 * The app's own screen: the face drawn live into an ImageView.
 */
public class MainActivity extends Activity {

    private DrawWatchFace watchFace;
    private boolean isPaused;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Taking the smaller of width and height keeps the face square in either orientation; at
        // 720 x 1280 it is 720.
        watchFace = new DrawWatchFace(this, (ImageView) findViewById(R.id.watch_face), false,
                Math.min(metrics.widthPixels, metrics.heightPixels));
        watchFace.createWatch();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isPaused is false on the first resume after onCreate, so only a resume following onPause
        // restarts the face; isWatchfaceReady keeps both paths away from a face that is not ready.
        if (isPaused && watchFace.isWatchfaceReady()) {
            watchFace.onVisibilityChanged(true);
            watchFace.start();
        }
        isPaused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (watchFace.isWatchfaceReady()) {
            watchFace.endWatchRefresh();
            watchFace.onVisibilityChanged(false);
        }
        isPaused = true;
    }
}
