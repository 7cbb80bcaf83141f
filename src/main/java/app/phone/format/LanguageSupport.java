package app.phone.format;

import android.content.Context;
import android.text.TextUtils;

import com.belrazo.binder.model.SdkManager;

import java.util.Locale;

import app.resources.ChatFeature;

/**
 * The device language and whether the app can be shown in it.
 */
public final class LanguageSupport {
    private LanguageSupport() {
    }

    /**
     * The language of the device's current locale, such as "en" for en-US.
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * English always; another language only when the app is not English-only and its resources
     * carry that language.
     */
    public static boolean isSupported(String language) {
        if (TextUtils.isEmpty(language)) {
            return false;
        }
        if (Locale.ENGLISH.getLanguage().equalsIgnoreCase(language)) {
            return true;
        }
        Context context = SdkManager.getContext();
        if (context == null || context.getResources().getBoolean(ChatFeature.englishOnly)) {
            return false;
        }
        for (String locale : context.getAssets().getLocales()) {
            if (locale.equalsIgnoreCase(language) || locale.toLowerCase(Locale.ROOT).startsWith(language.toLowerCase(Locale.ROOT) + "-")) {
                return true;
            }
        }
        return false;
    }
}
