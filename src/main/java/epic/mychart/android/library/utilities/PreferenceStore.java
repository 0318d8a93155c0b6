package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import epic.mychart.android.library.general.CustomStrings;

import java.util.HashSet;
import java.util.Set;

/**
 * Helps to manage preference storage.
 */
public final class PreferenceStore {

    /* Fields */

    private static boolean initialized = false;
    private static SharedPreferences defaultPrefs;
    private static SharedPreferences appPrefs;


    /* Methods */

    /**
     * Identifies the existence of a key in the internal store
     * @param key The key to look up in the database
     * @return true if the key is found, false otherwise
     */
    public static boolean containsKey (String key) {
        // All accessors except getString and putBooleanSync assume init has run; before that,
        // appPrefs is null.
        return appPrefs.contains(key);
    }

    /**
     * Gets the boolean value stored with the given key, returning false if it is not found.
     * @param key The key used to store the boolean to retrieve
     * @return The boolean associated with the given key, false if not found in the database
     */
    public static boolean getBoolean (String key) {
         return getBooleanOrDefault(key, false);
    }
    /**
     * Gets the boolean value stored with the given key, returning the default value if it is not found.
     * @param key The key used to store the boolean to retrieve
     * @param defaultValue The default value to return if the key is not found in the database
     * @return The boolean associated with the given key, the default value if not found in the database
     */
    public static boolean getBooleanOrDefault (String key, boolean defaultValue) {
        return appPrefs.getBoolean(key, defaultValue);
    }

    /**
     * Gets a copy of the string based set stored with the given key, returning an empty set if not found.
     *
     * @param key The key used to store the string set value
     * @return The string based set associated with the given key
     */
    public static Set<String> getStringSet(String key) {
        // The defensive copy means callers can change the returned set without touching the stored
        // value.
        Set<String> result = appPrefs.getStringSet(key, new HashSet<String>());
        // Make a copy to be entirely safe
        if (result instanceof HashSet) {
            return new HashSet<>(result);
        }
        return new HashSet<>();
    }

    /**
     * Gets the integer value stored with the given key, returning the default value if it is not found.
     * @param key The key used to store the interger to retrieve
     * @param defaultValue The default value to return if the key is not found in the database
     * @return The integer value associated with the given key
     */
    public static int getInt (String key, int defaultValue) {
        return appPrefs.getInt(key, defaultValue);
    }

    /**
     * Gets the long value stored with the given key, returning the default value if it is not found.
     * @param key The key used to store the long to retrieve
     * @param defaultValue A default value to return if the key is not found in the database store
     * @return The long value associated with the given key, or the default value if not found
     */
    public static long getLong (String key, long defaultValue) {
        return appPrefs.getLong(key, defaultValue);
    }

    /**
     * Gets the string value stored with the given key, returning the default value if it is not found.
     * @param key The key used to store the string to retrieve
     * @param defaultValue The default value to return if the key is not found in the database
     * @return The string value associated with the given key
     */
    public static String getString (String key, String defaultValue) {
        if(initialized) {
            return appPrefs.getString(key, defaultValue);
        }
        // The store is not initialized yet, so return an empty string instead of failing
        return "";

    }

    /**
     * Builds a user key out of the key prefix, account ID, and wpr ID.
     * <p/>
     * KEY FORMAT <br/>
     * prefix^accountId^wprId^
     *
     * @return A specifically formatted user key.
     */
    public static String buildUserKey() {
        // The "^" separators keep the parts of the key apart. For example, prefix "P", account "7"
        // and wpr "3" give "P^7^3^".
        return CustomStrings.getKeyPrefix() + "^" + SessionStore.getLocalAccountId() + "^" + SessionStore.getLocalWprId() + "^";
    }

    public static boolean getDefaultBoolean(String key) {
        // These read the app-wide default preferences, a separate file from "_sys".
        return defaultPrefs.getBoolean(key, false);
    }

    public static String getDefaultString(String key) {
        return defaultPrefs.getString(key, "");
    }

    /**
     * Sets up the preference store to allow for simple storage of data.
     */
    public static void init(Context context) {
        // Only the first call's context is used; later calls do nothing.
        if (!initialized) {
            defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            appPrefs = context.getSharedPreferences("_sys", Context.MODE_PRIVATE);
            initialized = true;
        }
    }

    /**
     * @return Checks to see if the preferences store is properly initialized
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Removes the key and associated value from the preference store.
     * @param key The key to match
     */
    public static void removeKey(String key) {
        SharedPreferences.Editor edit = appPrefs.edit();
        edit.remove(key);
        edit.apply();
    }

    /**
     * Removes the key and associated value from the preference store.
     * NOTE: the implementation does the same as removeKey().
     * @param key The key to match
     */
    public static void deleteKey(String key) {
        SharedPreferences.Editor edit = appPrefs.edit();
        edit.remove(key);
        edit.apply();
    }

    /**
     * Puts boolean data in the store with the given key.
     * @param key The key to use for the given boolean value
     * @param value The boolean value to store in the store.
     */
    public static void putBooleanSync(String key, boolean value) {
        if(appPrefs == null) {
            return;
        }
        SharedPreferences.Editor edit = appPrefs.edit();
        edit.putBoolean(key, value);
        // commit blocks until the write is on disk, so the value can be read back immediately,
        // even from another process that reloads.
        edit.commit(); //used commit instead of apply for immediate value read
    }

    /**
     * Stores an integer value in the store with the given key.
     * @param key The key to use for the given interger value
     * @param value The integer to store in the core data base
     */
    public static void putInt (String key, int value) {
        SharedPreferences.Editor edit = appPrefs.edit();
        edit.putInt(key, value);
        edit.apply();
    }

    /**
     * Stores a long value in the store with the given key.
     * @param key The key to use for the given long value
     * @param value The long to store in the core data base
     */
    public static void putLong (String key, long value) {
        SharedPreferences.Editor edit = appPrefs.edit();
        edit.putLong(key, value);
        edit.apply();
    }

    /**
     * Stores a string value in the core data with the given key.
     * @param key The key to use for the given string value
     * @param value The string to store in the core data.
     */
    public static void putString (String key, String value) {
        SharedPreferences.Editor edit = appPrefs.edit();
        edit.putString(key, value);
        edit.apply();
    }

    /**
     * Stores a String based set in the core data with the given key.
     *
     * @param key The key of the string set
     * @param values The string based set to store
     */
    public static void putStringSetSync(String key, Set<String> values) {
        // Committed synchronously; callers should pass a new set rather than one returned earlier
        // by the store.
        appPrefs.edit().putStringSet(key, values).commit();
    }

    public static String getKeyPrefix() {
        return buildUserKey();
    }

    public static void putBoolean(String key, boolean value) {
        putBooleanSync(key, value);
    }

    public static void setBoolean(String key, boolean value) {
        putBooleanSync(key, value);
    }

    public static void putStringSet(String key, Set<String> values) {
        putStringSetSync(key, values);
    }

    public static void setStringSet(String key, Set<String> values) {
        putStringSetSync(key, values);
    }

    public static void remove(String key) {
        removeKey(key);
    }
}
