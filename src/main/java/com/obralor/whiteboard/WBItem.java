/*
 * Defines the base whiteboard item: an identity made of a user id and an object id, a type code,
 * style values, cached geometry for hit testing, and default drawing, editing and resizing hooks
 * that shape subclasses override. Properties go to and from React Native maps through itemProps
 * and changeProps, and bitmasks choose which groups of properties are written. A dirty flag,
 * m_shapeChanged, is raised by geometry and style changes and consumed lazily by shapePath, which
 * rebuilds the path through createShapePath and drops the cached hit region. Drawing runs
 * beginDraw, then drawing for each move, then endDraw, and resizing runs beginResize, resizing,
 * then endResize; both sequences funnel into the overridable updateDraw and updateResize.
 */
package com.obralor.whiteboard;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.lang.reflect.Method;

public class WBItem {
    private static final String TAG = WBItem.class.getName();

    /**
     * Type codes; factoryOfType maps each nonzero code to the static createItem of the matching
     * subclass.
     */
    public static final int ItemNone = 0;
    public static final int ItemPath = 1;
    public static final int ItemLine = 2;
    public static final int ItemDash = 3;
    public static final int ItemArrow = 4;
    public static final int ItemRect = 5;
    public static final int ItemEllipse = 6;
    public static final int ItemITrian = 7;
    public static final int ItemRTrian = 8;
    public static final int ItemText = 9;
    public static final int ItemImage = 10;

    /**
     * Bits kept in m_flags; testFlags needs every requested bit to be set.
     */
    public static final int SelectedFlag = 1;    // isSelected
    public static final int DrawingUpdate = 2;

    /**
     * Bits kept in m_styleFlags that name which style values an item type uses; itemProps writes
     * only the enabled styles.
     */
    public static final int StylePenWidth = 1;
    public static final int StyleColor = 2;
    public static final int StyleFontSize = 4;

    /**
     * Bits for the prop argument of itemProps and info; any nonzero mask also writes uid and oid.
     */
    public static final int BaseProp = 1;
    public static final int TypeProp = 1<<1;
    public static final int GeomProp = 1<<2;
    public static final int StyleProp = 1<<4;
    public static final int DataProp = 1<<3;
    public static final int AllProp = 0xFFFF;

    /**
     * Packs fractional channels into an ARGB int by scaling each by 255 and adding 0.5 before
     * truncating, which rounds. For example, argb(1, 1, 0.5f, 0) gives alpha 255, red 255, green
     * (int)128.0 = 128 and blue 0, which is 0xFFFF8000.
     */
    public static int argb(float a, float r, float g, float b) {
        return ( (int)(a*255.0f + 0.5f) << 24 ) |
                ( (int)(r*255.0f + 0.5f) << 16 ) |
                ( (int)(g*255.0f + 0.5f) << 8 ) |
                (int)(b*255.0f + 0.5f);
    }
    /**
     * Rounds to the nearest whole unit with Math.round, with halves going up: 2.5 becomes 3 and
     * -2.5 becomes -2.
     */
    public static float toFixedPrecision(float value) {
        return Math.round(value);
    }

    public static PointF toFixedPrecision(PointF p) {
        return new PointF(Math.round(p.x), Math.round(p.y));
    }

    public static RectF toFixedPrecision(RectF r) {
        return new RectF(Math.round(r.left), Math.round(r.top),
                Math.round(r.right), Math.round(r.bottom));
    }

    /**
     * Widens uid to long before multiplying, so large user ids do not overflow int; uid 7 and oid
     * 42 give 7000042. Ids stay distinct only while oid lies in 0..999999.
     */
    public static long makeItemId(int uid, int oid) {
        return (long)uid * 1000000 + oid;
    }

    /**
     * Uses reflection to look up the public static no-argument createItem of the subclass for a
     * type code; callers invoke the returned Method to build a new item. ItemNone, unknown codes
     * and a failed lookup all yield null.
     */
    public static Method factoryOfType(int itemType) {
        boolean doMethod = true;
        Method method = null;
        try {
            switch (itemType) {
                case ItemNone:
                    method = null;
                    break;
                case ItemPath:
                    method = WBPathItem.class.getMethod("createItem");
                    break;
                case ItemLine:
                    method = WBLineItem.class.getMethod("createItem");
                    break;
                case ItemDash:
                    method = WBDashItem.class.getMethod("createItem");
                    break;
                case ItemArrow:
                    method = WBArrowItem.class.getMethod("createItem");
                    break;
                case ItemRect:
                    method = WBRectItem.class.getMethod("createItem");
                    break;
                case ItemEllipse:
                    method = WBEllipseItem.class.getMethod("createItem");
                    break;
                case ItemITrian:
                    method = WBITrianItem.class.getMethod("createItem");
                    break;
                case ItemRTrian:
                    method = WBRTrianItem.class.getMethod("createItem");
                    break;
                case ItemText:
                    method = WBTextItem.class.getMethod("createItem");
                    break;
                case ItemImage:
                    method = WBImageItem.class.getMethod("createItem");
                    break;
                default:
                    method = null;
                    break;
            }
        } catch (Exception e) {
            doMethod = false;
            e.printStackTrace();
        }
        if (!doMethod) {
            return null;
        }
        return method;
    }

