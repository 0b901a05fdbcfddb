/*
 * Host replacement, on the test class path only: React Native's Arguments builds its maps and
 * arrays in native code, which the JVM here lacks. These are the Java-only maps and arrays that
 * React Native ships for the same role.
 */
package com.facebook.react.bridge;

public class Arguments {
  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  public static WritableArray createArray() {
    return new JavaOnlyArray();
  }
}
