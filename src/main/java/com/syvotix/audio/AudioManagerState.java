/*
 * Names three audio manager states: uninitialized, preinitialized and running.
 */
package com.syvotix.audio;

public enum AudioManagerState {
    UNINITIALIZED,
    PREINITIALIZED,
    RUNNING,
}
