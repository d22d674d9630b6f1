/*
 * Once enabled, routes the scroll view's touch events to a scale detector, a gesture detector and
 * a three-tap detector. What they report becomes moves, zooms and flings on the scroll view, plus
 * calls on its scroll listener. mScaling is set between scale begin and scale end. While it is
 * set, drags, flings and long presses are ignored, so a pinch does not also pan.
 */
package com.obralor.whiteboard;

import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * While enabled, takes the scroll view's touches: a drag moves the content, a pinch zooms about
 * its focus, a fling goes to the AnimationManager; long presses and three-finger taps go to the
 * scroll view's listener.
 */
public class DragPinchManager extends GestureDetector.SimpleOnGestureListener
        implements ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {
    private final WBScrollView mScrollView;
    private final AnimationManager mAnimationManager;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    private final ThreeTapDetector mThreeTap;
    private boolean mScaling = false;

    public DragPinchManager(WBScrollView scrollView, AnimationManager animationManager) {
        mScrollView = scrollView;
        mAnimationManager = animationManager;
        mGestureDetector = new GestureDetector(scrollView.getContext(), this);
        mScaleDetector = new ScaleGestureDetector(scrollView.getContext(), this);
        mThreeTap = new ThreeTapDetector(ViewConfiguration.get(scrollView.getContext()));
    }

    public void enable() {
        // Replaces any touch listener the scroll view had; disable sets none.
        mScrollView.setOnTouchListener(this);
    }

    public void disable() {
        mScrollView.setOnTouchListener(null);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        if (mThreeTap.onTouchEvent(event)) {
            mScrollView.getScrollListener().onThreeTapEvent();
        }
        // Returning true consumes every event, so the view keeps receiving the rest of each
        // gesture.
        return true;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        // A new touch stops a running fling so the content stays under the finger.
        mAnimationManager.stopAll();
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (mScaling || e2.getPointerCount() > 1) return false;
        // distanceX and distanceY are the previous position minus the current one, so a finger
        // moving left by 10 pixels moves the content offset by +10.
        mScrollView.moveRelativeTo(distanceX, distanceY);
        mScrollView.getScrollListener().onDidScroll();
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (mScaling || e2.getPointerCount() > 1) return false;
        // Negated because finger velocity and offset velocity run in opposite directions: a
        // rightward fling at 1200 px/s moves the offset at -1200.
        mAnimationManager.startFling(-velocityX, -velocityY);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent event) {
        if (!mScaling) mScrollView.getScrollListener().onDidLongPress();
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        mScaling = true;
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // The factor is relative to the previous scale event, so 1.05 zooms 5% further about the
        // pinch focus.
        mScrollView.zoomCenteredRelativeTo(detector.getScaleFactor(),
                new PointF(detector.getFocusX(), detector.getFocusY()));
        mScrollView.getScrollListener().onDidZoom();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        mScaling = false;
        mScrollView.getScrollListener().onDidEndZooming();
    }
}
