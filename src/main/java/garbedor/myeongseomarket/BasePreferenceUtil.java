/*
 * Reads and writes string, boolean and int values in the app's default SharedPreferences, one key
 * per call.
 */
package garbedor.myeongseomarket;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BasePreferenceUtil {
    private SharedPreferences _sharedPreferences;

    BasePreferenceUtil(Context context) {
        _sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    void put(String key,String value){
        SharedPreferences.Editor editor = _sharedPreferences.edit();
        editor.putString(key, value);
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // get right after sees the new value.
        editor.apply();
    }
    /**
     * Gives null when the key has never been stored.
     */
    String get(String key) {return _sharedPreferences.getString(key, null); }

    protected void put(String key, boolean value) {
        SharedPreferences.Editor editor = _sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }
    /**
     * Reading a key with a different type than it was stored with makes SharedPreferences throw
     * ClassCastException.
     */
    protected boolean get(String key, boolean def) {
        return _sharedPreferences.getBoolean(key, def);
    }

    void put(String key, int value) {
        SharedPreferences.Editor editor = _sharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }
    int get(String key, int def) {
        return _sharedPreferences.getInt(key, def);
    }
}
