/*
 * Keeps a map of key to StoredValue, saved as one joined string under a key built from the
 * preferences name and storeName, with a version string saved next to it. Each public call first
 * compares the saved version with the one last loaded and reloads on any difference, so saves made
 * by another instance with the same name show up here.
 */
package com.melvirex.dragonoverseer.billing;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

class VersionedStore extends PreferenceStore {

    private String version;

    private HashMap<String, StoredValue> entries = new HashMap<>();
    private String storeName;

    VersionedStore(Context context, String name) {
        super(context);

        storeName = name;
        load();
    }

    // Entries are stored as key>>>>>value>>>>>extra, joined by #####
    private void save() {
        ArrayList<String> all = new ArrayList<>();
        for (String entry_key : entries.keySet()) {
            StoredValue entry = entries.get(entry_key);
            all.add(entry_key + ">>>>>" + entry.value + ">>>>>" + entry.extra);
        }
        putString(dataKey(), TextUtils.join("#####", all));

        // The version is the save time in milliseconds, so each save changes it and other
        // instances see themselves as stale.
        version = Long.toString(new Date().getTime());
        putString(versionKey(), version);
    }

    private String readVersion() {
        return getString(versionKey(), "0");
    }

    private String dataKey() {
        return getPreferencesName() + storeName;
    }

    private String versionKey() {
        return dataKey() + ".version";
    }

    private void load() {
        String[] all = getString(dataKey(), "").split(Pattern.quote("#####"));
        for (String data : all) {
            if (!TextUtils.isEmpty(data)) {
                String[] pieces = data.split(Pattern.quote(">>>>>"));
                // Entries with three parts keep their extra, two parts give a null extra, and a
                // lone key is dropped.
                if (pieces.length > 2) {
                    entries.put(pieces[0], new StoredValue(pieces[1], pieces[2]));
                }
                else if (pieces.length > 1) {
                    entries.put(pieces[0], new StoredValue(pieces[1], null));
                }
            }
        }

        version = readVersion();
    }

    // Reloads the entries when another instance has saved a newer version
    private void refreshIfStale() {
        String newVersion = readVersion();
        if (!version.equalsIgnoreCase(newVersion)) {
            entries.clear();
            load();
        }
    }

    StoredValue getEntry(String key) {
        refreshIfStale();
        return entries.containsKey(key) ? entries.get(key) : null;
    }

    void addEntry(String key, String value, String extra) {
        refreshIfStale();
        // An existing key is neither replaced nor saved again, so the first value stays.
        if (!entries.containsKey(key)) {
            entries.put(key, new StoredValue(value, extra));
            save();
        }
    }

    boolean containsEntry(String key) {
        refreshIfStale();
        return entries.containsKey(key);
    }

    /**
     * Saves the empty map, which writes an empty string and a new version.
     */
    void clear() {
        refreshIfStale();
        entries.clear();
        save();
    }

    @Override
    public String toString() {
        return TextUtils.join(", ", entries.keySet());
    }
}
