package com.cyvotec.materialcalendar;

/**
 * Told of each vertical swipe on the calendar: direction 1 down, -1 up, 0 within the threshold;
 * diff is the pixel offset from the press point.
 */
public interface OnTouchSwipeListener {
    void onTouchSwipe(RNMaterialCalendarView view, int direction, float diff);
}
