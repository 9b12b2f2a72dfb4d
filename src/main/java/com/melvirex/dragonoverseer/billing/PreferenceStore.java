/*
 * Reads and writes single string and boolean values in the app's default SharedPreferences for the
 * stored context. Each call looks the preferences up again; reads fall back to the given default,
 * and writes return false when no preferences are returned.
 */
package com.melvirex.dragonoverseer.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class PreferenceStore {
    private Context context;

    PreferenceStore(Context context) {
        this.context = context;
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    Context getContext() {
        return context;
    }

    String getString(String key, String defaultValue) {
        String result = defaultValue;
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            result = preferences.getString(key, defaultValue);
        }

        return result;
    }

    boolean getBoolean(String key, boolean defaultValue) {
        boolean result = defaultValue;
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            result = preferences.getBoolean(key, defaultValue);
        }

        return result;
    }

    /**
     * commit writes synchronously; true means preferences were found, not that the commit
     * succeeded, since its result is not checked.
     */
    boolean putString(String key, String value) {
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value);
            editor.commit();
            return true;
        }
        else {
            return false;
        }
    }

    boolean putBoolean(String key, Boolean value) {
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(key, value);
            editor.commit();
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * The package name plus "_preferences" is the file name the default SharedPreferences use;
     * VersionedStore builds its keys from it.
     */
    String getPreferencesName() {
        return this.getContext().getPackageName() + "_preferences";
    }
}
