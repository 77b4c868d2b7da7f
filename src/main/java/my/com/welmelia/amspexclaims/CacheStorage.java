/*
 * Stores strings by key in private preferences, each with the time it was written, and serves them
 * only while they are young enough.
 */
package my.com.welmelia.amspexclaims;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Cache of server answers, kept across restarts with the time each was stored.
 */
public class CacheStorage {

    private final SharedPreferences prefs;

    public CacheStorage(Context context) {
        prefs = context.getSharedPreferences("CacheStorage", Context.MODE_PRIVATE);
    }

    /**
     * @param maxAgeSeconds the oldest item served, in seconds; 0 serves any age
     * @return the stored item, or null when there is none or it is older than maxAgeSeconds
     */
    public String getItem(String key, long maxAgeSeconds) {
        // A missing time reads as 0, so with maxAgeSeconds 60 an unknown key counts as too old. An
        // item stored 90 s ago gives 90000 > 60000 and also answers null.
        long stored = prefs.getLong("time:" + key, 0);
        if (maxAgeSeconds > 0 && System.currentTimeMillis() - stored > maxAgeSeconds * 1000) {
            return null;
        }
        return prefs.getString("data:" + key, null);
    }

    public void setItem(String key, String value) {
        prefs.edit().putString("data:" + key, value).putLong("time:" + key, System.currentTimeMillis()).apply();
    }

    public void removeItem(String key) {
        prefs.edit().remove("data:" + key).remove("time:" + key).apply();
    }
}
