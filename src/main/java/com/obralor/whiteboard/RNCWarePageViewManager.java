/*
 * Exposes RNCWarePageView to React Native under the name RNCWarePageView, passing the path and
 * page props straight to the view's setters; it declares no commands and no direct events.
 */
package com.obralor.whiteboard;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

import javax.annotation.Nullable;

public class RNCWarePageViewManager extends SimpleViewManager<RNCWarePageView> {

    private static final String REACT_CLASS = "RNCWarePageView";

    /**
     * The context argument is not kept; each view gets its ThemedReactContext in
     * createViewInstance.
     */
    RNCWarePageViewManager(ReactApplicationContext reactContext) {}

    @Override
    protected RNCWarePageView createViewInstance(ThemedReactContext reactContext) {
        return new RNCWarePageView(reactContext);
    }

    /**
     * React Native calls these setters as props change; the view's setPath and setPage ignore
     * unchanged values.
     */
    @ReactProp(name = "path")
    public void setPath(RNCWarePageView view, String path) {
        view.setPath(path);
    }

    @ReactProp(name = "page")
    public void setPage(RNCWarePageView view, int page) {
        view.setPage(page);
    }

    @Nullable
    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        // An empty map, so no custom direct events are registered for this component.
        return MapBuilder.of();
    }

    @Override
    protected void onAfterUpdateTransaction(RNCWarePageView view) {
        super.onAfterUpdateTransaction(view);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

}
