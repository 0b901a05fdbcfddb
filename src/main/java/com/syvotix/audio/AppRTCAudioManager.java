package com.syvotix.audio;

import java.util.Set;

/**
 * Base of the audio managers that AudioManagerModule drives: the communication-device one
 * (AppRTCAudioManagerNew) and the one for older devices (AppRTCAudioManagerLegacy).
 */
public abstract class AppRTCAudioManager {
  public abstract void updateAudioDeviceState();

  public abstract void start(AudioManagerEvents audioManagerEvents);

  public abstract void stop();

  public abstract Set<AudioDevice> getAudioDevices();

  public abstract AudioDevice getSelectedAudioDevice();

  public abstract int getStreamMaxVolume(int streamType);

  public abstract int getStreamVolume(int streamType);
}
