package com.obralor.whiteboard;

/**
 * Told when a course ware has loaded and when a renderer has a page ready.
 */
public interface CWareListener {
    /**
     * On the main thread once the load of path ends; error is null on success.
     */
    void onCWareLoaded(String path, String error);

    /**
     * On the main thread when the bitmap of page is ready.
     */
    void onPageRendered(int page);
}
