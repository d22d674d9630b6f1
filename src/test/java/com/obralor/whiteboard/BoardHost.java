/*
 * Test helper that boots a React context with the app's packages and starts an activity whose
 * content is an empty FrameLayout root. It builds views through the registered view managers and
 * pushes props the way React does. Tests drive time with idle, wait on background work with await,
 * send multi-finger touches with touch, and read what JavaScript received through events and
 * lastEvent.
 */
package com.obralor.whiteboard;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.touch.JSResponderHandler;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.soloader.SoLoader;
import com.velvanex.LaunchActivity;
import com.velvanex.MainApplication;
import com.velvanex.host.HostCatalystInstance;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The React side of the whiteboard tests: the app's packages on the stand-in bridge, an activity
 * to attach views to, and the events JavaScript receives.
 */
class BoardHost {
  final ReactApplicationContext context;
  final HostCatalystInstance bridge;
  final Activity activity;
  final FrameLayout root;

  BoardHost() {
    SoLoader.setInTestMode();
    ShadowChoreographer.setPaused(true);
    context = HostCatalystInstance.createContext((MainApplication) RuntimeEnvironment.getApplication());
    bridge = HostCatalystInstance.of(context);
    activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
    // Resuming the host makes this activity the React context's current activity before any view
    // is built.
    context.onHostResume(activity);
    root = new FrameLayout(activity);
    activity.setContentView(root);
  }

  /** A view made by the registered manager with the props React would give; odd tags as in Paper. */
  @SuppressWarnings("unchecked")
  <T extends View> T create(String managerName, int tag, Object... props) {
    ViewManager manager = bridge.getViewManager(managerName);
    // Props come as alternating names and values, so create("RNWhiteboard", 7, "isSpeaker", true)
    // passes one prop; the cast to T is unchecked, so a wrong type fails only where the result is
    // used.
    return (T) manager.createView(tag, new ThemedReactContext(context, activity),
      new ReactStylesDiffMap(JavaOnlyMap.of(props)), null, new JSResponderHandler());
  }

  void attach(View view, int width, int height) {
    root.addView(view, new FrameLayout.LayoutParams(width, height));
    idle();
  }

  void setProps(View view, String managerName, Object... props) {
    // Only the given props are in the diff, so props not named keep their values.
    bridge.getViewManager(managerName).updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of(props)));
    idle();
  }

  void idle() {
    // Twelve 16 ms steps, about 192 ms of looper time, so chains of posted work and several frames
    // can finish.
    for (int frame = 0; frame < 12; frame++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }
  }

  /** Idles the main looper until the condition holds, while background work goes on. */
  void await(BooleanSupplier condition) throws InterruptedException {
    // Up to 500 rounds of a 10 ms real sleep plus an idle: background threads get real time while
    // the main looper gets about 96 s of clock in all, and the final assert fails the test on
    // timeout.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      idle();
    }
    assertTrue(condition.getAsBoolean());
  }

  /** The data of each event of that name JavaScript has received, oldest first. */
  List<ReadableMap> events(String name) {
    List<ReadableMap> found = new ArrayList<>();
    for (HostCatalystInstance.JSCall call : bridge.callsOf("receiveEvent")) {
      if (call.args[1].equals(name)) found.add((ReadableMap) call.args[2]);
    }
    return found;
  }

  ReadableMap lastEvent(String name) {
    List<ReadableMap> found = events(name);
    // Null when no event of that name has arrived.
    return found.isEmpty() ? null : found.get(found.size() - 1);
  }

  static <T extends View> T find(View view, Class<T> type) {
    // Depth-first and pre-order, starting with the view itself; the first match wins.
    if (type.isInstance(view)) return type.cast(view);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        T found = find(((ViewGroup) view).getChildAt(i), type);
        if (found != null) return found;
      }
    }
    return null;
  }

  static void touch(View view, int action, float... xy) {
    long now = SystemClock.uptimeMillis();
    // Coordinates come as x, y pairs, one pair per pointer with ids from 0 in argument order; an
    // odd last value is ignored.
    int pointers = xy.length / 2;
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
    for (int i = 0; i < pointers; i++) {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = i;
      properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xy[2 * i];
      coords[i].y = xy[2 * i + 1];
    }
    // Down time and event time are both now, so ThreeTapDetector sees a duration of 0 on
    // ACTION_UP; the action is passed as given, so a caller must encode any pointer index in it.
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
  }
}
