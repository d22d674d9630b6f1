/*
 * Holds a shape as a rectangle spanned by a start and an end corner, so right may be less than
 * left and bottom less than top. Subclasses draw inside this rectangle. Geometry is set by drawing
 * through updateDraw, by properties, by moving, or by handle resizing. For handle resizing,
 * beginResize takes a snapshot and each updateResize recomputes the rectangle from that snapshot
 * plus the total pointer offset. Bounds and the normalized view sort the edges before use.
 */
package com.obralor.whiteboard;

import android.graphics.PointF;
import android.graphics.RectF;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

public class WBRectBase extends WBItem {
    /**
     * Edges are stored as drawn, not sorted, so width and height can be negative.
     */
    private RectF m_shapeRect = new RectF();
    /**
     * Reused buffer returned by shapeRectNormalized.
     */
    private RectF m_shapeRectNormalized = new RectF();
    /**
     * Rectangle at the start of a resize; updateResize applies each offset to it.
     */
    private RectF m_resizeStart = new RectF();

    public RectF shapeRect() { return m_shapeRect; }
    /**
     * Stores the reference itself, so later edits to rc change the shape.
     */
    public void setShapeRect(RectF rc) { m_shapeRect = rc; }

    @Override
    public WritableMap itemProps(int mask) {
        WritableMap map = super.itemProps(mask);
        // Width and height come from the raw edges, so a shape drawn leftward reports a negative
        // w.
        if ((mask & GeomProp) != 0) {
            RectF rc = shapeRect();
            map.putDouble("x", rc.left);
            map.putDouble("y", rc.top);
            map.putDouble("w", rc.width());
            map.putDouble("h", rc.height());
        }
        return map;
    }

