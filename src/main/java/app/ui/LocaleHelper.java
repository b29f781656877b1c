/*
 * Keeps framework text in English. applyLocale records the device's own locale before overwriting
 * it, then leaves both the JVM default and the given configuration set to English. locale
 * is static and volatile, so any thread reads the last recorded value.
 */
package app.ui;

import android.content.res.Configuration;
import android.os.LocaleList;

import java.util.Locale;

/**
 * Forces the process-wide {@link Locale} and a given {@link Configuration}
 * to English, while remembering the device's own locale in
 * {@link #locale}.
 */
public abstract class LocaleHelper {

    public static final Locale DEFAULT_LOCALE = Locale.ENGLISH;

    /**
     * The last non-English locale seen in a configuration; starts as the JVM default.
     */
    public static volatile Locale locale = Locale.getDefault();

    /**
     * Stores the configuration's first locale in {@link #locale} unless it is
     * missing or already English, then sets the JVM default and the configuration
     * to English.
     */
    public static void applyLocale(Configuration configuration) {
        Locale deviceLocale = configuration.getLocales().get(0);
        // An English or absent first locale is not recorded. Repeated calls on an already-locked
        // configuration therefore keep the earlier device locale instead of replacing it with
        // English.
        if (deviceLocale != null && !DEFAULT_LOCALE.equals(deviceLocale)) {
            locale = deviceLocale;
        }
        // Pin framework strings to English going forward.
        Locale.setDefault(DEFAULT_LOCALE);
        configuration.setLocale(DEFAULT_LOCALE);
        configuration.setLocales(new LocaleList(DEFAULT_LOCALE));
    }

}
