/*
 * Supplies the app's own native code to React: three native modules and the KKWebViewManager view
 * manager; MainApplication lists it among its packages.
 */
package com.velvanex;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

public class VelvanexPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // Each call builds fresh module instances bound to the context it is given.
    return Arrays.<NativeModule>asList(
      new CheckVersionModule(reactContext),
      new KKWebRTCModule(reactContext),
      new KKWebViewModule(reactContext)
    );
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Arrays.<ViewManager>asList(new KKWebViewManager());
  }
}
