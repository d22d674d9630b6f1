/*
 * Records a freehand stroke as a flat list of x,y values and draws it as a smoothed Android Path
 * that is built only when needed. Points arrive through beginDraw, drawing and endDraw during a
 * touch stroke, or through drawingProps and changeProps. Each addition either extends the cached
 * Path in place or discards it, so that paint and boundingRect rebuild it through createPath.
 * Points are stored relative to the item position, and paint, boundingRect and createShapePath add
 * that position back. Repaints go through updateLater with pen-width-padded rectangles that cover
 * only the changed part where possible.
 */
package com.obralor.whiteboard;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;

public class WBPathItem extends WBItem {
    private final static String TAG = WBPathItem.class.getName();
    /**
     * Counts list entries, not points; each point takes two entries, so a stroke holds at most
     * 1000 points.
     */
    private final int MAX_PATH_ELEMENT = 2000;

    /**
     * Interleaved coordinates x0, y0, x1, y1 and so on; the size stays even because every write
     * appends a pair.
     */
    private ArrayList<Double> m_drawPath = new ArrayList<>();
    /**
     * Cached geometry; null means createPath must rebuild it from m_drawPath before it is used.
     */
    private Path m_path = null;
    private PointF m_lastPos = new PointF();
    private RectF m_boundingRect = new RectF();
    /**
     * Set whenever the geometry changes; boundingRect recomputes m_boundingRect from the Path only
     * while this is set.
     */
    private boolean m_boundingChanged = false;

    /******* internal method ******/

    public static WBItem createItem() {
        return new WBPathItem();
    }

    public WBPathItem() {
        addFlags(DrawingUpdate);
        addStyleFlag(StylePenWidth | StyleColor);
    }

    /**
     * Pads the segment's box by the pen width on every side so the repaint area includes the
     * stroke's thickness.
     */
    private void invalidatePoints(PointF p1, PointF p2) {
        int w = penWidth();
        RectF rect = normalizedRect(new RectF(p1.x, p1.y, p2.x, p2.y));
        rect.inset(-w, -w);
        updateLater(rect);
    }

    /**
     * A quadratic curve stays inside the triangle of its three control points, so their min/max
     * box, padded by the pen width, covers everything the new curve draws.
     */
    private void invalidateQuadCurvePoints(PointF p1, PointF p2, PointF p3) {
        float minX = Math.min(Math.min(p1.x, p2.x), p3.x);
        float minY = Math.min(Math.min(p1.y, p2.y), p3.y);
        float maxX = Math.max(Math.max(p1.x, p2.x), p3.x);
        float maxY = Math.max(Math.max(p1.y, p2.y), p3.y);

        int w = penWidth();
        RectF rect = new RectF(minX, minY, maxX, maxY);
        rect.inset(-w, -w);
        updateLater(rect);
    }

    /**
     * Invalidates at once, whereas updateLater defers the repaint.
     */
    @Override
    public void updateNow(RectF rect) {
        invalidateRect(rect);
    }

    /**
     * Dropping the cache makes the next createPath rebuild from the point list.
     */
    public void clearPath() {
        if (m_path != null) {
            m_path.reset();
            m_path = null;
        }
    }

    /**
     * Does nothing if a Path is already cached or the list is empty. Fewer than three points give
     * a plain polyline. Otherwise the path starts at the first point and draws a line to the
     * midpoint of the first segment. Each later point then adds a quadratic curve that uses the
     * previous point as control and ends at the midpoint of the newest segment. For A, B, C this
     * gives moveTo A, lineTo mid(A,B), quadTo(B, mid(B,C)), so the stroke ends at the last
     * midpoint rather than at C.
     */
    public void createPath() {
        if (m_path == null) {
            int size = drawPath().size() / 2;
            if (size > 0) {
                m_path = new Path();

                if (size < 3) {
                    for (int i = 0, j = 0; i < size; ++i) {
                        float x = drawPath().get(j++).floatValue();
                        float y = drawPath().get(j++).floatValue();
                        if (i > 0)
                            m_path.lineTo(x, y);
                        else
                            m_path.moveTo(x, y);
                    }
                } else {
                    // smooth the points with quadratic curves through segment midpoints
                    PointF prev = new PointF(0, 0);
                    for (int i = 0, j = 0; i < size; ++i) {
                        float x = drawPath().get(j++).floatValue();
                        float y = drawPath().get(j++).floatValue();
                        if (i > 0) {
                            PointF mid = midpoint(prev.x, prev.y, x, y);
                            if (i > 1) {
                                m_path.quadTo(prev.x, prev.y, mid.x, mid.y);
                            } else {
                                m_path.lineTo(mid.x, mid.y);
                            }
                        } else {
                            m_path.moveTo(x, y);
                        }

                        prev.set(x, y);
                    }
                }

                // A freshly built path needs its bounds recomputed by boundingRect.
                m_boundingChanged = true;
            }
        }
    }

