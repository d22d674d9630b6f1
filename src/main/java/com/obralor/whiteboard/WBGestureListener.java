/*
 * Feeds each touch event to a platform GestureDetector, whose callback is this listener, and to a
 * ThreeTapDetector; the enable flags gate only the calls into the scene, not the detectors.
 */
package com.obralor.whiteboard;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Taps on the scene: a single tap goes to the scene's onSingleTapEvent, a three-finger tap to its
 * onThreeTapEvent, each only while enabled.
 */
public class WBGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final RNWBScene mScene;
    private final GestureDetector mDetector;
    private final ThreeTapDetector mThreeTap;
    private boolean mEnableTap = false;
    private boolean mEnableThreeTap = false;

    public WBGestureListener(RNWBScene scene) {
        mScene = scene;
        mDetector = new GestureDetector(scene.getContext(), this);
        mThreeTap = new ThreeTapDetector(ViewConfiguration.get(scene.getContext()));
    }

    public void setEnableTap(boolean enable) {
        mEnableTap = enable;
    }

    public void setEnableThreeTap(boolean enable) {
        mEnableThreeTap = enable;
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = mDetector.onTouchEvent(event);
        // The detector call comes first in the condition, so it sees every event even while
        // three-finger taps are disabled, and its pointer count and movement state stay current.
        if (mThreeTap.onTouchEvent(event) && mEnableThreeTap) {
            mScene.onThreeTapEvent();
            handled = true;
        }
        // True if the GestureDetector consumed the event or a three-finger tap fired.
        return handled;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return mEnableTap && mScene.onSingleTapEvent(event);
    }
}
