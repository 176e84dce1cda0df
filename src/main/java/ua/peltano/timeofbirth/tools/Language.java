/*
 * Sets and reads the app's UI language through the indexes 0, 1 and 2 for English, Russian and
 * Hindi (India). It uses the Configuration locale-list API on API 24 and up and the deprecated
 * locale field below that. setLanguage applies an index to the process default locale and to the
 * given context's resources, and getCurrentLanguage maps the resources' current locale back to an
 * index. getCorrectDateViaDivide formats a Calendar as a date string in one of three layouts.
 */
package ua.peltano.timeofbirth.tools;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Calendar;
import java.util.Locale;

public class Language {
    @SuppressWarnings("deprecation")
    public static Locale getSystemLocaleLegacy(Configuration config){
        return config.locale;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static Locale getSystemLocale(Configuration config){
        return config.getLocales().get(0);
    }

    @SuppressWarnings("deprecation")
    public static void setSystemLocaleLegacy(Configuration config, Locale locale){
        config.locale = locale;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static void setSystemLocale(Configuration config, Locale locale){
        config.setLocale(locale);
    }

    /**
     * Unknown indexes fall back to English, the same as index 0.
     */
    public static Locale getLocale(int i) {
        switch (i) {
            case 0:
                return Locale.ENGLISH;
            case 1:
                return new Locale("ru", "RU");
            case 2:
                return new Locale("hi", "IN");
            default:
                return Locale.ENGLISH;
        }
    }

    public static void setLanguage(Context context, int i) {
        Locale locale = getLocale(i);

        // A fresh Configuration carrying only the locale; updateConfiguration applies it to this
        // context's Resources, so strings loaded through them afterwards come from the new locale.
        Configuration config = new Configuration();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            setSystemLocale(config, locale);
        else
            setSystemLocaleLegacy(config, locale);

        // Also sets the JVM default locale, which the String.format calls using
        // Locale.getDefault(), such as those in getCorrectDateViaDivide, then follow.
        Locale.setDefault(locale);
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    // Определение текущего языка локализации
    public static int getCurrentLanguage(Context context) {
        Configuration config = context.getResources().getConfiguration();
        String lang;

        // API 24 and up reads the first entry of the locale list; older releases read the single
        // locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            lang = getSystemLocale(config).getLanguage().toLowerCase();
        else
            lang = getSystemLocaleLegacy(config).getLanguage().toLowerCase();

        // The inverse of getLocale: "en", "ru" and "hi" give 0, 1 and 2. Every other language
        // gives 0.
        switch (lang) {
            case "en":
                return 0;
            case "ru":
                return 1;
            case "hi":
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Type 0 gives month, day, year and type 1 gives day, month, year. Calendar.MONTH counts from
     * 0, hence the +1. Month and day below 10 get one leading character, so month field 2 and day
     * 5 with divide "/" under type 0 give "03/05/" and then the year. The year is never padded.
     * Any other type gives an empty string.
     */
    public static String getCorrectDateViaDivide(Calendar value, int type, String divide) {
        switch (type) {
            case 0:
                return (((value.get(Calendar.MONTH)) + 1 > 9 ? ((value.get(Calendar.MONTH)) + 1) + "" : "0" + ((value.get(Calendar.MONTH)) + 1)) + divide +
                        (value.get(Calendar.DAY_OF_MONTH) > 9 ? value.get(Calendar.DAY_OF_MONTH) + "" : "0" + value.get(Calendar.DAY_OF_MONTH)) + divide +
                        value.get(Calendar.YEAR));
            case 1:
                return ((value.get(Calendar.DAY_OF_MONTH) > 9 ? value.get(Calendar.DAY_OF_MONTH) + "" : "0" + value.get(Calendar.DAY_OF_MONTH)) + divide +
                        ((value.get(Calendar.MONTH)) + 1 > 9 ? ((value.get(Calendar.MONTH)) + 1) + "" : "0" + ((value.get(Calendar.MONTH)) + 1)) + divide +
                        value.get(Calendar.YEAR));
            case 2:
                // Keeps type 1's order but pads with the character written in the format string
                // rather than an ASCII zero, and %d renders digits under the default locale's
                // formatting.
                return ((value.get(Calendar.DAY_OF_MONTH) > 9 ? String.format(Locale.getDefault(), "%d", value.get(Calendar.DAY_OF_MONTH)) : String.format(Locale.getDefault(), "०%d", value.get(Calendar.DAY_OF_MONTH))) + divide +
                        ((value.get(Calendar.MONTH)) + 1 > 9 ? String.format(Locale.getDefault(), "%d", ((value.get(Calendar.MONTH)) + 1)) : String.format(Locale.getDefault(), "०%d", ((value.get(Calendar.MONTH)) + 1))) + divide +
                        String.format(Locale.getDefault(), "%d", value.get(Calendar.YEAR)));
            default:
                return "";
        }
    }
}
