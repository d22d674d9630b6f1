/*
 * Turns a runtime-permission request into an Observable: request filters out what is already
 * granted, and on subscription a headless fragment, found or added under one tag, asks the
 * activity and later emits the combined answer. The fragment keeps the emitter between the request
 * and the result callback.
 */
package com.velvanex.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

/**
 * Asks the activity for runtime permissions; the answer arrives in a headless fragment.
 */
public class RxPermissions {
  /**
   * Fragment tag; lets later requests reuse the fragment already added to the activity.
   */
  private static final String TAG = "RxPermissions";
  private final Activity activity;

  public RxPermissions(Activity activity) {
    this.activity = activity;
  }

  /**
   * Emits once: true when every permission is granted. Those not granted yet are asked for on
   * subscription.
   */
  public Observable<Boolean> request(final String... permissions) {
    final List<String> missing = new ArrayList<>();
    for (String permission : permissions) {
      if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
        missing.add(permission);
      }
    }
    if (missing.isEmpty()) {
      // With nothing missing, an empty argument list included, true is emitted at once and no
      // fragment is touched.
      return Observable.just(true);
    }
    return Observable.create(new ObservableOnSubscribe<Boolean>() {
      @Override
      public void subscribe(ObservableEmitter<Boolean> emitter) {
        // Runs on each subscription, so subscribing twice asks twice.
        permissionsFragment().request(missing.toArray(new String[0]), emitter);
      }
    });
  }

  private PermissionsFragment permissionsFragment() {
    FragmentManager fragmentManager = activity.getFragmentManager();
    PermissionsFragment fragment = (PermissionsFragment) fragmentManager.findFragmentByTag(TAG);
    if (fragment == null) {
      fragment = new PermissionsFragment();
      fragmentManager.beginTransaction().add(fragment, TAG).commit();
      // Runs the add now, so the fragment is attached before requestPermissions, which throws on a
      // fragment that has no host.
      fragmentManager.executePendingTransactions();
    }
    return fragment;
  }

  public static class PermissionsFragment extends Fragment {
    private static final int REQUEST_CODE = 42;
    private ObservableEmitter<Boolean> emitter;

    void request(String[] permissions, ObservableEmitter<Boolean> emitter) {
      this.emitter = emitter;
      requestPermissions(permissions, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      if (requestCode != REQUEST_CODE || emitter == null) return;
      // An empty result array, which Android gives for a cancelled request, counts as denied;
      // otherwise a single denied permission makes the answer false.
      boolean granted = grantResults.length > 0;
      for (int result : grantResults) {
        granted &= result == PackageManager.PERMISSION_GRANTED;
      }
      ObservableEmitter<Boolean> pending = emitter;
      // Cleared before emitting, so a repeated callback cannot emit on an emitter that has already
      // completed.
      emitter = null;
      pending.onNext(granted);
      pending.onComplete();
    }
  }
}
