/*
 * Stores and reads cached strings in the app's default SharedPreferences: a user JSON under a
 * fixed key, component model JSON strings under another fixed key, and configuration content JSON
 * strings under a key equal to the configuration id. Writes use apply, so they are committed
 * asynchronously.
 */
package co.lanterel.android.ionbmsmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PreferenceUtils {
    private static final String PREF_CACHED_USER = "ION_API_PREF_CACHED_USER";
    private static final String PREF_CACHED_COMPONENT_MODEL = "ION_API_PREF_CACHED_COMPONENT_MODEL";

    private static SharedPreferences getPref(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    protected static void setCachedUser(Context context, String value) {
        getPref(context).edit().putString(PREF_CACHED_USER, value).apply();
    }

    protected static String getCachedUser(Context context) {
        return getPref(context).getString(PREF_CACHED_USER, "");
    }

    /**
     * Copying into a HashSet drops duplicates and loses list order, because SharedPreferences
     * stores only string sets.
     */
    protected static void setCachedComponentModel(Context context, List<String> value) {
        Set<String> set = new HashSet<>();
        set.addAll(value);
        getPref(context).edit().putStringSet(PREF_CACHED_COMPONENT_MODEL, set).apply();
    }

    /**
     * When nothing is stored, returns a one-element list holding an empty string rather than an
     * empty list.
     */
    protected static List<String> getCachedComponentModel(Context context) {
        return new ArrayList<String>(getPref(context)
                .getStringSet(PREF_CACHED_COMPONENT_MODEL, Collections.singleton("")));
    }

    /**
     * Each configuration id gets its own preference entry, with the same deduplication as
     * setCachedComponentModel.
     */
    protected static void setCachedConfigurationContent(Context context, List<String> value, String configurationId) {
        Set<String> set = new HashSet<>();
        set.addAll(value);
        getPref(context).edit().putStringSet(configurationId, set).apply();
    }

    protected static List<String> getCachedConfigurationContent(Context context, String configurationId) {
        return new ArrayList<String>(getPref(context)
                .getStringSet(configurationId, Collections.singleton("")));
    }
}
