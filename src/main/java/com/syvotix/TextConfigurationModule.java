/*
 * Applies text locales and, on Android 13 and later, line-break styles to an existing React Native
 * text view identified by its react tag. The work is posted to the UI thread, where the tag is
 * resolved through its UI manager. A missing manager, a tag that cannot be resolved, or a view
 * that is not a ReactTextView is logged and ignored, leaving the view unchanged.
 */
package com.syvotix;

import android.os.Build;
import android.os.LocaleList;
import android.util.Log;
import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.UIManagerHelper;
import com.facebook.react.views.text.ReactTextView;

@ReactModule(name = TextConfigurationModule.NAME)
public class TextConfigurationModule extends ReactContextBaseJavaModule {
    public static final String NAME = "TextConfigurationModule";

    private static final String TAG = NAME;

    TextConfigurationModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void setTextConfiguration(
            int reactTag,
            String localeTags,
            int lineBreakWordStyle,
            int lineBreakStyle
    ) {
        // View lookup and TextView setters have to run on the UI thread, so this method returns at
        // once and the changes apply later.
        UiThreadUtil.runOnUiThread(() -> {
            // Null when no UI manager is available for this tag, which is checked just below.
            UIManager uiManager = UIManagerHelper.getUIManagerForReactTag(
                    getReactApplicationContext(),
                    reactTag
            );
            if (uiManager == null) {
                Log.w(TAG, "Unable to find the UI manager for text view " + reactTag);
                return;
            }

            View view;
            try {
                // Resolving can throw for a tag that no longer maps to a view; that case is logged
                // and skipped instead of crashing the UI thread.
                view = uiManager.resolveView(reactTag);
            } catch (RuntimeException exception) {
                Log.w(TAG, "Unable to resolve text view " + reactTag, exception);
                return;
            }
            if (!(view instanceof ReactTextView)) {
                Log.w(TAG, "React tag " + reactTag + " does not reference an RCTText view");
                return;
            }

            ReactTextView textView = (ReactTextView) view;
            // localeTags is a comma-separated list of language tags; for example, "ja-JP,en-US"
            // becomes a two-entry LocaleList.
            textView.setTextLocales(LocaleList.forLanguageTags(localeTags));
            // The line-break setters exist only from API 33, so on older versions the two style
            // arguments are ignored while the locales still apply.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                textView.setLineBreakWordStyle(lineBreakWordStyle);
                textView.setLineBreakStyle(lineBreakStyle);
            }
        });
    }
}
