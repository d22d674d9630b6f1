/*
 * Highlights one chosen day, which defaults to today. The highlight is an oval background in a
 * color from a color string, plus white text. A white line span can also be added to mark an
 * event. The constructor and setColor build the oval drawable. The setters change the target day
 * and which parts are drawn, and shouldDecorate matches the single day by equality.
 */
package com.cyvotec.materialcalendar.decorators;

import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.style.ForegroundColorSpan;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.cyvotec.materialcalendar.spans.RNLineSpan;

import java.util.Calendar;

public class RNOneDayViewDecorator implements DayViewDecorator {
    private CalendarDay date;
    private static final int color = Color.parseColor("#55b14b");
    private ShapeDrawable drawable;
    private final Calendar calendar = Calendar.getInstance();
    private boolean hasBackground;
    private boolean hasEvent;

    /**
     * A null date falls back to today. The background starts on and the event line starts off.
     */
    public RNOneDayViewDecorator(CalendarDay date, String color) {
        if (date != null) {
            this.date = date;
        } else {
            this.date = CalendarDay.today();
        }
        OvalShape oval = new OvalShape();
        drawable = new ShapeDrawable(oval);
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse. The same
        // applies in setColor.
        drawable.getPaint().setColor(Color.parseColor(color));

        hasBackground = true;
        hasEvent = false;
    }

    /**
     * Unlike the constructor, a null here is kept, so shouldDecorate then matches no day.
     */
    public void setDate(CalendarDay date) {
        this.date = date;
    }

    public void setColor(String color) {
        OvalShape oval = new OvalShape();
        // A new drawable is built each time, so a drawable already handed to a day view keeps the
        // old color.
        drawable = new ShapeDrawable(oval);
        drawable.getPaint().setColor(Color.parseColor(color));
    }

    public void setHasBackground(boolean hasBackground) {
        this.hasBackground = hasBackground;
    }

    public void setHasEvent(boolean hasEvent) { this.hasEvent = hasEvent; }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return date != null && day.equals(date);
    }

    @Override
    public void decorate(DayViewFacade view) {
        // The two parts are independent. With the background off and the event on, only the white
        // line is added.
        if (hasBackground) {
            view.setBackgroundDrawable(drawable);
            view.addSpan(new ForegroundColorSpan(Color.WHITE));
        }
        if (hasEvent) {
            view.addSpan(new RNLineSpan(Color.WHITE));
        }
    }
}
