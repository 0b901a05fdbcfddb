package com.syvotix.audio;

import android.os.Build;
import android.util.Log;

/**
 * Helpers shared by the audio managers.
 */
public final class AppRTCUtils {
  private AppRTCUtils() {
  }

  /** Logs the device and Android version the audio managers run on. */
  public static void logDeviceInfo(String tag) {
    Log.d(tag, "Android SDK: " + Build.VERSION.SDK_INT
            + ", Release: " + Build.VERSION.RELEASE
            + ", Brand: " + Build.BRAND
            + ", Device: " + Build.DEVICE
            + ", Id: " + Build.ID
            + ", Hardware: " + Build.HARDWARE
            + ", Manufacturer: " + Build.MANUFACTURER
            + ", Model: " + Build.MODEL
            + ", Product: " + Build.PRODUCT);
  }
}
