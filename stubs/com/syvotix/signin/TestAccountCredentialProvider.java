/*
 * Stand-in for Google sign-in, which this machine lacks: a credential provider that androidx.credentials
 * finds only through the tests' setup (never the app's manifest). It answers a Sign in with Google
 * request with a GoogleIdTokenCredential for a test account, whose unsigned ID token carries the
 * request's server client ID and nonce.
 */
package com.syvotix.signin;

import android.content.Context;
import android.net.Uri;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class TestAccountCredentialProvider implements CredentialProvider {
  public static final String ID = "104200000000000000001";

  /**
   * The context argument is ignored.
   */
  public TestAccountCredentialProvider(Context context) {
  }

  @Override
  public boolean isAvailableOnDevice() {
    return true;
  }

  @Override
  public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
          Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
    // The cancellation signal is ignored; only a GetSignInWithGoogleOption gets a credential.
    for (CredentialOption option : request.getCredentialOptions()) {
      if (option instanceof GetSignInWithGoogleOption) {
        GetSignInWithGoogleOption signIn = (GetSignInWithGoogleOption) option;
        GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                .setId("test.user@example.com")
                .setIdToken(idToken(signIn.getServerClientId(), signIn.getNonce()))
                .setDisplayName("Test User")
                .setGivenName("Test")
                .setFamilyName("User")
                .setProfilePictureUri(Uri.parse("https://example.com/test-user.png"))
                .build();
        executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
        return;
      }
    }
    executor.execute(() -> callback.onError(new NoCredentialException("No test account for this request")));
  }

  /** An unsigned JWT for the test account, addressed to the requesting server. */
  private static String idToken(String audience, String nonce) {
    try {
      JSONObject claims = new JSONObject().put("iss", "https://accounts.google.com").put("sub", ID)
              .put("aud", audience).put("email", "test.user@example.com");
      if (nonce != null) claims.put("nonce", nonce);
      // Real Google ID tokens are signed; this one uses alg none with an empty signature part.
      return part("{\"alg\":\"none\"}") + "." + part(claims.toString()) + ".";
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String part(String json) {
    return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
            Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
  }

  @Override
  public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal,
          Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
    executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("Sign-in only")));
  }

  @Override
  public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
          Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
    // Reports success without clearing any stored state.
    executor.execute(() -> callback.onResult(null));
  }
}
