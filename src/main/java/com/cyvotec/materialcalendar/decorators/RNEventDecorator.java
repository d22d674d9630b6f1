/*
 * Marks every day in a stored set with a padding span and a green line span. setDates replaces the
 * set with a copy of the given collection. shouldDecorate is a set lookup, so it relies on
 * CalendarDay equality and hashing.
 */
package com.cyvotec.materialcalendar.decorators;

import android.graphics.Color;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.cyvotec.materialcalendar.spans.RNLineSpan;
import com.cyvotec.materialcalendar.spans.RNPaddingSpan;

import java.util.Collection;
import java.util.HashSet;

public class RNEventDecorator implements DayViewDecorator {
    /**
     * Starts empty, so no day is decorated until setDates is called.
     */
    private HashSet<CalendarDay> dates = new HashSet<CalendarDay>();

    private static final int color = Color.parseColor("#55b14b");

    public RNEventDecorator() { }

    public void setDates(Collection<CalendarDay> dates) {
        // Copies the collection, so later changes to the caller's collection do not change what is
        // marked.
        this.dates = new HashSet<CalendarDay>(dates);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return dates != null && dates.contains(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(new RNPaddingSpan());
        view.addSpan(new RNLineSpan(color));
    }
}
