package com.velvanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.facebook.soloader.SoLoader;
import com.velvanex.host.HostCatalystInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class CheckVersionModuleTest {

  @Test
  public void installApkOpensTheInstallerOnAContentUri() throws Exception {
    SoLoader.setInTestMode();
    Application app = RuntimeEnvironment.getApplication();
    // The returned module is not used; fetching it makes the bridge create and initialize it, if
    // it has not already, before the static installApk call.
    HostCatalystInstance.createContext((MainApplication) app).getCatalystInstance().getNativeModule("CheckVersion");
    File apk = new File(app.getFilesDir(), "update.apk");
    try (FileOutputStream out = new FileOutputStream(apk)) {
      out.write("apk bytes".getBytes());
    }

    CheckVersionModule.installApk(apk.getPath());

    Intent intent = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("application/vnd.android.package-archive", intent.getType());
    Uri uri = intent.getData();
    assertEquals("content", uri.getScheme());
    assertEquals("com.velvanex.versionProvider", uri.getAuthority());
    assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    try (InputStream in = app.getContentResolver().openInputStream(uri)) {
      assertEquals("apk bytes", new String(in.readAllBytes()));
    }
  }
}
