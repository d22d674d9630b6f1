/*
 * Draws a filled dot behind a text line, centred on the line horizontally and sized and placed
 * from the whole canvas height; its colour is fixed at construction.
 */
package com.cyvotec.materialcalendar.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.LineBackgroundSpan;

/**
 * 标记的点
 */

public class RNLineSpan implements LineBackgroundSpan {

    private final int color;

    private Paint mPaint;

    /**
     * No paint is created here, so drawBackground draws nothing.
     */
    public RNLineSpan() {
        this.color = 0;
    }

    public RNLineSpan(int color) {
        this.color = color;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);//画实心点
        mPaint.setAntiAlias(true);
        mPaint.setColor(color);
    }

    @Override
    public void drawBackground(Canvas canvas, Paint paint,
                               int left, int right, int top, int baseline, int bottom,
                               CharSequence charSequence,
                               int start, int end, int lineNum) {

        final int oldColor = paint.getColor();
        if (mPaint != null) {
            // For canvas height 100, top 0, bottom 40: y = 20 - 50 + 80 = 50, radius 8.
            canvas.drawCircle((left + right) / 2, (top + bottom) / 2 - canvas.getHeight() / 2 + canvas.getHeight() * 0.8F, canvas.getHeight() * 0.08F, mPaint);

        }
        paint.setColor(oldColor);
    }
}
