package com.obralor.whiteboard;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Recognises a tap of three fingers: three pointers down at once, lifted within the tap time
 * without moving past the touch slop.
 */
class ThreeTapDetector {
    private final int mTouchSlop;
    private int mMaxPointers = 0;
    private boolean mMoved = false;
    private float mDownX, mDownY;

    ThreeTapDetector(ViewConfiguration configuration) {
        mTouchSlop = configuration.getScaledTouchSlop();
    }

    /**
     * True on the event that ends a three-finger tap.
     */
    boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mMaxPointers = 1;
                mMoved = false;
                mDownX = event.getX();
                mDownY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mMaxPointers = Math.max(mMaxPointers, event.getPointerCount());
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - mDownX) > mTouchSlop || Math.abs(event.getY() - mDownY) > mTouchSlop) {
                    mMoved = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                return mMaxPointers == 3 && !mMoved
                        && event.getEventTime() - event.getDownTime() <= ViewConfiguration.getLongPressTimeout();
            default:
                break;
        }
        return false;
    }
}
