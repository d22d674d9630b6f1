/*
 * Keeps one manager per application context. It loads course wares on a single background thread
 * and reports each finished load to listeners on the main thread. Successful loads are stored by
 * path. queryCourseWare hands out a stored course ware and counts one holder; clearNorefCourseWare
 * closes and drops those with no holders.
 */
package com.obralor.whiteboard;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads course wares by path in the background, one per application, and shares each loaded one
 * among its holders.
 */
public class CWareManager {
    private static CWareManager sInstance = null;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One daemon thread runs loads in order and does not keep the process alive. The same executor
     * is passed to each course ware, so that course ware's background work queues behind loads.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "cware");
        thread.setDaemon(true);
        return thread;
    });
    private final List<CWareListener> mListeners = new ArrayList<>();
    private final Map<String, CourseWare> mCourseWares = new HashMap<>();
    private final Set<String> mLoading = new HashSet<>();

    private CWareManager(Context context) {
        mContext = context;
    }

    public static synchronized CWareManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A different application context replaces the manager, which drops the old manager's
        // listeners and stored course wares.
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new CWareManager(app);
        }
        return sInstance;
    }

    public void addListener(CWareListener listener) {
        if (!mListeners.contains(listener)) mListeners.add(listener);
    }

    public void removeListener(CWareListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Loads path in the background unless it is loaded or loading; then tells every listener on
     * the main thread.
     */
    public void loadCourseWare(final String path) {
        // mLoading.add returns false when a load of path is already queued.
        if (mCourseWares.containsKey(path) || !mLoading.add(path)) return;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CourseWare loaded = null;
                String error = null;
                try {
                    loaded = CourseWare.open(mContext, mExecutor, path);
                } catch (Exception e) {
                    // An exception with no message still gives listeners a non-null error, via
                    // toString.
                    error = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                final CourseWare courseWare = loaded;
                final String reason = error;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // This runs on the main thread. The path leaves mLoading whether or not
                        // the load worked, so a failed path can be loaded again.
                        mLoading.remove(path);
                        if (courseWare != null) mCourseWares.put(path, courseWare);
                        // Iterates over a copy so a listener may add or remove listeners during
                        // the callback.
                        for (CWareListener listener : new ArrayList<>(mListeners)) {
                            listener.onCWareLoaded(path, reason);
                        }
                    }
                });
            }
        });
    }

    /**
     * The loaded course ware of path, counted as one more holder, or null while not loaded.
     */
    public CourseWare queryCourseWare(String path) {
        CourseWare courseWare = mCourseWares.get(path);
        // Each successful query counts one holder, to be matched by one release.
        if (courseWare != null) courseWare.retain();
        return courseWare;
    }

    /**
     * Drops the loaded course wares that nobody holds.
     */
    public void clearNorefCourseWare() {
        Iterator<CourseWare> it = mCourseWares.values().iterator();
        while (it.hasNext()) {
            CourseWare courseWare = it.next();
            if (!courseWare.isHeld()) {
                courseWare.close();
                // Removing through the iterator avoids a ConcurrentModificationException. A course
                // ware that was loaded but never queried has no holders and is dropped too.
                it.remove();
            }
        }
    }
}
