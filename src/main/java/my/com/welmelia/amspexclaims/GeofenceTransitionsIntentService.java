/*
 * Handles each geofence event on the IntentService worker thread. It logs and drops errors,
 * ignores every transition except entering, and reads the id-to-subject JSON map kept in
 * LocalStorage under location.names.map. For every triggering geofence whose id is in the map, it
 * posts a notification with that subject. Tapping the notification opens MainActivity.
 */
package my.com.welmelia.amspexclaims;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started by Play services on a geofence transition: entering an offer's place shows a notification with
 * that place's subject, from the map of geofence id to subject that notifyLocation stored.
 */
public class GeofenceTransitionsIntentService extends IntentService {

    private static final String TAG = "GeofenceTransitions";
    private static final String CHANNEL = "offers";

    public GeofenceTransitionsIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null) {
            return;
        }
        if (event.hasError()) {
            Log.e(TAG, GeofenceErrorMessages.getErrorString(this, event.getErrorCode()));
            return;
        }
        String map = LocalStorage.getInstance(this).getItem("location.names.map");
        // Nothing is shown before a map has been stored, since there is no subject to show.
        if (event.getGeofenceTransition() != Geofence.GEOFENCE_TRANSITION_ENTER || map == null) {
            return;
        }
        JSONObject names;
        try {
            names = new JSONObject(map);
        }
        catch (JSONException e) {
            Log.e(TAG, "Invalid location.names.map", e);
            return;
        }
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // Creating a channel that already exists leaves it as it is, so this can run on every
        // event.
        notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent openApp = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        for (Geofence geofence : event.getTriggeringGeofences()) {
            // Geofences whose ids are not in the map get no notification.
            String subject = names.optString(geofence.getRequestId(), null);
            if (subject != null) {
                Notification notification = new Notification.Builder(this, CHANNEL)
                        .setSmallIcon(android.R.drawable.ic_dialog_map)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(subject)
                        .setContentIntent(openApp)
                        .setAutoCancel(true)
                        .build();
                // The id's hash serves as the notification id, so entering the same place again
                // replaces its notification instead of adding one.
                notificationManager.notify(geofence.getRequestId().hashCode(), notification);
            }
        }
    }
}
