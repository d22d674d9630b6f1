/*
 * Models items whose geometry is a single segment, a LineF from (x1,y1) to (x2,y2), on top of
 * WBItem. Drawing rebuilds the segment from the begin and end points, moving shifts both ends, and
 * resizing moves one endpoint relative to a snapshot taken at beginResize. The segment's
 * coordinates are exchanged through the x1, y1, x2 and y2 props, and they define the bounding rect
 * that invalidate repaints.
 */
package com.obralor.whiteboard;

import android.graphics.PointF;
import android.graphics.RectF;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

public class WBLineBase extends WBItem {
    /**
     * The live segment, and a copy of it saved when resizing starts.
     */
    private LineF m_shapeLine = new LineF();
    private LineF m_resizeStart = new LineF();

    public WBLineBase() {

    }

    public LineF shapeLine() {
        return m_shapeLine;
    }

    public void setShapeLine(LineF line) {
        m_shapeLine = line;
    }

    @Override
    public WritableMap itemProps(int prop) {
        WritableMap props = super.itemProps(prop);
        // GeomProp adds the four coordinates as doubles.
        if ((prop & GeomProp) != 0) {
            LineF line = shapeLine();
            props.putDouble("x1", line.x1);
            props.putDouble("y1", line.y1);
            props.putDouble("x2", line.x2);
            props.putDouble("y2", line.y2);
        }
        return props;
    }

    @Override
    public boolean changeProps(ReadableMap props) {
        try {
            // Identity or type mismatches stop here, before any coordinate changes.
            if (!super.changeProps(props))
                return false;

            boolean shapeChanged = false;
            LineF line = shapeLine();
            // The LineF is changed in place, so coordinates missing from props keep their current
            // values.
            if (props.hasKey("x1")) {
                shapeChanged = true;
                line.x1 = (float)props.getDouble("x1");
            }
            if (props.hasKey("y1")) {
                shapeChanged = true;
                line.y1 = (float)props.getDouble("y1");
            }
            if (props.hasKey("x2")) {
                shapeChanged = true;
                line.x2 = (float)props.getDouble("x2");
            }
            if (props.hasKey("y2")) {
                shapeChanged = true;
                line.y2 = (float)props.getDouble("y2");
            }
            if (shapeChanged) {
                setShapeLine(line);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public PointF itemPos() {
        // Writes the start point into the base class's PointF and returns it, so the position
        // always tracks x1,y1.
        PointF p = super.itemPos();
        LineF line = shapeLine();
        p.set(line.x1, line.y1);
        return p;
    }

    @Override
    public void setItemPos(PointF pos) {
        // Moves the start to pos and keeps the segment's offset; only the new end is rounded, so
        // (0,0)-(10,5) moved to (3.4,2) becomes (3.4,2)-(13,7).
        LineF line = shapeLine();
        float xoff = line.x2 - line.x1;
        float yoff = line.y2 - line.y1;
        line.x1 = pos.x;
        line.y1 = pos.y;
        line.x2 = toFixedPrecision(pos.x + xoff);
        line.y2 = toFixedPrecision(pos.y + yoff);
        setShapeLine(line);
        setShapeChanged(true);
    }

    @Override
    public RectF boundingRect() {
        // Normalized so that reversed lines still give a positive rect, then grown by the pen
        // width on every side when pen width applies: (10,20)-(0,0) with width 2 gives
        // (-2,-2,12,22).
        RectF rect = super.boundingRect();
        LineF line = shapeLine();
        rect.set(line.x1, line.y1, line.x2, line.y2);
        normalizedRect(rect);
        if ((styleFlags() & StylePenWidth) != 0) {
            float w = -penWidth();
            rect.inset(w, w);
        }
        return rect;
    }

    @Override
    public int sizePoints() {
        return 2;
    }

    // start point uses direction 1 (top-left), end point direction 4 (bottom-right)
    @Override
    public void sizeMarks(WBSizeMark[] marks) {
        LineF line = shapeLine();
        marks[0].direction = WBSizeMark.TopLeft;
        marks[0].point.set(line.x1, line.y1);

        marks[1].direction = WBSizeMark.BottomRight;
        marks[1].point.set(line.x2, line.y2);
    }

    @Override
    public void updateDraw(PointF beginPos, PointF endPos) {
        setShapeLine(new LineF(beginPos.x, beginPos.y, endPos.x, endPos.y));
    }

    @Override
    public void beginResize(int markDirection, PointF pt) {
        // Copies the segment so that each updateResize works from the original ends plus the total
        // offset.
        m_resizeStart.set( shapeLine());
        super.beginResize(markDirection, pt);
    }

    @Override
    public void updateResize(int direction, float xoff, float yoff) {
        // Moves only the grabbed endpoint and rounds it; other directions are ignored. A segment
        // (0,0)-(10,10) dragged by the BottomRight mark by (3,-1) becomes (0,0)-(13,9).
        LineF sl = m_resizeStart;
        if (WBSizeMark.TopLeft == direction) {
            m_shapeLine.set(toFixedPrecision(sl.x1 + xoff),
                    toFixedPrecision(sl.y1 + yoff), sl.x2, sl.y2);
            setShapeLine(m_shapeLine);
        } else if (WBSizeMark.BottomRight == direction) {
            m_shapeLine.set(sl.x1, sl.y1,
                    toFixedPrecision(sl.x2 + xoff),
                    toFixedPrecision(sl.y2 + yoff));
            setShapeLine(m_shapeLine);
        }
    }
}
