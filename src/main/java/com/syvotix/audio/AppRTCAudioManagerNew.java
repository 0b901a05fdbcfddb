/*
 * Chooses and applies the call's audio output route through AudioManager's communication-device
 * API. start saves the current audio mode and microphone mute, switches to MODE_IN_COMMUNICATION
 * and registers a device callback. When a sink of a type listed in deviceHierarchy is added or
 * removed, updateAudioDeviceState refreshes communicationDevices and selectDevice routes audio to
 * the most preferred one. stop undoes this: it restores mute, unregisters the callback, clears the
 * communication device and restores the saved mode. The device getters read the cached list and
 * the chosen device, and start, stop and both device getters assert that they run on the main
 * thread.
 */
package com.syvotix.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.util.Log;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.webrtc.ThreadUtils;

// Audio manager based on the communication device API (Android 12+).
public class AppRTCAudioManagerNew extends AppRTCAudioManager {
  private static final String TAG = "AppRTCAudioManager_New";

  private final AudioManager audioManager;

  // Keeps track of current device state
  private AudioManagerState amState;
  /**
   * Mute flag and mode captured by start and restored by stop; if the saved mode is MODE_INVALID,
   * stop falls back to MODE_NORMAL.
   */
  private boolean savedIsMicrophoneMute;
  private int savedAudioMode = AudioManager.MODE_INVALID;

  /**
   * Latest filtered result of getAvailableCommunicationDevices; updateAudioDeviceState replaces
   * its contents, and getAudioDevices and printDeviceDetails read it.
   */
  private final List<AudioDeviceInfo> communicationDevices = new ArrayList<>();
  /**
   * Device last chosen by selectDevice; it stays null until a candidate is found, and stop does
   * not reset it.
   */
  private AudioDeviceInfo speakerDevice;

  /**
   * Kept so stop can unregister the same instance that start registered.
   */
  private AudioDeviceCallback audioDeviceCallback;

  private AudioManagerEvents audioManagerEvents;

  // Device types in order of preference
  private final List<Integer> deviceHierarchy = Arrays.asList(
          AudioDeviceInfo.TYPE_WIRED_HEADSET,
          AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
          AudioDeviceInfo.TYPE_USB_HEADSET,
          AudioDeviceInfo.TYPE_USB_DEVICE,
          AudioDeviceInfo.TYPE_USB_ACCESSORY,
          AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
          AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
          AudioDeviceInfo.TYPE_BLE_HEADSET,
          AudioDeviceInfo.TYPE_BLE_SPEAKER,
          AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
          AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
  );

  /**
   * Names looked up by getAudioDeviceType, which uses the raw type value as a list index; they are
   * only used in log and Sentry text.
   */
  private final List<String> audioDeviceTypes = Arrays.asList(
          "TYPE_UNKNOWN",
          "TYPE_BUILTIN_EARPIECE",
          "TYPE_BUILTIN_SPEAKER",
          "TYPE_WIRED_HEADSET",
          "TYPE_WIRED_HEADPHONES",
          "TYPE_LINE_ANALOG",
          "TYPE_LINE_DIGITAL",
          "TYPE_BLUETOOTH_SCO",
          "TYPE_BLUETOOTH_A2DP",
          "TYPE_HDMI",
          "TYPE_HDMI_ARC",
          "TYPE_USB_DEVICE",
          "TYPE_USB_ACCESSORY",
          "TYPE_DOCK",
          "TYPE_FM",
          "TYPE_BUILTIN_MIC",
          "TYPE_FM_TUNER",
          "TYPE_TV_TUNER",
          "TYPE_TELEPHONY",
          "TYPE_AUX_LINE",
          "TYPE_IP",
          "TYPE_BUS",
          "TYPE_USB_HEADSET",
          "TYPE_HEARING_AID",
          "TYPE_BUILTIN_SPEAKER_SAFE",
          "TYPE_REMOTE_SUBMIX",
          "TYPE_BLE_HEADSET",
          "TYPE_BLE_SPEAKER",
          "TYPE_ECHO_REFERENCE",
          "TYPE_HDMI_EARC",
          "TYPE_BLE_BROADCAST",
          "TYPE_DOCK_ANALOG"
  );
  /**
   * In this class the attributes are only read by start, for its log line.
   */
  private final AudioAttributes audioAttributes;

  /* Construction */
  public static AppRTCAudioManagerNew create(
          Context context,
          AudioAttributes audioAttributes
  ) {
    return new AppRTCAudioManagerNew(context, audioAttributes);
  }