    /**
     * x and y move the rectangle and keep its size, while w and h set right and bottom from the
     * current left and top. Because x is applied before w, giving both yields a rectangle at the
     * new x with the new width. Edits go straight into the stored rectangle. Exceptions are
     * printed and reported as false.
     */
    @Override
    public boolean changeProps(ReadableMap props) {
        try {
            if (!super.changeProps(props))
                return false;

            RectF rc = shapeRect();
            float w = rc.width(), h = rc.height();
            boolean changed = false;
            if (props.hasKey("x")) {
                rc.left = (float)props.getDouble("x");
                rc.right = rc.left + w;
                changed = true;
            }
            if (props.hasKey("y")) {
                rc.top = (float)props.getDouble("y");
                rc.bottom = rc.top + h;
                changed = true;
            }
            if (props.hasKey("w")) {
                rc.right = rc.left + (float)props.getDouble("w");
                changed = true;
            }
            if (props.hasKey("h")) {
                rc.bottom = rc.top + (float)props.getDouble("h");
                changed = true;
            }

            if (changed) {
                setShapeRect(rc);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The position is the stored left and top corner, written into the point that super.itemPos
     * returns.
     */
    @Override
    public PointF itemPos() {
        PointF pos = super.itemPos();
        RectF rc = shapeRect();
        pos.set(rc.left, rc.top);
        return pos;
    }

    /**
     * Moves the rectangle so its left and top land on pos, keeping its size.
     */
    @Override
    public void setItemPos(PointF pos) {
        RectF rc = shapeRect();
        rc.offsetTo(pos.x, pos.y);
        setShapeRect(toFixedPrecision(rc));
        setShapeChanged(true);
    }

    /**
     * Returns the sorted rectangle, padded by the pen width on each side when that style is on.
     */
    @Override
    public RectF boundingRect() {
        RectF rc = super.boundingRect();
        rc.set(shapeRect());
        normalizedRect(rc);

        if ((styleFlags() & StylePenWidth) != 0) {
            int width = penWidth();
            rc.inset(-width, -width);
        }

        return rc;
    }

    /**
     * The press point becomes left/top and the current point right/bottom, without sorting.
     */
    @Override
    public void updateDraw(PointF start, PointF end) {
        setShapeRect(toFixedPrecision(new RectF(start.x, start.y, end.x, end.y)));
    }

    /**
     * All callers share one object, which the next call overwrites.
     */
    public RectF shapeRectNormalized() {
        m_shapeRectNormalized.set(shapeRect());
        normalizedRect(m_shapeRectNormalized);
        return m_shapeRectNormalized;
    }

    @Override
    public void beginResize(int handle, PointF pos) {
        m_resizeStart.set(shapeRect());
        super.beginResize(handle, pos);
    }

    /**
     * A negative resizeRatio blocks resizing, and a positive one hands over to updateResizeRatio.
     * Otherwise each handle chooses which edges receive dx and dy: index 0 for left/top, 1 for
     * right/bottom. dx and dy are added to the snapshot, so they must be totals since beginResize.
     */
    @Override
    public void updateResize(int handle, float dx, float dy) {
        float ratio = resizeRatio();
        if (ratio < 0)
            return;
        else if (ratio > 0) {
            updateResizeRatio(handle, dx, dy, ratio);
            return;
        }

        float dx0 = 0, dy0 = 0;
        float dx1 = 0, dy1 = 0;
        float left = m_resizeStart.left;
        float top = m_resizeStart.top;
        float right = m_resizeStart.right;
        float bottom = m_resizeStart.bottom;

        switch (handle) {
            case WBSizeMark.TopLeft:
                dx0 = dx; dy0 = dy;
                break;
            case WBSizeMark.Left:
                dx0 = dx;
                break;
            case WBSizeMark.BottomLeft:
                dx0 = dx; dy1 = dy;
                break;
            case WBSizeMark.Top:
                dy0 = dy;
                break;
            case WBSizeMark.Bottom:
                dy1 = dy;
                break;
            case WBSizeMark.TopRight:
                dx1 = dx; dy0 = dy;
                break;
            case WBSizeMark.Right:
                dx1 = dx;
                break;
            case WBSizeMark.BottomRight:
                dx1 = dx; dy1 = dy;
                break;
        }

        // In a flipped snapshot the visually left edge is stored in right, so the deltas swap. For
        // left 100, right 50 and the Left handle with dx -10, dx1 becomes -10 and right goes to
        // 40, moving the visible left edge outward.
        boolean exchange_x = right < left;
        boolean exchange_y = bottom < top;
        if (exchange_x) {
            float tmp = dx0;
            dx0 = dx1;
            dx1 = tmp;
        }

        if (exchange_y ) {
            float tmp = dy0;
            dy0 = dy1;
            dy1 = tmp;
        }

        left += dx0;
        top += dy0;
        right += dx1;
        bottom += dy1;

        m_shapeRect.set(left, top, right, bottom);
        setShapeRect(toFixedPrecision(m_shapeRect));
    }

    /**
     * Resizes from a corner handle while keeping width/height at ratio; unlike updateResize, it
     * does not swap edges for a flipped snapshot. The minimum box also keeps the ratio: 20 by 20
     * scaled up, so ratio 2 gives 40 by 20 and ratio 0.5 gives 20 by 40. Side handles and other
     * values leave the snapshot unchanged.
     */
    public void updateResizeRatio(int handle, float dx, float dy, float ratio) {
        float min_width = 20, min_height = 20;
        if (ratio > 1)
            min_width *= ratio;
        else
            min_height /= ratio;

        float left, top, right, bottom;

        float _left = m_resizeStart.left;
        float _top = m_resizeStart.top;
        float _right = m_resizeStart.right;
        float _bottom = m_resizeStart.bottom;

        switch (handle) {
            case WBSizeMark.TopLeft:
                _left += dx;
                _top += dy;
                if (_right - _left < min_width)
                    _left = _right - min_width;
                if (_bottom - _top < min_height)
                    _top = _bottom - min_height;

                {
                    // Grows the shorter side to restore the ratio, moving only the edges that
                    // belong to the dragged corner.
                    float w = _right - _left, h = _bottom - _top;
                    if (w / h > ratio)
                        _top = _bottom - w / ratio;
                    else
                        _left = _right - h * ratio;
                }
                left = _left; top = _top; right = _right; bottom = _bottom;
                break;
            case WBSizeMark.TopRight:
                _right += dx;
                _top += dy;
                if (_right - _left < min_width)
                    _right = min_width + _left;
                if (_bottom - _top < min_height)
                    _top = _bottom - min_height;

                {
                    float w = _right - _left, h = _bottom - _top;
                    if (w / h > ratio)
                        _top = _bottom - w / ratio;
                    else
                        _right = _left + h * ratio;
                }
                left = _left; top = _top; right = _right; bottom = _bottom;
                break;
            case WBSizeMark.BottomLeft:
                _left += dx;
                _bottom += dy;
                if (_right - _left < min_width)
                    _left = _right - min_width;
                if (_bottom - _top < min_height)
                    _bottom = _top + min_height;

                {
                    float w = _right - _left, h = _bottom - _top;
                    if (w / h > ratio)
                        _bottom = _top + w / ratio;
                    else
                        _left = _right - h * ratio;
                }
                left = _left; top = _top; right = _right; bottom = _bottom;
                break;
            case WBSizeMark.BottomRight:
                _right += dx;
                _bottom += dy;
                if (_right - _left < min_width)
                    _right = min_width + _left;
                if (_bottom - _top < min_height)
                    _bottom = min_height + _top;

                {
                    // From 0,0,100,50 with ratio 2, dragging by dx 20, dy 0 gives w 120 and h 50;
                    // 2.4 exceeds 2, so bottom becomes 0 + 120 / 2 = 60.
                    float w = _right - _left, h = _bottom - _top;
                    if (w / h > ratio)
                        _bottom = _top + w / ratio;
                    else
                        _right = _left + h * ratio;
                }
                left = _left; top = _top; right = _right; bottom = _bottom;
                break;
            default:
                left = _left; top = _top; right = _right; bottom = _bottom;
        }

        m_shapeRect.set(left, top, right, bottom);
        setShapeRect(toFixedPrecision(m_shapeRect));
    }

    /**
     * 0 means free resizing; a subclass can return a positive width/height ratio to lock the
     * aspect, or a negative value to block resizing.
     */
    public float resizeRatio() { return 0; }

    /**
     * Matches the eight WBSizeMark handles that updateResize tells apart.
     */
    @Override
    public int sizePoints() {
        return 8;
    }
}