    /**
     * The owning board and scene. invalidateRect dereferences the scene, while updateLater falls
     * back to updateNow when no scene is set.
     */
    private RNWhiteboard m_whiteboard = null;
    private RNWBScene m_wbscene = null;
    private int m_itemType = ItemNone;
    private int m_userId = 0;
    private int m_objectId = 0;
    private int m_flags = 0;
    private int m_styleFlags = 0;
    private int m_penWidth = 0;
    private int m_penColor = 0;
    private int m_fontSize = 0;
    /**
     * Stroke width used to fatten the shape path for hit testing, so points within half this width
     * of the path count as hits.
     */
    private int m_hitShapeRadius = 0;
    /**
     * Dirty flag. It is set when geometry, pen width, font size or hit radius change, and cleared
     * when shapePath rebuilds m_shapePath.
     */
    private boolean m_shapeChanged = false;
    private Path m_shapePath = null;
    /**
     * Cached hit-test region built from m_shapePath; null means it must be rebuilt.
     */
    private Region m_lastHitRegion = null;

    private PointF m_itemPos = new PointF();
    private RectF m_boundingRect = new RectF();
    private PointF m_beginPos = new PointF();
    private PointF m_endPos = new PointF();
    private boolean m_hasDrawing = false;
    /**
     * The active resize handle and the pointer position where the resize began; resizing measures
     * its offsets from this position.
     */
    private int m_resizeDirection = WBSizeMark.Unknown;
    private PointF m_resizePos = new PointF();

    public void setWhiteboard(RNWhiteboard wb) {
        m_whiteboard = wb;
    }

    public RNWhiteboard whiteboard() {
        return m_whiteboard;
    }

    public void setScene(RNWBScene wbscene) {
        m_wbscene = wbscene;
    }

    public RNWBScene scene() {
        return m_wbscene;
    }

    public void setItemType(int type) {
        m_itemType = type;
    }

    public int itemType() {
        return m_itemType;
    }

    public int flags() {
        return m_flags;
    }

    /**
     * True only when all bits of flag are set, so testFlags(0) is always true.
     */
    public boolean testFlags(int flag) {
        return (m_flags & flag) == flag;
    }

    public void addFlags(int flag) {
        m_flags |= flag;
    }

    public void removeFlags(int flag) {
        m_flags &= ~flag;
    }

    public int styleFlags() {
        return m_styleFlags;
    }

    public void addStyleFlag(int flag) {
        m_styleFlags |= flag;
    }

    public int penWidth() {
        return m_penWidth;
    }

    public void setPenWidth(int width) {
        // Only a real change marks the shape dirty, which avoids needless path rebuilds.
        if (m_penWidth != width) {
            m_penWidth = width;
            m_shapeChanged = true;
        }
    }

    public int fontSize() {
        return m_fontSize;
    }

    public void setFontSize(int fontSize) {
        if (m_fontSize != fontSize) {
            m_fontSize = fontSize;
            m_shapeChanged = true;
        }
    }

    public int penColor() {
        return m_penColor;
    }

    /**
     * Colour does not affect geometry, so unlike the other setters this one leaves the shape path
     * alone.
     */
    public void setPenColor(int color) {
        m_penColor = color;
    }

    public void setUserId(int userId) {
        m_userId = userId;
    }

    public int userId() {
        return m_userId;
    }

    public void setObjectId(int objectId) {
        m_objectId = objectId;
    }

    public int objectId() {
        return m_objectId;
    }

    public long itemId() {
        return makeItemId(m_userId, m_objectId);
    }

    public boolean hasDrawing() {
        return m_hasDrawing;
    }

    // model

    public PointF beginPos() {
        // Returns the live point, not a copy; the drawing methods update it in place.
        return m_beginPos;
    }

    public PointF endPos() {
        return m_endPos;
    }

