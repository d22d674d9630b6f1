/*
 * Process-wide singleton holding the current activity by weak reference plus a keep-screen-on
 * flag. setKeepScreenOn stores the flag and notifies the registered callback, while
 * setCurrentActivity applies the stored flag to the newly set activity's window, so a flag change
 * reaches an already set window only through the callback.
 */
package com.sellatro.incallmanager;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

public class MyActivityManager {
    private static MyActivityManager sInstance = new MyActivityManager();
    /**
     * Weak so the manager does not keep a finished activity alive; getCurrentActivity returns null
     * once it is collected.
     */
    private WeakReference<Activity> mCurrentActivityWeakRef = null;

    private boolean mKeepScreenOn = false;

    private ScreenOnCallbacks mScreenOnCallbacks = null;

    public static MyActivityManager getInstance() {
        return sInstance;
    }

    public void setScreenOnCallbacks(ScreenOnCallbacks cb) {
        mScreenOnCallbacks = cb;
    }

    public boolean getKeepScreenOn() {
        return mKeepScreenOn;
    }
    public void setKeepScreenOn(boolean val) {
        mKeepScreenOn = val;
        // The current window's flag is not touched here; only the callback reacts.
        if (mScreenOnCallbacks != null) {
            mScreenOnCallbacks.onKeepScreenOn(val);
        }
    }

    public Activity getCurrentActivity() {
        Activity currentActivity = null;
        if (mCurrentActivityWeakRef != null) {
            currentActivity = mCurrentActivityWeakRef.get();
        }
        return currentActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        if (currentActivity != null){
            this.mCurrentActivityWeakRef = new WeakReference<>(currentActivity);
            Window window = currentActivity.getWindow();
            if (mKeepScreenOn) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else {
            this.mCurrentActivityWeakRef = null;
        }
    }

    public interface ScreenOnCallbacks {
        void onKeepScreenOn(boolean enable);
    }
}
