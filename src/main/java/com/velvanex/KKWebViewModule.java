/*
 * Extends the community WebView module so that a file-chooser request first asks for storage and
 * camera permissions through RxPermissions and then continues with the library's own picker. Each
 * overridden startPhotoPickerIntent subscribes to the permission request, and its onNext calls an
 * onStartPhotoPicker helper that goes back to the superclass implementation. The rxPermissions
 * field holds the latest requester. The multi-file path also splits a single comma-joined accept
 * type into separate types.
 */
package com.velvanex;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import com.facebook.react.bridge.ReactApplicationContext;
import com.velvanex.permissions.RxPermissions;
import com.reactnativecommunity.webview.RNCWebViewModule;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class KKWebViewModule extends RNCWebViewModule {
  private RxPermissions rxPermissions = null;

  public KKWebViewModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    super.onActivityResult(activity, requestCode, resultCode, data);
  }

  /**
   * These helpers let the anonymous observers reach the superclass picker; calling
   * startPhotoPickerIntent from inside them would re-enter this class's override.
   */
  public void onStartPhotoPicker(ValueCallback<Uri> filePathCallback, String acceptType) {
    super.startPhotoPickerIntent(filePathCallback, acceptType);
  }

  public boolean onStartPhotoPicker(ValueCallback<Uri[]> filePathCallback, Intent intent, String[] acceptTypes, boolean allowMultiple) {
    if (acceptTypes.length == 1 && acceptTypes[0].contains(",")) {
      acceptTypes = acceptTypes[0].split(",");
    }
    return super.startPhotoPickerIntent(filePathCallback, intent, acceptTypes, allowMultiple);
  }

  @Override
  public void startPhotoPickerIntent(final ValueCallback<Uri> filePathCallback, final String acceptType) {
    rxPermissions = new RxPermissions(getCurrentActivity());
    rxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA).subscribe(new Observer<Boolean>() {
      @Override
      public void onSubscribe(Disposable d) {
      }

      @Override
      public void onNext(Boolean result) {
        // The Boolean result is not read, so the picker starts whether or not the permissions were
        // granted.
        onStartPhotoPicker(filePathCallback, acceptType);
      }

      @Override
      public void onError(Throwable e) {
      }

      @Override
      public void onComplete() {
      }
    });
  }

  @Override
  public boolean startPhotoPickerIntent(final ValueCallback<Uri[]> filePathCallback, final Intent intent, final String[] acceptTypes, final boolean allowMultiple) {
    rxPermissions = new RxPermissions(getCurrentActivity());
    rxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA).subscribe(new Observer<Boolean>() {
      @Override
      public void onSubscribe(Disposable d) {
      }

      @Override
      public void onNext(Boolean result) {
        onStartPhotoPicker(filePathCallback, intent, acceptTypes, allowMultiple);
      }

      @Override
      public void onError(Throwable e) {
      }

      @Override
      public void onComplete() {
      }
    });
    // Returns true at once, before the permission result arrives; the picker and its callback run
    // later from onNext.
    return true;
  }
}
