/*
 * Robolectric tests of the native modules, each one built through TestHost the same way the app's
 * package builds it. They cover the microphone stream's permission check, its mapping of options
 * and its Base64 PCM events. They also check that text configuration reaches only text views, and
 * test Play Integrity token requests: a bad number, an absent Play service, one prepare per
 * provider and a single retry on an invalid provider. Private fields are read and replaced through
 * ReflectionHelpers, so the tests depend on the field names recorder, bufferSize, integrityManager
 * and tokenProvider.
 */
package com.syvotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.text.LineBreakConfig;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.LocaleList;
import android.util.Base64;
import android.view.View;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.views.text.ReactTextView;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.integrity.StandardIntegrityException;
import com.google.android.play.core.integrity.StandardIntegrityManager;
import com.google.android.play.core.integrity.model.StandardIntegrityErrorCode;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ModulesTest {
  @Test
  public void liveAudioStreamNeedsTheMicrophonePermission() throws Exception {
    // No RECORD_AUDIO permission has been granted in this test, so init is expected to reject.
    LiveAudioStreamModule module = new TestHost().module("LiveAudioStreamModule");
    TestHost.Result result = new TestHost.Result();
    module.init(new JavaOnlyMap(), result);
    assertEquals("PERMISSION_DENIED", result.code);
  }

  @Test
  public void liveAudioStreamMapsOptionsAndEmitsBase64Pcm() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    TestHost host = new TestHost();
    LiveAudioStreamModule module = host.module("LiveAudioStreamModule");
    TestHost.Result result = new TestHost.Result();
    // Asks for 16 kHz, two channels, 8-bit samples and a 65536-byte buffer; the assertions below
    // check that the AudioRecord and the module received each value.
    module.init(JavaOnlyMap.of("sampleRate", 16000, "channels", 2, "bitsPerSample", 8,
            "bufferSize", 1 << 16), result);
    assertTrue(result.settled);
    AudioRecord recorder = ReflectionHelpers.getField(module, "recorder");
    assertEquals(16000, recorder.getSampleRate());
    assertEquals(2, recorder.getChannelCount());
    assertEquals(AudioFormat.ENCODING_PCM_8BIT, recorder.getAudioFormat());
    assertEquals(1 << 16, (int) ReflectionHelpers.getField(module, "bufferSize"));

    module.start(new TestHost.Result());
    // Polls up to 200 times at 10 ms, about two seconds, for the first event before stopping.
    for (int i = 0; i < 200 && host.events.isEmpty(); i++) Thread.sleep(10);
    TestHost.Result stopped = new TestHost.Result();
    module.stop(stopped);
    assertTrue(stopped.settled);
    Object[] event = host.events.get(0);
    assertEquals("data", event[0]);
    // Each data event carries one buffer: decoding its Base64 gives back exactly bufferSize bytes,
    // which is 65536 here.
    assertEquals(1 << 16, Base64.decode((String) event[1], Base64.NO_WRAP).length);
  }

  @Test
  public void textConfigurationSetsLocalesAndLineBreaksOfTextViewsOnly() throws Exception {
    TestHost host = new TestHost();
    ReactTextView text = new ReactTextView(RuntimeEnvironment.getApplication());
    View plain = new View(RuntimeEnvironment.getApplication());
    // Tag 2 resolves to a text view, tag 4 to a plain view, and any other tag throws, so tag 6
    // stands for a view that cannot be found.
    host.uiManager = (UIManager) Proxy.newProxyInstance(UIManager.class.getClassLoader(),
            new Class<?>[] {UIManager.class}, (proxy, method, args) -> {
        if (!method.getName().equals("resolveView")) return null;
        int tag = (Integer) args[0];
        if (tag == 2) return text;
        if (tag == 4) return plain;
        throw new IllegalArgumentException("no view " + tag);
      });
    TextConfigurationModule module = host.module("TextConfigurationModule");

    module.setTextConfiguration(2, "ja-JP,en-US", LineBreakConfig.LINE_BREAK_WORD_STYLE_PHRASE,
            LineBreakConfig.LINE_BREAK_STYLE_STRICT);
    // Tags 4 and 6 exercise a non-text view and an unresolvable tag; the test passes only if
    // neither throws from the call or from the looper run.
    module.setTextConfiguration(4, "de-DE", 0, 0);
    module.setTextConfiguration(6, "de-DE", 0, 0);
    // Runs any work the calls posted before the text view's settings are read.
    ShadowLooper.idleMainLooper();
    assertEquals(LocaleList.forLanguageTags("ja-JP,en-US"), text.getTextLocales());
    assertEquals(LineBreakConfig.LINE_BREAK_WORD_STYLE_PHRASE, text.getLineBreakWordStyle());
    assertEquals(LineBreakConfig.LINE_BREAK_STYLE_STRICT, text.getLineBreakStyle());
  }

  @Test
  public void attestationRejectsABadNumberAndAnAbsentPlayService() throws Exception {
    DeviceAttestationModule module = new TestHost().module("DeviceAttestationModule");
    TestHost.Result result = new TestHost.Result();
    // A value that does not parse as a number is rejected at once, without any looper run.
    module.getToken("not-a-number", result);
    assertEquals("device_attestation_failed", result.code);
    result = new TestHost.Result();
    module.getToken("123456789", result);
    // With no Play Store to bind, the real request fails asynchronously; the loop idles up to 200
    // times at 10 ms until the promise settles.
    for (int i = 0; i < 200 && !result.settled; i++) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(10);
    }
    assertEquals("device_attestation_failed", result.code);
  }

  /** A Play Integrity manager whose token requests fail with the given error codes in turn. */
  private static StandardIntegrityManager fakeIntegrity(int[] prepares, Integer... failures) {
    // Each token request takes the next error code. Once the queue is empty, requests succeed with
    // a token naming how many prepares had run when token() was called.
    Deque<Integer> queue = new ArrayDeque<>(Arrays.asList(failures));
    StandardIntegrityManager.StandardIntegrityTokenProvider provider = request -> {
      if (queue.isEmpty()) {
        return Tasks.forResult(new StandardIntegrityManager.StandardIntegrityToken() {
          public Task<Integer> showDialog(android.app.Activity activity, int code) { return null; }
          public String token() { return "token-" + prepares[0]; }
        });
      }
      try {
        Constructor<StandardIntegrityException> create =
                StandardIntegrityException.class.getDeclaredConstructor(int.class, Throwable.class);
        create.setAccessible(true);
        return Tasks.forException(create.newInstance(queue.poll(), null));
      } catch (ReflectiveOperationException e) {
        throw new AssertionError(e);
      }
    };
    // Each prepare increments prepares[0] and hands back the same provider, so all prepares draw
    // on one failure queue.
    return request -> {
      prepares[0]++;
      return Tasks.forResult(provider);
    };
  }

  /**
   * Idles the looper once so the token tasks' listeners run before the result is read.
   */
  private static TestHost.Result getToken(DeviceAttestationModule module) {
    TestHost.Result result = new TestHost.Result();
    module.getToken("123456789", result);
    ShadowLooper.idleMainLooper();
    return result;
  }

  @Test
  public void attestationPreparesOnceAndRetriesOnceOnAnInvalidProvider() throws Exception {
    DeviceAttestationModule module = new TestHost().module("DeviceAttestationModule");
    int[] prepares = {0};
    // With one invalid failure, the first getToken prepares (count 1), fails as invalid, prepares
    // again (count 2) and resolves token-2. The second call reuses the provider, so the count
    // stays at 2.
    int invalid = StandardIntegrityErrorCode.INTEGRITY_TOKEN_PROVIDER_INVALID;
    ReflectionHelpers.setField(module, "integrityManager", fakeIntegrity(prepares, invalid));
    assertEquals("token-2", getToken(module).value);
    assertEquals("token-2", getToken(module).value);
    assertEquals(2, prepares[0]);

    // Two invalid failures with the cached provider cleared: the count rises from 2 to 4, the
    // single retry fails as well, and the call rejects.
    ReflectionHelpers.setField(module, "integrityManager", fakeIntegrity(prepares, invalid, invalid));
    ReflectionHelpers.setField(module, "tokenProvider", null);
    assertEquals("device_attestation_failed", getToken(module).code);
    assertEquals(4, prepares[0]);
  }
}
