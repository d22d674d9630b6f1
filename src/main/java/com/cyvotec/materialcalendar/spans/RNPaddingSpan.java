/*
 * Lifts spanned text by a quarter of the font ascent, applied identically when measuring and
 * drawing so layout and rendering agree.
 */
package com.cyvotec.materialcalendar.spans;

import android.text.TextPaint;
import android.text.style.SuperscriptSpan;

public class RNPaddingSpan  extends SuperscriptSpan {

    public RNPaddingSpan() {
        space = 0;
    }

    private final int space;

    @Override
    public void updateDrawState(TextPaint textPaint) {
        textPaint.baselineShift += (int) (textPaint.ascent() / 4);
    }

    @Override
    public void updateMeasureState(TextPaint textPaint) {
        textPaint.baselineShift += (int) (textPaint.ascent() / 4);
    }

}
