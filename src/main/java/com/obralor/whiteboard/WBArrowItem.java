package com.obralor.whiteboard;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * 箭头素材项目
 * */
public class WBArrowItem extends WBLineBase {

    // 公有成员部分

    // 创建对象方法
    public static WBItem createItem() {
        return new WBArrowItem();
    }

    // 构造函数
    public WBArrowItem() {
        // 设置样式标识
        this.addStyleFlag(StylePenWidth | StyleColor);
    }

    // 私有成员部分

    // 箭头路径对象
    private Path m_path = null;
    // 形状边界
    private RectF m_boundingRect = new RectF();

    /**
     * 清除形状路径
     * */
    public void clearPath() {
        // Dropping the cached path makes the next paint or bounds query rebuild it from the
        // current line and pen width.
        if (null != m_path) {
            m_path.reset();
            m_path = null;
        }
    }

    /**
     * 创建形状路径
     * */
    public void createPath() {
        // The path is built only once and cached. setShapeLine and setPenWidth clear it.
        if (null == m_path) {
            // 创建形状路径
            m_path = new Path();
            // 获取线段
            LineF line = this.shapeLine();
            // 求线段角度
            double angle = Math.atan2(line.y1 - line.y2, line.x1 - line.x2);
            // The angle points from the tip (x2, y2) back toward the start, so both head arms open
            // backward from the tip.
            double cosAngle = Math.cos(angle);
            double sinAngle = Math.sin(angle);
            // Each arm reaches 24 along the line and 15 to one side of it. For a line from (0,0)
            // to (100,0), the arms end at (76,-15) and (76,15).
            double lenSin = sinAngle * 24.0;
            double lenCos = cosAngle * 24.0;
            double offSin = sinAngle * 15.0;
            double offCos = cosAngle * 15.0;
            // 创建路径
            m_path.moveTo(line.x1, line.y1);
            m_path.lineTo(line.x2, line.y2);
            m_path.lineTo((float)(line.x2 + (lenCos - offSin)), (float)(line.y2 + (lenSin + offCos)));
            // Moving back to the tip makes the second arm start at the tip, not at the end of the
            // first arm.
            m_path.moveTo(line.x2, line.y2);
            m_path.lineTo((float)(line.x2 + (lenCos + offSin)), (float)(line.y2 - (offCos - lenSin)));
            // 更新边界
            m_path.computeBounds(m_boundingRect, false);
            // 有轮廓时需要更新边界
            if ((this.styleFlags() & StylePenWidth) != 0) {
                // The pen width style grows the bounds by the full pen width on every side.
                int penWidth = this.penWidth();
                m_boundingRect.inset(-penWidth, -penWidth);
            }
        }
    }

    /**
     * 设置图形线性
     * @param line 图形线性
     * */
    @Override
    public void setShapeLine(LineF line) {
        // 设置线段
        super.setShapeLine(line);
        // 清除路径
        this.clearPath();
    }

    /**
     * 设置笔宽
     * @param width 笔宽
     * */
    @Override
    public void setPenWidth(int width) {
        // 设置笔宽
        super.setPenWidth(width);
        // 清除路径
        this.clearPath();
    }

    /**
     * 绘制方法
     * @param canvas 画布
     * @param paint 画笔
     * */
    @Override
    public void paint(Canvas canvas, Paint paint) {
        // 创建形状路径
        this.createPath();
        // 绘制路径
        canvas.drawPath(m_path, paint);
    }

    /**
     * 获取包围矩形
     * @return 从边界坐标获取矩形
     * */
    @Override
    public RectF boundingRect() {
        // 调用基类方法
        RectF rect = super.boundingRect();
        // 创建形状路径, 更新边界
        this.createPath();
        // 设置边界
        rect.set(m_boundingRect);
        // 返回结果
        return rect;
    }

    /**
     * 创建形状路径
     * @return 形状路径
     * */
    @Override
    public Path createShapePath() {
        // 创建形状路径
        this.createPath();
        // 创建路径
        if (null != m_path) {
            // Returns a copy, so callers cannot change the cached path.
            Path path = new Path();
            // 添加路径
            path.addPath(m_path);
            // 返回结果
            return path;
        }
        return null;
    }

}
