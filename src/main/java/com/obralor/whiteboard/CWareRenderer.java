package com.obralor.whiteboard;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Renders the pages of a document course ware in the background at the set scale: the current
 * page first, then the rest of the page range and up to the preload count after it. Listeners
 * hear onPageRendered on the main thread when a page's bitmap is ready.
 */
public class CWareRenderer {
    private final CourseWare mCourseWare;
    private final Executor mExecutor;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<CWareListener> mListeners = new ArrayList<>();
    private final Map<Integer, Bitmap> mBitmaps = new HashMap<>();
    private double mScale = 1.0;
    private int mDegrees = 0;
    private int mStart = 0, mEnd = 0, mCurrent = 0;
    private int mMaxPreloadPages = 0;
    private volatile int mGeneration = 0;
    private boolean mDisposed = false;

    CWareRenderer(CourseWare courseWare, Executor executor) {
        mCourseWare = courseWare;
        mExecutor = executor;
    }

    public void setScaleRotation(double scale, int degrees) {
        if (scale == mScale && degrees == mDegrees) return;
        mScale = scale;
        mDegrees = degrees;
        mBitmaps.clear();
        renderPages();
    }

    /**
     * An unchanged range keeps the renders already under way.
     */
    public void setPageRange(int start, int end, int current) {
        if (start == mStart && end == mEnd && current == mCurrent) return;
        mStart = start;
        mEnd = end;
        mCurrent = current;
        renderPages();
    }

    public void setMaxPreloadPages(int pages) {
        mMaxPreloadPages = pages;
    }

    public void addListener(CWareListener listener) {
        mListeners.add(listener);
    }

    /**
     * The rendered bitmap of page, or null while it is not ready.
     */
    public Bitmap getBitmap(int page) {
        return mBitmaps.get(page);
    }

    public void dispose() {
        mDisposed = true;
        mGeneration++;
        mBitmaps.clear();
        mListeners.clear();
    }

    private void renderPages() {
        if (mDisposed) return;
        final int generation = ++mGeneration;
        final int count = mCourseWare.getPagesCount();
        List<Integer> pages = new ArrayList<>();
        if (mCurrent >= 0 && mCurrent < count) pages.add(mCurrent);
        for (int page = Math.max(0, mStart); page < Math.min(count, mEnd + mMaxPreloadPages); page++) {
            if (page != mCurrent) pages.add(page);
        }
        mBitmaps.keySet().retainAll(pages);
        final double scale = mScale;
        final int degrees = mDegrees;
        for (final int page : pages) {
            if (mBitmaps.containsKey(page)) continue;
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (generation != mGeneration) return;
                    final Bitmap bitmap = mCourseWare.renderPage(page, scale, degrees);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (generation != mGeneration || bitmap == null) return;
                            mBitmaps.put(page, bitmap);
                            for (CWareListener listener : new ArrayList<>(mListeners)) {
                                listener.onPageRendered(page);
                            }
                        }
                    });
                }
            });
        }
    }
}
