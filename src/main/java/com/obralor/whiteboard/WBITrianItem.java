/*
 * Draws a triangle with its apex at the top center of its shape rectangle and its base along the
 * bottom edge, with pen width and color as its style options. updateDraw sets the rectangle from a
 * drag, paint strokes the three sides, and createShapePath returns the same outline as a closed
 * path.
 */
package com.obralor.whiteboard;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

public class WBITrianItem extends WBRectBase {

    public WBITrianItem() {
        addStyleFlag(StylePenWidth | StyleColor);
    }

    public static WBItem createItem() {
        return new WBITrianItem();
    }

    @Override
    public void paint(Canvas canvas, Paint pen) {
        RectF rc = shapeRect();
        // The right point mirrored through the center lands on rc.left; e.g. rect 10..50 gives
        // centerX 30 and left 10.
        float centerX = (rc.left + rc.width() / 2);	// 中点
        float top = rc.top;  // 上点
        float right = rc.right;  // 右点
        float bottom = rc.bottom;	// 底边
        float left = centerX - (right - centerX);	// 左点

        canvas.drawLine(centerX, top, right, bottom, pen);
        canvas.drawLine(right, bottom, left, bottom, pen);
        canvas.drawLine(left, bottom, centerX, top, pen);
    }

    @Override
    public void updateDraw(PointF ptS, PointF ptE) {
        // 以起点为顶点，对称计算左侧坐标
        PointF ptSN = new PointF(ptS.x - (ptE.x - ptS.x), ptS.y);
        // The drag start becomes the apex: start (100,20) and end (140,80) give a rectangle
        // 60..140 by 20..80, centered on x 100.
        RectF rcShape = new RectF(ptSN.x, ptSN.y, ptE.x, ptE.y);
        rcShape = toFixedPrecision(rcShape);
        setShapeRect(rcShape);
    }

    @Override
    public Path createShapePath() {
        RectF rc = shapeRect();
        float centerX = (rc.left + rc.width() / 2);	// 中点
        float top = rc.top;  // 上点
        float right = rc.right;  // 右点
        float bottom = rc.bottom;	// 底边
        // As in paint, this works out to rc.left, so the path follows the stroked lines.
        float left = centerX - (right - centerX);	// 左点

        Path path = new Path();
        path.moveTo(centerX, top);  // 上点
        path.lineTo(right, bottom);  // 右点
        path.lineTo(left, bottom);  // 左点
        path.lineTo(centerX, top);  // 上点
        path.close();
        return path;
    }
}