    public PointF itemPos() {
        return m_itemPos;
    }

    public void setItemPos(PointF pos) {
        // Stores the caller's PointF object itself and marks the shape dirty even when the
        // position is unchanged.
        m_itemPos = pos;
        m_shapeChanged = true;
    }

    public void setHitShapeRadius(int radius) {
        if (m_hitShapeRadius != radius) {
            m_hitShapeRadius = radius;
            m_shapeChanged = true;
        }
    }

    public void setShapeChanged(boolean changed) {
        m_shapeChanged = changed;
    }

    /**
     * Rebuilds the path at most once per change: the flag is cleared first, the subclass builds
     * the path, and the stale hit region is discarded. Returns null when createShapePath does.
     */
    public Path shapePath() {
        if (m_shapeChanged) {
            m_shapeChanged = false;
            m_shapePath = createShapePath();
            m_lastHitRegion = null;
        }
        return m_shapePath;
    }

    /**
     * Turns the shape path into a filled outline of width m_hitShapeRadius with round caps,
     * converts it to a Region clipped to the outline's bounds, and caches it. The point is
     * truncated to integers and tested against that region; with no path the result is a miss.
     */
    public boolean hitShapePath(float x, float y) {
        // Without this, a region built before the change would be reused, because the rebuild
        // below runs only when the region is null.
        if (m_shapeChanged) {
            m_lastHitRegion = null;
        }
        if (m_lastHitRegion == null) {
            Path path = shapePath();
            if (path != null) {
                Paint pen = new Paint();
                pen.setStyle(Paint.Style.STROKE);
                pen.setStrokeWidth(m_hitShapeRadius);
                pen.setStrokeCap(Paint.Cap.ROUND);

                Path stroke = new Path();
                // getFillPath outlines the stroke, so the region covers the area within half the
                // stroke width on either side of the path, with rounded ends.
                pen.getFillPath(path, stroke);

                RectF bounds = new RectF();
                stroke.computeBounds(bounds, false);

                m_lastHitRegion = new Region();
                // Region.setPath needs a clip region, so the stroke's own bounds, truncated to
                // integers, are used.
                m_lastHitRegion.setPath(stroke,
                        new Region((int)bounds.left, (int)bounds.top, (int)bounds.right, (int)bounds.bottom));
            }
        }
        if (m_lastHitRegion != null) {
            return m_lastHitRegion.contains((int)x, (int)y);
        }
        return false;
    }

    public RectF boundingRect() {
        return m_boundingRect;
    }

    /**
     * Swaps edges in place so that left <= right and top <= bottom, and returns the same object;
     * (10,20,0,5) becomes (0,5,10,20).
     */
    public static RectF normalizedRect(RectF r) {
        if (r.left > r.right) {
            float v = r.left;
            r.left = r.right;
            r.right = v;
        }
        if (r.top > r.bottom) {
            float v = r.top;
            r.top = r.bottom;
            r.bottom = v;
        }
        return r;
    }

    public void invalidate() {
        invalidateRect(boundingRect());
    }

    public void invalidateRect(RectF rect) {
        RectF r = rect;
        // Selected items also repaint the area of their control points, after the scene widens the
        // rect.
        if (testFlags(SelectedFlag)) {
            r = m_wbscene.rectWithControlPoints(r);
        }
        m_wbscene.invalidateRect(r);
    }

    public void updateNow(RectF updateRect) {
    }

    /**
     * Hands the update to the scene for deferred handling when a scene is set. Otherwise it
     * updates at once through updateNow, which does nothing in this class.
     */
    public void updateLater(RectF updateRect) {
        if (m_wbscene != null) {
            m_wbscene.updateItemLater(this, updateRect);
        } else {
            updateNow(updateRect);
        }
    }

    public void onDeleted() {

    }

    /**
     * Captures the identity and the props chosen by the prop mask in a WBItemInfo.
     */
    public WBItemInfo info(int prop) {
        return new WBItemInfo(m_itemType, m_userId, m_objectId, itemProps(prop));
    }

    public Path createShapePath() {
        return null;
    }

    public void paint(Canvas p, Paint pen) {

    }

    /**
     * Parses colour strings that Color.parseColor accepts, such as "#RRGGBB" or "#AARRGGBB"; input
     * it cannot parse falls back to opaque black.
     */
    public int stringToColor(String sCr) {
        int color = Color.BLACK;
        try {
            color = Color.parseColor(sCr);
        } catch (Exception e){
            e.printStackTrace();
        }
        return color;
    }

