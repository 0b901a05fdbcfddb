/*
 * Chooses and applies the call's audio output route on devices without the communication-device
 * API. start saves the audio mode, speakerphone and microphone mute, switches to
 * MODE_IN_COMMUNICATION and listens for wired headset plugs and Bluetooth SCO changes; each change
 * refreshes the available devices and routes audio to the most preferred one (Bluetooth, wired
 * headset, earpiece, speakerphone). stop undoes this and restores the saved values.
 */
package com.syvotix.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.util.Log;

import io.sentry.Sentry;

import java.util.HashSet;
import java.util.Set;

import org.webrtc.ThreadUtils;

// Audio manager for devices before the communication device API (Android 11 and older).
public class AppRTCAudioManagerLegacy extends AppRTCAudioManager {
  private static final String TAG = "AppRTCAudioManager_Legacy";

  private final Context context;
  private final AudioManager audioManager;
  private final AudioAttributes audioAttributes;

  /**
   * RUNNING from a successful start until stop. A second start or an unmatched stop is logged and
   * sent to Sentry, and nothing else happens.
   */
  private AudioManagerState amState;
  /**
   * Set by start and cleared by stop; updateAudioDeviceState reports changes only while it is
   * non-null.
   */
  private AudioManagerEvents audioManagerEvents;

  /**
   * start saves the current mode here so stop can restore it; if the saved value is MODE_INVALID,
   * stop sets MODE_NORMAL instead.
   */
  private int savedAudioMode = AudioManager.MODE_INVALID;
  private boolean savedIsSpeakerPhoneOn;
  private boolean savedIsMicrophoneMute;

  /**
   * Seeded from isWiredHeadsetOn in start, then kept current by the headset plug broadcast.
   */
  private boolean hasWiredHeadset;
  /**
   * Records whether this manager started SCO, so startBluetoothSco runs once per Bluetooth
   * selection and stopBluetoothSco only undoes what was started here.
   */
  private boolean bluetoothScoStarted;

  /**
   * Rebuilt from scratch on each update; callers only ever receive copies.
   */
  private final Set<AudioDevice> audioDevices = new HashSet<>();
  private AudioDevice selectedAudioDevice = AudioDevice.NONE;

