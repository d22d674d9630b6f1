/*
 * React Native module that puts the device audio into voice-communication mode and keeps the
 * output device in step with headset and Bluetooth changes. The promise-returning bridge methods
 * post their work to the UI thread, where the private overloads assert they are running. initAudio
 * sets communication mode, unmutes the microphone, stores the enabled flag in HeadsetPlugReceiver,
 * picks an output and then registers a receiver. setAudioEnabled only changes the flag and picks
 * the output again. The receiver stays registered until invalidate, or finalize, unregisters it.
 */
package com.velvanex;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;

public class KKWebRTCModule extends ReactContextBaseJavaModule {
  /**
   * Each constructor overwrites this field, so every instance uses the most recently created
   * module's context for system services and receiver registration.
   */
  private static ReactApplicationContext context;
  /**
   * Non-null exactly while a receiver is registered; this guards against a second registration and
   * against a double unregister.
   */
  private HeadsetPlugReceiver headsetPlugReceiver = null;

  public KKWebRTCModule(ReactApplicationContext reactContext) {
    super(reactContext);
    context = reactContext;
  }

  @Override
  public String getName() {
    return "KKWebRTC";
  }

  /**
   * React invalidates the module when its context is destroyed or the bundle reloads; the receiver
   * is unregistered then.
   */
  @Override
  public void invalidate() {
    super.invalidate();
    if (headsetPlugReceiver != null) {
      context.unregisterReceiver(headsetPlugReceiver);
      headsetPlugReceiver = null;
    }
  }

  /**
   * Also unregisters the receiver if the module is garbage collected without being invalidated;
   * finalize runs at no fixed time.
   */
  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    invalidate();
  }

  /**
   * 初始化WebRTC音频资源。
   *
   * @param state 是否启用音频
   */
  private void initAudio(boolean state) {
    UiThreadUtil.assertOnUiThread();
    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    audioManager.setMicrophoneMute(false);
    HeadsetPlugReceiver.setAudioEnabled(state);
    HeadsetPlugReceiver.updateOutputDevice(audioManager, true);
    registerHeadsetPlugReceiver();
  }

  /**
   * 启用/禁用WebRTC音频资源。
   */
  private void setAudioEnabled(boolean enabled) {
    UiThreadUtil.assertOnUiThread();
    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    HeadsetPlugReceiver.setAudioEnabled(enabled);
    HeadsetPlugReceiver.updateOutputDevice(audioManager, true);
  }

  /**
   * 注册耳机接入检测。
   */
  private void registerHeadsetPlugReceiver() {
    UiThreadUtil.assertOnUiThread();
    // Repeated initAudio calls keep the first receiver, so each module instance registers at most
    // one.
    if (headsetPlugReceiver != null) return;
    headsetPlugReceiver = new HeadsetPlugReceiver();
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_HEADSET_PLUG);
    // Bluetooth connection and adapter state broadcasts reach the same receiver as wired headset
    // plugs.
    filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
    filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    context.registerReceiver(headsetPlugReceiver, filter);
  }

  @ReactMethod
  public void initAudio(final boolean enableAudio, final Promise promise) {
    UiThreadUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        initAudio(enableAudio);
        // The promise resolves with 0 only after the UI-thread work has returned.
        promise.resolve(0);
      }
    });
  }

  @ReactMethod
  public void setAudioEnabled(final boolean enableAudio, final Promise promise) {
    UiThreadUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        setAudioEnabled(enableAudio);
        promise.resolve(0);
      }
    });
  }

}
