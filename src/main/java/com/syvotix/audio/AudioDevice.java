/*
 * Five audio device values, speakerphone to Bluetooth, plus NONE.
 */
package com.syvotix.audio;

public enum AudioDevice {
    SPEAKER_PHONE,
    WIRED_HEADSET,
    EARPIECE,
    BLUETOOTH,
    NONE
}
