package com.obralor.whiteboard;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;

/**
 * 虚线素材项目
 * */
public class WBDashItem extends WBLineBase {

    // 公有成员部分

    // 创建对象方法
    public static WBItem createItem() {
        // Factory for a new dash item. The constructor sets the pen width and colour styles.
        return new WBDashItem();
    }

    // 构造函数
    public WBDashItem() {
        // 设置样式标识
        this.addStyleFlag(StylePenWidth | StyleColor);
    }

    // 私有成员部分

    // 路径对象
    private Path mPath = null;

    /**
     * 设置图形线性
     *
     * @param line 图形线性
     */
    @Override
    public void setShapeLine(LineF line) {
        // 设置线段
        super.setShapeLine(line);
        // 清除缓存的路径
        if (null != this.mPath) {
            // The path is rebuilt from the new line at the next paint.
            this.mPath.reset();
            this.mPath = null;
        }
    }

    /**
     * 绘制方法
     * @param canvas 画布
     * @param paint 画笔
     * */
    @Override
    public void paint(Canvas canvas, Paint paint) {
        // 获取轮廓宽度
        int penWidth = this.penWidth();
        // 保存原路径效果, 按笔宽设置虚线效果
        PathEffect pathEffect = paint.getPathEffect();
        if (penWidth > 0) {
            // Dash is 4 times the pen width and gap is 2 times, so pen 3 gives 12 px on and 6 px
            // off. A pen width of 0 or less keeps the paint's own effect.
            paint.setPathEffect(new DashPathEffect(new float[]{penWidth * 4, penWidth * 2}, 0));
        }
        // 获取线段
        LineF line = this.shapeLine();
        // 创建路径
        if (null == mPath) {
            // 创建路径
            mPath = new Path();
            // 添加线段
            mPath.moveTo(line.x1, line.y1);
            mPath.lineTo(line.x2, line.y2);
        }
        // 绘制路径
        canvas.drawPath(mPath, paint);
        // 恢复原路径效果
        if (penWidth > 0) {
            // The saved effect is put back only when it was replaced, so later drawing with this
            // paint is not dashed.
            paint.setPathEffect(pathEffect);
        }
    }

    /**
     * 创建形状路径
     * @return 形状路径
     * */
    @Override
    public Path createShapePath() {
        // 获取线段
        LineF line = this.shapeLine();
        // 创建路径
        Path path = new Path();
        // Built fresh on each call and separate from the cached paint path, so callers may change
        // it.
        path.moveTo(line.x1, line.y1);
        path.lineTo(line.x2, line.y2);
        // 返回结果
        return path;
    }

}
