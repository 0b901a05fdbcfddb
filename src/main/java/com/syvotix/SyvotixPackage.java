/*
 * Builds the app's native modules for each React context: six modules in a fixed order and no view
 * managers. The audio manager module and the audio settings module are both handed one
 * SyvotixAudioSettings built from the same context.
 */
package com.syvotix;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.syvotix.audio.AudioManagerModule;
import com.syvotix.audio.AudioSettingsModule;
import com.syvotix.audio.SyvotixAudioSettings;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Hands the app's native modules to React Native; the two audio modules share one settings
 * snapshot.
 */
public class SyvotixPackage implements ReactPackage {
  @NonNull
  @Override
  public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
    // Built once per call and passed to both audio modules, so the two hold the same instance
    // rather than one each.
    SyvotixAudioSettings settings = new SyvotixAudioSettings(reactContext);
    // SyvotixPackageTest asserts on this exact order of module names.
    return Arrays.asList(
            new DeviceAttestationModule(reactContext),
            new GoogleCredentialManagerModule(reactContext),
            new LiveAudioStreamModule(reactContext),
            new TextConfigurationModule(reactContext),
            new AudioManagerModule(reactContext, settings),
            new AudioSettingsModule(reactContext, settings));
  }

  @NonNull
  @Override
  public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
