/*
 * Lets JavaScript read the active audio settings, list the device's echo-cancellation and
 * noise-suppression effects, and store new settings in the app's private SharedPreferences file.
 * Reads come from the held SyvotixAudioSettings object, while writes go only to preferences. Every
 * write is posted to the UI thread and committed with apply, which saves asynchronously. The
 * new-audio-manager flag can be stored as true only on Android S or later; below that, any request
 * stores false.
 */
package com.syvotix.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.os.Build;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.syvotix.R;

@ReactModule(name = AudioSettingsModule.NAME)
public class AudioSettingsModule extends ReactContextBaseJavaModule {
  public static final String NAME = "AudioSettingsModule";

  static final String TAG = AudioSettingsModule.NAME;

  private final ReactApplicationContext mContext;
  private final SyvotixAudioSettings settings;

  public AudioSettingsModule(
          ReactApplicationContext reactContext,
          SyvotixAudioSettings settings
  ) {
    super(reactContext);
    this.mContext = reactContext;
    this.settings = settings;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  void getAudioEffects(final Promise promise) {
    // Keeps only effects whose type is AEC or NS, tagged "aec" or "ns", and skips every other
    // type. A null result from queryEffects resolves an empty array.
    WritableArray resultArray = Arguments.createArray();

    AudioEffect.Descriptor[] effects = AudioEffect.queryEffects();
    if (effects == null) {
      promise.resolve(resultArray);
      return;
    }

    for (var effect : effects) {
      String effectType;
      if (effect.type.equals(AudioEffect.EFFECT_TYPE_AEC)) {
        effectType = "aec";
      } else if (effect.type.equals(AudioEffect.EFFECT_TYPE_NS)) {
        effectType = "ns";
      } else {
        continue;
      }

      WritableMap effectsMap = Arguments.createMap();
      effectsMap.putString("type", effectType);
      // UUID
      effectsMap.putString("uuid", effect.uuid.toString());
      effectsMap.putString("name", effect.name);
      effectsMap.putString("implementor", effect.implementor);
      effectsMap.putString("connectMode", effect.connectMode);
      resultArray.pushMap(effectsMap);
    }

    promise.resolve(resultArray);
  }

  @ReactMethod
  void getSettings(final Promise promise) {
    // Resolves the values held in the settings object, not the ones last written to preferences.
    WritableMap settingsMap = Arguments.createMap();

    settingsMap.putInt("audioAttributesContentType", settings.audioAttributesContentType);
    settingsMap.putInt("audioAttributesUsage", settings.audioAttributesUsage);
    settingsMap.putBoolean("hardwareAEC", settings.hardwareAEC);
    settingsMap.putBoolean("hardwareNoiseSuppressor", settings.hardwareNoiseSuppressor);
    settingsMap.putBoolean("useNewAudioManager", settings.useNewAudioManager);

    promise.resolve(settingsMap);
  }

  // writes settings to shared preferences
  @ReactMethod
  void writeSettings(ReadableMap settings) {
    // Writes only keys present in the map, so absent keys keep their stored value. Each JavaScript
    // name maps to a preference key, such as hardwareAEC to hardware_aec, and all of them go
    // through one editor applied together.
    UiThreadUtil.runOnUiThread(() -> {
      var editor = getEditor();

      if (settings.hasKey("hardwareAEC")) {
        editor.putBoolean("hardware_aec", settings.getBoolean("hardwareAEC"));
      }

      if (settings.hasKey("hardwareNoiseSuppressor")) {
        editor.putBoolean("noise_suppressor", settings.getBoolean("hardwareNoiseSuppressor"));
      }

      if (settings.hasKey("audioAttributesUsage")) {
        editor.putInt("usage", settings.getInt("audioAttributesUsage"));
      }

      if (settings.hasKey("audioAttributesContentType")) {
        editor.putInt("content_type", settings.getInt("audioAttributesContentType"));
      }

      // Below Android S, a present useNewAudioManager is stored as false whatever its value; for
      // example, true sent on Android 11 saves false.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && settings.hasKey("useNewAudioManager")) {
        editor.putBoolean("use_new_audio_manager", settings.getBoolean("useNewAudioManager"));
      } else {
        if (settings.hasKey("useNewAudioManager")) {
          editor.putBoolean("use_new_audio_manager", false);
        }
      }

      editor.apply();
    });
  }

  @ReactMethod
  void setHardwareAEC(final boolean enabled) {
    updatePreference("hardware_aec", enabled);
  }

  @ReactMethod
  void setHardwareNoiseSuppressor(final boolean enabled) {
    updatePreference("noise_suppressor", enabled);
  }

  @ReactMethod
  void setAudioAttributesUsage(int usage) {
    updatePreference("usage", usage);
  }

  @ReactMethod
  void setAudioAttributesContentType(int contentType) {
    updatePreference("content_type", contentType);
  }

  @ReactMethod
  void setUseLegacyAudioManager(final boolean enabled) {
    // Stores !enabled under use_new_audio_manager on Android S and later, and false otherwise.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      updatePreference("use_new_audio_manager", !enabled);
    } else {
      updatePreference("use_new_audio_manager", false);
    }
  }

  /**
   * Each call opens its own editor and applies a single key on the UI thread; the int overload
   * below works the same way.
   */
  private void updatePreference(String key, boolean enabled) {
    UiThreadUtil.runOnUiThread(() -> {
      var editor = getEditor();
      editor.putBoolean(key, enabled);
      editor.apply();
    });
  }

  private void updatePreference(String key, int value) {
    UiThreadUtil.runOnUiThread(() -> {
      var editor = getEditor();
      editor.putInt(key, value);
      editor.apply();
    });
  }

  private SharedPreferences getSharedPreferences() {
    // Uses the private-mode file named by the preference_file_key string resource.
    return mContext.getApplicationContext().getSharedPreferences(
            mContext.getString(R.string.preference_file_key),
            Context.MODE_PRIVATE
    );
  }

  private SharedPreferences.Editor getEditor() {
    return getSharedPreferences().edit();
  }
}
