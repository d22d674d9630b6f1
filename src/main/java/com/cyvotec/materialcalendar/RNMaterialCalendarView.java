/*
 * A React Native calendar view that decides per press whether a drag is vertical or horizontal. If
 * a press first moves more than the threshold vertically, the view takes the gesture from its
 * children and reports the vertical offset to the registered listener on each touch event. If it
 * first moves that far horizontally, interception stays off for the rest of that press and the
 * calendar handles the touch as usual. Separately, every layout request also posts a runnable that
 * measures and lays the view out again at its current size.
 */
package com.cyvotec.materialcalendar;

import android.view.MotionEvent;
import android.view.ViewGroup;

import com.facebook.react.uimanager.ThemedReactContext;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

public class RNMaterialCalendarView extends MaterialCalendarView {
    /**
     * Gesture threshold in pixels, shared by the intercept decision and the swipe direction test.
     */
    private int mFlingDistance;
    private boolean mPressed;
    private boolean mInterceptInited;
    private boolean mInterceptTouch;
    private float mPressDownX;
    private float mPressDownY;

    public RNMaterialCalendarView(ThemedReactContext context) {
        super(context);
        final float density = context.getResources().getDisplayMetrics().density;
        // 25 dp converted to pixels, e.g. density 2.0 gives 50 px and density 1.5 gives 37 px
        // after truncation.
        mFlingDistance = (int) (density * 25);
        // Fills the parent's width and takes only the height the calendar needs.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private OnTouchSwipeListener touchSwipeListener;

    public void setOnTouchSwipeListener(OnTouchSwipeListener listener) {
        touchSwipeListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPressDownX = ev.getX();
                mPressDownY = ev.getY();
                mPressed = true;
                mInterceptInited = false;
                mInterceptTouch = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // The decision is made once per press. Vertical movement is tested first, so a
                // move that passes the threshold on both axes at once is treated as vertical.
                if (mPressed && !mInterceptInited) {
                    if (Math.abs(ev.getY() - mPressDownY) > mFlingDistance) {
                        mInterceptInited = true;
                        mInterceptTouch = true;
                    } else if (Math.abs(ev.getX() - mPressDownX) > mFlingDistance) {
                        // Marks the decision as made without intercepting, so later vertical
                        // movement in the same press cannot take the gesture.
                        mInterceptInited = true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                mPressed = false;
                mInterceptTouch = false;
                break;
            default:
                break;
        }
        // Returning true sends the rest of the gesture to onTouchEvent below instead of the
        // children.
        return mInterceptTouch;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While intercepting, every event reports the offset from the press point. With a 50 px
        // threshold, a diff of 60 gives direction 1, -70 gives -1 and 20 gives 0.
        if (mInterceptTouch) {
            if (mPressed) {
                float diff = ev.getY() - mPressDownY;
                if (diff > mFlingDistance) {
                    if (touchSwipeListener != null) {
                        touchSwipeListener.onTouchSwipe(this, 1, diff);
                    }
                } else if (diff < -mFlingDistance) {
                    if (touchSwipeListener != null) {
                        touchSwipeListener.onTouchSwipe(this, -1, diff);
                    }
                } else {
                    if (touchSwipeListener != null) {
                        touchSwipeListener.onTouchSwipe(this, 0, diff);
                    }
                }
            }
            // The event is consumed so the calendar's own touch handling does not see a gesture it
            // was not given.
            return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        // Workaround for the RN layout system: force the measure and layout steps
        // so the view is properly measured and laid out after each layout request.
        this.post(mLayoutRunnable);
    }

    /**
     * Forces a measure with the exact current width and height, then a layout at the current
     * bounds.
     */
    private final Runnable mLayoutRunnable = new Runnable() {

        @Override
        public void run() {
            measure(
                    MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));

            layout(getLeft(), getTop(), getRight(), getBottom());
        }
    };
}
