/*
 * Turns a geofencing status code into a string resource, for logs and dialogs; codes without a
 * message of their own fall to the default case.
 */
package my.com.welmelia.amspexclaims;

import android.content.Context;

import com.google.android.gms.location.GeofenceStatusCodes;

/**
 * Readable messages for the geofencing status codes.
 */
public class GeofenceErrorMessages {

    /**
     * Used only through the static method; no instances are made.
     */
    private GeofenceErrorMessages() {
    }

    public static String getErrorString(Context context, int errorCode) {
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return context.getString(R.string.geofence_not_available);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return context.getString(R.string.geofence_too_many_geofences);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return context.getString(R.string.geofence_too_many_pending_intents);
            case GeofenceStatusCodes.GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION:
                return context.getString(R.string.geofence_insufficient_location_permission);
            case GeofenceStatusCodes.GEOFENCE_REQUEST_TOO_FREQUENT:
                return context.getString(R.string.geofence_request_too_frequent);
            default:
                // The unknown code is formatted into the message so the reader still sees which
                // code it was.
                return context.getString(R.string.unknown_geofence_error, errorCode);
        }
    }
}
