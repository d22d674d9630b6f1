/*
 * Implements a React Native whiteboard view: a form area holds a zoomable scroll view, and the
 * scroll view's content is a scene that draws courseware pages and annotation items. Props from
 * JavaScript set the view and scene sizes, scale limits, tool, speaker role, courseware path and
 * step, and these feed a chain: updateSceneSize picks the scene rect, updateScaleFactor clamps the
 * zoom, and layoutScene letterboxes the form area and sizes the scroll content. The speaker
 * reports its visible viewport to JavaScript; a non-speaker fits its scroll view to a viewport it
 * receives through setViewport. Incoming annotation messages arrive through annotMessage, local
 * changes leave as events and undoable commands, and undo and redo reapply recorded before and
 * after item states. Deferred work is merged through pending flags and Handler posts, and
 * courseware loads through CWareManager, which finishes asynchronously in onCWareLoaded.
 */
package com.obralor.whiteboard;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.GuardedRunnable;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.websocket.WebSocketModule;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.shockwave.pdfium.util.Size;
import com.shockwave.pdfium.util.SizeF;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;


/**
 * CWareListener supplies the courseware load and page-rendered callbacks, and
 * WBScrollView.Listener supplies the scroll, zoom, long-press and triple-tap callbacks handled
 * near the end of the class.
 */