  /**
   * Both registered broadcasts, headset plug and SCO state change, trigger a full recompute. Only
   * the plug intent updates hasWiredHeadset, from its state extra, where 1 means plugged in.
   */
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (AudioManager.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
        hasWiredHeadset = intent.getIntExtra("state", 0) == 1;
      }
      Log.d(TAG, "onReceive: " + intent.getAction() + ", wired headset: " + hasWiredHeadset);
      updateAudioDeviceState();
    }
  };

  /* Construction */
  public static AppRTCAudioManagerLegacy create(Context context, AudioAttributes audioAttributes) {
    return new AppRTCAudioManagerLegacy(context, audioAttributes);
  }

  /**
   * Only create calls this. It must run on the main thread, and the manager starts UNINITIALIZED
   * and leaves the audio settings alone until start.
   */
  private AppRTCAudioManagerLegacy(Context context, AudioAttributes audioAttributes) {
    Log.d(TAG, "ctor");
    ThreadUtils.checkIsOnMainThread();
    this.context = context;
    this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    this.audioAttributes = audioAttributes;
    amState = AudioManagerState.UNINITIALIZED;
    AppRTCUtils.logDeviceInfo(TAG);
  }

  @Override
  public void updateAudioDeviceState() {
    ThreadUtils.checkIsOnMainThread();
    // Clearing first makes a device that went away, such as an unplugged headset, drop out of the
    // set.
    audioDevices.clear();
    if (hasBluetoothSco()) {
      audioDevices.add(AudioDevice.BLUETOOTH);
    }
    // A wired headset replaces the earpiece: the earpiece is listed only when no headset is
    // plugged in and the device has telephony.
    if (hasWiredHeadset) {
      audioDevices.add(AudioDevice.WIRED_HEADSET);
    } else if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
      audioDevices.add(AudioDevice.EARPIECE);
    }
    // Speakerphone is added on every update, so the choice below always ends on a listed device.
    audioDevices.add(AudioDevice.SPEAKER_PHONE);

    // Priority is Bluetooth, wired headset, earpiece, speakerphone. For example, with no SCO
    // output and a headset plugged in, the set is WIRED_HEADSET and SPEAKER_PHONE, and
    // WIRED_HEADSET is selected.
    AudioDevice device;
    if (audioDevices.contains(AudioDevice.BLUETOOTH)) {
      device = AudioDevice.BLUETOOTH;
    } else if (audioDevices.contains(AudioDevice.WIRED_HEADSET)) {
      device = AudioDevice.WIRED_HEADSET;
    } else if (audioDevices.contains(AudioDevice.EARPIECE)) {
      device = AudioDevice.EARPIECE;
    } else {
      device = AudioDevice.SPEAKER_PHONE;
    }
    // Applied on every update, even when the choice is unchanged; SCO is not restarted if it is
    // already started.
    setAudioDeviceInternal(device);
    Log.d(TAG, "devices: " + audioDevices + ", selected: " + selectedAudioDevice);

    if (audioManagerEvents != null) {
      // The listener receives a copy of the set, so later clears of audioDevices do not reach it.
      audioManagerEvents.onAudioDeviceChanged(selectedAudioDevice, getAudioDevices());
    }
  }

  @Override
  public void start(AudioManagerEvents audioManagerEvents) {
    Log.i(TAG, "starting Syvotix AudioManager, usage=" + audioAttributes.getUsage() + ", contentType=" + audioAttributes.getContentType());
    ThreadUtils.checkIsOnMainThread();
    // Returning early keeps the first start's saved mode, speaker and mute values from being
    // overwritten by values this manager has already changed.
    if (amState == AudioManagerState.RUNNING) {
      var message = "AudioManager is already active";
      Sentry.captureMessage(message);
      Log.e(TAG, message);
      return;
    }
    amState = AudioManagerState.RUNNING;
    this.audioManagerEvents = audioManagerEvents;

    // Saved before switching to MODE_IN_COMMUNICATION and unmuting, so stop restores the state as
    // it was before start.
    savedAudioMode = audioManager.getMode();
    savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
    savedIsMicrophoneMute = audioManager.isMicrophoneMute();
    hasWiredHeadset = audioManager.isWiredHeadsetOn();

    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    audioManager.setMicrophoneMute(false);

    IntentFilter filter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
    filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
    // Registered before the first update so that no plug or SCO change after start is missed; stop
    // unregisters it.
    context.registerReceiver(receiver, filter);

    // The first update picks the initial route and reports it to the listener that was just set.
    updateAudioDeviceState();
    Log.d(TAG, "AudioManager started");
  }

  @Override
  public void stop() {
    Log.d(TAG, "stop");
    ThreadUtils.checkIsOnMainThread();
    if (amState != AudioManagerState.RUNNING) {
      var message = "Trying to stop AudioManager in incorrect state: " + amState;
      Sentry.captureMessage(message);
      Log.e(TAG, message);
      return;
    }
    // State and listener are cleared before teardown, so no further device change is reported.
    amState = AudioManagerState.UNINITIALIZED;
    audioManagerEvents = null;

    context.unregisterReceiver(receiver);
    // SCO is stopped before the saved speakerphone, mute and mode are put back.
    stopBluetoothSco();

    audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
    audioManager.setMicrophoneMute(savedIsMicrophoneMute);
    audioManager.setMode(savedAudioMode == AudioManager.MODE_INVALID ? AudioManager.MODE_NORMAL : savedAudioMode);
    Log.d(TAG, "AudioManager stopped, new AM-Mode: " + audioManager.getMode());
  }

  @Override
  public Set<AudioDevice> getAudioDevices() {
    ThreadUtils.checkIsOnMainThread();
    // A copy, so callers cannot change the manager's own set.
    return new HashSet<>(audioDevices);
  }

  @Override
  public AudioDevice getSelectedAudioDevice() {
    ThreadUtils.checkIsOnMainThread();
    return selectedAudioDevice;
  }

  @Override
  public int getStreamMaxVolume(int streamType) {
    // The volume queries pass straight to the system AudioManager and do not depend on start or
    // the main thread check.
    return audioManager.getStreamMaxVolume(streamType);
  }

  @Override
  public int getStreamVolume(int streamType) {
    return audioManager.getStreamVolume(streamType);
  }

  /** A Bluetooth headset counts when an SCO output is connected. */
  private boolean hasBluetoothSco() {
    // Only current outputs are checked; any TYPE_BLUETOOTH_SCO output counts, whether or not SCO
    // audio has been started.
    for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
      if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) return true;
    }
    return false;
  }

  private void setAudioDeviceInternal(AudioDevice device) {
    // Choosing Bluetooth starts SCO once; any other choice stops SCO if this manager started it.
    if (device == AudioDevice.BLUETOOTH) {
      if (!bluetoothScoStarted) {
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
        bluetoothScoStarted = true;
      }
    } else {
      stopBluetoothSco();
    }
    // Speakerphone is on only for SPEAKER_PHONE, so choosing earpiece, headset or Bluetooth turns
    // it off.
    audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
    selectedAudioDevice = device;
  }

  private void stopBluetoothSco() {
    // Does nothing unless this manager started SCO, so stop and non-Bluetooth routes can both call
    // it.
    if (!bluetoothScoStarted) return;
    audioManager.setBluetoothScoOn(false);
    audioManager.stopBluetoothSco();
    bluetoothScoStarted = false;
  }
}
