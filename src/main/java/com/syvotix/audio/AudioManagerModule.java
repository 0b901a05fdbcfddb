/*
 * Exposes the native call audio manager to JavaScript as a React Native module. The constructor
 * posts to the UI thread the choice of implementation: the communication-device one when the SDK
 * is above 30 and the settings enable it, otherwise the legacy one. start, stop, the device
 * queries and the volume queries are also posted to the UI thread, since the managers assert the
 * main thread and the manager exists only once the constructor's task has run. start
 * forwards each device change as an audioDeviceChanged event, and the volume queries use the
 * stream taken from the settings' audio attributes.
 */
package com.syvotix.audio;

import android.os.Build;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Set;

@ReactModule(name = AudioManagerModule.NAME)
public class AudioManagerModule extends ReactContextBaseJavaModule {
  public static final String NAME = "AudioManagerModule";

  static final String TAG = AudioManagerModule.NAME;

  private final ReactApplicationContext mContext;
  /**
   * Read once at construction; both volume queries use this stream type.
   */
  private final int volumeControlStream;

  private AppRTCAudioManager audioManager;

  public AudioManagerModule(
          ReactApplicationContext reactContext,
          SyvotixAudioSettings settings) {
    super(reactContext);
    this.mContext = reactContext;
    this.volumeControlStream = settings.audioAttributes.getVolumeControlStream();

    // The manager is created inside a posted task, so audioManager is assigned only after that
    // task runs on the UI thread.
    UiThreadUtil.runOnUiThread(() -> {
      // Android >= 12
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R && settings.useNewAudioManager) {
        audioManager = AppRTCAudioManagerNew.create(reactContext, settings.audioAttributes);
      } else {
        audioManager = AppRTCAudioManagerLegacy.create(reactContext, settings.audioAttributes);
      }
    });
  }

  @Override
  public String getName() {
    return NAME;
  }

  // No-op stubs for the React Native event emitter
  @ReactMethod
  public void addListener(String eventName) {
  }

  @ReactMethod
  public void removeListeners(Integer count) {
  }

  @ReactMethod
  public void start() {
    // Each reported change becomes an audioDeviceChanged event holding the selected device's name
    // and a string array of the available devices.
    UiThreadUtil.runOnUiThread(() -> audioManager.start((audioDevice, availableAudioDevices) -> {
      WritableMap audioDeviceStatus = Arguments.createMap();
      audioDeviceStatus.putString("selectedAudioDevice", audioDevice.toString());
      audioDeviceStatus.putArray("availableAudioDevices", bridgeAudioDevices(availableAudioDevices));

      mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
              .emit("audioDeviceChanged", audioDeviceStatus);
    }));
  }

  @ReactMethod
  public void getAudioDevices(final Promise promise) {
    // Both results and exceptions go back through the promise, so a failure in the manager reaches
    // JavaScript as a rejection.
    UiThreadUtil.runOnUiThread(() -> {
      try {
        promise.resolve(bridgeAudioDevices(audioManager.getAudioDevices()));
      } catch (Exception err) {
        promise.reject("getAudioDevices Error", err);
      }
    });
  }


  @ReactMethod
  public void getSelectedAudioDevice(final Promise promise) {
    UiThreadUtil.runOnUiThread(() -> {
      try {
        promise.resolve(audioManager.getSelectedAudioDevice().toString());
      } catch (Exception err) {
        promise.reject("getSelectedAudioDevice Error", err);
      }
    });
  }

  @ReactMethod
  public void stop() {
    UiThreadUtil.runOnUiThread(() -> audioManager.stop());
  }

  @ReactMethod
  public void getVolumeControlStream(final Promise promise) {
    // Resolves the stream type number fixed at construction, not a volume level.
    promise.resolve(this.volumeControlStream);
  }


  @ReactMethod
  public void getStreamMaxVolume(final Promise promise) {
    // Posted to the UI thread like the device queries, so it runs after the constructor's task
    // has created the manager.
    UiThreadUtil.runOnUiThread(() -> {
      try {
        promise.resolve(audioManager.getStreamMaxVolume(volumeControlStream));
      } catch (Exception err) {
        promise.reject("getStreamMaxVolume Error", err);
      }
    });
  }

  @ReactMethod
  public void getStreamVolume(final Promise promise) {
    UiThreadUtil.runOnUiThread(() -> {
      try {
        promise.resolve(audioManager.getStreamVolume(volumeControlStream));
      } catch (Exception err) {
        promise.reject("getStreamVolume Error", err);
      }
    });
  }


  /**
   * Converts each enum value to its toString name; the array follows the set's iteration order.
   */
  private ReadableArray bridgeAudioDevices(Set<AudioDevice> audioDevices) {
    WritableArray audioDeviceArray = Arguments.createArray();
    for (AudioDevice device : audioDevices) {
      audioDeviceArray.pushString(device.toString());
    }

    return audioDeviceArray;
  }
}
