/*
 * Paints a grey rectangle behind every day whose month index equals the one given at construction.
 * shouldDecorate copies each day into one reused Calendar and compares its MONTH field. decorate
 * installs a shape that fills the middle 80% of the day cell.
 */
package com.cyvotec.materialcalendar.decorators;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.Calendar;

public class RNDayViewDecorator implements DayViewDecorator {
    private static final int color = Color.parseColor("#d7d7d7");

    private final int currentMonth;
    private final Calendar calendar = Calendar.getInstance();

    /**
     * Uses Calendar.MONTH numbering, where January is 0. The year is not compared, so the same
     * month in any year matches.
     */
    public RNDayViewDecorator(int currentMonth) {
        this.currentMonth = currentMonth;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        day.copyTo(calendar);
        int month = calendar.get(Calendar.MONTH);
        return currentMonth == month;
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setBackgroundDrawable(new ShapeDrawable(new Shape() {
            @Override
            public void draw(Canvas canvas, Paint paint) {
                int paintColor = paint.getColor();
                if (color != 0) {
                    paint.setColor(color);
                }
                // Insets 10% on each side, e.g. a 40 x 40 px cell gets a rectangle from 4 to 36 on
                // both axes.
                canvas.drawRect(
                        canvas.getWidth() * 0.1f,
                        canvas.getHeight() * 0.1f,
                        canvas.getWidth() * 0.9f,
                        canvas.getHeight() * 0.9f,
                        paint);
                // Puts back the paint's previous color so the drawable's paint is left as it was
                // found.
                paint.setColor(paintColor);
            }
        }));
    }
}