    /**
     * Opaque colours become "#RRGGBB", so 0xFF00FF00 gives "#00FF00". Translucent colours become
     * rgba with the raw 0..255 alpha byte, so 0x80FF0000 gives "rgba(255,0,0,128)", and alpha 0
     * gives "rgba(r,g,b,0)".
     */
    public String colorToString(int color) {
        int red = (color & 0x00FF0000) >> 16;
        int green = (color & 0x0000FF00) >> 8;
        int blue = (color & 0x000000FF);
        // The unsigned shift keeps alpha in 0..255 even though the int is negative when alpha is
        // above 127.
        int alpha =(color >>> 24);
        if (alpha < 255) {
            if (alpha > 0) {
                return String.format("rgba(%d,%d,%d,%d)", red, green, blue, alpha);
            } else {
                return String.format("rgba(%d,%d,%d,0)", red, green, blue);
            }
        }
        return String.format("#%06X",
                (0x00FF0000 & (red << 16)) |
                        (0x0000FF00 & (green << 8)) |
                        (0x000000FF & blue));
    }

    /**
     * Writes only the groups selected in prop. A line item with pen width 3, colour 0xFFFF0000 and
     * prop AllProp yields uid, oid, type, pw 3 and cr "#FF0000", with no fs because line items do
     * not enable StyleFontSize.
     */
    public WritableMap itemProps(int prop) {
        WritableMap props = Arguments.createMap();

        if (prop != 0) {
            props.putInt("uid", m_userId);
            props.putInt("oid", m_objectId);
        }
        if ((prop & TypeProp) != 0) {
            props.putInt("type", m_itemType);
        }
        if ((prop & StyleProp) != 0) {
            // A style is written only if the item type enables it and the value is set, so a zero
            // width or colour is left out.
            if (((m_styleFlags & StylePenWidth) != 0) && (m_penWidth > 0)) {
                props.putInt("pw", m_penWidth);
            }
            if (((m_styleFlags & StyleColor) != 0) && (m_penColor != 0)) {
                props.putString("cr", colorToString(m_penColor));
            }
            if (((m_styleFlags & StyleFontSize) != 0) && (m_fontSize > 0)) {
                props.putInt("fs", m_fontSize);
            }
        }
        return props;
    }

