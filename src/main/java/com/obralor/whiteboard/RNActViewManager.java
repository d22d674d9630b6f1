/*
 * Exposes RNActView to React under the name RNActView, with a disabled prop that is forwarded to
 * the view.
 */
package com.obralor.whiteboard;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.view.ReactViewGroup;
import com.facebook.react.views.view.ReactViewManager;

public class RNActViewManager extends ReactViewManager {

    private static final String REACT_CLASS = "RNActView";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public ReactViewGroup createViewInstance(ThemedReactContext context) {
        return new RNActView(context);
    }

    /**
     * The cast holds because createViewInstance here only makes RNActView instances.
     */
    @ReactProp(name = "disabled")
    public void setDisabled(ReactViewGroup view, boolean disabled) {
        ((RNActView) view).setDisabled(disabled);
    }
}
