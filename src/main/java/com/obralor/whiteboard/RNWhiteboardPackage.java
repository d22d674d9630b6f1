/*
 * Registers the whiteboard with React Native: one native module and four view managers. Each is
 * given the application context, except the act view manager.
 */
package com.obralor.whiteboard;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RNWhiteboardPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.<NativeModule>singletonList(new RNWhiteboardModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Each call builds new instances of all four managers.
        return Arrays.<ViewManager>asList(
                new RNWhiteboardManager(reactContext),
                new RNFormAreaManager(reactContext),
                new RNCWarePageViewManager(reactContext),
                new RNActViewManager());
    }
}
