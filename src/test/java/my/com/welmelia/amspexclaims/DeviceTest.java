/*
 * Drives the bridge of the first tab through the device features and checks what reaches the page
 * or the system. The features are location updates after a permission, a phone call after its
 * permission, fingerprint outcomes, the spin sound and the push token. Each test starts a fresh
 * MainActivity. Answers are read as the javascript: URL loaded last, in the form
 * javascript:fn('json','fn');.
 */
package my.com.welmelia.amspexclaims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest extends AppTest {

    private static Location at(double lat, double lng) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    @Test
    public void locationIsAskedForThenUpdatedUntilStopped() {
        MainActivity activity = start();
        WebView webView = tab(activity, 0);
        WebViewInterface bridge = bridge(webView);
        bridge.updateLocation("{}", "where");
        // Without the permission, the bridge asks for it with request code 2.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // One of the two permissions being granted is enough for onPermissionsResult to resume the
        // updates.
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        LocationManager locationManager = app().getSystemService(LocationManager.class);
        shadowOf(locationManager).simulateLocation(at(3.15, 101.71));
        // The page's callback name is both the function that is called and its last argument.
        String answer = "javascript:where('{\"lat\":\"3.15\",\"lng\":\"101.71\"}','where');";
        assertEquals(answer, await(webView, answer));

        bridge.stopLocationUpdate("{}", null);
        shadowOf(locationManager).simulateLocation(at(4.0, 100.0));
        shadowOf(Looper.getMainLooper()).idle();
        // After stopping, a new location loads nothing, so the last URL is still the first answer.
        assertEquals(answer, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void phonecallIsPlacedOnceCallPhoneIsGranted() {
        MainActivity activity = start();
        bridge(tab(activity, 0)).phonecall("{\"telno\":\"0312345678\"}", null);
        // The bridge asks in a dialog first; confirming it leads to the permission request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Robolectric records the permission request as a started activity; reading it here means
        // the next started activity read is the call.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.CALL_PHONE}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number given in the telno argument is the one dialed.
        assertEquals("tel:0312345678", call.getDataString());
    }

    @Test
    public void fingerprintOutcomeReachesTheAskingPage() {
        MainActivity activity = start();
        WebView webView = tab(activity, 0);
        bridge(webView).biometricAuthentication("{}", "auth");
        // The outcome is fed straight to the callback, as the system prompt would deliver it.
        activity.authenticationCallback.onAuthenticationSucceeded(null);
        String success = "javascript:auth('{\"success\":true}','auth');";
        assertEquals(success, await(webView, success));
        activity.authenticationCallback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
        // BIOMETRIC_ERROR_LOCKOUT arrives as errorCode 7 together with its message.
        String error = "javascript:auth('{\"success\":false,\"errorCode\":7,\"error\":\"Too many attempts\"}','auth');";
        assertEquals(error, await(webView, error));
    }

    @Test
    public void spinSoundPlaysUntilStopped() {
        // Every data source reports 500 ms of media and no prepare delay, so the shadow player can
        // start at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
        WebViewInterface bridge = bridge(tab(start(), 0));
        bridge.startSpinSound("{}", null);
        MediaPlayer mp = bridge.mp;
        assertTrue(mp.isPlaying());
        bridge.stopSpinSound("{}", null);
        assertNull(bridge.mp);
        // Stopping releases the player, which ends in the END state, and the bridge drops its
        // reference.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
    }

    @Test
    public void pushTokenIsAnsweredAlsoAfterARestart() {
        Robolectric.setupService(PushMessagingService.class).onNewToken("token-1");
        WebView webView = tab(start(), 0);
        bridge(webView).getRegistrationId("{}", "reg");
        assertEquals("javascript:reg('{\"regId\":\"token-1\"}','reg');", await(webView, "javascript:reg"));

        // Clearing the static token stands for a new process; the new activity reads the token
        // back from the preferences.
        MainActivity.regid = null;
        webView = tab(start(), 0);
        bridge(webView).getRegistrationId("{}", "reg");
        assertEquals("javascript:reg('{\"regId\":\"token-1\"}','reg');", await(webView, "javascript:reg"));
    }
}
