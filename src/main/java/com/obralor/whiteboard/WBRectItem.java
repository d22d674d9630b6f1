/*
 * Draws a plain rectangle from the base shape, sorting its edges first so that a rectangle dragged
 * up or left draws and gives the same shape path as one dragged down-right.
 */
package com.obralor.whiteboard;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class WBRectItem extends WBRectBase {

    public WBRectItem() {
        addStyleFlag(StylePenWidth | StyleColor);
    }

    public static WBItem createItem() {
        return new WBRectItem();
    }

    @Override
    public void paint(Canvas c, Paint p) {
        c.drawRect(shapeRectNormalized(), p);
    }

    @Override
    public Path createShapePath() {
        Path path = new Path();
        path.addRect(shapeRectNormalized(), Path.Direction.CCW);
        return path;
    }
}
