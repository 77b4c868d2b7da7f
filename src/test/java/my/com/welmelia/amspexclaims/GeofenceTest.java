/*
 * Checks the geofencing path end to end. notifyLocation stores the id-to-subject map and tries to
 * register geofences. GeofenceTransitionsIntentService then turns an entering event into a
 * notification carrying the subject. Failures surface either as an error callback to the page or
 * as a dialog whose message starts with "Location Error". Events are built by hand in the format
 * the service reads.
 */
package my.com.welmelia.amspexclaims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.WebView;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest extends AppTest {

    /** An entering event for the geofence, as Play services hands it to the service. */
    private static Intent entering(String id) {
        // The builder needs the region, expiry and transition type; the service itself only reads
        // the request id.
        Geofence geofence = new Geofence.Builder().setRequestId(id).setCircularRegion(3.15, 101.71, 500)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
        // The geofence is marshalled to bytes and placed in the list extra that
        // GeofencingEvent.fromIntent reads, alongside the transition extra.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        ArrayList<byte[]> geofences = new ArrayList<byte[]>();
        geofences.add(parcel.marshall());
        parcel.recycle();
        return new Intent(app(), GeofenceTransitionsIntentService.class)
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences);
    }

    private static String awaitDialog() throws InterruptedException {
        // Polls the looper for up to 10 seconds, since the connection failure is reported
        // asynchronously.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null) {
                return shadowOf(dialog).getMessage().toString();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog");
    }

    @Test
    public void enteringANotifiedPlaceShowsItsSubject() throws InterruptedException {
        bridge(tab(start(), 0)).notifyLocation("{\"locations\":[{\"id\":\"b1\",\"coord\":\"3.15,101.71\",\"subject\":\"Offer at KL\"},"
                + "{\"id\":\"b2\",\"coord\":\"5.41,100.33\",\"subject\":\"Offer at Penang\"}]}", "cb");
        // The subjects are stored by id as one JSON object under location.names.map.
        assertEquals("{\"b1\":\"Offer at KL\",\"b2\":\"Offer at Penang\"}", LocalStorage.getInstance(app()).getItem("location.names.map"));
        // No Play services here: the connection fails into the app's dialog
        assertTrue(awaitDialog().startsWith("Location Error"));

        // Entering b2 alone posts only the Penang subject.
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, entering("b2")).handleIntent();
        Notification notification = shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Offer at Penang", shadowOf(notification).getContentText());
    }

    @Test
    public void badLocationsAndFailedGeofencingAreReported() throws InterruptedException {
        WebView webView = tab(start(), 0);
        WebViewInterface bridge = bridge(webView);
        bridge.notifyLocation("not json", "cb");
        // Invalid JSON is answered with an error object to the page's callback.
        await(webView, "javascript:cb('{\"error\":");

        // A failed status is fed in as if the geofencing request had answered with it, and the
        // message for its code must appear in the dialog.
        bridge.onResult(new Status(GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES));
        assertTrue(awaitDialog().startsWith("Location Error: " + app().getString(R.string.geofence_too_many_geofences)));
    }
}
