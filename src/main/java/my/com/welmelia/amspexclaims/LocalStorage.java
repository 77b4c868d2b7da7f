/*
 * A process-wide string store in private preferences, reached through one lazily built instance.
 */
package my.com.welmelia.amspexclaims;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small values of the app, kept across restarts.
 */
public class LocalStorage {

    private static LocalStorage instance = null;
    private final SharedPreferences prefs;

    private LocalStorage(Context context) {
        // The application context is kept, so the static instance never holds an activity, and it
        // does not matter which context the first caller passes.
        prefs = context.getApplicationContext().getSharedPreferences("LocalStorage", Context.MODE_PRIVATE);
    }

    public static synchronized LocalStorage getInstance(Context context) {
        if (instance == null) {
            instance = new LocalStorage(context);
        }
        return instance;
    }

    public String getItem(String key) {
        return prefs.getString(key, null);
    }

    public void setItem(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
