/*
 * A ViewGroup that pans and zooms one child view by laying it out at a negative offset with a
 * scaled size, instead of applying a transform. Content width, height, x/y offset and zoom scale
 * are the shared state: the moving and zooming methods update them, and layoutContentView then
 * clamps the offsets and calls layout on the child. A zoom change rescales the size and the offset
 * together around a pivot point. Touch handling goes to a DragPinchManager and fling animation
 * goes to an AnimationManager, and both are given this view. layoutContentView reads the child's
 * bounds, so setContentView must come before any size change, move or zoom.
 */
package com.obralor.whiteboard;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;

public class WBScrollView extends ViewGroup {
    /**
     * Callbacks to the host; in this class only onDidZoom is invoked, from setZoomScale.
     */
    public interface Listener {
        void onDidScroll();
        void onDidZoom();
        void onDidEndZooming();
        void onDidLongPress();
        void onThreeTapEvent();
    }
    private static final String TAG = WBScrollView.class.getName();
    private View contentView = null;
    private Listener scrollListener = null;
    /**
     * Content size in device pixels at the current zoom; setZoomScalePriv multiplies it by the
     * zoom ratio and setContentSize replaces it.
     */
    private float mContentWidth = 0f;
    private float mContentHeight = 0f;
    /**
     * Distance from the content's top-left corner to this view's top-left corner, so the child's
     * left edge is at -offset; it is negative while the content is centered because it is smaller
     * than the view.
     */
    private float mContentXOffset = 0f;
    private float mContentYOffset = 0f;
    private float mZoomScale = 1f;
    /**
     * Both limits start at 1, so zoom is pinned at 1 until they are set.
     */
    private float mMaxZoomScale = 1f, mMinZoomScale = 1f;
    /* managers */
    private AnimationManager animationManager = new AnimationManager(this);
    /**
     * Field initializers run in order, so animationManager already exists when it is handed to the
     * drag/pinch manager.
     */
    private DragPinchManager dragPinchManager = new DragPinchManager(this, animationManager);


    public WBScrollView(final Context context) {
        super(context, null);
    }

    public void setContentView(final View view) {
        this.contentView = view;
        this.addView(view);
    }

    public void setScrollListener(final WBScrollView.Listener listener) {
        this.scrollListener = listener;
    }
    public Listener getScrollListener() {
        return scrollListener;
    }

    /**
     * This method retrieves the content view which transformed with ZoomScale and ContentOffset.
     *
     * @return the view which is given by SetContentView method.
     */
    public View getContentView() {
        return contentView;
    }

    /**
     * ZoomScale-transformed content size (device pixels)
     */
    public float getContentWidth() {
        return mContentWidth;
    }

    public float getContentHeight() {
        return mContentHeight;
    }

    /**
     * Clamps the offsets and positions the child, returning true only when the child's bounds
     * actually changed; stopAnims halts running animations first, while moveTo and zoomCenteredTo
     * pass false so they can run in the middle of a gesture or fling.
     */
    public boolean layoutContentView(boolean stopAnims) {
        if (stopAnims) animationManager.stopAll();

        float cw = getWidth(), ch = getHeight(), rw = getContentWidth(), rh = getContentHeight();
        float minCntXOffset = 0, maxCntXOffset = rw - cw;
        float minCntYOffset = 0, maxCntYOffset = rh - ch;
        /* in case we are smaller than the scroll view */
        if (maxCntXOffset < 0) minCntXOffset = maxCntXOffset = 0.5f * maxCntXOffset;
        if (maxCntYOffset < 0) minCntYOffset = maxCntYOffset = 0.5f * maxCntYOffset;
        /* constraint contentXOffset and contentYOffset */
        if (mContentXOffset < minCntXOffset) mContentXOffset = minCntXOffset;
        else if (mContentXOffset > maxCntXOffset) mContentXOffset = maxCntXOffset;
        if (mContentYOffset < minCntYOffset) mContentYOffset = minCntYOffset;
        else if (mContentYOffset > maxCntYOffset) mContentYOffset = maxCntYOffset;

        // current top left x, y, bottom right x, y
        int cl = contentView.getLeft(),    ct = contentView.getTop();
        int cr = contentView.getRight(),   cb = contentView.getBottom();
        // required top left x, y, bottom right x, y
        int rl = (int)-mContentXOffset, rt = (int)-mContentYOffset;
        int rr = (int)(-mContentXOffset + mContentWidth);
        int rb = (int)(-mContentYOffset + mContentHeight);

        // Skipping an unchanged layout avoids a needless relayout pass on every small gesture
        // step.
        if (rl == cl && rt == ct && rr == cr && rb == cb) {
            return false;
        }

        contentView.layout(rl, rt, rr, rb);
        return true;
    }

    /*
     * Sets size of the content view instead of using ZoomScale.
     */
    public void setContentSize(float w, float h) {
        // The zoom scale is left unchanged, so later zoom ratios scale from this size.
        this.mContentWidth = w;
        this.mContentHeight = h;
        this.layoutContentView(true);
    }

