/*
 * Hosts React Native for the app: the host builds the instance from four packages and the "index"
 * entry module, while SoLoader setup waits for initReactApp.
 */
package com.velvanex;

import android.app.Application;

import com.cyvotec.materialcalendar.RNMaterialCalendarPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.obralor.whiteboard.RNWhiteboardPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
  private boolean reactAppInited = false;

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      // MainReactPackage supplies the core React Native modules and views; the app's own packages
      // follow it in the list.
      return Arrays.<ReactPackage>asList(
        new MainReactPackage(),
        new VelvanexPackage(),
        new RNMaterialCalendarPackage(),
        new RNWhiteboardPackage()
      );
    }

    @Override
    protected String getJSMainModuleName() {
      return "index";
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  /**
   * React start work that waits for the user's consent; PrivacyActivity calls it, once or more.
   */
  public void initReactApp() {
    // Later calls return here, so SoLoader.init runs at most once for this application object.
    if (reactAppInited) return;
    reactAppInited = true;
    SoLoader.init(this, false);
  }
}
