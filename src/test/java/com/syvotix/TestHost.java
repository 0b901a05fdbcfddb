package com.syvotix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ServiceInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioPort;
import android.os.Bundle;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

/** Plays the React Native host: creates the modules as MainApplication's package does. */
public class TestHost {
  /**
   * Synchronized because modules may emit events from their own threads; code that iterates over
   * it must hold its lock, as Example does.
   */
  public final List<Object[]> events = java.util.Collections.synchronizedList(new ArrayList<>());
  /** The UI manager that resolves view tags, when a test has views. */
  public com.facebook.react.bridge.UIManager uiManager;
  /**
   * Every module this host builds gets this context, so its events and view lookups go through the
   * fields above.
   */
  public final ReactApplicationContext context =
          new ReactApplicationContext(RuntimeEnvironment.getApplication()) {
    @Override
    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
      // Each call on any JavaScript module proxy appends its argument array; emitting ("data",
      // payload) adds {"data", payload}.
      return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
              (proxy, method, args) -> events.add(args));
    }

    @Override
    public boolean isBridgeless() {
      // Reports bridgeless only when a test has supplied a UI manager, which is also what
      // getFabricUIManager returns.
      return uiManager != null;
    }

    @Override
    public com.facebook.react.bridge.UIManager getFabricUIManager() {
      return uiManager;
    }
  };

  public TestHost() {
    // Robolectric binds any service; Play Store, whose integrity service this is, is absent here.
    shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(
            "com.google.android.play.core.expressintegrityservice.BIND_EXPRESS_INTEGRITY_SERVICE");
  }

  public List<NativeModule> modules() throws Exception {
    // The running Application must implement ReactApplication, or this cast throws.
    ReactNativeHost host = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost();
    // getPackages is protected, so it is called through reflection.
    Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
    getPackages.setAccessible(true);
    List<NativeModule> modules = new ArrayList<>();
    for (Object reactPackage : (List<?>) getPackages.invoke(host)) {
      // Every call builds a fresh set of modules, so two calls give separate instances, each with
      // its own SyvotixAudioSettings.
      modules.addAll(((ReactPackage) reactPackage).createNativeModules(context));
    }
    return modules;
  }

  @SuppressWarnings("unchecked")
  public <T extends NativeModule> T module(String name) throws Exception {
    // Builds the whole set and returns the first module with that name; the others are dropped.
    for (NativeModule module : modules()) {
      if (module.getName().equals(name)) return (T) module;
    }
    throw new AssertionError("no module " + name);
  }

  /** Leaves androidx.credentials no system service, so it looks for a provider in the package. */
  public static void withoutSystemCredentialService() {
    // Removes the service only from the application's base context.
    ShadowContextImpl base = Shadow.extract(RuntimeEnvironment.getApplication().getBaseContext());
    base.removeSystemService(Context.CREDENTIAL_SERVICE);
  }

  /** Lists a credential provider, such as the sign-in stand-in, as the package's. */
  public static void registerProvider(Class<?> provider) {
    ServiceInfo service = new ServiceInfo();
    service.packageName = RuntimeEnvironment.getApplication().getPackageName();
    service.name = provider.getName();
    service.metaData = new Bundle();
    // The provider's metadata entry holds its own class name.
    service.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", service.name);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateService(service);
  }

  /** An output device of the given type, as the platform reports speakers and headsets. */
  public static AudioDeviceInfo outputDevice(int type) {
    AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    // Marks the device's port as a sink, that is an output, by writing mPort.mRole directly.
    ReflectionHelpers.setField(ReflectionHelpers.getField(device, "mPort"), "mRole", AudioPort.ROLE_SINK);
    return device;
  }

  /** A Promise that keeps what it was settled with: the value, or the rejection code. */
  public static class Result implements Promise {
    /**
     * value stays null after a rejection and code stays null after a resolve; either outcome sets
     * settled.
     */
    public Object value;
    public String code;
    public boolean settled;

    public void resolve(Object value) { this.value = value; settled = true; }
    public void reject(String code, String message) { this.code = code; settled = true; }
    /**
     * Every reject overload ends in reject(code, message); the forms taking only a throwable
     * record an empty code.
     */
    public void reject(String code, Throwable throwable) { reject(code, ""); }
    public void reject(String code, String message, Throwable throwable) { reject(code, message); }
    public void reject(Throwable throwable) { reject("", ""); }
    public void reject(Throwable throwable, com.facebook.react.bridge.WritableMap userInfo) { reject("", ""); }
    public void reject(String code, com.facebook.react.bridge.WritableMap userInfo) { reject(code, ""); }
    public void reject(String code, Throwable throwable, com.facebook.react.bridge.WritableMap userInfo) { reject(code, ""); }
    public void reject(String code, String message, com.facebook.react.bridge.WritableMap userInfo) { reject(code, message); }
    public void reject(String code, String message, Throwable throwable, com.facebook.react.bridge.WritableMap userInfo) { reject(code, message); }
    public void reject(String message) { reject("", message); }
  }
}
