/*
 * Applies to every day. It swaps the selection drawable for an empty ColorDrawable and adds
 * padding to the label.
 */
package com.cyvotec.materialcalendar.decorators;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.cyvotec.materialcalendar.spans.RNPaddingSpan;

public class RNSelectedDayViewDecorator implements DayViewDecorator {
    private static final int color = Color.parseColor("#7f000000");

    public RNSelectedDayViewDecorator() {}

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // Matches all days, so the selection styling is the same everywhere.
        return true;
    }

    @Override
    public void decorate(DayViewFacade view) {
        // A ColorDrawable with no color draws nothing, which hides the default selection
        // highlight.
        view.setSelectionDrawable(new ColorDrawable());
        view.addSpan(new RNPaddingSpan());
    }
}
