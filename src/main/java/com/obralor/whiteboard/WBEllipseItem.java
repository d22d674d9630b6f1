package com.obralor.whiteboard;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * 椭圆素材项目
 * */
public class WBEllipseItem extends WBRectBase {

    // 公有成员部分

    // 创建对象方法
    public static WBItem createItem() {
        // Factory for a new ellipse item. Both paint and createShapePath work on the normalized
        // shape rectangle.
        return new WBEllipseItem();
    }

    // 构造函数
    public WBEllipseItem() {
        // 设置样式标识
        this.addStyleFlag(StylePenWidth | StyleColor);
    }

    /**
     * 绘制方法
     * @param canvas 画布
     * @param paint 画笔
     * */
    @Override
    public void paint(Canvas canvas, Paint paint) {
        // 取正规化矩形
        RectF rect = this.shapeRectNormalized();
        // 绘制椭圆
        canvas.drawOval(rect, paint);
    }

    /**
     * 创建形状路径
     * @return 形状路径
     * */
    @Override
    public Path createShapePath() {
        // 创建路径
        Path path = new Path();
        // 获取形状矩形
        RectF rect = this.shapeRectNormalized();
        // 添加到路径
        path.addOval(rect, Path.Direction.CCW);
        // 返回结果
        return path;
    }

}
