/*
 * Drives the native modules from a command script under Robolectric. It registers a test
 * credential provider, sets an earpiece and a speaker as communication devices, installs a UI
 * manager that creates text views on demand, resumes an activity, and then runs each command line
 * against a module looked up by name. After each line it runs the main looper, prints up to three
 * events plus a count of the rest, and prints every text view the line touched with its locales
 * and line break styles. Promise results are printed as they settle, through Printed.
 */
package com.syvotix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.views.text.ReactTextView;
import com.syvotix.signin.TestAccountCredentialProvider;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's example: plays the JavaScript side. Reads lines `<Module> <method> [JSON args]`,
 * `grant <permission>` and `wait <ms>` from the file named by -Dexample (or stdin), calls the
 * modules that MainApplication's package created, and prints each promise result and event.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
  /**
   * Filled by the fake UI manager for each tag a module resolves, and cleared after each line so
   * that only views touched by that line are printed.
   */
  private final Map<Integer, ReactTextView> textViews = new HashMap<>();

  @Test
  public void run() throws Exception {
    // Together with the next line, this removes the system credential service so that
    // androidx.credentials falls back to the test account provider listed in the package.
    TestHost.registerProvider(TestAccountCredentialProvider.class);
    TestHost.withoutSystemCredentialService();

    // the phone's own outputs: earpiece and speaker
    List<AudioDeviceInfo> outputs = new ArrayList<>();
    // Both devices are built as sinks by TestHost.outputDevice, so the shadow AudioManager can
    // list them as communication devices.
    for (int type : new int[] {AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER}) {
      outputs.add(TestHost.outputDevice(type));
    }
    shadowOf((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
            .setAvailableCommunicationDevices(outputs);

    TestHost host = new TestHost();
    // The proxy answers only resolveView and returns null for every other UIManager call. Setting
    // uiManager also makes TestHost's context report bridgeless.
    host.uiManager = (UIManager) Proxy.newProxyInstance(UIManager.class.getClassLoader(),
            new Class<?>[] {UIManager.class}, (proxy, method, args) -> method.getName().equals("resolveView")
                    ? textViews.computeIfAbsent((Integer) args[0], tag -> new ReactTextView(RuntimeEnvironment.getApplication()))
                    : null);
    // Resuming the host with an activity gives modules that need a current activity, such as
    // sign-in, one to use.
    host.context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
    Map<String, NativeModule> modules = new HashMap<>();
    for (NativeModule module : host.modules()) modules.put(module.getName(), module);
    // Runs whatever the modules posted to the main looper while they were being created, before
    // the first command runs.
    ShadowLooper.idleMainLooper();

    String input = System.getProperty("example");
    // With the example property unset or empty, commands are read from standard input.
    BufferedReader reader = new BufferedReader(input == null || input.isEmpty()
            ? new InputStreamReader(System.in) : new FileReader(input));
    for (String line; (line = reader.readLine()) != null; ) {
      // Splitting into at most three parts lets the JSON array contain spaces:
      // 'TextConfigurationModule setTextConfiguration [2, "ja-JP", 0, 0]' gives the module, the
      // method and the whole array.
      String[] words = line.trim().split(" ", 3);
      // Blank lines and lines that start with # are skipped without being echoed.
      if (words[0].isEmpty() || words[0].startsWith("#")) continue;
      System.out.println("> " + line);
      if (words[0].equals("grant")) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(words[1]);
      } else if (words[0].equals("wait")) {
        // Keeps running the main looper for the given number of milliseconds, sleeping 10 ms
        // between passes, so that posted and background work can finish.
        for (long end = System.currentTimeMillis() + Long.parseLong(words[1]); System.currentTimeMillis() < end; ) {
          ShadowLooper.idleMainLooper();
          Thread.sleep(10);
        }
      } else {
        // With no JSON given, the method is called with an empty argument array.
        call(modules.get(words[0]), words[1], new JSONArray(words.length > 2 ? words[2] : "[]"));
      }
      ShadowLooper.idleMainLooper();
      synchronized (host.events) {
        // Read under the list's lock because modules may add events from other threads; up to
        // three are printed and the rest are only counted.
        for (Object[] event : host.events.subList(0, Math.min(3, host.events.size()))) {
          System.out.println("  event " + event[0] + " " + shorten(event[1]));
        }
        if (host.events.size() > 3) System.out.println("  ... and " + (host.events.size() - 3) + " more events");
        host.events.clear();
      }
      for (Map.Entry<Integer, ReactTextView> view : textViews.entrySet()) {
        System.out.println("  view " + view.getKey() + " locales=" + view.getValue().getTextLocales()
                + " lineBreakWordStyle=" + view.getValue().getLineBreakWordStyle()
                + " lineBreakStyle=" + view.getValue().getLineBreakStyle());
      }
      textViews.clear();
    }
  }

  /**
   * Calls the first declared method found with the given name and does not check overloads. Each
   * Promise parameter gets a Printed and uses up no JSON element; every other parameter takes the
   * next element in order. For example, a method taking (String, Promise) called with ["x"]
   * receives "x" and a Printed.
   */
  private static void call(NativeModule module, String name, JSONArray json) throws Exception {
    for (Method method : module.getClass().getDeclaredMethods()) {
      if (!method.getName().equals(name)) continue;
      Class<?>[] types = method.getParameterTypes();
      Object[] args = new Object[types.length];
      for (int i = 0, j = 0; i < types.length; i++) {
        args[i] = types[i] == Promise.class ? new Printed() : convert(types[i], json.get(j++));
      }
      method.setAccessible(true);
      method.invoke(module, args);
      return;
    }
    // Reached only when no declared method of the module's class has that name.
    throw new IllegalArgumentException("no method " + name);
  }

  /** The bridge's conversions of JavaScript values to a @ReactMethod's parameter types. */
  private static Object convert(Class<?> type, Object value) throws Exception {
    // Numbers are narrowed with intValue, so 2.7 passed to an int parameter arrives as 2.
    if (type == int.class || type == Integer.class) return ((Number) value).intValue();
    if (type == double.class || type == Double.class) return ((Number) value).doubleValue();
    if (type == boolean.class || type == Boolean.class) return value;
    if (type == String.class) return value.toString();
    // Map values keep only three kinds: numbers become doubles, booleans stay booleans, and
    // everything else becomes its string, nested objects and arrays included.
    if (type == ReadableMap.class) {
      JavaOnlyMap map = new JavaOnlyMap();
      JSONObject object = (JSONObject) value;
      for (String key : (Iterable<String>) object::keys) {
        Object item = object.get(key);
        if (item instanceof Number) map.putDouble(key, ((Number) item).doubleValue());
        else if (item instanceof Boolean) map.putBoolean(key, (Boolean) item);
        else map.putString(key, item.toString());
      }
      return map;
    }
    if (type == ReadableArray.class) {
      JavaOnlyArray array = new JavaOnlyArray();
      // Array elements are always pushed as strings, so [1, true] arrives as "1" and "true".
      for (int i = 0; i < ((JSONArray) value).length(); i++) array.pushString(((JSONArray) value).get(i).toString());
      return array;
    }
    throw new IllegalArgumentException("cannot pass " + value + " as " + type);
  }

  private static String shorten(Object value) {
    String text = String.valueOf(value);
    // A 300-character value prints its first 120 characters followed by '... (300 chars)'.
    return text.length() > 120 ? text.substring(0, 120) + "... (" + text.length() + " chars)" : text;
  }

  /**
   * Records the outcome through TestHost.Result first, then prints it.
   */
  private static class Printed extends TestHost.Result {
    @Override
    public void resolve(Object value) {
      super.resolve(value);
      System.out.println("  resolved " + shorten(value));
    }

    @Override
    public void reject(String code, String message) {
      super.reject(code, message);
      System.out.println("  rejected " + code + ": " + message);
    }
  }
}
