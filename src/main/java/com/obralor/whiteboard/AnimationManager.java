package com.obralor.whiteboard;

import android.widget.OverScroller;

/**
 * Moves the scroll view's content along a fling, one step per computeScroll.
 */
public class AnimationManager {
    private final WBScrollView mScrollView;
    private final OverScroller mScroller;
    private boolean mFlinging = false;

    public AnimationManager(WBScrollView scrollView) {
        mScrollView = scrollView;
        mScroller = new OverScroller(scrollView.getContext());
    }

    /**
     * Starts a fling of the content offset from its current value at the given velocity
     * (offset pixels per second), bounded by the content size.
     */
    public void startFling(float velocityX, float velocityY) {
        stopAll();
        int maxX = (int) Math.max(0, mScrollView.getContentWidth() - mScrollView.getWidth());
        int maxY = (int) Math.max(0, mScrollView.getContentHeight() - mScrollView.getHeight());
        mScroller.fling((int) mScrollView.getContentXOffset(), (int) mScrollView.getContentYOffset(),
                (int) velocityX, (int) velocityY, 0, maxX, 0, maxY);
        mFlinging = true;
        mScrollView.postInvalidateOnAnimation();
    }

    public void computeFling() {
        if (!mFlinging) return;
        if (mScroller.computeScrollOffset()) {
            mScrollView.moveTo(mScroller.getCurrX(), mScroller.getCurrY());
            mScrollView.getScrollListener().onDidScroll();
            mScrollView.postInvalidateOnAnimation();
        } else {
            mFlinging = false;
        }
    }

    public void stopAll() {
        if (mFlinging) {
            mScroller.forceFinished(true);
            mFlinging = false;
        }
    }
}
