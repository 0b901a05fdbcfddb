package com.syvotix.audio;

import java.util.Set;

/**
 * Callback through which an audio manager reports the selected device and the available ones.
 */
public interface AudioManagerEvents {
  void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
}
