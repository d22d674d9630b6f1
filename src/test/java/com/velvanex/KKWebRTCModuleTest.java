/*
 * Drives KKWebRTCModule's audio routing against Robolectric's AudioManager. Each test calls
 * initAudio with a recording promise, then sends headset or Bluetooth broadcasts and checks where
 * the sound goes. Module calls post work to the main looper, so each call is followed by idling
 * that looper before anything is asserted.
 */
package com.velvanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.soloader.SoLoader;
import com.velvanex.host.HostCatalystInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KKWebRTCModuleTest {
  private Application app;
  private AudioManager audio;
  private KKWebRTCModule module;
  /**
   * Collects, in order, the first argument of every resolve from promise(). JUnit makes a new test
   * instance per test, so the list starts empty in each one.
   */
  private final List<Object> resolved = new ArrayList<>();

  private PromiseImpl promise() {
    // Rejections are dropped, so a failed call shows up only as a missing entry in resolved.
    return new PromiseImpl(args -> resolved.add(args[0]), args -> { });
  }

  @Before
  public void setUp() {
    SoLoader.setInTestMode();
    app = RuntimeEnvironment.getApplication();
    audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    module = (KKWebRTCModule) HostCatalystInstance.createContext((MainApplication) app).getCatalystInstance().getNativeModule("KKWebRTC");
  }

  private void broadcast(Intent intent) {
    app.sendBroadcast(intent);
    // Receivers run on the main looper, so idling it delivers the broadcast before the caller
    // asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private long headsetReceivers() {
    return shadowOf(app).getRegisteredReceivers().stream()
      .filter(wrapper -> wrapper.broadcastReceiver instanceof HeadsetPlugReceiver).count();
  }

  @Test
  public void wiredHeadsetTakesTheSoundAndDisablingTurnsTheSpeakerOff() {
    module.initAudio(true, promise());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of(0), resolved);
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    assertFalse(audio.isMicrophoneMute());
    assertTrue(audio.isSpeakerphoneOn());

    // State 1 is a plugged-in wired headset, which takes sound off the speaker; state 0 unplugs it
    // and brings the speaker back.
    broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
    assertFalse(audio.isSpeakerphoneOn());
    broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
    assertTrue(audio.isSpeakerphoneOn());

    module.setAudioEnabled(false, promise());
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(audio.isSpeakerphoneOn());
    assertEquals(List.of(0, 0), resolved);

    // A second initAudio after disabling must leave exactly one HeadsetPlugReceiver registered,
    // not one per init.
    module.initAudio(true, promise());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, headsetReceivers());
  }

  @Test
  public void bluetoothHeadsetTakesTheSoundOverSco() {
    module.initAudio(true, promise());
    shadowOf(Looper.getMainLooper()).idle();

    // A connected Bluetooth device moves sound from the speaker to SCO; turning the adapter off
    // falls back to the speaker.
    broadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
      .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED));
    assertFalse(audio.isSpeakerphoneOn());
    assertTrue(audio.isBluetoothScoOn());

    broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
      .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
    assertTrue(audio.isSpeakerphoneOn());
    assertFalse(audio.isBluetoothScoOn());
  }
}
