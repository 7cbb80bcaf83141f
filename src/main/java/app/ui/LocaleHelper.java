package app.ui;

import android.content.Context;

import com.belrazo.mepsdk.alerts.LocaleManager;

/**
 * Applies the language the user chose in the app (saved by LocaleManager) as the default locale.
 */
final class LocaleHelper {

    private LocaleHelper() {
    }

    static void applyLocale(Context context) {
        LocaleManager.applySavedLanguage(context);
    }
}
