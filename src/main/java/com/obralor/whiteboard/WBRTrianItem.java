/*
 * Draws a right triangle inside the item's rectangle, with the right angle at the left-bottom
 * corner and the hypotenuse from left-top to right-bottom. The raw, unsorted rectangle is used, so
 * dragging up or left mirrors the triangle.
 */
package com.obralor.whiteboard;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class WBRTrianItem extends WBRectBase {
    public static WBItem createItem() {
        return new WBRTrianItem();
    }

    public WBRTrianItem() {
        addStyleFlag(StylePenWidth | StyleColor);
    }

    /**
     * Draws three separate lines rather than a path, in the same vertex order as createShapePath.
     */
    @Override
    public void paint(Canvas c, Paint p) {
        RectF rc = shapeRect();
        float left = rc.left;
        float top = rc.top;
        float right = rc.right;
        float bottom = rc.bottom;
        c.drawLine(left, top, right, bottom, p);
        c.drawLine(right, bottom, left, bottom, p);
        c.drawLine(left, bottom, left, top, p);
    }

    @Override
    public Path createShapePath() {
        RectF rc = shapeRect();
        float left = rc.left;
        float top = rc.top;
        float right = rc.right;
        float bottom = rc.bottom;
        Path path = new Path();
        path.moveTo(left, top);
        path.lineTo(right, bottom);
        path.lineTo(left, bottom);
        path.lineTo(left, top);
        path.close();
        return path;
    }
}
