package com.syvotix;

import static org.junit.Assert.assertEquals;
import android.app.Activity;

import com.facebook.react.bridge.ReadableMap;
import com.syvotix.signin.TestAccountCredentialProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
  @Test
  public void signInWithNoProviderRejectsAsAConfigurationError() throws Exception {
    TestHost.withoutSystemCredentialService();
    TestHost host = new TestHost();
    host.context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
    GoogleCredentialManagerModule module = host.module("GoogleCredentialManager");
    TestHost.Result result = new TestHost.Result();
    module.signIn("server.apps.googleusercontent.com", result);
    ShadowLooper.idleMainLooper();
    assertEquals("PROVIDER_CONFIGURATION", result.code);
  }

  @Test
  public void signInResolvesTheTestAccountAndRejectsASecondPendingCall() throws Exception {
    TestHost.registerTestAccountProvider();
    TestHost.withoutSystemCredentialService();

    TestHost host = new TestHost();
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    host.context.onHostResume(activity);
    GoogleCredentialManagerModule module = host.module("GoogleCredentialManager");

    TestHost.Result first = new TestHost.Result();
    TestHost.Result second = new TestHost.Result();
    module.signIn("server.apps.googleusercontent.com", first);
    module.signIn("server.apps.googleusercontent.com", second);
    assertEquals("SIGN_IN_IN_PROGRESS", second.code);
    ShadowLooper.idleMainLooper();

    ReadableMap payload = (ReadableMap) first.value;
    ReadableMap user = payload.getMap("user");
    assertEquals(TestAccountCredentialProvider.ID, user.getString("id"));
    assertEquals("Test User", user.getString("name"));
    assertEquals("Test", user.getString("givenName"));
    assertEquals("User", user.getString("familyName"));
    assertEquals("https://example.com/test-user.png", user.getString("photo"));
    assertEquals(3, payload.getString("idToken").split("\\.", -1).length);
  }
}
