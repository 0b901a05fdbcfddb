/*
 * Robolectric tests of the Google sign-in module. They check that it needs a current activity,
 * maps each credential failure to its own code, resolves the test account's profile and ID token,
 * and rejects a second sign-in while one is pending. Credential providers are listed in the
 * package through TestHost, with the system credential service removed, so androidx.credentials
 * turns to them.
 */
package com.syvotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import android.app.Activity;
import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialUnknownException;
import androidx.credentials.exceptions.NoCredentialException;

import com.facebook.react.bridge.ReadableMap;
import com.syvotix.signin.TestAccountCredentialProvider;

import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
  /** A provider of the tests alone that fails each request with {@link #failure}. */
  public static class FailingProvider implements CredentialProvider {
    /**
     * Static and set before each call, because the test never holds the provider instance.
     */
    static GetCredentialException failure;

    /**
     * The Context constructor lets the provider be created from the class name that
     * registerProvider lists.
     */
    public FailingProvider(Context context) {
    }

    public boolean isAvailableOnDevice() { return true; }

    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal signal,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
      // Every get request fails with the current failure, delivered on the executor the library
      // passed in.
      executor.execute(() -> callback.onError(failure));
    }

    /**
     * Create and clear requests are never answered, since these tests only sign in.
     */
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal signal,
            Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
    }

    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal signal,
            Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
    }
  }

  /**
   * Idles the main looper once so the provider's reply reaches the promise; returns only the
   * rejection code, which is null when the call resolved.
   */
  private static String signIn(GoogleCredentialManagerModule module) {
    TestHost.Result result = new TestHost.Result();
    module.signIn("server.apps.googleusercontent.com", result);
    ShadowLooper.idleMainLooper();
    return result.code;
  }

  @Test
  public void signInNeedsACurrentActivity() throws Exception {
    // The host was never resumed, so there is no current activity and sign-in rejects at once.
    GoogleCredentialManagerModule module = new TestHost().module("GoogleCredentialManager");
    TestHost.Result result = new TestHost.Result();
    module.signIn("client-id.apps.googleusercontent.com", result);
    assertEquals("ACTIVITY_UNAVAILABLE", result.code);
    // Also checks that the promise did not resolve with a value.
    assertFalse(result.value != null);
  }

  @Test
  public void signInMapsEachCredentialFailureToItsCode() throws Exception {
    TestHost.withoutSystemCredentialService();
    TestHost host = new TestHost();
    host.context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
    GoogleCredentialManagerModule module = host.module("GoogleCredentialManager");
    // With the system service removed and no provider listed yet, sign-in rejects with a provider
    // configuration code.
    assertEquals("PROVIDER_CONFIGURATION", signIn(module));

    // Once FailingProvider is listed, each exception type maps to its own code: cancellation to
    // SIGN_IN_CANCELLED, no credential to NO_CREDENTIAL, and any other failure to SIGN_IN_ERROR.
    TestHost.registerProvider(FailingProvider.class);
    FailingProvider.failure = new GetCredentialCancellationException("closed");
    assertEquals("SIGN_IN_CANCELLED", signIn(module));
    FailingProvider.failure = new NoCredentialException("no account");
    assertEquals("NO_CREDENTIAL", signIn(module));
    FailingProvider.failure = new GetCredentialUnknownException("broken");
    assertEquals("SIGN_IN_ERROR", signIn(module));
  }

  @Test
  public void signInResolvesTheTestAccountAndRejectsASecondPendingCall() throws Exception {
    TestHost.registerProvider(TestAccountCredentialProvider.class);
    TestHost.withoutSystemCredentialService();

    TestHost host = new TestHost();
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    host.context.onHostResume(activity);
    GoogleCredentialManagerModule module = host.module("GoogleCredentialManager");

    TestHost.Result first = new TestHost.Result();
    TestHost.Result second = new TestHost.Result();
    module.signIn("server.apps.googleusercontent.com", first);
    // The second call comes before the looper runs, while the first is still pending, so it
    // rejects at once with SIGN_IN_IN_PROGRESS.
    module.signIn("server.apps.googleusercontent.com", second);
    assertEquals("SIGN_IN_IN_PROGRESS", second.code);
    // Running the looper lets the first call finish against the test account.
    ShadowLooper.idleMainLooper();

    ReadableMap payload = (ReadableMap) first.value;
    ReadableMap user = payload.getMap("user");
    assertEquals(TestAccountCredentialProvider.ID, user.getString("id"));
    assertEquals("Test User", user.getString("name"));
    assertEquals("Test", user.getString("givenName"));
    assertEquals("User", user.getString("familyName"));
    assertEquals("https://example.com/test-user.png", user.getString("photo"));
    // The ID token must have three dot-separated parts, as a JWT does; the limit of -1 keeps empty
    // trailing parts, so an empty third part still counts.
    assertEquals(3, payload.getString("idToken").split("\\.", -1).length);
  }
}
