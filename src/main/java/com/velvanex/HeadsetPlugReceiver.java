package com.velvanex;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Routes the call audio: with audio enabled, a wired headset or a connected Bluetooth headset
 * takes the sound, else the speakerphone; with audio disabled the speakerphone is off. The route
 * is recomputed on each headset-plug and Bluetooth broadcast.
 */
public class HeadsetPlugReceiver extends BroadcastReceiver {
  private static final int ROUTE_NONE = 0;
  private static final int ROUTE_SPEAKER = 1;
  private static final int ROUTE_WIRED = 2;
  private static final int ROUTE_BLUETOOTH = 3;

  private static boolean audioEnabled = false;
  private static boolean wiredHeadsetOn = false;
  private static boolean bluetoothHeadsetOn = false;
  private static int currentRoute = -1;

  public static void setAudioEnabled(boolean enabled) {
    audioEnabled = enabled;
  }

  /**
   * Applies the route for the current state; unless force is set, only when it has changed.
   */
  public static void updateOutputDevice(AudioManager audioManager, boolean force) {
    int route = !audioEnabled ? ROUTE_NONE
      : wiredHeadsetOn ? ROUTE_WIRED
      : bluetoothHeadsetOn ? ROUTE_BLUETOOTH
      : ROUTE_SPEAKER;
    if (!force && route == currentRoute) return;
    currentRoute = route;
    if (route == ROUTE_BLUETOOTH) {
      audioManager.startBluetoothSco();
      audioManager.setBluetoothScoOn(true);
    } else if (audioManager.isBluetoothScoOn()) {
      audioManager.setBluetoothScoOn(false);
      audioManager.stopBluetoothSco();
    }
    audioManager.setSpeakerphoneOn(route == ROUTE_SPEAKER);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
      wiredHeadsetOn = intent.getIntExtra("state", 0) == 1;
    } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
      bluetoothHeadsetOn = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE,
        BluetoothAdapter.STATE_DISCONNECTED) == BluetoothAdapter.STATE_CONNECTED;
    } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
      if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF) != BluetoothAdapter.STATE_ON) {
        bluetoothHeadsetOn = false;
      }
    }
    updateOutputDevice((AudioManager) context.getSystemService(Context.AUDIO_SERVICE), false);
  }
}
