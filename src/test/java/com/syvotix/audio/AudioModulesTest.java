/*
 * Robolectric tests drive the audio bridge modules through TestHost against the shadowed system
 * AudioManager, package manager and audio-effect registry. Each test builds a TestHost, gets a
 * module by name, changes shadow state, then idles the main looper so posted work and broadcasts
 * run before it asserts on recorded events or AudioManager state. Some tests build a second host
 * to check that a choice or setting written through the first is read back by the next.
 */
package com.syvotix.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.syvotix.TestHost;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AudioModulesTest {
  /**
   * Assertions read mode, communication device and speakerphone from this application
   * AudioManager, so the modules' changes are expected to land on this same service.
   */
  private final AudioManager audioManager = (AudioManager)
          RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
  private final ShadowAudioManager shadowAudio = shadowOf(audioManager);

  /**
   * Only the newest recorded event is checked, and it must be audioDeviceChanged, so call this
   * right after idling the looper.
   */
  private static String lastSelected(TestHost host) {
    Object[] event = host.events.get(host.events.size() - 1);
    assertEquals("audioDeviceChanged", event[0]);
    return ((ReadableMap) event[1]).getString("selectedAudioDevice");
  }

  /**
   * The module method settles the Result like a promise; idling first lets any work it posted to
   * the UI thread finish, otherwise the settled check would fail on a still-pending answer.
   */
  private static Object call(TestHost host, java.util.function.Consumer<TestHost.Result> method) {
    TestHost.Result result = new TestHost.Result();
    method.accept(result);
    ShadowLooper.idleMainLooper();
    assertTrue(result.settled);
    return result.value;
  }

  @Test
  public void newManagerRoutesToThePreferredDeviceAndReportsChanges() throws Exception {
    // With only earpiece and speaker offered, start is expected to pick the speaker.
    shadowAudio.setAvailableCommunicationDevices(Arrays.asList(
            TestHost.outputDevice(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), TestHost.outputDevice(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)));
    TestHost host = new TestHost();
    AudioManagerModule module = host.module("AudioManagerModule");
    // Before start no device is selected, reported as "NONE".
    assertEquals("NONE", call(host, module::getSelectedAudioDevice));

    module.start();
    ShadowLooper.idleMainLooper();
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
    assertEquals("SPEAKER_PHONE", lastSelected(host));

    AudioDeviceInfo headset = TestHost.outputDevice(AudioDeviceInfo.TYPE_WIRED_HEADSET);
    // A wired headset takes precedence over the speaker, both in the event and in the
    // communication device set on AudioManager.
    shadowAudio.addAvailableCommunicationDevice(headset, true);
    ShadowLooper.idleMainLooper();
    assertEquals("WIRED_HEADSET", lastSelected(host));
    assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, audioManager.getCommunicationDevice().getType());
    assertEquals("WIRED_HEADSET", call(host, module::getSelectedAudioDevice));
    // Three devices: earpiece, speaker and the headset.
    assertEquals(3, ((ReadableArray) call(host, module::getAudioDevices)).size());

    // Once the headset goes, selection falls back to the speaker.
    shadowAudio.removeAvailableCommunicationDevice(headset, true);
    ShadowLooper.idleMainLooper();
    assertEquals("SPEAKER_PHONE", lastSelected(host));

    module.stop();
    ShadowLooper.idleMainLooper();
    assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
  }

  @Test
  public void legacyManagerIsUsedOnTheNextStartAfterChoosingIt() throws Exception {
    // Telephony is declared before the legacy start, whose first device is expected to be the
    // earpiece.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    AudioSettingsModule settings = new TestHost().module("AudioSettingsModule");
    // The legacy choice made here through one host is applied by the next host's manager.
    settings.setUseLegacyAudioManager(true);
    ShadowLooper.idleMainLooper();
    // Speakerphone is on before start; start turns it off and stop puts it back, as the later
    // asserts check.
    audioManager.setSpeakerphoneOn(true);

    TestHost host = new TestHost();
    AudioManagerModule module = host.module("AudioManagerModule");
    // Idling runs the constructor's posted task before start is called.
    ShadowLooper.idleMainLooper();
    module.start();
    ShadowLooper.idleMainLooper();
    assertEquals("EARPIECE", lastSelected(host));
    assertEquals(false, audioManager.isSpeakerphoneOn());

    // The legacy path follows ACTION_HEADSET_PLUG broadcasts: state 1 means plugged in, 0
    // unplugged.
    Intent plug = new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1);
    RuntimeEnvironment.getApplication().sendBroadcast(plug);
    ShadowLooper.idleMainLooper();
    assertEquals("WIRED_HEADSET", lastSelected(host));

    RuntimeEnvironment.getApplication().sendBroadcast(plug.putExtra("state", 0));
    ShadowLooper.idleMainLooper();
    assertEquals("EARPIECE", lastSelected(host));

    module.stop();
    ShadowLooper.idleMainLooper();
    assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
    assertEquals(true, audioManager.isSpeakerphoneOn());
  }

  @Test
  public void volumeNumbersComeFromTheVolumeControlStream() throws Exception {
    // With a maximum of 9, the module must report 9 even before its manager exists.
    shadowAudio.setStreamMaxVolume(9);
    TestHost host = new TestHost();
    AudioManagerModule module = host.module("AudioManagerModule");
    // Asked before the UI thread has run the constructor's task that creates the manager.
    assertEquals(9, call(host, module::getStreamMaxVolume));
    int stream = (Integer) call(host, module::getVolumeControlStream);
    // The volume is set directly on the stream the module reported, so reading back 4 shows
    // getStreamVolume uses that stream.
    audioManager.setStreamVolume(stream, 4, 0);
    assertEquals(4, call(host, module::getStreamVolume));
  }

  @Test
  public void audioEffectsListOnlyEchoCancelerAndNoiseSuppressor() throws Exception {
    UUID uuid = UUID.randomUUID();
    ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(
            AudioEffect.EFFECT_TYPE_AEC.toString(), uuid.toString(), "Insert", "AEC", "vendor"));
    // AGC is registered but must be left out, leaving a list of one.
    ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(
            AudioEffect.EFFECT_TYPE_AGC.toString(), UUID.randomUUID().toString(), "Insert", "AGC", "vendor"));
    TestHost host = new TestHost();
    AudioSettingsModule module = host.module("AudioSettingsModule");
    ReadableArray effects = (ReadableArray) call(host, module::getAudioEffects);
    assertEquals(1, effects.size());
    // Type is reported in lower case and the uuid is the descriptor's own.
    assertEquals("aec", effects.getMap(0).getString("type"));
    assertEquals(uuid.toString(), effects.getMap(0).getString("uuid"));
  }

  @Test
  public void settingsWrittenAreReadBackByTheNextStart() throws Exception {
    AudioSettingsModule module = new TestHost().module("AudioSettingsModule");
    module.setHardwareAEC(false);
    module.setAudioAttributesContentType(2);
    JavaOnlyMap partial = new JavaOnlyMap();
    partial.putInt("audioAttributesUsage", 2);
    partial.putBoolean("useNewAudioManager", false);
    // Keys missing from the partial map keep their earlier values, so hardwareAEC false and
    // content type 2 from the setters survive.
    module.writeSettings(partial);
    // Idling lets the writes finish before the next host reads them.
    ShadowLooper.idleMainLooper();

    TestHost next = new TestHost();
    AudioSettingsModule reread = next.module("AudioSettingsModule");
    ReadableMap settings = (ReadableMap) call(next, reread::getSettings);
    assertEquals(false, settings.getBoolean("hardwareAEC"));
    // Never written, so this is the default value.
    assertEquals(true, settings.getBoolean("hardwareNoiseSuppressor"));
    assertEquals(2, settings.getInt("audioAttributesUsage"));
    assertEquals(2, settings.getInt("audioAttributesContentType"));
    assertEquals(false, settings.getBoolean("useNewAudioManager"));
  }
}
