/*
 * Robolectric tests for the app shell. They check that LaunchActivity shows the launch layout, and
 * they cover the PrivacyActivity consent flow. Agreeing stores AgreePrivacy in the velvanex_config
 * preferences and forwards the launch intent to MainActivity, while refusing kills the process.
 * Once consent is stored, the dialog is skipped and later intents go straight through. Other tests
 * check that MainApplication registers the expected native modules and view managers, and that a
 * keep-screen-on request reaches MainActivity's window.
 */
package com.velvanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.soloader.SoLoader;
import com.reactnativecommunity.webview.RNCWebViewModule;
import com.sellatro.incallmanager.MyActivityManager;
import com.velvanex.host.HostCatalystInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
  private SharedPreferences prefs;

  @Before
  public void setUp() {
    // Test mode keeps SoLoader from loading native libraries on the JVM.
    SoLoader.setInTestMode();
    // The same preferences file that PrivacyActivity writes its consent to.
    prefs = RuntimeEnvironment.getApplication().getSharedPreferences("velvanex_config", Context.MODE_PRIVATE);
  }

  private static Button button(PrivacyActivity activity, String text) {
    // Finds a button by its text, and returns null when no such button is shown.
    return StartExample.findButton(activity.getWindow().getDecorView(), text);
  }

  @Test
  public void launchActivityShowsLaunchLayout() {
    LaunchActivity activity = Robolectric.setupActivity(LaunchActivity.class);
    ViewGroup content = activity.findViewById(android.R.id.content);
    // A freshly inflated layout serves as the reference: its view class and background colour are
    // compared rather than the instance.
    View inflated = activity.getLayoutInflater().inflate(R.layout.activity_launch, null);
    assertEquals(1, content.getChildCount());
    assertEquals(inflated.getClass(), content.getChildAt(0).getClass());
    assertEquals(((ColorDrawable) inflated.getBackground()).getColor(),
      ((ColorDrawable) content.getChildAt(0).getBackground()).getColor());
  }

  @Test
  public void agreeingStoresConsentAndForwardsTheLaunchIntent() {
    // Action, data and an extra are all set so the test can check each one survives the
    // forwarding.
    Intent launch = new Intent("com.velvanex.OPEN", Uri.parse("velvanex://room/7")).putExtra("room", 7);
    PrivacyActivity activity = Robolectric.buildActivity(PrivacyActivity.class, launch).setup().get();
    // Nothing is started while consent is pending.
    assertNull(shadowOf(activity).getNextStartedActivity());

    button(activity, "同意").performClick();

    assertTrue(prefs.getBoolean("AgreePrivacy", false));
    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    assertEquals("com.velvanex.OPEN", next.getAction());
    assertEquals(Uri.parse("velvanex://room/7"), next.getData());
    assertEquals(7, next.getIntExtra("room", 0));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void newIntentWhileTheDialogIsShownWaitsForConsent() {
    ActivityController<PrivacyActivity> controller = Robolectric.buildActivity(PrivacyActivity.class).setup();
    PrivacyActivity activity = controller.get();
    // An intent that arrives while the dialog is up is held and only forwarded after agreeing.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("velvanex://later")));
    assertNull(shadowOf(activity).getNextStartedActivity());

    button(activity, "同意").performClick();
    assertEquals(Uri.parse("velvanex://later"), shadowOf(activity).getNextStartedActivity().getData());
  }

  @Test
  public void laterStartSkipsTheDialogAndNewIntentsAreForwarded() {
    // commit writes synchronously, so the flag is stored before the activity reads it.
    prefs.edit().putBoolean("AgreePrivacy", true).commit();
    ActivityController<PrivacyActivity> controller = Robolectric.buildActivity(PrivacyActivity.class).setup();
    PrivacyActivity activity = controller.get();
    // With consent already stored no dialog is shown, and MainActivity is started at once.
    assertNull(button(activity, "同意"));
    assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("velvanex://later")));
    Intent forwarded = shadowOf(activity).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), forwarded.getComponent().getClassName());
    assertEquals(Uri.parse("velvanex://later"), forwarded.getData());
  }

  @Test
  public void refusingEndsTheProcessAndStoresNothing() {
    PrivacyActivity activity = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
    button(activity, "拒绝").performClick();
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    // No key is written at all, not even false.
    assertFalse(prefs.contains("AgreePrivacy"));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void mainApplicationRegistersEveryModuleAndViewManager() {
    // The context is built from the real MainApplication, so its package list decides what gets
    // registered.
    ReactApplicationContext context = HostCatalystInstance.createContext((MainApplication) RuntimeEnvironment.getApplication());
    HostCatalystInstance bridge = HostCatalystInstance.of(context);
    assertTrue(context.getCatalystInstance().getNativeModule("CheckVersion") instanceof CheckVersionModule);
    assertTrue(context.getCatalystInstance().getNativeModule("KKWebRTC") instanceof KKWebRTCModule);
    // Lookups by RNCWebViewModule resolve to KKWebViewModule, and RNCWebView resolves to
    // KKWebViewManager.
    assertTrue(context.getNativeModule(RNCWebViewModule.class) instanceof KKWebViewModule);
    assertTrue(bridge.getViewManager("RNCWebView") instanceof KKWebViewManager);
    assertNotNull(context.getCatalystInstance().getNativeModule("WebSocketModule"));
    assertNotNull(context.getCatalystInstance().getNativeModule("RNWhiteboardModule"));
    for (String name : new String[] {"RNMaterialCalendarView", "RNWhiteboard", "RNFormArea", "RNCWarePageView", "RNActView"}) {
      assertNotNull(name, bridge.getViewManager(name));
    }
  }

  @Test
  public void keepScreenOnReachesMainActivityWindow() {
    List<Boolean> heard = new ArrayList<>();
    MyActivityManager manager = MyActivityManager.getInstance();
    // The callback and the keep-screen-on request are both set up before MainActivity exists.
    manager.setScreenOnCallbacks(heard::add);
    manager.setKeepScreenOn(true);

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    assertSame(activity, manager.getCurrentActivity());
    int flags = activity.getWindow().getAttributes().flags;
    assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    // Exactly one callback value, true, was heard across the whole sequence.
    assertEquals(List.of(true), heard);
  }
}
