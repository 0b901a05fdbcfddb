/*
 * Checks that the package list of the running Application, read through TestHost.modules, creates
 * exactly six modules, named in the order SyvotixPackage lists them.
 */
package com.syvotix;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.NativeModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyvotixPackageTest {
  @Test
  public void mainApplicationPackageCreatesTheSixModules() throws Exception {
    List<String> names = new ArrayList<>();
    for (NativeModule module : new TestHost().modules()) names.add(module.getName());
    assertEquals(Arrays.asList("DeviceAttestationModule", "GoogleCredentialManager", "LiveAudioStreamModule",
            "TextConfigurationModule", "AudioManagerModule", "AudioSettingsModule"), names);
  }
}
