/*
 * Gives React Native its host: the Application hands out one ReactNativeHost, held for the
 * Application's lifetime, with developer support turned off.
 */
package com.syvotix;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Collections;
import java.util.List;

/**
 * The Application the app starts with; its ReactNativeHost lists the app's native package.
 */
public class MainApplication extends Application implements ReactApplication {
  private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      // SyvotixPackage is the only package, so every native module comes from it; TestHost.modules
      // reaches this list through reflection.
      return Collections.singletonList(new SyvotixPackage());
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return reactNativeHost;
  }
}
