/*
 * Reads audio options from the app's private shared preferences once, in the constructor, into
 * public fields, then builds AudioAttributes from the stored usage and content type; later
 * preference changes need a new instance.
 */
package com.syvotix.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;

import com.syvotix.R;

public class SyvotixAudioSettings {
    public AudioAttributes audioAttributes;
    public int audioAttributesContentType;
    public int audioAttributesUsage;
    public boolean hardwareAEC;
    public boolean hardwareNoiseSuppressor;
    public boolean useNewAudioManager;

    public SyvotixAudioSettings(Context context) {
        initializeSettings(context);
    }

    private void initializeSettings(Context context) {
        // The preferences file name comes from a string resource.
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(
                context.getString(R.string.preference_file_key),
                Context.MODE_PRIVATE
        );
        // Both hardware effects default to enabled when their keys are absent.
        hardwareAEC = prefs.getBoolean("hardware_aec", true);
        hardwareNoiseSuppressor = prefs.getBoolean("noise_suppressor", true);
        audioAttributesUsage = prefs.getInt("usage", AudioAttributes.USAGE_UNKNOWN);
        audioAttributesContentType = prefs.getInt("content_type", AudioAttributes.CONTENT_TYPE_SPEECH);

        // The stored option only applies on API 31 (S) or later; older releases force it off.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            useNewAudioManager = prefs.getBoolean("use_new_audio_manager", true);
        } else {
            useNewAudioManager = false;
        }

        // Built last so it uses the values just read; with no stored values it is USAGE_UNKNOWN
        // with CONTENT_TYPE_SPEECH.
        audioAttributes = new AudioAttributes.Builder()
                .setUsage(audioAttributesUsage)
                .setContentType(audioAttributesContentType)
                .build();
    }
}
