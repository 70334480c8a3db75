/*
 * Wraps one private SharedPreferences file as a static key-value store shared by the whole
 * process. init opens the file once and keeps a single shared Editor; the typed getters read from
 * the preferences and fall back to a default when init has not run, while the put, remove and
 * clear methods only stage changes on that Editor until synchronize applies them. putBundle and
 * addToStringSet write at once instead, and a Bundle is kept as one JSON string per key.
 */
package com.alvolor.hcframework.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserDefaults
{
    private static final String DEFAULT_PREFERENCES_NAME = "com.alvolor.hcframework.core.UserDefaults";
    private static final String TAG = "HCFramework";

    private static SharedPreferences PREFERENCES;
    /**
     * Both stay null until init; the write methods call EDITOR without a check, so init must run
     * before any of them.
     */
    private static SharedPreferences.Editor EDITOR;

    /**
     * Uses a fresh Editor from edit() and applies it at once, so changes staged on the shared
     * EDITOR are neither committed nor dropped here.
     */
    public static void addToStringSet(String key, String value, int maxValues) {
        if (PREFERENCES == null)
            return;
        
        if (key == null || value == null)
				return;

        // Load set first
        Set<String> stringSet = getStringSet(key);
        if (stringSet == null)
        	return;

        // The limit is checked before adding: with maxValues 3, a stored set of 3 still takes a
        // fourth value, while a set of 4 is left unchanged.
        if (stringSet.size() > maxValues) 
            return;

        // Copy the stored set, since the instance returned by SharedPreferences must not be modified
        stringSet = new HashSet<String>(stringSet);

        // Add new value to the set
        stringSet.add(value);

        // Put set back into UserDefaults
        PREFERENCES.edit().putStringSet(key, stringSet).apply();
    }

    public static void clear() {
        // Only stages the wipe; when applied, the clear takes effect before any puts staged on the
        // same Editor, whatever the call order.
        EDITOR.clear();
    }

    public static boolean contains(String key) {
        // Sees only applied data; values staged on EDITOR but not yet applied are not visible here
        // or to the getters.
        return PREFERENCES.contains(key);
    }

    public static boolean getBoolean(@NonNull String key) {
        if (PREFERENCES != null)
            return PREFERENCES.getBoolean(key, false);
        else
            return false;
    }

    public static boolean getBoolean(@NonNull String key, boolean defaultValue) {
        if (PREFERENCES != null)
            return PREFERENCES.getBoolean(key, defaultValue);
        else
            return defaultValue;
    }

    public static float getFloat(@NonNull String key) {
        if (PREFERENCES != null)
            return PREFERENCES.getFloat(key, 0.0f);
        else
            return 0;
    }

    public static int getInt(@NonNull String key) {
        if (PREFERENCES != null)
            return PREFERENCES.getInt(key, 0);
        else
            return 0;
    }

    public static long getLong(@NonNull String key) {
        if (PREFERENCES != null)
            return PREFERENCES.getLong(key, 0L);
        else
            return 0L;
    }

    @Nullable
    public static String getString(@NonNull String key) {
        if (PREFERENCES != null)
            return PREFERENCES.getString(key, null);
        else
            return null;
    }

    public static String getString(@NonNull String key, String defaultValue) {
        if (PREFERENCES != null)
            return PREFERENCES.getString(key, defaultValue);
        else
            return defaultValue;
    }

    @Nullable
    public static Bundle getBundle(String key) {
        // A missing key yields an empty string, which JSONObject rejects, so the method returns
        // null rather than an empty Bundle; every value comes back as a String, for example an int
        // 5 stored by putBundle reads back as "5".
        String stringMap = PREFERENCES.getString(key, "");
        Bundle map = new Bundle();
        try {
            JSONObject jsonObject = new JSONObject(stringMap);
            Iterator<String> jsonObjectIterator = jsonObject.keys();
            while (jsonObjectIterator.hasNext()) {
                String k = jsonObjectIterator.next();
                map.putString(k, jsonObject.getString(k));
            }
        } catch (JSONException e) {
            Log.e(TAG, "getMap " + e.getMessage());
            return null;
        }
        return map;
    }
    
    @Nullable
    public static Set<String> getStringSet(@NonNull String key) {
        // A missing key or an uninitialized store gives a new empty set rather than null.
        if (PREFERENCES != null)
            return PREFERENCES.getStringSet(key, new HashSet<String>());
        else
            return new HashSet<String>();
    }

    public static void init(@NonNull Context context) {
        // Later calls keep the first file and Editor, so the context passed then is ignored.
        if (PREFERENCES == null || EDITOR == null)
        {
            PREFERENCES = context.getSharedPreferences(DEFAULT_PREFERENCES_NAME, Context.MODE_PRIVATE);
            EDITOR = PREFERENCES.edit();
        }
    }

    public static void putBoolean(@NonNull String key, boolean value) {
        EDITOR.putBoolean(key, value);
    }

    public static void putFloat(@NonNull String key, float value) {
        EDITOR.putFloat(key, value);
    }

    public static void putInt(@NonNull String key, int value) {
        EDITOR.putInt(key, value);
    }

    public static void putLong(@NonNull String key, long value) {
        EDITOR.putLong(key, value);
    }

    public static void putString(@NonNull String key, @NonNull String value) {
        EDITOR.putString(key, value);
    }
    
    public static void putBundle(@NonNull String key, Bundle value) {
        JSONObject jsonObject = new JSONObject();
        try {
            for (String k : value.keySet()) {
                // A null Bundle value makes JSONObject.put drop that key, so it is absent after a
                // round trip.
                jsonObject.put(k, value.get(k));
            }
        } catch (JSONException e) {
            Log.e(TAG, "putMap " + e.getMessage());
            return;
        }
        EDITOR.putString(key, jsonObject.toString());
        // Applying the shared Editor also commits anything staged earlier by the put, remove or
        // clear methods.
        EDITOR.apply();
    }

    public static void putStringSet(@NonNull String key, @NonNull Set<String> values) {
        EDITOR.putStringSet(key, values);
    }

    public static void remove(@NonNull String key) {
        EDITOR.remove(key);
    }

    public static void synchronize() {
        // apply updates the in-memory values now and writes to disk in the background.
        EDITOR.apply();
    }
}
