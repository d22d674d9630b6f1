package com.obralor.whiteboard;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

public class WBITrianItem extends WBRectBase {

    public WBITrianItem() {
        addStyleFlag(3);
    }

    public static WBItem createItem() {
        return new WBITrianItem();
    }

    @Override
    public void paint(Canvas hdc, Paint pen) {
        RectF rc = shapeRect();
        // The right point mirrored through the center lands on rc.left; e.g. rect 10..50 gives cx
        // 30 and cr 10.
        float cx = (rc.left + rc.width() / 2);	// 中点
        float ct = rc.top;  // 上点
        float cl = rc.right;  // 右点
        float cb = rc.bottom;	// 底边
        float cr = cx - (cl - cx);	// 左点

        hdc.drawLine(cx, ct, cl, cb, pen);
        hdc.drawLine(cl, cb, cr, cb, pen);
        hdc.drawLine(cr, cb, cx, ct, pen);
    }

    @Override
    public void updateDraw(PointF ptS, PointF ptE) {
        // 以起点为顶点，对称计算左侧坐标
        PointF ptSN = new PointF(ptS.x - (ptE.x - ptS.x), ptS.y);
        RectF rcShape = new RectF(ptSN.x, ptSN.y, ptE.x, ptE.y);
        rcShape = toFixedPrecision(rcShape);
        setShapeRect(rcShape);
    }

    @Override
    public Path createShapePath() {
        RectF rc = shapeRect();
        float cx = (rc.left + rc.width() / 2);	// 中点
        float ct = rc.top;  // 上点
        float cl = rc.right;  // 右点
        float cb = rc.bottom;	// 底边
        float cr = cx - (cl - cx);	// 左点

        Path path = new Path();
        path.moveTo(cx, ct);  // 上点
        path.lineTo(cl, cb);  // 右点
        path.lineTo(cr, cb);  // 左点
        // Returns to the apex before close(), so the outline is closed for filling or hit tests.
        path.lineTo(cx, ct);  // 上点
        path.close();
        return path;
    }
}