public class RNWhiteboard extends ViewGroup implements
        CWareListener, WBScrollView.Listener {

    private static final String TAG = RNWhiteboard.class.getName();
    /**
     * These codes go in the "cmd" field of command maps built by addAddCommand, addEditCommands
     * and addDelCommand, and undoCommand and redoCommand switch on them when the same maps come
     * back.
     */
    private static final int WBCOMMAND_ADD = 1;
    private static final int WBCOMMAND_EDIT = 2;
    private static final int WBCOMMAND_DEL = 3;

    private ReactContext mContext = null;
    private Handler mHandler = null;
    private EventDispatcher mEventDispatcher = null;
    private WebSocketModule mWebsocketModule = null;
    /**
     * Null while no path is set or while a load is still pending; it is released in setCourseWare
     * and onDetachedFromWindow, each time after the renderer made from it has been disposed.
     */
    private CourseWare mCourseWareObj = null;
    private CWareRenderer mRenderer = null;
    private WBFormArea mFormArea = null;
    private WBScrollView mScrollView = null;
    private RNWBScene mScene = null;

    private String mCourseWarePath = null;
    /**
     * Index of the current page; it selects the page orientation in updateSceneSize and the page
     * size and range in updateRenderer.
     */
    private int mCourseStep = 0;
    private int mSceneColor = 0;

    private String mDownloadUrl = null;
    private String mDownloadDir = null;

    // scene
    private float mMinScaleFactor = 1.0f;
    /**
     * The maximum only clamps the computed factor when it is above 1.0; smaller values are stored
     * but have no effect on zoom.
     */
    private float mMaxScaleFactor = 1.0f;
    /**
     * mScaleFactor is the factor JavaScript requested; mRealScaleFactor is the clamped factor in
     * use, and onDidEndZooming also overwrites it with the scroll view's zoom.
     */
    private float mScaleFactor = 1.0f;
    private float mRealScaleFactor = 1.0f;
    private float mSceneScale = 1.0f;

    /**
     * Zoom limits given to the scroll view while this view is the speaker; a non-speaker pins both
     * limits to its current zoom instead.
     */
    private float mMaxZoomScale = 1.0f;
    private float mMinZoomScale = 1.0f;

    /**
     * Logical size of the drawing area; layoutScene uses only its aspect ratio to letterbox the
     * form area inside this view.
     */
    private SizeF mViewSize = new SizeF(0, 0);
    /**
     * Scene sizes for horizontal and vertical pages; updateSceneSize chooses between them from
     * isPageVertical for the current step.
     */
    private SizeF mHsceneSize = new SizeF(0, 0);
    private SizeF mVsceneSize = new SizeF(0, 0);
    /**
     * Scene rect in scene units, always with its origin at 0,0; viewport and ensure-visible rects
     * use the same units.
     */
    private RectF mSceneRect = new RectF(0, 0, 0, 0);
    /**
     * For the speaker, the last viewport reported; for a non-speaker, the last viewport received.
     * Setting it empty makes the next comparison fail, so the following report or fit is not
     * skipped.
     */
    private RectF mViewportRect = new RectF(0, 0, 0, 0);
    private RectF mEnsureVisibleRect = new RectF(0, 0, 0, 0);
    /**
     * True when the current page is vertical, in which case scaling fits the width only and the
     * height scrolls.
     */
    private boolean mVscrollScene = false;
    private boolean mAttached = false;
    /**
     * True while a courseware load is in flight; it suppresses viewport reports and the immediate
     * post in ensureVisible until the load succeeds or fails.
     */
    private boolean mBlockViewportEvent = false;
    /**
     * Pending flags let repeated requests share one posted run; mAlwaysUpdateViewport records
     * whether any of the merged viewport requests asked to force a report.
     */
    private boolean mPendingLayoutScene = false;
    private boolean mPendingUpdateViewport = false;
    private boolean mAlwaysUpdateViewport = false;
    private boolean mPendingUpdateRenderer = false;

    private int mRoomId = 0;
    private int mUserId = 0;
    private int mSocketId = 0;
    private int mCurrentTool = 0;
    private int mPenWidth = 0;
    private int mPenColor = 0;
    private int mFontSize = 0;
    private int mMaxItem = 0;
    private int mWhiteboardId = 0;
    private boolean mIsSpeaker = false;
    private boolean mDisableFinger = false;

    /**
     * Once a socket id is set this stays true, and from then on every TopEventEvent is also sent
     * over the websocket.
     */
    private boolean mHasSocketId = false;

    /**
     * Bit tested in a message's "f" field to decide whether a cursor position should also move the
     * laser pointer.
     */
    public static final int QWB_EVENT_FLAG_ENABLE_LASER = 1;

    /**
     * The context must be a ReactContext, or the cast throws. Views nest as this view, then the
     * form area, then the scroll view, then the scene as its content. The Handler binds to the
     * looper of the thread that constructs the view, and every deferred step below posts to it.
     */
    public RNWhiteboard(Context context) {
        super(context, null);
        mContext = (ReactContext) context;
        mHandler = new Handler();

        mFormArea = new WBFormArea(context, this);
        addView(mFormArea);

        mScrollView = new WBScrollView(context);
        mScene = new RNWBScene(context, this);
        mScrollView.setContentView(mScene);
        mScrollView.setScrollListener(this);
        mFormArea.addView(mScrollView);

        // The event dispatcher and the websocket module are looked up once here and reused by both
        // dispatchEvent overloads.
        mEventDispatcher = mContext.getNativeModule(UIManagerModule.class).getEventDispatcher();
        mWebsocketModule = mContext.getNativeModule(WebSocketModule.class);
    }

    public WBFormArea getFormArea() {
        return mFormArea;
    }

    /**
     * Scene methods
     */
    private void setRealScaleFactor(float factor) {
        // Equal values return early, so no redundant zoom change or scale event is sent. A
        // non-speaker only records the value, because its zoom is driven by fitInView; the speaker
        // applies the zoom, notifies JavaScript and forces a viewport report.
        if (mRealScaleFactor == factor)
            return;

        mRealScaleFactor = factor;

        // set sub layout's size
        if (!mIsSpeaker)
            return;
        mScrollView.setZoomScale(factor);
        mScene.invalidate();

        dispatchEvent(new TopScaleFactorEvent(getId(), factor));
        // viewport
        updateViewportRectLater(true);
    }

    /**
     * Computes the smallest zoom that still fills the view. For a vertical page, a view of
     * 1000x600 and a scene of 500x1000 give ratio 2, a scaled height of 2000 and a minimum of 0.3.
     * For a horizontal page, a view of 1000x600 and a scene of 2000x1000 give min(0.5, 0.6) = 0.5.
     * The requested factor is then raised to that minimum and capped by a maximum above 1.0, so a
     * request of 1.0 with a maximum of 3 stays 1.0.
     */
    private void updateScaleFactor() {
        float factor = mScaleFactor;

        // check scene rect
        if (mSceneRect.isEmpty() || mViewSize.getWidth() <= 0 || mViewSize.getHeight() <= 0) {
            // With no scene or no view size there is nothing to fit, so the factor falls back to
            // 1.0 and the zoom limits keep their old values.
            setRealScaleFactor(1.0f);
        } else {
            // min zoom factor
            float minscale = Math.max(1.0f, mMinScaleFactor);
            if (mVscrollScene) {
                float ratio = mViewSize.getWidth() / mSceneRect.width();
                float scaleheight = mSceneRect.height() * ratio;
                minscale = mViewSize.getHeight() / scaleheight;
            } else {
                float widthscale = mViewSize.getWidth() / mSceneRect.width();
                float heightscale = mViewSize.getHeight() / mSceneRect.height();
                minscale = Math.min(widthscale, heightscale);
            }
            // check factor
            factor = Math.max(minscale, mScaleFactor);
            if (mMaxScaleFactor > 1.0) {
                factor = Math.min(factor, mMaxScaleFactor);
            }
            // set min&max scale
            mMinZoomScale = minscale;
            if (mIsSpeaker) {
                mScrollView.setMinimumZoomScale(minscale);
            }
            // set scale factor
            setRealScaleFactor(factor);
        }
    }

    // render methods
    private void updateRenderer() {
        // The flag is cleared first so that a later updateRendererLater can post again, even when
        // this run returns early.
        mPendingUpdateRenderer = false;

        if (mRenderer == null)
            return;
        if (mCourseWareObj == null)
            return;

        // check page count
        if (mCourseWareObj.getPagesCount() > 0) {
            // set scale and rotate
            int degree = 0;
            // The renderer scale fits the page into the scene view's pixel size: a page of 800x600
            // in a 400x400 scene gives min(0.5, 0.667) = 0.5. The rotation passed is always 0.
            Size pagesize = mCourseWareObj.getPageSize(mCourseStep);
            float viewwidth = mScene.getWidth();
            float viewheight = mScene.getHeight();
            if (pagesize.getWidth() <= 0 ||
                    pagesize.getHeight() <= 0 ||
                    viewwidth <= 0 ||
                    viewheight <= 0)
                mRenderer.setScaleRotation(1.0f, degree);
            else {
                float wr = viewwidth / pagesize.getWidth();
                float hr = viewheight / pagesize.getHeight();
                mRenderer.setScaleRotation(Math.min(wr, hr), degree);
            }

            //set page range
            mRenderer.setPageRange(mCourseStep, mCourseStep + 1, mCourseStep);
        }
    }

    /**
     * At most one updateRenderer is queued, 100 ms after the first request; calls made before it
     * runs are absorbed into it.
     */
    private void updateRendererLater() {
        if (mPendingUpdateRenderer)
            return;

        mPendingUpdateRenderer = true;
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                updateRenderer();
            }
        }, 100);
    }


    private void centerScrollViewContent() {
        mScrollView.layoutContentView(true);
    }

    // load coursewar methods
    private void loadCourseWare(boolean needload) {
        // needload decides whether a cache miss starts an asynchronous load. onCWareLoaded calls
        // back with false, so a second miss cannot start another load. Nothing happens if a
        // courseware is already held or the path is empty.
        if (mCourseWareObj != null)
            return;

        // has course ware
        if (mCourseWarePath == null || mCourseWarePath.length() <= 0)
            return;
        // query course ware
        mCourseWareObj = CWareManager.getInstance(mContext.getApplicationContext())
                .queryCourseWare(mCourseWarePath);
        // The scene receives the query result even when it is null, which clears any courseware it
        // held.
        mScene.setCourseWare(mCourseWareObj);
        if (mCourseWareObj != null) {
            mBlockViewportEvent = false;
            // send loadend event
            sendLoadEndEvent(mCourseWarePath, mCourseWareObj, null);
            // set scene size
            updateSceneSize();
            // create renderer
            mRenderer = mCourseWareObj.createRenderer();
            mScene.setCWareRenderer(mRenderer);
            if (null != mRenderer) {
                mRenderer.setMaxPreloadPages(1);
                mRenderer.addListener(this);
                updateRendererLater();
            }
            // scene invalidate
            mScene.invalidate();

            // handle ensure visible
            if (!mEnsureVisibleRect.isEmpty()) {
                // When updateSceneSize queued a layout, this zero-delay post comes after it on the
                // same handler, so the scroll happens once content sizes have been recomputed.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ensureVisibleNow();
                    }
                }, 0);
            }

            // update viewport
            updateViewportRectLater(true);
        } else {
            if (needload) {
                // block viewport events until loaded
                mBlockViewportEvent = true;
                CWareManager.getInstance(mContext.getApplicationContext())
                        .loadCourseWare(mCourseWarePath);
            }
        }
    }

    /**
     * The map must carry a "uri" string, which is passed straight to the scene.
     */
    public void setLaserImage(ReadableMap map) {
        mScene.setLaserImage(map.getString("uri"));
    }

    // prop methods
    public void setRoomId(int roomid) {
        mRoomId = roomid;
        mScene.setRoomId(roomid);
    }

    public void setUserId(int userid) {
        mUserId = userid;
        mScene.setUserId(userid);
    }

    public int userId() {
        return mUserId;
    }

    /**
     * A socket id of 0 still counts as set; only calling this method enables forwarding.
     */
    public void setSocketId(int socketid) {
        mSocketId = socketid;
        mHasSocketId = true;
    }


    // scrollview methods
    private void updateScrollZoomable() {
        // only the speaker can scroll, and only with the hand tool
        boolean zoomable = mIsSpeaker && (ToolHand == mCurrentTool);
        mScrollView.setScrollEnabled(zoomable);
    }

    /**
     * Emptying mViewportRect makes the next speaker report go out even when the rect is unchanged.
     * The speaker gets back its own zoom limits and scale; a non-speaker has min and max pinned to
     * its current zoom, so pinching cannot change it, and fitInView moves both later.
     */
    public void setIsSpeaker(boolean isspeaker) {
        mIsSpeaker = isspeaker;
        mViewportRect.setEmpty();
        mScene.setIsSpeaker(isspeaker);
        mFormArea.setEnableMove(isspeaker);

        if (mIsSpeaker) {
            mScrollView.setMinimumZoomScale(mMinZoomScale);
            mScrollView.setMaximumZoomScale(mMaxZoomScale);
            mScrollView.setZoomScale(mRealScaleFactor);
            mScene.invalidate();
        } else {
            mScrollView.setMinimumZoomScale(mScrollView.getZoomScale());
            mScrollView.setMaximumZoomScale(mScrollView.getZoomScale());
        }
        updateScrollZoomable();
    }

    public void setDisableFinger(boolean disable) {
        mDisableFinger = disable;
        mScene.setDisableFinger(disable);
    }

    // tools methods
    public void setCurrentTool(int tooltype) {
        // Actions in progress are ended with the old tool still set, and an end-action event tells
        // other clients to drop any laser or drawing state for this user before scroll permission
        // is recomputed.
        if (mCurrentTool != tooltype) {
            mScene.endAllAction();
            mCurrentTool = tooltype;
            mScene.setCurrentTool(tooltype);
            dispatchEndAction();
            updateScrollZoomable();
        }
    }

    public void setPenWidth(int penwidth) {
        mPenWidth = penwidth;
        mScene.setPenWidth(penwidth);
    }

    public void setPenColor(int pencolor) {
        mPenColor = pencolor;
        mScene.setPenColor(pencolor);
    }

    public void setFontSize(int fontsize) {
        mFontSize = fontsize;
        mScene.setFontSize(fontsize);
    }

    public void setMaxItem(int maxitem) {
        mMaxItem = maxitem;
    }

    public int maxItem() {
        return mMaxItem;
    }

    // scene methods
    public void setMinScaleFactor(float minscale) {
        mMinScaleFactor = minscale;
    }

    /**
     * Values below 1.0 are stored but change neither the zoom limit nor the factor, because
     * updateScaleFactor only applies a maximum above 1.0.
     */
    public void setMaxScaleFactor(float scale) {
        mMaxScaleFactor = scale;
        if (scale >= 1.0) {
            mMaxZoomScale = scale;
            if (mIsSpeaker) {
                mScrollView.setMaximumZoomScale(mMaxZoomScale);
            }
            updateScaleFactor();
        }
    }

    /**
     * Non-positive factors are ignored. Emptying the viewport makes updateSceneScale report it
     * again for the speaker, or refit the whole scene for a non-speaker.
     */
    public void setScaleFactor(float factor) {
        if (factor > 0) {
            mScaleFactor = factor;
            mViewportRect.setEmpty();
            updateScaleFactor();
            updateSceneScale();
        }
    }

    // sceneSize methods
    private void updateSceneSize() {

        // Starts from the horizontal size and switches to the vertical size only when a courseware
        // is loaded and its current page is vertical. An unchanged rect returns early, so repeated
        // prop sets and step changes within one orientation cost nothing.
        RectF scenerect = new RectF(0, 0, mHsceneSize.getWidth(), mHsceneSize.getHeight());
        mVscrollScene = false;
        if (mCourseWareObj != null) {
            mVscrollScene = mCourseWareObj.isPageVertical(mCourseStep);
            if (mVscrollScene)
                scenerect.set(0, 0, mVsceneSize.getWidth(), mVsceneSize.getHeight());
        }
        if (mSceneRect.equals(scenerect))
            return;
        // The order matters: the scale factor is recomputed from the new rect before the scene
        // sees it, and the layout is deferred so that the view size and this view's bounds are
        // both settled first.
        mSceneRect = scenerect;
        updateScaleFactor();
        mScene.setSceneRect(mSceneRect);
        if (mIsSpeaker)
            mViewportRect.setEmpty();
        updateSceneScale();
        layoutSceneLater();
    }

    // layout scene view
    private void layoutSceneLater() {
        // The zero delay runs layoutScene after the current message, by which time getWidth and
        // getHeight reflect measurement, and it merges calls from prop setters and onSizeChanged
        // into one layout.
        if (mPendingLayoutScene)
            return;

        mPendingLayoutScene = true;
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                layoutScene();
            }
        }, 0);
    }

    /**
     * Letterboxes the view-size aspect ratio into this view's bounds. For bounds of 1200x800 and a
     * view size of 1000x600, 1.2 < 1.333 picks the width: 1200x720 at x 0, y 40. Nothing happens
     * until both sizes are positive.
     */
    private void layoutScene() {
        mPendingLayoutScene = false;

        float viewwidth = getWidth(), viewheight = getHeight();
        if (viewwidth <= 0 || viewheight <= 0)
            return;

        float width = mViewSize.getWidth(), height = mViewSize.getHeight();
        if (width <= 0 || height <= 0)
            return;

        if (viewwidth / width < viewheight / height) {
            width = viewwidth;
            height = width / mViewSize.getWidth() * mViewSize.getHeight();
        } else {
            height = viewheight;
            width = height / mViewSize.getHeight() * mViewSize.getWidth();
        }

        if (width <= 0 || height <= 0)
            return;

        float x = (getWidth() - width) / 2;
        float y = (getHeight() - height) / 2;
        // The form area is centered in this view, and the scroll view fills the form area from its
        // own origin.
        mFormArea.layout((int) x, (int) y, (int) (x + width), (int) (y + height));
        mScrollView.layout(0, 0, (int) width, (int) height);

        // The content size is the scene fitted to the form area times the current zoom. A 1200x720
        // form with a 2000x1000 horizontal scene gives min(0.6, 0.72) = 0.6, so at zoom 1 the
        // content is 1200x600. An empty scene rect gives scale 0 and zero content.
        float scale = sceneScaleForRect(width, height, false) * mScrollView.getZoomScale();
        width = mSceneRect.width() * scale;
        height = mSceneRect.height() * scale;
        mScrollView.setContentSize(width, height);
        mScene.invalidate();
        centerScrollViewContent();
        updateRendererLater();
        updateSceneScale();
    }

    /**
     * The rect is in scene units. It is converted to content pixels, and the zoom is multiplied so
     * the rect fills the scroll view, with min and max pinned there so the user cannot zoom away.
     * Example: content 1200 wide for a scene 2000 wide gives ratio 0.6, so a 1000x500 rect becomes
     * 600x300, and in a 1200x720 scroll view scale = min(2, 2.4) = 2, doubling the zoom. The
     * rect's center is then scrolled to the middle.
     */
    private void fitInView(RectF rect) {

        if(mSceneRect.isEmpty()) return;
        if (mScrollView.getContentWidth() <= 0 || mScrollView.getContentHeight() <= 0)
            return;
        float ratio = mScrollView.getContentWidth() / mSceneRect.width();
        RectF scalerect = new RectF(rect.left * ratio, rect.top * ratio,
                rect.right * ratio, rect.bottom * ratio);
        float scale = Math.min(mScrollView.getWidth() / scalerect.width(),
                mScrollView.getHeight() / scalerect.height());
        if (Math.abs(scale - 1.0) > 0.00001) {
            float zoomscale = mScrollView.getZoomScale() * scale;
            mScrollView.setMinimumZoomScale(zoomscale);
            mScrollView.setMaximumZoomScale(zoomscale);
            mScrollView.setZoomScale(zoomscale);
            mScene.invalidate();
        }
        moveToCenter(rect.centerX(), rect.centerY());

    }

    /**
     * viewport methods
     */
    private RectF getViewportRect() {
        //compute from contentview's offsetx & offsety
        float svwidth = mScrollView.getWidth(), svheight = mScrollView.getHeight();
        // Maps the content offset and the scroll view size back to scene units. Content of
        // 2400x1200 for a 2000x1000 scene gives factors of about 0.833, so an offset of (600,300)
        // and a 1200x720 view become (500,250,1500,850), clipped to the scene. Returns null before
        // the view or its content has a size.
        float cvwidth = mScrollView.getContentWidth(), cvheight = mScrollView.getContentHeight();
        if (svwidth <= 0 || svheight <= 0 || cvwidth <= 0 || cvheight <= 0)
            return null;
        float ox = mScrollView.getContentXOffset(), oy = mScrollView.getContentYOffset();
        float factorX = mSceneRect.width() / cvwidth;
        float factorY = mSceneRect.height() / cvheight;
        ox *= factorX;
        oy *= factorY;
        RectF rect = new RectF(ox, oy, ox + svwidth * factorX, oy + svheight * factorY);
        rect.intersect(mSceneRect);
        return rect;
    }

    /**
     * Only the speaker reports, and not while a load blocks it. Without force, a rect equal to the
     * last report is dropped. The payload carries the whiteboard id, the rect truncated to ints
     * and the real scale factor.
     */
    private void updateViewportRect(boolean force) {
        if (mIsSpeaker == false)
            return;

        if(mBlockViewportEvent)
            return;

        RectF rect = getViewportRect();
        if (rect == null)
            return;

        if (!force) {
            if (rect.equals(mViewportRect))
                return;
        }
        mViewportRect = rect;

        WritableMap map = Arguments.createMap();
        WritableMap maprect = Arguments.createMap();
        maprect.putInt("x", (int)rect.left);
        maprect.putInt("y", (int)rect.top);
        maprect.putInt("width", (int)rect.width());
        maprect.putInt("height", (int)rect.height());
        map.putInt("wid",mWhiteboardId);
        map.putMap("rect", maprect);
        map.putDouble("scale", mRealScaleFactor);
        dispatchEvent(new TopViewportEvent(getId(), map));
    }


    /**
     * Uses the force flag collected from every merged request, then clears both flags so the next
     * request posts again.
     */
    private void updateViewportRectNow() {
        updateViewportRect(mAlwaysUpdateViewport);
        mPendingUpdateViewport = false;
        mAlwaysUpdateViewport = false;
    }

    /**
     * A forced request stays forced until the posted run, and a later non-forced call does not
     * lower it. The 100 ms delay merges bursts of scroll callbacks into one report.
     */
    private void updateViewportRectLater(boolean force) {
        if (force)
            mAlwaysUpdateViewport = force;
        if (mPendingUpdateViewport)
            return;

        mPendingUpdateViewport = true;
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                updateViewportRectNow();
            }
        }, 100);
    }

    /**
     * Scale from scene units to a rect of the given size: width only for vertical pages, otherwise
     * the smaller axis scale, multiplied by the real scale factor when isviewscale is true. An
     * empty scene gives 0.
     */
    private float sceneScaleForRect(float width, float height, boolean isviewscale) {
        if (mSceneRect.isEmpty())
            return 0.0f;

        float factor = 1.0f;
        // get scale
        if (isviewscale)
            factor = mRealScaleFactor;

        if (mVscrollScene)
            return width / mSceneRect.width() * factor;

        float widthscale = width / mSceneRect.width() * factor;
        float heightscale = height / mSceneRect.height() * factor;
        return widthscale < heightscale ? widthscale : heightscale;
    }

    /**
     * A non-speaker refits its scroll view to the received viewport clipped to the scene, or to
     * the whole scene when none is set. If the rects do not overlap, RectF.intersect leaves the
     * copy as the full scene, so the whole scene is fitted. The speaker instead reports its
     * viewport if it changed.
     */
    private void updateSceneScale() {
        if (!mIsSpeaker) {
            if(!mViewportRect.isEmpty()) {
                RectF rect = new RectF(mSceneRect);
                rect.intersect(mViewportRect);
                fitInView(rect);
            } else {
                fitInView(mSceneRect);
            }
        } else {
            updateViewportRect(false);
        }

    }


    // set viewSize
    public void setViewSize(SizeF size) {
        // The scale factor is recomputed at once, but layout waits for the posted layoutScene so
        // this view's bounds are known.
        mViewSize = size;
        mFormArea.setViewSize(mViewSize);
        updateScaleFactor();
        layoutSceneLater();
    }

    public void setHsceneSize(SizeF size) {
        mHsceneSize = size;
        updateSceneSize();
    }

    public void setVsceneSize(SizeF size) {
        mVsceneSize = size;
        updateSceneSize();
    }

    // set scene color
    public void setSceneColor(int color) {
        mSceneColor = color;
        mScene.setSceneColor(color);
        mScene.invalidate();
    }

    // load course ware
    public void setCourseWare(String path) {
        // same coursware
        if (mCourseWarePath != null && mCourseWarePath.equals(path))
            return;
        // clear coursware
        if (mRenderer != null) {
            // The renderer is detached and disposed before the courseware it came from is
            // released, and the path check above makes re-setting the same path a no-op.
            mScene.setCWareRenderer(null);
            mRenderer.dispose();
            mRenderer = null;
        }
        if (mCourseWareObj != null) {
            mScene.setCourseWare(null);
            mCourseWareObj.release();
            mCourseWareObj = null;
        }
        // update courseware path; a load pending for the old path no longer blocks the viewport
        mCourseWarePath = path;
        mBlockViewportEvent = false;
        // check attach
        if (!mAttached)
            return;
        // load courseware

        if (mCourseWarePath != null && mCourseWarePath.length() > 0) {
            // While detached only the path is stored, and onAttachedToWindow starts the load. An
            // empty or null path leaves no courseware, so the scene falls back to the horizontal
            // size, any stored ensure-visible rect is applied and a forced viewport report
            // follows.
            loadCourseWare(true);
        } else {
            updateSceneSize();
            mScene.invalidate();
            // handle ensure visible
            if (!mEnsureVisibleRect.isEmpty()) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ensureVisibleNow();
                    }
                }, 0);
            }

            //updateViewport
            updateViewportRectLater(true);
        }
    }

    /**
     * The scene size is recomputed because each step can have its own orientation. Without a
     * courseware only the scene is told the step.
     */
    public void setCourseStep(int step) {
        if (mCourseStep == step)
            return;
        mCourseStep = step;
        mScene.setCourseStep(step);
        if (mCourseWareObj != null) {
            updateSceneSize();
            updateRendererLater();
            mScene.invalidate();
        }
    }

    public void setDownloadUrl(String url) {
        mDownloadUrl = url;
    }

    /**
     * Joins the base and the name with an "md5-" prefix: a base of "/files" and the name "abc"
     * give "/files/md5-abc". An unset base is formatted as the text "null".
     */
    public String makeDownloadUrl(String fname) {
        return String.format("%s/md5-%s", mDownloadUrl, fname);
    }

    public void setDownloadDir(String dirpath) {
        mDownloadDir = dirpath;
    }

    /**
     * The trailing-slash check avoids a doubled separator: "/data/dl/" and "/data/dl" with "a.pdf"
     * both give "/data/dl/a.pdf". The directory must be set first, since endsWith is called on it.
     */
    public String makeDownloadPath(String fname) {
        String path;
        if (mDownloadDir.endsWith("/"))
            path = String.format("%s%s", mDownloadDir, fname);
        else
            path = String.format("%s/%s", mDownloadDir, fname);
        return path;
    }

    // scroll to
    private void moveToCenter(float x, float y) {

        // The scene point is converted to content pixels and offset by half the scroll view so it
        // lands in the middle. Content of 2400x1200 for a 2000x1000 scene maps (1000,500) to
        // (1200,600), and with a 1200x720 view the offset is (600,240). The result is then clamped
        // to [0, content minus view], here at most 1200 by 480. With an empty scene, x and y are
        // clamped as raw offsets.
        if (mSceneRect.width() > 0 && mSceneRect.height() > 0) {
            x = mScrollView.getContentWidth() * x / mSceneRect.width();
            y = mScrollView.getContentHeight() * y / mSceneRect.height();

            x -= ((float) mScrollView.getWidth() / 2);
            y -= ((float) mScrollView.getHeight() / 2);
        }

        // check min&max
        float maxy = mScrollView.getContentHeight() - mScrollView.getHeight();
        if (maxy < 0.0f) maxy = 0.0f;
        float maxx = mScrollView.getContentWidth() - mScrollView.getWidth();
        if (maxx < 0.0f) maxx = 0.0f;
        if (x < 0.0f)
            x = 0.0f;
        else if (x > maxx)
            x = maxx;
        if (y < 0.0f)
            y = 0.0f;
        else if (y > maxy)
            y = maxy;
        //scrollTo
        mScrollView.setContentOffset(x, y);
    }

    /**
     * One-shot: the stored rect is emptied after the scroll, so later posts or load callbacks do
     * nothing.
     */
    private void ensureVisibleNow() {
        if (mEnsureVisibleRect.isEmpty())
            return;

        moveToCenter(mEnsureVisibleRect.centerX(), mEnsureVisibleRect.centerY());
        mEnsureVisibleRect.setEmpty();
    }

    /**
     * The rect is kept and, unless a load is in flight, applied on the next message. During a load
     * it waits for loadCourseWare to succeed or for onCWareLoaded to report an error.
     */
    public void ensureVisible(RectF rect) {
        mEnsureVisibleRect = rect;
        if(!mBlockViewportEvent) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ensureVisibleNow();
                }
            }, 0);
        }
    }


    /**
     * additems
     */

    public WBItem addItem(WBItemInfo info) {
        return mScene.addItemFromInfo(info);
    }

    public WBItem findItem(long itemid) {
        return mScene.itemFromItemId(itemid);
    }

    /**
     * message methods
     */

    public int getIntValue(ReadableMap map, String key) {
        // A missing key or a wrong type is caught and logged, and 0 is returned, so callers cannot
        // tell a missing value from a real 0; this is why a uid of 0 is logged as invalid below.
        int ret = 0;
        try {
            ret = map.getInt(key);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }


    /**
     * "cur" must be an array of exactly two numbers, written into pos. On false, pos may be
     * untouched or have only x written.
     */
    public boolean getCursorPos(ReadableMap map, PointF pos) {
        try {
            ReadableArray array = map.getArray("cur");
            if (array.size() != 2)
                return false;
            pos.x = (float) array.getDouble(0);
            pos.y = (float) array.getDouble(1);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * The "f" field is optional; f = 3 has the laser bit and gives true, while f = 2 gives false,
     * as does a missing key.
     */
    public boolean getEnableLaser(ReadableMap map) {
        try {
            if (map.hasKey("f"))
                if (0 != (QWB_EVENT_FLAG_ENABLE_LASER & map.getInt("f")))
                    return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public void onTracing(int uid, PointF pos) {
        mScene.onTracing(uid, pos);
    }

    public void onEndAction(int uid) {
        mScene.onEndAction(uid);
    }

    /**
     * Messages for any whiteboard id other than the one set by setAnnotations are logged and
     * dropped. Each message carries a "msg" code and a "data" map, and a uid of 0 is logged but
     * still processed.
     */
    public void annotMessage(ReadableMap data) {

        int wid = getIntValue(data, "wid");
        if (wid != mWhiteboardId) {
            Log.w(TAG, String.format("invalid wid: %d: %d", mWhiteboardId, wid));
            return;
        }
        int msg = getIntValue(data, "msg");
        ReadableMap param = data.getMap("data");
        switch (msg) {
            // If the cursor is invalid, pos keeps its default (0,0) and is still passed to the
            // scene's tracing.
            case MsgTracing: {

                int uid = getIntValue(param, "uid");
                if (uid == 0)
                    Log.w(TAG, "MsgTracing invalid userid!!!");

                PointF pos = new PointF();
                if (!getCursorPos(param, pos)) {
                    Log.w(TAG, String.format("MsgTracing invalid cur: %d", uid));
                }
                onTracing(uid, pos);

            }
            break;

            // The laser pointer moves only when the cursor is valid and the laser flag is set.
            // Each item is looked up by id and updated through drawingProps with the cursor
            // position; unknown ids are logged and skipped, so one bad entry does not stop the
            // rest.
            case MsgDrawing: {

                int uid = getIntValue(param, "uid");
                if (uid == 0)
                    Log.w(TAG, "MsgDrawing invalid userid!!!");

                PointF pos = new PointF();

                if (getCursorPos(param, pos)) {
                    if (getEnableLaser(param)) {
                        onTracing(uid, pos);
                    }
                } else {
                    Log.w(TAG, String.format("MsgDrawing invalid cur: %d", uid));
                }

                ReadableArray array = param.getArray("item");
                for (int i = 0; i < array.size(); i++) {
                    WBItemInfo info = new WBItemInfo(array.getMap(i));
                    WBItem item = findItem(info.itemId());
                    if (item != null) {
                        // The item is invalidated before and after the change only when
                        // DrawingUpdate is not set, so the old and new areas both repaint.
                        boolean update = item.testFlags(WBItem.DrawingUpdate);
                        if (!update)
                            item.invalidate();

                        // change props
                        item.drawingProps(pos, info.props());

                        if (!update)
                            item.invalidate();
                    } else {
                        Log.w(TAG, String.format("MsgDrawing no item: %d: %d", info.userId(), info.objectId()));
                    }
                }
            }
            break;

            // Each entry becomes a new scene item; a failed add is logged with its type and ids,
            // and the loop goes on.
            case MsgAddItem: {

                int uid = getIntValue(param, "uid");
                if (uid == 0)
                    Log.w(TAG, "MsgAddItem invalid userid!!!");

                ReadableArray array = param.getArray("item");
                for (int i = 0; i < array.size(); i++) {
                    WBItemInfo info = new WBItemInfo(array.getMap(i));
                    if (addItem(info) == null) {
                        Log.w(TAG, String.format("MsgAddItem failed: %d: %d: %d", info.itemType(), info.userId(), info.objectId()));
                    }
                }
            }
            break;

            // Only items found by id are deleted; missing ones are logged, and the remaining
            // entries are still processed.
            case MsgDelItem: {

                int uid = getIntValue(param, "uid");
                if (uid == 0)
                    Log.w(TAG, "MsgDelItem invalid userid!!!");

                ReadableArray array = param.getArray("item");
                for (int i = 0; i < array.size(); i++) {
                    WBItemInfo info = new WBItemInfo(array.getMap(i));
                    WBItem item = findItem(info.itemId());
                    if (item != null) {
                        mScene.deleteItem(item);
                    } else {
                        Log.w(TAG, String.format("MsgDelItem no item: %d: %d", info.userId(), info.objectId()));
                    }
                }
            }
            break;

            // Same flow as drawing, but props are applied through changeProps without the cursor,
            // and an invalid cursor is not logged.
            case MsgEditItem: {

                int uid = getIntValue(param, "uid");
                if (uid == 0)
                    Log.w(TAG, "MsgEditItem invalid userid!!!");

                PointF pos = new PointF();
                if (getCursorPos(param, pos)) {
                    if (getEnableLaser(param)) {
                        onTracing(uid, pos);
                    }
                }

                ReadableArray array = param.getArray("item");
                for (int i = 0; i < array.size(); i++) {
                    WBItemInfo info = new WBItemInfo(array.getMap(i));
                    WBItem item = findItem(info.itemId());
                    if (item != null) {
                        boolean update = item.testFlags(WBItem.DrawingUpdate);
                        if (!update)
                            item.invalidate();

                        item.changeProps(info.props());

                        if (!update)
                            item.invalidate();

                    } else {
                        Log.w(TAG, String.format("MsgEditItem no item: %d: %d", info.userId(), info.objectId()));
                    }
                }
            }
            break;

            case MsgEndAction: {

                int uid = getIntValue(param, "uid");
                if (uid == 0)
                    Log.w(TAG, "MsgEndAction invalid userid!!!");

                onEndAction(uid);
            }
            break;
            default:
                Log.w(TAG, String.format("invalid message: %d", msg));
                break;
        }

    }

    // viewport message
    public void setViewport(RectF rect) {
        // An unchanged rect is ignored. The rect is stored even while the scene is empty, so
        // updateSceneScale can apply it once a scene size arrives. A rect without area fits the
        // whole scene; otherwise the part inside the scene is fitted.
        if (mViewportRect.equals(rect))
            return;
        mViewportRect = rect;
        if (mSceneRect.isEmpty()) {
            return;
        }
        if (mViewportRect.width() <= 0 || mViewportRect.height() <= 0) {
            fitInView(mSceneRect);
        } else {
            RectF scalerect = new RectF(mViewportRect);
            scalerect.intersect(mSceneRect);
            fitInView(scalerect);
        }
    }

    /**
     * Replaces every item: actions end, the scene clears, and the whiteboard id updates even when
     * the list is empty, so later messages for that id are accepted. Entries lacking type, uid or
     * oid are skipped, and each created item receives its props, then is invalidated unless it has
     * DrawingUpdate.
     */
    public void setAnnotations(int wid, ReadableArray items) {

        mWhiteboardId = wid;
        mScene.endAllAction();
        mScene.clear();
        if (items == null || items.size() <= 0)
            return;

        for (int i = 0; i < items.size(); i++) {
            ReadableMap props = items.getMap(i);
            //Item props must has type and userId and objectId
            if (!props.hasKey("type") || !props.hasKey("uid") || !props.hasKey("oid")) {
                Log.w(TAG, "invalid item:" + props.toString());
                continue;
            }

            // create item
            int type = getIntValue(props, "type");
            int uid = getIntValue(props, "uid");
            int oid = getIntValue(props, "oid");

            WBItem item = mScene.createItem(type, uid, oid);
            if (item != null) {
                boolean update = item.testFlags(WBItem.DrawingUpdate);
                // change props
                if (!item.changeProps(props)) {
                    Log.w(TAG, "change props error:" + props.toString());
                }
                // enable update
                if (!update)
                    item.invalidate();
            } else {
                Log.w(TAG, "create item error:" + props.toString());
            }
        }


    }

    /**
     * The image is placed within the visible part of the scene, or the whole scene before the
     * scroll view has a size. Its full info then becomes both an undoable add command and an add
     * event for other clients.
     */
    public void addImageItem(String fileId, String path) {
        mScene.endAllAction();
        RectF sceneRect = getViewportRect();
        if (sceneRect == null) {
            sceneRect = mSceneRect;
        }

        WBItem item = mScene.addImageItem(fileId, path, sceneRect);
        if (item != null) {
            item.invalidate();
            WBItemInfo info = item.info(WBItem.AllProp);
            addAddCommand(info);
            dispatchAddEvent(info, null);
        }
    }

    /**
     * Only selected image items are rotated. The angle is normalized: ro 0 with -90 gives 270, and
     * ro 270 with +180 gives 90. For quarter turns, w and h swap around the same center: x 10, y
     * 20, w 100, h 40 has center (60,40) and becomes x 40, y -10, w 40, h 100. All rotated items
     * share one edit command holding their geometry before and after.
     */
    public void rotateImage(int degree) {
        ArrayList<WBItemInfo> befores = new ArrayList<WBItemInfo>();
        ArrayList<WBItemInfo> afters = new ArrayList<WBItemInfo>();
        ArrayList<WBItem> items = mScene.selectedItems();
        int count = items.size();
        for (int i = 0; i < count; i++) {
            WBItem item = items.get(i);
            if (item.itemType() != WBItem.ItemImage)
                continue;
            // before
            WBItemInfo info = item.info(WBItem.GeomProp);
            // get props
            ReadableMap baseinfo = info.props();
            // get writable
            WritableMap props = Arguments.createMap();
            // merge copies the item's read-only props into a writable map, so "ro" and the
            // geometry can be overwritten without touching the info kept as the before state.
            props.merge(info.props());
            // get rotation
            int rotation = baseinfo.getInt("ro");
            // update angle
            rotation += degree;
            if (rotation < 0) rotation += 360;
            else rotation %= 360;
            props.putInt("ro", rotation);
            // move image
            if (0 != (degree % 180)) {
                double x = baseinfo.getDouble("x");
                double y = baseinfo.getDouble("y");
                double width = baseinfo.getDouble("w");
                double height = baseinfo.getDouble("h");

                x += width / 2;
                y += height / 2;
                x -= height / 2;
                y -= width / 2;
                // get size
                props.putDouble("x", WBItem.toFixedPrecision((float) x));
                props.putDouble("y", WBItem.toFixedPrecision((float) y));
                props.putDouble("w", WBItem.toFixedPrecision((float) height));
                props.putDouble("h", WBItem.toFixedPrecision((float) width));
            }
            boolean update = item.testFlags(WBItem.DrawingUpdate);
            if (!update)
                item.invalidate();

            item.changeProps(props);

            if (!update)
                item.invalidate();

            // after
            WBItemInfo after = item.info(WBItem.GeomProp);
            // append
            befores.add(info);
            afters.add(after);
        }

        // append command
        if (befores.size() > 0) {
            addEditCommands(-1, WBItem.GeomProp, befores, afters);
            dispatchEditEvents(afters, null);
        }
    }

    /**
     * All or nothing: any unknown id, or any item whose current props for the given flags differ
     * from the recorded ones, makes the result null, so undo and redo change nothing. The list
     * keeps array order, which pairs items with befores and afters by index.
     */
    private ArrayList<WBItem> findItems(ReadableArray array, int flags) {
        ArrayList<WBItem> items = new ArrayList<WBItem>();
        int count = array.size();
        for (int i = 0; i < count; i++) {
            ReadableMap props = array.getMap(i);
            WBItemInfo info = new WBItemInfo(props);
            WBItem item = findItem(info.itemId());
            if (item == null) {
                Log.w(TAG, String.format("invalid item id: %d: %d", info.userId(), info.objectId()));
                return null;
            }
            // check info
            WBItemInfo currentInfo = item.info(flags);
            if (!currentInfo.equals(info)) {
                Log.w(TAG, String.format("invalid item data: %d: %d: %d", info.userId(), info.objectId(), flags));
                return null;
            }
            // append
            items.add(item);
        }
        return items;
    }

    /**
     * A recorded add is undone only if the item still equals its recorded full info, so an item
     * edited since then is not deleted. A delete is undone by re-adding every recorded item
     * without checks. Undo emits broadcast events but no new command events.
     */
    public void undoCommand(ReadableMap command) {
        int cmd = command.getInt("cmd");
        switch (cmd) {
            case WBCOMMAND_ADD: // undo - add => delete
            {
                ReadableMap props = command.getMap("item");
                WBItemInfo info = new WBItemInfo(props);
                WBItem item = findItem(info.itemId());
                if (item == null) {
                    Log.w(TAG, String.format("invalid item id: %d: %d", info.userId(), info.objectId()));
                    return;
                }
                // check info
                WBItemInfo currentInfo = item.info(WBItem.AllProp);
                if (!currentInfo.equals(info)) {
                    Log.w(TAG, String.format("invalid item data: %d: %d", item.userId(), item.objectId()));
                    return;
                }
                // delete item
                mScene.deleteItem(item);
                dispatchDelEvent(info, null);
            }
            break;

            case WBCOMMAND_EDIT: // undo - edit => change afters's prop to befores' prop
            {
                // get before's datas
                ReadableArray befores = command.getArray("befores");
                // get item from afters
                ReadableArray afters = command.getArray("afters");
                int category = command.getInt("category");

                // Base and type props are added to the category so each item's identity and type
                // are checked along with the edited props.
                ArrayList<WBItem> items = findItems(afters, category | WBItem.BaseProp | WBItem.TypeProp);
                if (items == null || items.size() == 0)
                    return;
                // the infos applied to the items
                ArrayList<WBItemInfo> appliedInfos = new ArrayList<WBItemInfo>();
                // change id
                int count = items.size();
                for (int i = 0; i < count; i++) {
                    // get before
                    ReadableMap props = befores.getMap(i);
                    WBItemInfo before = new WBItemInfo(props);
                    appliedInfos.add(before);
                    // get item
                    WBItem item = items.get(i);
                    // disable update
                    boolean update = item.testFlags(WBItem.DrawingUpdate);
                    if (!update)
                        item.invalidate();
                    // change item before info
                    item.changeProps(before.props());
                    // enable update
                    if (!update)
                        item.invalidate();
                }
                dispatchEditEvents(appliedInfos, null);
            }
            break;

            case WBCOMMAND_DEL: // undo - del => add
            {
                ReadableArray array = command.getArray("items");
                ArrayList<WBItemInfo> items = new ArrayList<WBItemInfo>();
                int count = array.size();
                for (int i = 0; i < count; i++) {
                    ReadableMap props = array.getMap(i);
                    WBItemInfo info = new WBItemInfo(props);
                    items.add(info);
                    // add item
                    addItem(info);
                }
                dispatchAddEvents(items, null);
            }
            break;

            default:
                Log.w(TAG, String.format("invalid command: %d", cmd));
                break;
        }
    }

    /**
     * Redoing an add re-adds without checking whether the item exists. Redoing an edit requires
     * the items to match the befores before the afters are applied index by index.
     */
    public void redoCommand(ReadableMap command) {
        int cmd = command.getInt("cmd");
        switch (cmd) {
            case WBCOMMAND_ADD: // redo - add => add
            {
                ReadableMap props = command.getMap("item");
                WBItemInfo info = new WBItemInfo(props);
                addItem(info);
                dispatchAddEvent(info, null);
            }
            break;

            case WBCOMMAND_EDIT: // redo - edit => change befores's prop to afters' prop
            {
                // get before's datas
                ReadableArray befores = command.getArray("befores");
                // get item from afters
                ReadableArray afters = command.getArray("afters");
                int category = command.getInt("category");

                ArrayList<WBItem> items = findItems(befores, category | WBItem.BaseProp | WBItem.TypeProp);
                if (items == null || items.size() == 0)
                    return;
                // the infos applied to the items
                ArrayList<WBItemInfo> appliedInfos = new ArrayList<WBItemInfo>();
                // change id
                int count = items.size();
                for (int i = 0; i < count; i++) {
                    // get after
                    ReadableMap props = afters.getMap(i);
                    WBItemInfo after = new WBItemInfo(props);
                    appliedInfos.add(after);
                    // get item
                    WBItem item = items.get(i);
                    // disable update
                    boolean update = item.testFlags(WBItem.DrawingUpdate);
                    if (!update)
                        item.invalidate();
                    // change item to after info
                    item.changeProps(after.props());
                    // enable update
                    if (!update)
                        item.invalidate();
                }
                dispatchEditEvents(appliedInfos, null);
            }
            break;

            case WBCOMMAND_DEL: // redo - del => delete
            {
                ReadableArray array = command.getArray("items");
                ArrayList<WBItemInfo> items = new ArrayList<WBItemInfo>();
                int count = array.size();
                // Deletes from the last recorded item to the first; the first missing or changed
                // item stops the loop, and the items deleted before it are still reported.
                for (int i = count - 1; i >= 0; i--) {
                    // get props
                    ReadableMap props = array.getMap(i);
                    WBItemInfo info = new WBItemInfo(props);
                    // get item
                    WBItem item = findItem(info.itemId());
                    if (item == null) {
                        Log.w(TAG, String.format("invalid item id: %d: %d", info.userId(), info.objectId()));
                        break;
                    }
                    // check info
                    WBItemInfo currentInfo = item.info(WBItem.AllProp);
                    if (!currentInfo.equals(info)) {
                        Log.w(TAG, String.format("invalid item data: %d: %d", item.userId(), item.objectId()));
                        break;
                    }
                    // append item
                    items.add(info);
                    // delete item
                    mScene.deleteItem(item);
                }
                if (items.size() > 0)
                    dispatchDelEvents(items, null);
            }
            break;

            default:
                Log.w(TAG, String.format("invalid command: %d", cmd));
                break;
        }

    }

    /**
     * Infos are captured before deletion because the items are gone afterwards; an empty selection
     * produces no command or event.
     */
    public void deleteAnnots() {
        mScene.endAllAction();
        ArrayList<WBItemInfo> items = mScene.selectedItemInfos();
        mScene.deleteSelected();
        if (items.size() > 0) {
            addDelCommand(items);
            dispatchDelEvents(items, null);
        }
    }

    /**
     * Same as deleteAnnots, but over every item, so clearing an empty board sends nothing.
     */
    public void clearAnnots() {
        mScene.endAllAction();
        ArrayList<WBItemInfo> items = mScene.itemInfos();
        mScene.clear();
        if (items.size() > 0) {
            addDelCommand(items);
            dispatchDelEvents(items, null);
        }
    }

    /**
     * The map shape, "cmd" plus "item" with full info, is what undoCommand and redoCommand read
     * back.
     */
    public void addAddCommand(WBItemInfo info) {
        WritableMap map = Arguments.createMap();
        map.putInt("cmd", WBCOMMAND_ADD);
        map.putMap("item", info.toDict());
        dispatchEvent(new TopCommandEvent(getId(), mWhiteboardId, map));
    }

    /**
     * Wraps one before and after pair in single-item lists so the same command shape is used as
     * for multi-item edits.
     */
    public void addEditCommand(int op, int category, WBItemInfo before, WBItemInfo after) {
        ArrayList<WBItemInfo> befores = new ArrayList<WBItemInfo>();
        befores.add(before);
        ArrayList<WBItemInfo> afters = new ArrayList<WBItemInfo>();
        afters.add(after);
        addEditCommands(op, category, befores, afters);
    }

    public WritableArray itemInfosToArray(ArrayList<WBItemInfo> items) {
        WritableArray array = Arguments.createArray();

        int count = items.size();
        for (int i = 0; i < count; i++) {
            WBItemInfo info = items.get(i);
            array.pushMap(info.toDict());
        }
        return array;
    }

    /**
     * ArrayList.equals compares the lists element by element, so an edit that changed nothing is
     * not recorded. The category is stored so undo and redo know which props to compare.
     */
    public void addEditCommands(int op, int category, ArrayList<WBItemInfo> before, ArrayList<WBItemInfo> after) {
        if (before.equals(after))
            return;

        WritableMap map = Arguments.createMap();
        map.putInt("cmd", WBCOMMAND_EDIT);
        map.putInt("category", category);
        map.putArray("befores", itemInfosToArray(before));
        map.putArray("afters", itemInfosToArray(after));
        dispatchEvent(new TopCommandEvent(getId(), mWhiteboardId, map));
    }

    public void addDelCommand(ArrayList<WBItemInfo> items) {
        WritableMap map = Arguments.createMap();
        map.putInt("cmd", WBCOMMAND_DEL);
        map.putArray("items", itemInfosToArray(items));
        dispatchEvent(new TopCommandEvent(getId(), mWhiteboardId, map));
    }


    /**
     * With needid, only uid and oid are sent, which is enough for deletes; otherwise each item's
     * full writable props go out.
     */
    private WritableArray getItemsProps(ArrayList<WBItemInfo> items, boolean needid) {
        WritableArray array = Arguments.createArray();
        int count = items.size();
        for (int i = 0; i < count; i++) {
            WBItemInfo info = items.get(i);
            WritableMap infoProps = info.writableProps();
            if (needid) {
                WritableMap sub = Arguments.createMap();
                sub.putInt("uid", infoProps.getInt("uid"));
                sub.putInt("oid", infoProps.getInt("oid"));
                array.pushMap(sub);
            } else {
                array.pushMap(infoProps);
            }
        }
        return array;
    }

    // dispatch events
    public void dispatchAddEvent(WBItemInfo item, PointF pos) {
        ArrayList<WBItemInfo> items = new ArrayList<WBItemInfo>();
        items.add(item);
        dispatchAddEvents(items, pos);
    }

    /**
     * The payload, with the local uid, an optional "cur" pair and an "item" list, matches the
     * shape annotMessage reads from incoming messages.
     */
    public void dispatchAddEvents(ArrayList<WBItemInfo> items, PointF pos) {
        WritableMap param = Arguments.createMap();
        param.putInt("uid", mUserId);
        if (pos != null) {
            WritableArray array = Arguments.createArray();
            array.pushDouble(pos.x);
            array.pushDouble(pos.y);
            param.putArray("cur", array);
        }
        param.putArray("item", getItemsProps(items, false));
        dispatchEvent(new TopEventEvent(this.getId(), mWhiteboardId, MsgAddItem, param));
    }

    public void dispatchDelEvent(WBItemInfo item, PointF pos) {
        ArrayList<WBItemInfo> items = new ArrayList<WBItemInfo>();
        items.add(item);
        dispatchDelEvents(items, pos);
    }

    /**
     * Delete events carry only item ids, via getItemsProps with needid set.
     */
    public void dispatchDelEvents(ArrayList<WBItemInfo> items, PointF pos) {
        WritableMap param = Arguments.createMap();
        param.putInt("uid", mUserId);
        if (pos != null) {
            WritableArray array = Arguments.createArray();
            array.pushDouble(pos.x);
            array.pushDouble(pos.y);
            param.putArray("cur", array);
        }
        param.putArray("item", getItemsProps(items, true));
        dispatchEvent(new TopEventEvent(this.getId(), mWhiteboardId, MsgDelItem, param));
    }

    /**
     * A tracing event carries only the user and the optional cursor, with no item list.
     */
    public void dispatchTracingEvent(PointF pos) {
        WritableMap param = Arguments.createMap();
        param.putInt("uid", mUserId);
        if (pos != null) {
            WritableArray array = Arguments.createArray();
            array.pushDouble(pos.x);
            array.pushDouble(pos.y);
            param.putArray("cur", array);
        }
        dispatchEvent(new TopEventEvent(this.getId(), mWhiteboardId, MsgTracing, param));
    }

    /**
     * A drawing event always carries exactly one item with full props.
     */
    public void dispatchDrawingEvent(WBItemInfo item, PointF pos) {
        WritableMap param = Arguments.createMap();
        param.putInt("uid", mUserId);
        if (pos != null) {
            WritableArray array = Arguments.createArray();
            array.pushDouble(pos.x);
            array.pushDouble(pos.y);
            param.putArray("cur", array);
        }
        ArrayList<WBItemInfo> items = new ArrayList<WBItemInfo>();
        items.add(item);

        param.putArray("item", getItemsProps(items, false));
        dispatchEvent(new TopEventEvent(this.getId(), mWhiteboardId, MsgDrawing, param));
    }

    public void dispatchEditEvent(WBItemInfo item, PointF pos) {
        ArrayList<WBItemInfo> items = new ArrayList<WBItemInfo>();
        items.add(item);
        dispatchEditEvents(items, pos);
    }

    public void dispatchEditEvents(ArrayList<WBItemInfo> items, PointF pos) {
        WritableMap param = Arguments.createMap();
        param.putInt("uid", mUserId);
        if (pos != null) {
            WritableArray array = Arguments.createArray();
            array.pushDouble(pos.x);
            array.pushDouble(pos.y);
            param.putArray("cur", array);
        }
        param.putArray("item", getItemsProps(items, false));
        dispatchEvent(new TopEventEvent(this.getId(), mWhiteboardId, MsgEditItem, param));
    }

    /**
     * Carries only the local uid; receivers pass it to onEndAction.
     */
    public void dispatchEndAction() {
        WritableMap param = Arguments.createMap();
        param.putInt("uid", mUserId);
        dispatchEvent(new TopEventEvent(this.getId(), mWhiteboardId, MsgEndAction, param));
    }

    // action events
    public void dispatchMultiTouchAction() {
        dispatchEvent(new TopActionEvent(this.getId(), ActionMultiTouch));
    }

    public void dispatchLongPressAction() {
        dispatchEvent(new TopActionEvent(this.getId(), ActionLongPress));
    }

    public void dispatchMultiTapAction(int tapcount) {
        dispatchEvent(new TopActionEvent(this.getId(), ActionMultiTap, tapcount));
    }

    /**
     * The pointer type is one of the PointerType constants; the fourth argument is always 0 here.
     */
    public void dispatchTouchBeginAction(int pointertype) {
        dispatchEvent(new TopActionEvent(this.getId(), ActionTouchBegin, pointertype, 0));
    }


    // select message
    public void selectMessage(ArrayList<WBItem> items) {
        // Only base and type props of each selected item are sent, which identify the items
        // without their geometry.
        WritableArray array = Arguments.createArray();
        for (int i = 0; i < items.size(); i++) {
            WBItem item = items.get(i);
            WritableMap props = item.itemProps(WBItem.BaseProp | WBItem.TypeProp);
            array.pushMap(props);
        }
        dispatchEvent(new TopSelectEvent(this.getId(), mWhiteboardId, array));
    }

    // error message
    public void errorMessage(String msg) {
        dispatchEvent(new TopErrorEvent(this.getId(), msg));
    }

    // form message
    public void dispatchFormUpdate(WritableMap param) {
        dispatchEvent(new TopFormUpdateEvent(this.getId(), param));
    }

    public void dispatchFormRaise(WritableMap param) {
        dispatchEvent(new TopFormRaiseEvent(this.getId(), param));
    }


    // CourseWareListener
    @Override
    public void onCWareLoaded(String strPath, String strError) {
        // Callbacks are ignored while detached, when a courseware is already held, or when they
        // are for a path other than the current one, such as a load started before setCourseWare
        // changed the path.
        if (!mAttached)
            return;
        if (mCourseWareObj != null)
            return;
        if (mCourseWarePath == null || !mCourseWarePath.equals(strPath))
            return;
        // On failure the stored ensure-visible rect is applied directly, not posted, since no
        // layout change is pending. On success, loadCourseWare(false) queries again and cannot
        // start another load.
        if (strError != null) {
            // report the load error, then unblock the viewport, apply a stored ensureVisible and
            // report the viewport
            mBlockViewportEvent = false;
            sendLoadEndEvent(strPath, null, strError);
            ensureVisibleNow();
            updateViewportRectLater(true);
        } else {
            loadCourseWare(false);
            CWareManager.getInstance(mContext.getApplicationContext())
                    .clearNorefCourseWare();
        }
    }

    /**
     * Only a render of the current step triggers a redraw.
     */
    @Override
    public void onPageRendered(int page) {
        // redraw current page
        if (mRenderer != null && mCourseStep == page)
            mScene.invalidate();
    }

    // Scrollview methods
    @Override
    public void onDidScroll() {
        // Non-forced, so scroll callbacks that end on the same rect do not resend it.
        if (mIsSpeaker)
            updateViewportRectLater(false);
    }

    /**
     * The renderer update runs for both roles and is merged, so it follows 100 ms after zoom
     * callbacks stop arriving.
     */
    @Override
    public void onDidZoom() {
        if (mIsSpeaker == true)
            centerScrollViewContent();
        updateRendererLater();
    }

    /**
     * For the speaker this emits a scale event and a forced viewport report; a non-speaker only
     * records the zoom.
     */
    @Override
    public void onDidEndZooming() {
        setRealScaleFactor(mScrollView.getZoomScale());
    }

    @Override
    public void onDidLongPress() {
        dispatchLongPressAction();
    }

    @Override
    public void onThreeTapEvent() {
        dispatchMultiTapAction(3);
    }

    // attach methods
    @Override
    protected void onAttachedToWindow() {
        // The listener is added before the load request, so the completion callback for this
        // request can reach the view.
        mAttached = true;
        // add listener
        CWareManager.getInstance(mContext.getApplicationContext())
                .addListener(this);

        // initialize coursewar
        loadCourseWare(true);
        // super call
        super.onAttachedToWindow();
    }

    /**
     * The listener is removed so late load callbacks are ignored. Renderer and courseware are
     * freed, but mCourseWarePath is kept, so reattaching reloads the same path.
     */
    @Override
    protected void onDetachedFromWindow() {
        mAttached = false;
        // remove listener
        CWareManager.getInstance(mContext.getApplicationContext())
                .removeListener(this);
        // clear coursewar
        if (mRenderer != null) {
            mScene.setCWareRenderer(null);
            mRenderer.dispose();
            mRenderer = null;
        }
        if (mCourseWareObj != null) {
            mScene.setCourseWare(null);
            mCourseWareObj.release();
            mCourseWareObj = null;
        }
        // clear scene
        mScene.didRemove();
        // super call
        super.onDetachedFromWindow();
    }

    /**
     * A size change only schedules a re-letterbox; the new bounds are read when layoutScene runs.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        layoutSceneLater();
    }

    /**
     * Left empty because layoutScene positions the form area and scroll view itself by calling
     * layout on them.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    // EventDispatcher
    protected void dispatchEvent(Event event) {
        // Events whose static type is not TopEventEvent go only to the React event dispatcher.
        mEventDispatcher.dispatchEvent(event);
    }

    /**
     * Java picks this overload at compile time when the argument's static type is TopEventEvent,
     * as it is in every dispatch method above. The JSON message is built on the calling thread and
     * framed as a "wbmsg" event packet, and only the send runs on the native modules queue thread,
     * inside a GuardedRunnable.
     */
    protected void dispatchEvent(final TopEventEvent event) {
        mEventDispatcher.dispatchEvent(event);
        if (mHasSocketId) {
            // forward whiteboard messages over the socket as well
            final String msg = String.format("42[\"wbmsg\", %s]",
                    new JSONObject(event.getEventData().toHashMap()).toString());
            mContext.runOnNativeModulesQueueThread(
                    new GuardedRunnable(mContext) {
                        @Override
                        public void runGuarded() {
                            mWebsocketModule.send(msg, mSocketId);
                        }
                    });
        }
    }

    /**
     * "path" is always set; "pageCount" and "pages", one [width, height] pair per page step, are
     * set only on success, and "error" only on failure.
     */
    protected void sendLoadEndEvent(String strPath, CourseWare courseWare, String strError) {

        WritableMap event = Arguments.createMap();
        // load path
        event.putString("path", strPath);

        // page counts
        if (courseWare != null) {
            event.putInt("pageCount", courseWare.getPagesCount());

            // page size
            WritableArray pages = Arguments.createArray();
            List<Size> pageSizes = courseWare.getPageSteps();
            for (int i = 0; i < pageSizes.size(); i++) {
                Size pageSize = pageSizes.get(i);
                WritableArray page = Arguments.createArray();
                page.pushInt(pageSize.getWidth());
                page.pushInt(pageSize.getHeight());
                pages.pushArray(page);
            }
            event.putArray("pages", pages);
        }

        // error
        if (strError != null)
            event.putString("error", strError);

        dispatchEvent(new TopLoadEndEvent(getId(), event));
    }


    // toolbar positions
    public static final int LeftToolBar = 0,
            TopToolBar = 1,
            RightToolBar = 2,
            BottomToolBar = 3;

    // tool type
    public static final int ToolCursor = 0x00000001,
            ToolLaser = 0x00000002,
            ToolPen = 0x00000004,
            ToolLine = 0x00000008,
            ToolDash = 0x00000010,
            ToolArrow = 0x00000020,
            ToolRect = 0x00000040,
            ToolEllipse = 0x00000080,
            ToolITrian = 0x00000100,       // for isosceles triangle
            ToolRTrian = 0x00000200,       // for right angle trangle
            ToolImage = 0x00000400,
            ToolText = 0x00000800,
            ToolColor = 0x00001000,
            ToolThick = 0x00002000,
            ToolUndo = 0x00004000,
            ToolRedo = 0x00008000,
            ToolDelete = 0x00010000,
            ToolClear = 0x00020000,
            ToolSShot = 0x00040000,
            ToolZoom = 0x00080000,
            ToolErase = 0x00400000,
            ToolHand = 0x01000000;

    // thick
    public static final int ThickSmall = 1,
            ThickMiddle = 2,
            ThickLarge = 3;

    // colors
    public static final int ColorBlack = 1,
            ColorRed = 2,
            ColorGreen = 3,
            ColorYellow = 4;

    // text size
    public static final int TextSmall = 1,
            TextMiddle = 2,
            TextLarge = 3;

    // message type
    public static final int MsgTracing = 1,
            MsgDrawing = 2,
            MsgAddItem = 3,
            MsgDelItem = 4,
            MsgEditItem = 5,
            MsgEndAction = 6;

    // action events
    public static final int ActionMultiTouch = 1,
            ActionLongPress = 2,
            ActionMultiTap = 3,
            ActionTouchBegin = 4;

    // pointer types
    public static final int PointerTypeUnknown = 0,
            PointerTypeFinger = 1,
            PointerTypeStylus = 2;

}
