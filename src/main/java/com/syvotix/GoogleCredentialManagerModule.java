/*
 * Runs Google sign-in through the Android Credential Manager for JavaScript and returns the ID
 * token with basic profile fields. signIn checks that a foreground activity exists and that no
 * other request is outstanding. It then builds a request with a Sign in with Google option for the
 * given server client id. The result goes to resolveCredential and a failure goes to
 * rejectCredentialError, which turn the outcome into a payload map or a rejection code that
 * JavaScript can branch on. The signInInProgress flag is the only state shared across calls, and
 * each completion path shown here clears it.
 */
package com.syvotix;

import android.app.Activity;
import android.net.Uri;

import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialInterruptedException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;
import androidx.credentials.exceptions.NoCredentialException;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

public final class GoogleCredentialManagerModule extends ReactContextBaseJavaModule {
  private static final String MODULE_NAME = "GoogleCredentialManager";
  /**
   * These strings are the rejection codes JavaScript receives, one per failure category, so they
   * form part of the module's contract with the JavaScript side.
   */
  private static final String ERROR_NO_CREDENTIAL = "NO_CREDENTIAL";
  private static final String ERROR_IN_PROGRESS = "SIGN_IN_IN_PROGRESS";
  private static final String ERROR_ACTIVITY_UNAVAILABLE = "ACTIVITY_UNAVAILABLE";
  private static final String ERROR_INVALID_CREDENTIAL = "INVALID_CREDENTIAL";
  private static final String ERROR_SIGN_IN_CANCELLED = "SIGN_IN_CANCELLED";
  private static final String ERROR_SIGN_IN_INTERRUPTED = "SIGN_IN_INTERRUPTED";
  private static final String ERROR_PROVIDER_CONFIGURATION = "PROVIDER_CONFIGURATION";
  private static final String ERROR_UNKNOWN = "SIGN_IN_ERROR";

  private final CredentialManager credentialManager;
  /**
   * Set while a credential request is outstanding; volatile so that a clear done in a callback is
   * visible to later signIn calls on other threads.
   */
  private volatile boolean signInInProgress;

  GoogleCredentialManagerModule(ReactApplicationContext reactContext) {
    super(reactContext);
    credentialManager = CredentialManager.create(reactContext);
  }

  @Override
  public String getName() {
    return MODULE_NAME;
  }

  @ReactMethod
  public void signIn(String serverClientId, Promise promise) {
    // Credential Manager shows its picker over an activity, so without one the call is rejected
    // before any state changes.
    Activity activity = getCurrentActivity();
    if (activity == null) {
      promise.reject(ERROR_ACTIVITY_UNAVAILABLE, "Google sign-in requires an active screen");
      return;
    }
    // A second call made while one is outstanding is rejected at once rather than queued; the
    // first request's promise is unaffected.
    if (signInInProgress) {
      promise.reject(ERROR_IN_PROGRESS, "A Google sign-in request is already in progress");
      return;
    }
    // Set before anything that can throw, so the catch below and both callbacks are responsible
    // for clearing it.
    signInInProgress = true;
    try {
      GetSignInWithGoogleOption signInOption = new GetSignInWithGoogleOption.Builder(
        serverClientId
      ).build();
      GetCredentialRequest request = new GetCredentialRequest.Builder()
        .addCredentialOption(signInOption)
        .build();

      // The null cancellation signal means this request cannot be cancelled from here; the
      // callbacks run on the activity's main executor.
      credentialManager.getCredentialAsync(
        activity,
        request,
        null,
        ContextCompat.getMainExecutor(activity),
        new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
          @Override
          public void onResult(GetCredentialResponse result) {
            signInInProgress = false;
            resolveCredential(result.getCredential(), promise);
          }

          @Override
          public void onError(GetCredentialException exception) {
            signInInProgress = false;
            rejectCredentialError(exception, promise);
          }
        }
      );
    } catch (RuntimeException exception) {
      // Resetting the flag on a synchronous failure keeps later sign-in attempts from being
      // rejected as in progress.
      signInInProgress = false;
      promise.reject(ERROR_UNKNOWN, exception.getMessage(), exception);
    }
  }

  private void resolveCredential(Credential credential, Promise promise) {
    // Only a CustomCredential carrying the Google ID token type is accepted; anything else, such
    // as a password credential, is rejected as INVALID_CREDENTIAL.
    if (
      !(credential instanceof CustomCredential)
        || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())
    ) {
      promise.reject(ERROR_INVALID_CREDENTIAL, "Received an unexpected credential type");
      return;
    }

    try {
      // Parses the credential's data bundle; a parse failure that surfaces as
      // IllegalArgumentException is reported below as INVALID_CREDENTIAL.
      GoogleIdTokenCredential googleCredential = GoogleIdTokenCredential.createFrom(
        credential.getData()
      );
      Uri photo = googleCredential.getProfilePictureUri();
      WritableMap user = Arguments.createMap();
      user.putString("id", googleCredential.getUniqueId());
      user.putString("name", googleCredential.getDisplayName());
      user.putString("givenName", googleCredential.getGivenName());
      user.putString("familyName", googleCredential.getFamilyName());
      // The profile picture may be absent; null is passed through, so JavaScript sees null rather
      // than the string "null".
      user.putString("photo", photo == null ? null : photo.toString());

      // Resolved shape: idToken at the top level, plus a user map with id, name, givenName,
      // familyName and photo.
      WritableMap payload = Arguments.createMap();
      payload.putString("idToken", googleCredential.getIdToken());
      payload.putMap("user", user);
      promise.resolve(payload);
    } catch (IllegalArgumentException exception) {
      promise.reject(ERROR_INVALID_CREDENTIAL, exception.getMessage(), exception);
    }
  }

  private void rejectCredentialError(GetCredentialException exception, Promise promise) {
    // Each Credential Manager failure class gets its own code, so JavaScript can tell a user
    // cancel from a missing account or a provider misconfiguration; any unrecognised class becomes
    // SIGN_IN_ERROR.
    if (exception instanceof GetCredentialCancellationException) {
      promise.reject(ERROR_SIGN_IN_CANCELLED, exception.getMessage(), exception);
    } else if (exception instanceof GetCredentialInterruptedException) {
      promise.reject(ERROR_SIGN_IN_INTERRUPTED, exception.getMessage(), exception);
    } else if (exception instanceof NoCredentialException) {
      promise.reject(ERROR_NO_CREDENTIAL, exception.getMessage(), exception);
    } else if (exception instanceof GetCredentialProviderConfigurationException) {
      promise.reject(ERROR_PROVIDER_CONFIGURATION, exception.getMessage(), exception);
    } else {
      promise.reject(ERROR_UNKNOWN, exception.getMessage(), exception);
    }
  }
}