  /**
   * Must run on the main thread; the manager stays UNINITIALIZED until start.
   */
  private AppRTCAudioManagerNew(Context context, AudioAttributes audioAttributes) {
    Log.d(TAG, "ctor");
    ThreadUtils.checkIsOnMainThread();
    audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));

    amState = AudioManagerState.UNINITIALIZED;
    this.audioAttributes = audioAttributes;
    AppRTCUtils.logDeviceInfo(TAG);
  }

  @Override
  public void updateAudioDeviceState() {
    // Rebuilds the list from scratch and keeps only types named in deviceHierarchy, then reselects
    // the route. If audioManager is null the list becomes empty, and selectDevice then leaves the
    // current route unchanged.
    List<AudioDeviceInfo> foundDevices = new ArrayList<>();

    if (audioManager != null) {
      for (AudioDeviceInfo device : audioManager.getAvailableCommunicationDevices()) {
        if (!deviceHierarchy.contains(device.getType())) continue;

        foundDevices.add(device);
      }
    }

    communicationDevices.clear();
    communicationDevices.addAll(foundDevices);

    selectDevice();
    printDeviceDetails();
    if (audioManagerEvents != null && speakerDevice != null) {
      audioManagerEvents.onAudioDeviceChanged(getSelectedAudioDevice(), getAudioDevices());
    }
  }

  @Override
  public void start(final AudioManagerEvents audioManagerEvents) {
    Log.i(TAG, "starting Syvotix AudioManager, usage=" + audioAttributes.getUsage() + ", contentType=" + audioAttributes.getContentType());
    ThreadUtils.checkIsOnMainThread();

    // Returning early on a second start keeps the mode and mute saved by the first start from
    // being overwritten by the communication-mode values.
    if (amState == AudioManagerState.RUNNING) {
      var message = "AudioManager is already active";

      Sentry.captureMessage(message);
      Log.e(TAG, message);
      return;
    }

    Log.d(TAG, "AudioManager starts...");
    amState = AudioManagerState.RUNNING;
    this.audioManagerEvents = audioManagerEvents;

    // Saved before anything is changed, so stop can put back the exact prior mode and mute state.
    savedAudioMode = audioManager.getMode();
    savedIsMicrophoneMute = audioManager.isMicrophoneMute();

    // Switch to communication mode before making any device switch.
    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

    // Fires for every kind of device change, so both handlers pass through
    // updateAudioDeviceStateChecked to skip irrelevant ones.
    audioDeviceCallback = new AudioDeviceCallback() {
      @Override
      public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        Log.d(TAG, "onAudioDevicesAdded: " + Arrays.toString(addedDevices));
        updateAudioDeviceStateChecked(addedDevices);
      }

      @Override
      public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        Log.d(TAG, "onAudioDevicesRemoved: " + Arrays.toString(removedDevices));
        updateAudioDeviceStateChecked(removedDevices);
      }
    };

    // With a null handler, the platform delivers the callbacks on the main looper's thread.
    audioManager.registerAudioDeviceCallback(audioDeviceCallback, null);
    // Unmutes for the call; the earlier value was saved above and is restored by stop.
    setMicrophoneMute(false);
    updateAudioDeviceState();

    Log.d(TAG, "AudioManager started");
  }

  /**
   * Does at most one full refresh, and only if some changed device is a sink of a preferred type.
   * For example, a change that involves only a TYPE_BUILTIN_MIC device is ignored, while a batch
   * with two headset sinks refreshes once.
   */
  private void updateAudioDeviceStateChecked(AudioDeviceInfo[] changedDevices) {
    for (var device : changedDevices) {
      if (deviceHierarchy.contains(device.getType()) && device.isSink()) {
        updateAudioDeviceState();
        return;
      }
    }
  }

  @Override
  public void stop() {
    Log.d(TAG, "stop");
    ThreadUtils.checkIsOnMainThread();

    // Stopping when not RUNNING is reported and ignored, so the saved values are not applied
    // twice.
    if (amState != AudioManagerState.RUNNING) {
      var message = "Trying to stop AudioManager in incorrect state: " + amState;

      Sentry.captureMessage(message);
      Log.e(TAG, message);
      return;
    }

    // Restores mute before the route and mode are torn down.
    setMicrophoneMute(savedIsMicrophoneMute);

    Log.d(TAG, "AudioManager valid: " + (audioManager != null));
    if (audioManager != null) {
      if (audioDeviceCallback != null) {
        audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
        audioDeviceCallback = null;
      }
      // Restore previously stored audio states.

      audioManager.clearCommunicationDevice();
      // Clearing the communication device undoes selectDevice's route before the mode is restored;
      // a MODE_INVALID saved value falls back to MODE_NORMAL.
      if (savedAudioMode == AudioManager.MODE_INVALID) {
        audioManager.setMode(AudioManager.MODE_NORMAL);
      } else {
        audioManager.setMode(savedAudioMode);
      }
    }

    // Update state.
    amState = AudioManagerState.UNINITIALIZED;

    Log.d(TAG, "AudioManager stopped, new AM-Mode: " + savedAudioMode);
  }

  @Override
  public Set<AudioDevice> getAudioDevices() {
    ThreadUtils.checkIsOnMainThread();

    // Maps each device to its coarse category in a set, so a wired headset and a USB headset
    // collapse into one WIRED_HEADSET entry.
    Set<AudioDevice> audioDevices = new HashSet<>();
    for (var device : communicationDevices) {
      audioDevices.add(fromAudioDeviceInfoType(device));
    }

    return audioDevices;
  }

  @Override
  public AudioDevice getSelectedAudioDevice() {
    ThreadUtils.checkIsOnMainThread();

    // NONE until selectDevice has chosen a device.
    return speakerDevice == null ? AudioDevice.NONE : fromAudioDeviceInfoType(speakerDevice);
  }

  @Override
  public int getStreamMaxVolume(int streamType) {
    // Returns 0 instead of calling into a missing AudioManager service.
    if (audioManager == null)
      return 0;

    return audioManager.getStreamMaxVolume(streamType);
  }

  @Override
  public int getStreamVolume(int streamType) {
    if (audioManager == null)
      return 0;

    return audioManager.getStreamVolume(streamType);
  }


  /**
   * Skips the system call when the mute state already matches.
   */
  private void setMicrophoneMute(boolean on) {
    if (audioManager.isMicrophoneMute() == on)
      return;

    audioManager.setMicrophoneMute(on);
  }

  /**
   * Walks deviceHierarchy from most to least preferred and takes the first sink of that type. For
   * example, with a Bluetooth SCO headset and the built-in speaker both listed, SCO wins because
   * it comes earlier. If nothing matches, the route and speakerDevice stay as they were.
   */
  private void selectDevice() {
    AudioDeviceInfo currentDevice = null;
    for (var desiredDevice : deviceHierarchy) {
      currentDevice = communicationDevices.stream()
              .filter(it -> (it.getType() == desiredDevice) && it.isSink())
              .findFirst()
              .orElse(null);
      if (currentDevice != null) break;
    }

    if (currentDevice == null) return;

    // Set before the call, so speakerDevice names the attempted device even if
    // setCommunicationDevice throws.
    speakerDevice = currentDevice;
    try {
      audioManager.setCommunicationDevice(currentDevice);
    } catch (IllegalArgumentException e) {
      Sentry.captureMessage("Error setting communication device: " + getDetailedDeviceString(currentDevice));
      Sentry.captureException(e);
      Log.e(TAG, "Error setting communication device: " + getDetailedDeviceString(currentDevice), e);

      // Fall back to the first available device
      List<AudioDeviceInfo> availableDevices = audioManager.getAvailableCommunicationDevices();
      // On IllegalArgumentException, the first entry of the unfiltered system list is used
      // instead. If that list is empty, speakerDevice keeps the rejected device.
      if (!availableDevices.isEmpty()) {
        speakerDevice = availableDevices.get(0);
        audioManager.setCommunicationDevice(speakerDevice);
      }
    }
  }

  /**
   * One-line description used by the logs and by Sentry reports.
   */
  private String getDetailedDeviceString(AudioDeviceInfo device) {
    return "Type: " + getAudioDeviceType(device.getType())
            + ", Product name: " + device.getProductName()
            + ", ID: " + device.getId()
            + ", Address: " + device.getAddress()
            + ", isSource: " + device.isSource()
            + ", isSink: " + device.isSink();
  }

  /**
   * Logs each cached device on its own line and trims the trailing newline, then logs the chosen
   * device, if there is one.
   */
  private void printDeviceDetails() {
    StringBuilder logMessage = new StringBuilder();

    for (AudioDeviceInfo device : communicationDevices) {
      logMessage.append(getDetailedDeviceString(device)).append("\n");
    }

    if (logMessage.length() > 0) logMessage.setLength(logMessage.length() - 1);
    Log.d(TAG, "New device status: available\n" + logMessage);

    if (speakerDevice != null) {
      Log.d(TAG, "selected = " + getDetailedDeviceString(speakerDevice));
    }
  }

  /**
   * Type values at or beyond the list size get a generic text that includes the number.
   */
  private String getAudioDeviceType(int type) {
    if (type < audioDeviceTypes.size()) {
      return audioDeviceTypes.get(type);
    } else {
      return "Unknown device type: " + type;
    }
  }

  /**
   * Collapses platform device types into AudioDevice categories; any type without a case here,
   * such as HDMI, maps to NONE.
   */
  private AudioDevice fromAudioDeviceInfoType(AudioDeviceInfo info) {
    switch (info.getType()) {
      case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
        return AudioDevice.EARPIECE;
      case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
        return AudioDevice.SPEAKER_PHONE;
      case AudioDeviceInfo.TYPE_WIRED_HEADSET:
      case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
      case AudioDeviceInfo.TYPE_USB_DEVICE:
      case AudioDeviceInfo.TYPE_USB_ACCESSORY:
      case AudioDeviceInfo.TYPE_USB_HEADSET: // usb audio devices
        return AudioDevice.WIRED_HEADSET;
      case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
      case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
      case AudioDeviceInfo.TYPE_BLE_HEADSET:
      case AudioDeviceInfo.TYPE_BLE_SPEAKER:
        return AudioDevice.BLUETOOTH;
      default:
        return AudioDevice.NONE;
    }
  }
}