    /**
     * Applies a props map to the item. A type in the map must equal the item's type. When the item
     * already has an id (either part nonzero), incoming uid and oid must match it, while a fresh
     * item adopts them. Returns false on a mismatch or when reading any value throws; changes
     * applied before that point stay in place.
     */
    public boolean changeProps(ReadableMap props) {
        try {
            if (props.hasKey("type")) {
                int itemType = props.getInt("type");
                if (itemType != m_itemType) {
                    Log.w(TAG, String.format("invalid type prop: %d: %d", m_itemType, props.getInt("type")));
                    return false;
                }
            }

            boolean checkId = m_userId != 0 || m_objectId != 0;
            if (props.hasKey("uid")) {
                if (checkId) {
                    if (props.getInt("uid") != m_userId) {
                        Log.w(TAG,
                                String.format("invalid uid prop: %d: %d", m_userId, props.getInt("uid")));
                        return false;
                    }
                } else {
                    m_userId = props.getInt("uid");
                }
            }
            if (props.hasKey("oid")) {
                if (checkId) {
                    if (props.getInt("oid") != m_objectId) {
                        Log.w(TAG,
                                String.format("invalid oid prop: %d: %d", m_objectId, props.getInt("oid")));
                        return false;
                    }
                } else {
                    m_objectId = props.getInt("oid");
                }
            }
            if (props.hasKey("pw")) {
                setPenWidth(props.getInt("pw"));
            }
            if (props.hasKey("cr")) {
                setPenColor(stringToColor(props.getString("cr")));
            }
            if (props.hasKey("fs")) {
                setFontSize(props.getInt("fs"));
            }

            // Raised unconditionally, so the next shapePath call rebuilds even when only unrelated
            // keys arrived.
            m_shapeChanged = true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    // drawing

    public boolean disableErase() {
        return false;
    }

    public boolean drawingProps(PointF mousePoint, ReadableMap props) {
        return changeProps(props);
    }

    /**
     * Starts a stroke with both ends at pt and clears m_hasDrawing, so a press with no movement
     * does not count as drawn. The points are copied in with set, so the caller may reuse pt.
     */
    public boolean beginDraw(PointF pt) {
        m_hasDrawing = false;
        m_beginPos.set(pt);
        m_endPos.set(pt);
        updateDraw(m_beginPos, m_endPos);
        return true;
    }

    public void updateDraw(PointF beginPos, PointF endPos) {
    }

    public boolean drawing(PointF pt) {
        m_hasDrawing = true;
        // Only a real move triggers updateDraw.
        if (!m_endPos.equals(pt)) {
            m_endPos.set(pt);
            updateDraw(m_beginPos, m_endPos);
        }
        return true;
    }


    /**
     * Returns true only if drawing was called at least once and the end differs from the start.
     * For example, begin at (5,5), one drawing call at (6,5) and end at (5,5) returns false.
     */
    public boolean endDraw(PointF pt) {
        if (!m_endPos.equals(pt)) {
            m_endPos.set(pt);
            updateDraw(m_beginPos, m_endPos);
        }
        m_shapeChanged = true;
        return m_hasDrawing && !m_beginPos.equals(m_endPos);
    }

    public boolean beginEdit() {
        return false;
    }

    /**
     * Marks the shape dirty so edits take effect in the next path and hit test.
     */
    public boolean endEdit() {
        m_shapeChanged = true;
        return false;
    }

    // resize

    public int sizePoints() {
        return 0;
    }

    // mark directions: 1 top-left, 2 top-right, 3 bottom-left, 4 bottom-right,
    // 5 left, 6 right, 7 top, 8 bottom
    public void sizeMarks(WBSizeMark[] marks) {
        // Fills caller-supplied marks whose point objects must already exist, writing sizePoints
        // entries; base items report 0 and leave the array untouched. Corners go clockwise from
        // the top-left, and with eight points the edge midpoints follow; for (0,0,100,50), Left is
        // (0,25) and Top is (50,0).
        int points = sizePoints();
        if (4 == points) {
            RectF rect = boundingRect();
            PointF p = new PointF(rect.left, rect.top);
            marks[0].direction = WBSizeMark.TopLeft;
            marks[0].point.set(p.x, p.y);

            p.set(rect.right, rect.top);
            marks[1].direction = WBSizeMark.TopRight;
            marks[1].point.set(p.x, p.y);

            p.set(rect.right, rect.bottom);
            marks[2].direction = WBSizeMark.BottomRight;
            marks[2].point.set(p.x, p.y);

            p.set(rect.left, rect.bottom);
            marks[3].direction = WBSizeMark.BottomLeft;
            marks[3].point.set(p.x, p.y);
        } else if (8 == points) {
            RectF rect = boundingRect();
            PointF p = new PointF(rect.left, rect.top);
            marks[0].direction = WBSizeMark.TopLeft;
            marks[0].point.set(p.x, p.y);

            p.set(rect.right, rect.top);
            marks[1].direction = WBSizeMark.TopRight;
            marks[1].point.set(p.x, p.y);

            p.set(rect.right, rect.bottom);
            marks[2].direction = WBSizeMark.BottomRight;
            marks[2].point.set(p.x, p.y);

            p.set(rect.left, rect.bottom);
            marks[3].direction = WBSizeMark.BottomLeft;
            marks[3].point.set(p.x, p.y);

            p.set(rect.left, rect.top + rect.height() / 2.0f);
            marks[4].direction = WBSizeMark.Left;
            marks[4].point.set(p.x, p.y);

            p.set(rect.left + rect.width() / 2.0f, rect.top);
            marks[5].direction = WBSizeMark.Top;
            marks[5].point.set(p.x, p.y);

            p.set(rect.right, rect.top + rect.height() / 2.0f);
            marks[6].direction = WBSizeMark.Right;
            marks[6].point.set(p.x, p.y);

            p.set(rect.left + rect.width() / 2.0f, rect.bottom);
            marks[7].direction = WBSizeMark.Bottom;
            marks[7].point.set(p.x, p.y);
        }
    }

    public void updateResize(int direction, float xoff, float yoff) {

    }

    public void beginResize(int markDirection, PointF pt) {
        // Keeps the caller's point object, not a copy, as the reference for later offsets.
        m_resizePos = pt;
        m_resizeDirection = markDirection;
    }

    /**
     * Offsets are total distances from the resize start, not per-move deltas: a start of (10,10)
     * and a current point of (15,8) give xoff 5 and yoff -2.
     */
    public void resizing(PointF pt) {
        float xoff = pt.x - m_resizePos.x;
        float yoff = pt.y - m_resizePos.y;
        updateResize( m_resizeDirection, xoff, yoff);
    }

    public void endResize(PointF pt) {
        // Marks the shape dirty so the resized geometry is rebuilt.
        m_resizeDirection = WBSizeMark.Unknown;
        m_shapeChanged = true;
    }
}
