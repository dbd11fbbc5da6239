package com.dorrono.ecsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.dorrono.ecsdk.ECSDK;
import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Class that manages locale changes based on the defined user language by SDK.
 */

public class ECLocaleManager {

    public static final String LANGUAGE_ENGLISH = "en";
    public static final String LANGUAGE_SPANISH = "es";
    public static final String LANGUAGE_CHINESE = "zh";
    private static final String LANGUAGE_KEY = "language_key";

    /**
     * Supported language codes. restrictLanguageIfNeeded checks both the full system tag and its
     * short code against this list.
     */
    public static final List<String> AVAILABLE_LANGUAGES =
            new ArrayList<>(Arrays.asList(LANGUAGE_ENGLISH, LANGUAGE_SPANISH, LANGUAGE_CHINESE));


    private final SharedPreferences prefs;
    /**
     * Kept only in this instance's field. A new instance starts at null, so setLocale falls back
     * to the system locale and the org rules.
     */
    private String mLanguage;

    public ECLocaleManager(Context context) {
        prefs = ECPreferenceManager.getSharedPreferences(context);
    }

    /**
     * Calling to setLocale will update the context's locale settings to
     * the persisted locale, if available.
     *
     * @param context to configure
     * @return context with the updated configuration
     */
    public Context setLocale(Context context) {
        String language = getLanguage();
        if (language != null) {
            return updateResourcesLocale(context, language);
        } else {
            // Ends in setNewLocale on ECSDK.localeManager with a non-null language, which sets
            // mLanguage on that manager.
            return restrictLanguageIfNeeded(context, ECOrganizationHelper.getActiveOrg(context));
        }
    }

    /**
     * Set the new locale settings
     * @param context to configure
     * @param language locale
     * @return context with the updated locale
     */
    public Context setNewLocale(Context context, String language) {
        // Null means the language is derived from the system locale and the org's allowed
        // languages.
        if (language != null) {
            persistLanguage(language);
            return updateResourcesLocale(context, language);
        } else {
            return restrictLanguageIfNeeded(context, ECOrganizationHelper.getActiveOrg(context));
        }
    }

    /**
     * Gets the persisted locale setting
     * @return the current language (or null if default is used)
     */
    public String getLanguage() {
        return mLanguage;
    }

    private void persistLanguage(String language) {
        mLanguage = language;
    }

    /**
     * Locale.setDefault changes the process-wide default, which affects String.format and other
     * locale-aware calls. On JELLY_BEAN_MR1 and later a new context is returned, and the caller
     * must use it. Earlier versions update the shared Resources in place and return the same
     * context.
     */
    private Context updateResourcesLocale(Context context, String language) {
        Locale locale = Locale.forLanguageTag(language);
        Locale.setDefault(locale);

        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        Context localizedContext;
        if (ECLocalizationUtility.isAtLeastVersion(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
            config.setLocale(locale);
            localizedContext = context.createConfigurationContext(config);
        } else {
            config.locale = locale;
            res.updateConfiguration(config, res.getDisplayMetrics());
            localizedContext = context;
        }

        return localizedContext;
    }

    /**
     * Gets the current locale based on resources configuration
     * @param res resources to check for locale settings
     * @return the current Locale in use
     */
    public static Locale getLocale(Resources res) {
        Configuration config = res.getConfiguration();
        // From N onward, the first entry of the locale list is taken as the current locale.
        return  ECLocalizationUtility.isAtLeastVersion(Build.VERSION_CODES.N)
                ? config.getLocales().get(0) : config.locale;
    }

    /**
     * Restricts desired app language if required based on
     * {@code AVAILABLE_LANGUAGES} and Org's allowed languages
     * @param context app
     * @param activeOrg to check for allowed languages
     * @return context restricted to English if required
     */
    public static Context restrictLanguageIfNeeded(Context context, ECOrganizationData activeOrg) {
        // Reads the system configuration rather than the context's, so a locale applied earlier to
        // a context does not change the result.
        LocaleListCompat localeListCompat = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
        String language = localeListCompat.get(0).toLanguageTag();
        //Try to extract language code without country code
        // (i.e. 'es-MX' should be 'es' and 'en-US' should be 'en')
        String shortLanguage = language;
        int index = language.indexOf("-");
        // index > 0 keeps a tag with no hyphen whole. For example "zh-Hant-TW" gives "zh", and
        // "en" stays "en".
        if (index > 0) {
            shortLanguage = language.substring(0, index);
        }

        // The org restriction wins over the system language. English is chosen even if the org
        // does not list English.
        if (shouldRestrictLanguageIfNeeded(activeOrg)) {
            //App language is not supported, default to English
            return ECSDK.localeManager.setNewLocale(context, LANGUAGE_ENGLISH);
        }

        String desiredLanguage = language;
        // The full tag is kept when it is listed or when its short code is not. For example
        // "es-MX" gives "es", while "fr-FR" stays "fr-FR".
        if (!AVAILABLE_LANGUAGES.contains(language) && AVAILABLE_LANGUAGES.contains(shortLanguage)) {
            desiredLanguage = shortLanguage;
        }
        return ECSDK.localeManager.setNewLocale(context, desiredLanguage);
    }

    /**
     * Checks if app language should be restricted based on org data
     * @param activeOrg to check for allowed languages
     * @return true if the desired app language is not in the allowed Org languages.
     */
    public static boolean shouldRestrictLanguageIfNeeded(ECOrganizationData activeOrg) {
        LocaleListCompat localeListCompat = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
        String language = localeListCompat.get(0).toLanguageTag();
        //Try to extract language code without country code
        // (i.e. 'es-MX' should be 'es' and 'en-US' should be 'en')
        String shortLanguage = language;
        int index = language.indexOf("-");
        if (index > 0) {
            shortLanguage = language.substring(0, index);
        }

        //If there is no org or its allowed languages are empty, no language restrictions apply.
        if (activeOrg != null && !activeOrg.getAllowedLanguages().isEmpty()) {
            if (!activeOrg.getAllowedLanguages().contains(language) &&
                    !activeOrg.getAllowedLanguages().contains(shortLanguage)) {
                return true;
            }
        }
        return false;
    }

}