    /*
     * Sets offset of the content view.
     */
    public void setContentOffset(float x, float y) {
        // The offsets are clamped afterwards, so the getters can return different values from
        // those passed in.
        this.mContentXOffset = x;
        this.mContentYOffset = y;
        this.layoutContentView(true);
    }
    public float getContentXOffset() {
        return mContentXOffset;
    }
    public float getContentYOffset() {
        return mContentYOffset;
    }

    /**
     * Enables or disables scrolling and zooming by touch.
     */
    public void setScrollEnabled(boolean b) {
        animationManager.stopAll();
        if (b) {
            dragPinchManager.enable();
        } else {
            dragPinchManager.disable();
        }
    }

    public float getZoomScale() {
        return this.mZoomScale;
    }

    /**
     * Returns false when nothing changed; otherwise it updates scale, size and offset without
     * laying out, so the caller must call layoutContentView.
     */
    private boolean setZoomScalePriv(float zoomScale, PointF pinchCenter) {
        // do nothing if zoom scale not changed
        if (zoomScale == this.mZoomScale) {
            return false;
        }
        // clamp to the minimum and maximum zoom scale
        if (zoomScale < this.mMinZoomScale) {
            zoomScale = this.mMinZoomScale;
        } else if (zoomScale > this.mMaxZoomScale) {
            zoomScale = this.mMaxZoomScale;
        }

        float ratio = zoomScale / this.mZoomScale;
        float tmpWidth = this.mContentWidth * ratio;
        float tmpHeight = this.mContentHeight * ratio;
        float tmpXOffset = this.mContentXOffset * ratio;
        float tmpYOffset = this.mContentYOffset * ratio;
        float scaledPinchX = pinchCenter.x * ratio;
        float scaledPinchY = pinchCenter.y * ratio;

        /* deal with moving operation caused by pinch center */
        tmpXOffset += scaledPinchX - pinchCenter.x;
        tmpYOffset += scaledPinchY - pinchCenter.y;

        /* update */
        this.mZoomScale = zoomScale;
        this.mContentXOffset = tmpXOffset;
        this.mContentYOffset = tmpYOffset;
        this.mContentWidth = tmpWidth;
        this.mContentHeight = tmpHeight;
        return true;
    }

    public void setZoomScale(float zoomScale) {
        // Pivots on the view's center; the listener is called only when the scale really changed.
        if (setZoomScalePriv(zoomScale, new PointF(getWidth() / 2.f, getHeight() / 2.f))) {
            this.layoutContentView(true);
            scrollListener.onDidZoom();
        }
    }

    public float getMinimumZoomScale() {
        return mMinZoomScale;
    }

    public void setMinimumZoomScale(float minScale) {
        // Changing a limit does not re-clamp the current zoom scale.
        this.mMinZoomScale = minScale;
    }

    public float getMaximumZoomScale() {
        return mMaxZoomScale;
    }

    public void setMaximumZoomScale(float maxScale) {
        this.mMaxZoomScale = maxScale;
    }

    /**
     * Translates the view so that the top left of the view is at (x,y).
     */
    public void moveTo(float x, float y) {
        mContentXOffset = x;
        mContentYOffset = y;
        this.layoutContentView(false);
    }

    /**  Translates the view by dx along the x-axis and dy along the y-axis.
     */
    public void moveRelativeTo(float dx, float dy) {
        this.moveTo(this.getContentXOffset() + dx, this.getContentYOffset() + dy);
    }

    /**
     * Zooms the view to zoomScale, keeping pinchCenter in place.
     */
    public void zoomCenteredTo(float zoomScale, PointF pinchCenter) {
        if (setZoomScalePriv(zoomScale, pinchCenter))  {
            this.layoutContentView(false);
        }
    }

    public void zoomCenteredRelativeTo(float relativeZoomScale, PointF pinchCenter) {
        this.zoomCenteredTo(this.getZoomScale() * relativeZoomScale, pinchCenter);
    }

    /**
     * Left empty because the child is positioned only by layoutContentView.
     */
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) { }
    @Override protected void onSizeChanged (int w, int h, int oldw, int oldh)
    {
        // A new view size changes the clamping limits and the centering, so the child is laid out
        // again.
        this.layoutContentView(true);
    }

    @Override public void computeScroll() {
        super.computeScroll();
        // Edit mode is the layout editor preview, where no fling runs.
        if (this.isInEditMode())
            return;
        this.animationManager.computeFling();
    }

    @Override public boolean canScrollHorizontally(int direction) {
        // A centered (negative) offset reports no scroll in either direction; with content width
        // 1500, offset 600 and view width 1000, the test 1500 - 600 > 1000 fails, so the content
        // is at its right end.
        if (direction < 0 && mContentXOffset > 0) {
            return true;
        } else if (direction > 0 && mContentWidth - mContentXOffset> getWidth()) {
            return true;
        }

        return false;
    }

    @Override public boolean canScrollVertically(int direction) {
        if (direction < 0 && mContentYOffset > 0) {
            return true;
        } else if (direction > 0 && mContentHeight - mContentYOffset > getHeight()) {
            return true;
        }

        return false;
    }
}
