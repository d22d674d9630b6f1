/*
 * A straight line item that uses pen width and colour. Its static createItem is what
 * WBItem.factoryOfType returns for ItemLine, and its two-point path feeds hit testing.
 */
package com.obralor.whiteboard;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class WBLineItem extends WBLineBase {
    public WBLineItem() {
        addStyleFlag(StylePenWidth | StyleColor);
    }

    static public WBItem createItem() {
        return new WBLineItem();
    }

    @Override
    public void paint(Canvas p, Paint pen) {
        LineF line = shapeLine();
        p.drawLine(line.x1, line.y1, line.x2, line.y2, pen);
    }

    @Override
    public Path createShapePath() {
        LineF line = shapeLine();
        Path path = new Path();
        path.moveTo(line.x1, line.y1);
        path.lineTo(line.x2, line.y2);
        return path;
    }
}
