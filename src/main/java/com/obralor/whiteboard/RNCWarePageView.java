/*
 * Shows one page of a CourseWare, looked up by path through the CWareManager singleton, scaled to
 * fit and centered in an Android View. Loading is tied to the window. onAttachedToWindow registers
 * this view as a manager listener and queries the path; if the query misses, it asks the manager
 * to load it, and onCWareLoaded retries the query for a matching path. onDetachedFromWindow
 * unregisters, disposes the renderer and releases the CourseWare. The CourseWare and its renderer
 * are created and dropped together, and updateRenderer keeps the renderer's scale and page range
 * in step with the view size and current page.
 */
package com.obralor.whiteboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import com.shockwave.pdfium.util.Size;

public class RNCWarePageView extends View implements CWareListener {

    private static final String TAG = RNCWarePageView.class.getName();

    private Context mContext = null;

    /**
     * Null until a query for mPath succeeds while attached. This view releases it when the path
     * changes or on detach.
     */
    private CourseWare mCourseWare = null;
    /**
     * Created from mCourseWare with this view as its listener, and always disposed before the
     * CourseWare is released.
     */
    private CWareRenderer mRenderer = null;
    private String mPath = null;
    private int mPage = 0;
    /**
     * True between onAttachedToWindow and onDetachedFromWindow. setPath and onCWareLoaded only
     * load while it is set, so a path given before attach is loaded on attach.
     */
    private boolean mAttached = false;

    public RNCWarePageView(Context context) {
        super(context, null);
        mContext = context;
    }

    /**
     * Fits the current page inside the view using the smaller of the width and height ratios. For
     * example, a 1000x500 page in a 500x400 view gives scaleX 0.5 and scaleY 0.8, so the scale is
     * 0.5. The renderer is then limited to the single page range from mPage to mPage + 1.
     */
    private void updateRenderer() {
        if (mRenderer == null) return;
        if (mCourseWare == null) return;
        // With no pages nothing changes, so getPageSize is never called on an empty document.
        if (mCourseWare.getPagesCount() > 0) {
            Size pageSize = mCourseWare.getPageSize(mPage);
            int viewWidth = getWidth();
            int viewHeight = getHeight();
            // Before layout the view size is 0, so the renderer gets scale 1 and no page range
            // until onSizeChanged calls this again.
            if (pageSize.getWidth() > 0 && pageSize.getHeight() > 0 && viewWidth > 0 && viewHeight > 0) {
                double scaleX = viewWidth / (double)pageSize.getWidth();
                double scaleY = viewHeight / (double)pageSize.getHeight();
                double scale = Math.min(scaleX, scaleY);
                mRenderer.setScaleRotation(scale, 0);
                mRenderer.setPageRange(mPage, mPage + 1, mPage);
            } else {
                mRenderer.setScaleRotation(1.0, 0);
            }
        }
    }

    /**
     * Does nothing once a CourseWare is held or when the path is null or empty. A miss with
     * isQuery true asks the manager to load the path. A miss coming from onCWareLoaded passes
     * false, so it does not request another load.
     */
    private void loadCourseWare(boolean isQuery) {
        if (mCourseWare == null && mPath != null && mPath.length() > 0) {
            mCourseWare = CWareManager.getInstance(mContext.getApplicationContext()).queryCourseWare(mPath);
            if (mCourseWare != null) {
                mRenderer = mCourseWare.createRenderer();
                if (mRenderer != null) {
                    mRenderer.addListener(this);
                    updateRenderer();
                }
                // Invalidates even when createRenderer returned null, since drawPage can still use
                // the CourseWare's own bitmap.
                invalidate();
            } else if (isQuery) {
                CWareManager.getInstance(mContext.getApplicationContext()).loadCourseWare(mPath);
            }
        }
    }

