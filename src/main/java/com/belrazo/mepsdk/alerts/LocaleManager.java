/*
 * The user's language tag is stored under "key_mx_language" through ConfigPrefs, and Contexts are
 * rebuilt whose resources use that language. getAcceptLanguage reports the saved tag, or else
 * derives one from the device's first locale. applySavedLanguage re-runs applyLanguage with the
 * stored value, so a Context can be localized without the caller knowing the tag.
 */
package com.belrazo.mepsdk.alerts;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.core.os.LocaleListCompat;

import com.belrazo.util.Log;

import java.util.Locale;

import app.resources.ChatFeature;

public class LocaleManager {

    /**
     * A null or empty language returns the given context unchanged and leaves the stored value
     * alone; a new tag is written only when it differs from the stored one. Either way the caller
     * must use the returned Context.
     */
    public static Context applyLanguage(Context context, String language) {
        String oldLang = ConfigPrefs.getStringFrom(context, "key_mx_language", null);
        Log.d("LocaleManager", "old language = {}, new language = {}", oldLang, language);
        if (!TextUtils.isEmpty(language)) {
            if (!language.equals(oldLang)) {
                ConfigPrefs.putStringIn(context, "key_mx_language", language);
            }
            return createLocalizedContext(context, language);
        }
        return context;
    }

    /**
     * Mapping order matters: with ChatFeature.englishOnly true, a device locale "in" yields "en"
     * because the English check runs before the Indonesian one.
     */
    public static String getAcceptLanguage(Context context) {
        String lang = ConfigPrefs.getStringFrom(context, "key_mx_language", null);
        if (!TextUtils.isEmpty(lang)) {
            return lang;
        } else {
            LocaleListCompat locales = LocaleListCompat.getDefault();
            lang = locales.get(0).getLanguage();
            // only English is supported when this flag is set
            if (context.getResources().getBoolean(ChatFeature.englishOnly) &&
                    !"en".equalsIgnoreCase(lang)) {
                Log.w("LocaleManager", "getAcceptLang: the language <{}> is not supported, " +
                        "fallback to <en>!", lang);
                // return English
                return Locale.ENGLISH.getLanguage();
            }
            // Fix Indonesian locale to lang code.
            if ("in".equalsIgnoreCase(lang)) {
                // A device language "in" (for example in_ID) is reported as "id".
                return "id";
            } else {
                // zh-TW or zh-HK:
                String region = locales.get(0).getCountry();
                Log.d("LocaleManager", "getAcceptLang: region = {}", region);
                // Chinese with region TW, HK or MO yields "zh-TW".
                if ("zh".equalsIgnoreCase(lang) && ("TW".equalsIgnoreCase(region) || "HK".equalsIgnoreCase(region) || "MO".equalsIgnoreCase(region))) {
                    // For example, zh_HK or zh_MO on the device both yield "zh-TW", while zh_CN
                    // falls through to "zh".
                    return "zh-TW";
                }
                return locales.get(0).getLanguage();
            }
        }
    }

    /**
     * When nothing is saved, lang is null, and applyLanguage returns base itself.
     */
    public static Context applySavedLanguage(Context base) {
        String lang = ConfigPrefs.getStringFrom(base, "key_mx_language", null);
        return applyLanguage(base, lang);
    }

    private static Context createLocalizedContext(Context context, String language) {
        Locale locale;
        // new Locale("zh-TW") would treat the whole string as a language code, so this tag maps to
        // a real locale with a TW country.
        if ("zh-TW".equalsIgnoreCase(language)) {
            Log.d("LocaleManager", "updateResources: traditional chinese");
            locale = Locale.TRADITIONAL_CHINESE;
        } else {
            locale = new Locale(language);
        }
        // Locale.setDefault changes the process-wide default, so formatting elsewhere in the app
        // follows this language too.
        Locale.setDefault(locale);
        Resources res = context.getResources();
        // The configuration is copied before setLocale, so the passed context's resources keep
        // their old locale.
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }

}
