/*
 * Keeps each new push token in memory for the running app and in AppSettings.PREFS, so
 * MainActivity can read it back after a restart.
 */
package my.com.welmelia.amspexclaims;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Receives the push registration token, answered by getRegistrationId and kept for the next start.
 */
public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        MainActivity.regid = token;
        getSharedPreferences(AppSettings.PREFS, Context.MODE_PRIVATE).edit().putString("regid", token).apply();
    }
}
