/*
 * Holds the items of one whiteboard scene in scene coordinates, paints them scaled into an Android
 * View over a background colour and an optional courseware bitmap, and turns touches into drawing,
 * selecting, moving, resizing, erasing, text editing and laser tracing. onTouchEvent routes events
 * to onTouchDown, onTouchMove and onTouchUp, which follow a single pointer, divide view
 * coordinates by sceneToViewScale, and pick one action from the current tool and the item under
 * the point. Items are created through createItem, live in mItems for paint order and in mIdItems
 * for lookup by id, and are removed through deleteItemPriv, which also drops any in-progress
 * reference to them. Finished actions go to RNWhiteboard as add, edit or delete commands plus
 * dispatched events, while actions still in progress dispatch drawing or edit events on every
 * move. updateItemLater batches item repaints through a 50 ms Timer that posts the work to the UI
 * thread.
 */
package com.obralor.whiteboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.logging.FLog;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSubscriber;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.views.imagehelper.ImageSource;
import com.facebook.react.views.imagehelper.ResourceDrawableIdHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RNWBScene
        extends View {
    private static final String TAG = RNWBScene.class.getName();

    /**
     * Starts at 24 and is multiplied by screen density in the constructor; afterwards it is the
     * on-screen diameter in pixels of a size mark, and also the width of its hit square.
     */
    private int CONTROL_POINT_ALLSIZE = 24;
    /**
     * Set in the constructor to half of CONTROL_POINT_ALLSIZE plus one; it is the pixel margin
     * that rectWithControlPoints adds around a bounding rect so size marks are repainted too.
     */
    private int CONTROL_POINT_OUTSIZE = 12;
    /**
     * Eraser diameter in dp; it is converted with PixelUtil.toPixelFromDIP at each use.
     */
    private int ERASE_WIDTH = 24;

    private Context mContext = null;
    private RNWhiteboard mWhiteboard = null;
    private CourseWare mCourseWare = null;
    private CWareRenderer mRenderer = null;
    private WBGestureListener mGesture = null;
    /**
     * List order is paint order and hit-test order: drawAnnots paints from the front, itemAtPos
     * searches from the back, so the last item is on top.
     */
    private ArrayList<WBItem> mItems = new ArrayList<WBItem>();
    /**
     * Kept in step with SelectedFlag by the selection code; every item here should carry the flag.
     */
    private ArrayList<WBItem> mSelectedItems = new ArrayList<WBItem>();
    /**
     * m_moveInfos and m_movePositions are parallel lists filled by beginMove, so index i in each
     * refers to the same item; a non-empty m_movePositions means a move is in progress.
     */
    private ArrayList<WBItemInfo> m_moveInfos = new ArrayList<WBItemInfo>();
    private ArrayList<PointF> m_movePositions = new ArrayList<PointF>();
    /**
     * Keyed by WBItem.makeItemId(userId, objectId); createItem and deleteItemPriv keep it in step
     * with mItems.
     */
    private Map<Long, WBItem> mIdItems = new HashMap<Long, WBItem>();
    /**
     * Laser position per user id in scene coordinates; onTracing refuses to add entries past 100.
     */
    private Map<Integer, PointF> mTracings = new HashMap<Integer, PointF>();

    /**
     * Extent of the scene; sceneToViewScale derives the view scale from it, and annotations are
     * painted only while it has a positive size.
     */
    private RectF mSceneRect = new RectF();
    private int mRoomId = 0;
    private int mUserId = 0;
    private int mCurrentTool = 0;
    private int mPenWidth = 0;
    private int mPenColor = 0;
    private int mFontSize = 0;
    private int mCourseStep = 0;
    private int mSceneColor = 0;
    /**
     * Last object id handed out by nextObjectId, kept between 1 and 999999; createItem raises it
     * when an incoming object id is larger, so later local ids start above it.
     */
    private int mObjectIdAlloc = 0;
    private boolean mIsSpeaker = false;
    private boolean mDisableFinger = false;

    /**
     * Pending dirty rect per item, merged by union in updateItemLater and flushed on the UI thread
     * by m_updateItemsRun.
     */
    private Map<WBItem, RectF> m_updateItems = new HashMap<WBItem, RectF>();
    private Timer m_updateItemTimer = null;
    private TimerTask m_updateItemsTask = null;
    private Runnable m_updateItemsRun = null;
    /**
     * Mirrors the size of m_updateItems so the Timer thread can test for pending work through an
     * atomic instead of reading the map.
     */
    private AtomicInteger m_updateItemsCount = new AtomicInteger(0);

    private String m_laserImage = null;
    private int m_laserImageWidth = 0;
    private int m_laserImageHeight = 0;
    /**
     * True while a Fresco fetch of the laser image is running; it keeps drawPage from starting a
     * second fetch and invalidateTracingPos from repainting the whole view.
     */
    private final AtomicBoolean m_laserLoading = new AtomicBoolean(false);

    /**
     * The item between beginDraw and endDraw; non-null means a drawing is in progress.
     */
    private WBItem m_currentItem = null;
    /**
     * m_editItem is the item being edited, m_editInfo its AllProp snapshot taken at beginEdit, and
     * m_addEdit tells endEdit to record an add command instead of an edit command.
     */
    private WBItem m_editItem = null;
    private WBItemInfo m_editInfo = null;
    private boolean m_addEdit = false;
    /**
     * m_sizeItem is the item being resized, m_sizeInfo its GeomProp snapshot before resizing and
     * m_sizeDirection the mark that was hit.
     */
    private WBItem m_sizeItem = null;
    private WBItemInfo m_sizeInfo = null;
    private int m_sizeDirection = 0;

    private PointF m_beginMovePos = new PointF();
    /**
     * The last move, draw and size positions, together with m_lastErasePos, let endAllAction or
     * the erase circle finish without a MotionEvent.
     */
    private PointF m_lastMovePos = new PointF();
    private PointF m_lastDrawPos = new PointF();
    private PointF m_lastSizePos = new PointF();
    private PointF m_lastErasePos = new PointF();
    /**
     * True while a rubber-band selection is being dragged; selectionRect returns null when it is
     * false.
     */
    private boolean m_touchSelDown = false;
    private boolean m_touchEraseDown = false;
    private boolean m_multiTouchDown = false;
    /**
     * Only one pointer is followed at a time; m_touchPointerId is the pointer id, not the index,
     * and is looked up again with findPointerIndex on every event.
     */
    private boolean m_hasTouchPointer = false;
    private int m_touchPointerId = 0;
    private PointF m_touchSelBeginPos = new PointF();
    private PointF m_touchSelEndPos = new PointF();
    /**
     * Dash pattern of 8 pixels on and 8 pixels off for the selection borders, which are drawn in
     * view pixels.
     */
    private DashPathEffect m_selBorderEffect = new DashPathEffect(new float[]{8, 8}, 0);
    private Path m_selBorderPath = new Path();
    /**
     * Eight reusable marks that item.sizeMarks fills in, shared by drawPage and hitTestSizeMark so
     * no arrays are allocated per frame or per touch.
     */
    private WBSizeMark[] m_sizeMarks =
            new WBSizeMark[]{
                    new WBSizeMark(), new WBSizeMark(), new WBSizeMark(), new WBSizeMark(),
                    new WBSizeMark(), new WBSizeMark(), new WBSizeMark(), new WBSizeMark()};

    public RNWBScene(Context context, RNWhiteboard whiteboard) {
        super(context, null);
        mContext = context;
        mWhiteboard = whiteboard;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Dp values become rounded pixels; at density 2.0 this gives 24 * 2 + 0.5 = 48.5,
        // truncated to 48, so CONTROL_POINT_OUTSIZE is 48 / 2 + 1 = 25 and the laser image is 40
        // by 40.
        CONTROL_POINT_ALLSIZE = (int)(CONTROL_POINT_ALLSIZE * dm.density + 0.5f);
        CONTROL_POINT_OUTSIZE = CONTROL_POINT_ALLSIZE / 2 + 1;
        m_laserImageWidth = (int)(20 * dm.density + 0.5f);
        m_laserImageHeight = m_laserImageWidth;
        mGesture = new WBGestureListener(this);
    }

    /**
     * Stores the laser image source that drawPage hands to Fresco; a string with no URI scheme is
     * passed to ResourceDrawableIdHelper as a resource name.
     */
    public void setLaserImage(String image) {
        m_laserImage = image;
        Uri imageUri = Uri.parse(m_laserImage);
        if (null == imageUri.getScheme()) {
            ResourceDrawableIdHelper helper = ResourceDrawableIdHelper.getInstance();
            helper.getResourceDrawableUri(mContext, m_laserImage);
        }
        // The laser image is drawn only at tracing positions, so a repaint is needed only while at
        // least one is shown.
        final int count = mTracings.size();
        if (count > 0) {
            invalidate();
        }
    }

    public void setRoomId(int roomId) {
        mRoomId = roomId;
    }

    /**
     * Selection is limited to the current user's items unless mIsSpeaker is set, so the old
     * selection is cleared for the new user.
     */
    public void setUserId(int userId) {
        mUserId = userId;
        clearSelection();
    }

    public void setDisableFinger(boolean disable) {
        mDisableFinger = disable;
    }

    public void setIsSpeaker(boolean isSpeaker) {
        mIsSpeaker = isSpeaker;
    }

    public void setCurrentTool(int tool) {
        mCurrentTool = tool;
        // The user's own laser marker is removed when the tool changes, after repainting its area
        // so it disappears.
        PointF tracePos = mTracings.get(mUserId);
        if (tracePos != null) {
            invalidateTracingPos(tracePos);
            mTracings.remove(mUserId);
        }
        // Single taps are handled only for the text tool; the triple tap stays on for every tool.
        mGesture.setEnableTap(RNWhiteboard.ToolText == mCurrentTool);
        mGesture.setEnableThreeTap(true);
        // This must run before m_touchSelDown is reset, because selectionRect reads that flag to
        // include the rubber band in the repainted area.
        invalidateSelection();
        m_touchSelDown = false;
        m_touchSelBeginPos.set(0, 0);
        m_touchSelEndPos.set(0, 0);
        clearSelection();
        // An eraser circle left on screen is repainted away and the erase state is reset.
        if (m_touchEraseDown) {
            m_touchEraseDown = false;
            invalidateErasePos(m_lastErasePos);
            m_lastErasePos.set(0, 0);
        }
    }

    public void setPenWidth(int width) {
        mPenWidth = width;
    }

    public void setPenColor(int color) {
        mPenColor = color;
    }

    public void setFontSize(int size) {
        mFontSize = size;
    }

    public void setCourseStep(int step) {
        mCourseStep = step;
    }

    public void setSceneRect(RectF rect) {
        mSceneRect = rect;
    }

    public void setSceneColor(int color) {
        mSceneColor = color;
    }

    public void setCourseWare(CourseWare courseWare) {
        mCourseWare = courseWare;
    }

    public void setCWareRenderer(CWareRenderer renderer) {
        mRenderer = renderer;
    }

    /**
     * Returns the object id, not the combined item id. For example, if the counter is at 999999,
     * the increment gives 1000000, which wraps to 1.
     */
    public int nextObjectId(int userId) {
        ++mObjectIdAlloc;
        if (mObjectIdAlloc >= 1000000) {
            mObjectIdAlloc = 1;
        }
        long itemId = WBItem.makeItemId(userId, mObjectIdAlloc);
        // When the combined id is already taken, the counter jumps ahead by 100, wrapping at
        // 1000000 again, until the id is free.
        while (mIdItems.containsKey(itemId)) {
            Log.d(TAG, String.format("item id conflict: %d: %d", userId, mObjectIdAlloc));
            mObjectIdAlloc += 100;
            if (mObjectIdAlloc >= 1000000) {
                mObjectIdAlloc = 1;
            }
            itemId = WBItem.makeItemId(userId, mObjectIdAlloc);
        }
        return mObjectIdAlloc;
    }

    /**
     * Creates an item through the static factory registered for itemType, registers it in both
     * collections and returns it, or returns null for an unknown type, a duplicate id, a full
     * scene or a failing factory.
     */
    WBItem createItem(int itemType, int userId, int objectId) {
        Method factory = WBItem.factoryOfType(itemType);
        if (null == factory) {
            Log.w(TAG, String.format("invalid scene item: %d", itemType));
            return null;
        }
        // Explicit ids come from outside, for example from addItemFromInfo; they are rejected when
        // already present, and the allocator is raised so later local ids do not collide with
        // them.
        if (0 != userId && 0 != objectId) {
            long itemId = WBItem.makeItemId(userId, objectId);
            WBItem item = itemFromItemId(itemId);
            if (item != null) {
                Log.w(TAG, String.format("item already exists: %d: %d", userId, objectId));
                return null;
            }
            if (objectId > mObjectIdAlloc) {
                mObjectIdAlloc = objectId;
            }
        }
        // A limit of 0 or below means the scene has no limit; otherwise the user gets an error
        // message and no item is created.
        final int maxItem = mWhiteboard.maxItem();
        if (maxItem > 0 && mItems.size() >= maxItem) {
            Log.w(TAG, String.format("too many item: %d: %d", mItems.size(), itemType));
            mWhiteboard.errorMessage("Too many items");
            return null;
        }
        WBItem item = null;
        try {
            // The null receiver means the factory must be a static method with no parameters.
            item = (WBItem) factory.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        item.setItemType(itemType);
        item.setWhiteboard(mWhiteboard);
        item.setScene(this);
        // Only the pair 0, 0 allocates a new id under the whiteboard's user id; a pair with just
        // one zero keeps both given values.
        if (0 == userId && 0 == objectId) {
            item.setUserId(mWhiteboard.userId());
            item.setObjectId(nextObjectId(item.userId()));
        } else {
            item.setUserId(userId);
            item.setObjectId(objectId);
        }
        mItems.add(item);
        mIdItems.put(item.itemId(), item);
        return item;
    }

    /**
     * DrawingUpdate is read before changeProps(), so a value set by the props does not affect
     * this invalidate.
     */
    public WBItem addItemFromInfo(WBItemInfo info) {
        // The item keeps the user and object ids stored in info instead of new ones, so the result
        // is null when that id already exists.
        WBItem item = createItem(info.itemType(), info.userId(), info.objectId());
        if (item != null) {
            boolean ignoreDraw = item.testFlags(WBItem.DrawingUpdate);
            item.changeProps(info.props());
            if (!ignoreDraw) {
                item.invalidate();
            }
        }
        return item;
    }

    /**
     * Returns null for an unknown id.
     */
    public WBItem itemFromItemId(long itemId) {
        try {
            return mIdItems.get(itemId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Clears m_currentItem, m_editItem and m_sizeItem when they point at this item, so a pending
     * draw, edit or resize can no longer reach it. It does not repaint; callers invalidate first.
     * updateSelected false lets batch callers send one selectMessage at the end.
     */
    private void deleteItemPriv(WBItem item, boolean removeFromItems, boolean updateSelected) {
        if (m_currentItem == item) {
            m_currentItem = null;
        }
        if (m_editItem == item) {
            m_editItem = null;
            m_addEdit = false;
            m_editInfo = null;
        }
        if (m_sizeItem == item) {
            m_sizeItem = null;
        }
        // clear passes false here because it is looping over mItems and empties all collections
        // itself afterwards.
        if (removeFromItems) {
            mItems.remove(item);
            if (mSelectedItems.remove(item) && updateSelected) {
                mWhiteboard.selectMessage(mSelectedItems);
            }
            mIdItems.remove(item.itemId());
            m_updateItems.remove(item);
            // The counter is resynced so the Timer does not post a flush for an entry that was
            // just dropped.
            m_updateItemsCount.set(m_updateItems.size());
            item.removeFlags(WBItem.SelectedFlag);
        }
        // Called whether or not the item is removed from the collections.
        item.onDeleted();
    }

    /**
     * The repaint is requested before removal so the area the item covered is redrawn without it.
     */
    public void deleteItem(WBItem item) {
        item.invalidate();
        deleteItemPriv(item, true, true);
    }

    /**
     * Returns true while an earlier move is still pending. A move starts only when the topmost
     * item under pos carries SelectedFlag; every item in mSelectedItems then has its position and
     * GeomProp info recorded. GeomProp is the mask used for all move and resize snapshots and
     * commands.
     */
    public boolean beginMove(PointF pos) {
        // A pending move swallows the new one, and true tells onTouchDown the touch is taken.
        final int count = m_movePositions.size();
        if (count > 0) {
            Log.w(TAG, "pending move item");
            return true;
        }
        // Only the topmost item is tested, so pressing on an unselected item that lies over a
        // selected one does not start a move.
        WBItem item = itemAtPos(pos);
        if (item != null && item.testFlags(WBItem.SelectedFlag)) {
            final int size = mSelectedItems.size();
            if (0 == size) {
                return false;
            }
            for (int i = 0; i < size; ++i) {
                item = mSelectedItems.get(i);
                m_movePositions.add(item.itemPos());
                m_moveInfos.add(item.info(WBItem.GeomProp));
            }
            // Stores the caller's PointF object itself, not a copy, and m_lastMovePos shares that
            // same object.
            m_beginMovePos = pos;
            m_lastMovePos = m_beginMovePos;
            return m_movePositions.size() > 0;
        }
        return false;
    }

    /**
     * Records one undo command covering only the items whose GeomProp info changed since
     * beginMove.
     * Items deleted in the meantime are left out.
     */
    public void endMove(PointF pos) {
        if (m_movePositions.size() > 0) {
            WBItemInfo info = null;
            WBItem item = null;
            ArrayList<WBItemInfo> oldList = new ArrayList<WBItemInfo>();
            ArrayList<WBItemInfo> newList = new ArrayList<WBItemInfo>();
            final int size = m_movePositions.size();
            for (int i = 0; i < size; ++i) {
                // Items are found again by id rather than by reference, so an item deleted during
                // the move returns null and is skipped.
                info = m_moveInfos.get(i);
                item = itemFromItemId(info.itemId());
                if (item != null) {
                    WBItemInfo newInfo = item.info(WBItem.GeomProp);
                    if (!info.equals(newInfo)) {
                        oldList.add(info);
                        newList.add(newInfo);
                    }
                }
            }
            if (oldList.size() > 0) {
                mWhiteboard.addEditCommands(-1, WBItem.GeomProp, oldList, newList);
            }
            // Both lists are cleared even when nothing changed, which ends the move.
            m_movePositions.clear();
            m_moveInfos.clear();
        }
    }

    /**
     * Creates the item for the current drawing tool, starts its drawing and dispatches an add
     * event. It returns false when the tool does not draw, so onTouchDown can try other actions,
     * and true when a drawing was already pending.
     */
    public boolean beginDraw(PointF pos) {
        if (m_currentItem != null) {
            Log.w(TAG, "pending draw item");
            return true;
        }
        if (0 == mCurrentTool) {
            return false;
        }
        // text items finish drawing right away and go straight into editing
        boolean immediateEndEdit = false;
        switch (mCurrentTool) {
            default:
            case 0:
                return false;
            case RNWhiteboard.ToolText:
                m_currentItem = createItem(WBItem.ItemText, 0, 0);
                if (m_currentItem != null) {
                    immediateEndEdit = true;
                    break;
                }
                return false;
            case RNWhiteboard.ToolRTrian:
                m_currentItem = createItem(WBItem.ItemRTrian, 0, 0);
                break;
            case RNWhiteboard.ToolITrian:
                m_currentItem = createItem(WBItem.ItemITrian, 0, 0);
                break;
            case RNWhiteboard.ToolEllipse:
                m_currentItem = createItem(WBItem.ItemEllipse, 0, 0);
                break;
            case RNWhiteboard.ToolRect:
                m_currentItem = createItem(WBItem.ItemRect, 0, 0);
                break;
            case RNWhiteboard.ToolArrow:
                m_currentItem = createItem(WBItem.ItemArrow, 0, 0);
                break;
            case RNWhiteboard.ToolDash:
                m_currentItem = createItem(WBItem.ItemDash, 0, 0);
                break;
            case RNWhiteboard.ToolLine:
                m_currentItem = createItem(WBItem.ItemLine, 0, 0);
                break;
            case RNWhiteboard.ToolPen:
                m_currentItem = createItem(WBItem.ItemPath, 0, 0);
                break;
        }
        if (null == m_currentItem) {
            return false;
        }

        // The item receives the point at fixed precision, while m_lastDrawPos keeps the raw scene
        // point.
        PointF drawPos = WBItem.toFixedPrecision(pos);
        m_currentItem.setFontSize(mFontSize);
        m_currentItem.setPenWidth(mPenWidth);
        m_currentItem.setPenColor(mPenColor);
        // The item may refuse its start point; it is then removed again, and no event or command
        // is issued for it.
        if (!m_currentItem.beginDraw(drawPos)) {
            deleteItem(m_currentItem);
            m_currentItem = null;
            return false;
        }
        // Items flagged DrawingUpdate handle their own repaint, so the scene does not invalidate
        // them.
        if (!m_currentItem.testFlags(WBItem.DrawingUpdate)) {
            m_currentItem.invalidate();
        }
        // The add event is sent with the item's full properties at the moment drawing starts; the
        // matching command is recorded only in endDraw.
        mWhiteboard.dispatchAddEvent(m_currentItem.info(WBItem.AllProp), drawPos);
        m_lastDrawPos = pos;
        // For ToolText drawing ends on the spot and the item goes into edit as a new item.
        // m_currentItem is cleared so later moves do not reach it as a drawing.
        if (immediateEndEdit) {
            if (m_currentItem.endDraw(drawPos)) {
                beginEdit(m_currentItem, true);
            } else {
                mWhiteboard.dispatchDelEvent(m_currentItem.info(WBItem.BaseProp), drawPos);
                deleteItem(m_currentItem);
            }
            m_currentItem = null;
        }
        return true;
    }

    /**
     * Finishes the drawing in progress. If the item accepts the end point, an add command and an
     * edit event with its final properties are recorded; otherwise a delete event is sent and the
     * item removed, without a command, since none was ever recorded.
     */
    public void endDraw(PointF pos) {
        pos = WBItem.toFixedPrecision(pos);
        if (m_currentItem != null) {
            boolean ignoreDraw = m_currentItem.testFlags(WBItem.DrawingUpdate);
            // One repaint before endDraw and one after cover both the shape before and the shape
            // after its final change.
            if (!ignoreDraw) {
                m_currentItem.invalidate();
            }
            if (m_currentItem.endDraw(pos)) {
                if (!ignoreDraw) {
                    m_currentItem.invalidate();
                }
                WBItemInfo info = m_currentItem.info(WBItem.AllProp);
                mWhiteboard.addAddCommand(info);
                mWhiteboard.dispatchEditEvent(info, null);
            } else {
                mWhiteboard.dispatchDelEvent(m_currentItem.info(WBItem.BaseProp), null);
                deleteItem(m_currentItem);
            }
            m_currentItem = null;
        }
    }

    /**
     * Only one edit can be open at a time; a second call is ignored. The AllProp snapshot is taken
     * before any change and is the old value in endEdit.
     */
    public void beginEdit(WBItem item, boolean isNew) {
        if (m_editItem != null) {
            Log.w(TAG, "pending edit item");
            return;
        }
        if (item.beginEdit()) {
            m_editItem = item;
            m_addEdit = isNew;
            m_editInfo = item.info(WBItem.AllProp);
        }
    }

    /**
     * Closes the open edit. If the item's endEdit returns true, a new item gets an add command and
     * an existing one an edit command from the snapshot to its current properties. If it returns
     * false, the item is deleted.
     */
    public void endEdit() {
        if (m_editItem != null) {
            if (m_editItem.endEdit()) {
                final WBItemInfo editInfo = m_editItem.info(WBItem.AllProp);
                if (m_addEdit) {
                    mWhiteboard.addAddCommand(editInfo);
                } else {
                    mWhiteboard.addEditCommand(-1, WBItem.AllProp, m_editInfo, editInfo);
                }
                mWhiteboard.dispatchEditEvent(editInfo, null);
            } else {
                // Only an item that existed before the edit needs a delete command, built from its
                // pre-edit snapshot so undo can bring it back; a new item was never recorded.
                if (!m_addEdit) {
                    ArrayList<WBItemInfo> infos = new ArrayList<WBItemInfo>();
                    infos.add(m_editInfo);
                    mWhiteboard.addDelCommand(infos);
                }
                mWhiteboard.dispatchDelEvent(m_editItem.info(WBItem.BaseProp), null);
                deleteItem(m_editItem);
            }
            m_editItem = null;
            m_addEdit = false;
            m_editInfo = null;
        }
    }

    /**
     * Ends every pending action in a fixed order, move, resize, draw, then edit, using the last
     * stored positions because no MotionEvent is available.
     */
    public void endAllAction() {
        endMove(m_lastMovePos);
        if (m_sizeItem != null) {
            m_sizeItem.endResize(WBItem.toFixedPrecision(m_lastSizePos));
            mWhiteboard.addEditCommand(-1, WBItem.GeomProp, m_sizeInfo, m_sizeItem.info(WBItem.GeomProp));
            m_sizeItem = null;
            m_sizeInfo = null;
        }
        endDraw(m_lastDrawPos);
        endEdit();
    }

    /**
     * Returns the live list; changing it directly skips SelectedFlag and selectMessage.
     */
    ArrayList<WBItem> selectedItems() {
        return mSelectedItems;
    }

    /**
     * Returns a new list of AllProp snapshots in selection order.
     */
    ArrayList<WBItemInfo> selectedItemInfos() {
        ArrayList<WBItemInfo> infos = new ArrayList<WBItemInfo>();
        final int size = mSelectedItems.size();
        for (int i = 0; i < size; ++i) {
            infos.add(mSelectedItems.get(i).info(WBItem.AllProp));
        }
        return infos;
    }

    /**
     * Returns a new list of AllProp snapshots in paint order.
     */
    ArrayList<WBItemInfo> itemInfos() {
        ArrayList<WBItemInfo> infos = new ArrayList<WBItemInfo>();
        final int size = mItems.size();
        for (int i = 0; i < size; ++i) {
            infos.add(mItems.get(i).info(WBItem.AllProp));
        }
        return infos;
    }

    /**
     * Decodes the file, rotates it upright from its EXIF orientation, creates an image item and
     * fits it centred into rect, or into the scene rect when rect is under 100 units in either
     * dimension. It returns null when decoding or item creation fails, and issues no command or
     * event itself.
     */
    public WBItem addImageItem(String fileId, String path, RectF rect) {
        Bitmap imageBitmap = null;
        try {
            imageBitmap = BitmapFactory.decodeFile(path);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (imageBitmap == null) {
            return null;
        }

        // When the EXIF data cannot be read, the orientation stays 0 and the bitmap is used as
        // decoded.
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int orientation = 0;
        if (exif != null) {
            int imageOrientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
            if (ExifInterface.ORIENTATION_ROTATE_90 == imageOrientation) {
                orientation = 90;
            } else if (ExifInterface.ORIENTATION_ROTATE_180 == imageOrientation) {
                orientation = 180;
            } else if (ExifInterface.ORIENTATION_ROTATE_270 == imageOrientation) {
                orientation = 270;
            }
        }
        // The decoded bitmap is recycled after rotation since only the rotated copy is kept.
        if (0 != orientation) {
            Bitmap rotated = WBImageItem.rotateBitmap(imageBitmap, orientation);
            imageBitmap.recycle();
            imageBitmap = rotated;
        }
        WBImageItem imageItem = (WBImageItem) createItem(WBItem.ItemImage, 0, 0);
        if (imageItem == null) {
            Log.w(TAG, String.format("create image item failed: %s", path));
            return null;
        }
        imageItem.setFileId(fileId);
        imageItem.setSrcPixmap(imageBitmap);
        imageItem.setPixmap(imageBitmap);
        float imageWidth = imageBitmap.getWidth();
        float imageHeight = imageBitmap.getHeight();
        // The image is only scaled down, never up. For example, a 2000 by 1000 image in 1000 by
        // 800 bounds gives scaleX 2 and scaleY 1.25; the larger one, 2, gives 1000 by 500, centred
        // at bounds.left + 0 and bounds.top + 150.
        if (imageWidth > 0 && imageHeight > 0) {
            RectF bounds = rect;
            if (bounds.width() < 100 || bounds.height() < 100) {
                bounds = mSceneRect;
            }
            float scaleX = imageWidth / bounds.width();
            float scaleY = imageHeight / bounds.height();
            if (scaleX > scaleY) {
                if (scaleX > 1.0) {
                    imageWidth = imageWidth / scaleX;
                    imageHeight = imageHeight / scaleX;
                }
            } else {
                if (scaleY > 1.0) {
                    imageWidth = imageWidth / scaleY;
                    imageHeight = imageHeight / scaleY;
                }
            }
            float x = bounds.left + (bounds.width() - imageWidth) / 2;
            float y = bounds.top + (bounds.height() - imageHeight) / 2;
            RectF imageRect = new RectF(x, y, x + imageWidth, y + imageHeight);
            imageItem.setShapeRect(WBItem.toFixedPrecision(imageRect));
        }
        return imageItem;
    }

    /**
     * Removes all selected items without recording a command or dispatching events. The list is
     * copied because deleteItemPriv removes each item from mSelectedItems during the loop, and a
     * single selectMessage is sent at the end.
     */
    public void deleteSelected() {
        final int count = mSelectedItems.size();
        if (count > 0) {
            ArrayList<WBItem> list = new ArrayList<WBItem>(mSelectedItems);
            for (int i = 0; i < count; ++i) {
                WBItem item = list.get(i);
                invalidateRect(rectWithControlPoints(item.boundingRect()));
                deleteItemPriv(item, true, false);
            }
            mWhiteboard.selectMessage(mSelectedItems);
        }
    }

    /**
     * Each item gets onDeleted and loses any in-progress reference through deleteItemPriv, while
     * mItems stays unchanged during the loop; the collections are then emptied in bulk and the
     * whole view repainted.
     */
    public void clear() {
        final int count = mItems.size();
        if (count > 0) {
            for (int i = 0; i < count; ++i) {
                deleteItemPriv(mItems.get(i), false, false);
            }
            mItems.clear();
            if (mSelectedItems.size() > 0) {
                mSelectedItems.clear();
                mWhiteboard.selectMessage(mSelectedItems);
            }
            mIdItems.clear();
        }
        // Tracings and pending updates are dropped even when the scene held no items.
        mTracings.clear();
        m_updateItems.clear();
        m_updateItemsCount.set(m_updateItems.size());
        invalidate();
    }

    /**
     * Stops the update Timer. Dropping the task and the runnable lets a later updateItemLater
     * build a new Timer with new ones.
     */
    public void didRemove() {
        if (m_updateItemTimer != null) {
            m_updateItemTimer.cancel();
            m_updateItemTimer = null;
        }
        if (m_updateItemsTask != null) {
            m_updateItemsTask = null;
        }
        if (m_updateItemsRun != null) {
            m_updateItemsRun = null;
        }
    }

    /**
     * Uses the smaller of the two ratios so the whole scene fits into the view. For example, a
     * 1000 by 600 view and a 2000 by 1000 scene give 0.5 and 0.6, so 0.5. It returns 1 before
     * layout or while the scene rect is empty.
     */
    public float sceneToViewScale() {
        final float w = getWidth();
        final float h = getHeight();
        if (w <= 0 || h <= 0) {
            return 1.0f;
        }
        if (mSceneRect.isEmpty()) {
            return 1.0f;
        }
        float scale = w / mSceneRect.width();
        if (scale > (h / mSceneRect.height())) {
            scale = h / mSceneRect.height();
        }
        return scale;
    }

    /**
     * Normalizing means a drag in any direction gives a rect with positive width and height.
     */
    RectF selectionRect() {
        if (m_touchSelDown) {
            return WBItem.normalizedRect(
                    new RectF(m_touchSelBeginPos.x, m_touchSelBeginPos.y, m_touchSelEndPos.x, m_touchSelEndPos.y));
        }
        return null;
    }

    /**
     * Converts a scene rect to view pixels and rounds outward, so partial pixels are included: a
     * left edge of 10.3 at scale 2 becomes 20.6 and then 20, while right edges go up with ceil.
     */
    public void invalidateRect(RectF rect) {
        float scale = sceneToViewScale();
        this.invalidate(
                new Rect(
                        (int) (Math.floor(rect.left * scale)),
                        (int) (Math.floor(rect.top * scale)),
                        (int) (Math.ceil(rect.right * scale)),
                        (int) (Math.ceil(rect.bottom * scale))));
    }

    /**
     * The first rect for an item is stored as given, and later ones are merged into it with union,
     * so the caller's RectF object is the one that grows. The first call starts a Timer firing
     * every 50 ms; it keeps running until didRemove.
     */
    public void updateItemLater(WBItem item, RectF rect) {
        RectF r = m_updateItems.get(item);
        if (r != null) {
            r.union(rect);
        } else {
            m_updateItems.put(item, rect);
            m_updateItemsCount.set(m_updateItems.size());
        }
        if (m_updateItemTimer == null) {
            m_updateItemTimer = new Timer();
            if (m_updateItemsRun == null) {
                m_updateItemsRun =
                        new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the UI thread, repaints every pending item with its
                                // merged rect, then empties the map.
                                if (m_updateItems.size() > 0) {
                                    for (Map.Entry<WBItem, RectF> entry : m_updateItems.entrySet()) {
                                        entry.getKey().updateNow(entry.getValue());
                                    }
                                    m_updateItems.clear();
                                }
                            }
                        };
            }
            if (m_updateItemsTask == null) {
                // batches pending item updates onto the UI thread
                m_updateItemsTask =
                        new TimerTask() {
                            @Override
                            public void run() {
                                // Resetting the count before posting means an update added in
                                // between causes one more post on the next tick.
                                if (m_updateItemsCount.get() > 0) {
                                    m_updateItemsCount.set(0);
                                    UiThreadUtil.runOnUiThread(m_updateItemsRun);
                                }
                            }
                        };
            }
            m_updateItemTimer.schedule(m_updateItemsTask, 50, 50);
        }
    }

    /**
     * Rebuilds the selection from the rubber band. SelectedFlag is cleared on the old items, then
     * set on every item whose bounding rect meets the band. Only the user's own items qualify,
     * unless mIsSpeaker is set. selectMessage is sent only when the selection was or becomes
     * non-empty.
     */
    private void updateSelectedItems() {
        WBItem item = null;
        RectF rect = null;
        final int oldSize = mSelectedItems.size();
        for (int i = 0; i < oldSize; ++i) {
            item = mSelectedItems.get(i);
            item.removeFlags(WBItem.SelectedFlag);
        }
        mSelectedItems.clear();
        if (m_touchSelDown) {
            rect = selectionRect();
            final int size = mItems.size();
            for (int i = 0; i < size; ++i) {
                item = mItems.get(i);
                if (item.userId() == mUserId || mIsSpeaker) {
                    RectF itemRect = item.boundingRect();
                    if (rect != null && itemRect != null && RectF.intersects(rect, itemRect)) {
                        mSelectedItems.add(item);
                        item.addFlags(WBItem.SelectedFlag);
                    }
                }
            }
        }
        if (oldSize > 0 || mSelectedItems.size() > 0) {
            mWhiteboard.selectMessage(mSelectedItems);
        }
    }

    /**
     * Grows the given rect in place and returns it. The pixel margin is divided by scale so the
     * on-screen margin stays the same at any zoom: a margin of 25 at scale 0.5 adds 50 scene units
     * on each side.
     */
    public RectF rectWithControlPoints(RectF rect) {
        final float scale = sceneToViewScale();
        float inset = -(CONTROL_POINT_OUTSIZE / scale);
        rect.inset(inset, inset);
        return rect;
    }

    /**
     * Repaints the union of the rubber band and every selected item with its mark margin. Callers
     * run it before and after a change so the old and new areas are both redrawn.
     */
    private void invalidateSelection() {
        RectF selRect = new RectF();
        RectF itemRect = new RectF();
        RectF rect = selectionRect();
        // When there is no rubber band, the first selected item seeds the union instead of the
        // empty rect at the origin.
        boolean first = (null == rect);
        if (rect != null) {
            selRect.set(rect);
        }
        final int size = mSelectedItems.size();
        for (int i = 0; i < size; ++i) {
            itemRect.set(mSelectedItems.get(i).boundingRect());
            itemRect = rectWithControlPoints(itemRect);
            if (first) {
                first = false;
                selRect.set(itemRect);
            } else {
                selRect.union(itemRect);
            }
        }
        invalidateRect(selRect);
    }

    /**
     * Like invalidateSelection, but also takes SelectedFlag off each item, empties the list and
     * sends selectMessage; it does nothing when nothing is selected.
     */
    private void clearSelection() {
        final int count = mSelectedItems.size();
        if (0 == count) {
            return;
        }
        RectF selRect = new RectF();
        RectF itemRect = new RectF();
        RectF rect = selectionRect();
        boolean first = (null == rect);
        if (rect != null) {
            selRect.set(rect);
        }
        for (int i = 0; i < count; ++i) {
            WBItem item = mSelectedItems.get(i);
            itemRect.set(item.boundingRect());
            itemRect = rectWithControlPoints(itemRect);
            item.removeFlags(WBItem.SelectedFlag);
            if (first) {
                first = false;
                selRect.set(itemRect);
            } else {
                selRect.union(itemRect);
            }
        }
        invalidateRect(selRect);
        mSelectedItems.clear();
        mWhiteboard.selectMessage(mSelectedItems);
    }

    /**
     * Repaints the square around the eraser circle in view pixels; the 2 extra pixels cover its
     * 1-pixel stroke. At density 2, 24 dp becomes 48 + 2 = 50, so the square reaches 25 pixels
     * from the centre.
     */
    private void invalidateErasePos(PointF pos) {
        final float scale = sceneToViewScale();
        PointF viewPos = new PointF(pos.x * scale, pos.y * scale);
        float eraseWidth = PixelUtil.toPixelFromDIP(ERASE_WIDTH) + 2;
        final float halfWidth = eraseWidth / 2;
        final int invalLeft = (int) Math.floor(viewPos.x - halfWidth);
        final int invalTop = (int) Math.floor(viewPos.y - halfWidth);
        final int invalRight = (int) Math.ceil(viewPos.x + halfWidth);
        final int invalBottom = (int) Math.ceil(viewPos.y + halfWidth);
        invalidate(new Rect(invalLeft, invalTop, invalRight, invalBottom));
    }

    /**
     * Repaints the laser image area centred on a scene position. When the image size is unknown
     * and no fetch is running, the whole view is repainted instead.
     */
    private void invalidateTracingPos(PointF pos) {
        if (m_laserImageWidth > 0 && m_laserImageHeight > 0) {
            float scale = sceneToViewScale();
            float cx = pos.x * scale, cy = pos.y * scale;
            int imgWidth = m_laserImageWidth;
            int imgHeight = m_laserImageHeight;
            float x = cx - imgWidth / 2.0f;
            float y = cy - imgHeight / 2.0f;
            int invalLeft = (int) Math.floor(x);
            int invalTop = (int) Math.floor(y);
            int invalRight = (int) Math.ceil(x + imgWidth);
            int invalBottom = (int) Math.ceil(y + imgHeight);
            invalidate(new Rect(invalLeft, invalTop, invalRight, invalBottom));
        } else if (!m_laserLoading.get()) {
            // Covers the case where the image size is unknown and no fetch is running.
            invalidate();
        }
    }

    /**
     * An existing marker is repainted at its old place and moved in place; a new user gets an
     * entry unless 100 are already shown. The new position is repainted in every case.
     */
    public void onTracing(int userId, PointF pos) {
        PointF tracePos = mTracings.get(userId);
        if (tracePos != null) {
            invalidateTracingPos(tracePos);
            tracePos.set(pos);
        } else {
            if (mTracings.size() < 100) {
                mTracings.put(userId, new PointF(pos.x, pos.y));
            } else {
                Log.w(TAG, String.format("too many tracing: %d", mTracings.size()));
            }
        }
        invalidateTracingPos(pos);
    }

    /**
     * Removes a user's laser marker and repaints the area it covered; unknown users are ignored.
     */
    public void onEndAction(int userId) {
        PointF tracePos = mTracings.get(userId);
        if (tracePos != null) {
            invalidateTracingPos(tracePos);
            mTracings.remove(userId);
        }
    }

    /**
     * Paints in layers: background colour, then the courseware bitmap fitted to the view, then
     * items and the rubber band in scene coordinates, then selection borders, size marks, laser
     * images and the eraser circle in view pixels.
     */
    private void drawPage(Canvas canvas) {
        final float w = getWidth();
        final float h = getHeight();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final int oldColor = paint.getColor();
        paint.setColor(mSceneColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, w, h, paint);
        paint.setColor(oldColor);
        if (mCourseWare != null) {
            Bitmap bitmap = mCourseWare.getBitmap();
            // The renderer bitmap for mCourseStep is asked for only when the courseware has no
            // bitmap of its own.
            if (bitmap == null
                    && mRenderer != null) {
                bitmap = mRenderer.getBitmap(mCourseStep);
            }
            if (bitmap != null) {
                float imageWidth = bitmap.getWidth();
                float imageHeight = bitmap.getHeight();
                float newWidth = imageWidth, newHeight = imageHeight;
                // The bitmap is fitted whole, keeping its aspect ratio and centred, and may be
                // scaled up. For example, an 800 by 800 image in a 1000 by 600 view gives scaleX
                // 1.25 and scaleY 0.75, so it is drawn 600 by 600 at x 200.
                float scaleX = w / newWidth;
                float scaleY = h / newHeight;
                if (scaleX < scaleY) {
                    newWidth = w;
                    newHeight = imageHeight * newWidth / imageWidth;
                } else {
                    newHeight = h;
                    newWidth = imageWidth * newHeight / imageHeight;
                }
                float x = (w - newWidth) / 2;
                float y = (h - newHeight) / 2;
                RectF rect = new RectF(x, y, x + newWidth, y + newHeight);
                canvas.drawBitmap(bitmap, null, rect, paint);
            }
        }
        // Annotations, selection and laser are painted only while the scene rect has a positive
        // size, since sceneToViewScale needs it.
        if (mSceneRect.width() > 0 && mSceneRect.height() > 0) {
            final float scale = sceneToViewScale();
            canvas.scale(scale, scale);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            drawAnnots(canvas, paint);
            // The rubber band is filled in scene coordinates as a translucent grey rect.
            if (m_touchSelDown) {
                final RectF rect = selectionRect();
                final int oldColor2 = paint.getColor();
                paint.setColor(WBItem.argb(0.4f, 0.4f, 0.4f, 0.8f));
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(rect, paint);
                paint.setColor(oldColor2);
            }
            // selection borders and size marks are drawn in view coordinates
            float scale2 = 1 / scale;
            // Undoes the scene scale so border widths and mark sizes stay in fixed view pixels.
            canvas.scale(scale2, scale2);
            final int count = mSelectedItems.size();
            if (count > 0) {
                PathEffect oldEffect = paint.getPathEffect();
                paint.setPathEffect(m_selBorderEffect);
                for (int i = 0; i < count; ++i) {
                    WBItem item = mSelectedItems.get(i);
                    m_selBorderPath.reset();
                    RectF itemRect = item.boundingRect();
                    // The bounding rect is scaled to view pixels by hand, since the canvas is no
                    // longer scaled.
                    itemRect.left = itemRect.left * scale;
                    itemRect.top = itemRect.top * scale;
                    itemRect.right = itemRect.right * scale;
                    itemRect.bottom = itemRect.bottom * scale;
                    m_selBorderPath.addRect(itemRect, Path.Direction.CW);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(2);
                    paint.setColor(WBItem.argb(0.8f, 0.3f, 0.5f, 0.8f));
                    canvas.drawPath(m_selBorderPath, paint);
                    // Size marks are drawn only for a single selection, the same case in which
                    // hitTestSizeMark can hit them.
                    if (1 == count) {
                        final float halfCPS = CONTROL_POINT_ALLSIZE / 2.0f;
                        WBSizeMark[] marks = m_sizeMarks;
                        final int markSize = item.sizePoints();
                        if (markSize > 0) {
                            item.sizeMarks(marks);
                            paint.setColor(WBItem.argb(0.8f, 0.3f, 0.5f, 0.8f));
                            paint.setStyle(Paint.Style.FILL);
                            for (int j = 0; j < markSize; ++j) {
                                PointF p = marks[j].point;
                                itemRect.set(
                                        p.x * scale - halfCPS,
                                        p.y * scale - halfCPS,
                                        p.x * scale + halfCPS,
                                        p.y * scale + halfCPS);
                                canvas.drawOval(itemRect, paint);
                            }
                        }
                    }
                }
                paint.setPathEffect(oldEffect);
            }
            // Laser images are drawn only when the bitmap is already in Fresco's memory cache.
            // Otherwise a fetch starts, and when it arrives its subscriber invalidates the view,
            // so the next draw finds the bitmap cached.
            final int tracingSize = mTracings.size();
            if (tracingSize > 0
                    && m_laserImage != null
                    && !m_laserLoading.get()) {
                final ImagePipeline imagePipeline = Fresco.getImagePipeline();
                final ImageSource imageSource = new ImageSource(mContext, m_laserImage);
                final ImageRequest imageRequest = ImageRequest.fromUri(imageSource.getUri());
                if (imagePipeline.isInBitmapMemoryCache(imageRequest)) {
                    tryRenderFromBitmapCache(imagePipeline, imageRequest, canvas, paint);
                } else {
                    loadLaserBitmap(imagePipeline, imageRequest);
                }
            }
            // The eraser circle is drawn in view pixels around the last erase position, and only
            // while the eraser tool is active.
            if (m_touchEraseDown && RNWhiteboard.ToolErase == mCurrentTool) {
                final float eraseScale = sceneToViewScale();
                PointF viewPos = new PointF(m_lastErasePos.x * eraseScale, m_lastErasePos.y * eraseScale);
                float eraseWidth = PixelUtil.toPixelFromDIP(ERASE_WIDTH);
                final float halfWidth = eraseWidth / 2;
                RectF rect = new RectF(viewPos.x - halfWidth, viewPos.y - halfWidth,
                        viewPos.x + halfWidth, viewPos.y + halfWidth);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1);
                paint.setColor(WBItem.argb(0.8f, 0.3f, 0.5f, 0.8f));
                canvas.drawOval(rect, paint);
            }
        }
    }

    /**
     * Starts a fetch of the laser image and keeps m_laserLoading set until it ends. The bitmap is
     * not stored; success only triggers a repaint that reads it from the cache. A failure is
     * logged, and the next draw with tracings starts a new fetch.
     */
    private void loadLaserBitmap(ImagePipeline imagePipeline, ImageRequest imageRequest) {
        m_laserLoading.set(true);
        DataSource<CloseableReference<CloseableImage>> dataSource =
                imagePipeline.fetchDecodedImage(
                        imageRequest,
                        mContext);
        DataSubscriber<CloseableReference<CloseableImage>> subscriber =
                new BaseBitmapDataSubscriber() {
                    @Override
                    public void onNewResultImpl(Bitmap bitmap) {
                        m_laserLoading.set(false);
                        invalidate();
                    }

                    @Override
                    public void onFailureImpl(DataSource dataSource) {
                        m_laserLoading.set(false);
                        Throwable throwable = dataSource.getFailureCause();
                        FLog.w("ReactNative", throwable, "RNWBScene: fetchDecodedImage failed!");
                    }
                };
        // The subscriber runs on the UI thread executor, so invalidate is called on the UI thread.
        dataSource.subscribe(subscriber, UiThreadImmediateExecutorService.getInstance());
    }

    /**
     * Reads the laser bitmap synchronously from the memory cache and draws it centred on every
     * tracing position at the laser size. Both the image reference and the data source are closed
     * in finally blocks, and errors are rethrown as IllegalStateException, which onDraw catches.
     */
    private void tryRenderFromBitmapCache(ImagePipeline imagePipeline, ImageRequest imageRequest, Canvas canvas, Paint paint) {
        DataSource<CloseableReference<CloseableImage>> dataSource =
                imagePipeline.fetchImageFromBitmapCache(imageRequest, mContext);
        try {
            CloseableReference<CloseableImage> imageRef = dataSource.getResult();
            if (imageRef != null) {
                try {
                    CloseableImage image = imageRef.get();
                    if (image instanceof CloseableBitmap) {
                        Bitmap bitmap = ((CloseableBitmap) image).getUnderlyingBitmap();
                        if (bitmap != null) {
                            // The bitmap's own size is used only when no laser size was set.
                            if (0 == m_laserImageWidth || 0 == m_laserImageHeight) {
                                m_laserImageWidth = bitmap.getWidth();
                                m_laserImageHeight = bitmap.getHeight();
                            }
                            // Tracing positions are in scene coordinates and the canvas is in view
                            // pixels here, so they are scaled before drawing.
                            final float scale = sceneToViewScale();
                            for (PointF pos : mTracings.values()) {
                                float cx = pos.x * scale;
                                float cy = pos.y * scale;
                                final float halfWidth = m_laserImageWidth / 2.0f;
                                final float halfHeight = m_laserImageHeight / 2.0f;
                                float x = cx - halfWidth;
                                float y = cy - halfHeight;
                                final int invalLeft = (int) Math.floor(x);
                                final int invalTop = (int) Math.floor(y);
                                final int invalRight = (int) Math.ceil(x + m_laserImageWidth);
                                final int invalBottom = (int) Math.ceil(y + m_laserImageHeight);
                                canvas.drawBitmap(bitmap, null,
                                        new Rect(invalLeft, invalTop, invalRight, invalBottom),
                                        paint);
                            }
                        }
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                } finally {
                    CloseableReference.closeSafely(imageRef);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            dataSource.close();
        }
    }

    /**
     * Paint state carries over from one item to the next. StylePenWidth sets the stroke width
     * when it is above 0, and StyleColor sets the colour when it is nonzero; otherwise the
     * previous item's values stay. List order is paint order, so later items end up on top.
     */
    private void drawAnnots(Canvas canvas, Paint paint) {
        int penWidth = 0;
        int penColor = 0;
        int styleFlags = 0;
        final ArrayList<WBItem> list = mItems;
        final int size = list.size();
        for (int i = 0; i < size; ++i) {
            WBItem item = list.get(i);
            styleFlags = item.styleFlags();
            if (0 != (styleFlags & WBItem.StylePenWidth)) {
                penWidth = item.penWidth();
                if (penWidth > 0) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(penWidth);
                }
            }
            if (0 != (styleFlags & WBItem.StyleColor)) {
                penColor = item.penColor();
                if (penColor != 0) {
                    paint.setColor(penColor);
                }
            }
            // Each item paints itself with the shared Paint, including any colour or width it
            // inherited from earlier items.
            item.paint(canvas, paint);
        }
    }

    /**
     * Any exception during painting is printed and swallowed, so a failing item or cache read does
     * not end the draw call with a crash.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            drawPage(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The cursor and text tools both allow resizing and moving selected items.
     */
    private boolean isCurrentSelectableTool() {
        return (RNWhiteboard.ToolCursor == mCurrentTool || RNWhiteboard.ToolText == mCurrentTool);
    }

    /**
     * Returns the topmost item whose bounding rect contains the scene point; the item's actual
     * shape is not tested.
     */
    private WBItem itemAtPos(PointF pos) {
        for (int i = mItems.size() - 1; i >= 0; --i) {
            WBItem item = mItems.get(i);
            if (item.boundingRect().contains(pos.x, pos.y)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the single selected item when pos hits one of its size marks and writes that mark's
     * direction into direction[0]. On a miss it returns null and writes WBSizeMark.Unknown. With
     * more than one selected item or none, nothing can be hit.
     */
    private WBItem hitTestSizeMark(PointF pos, int[] direction) {
        final ArrayList<WBItem> list = mSelectedItems;
        if (1 == list.size()) {
            final float scale = sceneToViewScale();
            // The hit square is CONTROL_POINT_ALLSIZE pixels wide on screen, converted to scene
            // units: 48 pixels at scale 0.5 gives 96 units, so a hit reaches 48 units from the
            // mark.
            final float sizeMargin = CONTROL_POINT_ALLSIZE / scale;
            final float hitTestWidth = sizeMargin / 2.0f;
            WBSizeMark[] marks = m_sizeMarks;
            final int count = list.size();
            for (int j = 0; j < count; ++j) {
                WBItem item = list.get(j);
                final int markSize = item.sizePoints();
                if (markSize > 0) {
                    item.sizeMarks(marks);
                    for (int i = 0; i < markSize; ++i) {
                        RectF rect = item.boundingRect();
                        PointF p = marks[i].point;
                        rect.set(p.x - hitTestWidth, p.y - hitTestWidth, p.x + hitTestWidth, p.y + hitTestWidth);
                        if (rect.contains(pos.x, pos.y)) {
                            if (direction != null) {
                                direction[0] = marks[i].direction;
                            }
                            return item;
                        }
                    }
                }
            }
        }
        if (direction != null) {
            direction[0] = WBSizeMark.Unknown;
        }
        return null;
    }

    /**
     * Picks the first stylus pointer in the event, falling back to index 0 when there is none.
     */
    private int findBestPointer(MotionEvent event) {
        final int pointers = event.getPointerCount();
        for (int i = 0; i < pointers; ++i) {
            int toolType = event.getToolType(i);
            if (MotionEvent.TOOL_TYPE_STYLUS == toolType) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The touch-begin action is dispatched even when the touch is then ignored. Only one pointer
     * is tracked at a time. The order of checks is: resize mark, own text item under ToolText,
     * move of the selection, new drawing, select tool, tracing, eraser.
     */
    private boolean onTouchDown(MotionEvent event) {
        int actionIndex = findBestPointer(event);
        if (actionIndex < 0) {
            return false;
        }
        // 1 = finger, 2 = stylus, 0 = anything else
        int touchKind = RNWhiteboard.PointerTypeUnknown;
        int toolType = event.getToolType(actionIndex);
        switch (toolType) {
            case MotionEvent.TOOL_TYPE_FINGER:
                touchKind = RNWhiteboard.PointerTypeFinger;
                break;
            case MotionEvent.TOOL_TYPE_STYLUS:
                touchKind = RNWhiteboard.PointerTypeStylus;
                break;
        }
        mWhiteboard.dispatchTouchBeginAction(touchKind);
        // A disabled finger touch is still reported through dispatchTouchBeginAction, but it is
        // not handled.
        if (mDisableFinger && RNWhiteboard.PointerTypeFinger == touchKind) {
            return false;
        }
        // While one pointer is followed, any further touch down is ignored.
        if (m_hasTouchPointer) {
            return false;
        }
        m_hasTouchPointer = true;
        // The pointer id is stored because pointer indices can change between events.
        m_touchPointerId = event.getPointerId(actionIndex);
        float x = event.getX(actionIndex);
        float y = event.getY(actionIndex);
        final float scale = sceneToViewScale();
        // View pixels become scene coordinates by dividing by the view scale.
        PointF pos = new PointF(x / scale, y / scale);
        final boolean selectable = isCurrentSelectableTool();
        if (selectable) {
            // Resize marks come first for selectable tools; a pending resize takes the touch
            // without starting another.
            if (m_sizeItem != null) {
                Log.w(TAG, "pending size item");
                return true;
            }
            int[] direction = new int[]{0};
            m_sizeItem = hitTestSizeMark(pos, direction);
            m_sizeDirection = direction[0];
            if (m_sizeItem != null) {
                // Any open edit is closed before resizing so the resize is recorded as its own
                // edit command.
                endEdit();
                m_sizeInfo = m_sizeItem.info(WBItem.GeomProp);
                m_lastSizePos.set(pos);
                m_sizeItem.beginResize(m_sizeDirection, WBItem.toFixedPrecision(m_lastSizePos));
                return true;
            }
        }
        // With the text tool, touching an own text item, or any text item as speaker, selects it
        // alone and starts moving it.
        if (RNWhiteboard.ToolText == mCurrentTool) {
            clearSelection();
            WBItem item = itemAtPos(pos);
            if (item != null) {
                if (WBItem.ItemText == item.itemType()
                        && (item.userId() == mUserId || mIsSpeaker)) {
                    // Only an edit on a different item is closed, so touching the item being
                    // edited keeps its edit open.
                    if (m_editItem != item) {
                        endEdit();
                    }
                    mSelectedItems.add(item);
                    mWhiteboard.selectMessage(mSelectedItems);
                    item.addFlags(WBItem.SelectedFlag);
                    invalidateSelection();
                    // The move now succeeds because the item has just received SelectedFlag.
                    beginMove(pos);
                    return true;
                }
            }
        }
        // Every remaining case ends any open edit first.
        endEdit();
        // Pressing on the current selection with the cursor or text tool moves it.
        if (selectable && beginMove(pos)) {
            return true;
        }
        // Drawing tools start a new item here; for other tools beginDraw returns false.
        if (beginDraw(pos)) {
            return true;
        }
        // With the cursor tool, pressing on an own item selects it alone and starts moving it;
        // pressing elsewhere starts a rubber band from the touch point.
        if (RNWhiteboard.ToolCursor == mCurrentTool) {
            clearSelection();
            WBItem item = itemAtPos(pos);
            if (item != null) {
                if (item.userId() == mUserId || mIsSpeaker) {
                    // A single-item selection made by touch never uses the rubber band.
                    m_touchSelDown = false;
                    mSelectedItems.add(item);
                    mWhiteboard.selectMessage(mSelectedItems);
                    item.addFlags(WBItem.SelectedFlag);
                    invalidateSelection();
                    beginMove(pos);
                    return true;
                }
            }
            m_touchSelDown = true;
            m_touchSelBeginPos.set(pos);
            m_touchSelEndPos.set(pos);
            return true;
        }
        // The laser tool shows the user's marker at once and dispatches its position.
        if (RNWhiteboard.ToolLaser == mCurrentTool) {
            PointF touchPos = WBItem.toFixedPrecision(pos);
            onTracing(mUserId, touchPos);
            mWhiteboard.dispatchTracingEvent(touchPos);
            return true;
        }
        if (RNWhiteboard.ToolErase == mCurrentTool) {
            // The eraser only shows its circle on touch down; items are removed while the pointer
            // moves.
            if (!m_touchEraseDown) {
                m_touchEraseDown = true;
                m_lastErasePos.set(pos);
                invalidateErasePos(m_lastErasePos);
            }
            return true;
        }
        // No action took the touch, so the pointer is released for a later touch down.
        m_hasTouchPointer = false;
        return false;
    }

    /**
     * Applies the move of the followed pointer to whichever action is active: resize, move,
     * drawing, then erase, laser and rubber band. Erase and laser do not return, so the method
     * ends with false unless a rubber band is open.
     */
    private boolean onTouchMove(MotionEvent event) {
        if (!m_hasTouchPointer) {
            return false;
        }
        // The followed pointer may no longer be in the event; the move is then ignored.
        int actionIndex = event.findPointerIndex(m_touchPointerId);
        if (actionIndex < 0) {
            return false;
        }
        if (mDisableFinger && MotionEvent.TOOL_TYPE_FINGER == event.getToolType(actionIndex)) {
            return false;
        }
        float x = event.getX(actionIndex);
        float y = event.getY(actionIndex);
        final float scale = sceneToViewScale();
        PointF pos = new PointF(x / scale, y / scale);
        final PointF touchPos = WBItem.toFixedPrecision(pos);
        // The area is repainted before and after resizing so both the old and the new outline with
        // marks are redrawn.
        if (m_sizeItem != null) {
            RectF rect = m_sizeItem.boundingRect();
            rectWithControlPoints(rect);
            invalidateRect(rect);
            m_sizeItem.resizing(touchPos);
            rect = m_sizeItem.boundingRect();
            rectWithControlPoints(rect);
            invalidateRect(rect);
            mWhiteboard.dispatchEditEvent(m_sizeItem.info(WBItem.GeomProp), touchPos);
            return true;
        }
        // Each item goes to its start position plus the total drag. For example, a start of (100,
        // 50), a begin point of (10, 10) and a current point of (30, 5) give (120, 45).
        if (m_movePositions.size() > 0) {
            final int count = m_movePositions.size();
            WBItem item = null;
            PointF oldPos = null;
            PointF newPos = null;
            PointF beginPos = null;
            boolean first = true;
            RectF rect = new RectF();
            ArrayList<WBItemInfo> infos = new ArrayList<WBItemInfo>();
            for (int i = 0; i < count; ++i) {
                item = itemFromItemId(m_moveInfos.get(i).itemId());
                if (item != null) {
                    oldPos = m_movePositions.get(i);
                    beginPos = m_beginMovePos;
                    newPos = new PointF(oldPos.x + pos.x - beginPos.x, oldPos.y + pos.y - beginPos.y);
                    if (first) {
                        first = false;
                        // The repaint rect covers each item's bounds before and after the move.
                        rect.set(item.boundingRect());
                    } else {
                        rect.union(item.boundingRect());
                    }
                    item.setItemPos(WBItem.toFixedPrecision(newPos));
                    rect.union(item.boundingRect());
                    infos.add(item.info(WBItem.GeomProp));
                }
            }
            if (infos.size() > 0) {
                rectWithControlPoints(rect);
                invalidateRect(rect);
                // All moved items are sent in one dispatch, with the touch point at fixed
                // precision.
                mWhiteboard.dispatchEditEvents(infos, touchPos);
            }
            return true;
        }
        if (m_currentItem != null) {
            boolean ignoreDraw = m_currentItem.testFlags(WBItem.DrawingUpdate);
            if (!ignoreDraw) {
                m_currentItem.invalidate();
            }
            // When the item rejects the point, the touch stays taken, but no event is sent and
            // m_lastDrawPos is kept.
            if (!m_currentItem.drawing(touchPos)) {
                return true;
            }
            if (!ignoreDraw) {
                m_currentItem.invalidate();
            }
            m_lastDrawPos = pos;
            final WBItemInfo info = m_currentItem.info(WBItem.GeomProp);
            mWhiteboard.dispatchDrawingEvent(info, touchPos);
            return true;
        }
        // The circle moves to the new point, and every item whose shape passes within the eraser
        // radius is removed.
        if (m_touchEraseDown && RNWhiteboard.ToolErase == mCurrentTool) {
            invalidateErasePos(m_lastErasePos);
            m_lastErasePos.set(pos);
            invalidateErasePos(m_lastErasePos);
            final int size = mItems.size();
            ArrayList<WBItem> list = null;
            int count = 0;
            if (size > 0) {
                float eraseWidth = PixelUtil.toPixelFromDIP(ERASE_WIDTH);
                WBItem item = null;
                list = new ArrayList<WBItem>();
                for (int i = 0; i < size; ++i) {
                    item = mItems.get(i);
                    // Because && binds tighter than ||, an item is skipped when erasing is
                    // disabled for it, or when it belongs to another user and the current user is
                    // not the speaker.
                    if (item.disableErase()
                            || item.userId() != mUserId
                            && !mIsSpeaker) {
                        continue;
                    }
                    // The eraser width is converted to scene units: 48 pixels at scale 0.5 gives a
                    // hit radius of 96.
                    item.setHitShapeRadius((int) (eraseWidth / scale));
                    if (item.hitShapePath(pos.x, pos.y)) {
                        list.add(item);
                    }
                }
            }
            count = (list != null ? list.size() : 0);
            if (count > 0) {
                WBItem item = null;
                ArrayList<WBItemInfo> infos = new ArrayList<WBItemInfo>();
                // The selection size is taken before deletion so selectMessage is sent once when
                // selected items may have been erased.
                final int selectedCount = mSelectedItems.size();
                for (int i = 0; i < count; ++i) {
                    item = list.get(i);
                    infos.add(item.info(WBItem.AllProp));
                    invalidateRect(rectWithControlPoints(item.boundingRect()));
                    deleteItemPriv(item, true, false);
                }
                if (selectedCount > 0) {
                    mWhiteboard.selectMessage(mSelectedItems);
                }
                // One delete command covers all items erased by this move, so undo restores them
                // together.
                mWhiteboard.addDelCommand(infos);
                mWhiteboard.dispatchDelEvents(infos, touchPos);
            }
        }
        // The laser marker follows the finger and its position is dispatched on every move.
        if (RNWhiteboard.ToolLaser == mCurrentTool) {
            onTracing(mUserId, touchPos);
            mWhiteboard.dispatchTracingEvent(touchPos);
        }
        // The rubber band is repainted at its old and new extent while it follows the pointer.
        if (m_touchSelDown) {
            invalidateSelection();
            m_touchSelEndPos.set(pos);
            invalidateSelection();
            return true;
        }
        return false;
    }

    /**
     * Ends the followed pointer's actions. touchIndex is -1 for the final up; for a pointer-up it
     * must match the followed pointer, or the event is ignored.
     */
    private boolean onTouchUp(MotionEvent event, int touchIndex) {
        if (!m_hasTouchPointer) {
            return false;
        }
        int actionIndex = event.findPointerIndex(m_touchPointerId);
        if (touchIndex >= 0 && touchIndex != actionIndex) {
            return false;
        }
        if (actionIndex < 0) {
            return false;
        }
        // The pointer is released before the finger check, so a disabled finger cannot leave it
        // held.
        m_hasTouchPointer = false;
        if (mDisableFinger && MotionEvent.TOOL_TYPE_FINGER == event.getToolType(actionIndex)) {
            return false;
        }
        float x = event.getX(actionIndex);
        float y = event.getY(actionIndex);
        final float scale = sceneToViewScale();
        PointF pos = new PointF(x / scale, y / scale);
        // Move, draw and resize each end only when they are pending, so calling all three is
        // harmless.
        endMove(pos);
        endDraw(pos);
        if (m_sizeItem != null) {
            m_sizeItem.endResize(WBItem.toFixedPrecision(pos));
            mWhiteboard.addEditCommand(-1, WBItem.GeomProp, m_sizeInfo, m_sizeItem.info(WBItem.GeomProp));
            m_sizeItem = null;
            m_sizeInfo = null;
        }
        if (m_touchSelDown) {
            invalidateSelection();
            // updateSelectedItems needs m_touchSelDown still set to build the band, so the flag is
            // reset afterwards, and the repaint on both sides covers the band and both selections.
            updateSelectedItems();
            invalidateSelection();
            m_touchSelDown = false;
            m_touchSelBeginPos.set(0, 0);
            m_touchSelEndPos.set(0, 0);
            return true;
        }
        // The eraser circle is repainted away once the finger lifts.
        if (m_touchEraseDown) {
            m_touchEraseDown = false;
            invalidateErasePos(m_lastErasePos);
            m_lastErasePos.set(0, 0);
            return true;
        }
        return false;
    }

    /**
     * ToolHand lets every touch pass through. dispatchMultiTouchAction fires once, on the
     * first extra pointer of a gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (RNWhiteboard.ToolHand == mCurrentTool) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                m_multiTouchDown = false;
                // The gesture listener sees the event right away when the scene handled it;
                // otherwise it gets it in the common path at the end. The pointer is released
                // either way.
                if (onTouchUp(event, -1)) {
                    m_hasTouchPointer = false;
                    mGesture.onTouchEvent(event);
                    return true;
                }
                m_hasTouchPointer = false;
            }
            break;
            case MotionEvent.ACTION_DOWN: {
                m_multiTouchDown = false;
                if (onTouchDown(event)) {
                    mGesture.onTouchEvent(event);
                    return true;
                }
            }
            break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                // A second pointer while another is down reports a multi-touch action once, then
                // tries to start a touch of its own, which onTouchDown refuses while a pointer is
                // held.
                if (!m_multiTouchDown) {
                    m_multiTouchDown = true;
                    mWhiteboard.dispatchMultiTouchAction();
                }
                if (onTouchDown(event)) {
                    mGesture.onTouchEvent(event);
                    return true;
                }
            }
            break;
            case MotionEvent.ACTION_POINTER_UP: {
                // Only the lift of the followed pointer ends its actions; other pointers fall
                // through.
                if (onTouchUp(event, event.getActionIndex())) {
                    mGesture.onTouchEvent(event);
                    return true;
                }
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                if (onTouchMove(event)) {
                    mGesture.onTouchEvent(event);
                    return true;
                }
            }
            break;
        }
        // Unhandled events still reach the gesture listener, so taps and triple taps are seen, and
        // also the base View handling.
        final boolean gestureHandled = mGesture.onTouchEvent(event);
        return (super.onTouchEvent(event) || gestureHandled);
    }

    /**
     * Taps are enabled only for ToolText. A tap on an own text item, or on any such item when
     * mIsSpeaker is set, starts editing it as an existing item.
     */
    public boolean onSingleTapEvent(MotionEvent event) {
        if (RNWhiteboard.ToolText == mCurrentTool) {
            final float scale = sceneToViewScale();
            float x = event.getX();
            float y = event.getY();
            // Tap coordinates are converted to scene units the same way as touches.
            PointF pos = new PointF(x / scale, y / scale);
            WBItem item = itemAtPos(pos);
            if (item != null
                    && WBItem.ItemText == item.itemType()
                    && (item.userId() == mUserId || mIsSpeaker)) {
                beginEdit(item, false);
                return true;
            }
        }
        return false;
    }

    /**
     * Reports a triple tap as a multi-tap action with a count of 3; setCurrentTool enables it for
     * every tool.
     */
    public void onThreeTapEvent() {
        mWhiteboard.dispatchMultiTapAction(3);
    }
}
