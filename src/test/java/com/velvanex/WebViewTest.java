/*
 * Tests the user agent and the file chooser of the WebView that the RNCWebView view manager
 * creates. setUp builds a bridge context, resumes it with a MainActivity and creates the view. It
 * also registers a resolver for the chooser action and points external storage at the app's files.
 * showFileChooser calls the view's WebChromeClient as a page's file input would. nextChooser then
 * drains the activity's started intents to find the chooser, which wraps the content-selection
 * intent that the assertions inspect.
 */
package com.velvanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.touch.JSResponderHandler;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.soloader.SoLoader;
import com.velvanex.host.HostCatalystInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
  private Application app;
  private Activity activity;
  private WebView webView;

  @Before
  public void setUp() {
    SoLoader.setInTestMode();
    app = RuntimeEnvironment.getApplication();
    ReactApplicationContext context = HostCatalystInstance.createContext((MainApplication) app);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Resumes the context with this activity; the tests later read that activity's started intents
    // and permission requests.
    context.onHostResume(activity);
    ViewManager manager = HostCatalystInstance.of(context).getViewManager("RNCWebView");
    // 3 is the React view tag; the two nulls are the initial props and state.
    webView = (WebView) manager.createView(3, new ThemedReactContext(context, activity), null, null, new JSResponderHandler());
    ResolveInfo chooser = new ResolveInfo();
    chooser.activityInfo = new ActivityInfo();
    chooser.activityInfo.packageName = "android";
    chooser.activityInfo.name = "ChooserActivity";
    // Gives ACTION_CHOOSER a resolving activity in Robolectric's package manager, which otherwise
    // has none for it.
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
    // Makes external storage a real directory inside the app's files, so code that builds paths
    // under it gets one that exists.
    ShadowEnvironment.setExternalStorageDirectory(app.getExternalFilesDir(null).toPath());
  }

  private boolean showFileChooser(final String acceptType) {
    WebChromeClient client = shadowOf(webView).getWebChromeClient();
    // Picked URIs are ignored; the tests check only the intents that were started.
    ValueCallback<Uri[]> callback = value -> { };
    return client.onShowFileChooser(webView, callback, new WebChromeClient.FileChooserParams() {
      // Multiple mode is what the EXTRA_ALLOW_MULTIPLE assertion below relies on.
      @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
      @Override public String[] getAcceptTypes() { return new String[] {acceptType}; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
    });
  }

  private Intent nextChooser() {
    Intent started;
    // Skips every other started intent, such as a permission request, and returns null if none is
    // a chooser. Each intent it reads is consumed, so a later call sees only newer ones.
    while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
      if (Intent.ACTION_CHOOSER.equals(started.getAction())) return started;
    }
    return null;
  }

  @Test
  public void userAgentKeepsTheOriginalAndAddsTheMarker() {
    String original = new WebView(activity).getSettings().getUserAgentString();
    // The marker is appended to the default user agent of a plain WebView in the same activity.
    assertEquals(original + "; bangtu_android", webView.getSettings().getUserAgentString());
  }

  @Test
  public void grantedPermissionsOpenTheMultiplePickerAtOnceWithSplitTypes() {
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    assertTrue(showFileChooser("image/*,video/*"));
    Intent chooser = nextChooser();
    // The chooser carries the actual selection intent in EXTRA_INTENT.
    Intent selection = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertArrayEquals(new String[] {"image/*", "video/*"}, selection.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    assertTrue(selection.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
  }

  @Test
  public void missingPermissionsAreAskedForAndThePickerOpensOnTheAnswer() {
    // With no permissions granted, storage and camera are both requested, and no chooser starts
    // yet.
    assertTrue(showFileChooser("image/*"));
    Intent request = shadowOf(activity).getNextStartedActivity();
    assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
    assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
      request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
    assertNull(nextChooser());

    // Both permissions are denied, yet the chooser still opens once the answer arrives, with the
    // single accept type.
    Intent denied = new Intent()
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, denied);

    Intent chooser = nextChooser();
    Intent selection = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertArrayEquals(new String[] {"image/*"}, selection.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
  }
}