    private ArrayList<Double> drawPath() {
        return m_drawPath;
    }

    /******* WBItem override ******/

    @Override
    public void setPenWidth(int w) {
        // Drops the cached Path so the next paint or boundingRect rebuilds it and recomputes the
        // padded bounds with the new width.
        super.setPenWidth(w);
        clearPath();
    }

    @Override
    public WritableMap itemProps(int mask) {
        WritableMap map = super.itemProps(mask);
        if ((mask & GeomProp) != 0) {
            PointF pos = itemPos();
            map.putDouble("x", pos.x);
            map.putDouble("y", pos.y);
        }
        if ((mask & DataProp) != 0) {
            // Sends the raw coordinate list in its flat x, y form.
            map.putArray("path", Arguments.makeNativeArray(m_drawPath));
        }
        return map;
    }

    /**
     * Appends one point and keeps the cached Path the same as what createPath would build for the
     * longer list, repainting only the affected area. Once the list is at its limit, the point is
     * dropped with a warning.
     */
    private void addPathPoint(PointF point) {
        ArrayList<Double> data = drawPath();
        if (data.size() < MAX_PATH_ELEMENT) {
            data.add((double)point.x);
            data.add((double)point.y);

            m_boundingChanged = true;

            // Point count after the append; it decides which form the path takes.
            int len = data.size() / 2;
            // With two points the path is still a polyline, so one straight segment from the
            // previous position is added.
            if (len < 3) {
                if (m_path != null) {
                    m_path.lineTo(point.x, point.y);
                }
                invalidatePoints(m_lastPos, point);
            } else if (len > 3) {
                int index_2 = (len - 3) * 2;
                int index_1 = (len - 2) * 2;
                float x1 = (float)(m_drawPath.get(index_2++).doubleValue());
                float y1 = (float)(m_drawPath.get(index_2++).doubleValue());
                float x2 = (float)(m_drawPath.get(index_1++).doubleValue());
                float y2 = (float)(m_drawPath.get(index_1++).doubleValue());

                // (x1, y1): p1, (x2, y2): p2, and (point.x, point.y): p3
                PointF p1 = new PointF(x1, y1);
                PointF p2 = new PointF(x2, y2);

                PointF mid_1 = midpoint(p1.x, p1.y, p2.x, p2.y);
                PointF mid_2 = midpoint(p2.x, p2.y, point.x, point.y);

                if (m_path != null)
                    m_path.quadTo(p2.x, p2.y, mid_2.x, mid_2.y);

                invalidateQuadCurvePoints(mid_1, p2, mid_2);
            } else if (3 == len) {
                // redraw whole curve
                clearPath();
                // The third point switches the path from polyline to smoothed form, whose first
                // part ends at a midpoint instead of a point, so the cache cannot be extended.
                // boundingRect calls createPath, which rebuilds it before its whole area is queued
                // for repaint.
                updateLater(boundingRect());
            }

        } else {
            Log.w(TAG, String.format("too many element: %d", data.size()));
        }
    }

    /**
     * Appends pos without the one-unit movement threshold that drawing applies. The first point
     * only starts the path and repaints a pen-width box around itself. Always returns true.
     */
    @Override
    public boolean drawingProps(PointF pos, ReadableMap props) {
        ArrayList<Double> data = drawPath();
        if (data.size() > 0) {
            addPathPoint(pos);
        } else {
            data.add((double)pos.x);
            data.add((double)pos.y);
            // Only a cached Path needs the moveTo; a null cache is rebuilt from the list anyway.
            if (m_path != null) {
                m_path.moveTo(pos.x, pos.y);
                m_boundingChanged = true;
            }
            invalidatePoints(pos, pos);
        }

        // Later segments are measured from here, both for invalidation and for the one-unit
        // threshold in drawing.
        m_lastPos.set(pos);
        setShapeChanged(true);
        return true;
    }

