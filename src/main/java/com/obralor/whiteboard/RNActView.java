package com.obralor.whiteboard;

import android.content.Context;

import com.facebook.react.views.view.ReactViewGroup;

/**
 * A React view inside a form; touching it while enabled raises the form without dragging it.
 */
public class RNActView extends ReactViewGroup {
    private boolean mDisabled = false;

    public RNActView(Context context) {
        super(context);
    }

    public boolean getDisabled() {
        return mDisabled;
    }

    public void setDisabled(boolean disabled) {
        mDisabled = disabled;
    }
}
