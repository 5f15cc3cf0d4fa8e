/*
 * Wraps Android SharedPreferences so that every method opens the private preferences file named by
 * fileKey. Reads return a value with a fixed default. Writes go through an editor committed with
 * apply(), which updates memory at once and saves to disk in the background. String sets are
 * handled as copy, change and write back. A shared instance is built from the first context given,
 * though the public constructor also allows separate instances.
 */
package com.pelronex.google.cutememo.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class LocalReadWriteHelper {
    private static LocalReadWriteHelper instance = null;
    private Context _context;

    /**
     * Later calls ignore their context argument and return the instance built from the first one,
     * so the first context stays referenced as long as the instance exists.
     */
    public static LocalReadWriteHelper sharedInstance(Context context) {
        if(instance == null) {
            //Initialize
            instance = new LocalReadWriteHelper(context);
        }
        return instance;
    }

    public LocalReadWriteHelper(Context context) {
        _context = context;
    }


    public void savePreference(String fileKey, String key, String value) {
        SharedPreferences preference = getSharedPreference(fileKey);
        SharedPreferences.Editor prefsEditor = preference.edit();
        prefsEditor.putString(key, value);
        prefsEditor.apply();
    }

    public void savePreference(String fileKey, String key, int value) {
        SharedPreferences preference = getSharedPreference(fileKey);
        SharedPreferences.Editor prefsEditor = preference.edit();
        prefsEditor.putInt(key, value);
        prefsEditor.apply();
    }

    public void savePreference(String fileKey, String key, long value) {
        SharedPreferences preference = getSharedPreference(fileKey);
        SharedPreferences.Editor prefsEditor = preference.edit();
        prefsEditor.putLong(key, value);
        prefsEditor.apply();
    }

    // Retrieve SharedPreference
    public String getStringPreference(String fileKey, String key) {
        // A missing key yields an empty string rather than null.
        return getStringPreference(fileKey, key, "");
    }

    public String getStringPreference(String fileKey, String key, String defValue) {
        SharedPreferences preference = getSharedPreference(fileKey);
        return preference.getString(key, defValue);
    }

    public long getLongPreference(String fileKey, String key) {
        SharedPreferences preference = getSharedPreference(fileKey);
        // A missing key reads as 0, so a stored 0 and an absent key look the same;
        // getIntPreference below behaves the same way.
        return preference.getLong(key, 0L);
    }

    public int getIntPreference(String fileKey, String key) {
        SharedPreferences preference = getSharedPreference(fileKey);
        return preference.getInt(key, 0);
    }

    /**
     * Reads a copy of the set (the stored one must not change in place), adds the value and
     * writes it back. A missing key starts from an empty set,
     * and adding a value already present leaves the set unchanged.
     */
    public void addStringToSet(String fileKey, String key, String value) {
        SharedPreferences sharedPreferences = getSharedPreference(fileKey);
        Set<String> set = getStringSetPreference(fileKey, key);
        set.add(value);
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        prefsEditor.putStringSet(key, set);
        prefsEditor.apply();
    }

    /**
     * Works on a copy for the same reason as addStringToSet; removing an absent value still writes
     * the unchanged copy back.
     */
    public void removeStringFromSet(String fileKey, String key, String value) {
        SharedPreferences sharedPreferences = getSharedPreference(fileKey);
        Set<String> set = getStringSetPreference(fileKey, key);
        set.remove(value);
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        prefsEditor.putStringSet(key, set);
        prefsEditor.apply();
    }

    public void savePreference(String fileKey, String key, Set<String> value) {
        SharedPreferences preference = getSharedPreference(fileKey);
        SharedPreferences.Editor prefsEditor = preference.edit();
        prefsEditor.putStringSet(key, value);
        prefsEditor.apply();
    }

    /** A copy: the stored set must not change in place, or a save of it is not written. */
    public Set<String> getStringSetPreference(String fileKey, String key) {
        SharedPreferences preference = getSharedPreference(fileKey);
        return new HashSet<>(preference.getStringSet(key, new HashSet<>()));
    }

    public void removePreference(String fileKey, String removeKey) {
        SharedPreferences preference = getSharedPreference(fileKey);
        SharedPreferences.Editor prefsEditor = preference.edit();
        prefsEditor.remove(removeKey);
        prefsEditor.apply();
    }

    public void removePreference(String fileKey, Set<String> removeKey) {
        SharedPreferences preference = getSharedPreference(fileKey);
        SharedPreferences.Editor prefsEditor = preference.edit();
        // All keys are removed through one editor and applied together as a single change; keys
        // that are not present are ignored.
        for (String key : removeKey) {
            prefsEditor.remove(key);
        }
        prefsEditor.apply();
    }

    public SharedPreferences getSharedPreference(String fileKey) {
        // The context returns the same preferences object for the same name, so changes made
        // through one call are visible to the next.
        return _context.getSharedPreferences(fileKey, Context.MODE_PRIVATE);
    }

}
