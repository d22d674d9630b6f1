/*
 * Exposes a React Native method that hands an APK file at a given path to the system package
 * installer through an ACTION_VIEW intent. The constructor stores the React context in a static
 * field, and the static installApk reads it, so a module instance must be constructed before the
 * method is called.
 */
package com.velvanex;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;

public class CheckVersionModule extends ReactContextBaseJavaModule {
    private static ReactApplicationContext context;

    public CheckVersionModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    @Override
    public String getName() {
        return "CheckVersion";
    }

    @ReactMethod
    public static void installApk(String apkPath) {
        File apkFile = new File(apkPath);
        Intent openFileIntent = new Intent();
        // NEW_TASK is required because the activity is started from an application context rather
        // than from an activity.
        openFileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        openFileIntent.setAction(Intent.ACTION_VIEW);
        Uri fileURI;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileURI = FileProvider.getUriForFile(context, context.getPackageName() + ".versionProvider", apkFile);
            openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            fileURI = Uri.fromFile(apkFile);
        }
        openFileIntent.setDataAndType(fileURI, "application/vnd.android.package-archive");
        context.startActivity(openFileIntent);
    }
}
