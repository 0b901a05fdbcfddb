/*
 * Captures raw PCM audio from the microphone and streams it to JavaScript as base64 chunks on the
 * "data" device event. init must run first: it checks the record-audio permission, reads the
 * format options with their defaults, and builds the AudioRecord and event emitter that start
 * relies on. start begins recording and spawns a thread that reads buffer-sized chunks and emits
 * them while isRecording stays true. stop clears that flag, after which the thread stops the
 * recorder and exits. The format fields, the recorder and the flag are shared between the bridge
 * calls and the recording thread.
 */
package com.syvotix;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import io.sentry.Sentry;

@ReactModule(name = LiveAudioStreamModule.NAME)
public class LiveAudioStreamModule extends ReactContextBaseJavaModule {

    private final String TAG = LiveAudioStreamModule.NAME;
    private final ReactApplicationContext reactContext;

    public LiveAudioStreamModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Core Configuration Variables
     */
    private int sampleRateInHz;
    private int channelConfig;
    private int audioFormat;
    private int bufferSize;
    private int audioSource;

    /**
     * The recording thread checks this on each loop pass; setting it to false is how streaming
     * ends.
     */
    private volatile boolean isRecording;
    private AudioRecord recorder;
    private DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter;

    public static final String NAME = "LiveAudioStreamModule";

    @ReactMethod
    public void init(ReadableMap options, Promise promise) {
        if (ActivityCompat.checkSelfPermission(reactContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            promise.reject("PERMISSION_DENIED", "RECORD_AUDIO permission not granted");
            return;
        }
        /* Default PCM 44100 Hz */
        sampleRateInHz = 44100;
        if (options.hasKey("sampleRate")) {
            // The sample rate is taken as given; a rate the device does not support shows up
            // later, when recording starts.
            sampleRateInHz = options.getInt("sampleRate");
        }

        /* Default to mono (1 channel): */
        channelConfig = AudioFormat.CHANNEL_IN_MONO;
        if (options.hasKey("channels")) {
            // Only exactly 2 selects stereo; 1, 3 or any other value keeps mono.
            if (options.getInt("channels") == 2) {
                channelConfig = AudioFormat.CHANNEL_IN_STEREO;
            }
        }

        /* 16 bit is pretty much ubiquitous: */
        audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        if (options.hasKey("bitsPerSample")) {
            // Only exactly 8 selects 8-bit; any other value, such as 24, keeps 16-bit.
            if (options.getInt("bitsPerSample") == 8) {
                audioFormat = AudioFormat.ENCODING_PCM_8BIT;
            }
        }

        /* Use VOICE_RECOGNITION by default */
        audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
        if (options.hasKey("audioSource")) {
            // The raw integer is used directly as a MediaRecorder.AudioSource constant.
            audioSource = options.getInt("audioSource");
        }

        isRecording = false;

        // The emitter is fetched here, so the recording thread can only emit after init has run.
        eventEmitter = reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);

        /* Never go below the minimum buffer size the device reports */
        bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
        if (options.hasKey("bufferSize")) {
            // The request can only raise the size: with a device minimum of 3528 bytes, a request
            // for 2048 keeps 3528, while a request for 8192 uses 8192.
            bufferSize = Math.max(bufferSize, options.getInt("bufferSize"));
        }

        if (recorder != null) {
            // The recorder of an earlier init is released before it is replaced.
            recorder.release();
        }
        // The recorder's internal buffer is larger than one read chunk, which leaves the hardware
        // room to keep capturing while the thread encodes and emits a chunk.
        recorder = new AudioRecord(audioSource,
                sampleRateInHz,
                channelConfig,
                audioFormat,
                bufferSize * 3 // buffer size is 3 times of bufferSize
        );
        promise.resolve(null);
    }

    @ReactMethod
    public void start(Promise promise) {
        isRecording = true;
        try {
            // AudioRecord throws IllegalStateException here when it was not initialized properly,
            // for example after an unsupported format; the error is logged, sent to Sentry and
            // rejected.
            recorder.startRecording();
        } catch (IllegalStateException e) {
            Log.e(TAG, "Exception raised in start recording: " + e.getMessage());
            Sentry.captureException(e);
            promise.reject("RECORDING_STATE_EXCEPTION", e.getMessage());
            return;
        }

        Thread recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    /* Stream to JS as long as we're still recording: */
                    int size = bufferSize;
                    byte[] buffer = new byte[size];

                    /* Skip the first two successful reads before emitting data. */
                    int count = 0;

                    while (isRecording) {
                        // The increment sits after the &&, so only successful reads are counted;
                        // reads one and two are dropped and emitting starts from the third.
                        if (recorder.read(buffer, 0, size) > 0 && ++count > 2) {
                            String b64 = Base64.encodeToString(buffer, Base64.NO_WRAP);
                            eventEmitter.emit("data", b64);
                        }
                    }

                    // Reached only after the loop exits, so the recorder is stopped on the
                    // recording thread once stop has cleared the flag.
                    recorder.stop();
                } catch (Exception e) {
                    // Any failure while reading or emitting ends the thread and is logged and sent
                    // to Sentry.
                    Log.e(TAG, "Exception raised in recording thread: " + e.getMessage());
                    promise.reject("RECORDING_EXCEPTION", e.getMessage());
                    Sentry.captureException(e);
                }
            }
        });

        recordingThread.start();
        // Resolves as soon as the thread is launched, before any data has been read.
        promise.resolve(null);
    }

    @ReactMethod
    public void stop(Promise promise) {
        // Clears the flag and resolves at once; the thread notices on its next loop check, after
        // its current read returns.
        isRecording = false;
        promise.resolve(null);
    }

    @ReactMethod
    public void addListener(String eventName) {
        // Keep: Required for RN built in Event Emitter Calls.
    }

    @ReactMethod
    public void removeListeners(int count) {
        // Keep: Required for RN built in Event Emitter Calls.
    }
}