    /**
     * Base properties are applied first, and if they are rejected nothing else changes. The old
     * bounds are queued for repaint before moving, so the previous spot is cleared. A path value
     * replaces the whole point list and is read in pairs, so an odd trailing value is ignored; the
     * cache is then dropped and the new bounds repainted. Any exception is printed and reported as
     * false.
     */
    @Override
    public boolean changeProps(ReadableMap props) {
        try{
            if (!super.changeProps(props))
                return false;

            updateLater(boundingRect());
            PointF pos = itemPos();
            boolean changed = false;
            if (props.hasKey("x")) {
                pos.x = (float)props.getDouble("x");
                changed = true;
            }
            if (props.hasKey("y")) {
                pos.y = (float)props.getDouble("y");
                changed = true;
            }

            if (changed) {
                setItemPos(pos);
            }

            if (props.hasKey("path")) {
                m_drawPath.clear();
                ArrayList<Double> data = drawPath();
                ReadableArray arr = props.getArray("path");
                for (int i = 0, j = 0, count = arr.size()/2; i < count; ++i) {
                    double d1 = arr.getDouble(j++);
                    double d2 = arr.getDouble(j++);
                    data.add(d1);
                    data.add(d2);
                }
                clearPath();
                updateLater(boundingRect());
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds the Path if needed. Because points are item-relative, the canvas is shifted by the
     * item position while drawing and shifted back afterward, leaving it as it was received.
     */
    @Override
    public void paint(Canvas c, Paint p) {
        createPath();
        if (m_path != null) {
            PointF pos = itemPos();
            c.translate(pos.x, pos.y);
            c.drawPath(m_path, p);
            c.translate(-pos.x, -pos.y);
        }
    }

    /**
     * Returns the cached path bounds, padded by the pen width when that style is on, moved to the
     * item position. The rectangle from super.boundingRect is fully overwritten. With no points
     * the Path stays null, and the last stored bounds (initially empty) are used.
     */
    @Override
    public RectF boundingRect() {
        PointF pos = itemPos();
        RectF rc = super.boundingRect();
        createPath();

        if (m_path != null && m_boundingChanged) {
            m_path.computeBounds(this.m_boundingRect, false);
            if ((styleFlags() & StylePenWidth) != 0) {
                int width = penWidth();
                m_boundingRect.inset(-width, -width);
            }
        }
        rc.set(m_boundingRect);
        rc.offset(pos.x, pos.y);
        return rc;
    }

    /**
     * Adds the touch-down point to the existing list and drops the cached Path so it is rebuilt
     * from all points on next use.
     */
    @Override
    public boolean beginDraw(PointF pos) {
        ArrayList<Double> data = drawPath();
        data.add((double)pos.x);
        data.add((double)pos.y);

        if (m_path != null) {
            m_path.reset();
            m_path = null;
        }

        m_lastPos.set(pos);
        return super.beginDraw(pos);
    }

    /**
     * Ignores moves under one unit on both axes and returns false for them. From (10,10), a move
     * to (10.5,10.9) is skipped, while (11,10.2) is added.
     */
    @Override
    public boolean drawing(PointF pos) {
        if (Math.abs(m_lastPos.x - pos.x) >= 1.0 ||
                Math.abs(m_lastPos.y - pos.y) >= 1.0) {

            addPathPoint(pos);
            m_lastPos.set(pos);
            super.drawing(pos);
            return true;
        } else {
            return false;
        }
    }

    /**
     * When hasDrawing() is false, a second point is added so the stroke has a segment. If the
     * release is at the press position, that point is shifted 1 unit right, giving a short line
     * instead of a zero-length one.
     */
    @Override
    public boolean endDraw(PointF pos) {
        super.endDraw(pos);
        if (hasDrawing()) {
            updateLater(boundingRect());
        } else {
            if (!beginPos().equals(pos)) {
                addPathPoint(pos);
            } else {
                addPathPoint(new PointF(pos.x+1.0f, pos.y));
            }
        }
        m_lastPos.set(pos);
        return true;
    }

    private PointF midpoint(float x1, float y1, float x2, float y2) {
        return new PointF((x1 + x2) / 2, (y1 + y2) / 2);
    }

    /**
     * Returns a copy of the cached Path moved to the item position, or null when none is cached.
     * It does not call createPath, so the result relies on an earlier paint or boundingRect.
     */
    @Override
    public Path createShapePath() {
        if (m_path != null) {
            Path rc = new Path();
            PointF pos = itemPos();
            if (pos.x == 0 && pos.y == 0)
                rc.addPath(m_path);
            else
                rc.addPath(m_path, pos.x, pos.y);
            return rc;
        } else
            return null;
    }
}