    /**
     * A new path drops the current renderer and then the CourseWare, in that order. Repeating the
     * same non-null path is ignored. While detached, only mPath is stored and onAttachedToWindow
     * loads it; a null or empty path just repaints to blank.
     */
    public void setPath(String path) {
        if (mPath == null || !mPath.equals(path)) {
            if (mRenderer != null) {
                mRenderer.dispose();
                mRenderer = null;
            }
            if (mCourseWare != null) {
                mCourseWare.release();
                mCourseWare = null;
            }
            mPath = path;
            if (mAttached) {
                if (path != null && path.length() > 0) {
                    loadCourseWare(true);
                } else {
                    invalidate();
                }
            }
        }
    }

    /**
     * Only a changed page updates the renderer. The repaint is skipped while no CourseWare is
     * held, because drawPage would draw nothing.
     */
    public void setPage(int page) {
        if (mPage != page) {
            mPage = page;
            updateRenderer();
            if (mCourseWare != null) invalidate();
        }
    }

    @Override
    public void onCWareLoaded(String path, String reason) {
        // Ignores events for other paths, for a detached view, and once a CourseWare is already
        // held.
        if (mAttached && mCourseWare == null && mPath != null && mPath.equals(path)) {
            if (reason != null) {
                Log.w(TAG, "cware load error: " + reason);
            } else {
                loadCourseWare(false);
                CWareManager.getInstance(mContext.getApplicationContext()).clearNorefCourseWare();
            }
        }
    }

    @Override
    public void onPageRendered(int page) {
        // Repaints only when the rendered page is the one being shown.
        if (mRenderer != null && mPage == page) {
            invalidate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // Set before loadCourseWare, so a load requested now and reported later passes the
        // mAttached check in onCWareLoaded.
        mAttached = true;
        CWareManager.getInstance(mContext.getApplicationContext()).addListener(this);
        loadCourseWare(true);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing mAttached and unregistering first stop late load events from recreating the
        // CourseWare after it is released below.
        mAttached = false;
        CWareManager.getInstance(mContext.getApplicationContext()).removeListener(this);
        if (mRenderer != null) {
            mRenderer.dispose();
            mRenderer = null;
        }
        if (mCourseWare != null) {
            mCourseWare.release();
            mCourseWare = null;
        }
        super.onDetachedFromWindow();
    }

    private void drawPage(Canvas canvas) {
        if (mCourseWare != null) {
            Bitmap bmp = mCourseWare.getBitmap();
            // The CourseWare's own bitmap takes priority and the renderer's page bitmap is the
            // fallback. If both are null, the view stays blank until onPageRendered triggers a
            // repaint.
            if (bmp == null && mRenderer != null) {
                bmp = mRenderer.getBitmap(mPage);
            }
            if (bmp != null) {
                // Fit the bitmap into the view, keeping its aspect ratio, and center it
                float viewWidth = getWidth();
                float viewHeight = getHeight();
                float bmpWidth = bmp.getWidth();
                float bmpHeight = bmp.getHeight();
                float outWidth, outHeight;
                // Picks the limiting side by comparing ratios. For example, a 200x100 bitmap in a
                // 400x400 view gives ratios 2 and 4, so it is drawn 400x200 at offset (0, 100).
                if (viewWidth / bmpWidth < viewHeight / bmpHeight) {
                    outWidth = viewWidth;
                    outHeight = viewWidth * bmpHeight / bmpWidth;
                } else {
                    outWidth = viewHeight * bmpWidth / bmpHeight;
                    outHeight = viewHeight;
                }
                float offsetX = (viewWidth - outWidth) / 2;
                float offsetY = (viewHeight - outHeight) / 2;
                Rect src = new Rect(0, 0, (int)bmpWidth, (int)bmpHeight);
                RectF dst = new RectF(offsetX, offsetY, offsetX + outWidth, offsetY + outHeight);
                Paint paint = new Paint();
                canvas.drawBitmap(bmp, src, dst, paint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The fit scale depends on the view size, and a page set before layout gets its page range
        // here.
        updateRenderer();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Any exception while drawing is printed and swallowed, so the draw pass itself does not
        // fail.
        try {
            drawPage(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDraw(canvas);
    }

}
