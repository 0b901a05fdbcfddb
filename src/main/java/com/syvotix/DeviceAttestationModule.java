/*
 * Obtains Play Integrity standard tokens for JavaScript callers by preparing a token provider for
 * a numeric cloud project number and then requesting a token from it. getToken goes through
 * requestToken, which asks prepareProvider for a provider through a callback. prepareProvider
 * returns the cached provider, joins a preparation that is already running, or starts a new one.
 * The cached provider and the pending preparation task are shared state, guarded by the module's
 * monitor. If a token request fails because the provider is no longer valid, the cache is cleared
 * and the whole path runs once more before the promise is rejected.
 */
package com.syvotix;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityException;
import com.google.android.play.core.integrity.StandardIntegrityManager;
import com.google.android.play.core.integrity.model.StandardIntegrityErrorCode;

/**
 * <p>
 * This interface is available for the React Native codebase to consume through "NativeModules.DeviceAttestationModule".
 * </p>
 */
public class DeviceAttestationModule extends ReactContextBaseJavaModule {
    /**
     * Every rejection from this module uses this code, so JavaScript can tell attestation failures
     * apart by code alone.
     */
    private static final String ERROR_CODE = "device_attestation_failed";

    private final StandardIntegrityManager integrityManager;
    /**
     * Cached after a successful preparation and reused by later calls until an invalid-provider
     * failure clears it; guarded by this.
     */
    private StandardIntegrityManager.StandardIntegrityTokenProvider tokenProvider;
    /**
     * Non-null only while a preparation is running, so callers that arrive at the same time wait
     * on one task instead of each starting their own.
     */
    private Task<StandardIntegrityManager.StandardIntegrityTokenProvider> prepareTask;

    DeviceAttestationModule(ReactApplicationContext reactApplicationContext) {
        super(reactApplicationContext);
        integrityManager = IntegrityManagerFactory.createStandard(
                reactApplicationContext.getApplicationContext()
        );
    }

    @Override
    public String getName() {
        return "DeviceAttestationModule";
    }

    @ReactMethod
    public void getToken(String cloudProjectNumber,  Promise promise) {
        // Passing true allows one retry; the retry passes false, so a second invalid-provider
        // failure rejects instead of looping.
        requestToken(cloudProjectNumber, promise, true);
    }

    private void requestToken(String cloudProjectNumber, Promise promise, boolean retryOnInvalidProvider) {
        prepareProvider(cloudProjectNumber, new ProviderCallback() {
            @Override
            public void onReady(StandardIntegrityManager.StandardIntegrityTokenProvider provider) {
                provider.request(
                        StandardIntegrityManager.StandardIntegrityTokenRequest.builder().build()
                ).addOnSuccessListener(
                        token -> promise.resolve(token.token())
                ).addOnFailureListener(
                        exception -> {
                            // Clearing the cache under the lock makes the retry's prepareProvider
                            // start a fresh preparation instead of handing back the stale
                            // provider.
                            if (retryOnInvalidProvider && isProviderInvalid(exception)) {
                                synchronized (DeviceAttestationModule.this) {
                                    tokenProvider = null;
                                }
                                requestToken(cloudProjectNumber, promise, false);
                            } else {
                                promise.reject(ERROR_CODE, describe(exception), exception);
                            }
                        }
                );
            }

            @Override
            public void onError(Exception exception) {
                promise.reject(ERROR_CODE, describe(exception), exception);
            }
        });
    }

    /**
     * Picks the task to wait on while holding the lock, then attaches listeners after leaving the
     * block, because the listeners take the same lock themselves.
     */
    private void prepareProvider(String cloudProjectNumber, ProviderCallback callback) {
        Task<StandardIntegrityManager.StandardIntegrityTokenProvider> task;
        synchronized (this) {
            StandardIntegrityManager.StandardIntegrityTokenProvider cachedProvider = tokenProvider;
            if (cachedProvider != null) {
                // A completed task lets the cached path and the preparing path share the same
                // listener code below.
                task = Tasks.forResult(cachedProvider);
            } else {
                if (prepareTask == null) {
                    long number;
                    try {
                        // The project number arrives as a string from JavaScript, so a value like
                        // "abc" fails here and goes to onError before any preparation starts.
                        number = Long.parseLong(cloudProjectNumber);
                    } catch (NumberFormatException exception) {
                        callback.onError(exception);
                        return;
                    }
                    prepareTask = integrityManager.prepareIntegrityToken(
                            StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
                                    .setCloudProjectNumber(number)
                                    .build()
                    );
                }
                task = prepareTask;
            }
        }
        // On success the provider is cached and prepareTask is cleared, so later calls take the
        // cached branch. Only the listener of the preparation still pending does this, so a cached
        // provider's task leaves a newer cache or preparation in place.
        final Task<StandardIntegrityManager.StandardIntegrityTokenProvider> awaited = task;
        task.addOnSuccessListener(provider -> {
            synchronized (this) {
                if (prepareTask == awaited) {
                    tokenProvider = provider;
                    prepareTask = null;
                }
            }
            callback.onReady(provider);
        }).addOnFailureListener(exception -> {
            // A failure caches nothing, so the next getToken call starts a new preparation.
            synchronized (this) {
                if (prepareTask == awaited) {
                    prepareTask = null;
                }
            }
            callback.onError(exception);
        });
    }

    private static boolean isProviderInvalid(Exception exception) {
        return exception instanceof StandardIntegrityException
                && ((StandardIntegrityException) exception).getErrorCode()
                == StandardIntegrityErrorCode.INTEGRITY_TOKEN_PROVIDER_INVALID;
    }

    /**
     * Integrity failures are described by their numeric code; other exceptions use their message,
     * and String.valueOf turns a null message into "null".
     */
    private static String describe(Exception exception) {
        if (exception instanceof StandardIntegrityException) {
            return "Play Integrity error "
                    + ((StandardIntegrityException) exception).getErrorCode();
        }

        return String.valueOf(exception.getMessage());
    }

    /**
     * Lets prepareProvider hand requestToken either a provider or a failure without exposing the
     * underlying task.
     */
    private interface ProviderCallback {
        void onReady(StandardIntegrityManager.StandardIntegrityTokenProvider provider);

        void onError(Exception exception);
    }
}
