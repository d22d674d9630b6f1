/*
 * Drives the app's start on a JVM. A view-action intent with the start URI opens PrivacyActivity,
 * and the test clicks its 同意 button. The intent that activity then starts is used to build
 * MainActivity. After that it builds a React context from the running MainApplication and prints
 * the native module names and view manager names that a bridge over that context offers. Results
 * go to standard out; nothing is asserted.
 */
package com.velvanex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.soloader.SoLoader;
import com.velvanex.host.HostCatalystInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the host's part and no more. Robolectric is the Android host, the stand-in
 * bridge is the JavaScript side.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

  /**
   * Searches view and its descendants depth-first and returns the first Button, in child order,
   * whose text equals text, or null when none matches.
   */
  static Button findButton(View view, String text) {
    // getText returns a CharSequence, so contentEquals compares its characters rather than object
    // identity.
    if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        Button found = findButton(((ViewGroup) view).getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }

  @Test
  public void start() {
    // React Native's loader runs without native libraries on a JVM.
    SoLoader.setInTestMode();
    Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("velvanex://start"));
    // setup() takes the activity through create, start, resume and visible, so its views exist
    // before the button search.
    PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, launch).setup().get();
    Button agree = findButton(privacy.getWindow().getDecorView(), "同意");
    System.out.println("consent dialog shown: " + (agree != null));
    agree.performClick();
    // Under Robolectric, started activities are recorded instead of launched; this takes the one
    // the click started.
    Intent next = shadowOf(privacy).getNextStartedActivity();
    System.out.println("after 同意: " + next.getComponent().getClassName() + " " + next.getData());
    MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    System.out.println("started: " + main.getClass().getName());

    // What the JavaScript side finds once the bridge is up.
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    ReactApplicationContext context = HostCatalystInstance.createContext(app);
    HostCatalystInstance bridge = HostCatalystInstance.of(context);
    System.out.println("native modules: " + bridge.getModuleNames());
    StringBuilder managers = new StringBuilder();
    for (ViewManager manager : bridge.getViewManagers()) {
      // The separator is skipped while the builder is empty, so the names come out as a, b, c.
      managers.append(managers.length() == 0 ? "" : ", ").append(manager.getName());
    }
    System.out.println("view managers: [" + managers + "]");
  }
}
