/*
 * Bridges JavaScript running in the app's WebViews to native Android features: each bridge method
 * takes a JSON args string plus the name of a JavaScript function, and answers later through
 * invokeCallback, which posts a javascript: URL onto the owning WebView. One instance serves one
 * WebView and keeps the host Activity, the callback map, the location listener registration, the
 * geofencing client and the sound player; cleanup() drops the view and activity so later answers
 * are skipped. Location data flows from updateLocation through the LocationListener methods back
 * to the stored update function. Geofences flow from notifyLocation through connection, removal in
 * onConnected and addition in onResult. invoke and httpGet serve localhost URLs from the app's
 * html directory and send others through the shared AsyncHttpClient, and invoke also keeps a
 * response cache.
 */
package my.com.welmelia.amspexclaims;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.github.ooxi.jdatauri.DataUri;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.CookieStore;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;
import cz.msebera.android.httpclient.cookie.Cookie;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript bridge exposed to the app's WebViews.
 * Also handles geofencing and location updates on behalf of the web code.
 */
public class WebViewInterface implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status>, LocationListener{

    /**
     * Host activity for dialogs, permission requests and intents, and the way to reach the
     * AppSettings application object through getApplication(). cleanup() sets it to null, so
     * bridge calls that touch it are expected only before then.
     */
    Activity mContext;
    /**
     * Tells the two onResult calls of one registration cycle apart. false means the pending result
     * belongs to the removal started in onConnected, and true means it belongs to the add that
     * onResult itself started.
     */
    private boolean mGeofencesAdded = false;
    private PendingIntent mGeofencePendingIntent;
    private static final String TAG = "WebViewInterface";
    /**
     * Created lazily by the first notifyLocation. Once it is non-null, later notifyLocation calls
     * run onConnected directly instead of connecting again.
     */
    private GoogleApiClient mGoogleApiClient = null;
    /**
     * Replaced wholesale by every notifyLocation. onResult adds its geofences only when the list
     * is non-null and non-empty, so an empty list leaves no fences registered after the removal
     * step.
     */
    private ArrayList<Geofence> mGeofenceList = null;

    /** Provides the method to callback the JavaScript method **/
    WebView webView = null;
    /**
     * The spin sound currently playing, or null. stopSpinSound releases it and clears the field,
     * so at most one player exists per instance.
     */
    MediaPlayer mp;

    private static final long GEOFENCE_EXPIRATION_IN_HOURS = 12;
    /** Provides the expiry time for a {@link com.google.android.gms.location.Geofence}. **/
    private static final long GEOFENCE_EXPIRATION_IN_MILLISECONDS =
            GEOFENCE_EXPIRATION_IN_HOURS * DateUtils.HOUR_IN_MILLIS;
    /**
     * Radius of the circular region given to every geofence built in notifyLocation, in meters.
     */
    private static final long GEOFENCE_RADIUS_IN_METERS = 500;
    private boolean mResolvingError = false;

    /**
     * Binds the bridge to one activity and one WebView. Every invokeCallback answer goes to this
     * WebView, so a bridge instance must not be shared between views.
     */
    WebViewInterface(Activity c, WebView wv) {
        mContext = c;
        webView = wv;
    }

    /**
     * Returns the JavaScript function that currently receives location events, or null once
     * updates have been stopped.
     */
    public String getLocationUpdateFunction() {
        return locationUpdateFunction;
    }

    /**
     * Setting webView to null turns every later invokeCallback and scan result into a no-op,
     * because those paths check the field before loading anything. Removing the listener stops the
     * location callbacks, which post to webView.
     */
    public void cleanup() {
        webView = null;
        mContext = null;
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Looks up the JavaScript callback stored under an event key ("scanQR" or
     * "biometricAuthentication"). It returns null if nothing was stored, and a later registration
     * under the same key replaces the earlier one.
     */
    public String getCallback(String event) {
        return this.mapCallbacks.get(event);
    }

    /**
     * Obtained on the first updateLocation call that has permission, then kept so that
     * stopLocationUpdate, cleanup and onLocationChanged can unregister this listener.
     */
    private LocationManager locationManager = null;

    /**
     * Starts or stops network location updates for JavaScript. The callback is stored first, so it
     * is already in place for the listener methods. A null callback unregisters and returns at
     * once, and it never asks for permission.
     */
    @JavascriptInterface
    public void updateLocation(final String args, final String callback) {

        locationUpdateFunction = callback;

        if (callback == null) {
            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }
            return;
        }

        // Runtime permission applies only on API 23 and later. The check asks for permission only
        // when neither fine nor coarse location is granted, so coarse alone is enough to go on to
        // requestLocationUpdates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            if (mContext.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) || mContext.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // When the platform says a rationale should be shown, the request waits for the
                // user to press OK. Cancel closes the dialog without a request, so updates do not
                // start and the callback gets nothing.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                        .setMessage("Please allow us access to location permission in order for us to provide you with information on offers when you're near our branches.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // Tell the WebViewInterface that this is the one to callback.
                                if (mContext instanceof MainActivity) {
                                    ((MainActivity) mContext).webViewInterface = WebViewInterface.this;
                                }
                                // MainActivity is pointed at this instance before both permissions
                                // are requested with request code 2, so the permission result can
                                // be handed to the bridge that asked.
                                mContext.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
                            }
                        })
                        .setNegativeButton("Cancel", null);
                builder.create().show();
            } else {
                // Tell the WebViewInterface that this is the one to callback.
                if (mContext instanceof MainActivity) {
                    ((MainActivity) mContext).webViewInterface = WebViewInterface.this;
                }
                mContext.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
            }
        } else {
            // Reuses the manager from an earlier call, so repeated calls do not fetch the system
            // service again.
            if (locationManager == null) {
                locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            }


            // The listener is this object. The request asks for network-provider fixes at most
            // every 5000 ms with a 0 m minimum distance, so any change in position can be
            // reported.
            if (locationManager != null) {
                // Callback every 5 seconds!
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0, this);
            }
        }
    }

    /**
     * Read by each LocationListener method when its posted runnable runs. If stopLocationUpdate
     * clears it in between, invokeCallback receives null and quietly skips the event.
     */
    private String locationUpdateFunction = null;

    /**
     * Changes only the target function. It neither registers nor removes the location listener.
     */
    public void setLocationUpdateFunction(String locationUpdateFunction) {
        this.locationUpdateFunction = locationUpdateFunction;

    }

    /**
     * Unregisters the listener and clears the target function. args and callback are ignored, and
     * no answer is sent back.
     */
    @JavascriptInterface
    public void stopLocationUpdate(final String args, final String callback) {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        locationUpdateFunction = null;
    }

    /**
     * Called by Javascript code to update the Cookies Set so that it can be shared by
     * embbeded webviews
     * @param args {"url":"{baseURL}" }
     * @param callback {}
     */
    @JavascriptInterface
    public void setBrowserCookies(final String args, final String callback) {

        // Malformed args are answered with {"error": message} and the method returns before any
        // cookie is touched.
        JSONObject request = null;
        JSONObject ret     = new JSONObject();
        try {
            request = new JSONObject(args);
        }
        catch (JSONException ex) {
            try {
                ret.put("error",ex.getMessage());
            }
            catch (JSONException jser) {
                // Cannot do anything more
            }
            invokeCallback(callback, ret);
            return;
        }

        final AppSettings appSettings = (AppSettings)mContext.getApplication();
        // With no "url" in args, the cookie origin falls back to the server URL held by
        // AppSettings.
        final String url              = request.optString("url",appSettings.getServerURL());
        // The view is captured now because cleanup() may clear the field before the posted
        // runnable runs. setAcceptThirdPartyCookies needs a real view.
        final WebView thisWebView     = webView;

        // CookieManager calls run on the WebView's thread through post, while the bridge method
        // itself returns straight away.
        thisWebView.post(new Runnable() {
            @Override
            public void run() {

                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                cookieManager.setAcceptThirdPartyCookies(thisWebView, true);

                // Copy Cookies from PersistentCookieStore into CookieManager
                PersistentCookieStore appCookieStore = appSettings.getAppCookieStore();
                if (appCookieStore != null) {

                    String domainUrl="";
                    try {
                        URL cookieUrl = new URL(url);
                        domainUrl = cookieUrl.getProtocol()+"://"+cookieUrl.getHost();
                        if (cookieUrl.getPort()>-1){
                            domainUrl += ":"+cookieUrl.getPort();
                        }
                        domainUrl +="/";
                    }
                    catch (MalformedURLException ex) {
                    }

                    List<Cookie> cookies = appCookieStore.getCookies();

                    // Set cookies
                    for (Cookie cookie : cookies) {
                        // Builds a Set-Cookie style string. For example, a secure cookie sid=abc
                        // with path "/" and domain "host" becomes "sid=abc; Secure; HttpOnly;
                        // Path=/; Domain=host; SameSite=None". Every cookie is set under the one
                        // domainUrl, whatever its own domain.
                        String cookieString = cookie.getName()+"="+cookie.getValue()+"; ";
                        if (cookie.isSecure()) {
                            cookieString += "Secure; ";
                        }
                        cookieString += "HttpOnly; Path="+cookie.getPath()+"; Domain="+cookie.getDomain()+"; SameSite=None";
                        cookieManager.setCookie(domainUrl,cookieString);
                    }
                }

                // Save!
                CookieSyncManager.getInstance().sync();
                // flush writes the cookies to persistent storage, and sync does the same through
                // the older CookieSyncManager API. Both run before the callback, so JavaScript can
                // load pages that rely on the cookies as soon as it is answered.
                cookieManager.flush();


                invokeCallback(callback,ret);
            }
        });
        return;
    }

    /**
     * Called by Javascript code to access all cached cookies (for testing purpose)
     * @param args {}
     * @param callback {"cookies": []}
     */
    @JavascriptInterface
    public void getCookies(final String args, final String callback) {

        // Reads cookies from the HTTP client's context attribute "http.cookie-store", not from
        // getAppCookieStore as setBrowserCookies does. The answer has the shape
        // {"cookies":[{key,value,end,path,domain,secure}...]}.
        AppSettings appSettings = (AppSettings)mContext.getApplication();
        CookieStore cookieStore = (CookieStore)appSettings.getClient().getHttpContext().getAttribute("http.cookie-store");
        JSONObject json = new JSONObject();
        JSONArray jcookies = new JSONArray();
        for (Cookie cookie: cookieStore.getCookies()) {
            JSONObject jcookie = new JSONObject();
            try {
                jcookie.put("key",cookie.getName());
                jcookie.put("value",cookie.getValue());
                // org.json removes a key when it is given a null value, so cookies with no expiry
                // date come back without an "end" key.
                jcookie.put("end",cookie.getExpiryDate());
                jcookie.put("path",cookie.getPath());
                jcookie.put("domain",cookie.getDomain());
                jcookie.put("secure",cookie.isSecure());
                // If one cookie fails to serialize it is left out, and the rest are still
                // reported.
                jcookies.put(jcookie);
            }
            catch (JSONException jsone) {

            }
        }
        try {
            json.put("cookies",jcookies);
        }
        catch (JSONException jsone) {

        }

        invokeCallback(callback,json);
    }

    /**
     * Expects {"locations":[{"id":..,"coord":"lat,lng","subject":..}]}. Each entry becomes an
     * enter-only geofence that never expires, with 300000 ms (five minutes) notification
     * responsiveness. If "locations" is missing, the list stays empty and re-registration removes
     * all existing fences.
     */
    @JavascriptInterface
    public void notifyLocation(final String args, final String callback) {
        Log.i(TAG,"notifyLocation called: "+args);
        JSONObject jlocations = null;
        JSONObject ret = new JSONObject();
        try {
            jlocations = new JSONObject(args);
        }
        catch (JSONException e) {
            try {
                ret.put("error",e.getMessage());
            }
            catch (JSONException ex) {
                // Cannot do anything more
            }
            invokeCallback(callback, ret);
            return;
        }

        JSONArray  jarray = jlocations.optJSONArray("locations");

        // The list is replaced before parsing. An error part-way returns early, so only the
        // entries parsed before the error remain in the list.
        mGeofenceList = new ArrayList<Geofence>();
        JSONObject map    = new JSONObject();

        if (jarray != null) {
            for (int i=0;i<jarray.length();i++) {
                try {
                    JSONObject jlocation = jarray.getJSONObject(i);
                    String     feature   = jlocation.getString("id");
                    // Only JSONException is handled here, so coord must be two numbers split by a
                    // comma. For example, "3.1,101.6" gives latitude 3.1 and longitude 101.6.
                    String[]   geoparts  = jlocation.getString("coord").split(",");
                    map.put(feature,jlocation.getString("subject"));
                    Geofence geofence = new Geofence.Builder().setRequestId(feature)
                            .setCircularRegion(Double.parseDouble(geoparts[0]), Double.parseDouble(geoparts[1]), GEOFENCE_RADIUS_IN_METERS).setExpirationDuration(Geofence.NEVER_EXPIRE)
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).setNotificationResponsiveness(300000).build();
                    mGeofenceList.add(geofence);
                }
                catch (JSONException e) {
                    try {
                        ret.put("error",e.getMessage());
                    }
                    catch (JSONException ex) {
                        // Cannot do anything more
                    }
                    // A single malformed location aborts the whole call with {"error": message},
                    // and the id map is not saved.
                    invokeCallback(callback, ret);
                    return;
                }
            }
            // Map of geofence id to subject
            LocalStorage.getInstance(mContext).setItem("location.names.map", map.toString());
        }

        // The first call connects, and connection runs onConnected. Later calls run onConnected
        // right away to replace the registered fences with the new list.
        if (mGoogleApiClient == null) {
            buildGoogleApiClient();
        }
        else {
            // Re-register the geofences with the new locations
            onConnected(null);
        }

    }
    /**
     * Builds a GoogleApiClient. Uses the addApi() method to request the LocationServices API.
     * Created to support Geofencing.
     */
    protected synchronized void buildGoogleApiClient() {
        // Registers this object for both connection success and failure, so connect() ends in
        // onConnected or onConnectionFailed. Each of these goes on to the geofence or error-dialog
        // path.
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();

    }

    /**
     * Switches the TAB context!
     * @param tabIndex The index of the tab [0,1,2,3...]
     */
    @JavascriptInterface
    public void switchTab(final int tabIndex) {

        // Does nothing unless the host is a MainActivity. The tab change is posted to the tab host
        // because bridge methods are invoked on a background thread, not the UI thread. No
        // callback is sent.
        if (mContext instanceof MainActivity) {
            final MainActivity mainContext = (MainActivity) mContext;
            mainContext.mTabHost.post(new Runnable() {
                @Override
                public void run() {
                    mainContext.mTabHost.setCurrentTab(tabIndex);
                }
            });
        }
    }

    /**
     * Share a URL
     * @param args Parameters: {"url":"<Link to be shared>","description":"<Description of link>"}
     * @param callback {}
     */
    @JavascriptInterface
    public void share(final String args, final String callback) {

        // Malformed args are answered with an error and nothing is shared.
        JSONObject request = null;
        JSONObject ret = new JSONObject();
        try {
            request = new JSONObject(args);
        }
        catch (JSONException ex) {
            try {
                ret.put("error",ex.getMessage());
            }
            catch (JSONException jser) {
                // Cannot do anything more
            }
            invokeCallback(callback, ret);
            return;
        }
        String url = request.optString("url",null);

        // Both a missing url and an empty one are reported as "URL not provided". Success sends no
        // callback at all.
        if (url == null || url.length() == 0) {
            try {
                ret.put("error","URL not provided");
            }
            catch (JSONException e) {
            }
            invokeCallback(callback, ret);
            return;
        }

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        // The subject uses "description" and falls back to the URL itself. For example, {"url":u}
        // shares u as both subject and text.
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
                request.optString("description",url)
        );
        sharingIntent.putExtra(Intent.EXTRA_TEXT, url);
        mContext.startActivity(Intent.createChooser(sharingIntent, "Share link!"));
        return;

    }

    /**
     * getClientVersion.
     * @param args {}
     * @param callback {"version":versionNo}
     */
    @JavascriptInterface
    public void getClientVersion(final String args, final String callback) {
        // "version" defaults to 0 when the ClientVersion preferences have never stored one.
        SharedPreferences settings = mContext.getSharedPreferences("ClientVersion",Context.MODE_PRIVATE);
        int version = settings.getInt("version",0);
        JSONObject json = new JSONObject();
        try {
            json.put("version",version);
            // Keys are added in order, so a failed package lookup leaves out appVersion and appId
            // but still sends version.
            json.put("appVersion",mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            json.put("appId",((AppSettings)mContext.getApplication()).getAppId());
        }
        catch (JSONException | PackageManager.NameNotFoundException e) {
        }
        invokeCallback(callback,json);
    }

    /**
     * Shows a Toast.
     * @param msg The toast message shown
     */
    @JavascriptInterface
    public void showToast(final String msg) {
        // Shows the message for a short time. There is no callback and no JSON parsing, so msg is
        // displayed exactly as passed.
        Toast toast = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Maps an event name to the JavaScript callback waiting for it. Only the latest callback per
     * event is kept.
     */
    Map<String,String> mapCallbacks = new HashMap<String, String>();

    /**
     * Scans a QR Code using Zxing barcode scanner
     * @param message The prompt text asking user to scan a QR Code
     * @param callback The callback function to be executed on completion of scan, i.e. the result is in global variable scanQRCode
     */
    @JavascriptInterface
    public void scanQR(final String message, final String callback) {

        // The callback is stored before the scan starts, because the result comes back later
        // through the activity and onScanResult reads it from here. scanQR and scanQR2 share this
        // key, so overlapping scans answer only the latest caller.
        mapCallbacks.put("scanQR",callback);

        IntentIntegrator integrator = new IntentIntegrator(mContext);

        // Uses the project's capture activity, limits decoding to QR codes and leaves orientation
        // unlocked. The prompt text is shown to the user while scanning.
        integrator.setCaptureActivity(CaptureActivityAnyOrientation.class);
        integrator.setDesiredBarcodeFormats("QR_CODE");
        integrator.setPrompt(message);
        integrator.setBeepEnabled(true);
        integrator.setOrientationLocked(false);
        integrator.initiateScan();

    }

    /**
     * scanQR2
     * @param args {"title":"prompt text", "scanIncludes":[scanIncludes]}
     * ScanIncludes is a JSON Array where each element is an represents an object with the following properties:
     * {"regExp":"regular expression", "return":{ valid JSON to return to javascript callback for this qr code}, "executeJS":"valid Javascript code, referenceable using data.<tag> of matching return JSON"}
     * @param callback {"data":json}
     */
    @JavascriptInterface
    public void scanQR2(final String args, final String callback) {

        JSONObject request = null;
        JSONObject ret = new JSONObject();
        // Null or empty args fall back to an empty request, which gives the default title and no
        // scanIncludes.
        if (args != null && args.length()>0) {
            try {
                request = new JSONObject(args);
            } catch (JSONException ex) {
                try {
                    ret.put("error", ex.getMessage());
                } catch (JSONException jser) {
                    // Cannot do anything more
                }
                invokeCallback(callback, ret);
                return;
            }
        }
        else {
          request = new JSONObject();
        }
        String title      = request.optString("title","Scan QR Code");
        JSONArray scanIncludes = request.optJSONArray("scanIncludes");

        mapCallbacks.put("scanQR",callback);

        IntentIntegrator integrator = new IntentIntegrator(mContext);

        integrator.setCaptureActivity(CaptureActivityAnyOrientation.class);
        integrator.setDesiredBarcodeFormats("QR_CODE");
        // scanIncludes reaches the capture activity as a JSON string extra. onScanResult uses the
        // presence of the returned SCAN_INCLUDE extra to pick the scanQR2 answer format.
        if (scanIncludes != null) {
            integrator.addExtra("scanIncludes",scanIncludes.toString());
        }
        integrator.setPrompt(title);
        integrator.setBeepEnabled(true);
        integrator.setOrientationLocked(false);
        integrator.initiateScan();

    }

    /**
     * Answers the scanQR or scanQR2 callback with a scan's result.
     * scanQR gets the scanned text, also set as the global scanQRCode. scanQR2 gets {"data": the "return" JSON of
     * the scanIncludes entry that the code matched}, and that entry's "executeJS" runs with data bound to it.
     * @param result The result of the scan
     * @param intent The result intent of the scan, holding the matched entry in "scanInclude" for scanQR2
     */
    void onScanResult(IntentResult result, Intent intent) {
        // Read before the checks so both result formats answer the same stored callback.
        final String callback = getCallback("scanQR");
        // A cancelled scan has null contents. In that case, or after cleanup(), nothing is sent
        // and the callback is never answered.
        if (result.getContents() == null || webView == null) {
            return;
        }
        String include = intent.getStringExtra(CaptureActivityAnyOrientation.SCAN_INCLUDE);
        if (include == null) {
            // Backslashes are doubled first so the backslashes added by later steps are not
            // doubled again. "%" becomes "%25" because javascript: URLs are percent-decoded. For
            // example, a'b 50% turns into a\'b 50%25 and reads as a'b 50% in JavaScript.
            final String escaped = result.getContents().replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r").replace("%", "%25");
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        // Both this runnable and invokeCallback post to the same view's queue, so
                        // the global scanQRCode is set before the callback runs.
                        webView.loadUrl("javascript:scanQRCode='" + escaped + "';");
                    }
                }
            });
            invokeCallback(callback, result.getContents(), true);
            return;
        }
        try {
            // Only this entry's "return" value is sent, as {"data": value}. If "return" is absent,
            // data is null, org.json drops the key, and the callback gets {}.
            JSONObject jinclude = new JSONObject(include);
            final Object data = jinclude.opt("return");
            final String executeJS = jinclude.optString("executeJS", "");
            JSONObject ret = new JSONObject();
            ret.put("data", data);
            invokeCallback(callback, ret);
            if (executeJS.length() > 0) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (webView != null) {
                            // The script is wrapped as a function with a data parameter. For
                            // example, executeJS "go(data.id)" with return {"id":5} loads
                            // javascript:(function(data){go(data.id)})({"id":5}). "%" is encoded
                            // after assembly so the code and the data both survive decoding.
                            webView.loadUrl(("javascript:(function(data){" + executeJS + "})(" + data + ");").replace("%", "%25"));
                        }
                    }
                });
            }
        }
        catch (JSONException e) {
            // A malformed entry is only logged, and the scanQR2 callback is not answered.
            Log.e(TAG, "Invalid scanInclude: " + include, e);
        }
    }

    /**
     * Calls callback(text, callbackName, doNotParse) with the text escaped into a single-quoted
     * literal. Null data becomes ''. For example, "it's" sent to cb with true loads
     * javascript:cb('it\'s','cb', true);. A missing view or empty callback name sends nothing.
     */
    protected void invokeCallback(final String callback, final String data, final boolean doNotParse) {
        if (webView != null && callback != null && callback.length() > 0) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    String escaped = (data == null) ? "" : data.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r").replace("%", "%25");
                    // Checked again inside the runnable because cleanup() may clear the field
                    // between post and run.
                    if (webView != null) {
                        webView.loadUrl("javascript:" + callback + "('" + escaped + "','" + callback + "', "+doNotParse+");");
                    }
                }
            });
        }
    }

    /**
     * Sends the object's JSON text with only two arguments and no doNotParse flag, so the
     * JavaScript side decides how to read it. The escaping matches the string variant.
     */
    protected void invokeCallback(final String callback, final JSONObject data) {
        if (webView != null && callback != null && callback.length() > 0) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    String escaped = (data == null) ? "" : data.toString().replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r").replace("%", "%25");
                    if (webView != null) {
                        webView.loadUrl("javascript:" + callback + "('" + escaped + "','" + callback + "');");
                    }
                }
            });
        }
    }

    /**
     * Same as the JSONObject variant, for array results such as a JSON array response from httpGet
     * or invoke.
     */
    protected void invokeCallback(final String callback, final JSONArray data) {
        if (webView != null && callback != null && callback.length() > 0) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    String escaped = (data == null) ? "" : data.toString().replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r").replace("%", "%25");
                    if (webView != null) {
                        webView.loadUrl("javascript:" + callback + "('" + escaped + "','" + callback + "');");
                    }
                }
            });
        }
    }

    /**
     * Returns the push messaging registration token
     * @param callback the callback javascript [passed as a string]
     */
    @JavascriptInterface
    public void getRegistrationId(final String args, final String callback) {

        // When MainActivity.regid is null, org.json drops the key and the callback receives {}.
        JSONObject json = new JSONObject();
        try {
            json.put("regId",MainActivity.regid);
        }
        catch (JSONException jsone) {

        }
        invokeCallback(callback,json);
    }

    @JavascriptInterface
    public void getBaseURL(final String args, final String callback) {
        // Answers {"baseURL": value} with the server URL currently held by AppSettings.
        JSONObject json = new JSONObject();
        try {
            json.put("baseURL", ((AppSettings)mContext.getApplication()).getServerURL());
        }
        catch (JSONException jsone) {

        }
        invokeCallback(callback,json);
    }

    @JavascriptInterface
    public void setBaseURL(final String args, final String callback) {

        // Malformed args are treated as {}. Blank or whitespace-only values are ignored, so the
        // stored server URL changes only for a non-empty trimmed value. No callback is sent.
        JSONObject argsJson = null;
        try {
            argsJson = new JSONObject(args);
        }
        catch (JSONException e) {
            argsJson = new JSONObject();
        }
        String newURL = argsJson.optString("baseURL","");
        if (newURL==null) {
            newURL = "";
        }
        newURL = newURL.trim();
        if (newURL.length()>0) {
            ((AppSettings) mContext.getApplication()).setServerURL(newURL);
        }
    }

    @JavascriptInterface
    public void callInAllTabs(final String args, final String callback) {

        JSONObject argsJson = null;
        try {
            argsJson = new JSONObject(args);
        }
        catch (JSONException e) {
            argsJson = new JSONObject();
        }
        // "method" is inserted into the script as it is, while "args" is escaped into a
        // single-quoted string. For example, {"method":"refresh","args":"x"} loads javascript:if
        // (typeof(refresh) != 'undefined') refresh('x'); so tabs without that function are
        // skipped.
        final String method  = argsJson.optString("method",null);
        String methodArgs    = argsJson.optString("args",null);
        if (methodArgs != null) {
            methodArgs = methodArgs.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r").replace("%", "%25");
        }
        AppSettings appSettings = (AppSettings)mContext.getApplication();
        // Nothing happens when AppSettings holds no main activity. callback is never answered.
        final MainActivity activity = appSettings.getMainActivity();
        if (activity != null) {
            final String args2 = methodArgs;
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // The tab count comes from R.array.tab_pages, and fragments are found by the
                    // tags "0", "1", and so on. Tabs whose fragment or view does not exist yet are
                    // skipped.
                    int tabs = activity.getResources().getStringArray(R.array.tab_pages).length;
                    for (int i=0;i<tabs;i++) {
                        MainActivity.PlaceholderFragment frg = (MainActivity.PlaceholderFragment)activity.getSupportFragmentManager().findFragmentByTag(Integer.toString(i,10));
                        if (frg != null) {
                            if (frg.webView != null) {
                                frg.webView.loadUrl("javascript:if (typeof(" + method + ") != 'undefined') " + method + "('" + args2 + "');");
                            }
                        }
                    }
                }
            });
        }
    }

    @JavascriptInterface
    public void alert(final String args, final String callback) {
        // Malformed args are treated as {}. The title defaults to the app title and is replaced
        // only when "title" is present.
        JSONObject argsJson = null;
        try {
            argsJson = new JSONObject(args);
        }
        catch (JSONException e) {
            argsJson = new JSONObject();
        }
        final JSONObject ret = new JSONObject();
        String title = argsJson.optString("title",null);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(((AppSettings)mContext.getApplication()).getAppTitle());
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(argsJson.optString("message",""));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                invokeCallback(callback,ret);
            }
        });
        // The dialog cannot be cancelled, so OK is the only way out and the callback always
        // receives {} exactly once.
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    @JavascriptInterface
    public void confirm(final String args, final String callback) {
        // Yes answers the callback with the string "true" and doNotParse set. No answers "false"
        // only when "return_false" is true, so by default a refusal sends nothing.
        JSONObject argsJson = null;
        try {
            argsJson = new JSONObject(args);
        }
        catch (JSONException e) {
            argsJson = new JSONObject();
        }
        final JSONObject ret = new JSONObject();
        String title = argsJson.optString("title",null);
        final boolean bReturnFalse = argsJson.optBoolean("return_false",false);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(((AppSettings)mContext.getApplication()).getAppTitle());
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(argsJson.optString("message",""));
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                invokeCallback(callback,"true",true);
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (bReturnFalse) {
                    invokeCallback(callback,"false",true);
                }
            }
        });
        // The dialog stays cancellable, so back or an outside tap closes it without any callback.
        builder.show();
    }

    /**
     * Makes a phone call after the user confirms it.
     * If the CALL_PHONE permission is missing, the number is saved and the permission is requested.
     * @param args The args specified by the Java javascript interface of the form {"telno":"telephone number"}
     * @param callback unused
     */
    @JavascriptInterface
    public void phonecall(final String args, final String callback) {

        // Malformed args are treated as {}. The confirmation dialog shows telno as given, and the
        // default is an empty number.
        JSONObject argsJson = null;
        try {
            argsJson = new JSONObject(args);
        }
        catch (JSONException e) {
            argsJson = new JSONObject();
        }

        final String phoneno = argsJson.optString("telno", "");

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Call Now");
        builder.setMessage(phoneno);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                final Intent intentAction = new Intent(Intent.ACTION_CALL,
                        Uri.parse("tel:"+phoneno));
                try {
                    // On API 23 and later without CALL_PHONE, the number is stored in AppSettings
                    // before permission is requested with code 3, so the permission result can
                    // still reach it after this dialog is gone.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mContext.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                        ((AppSettings)mContext.getApplication()).setPhoneNo(phoneno);

                        ActivityCompat.requestPermissions(mContext, new String[]{Manifest.permission.CALL_PHONE}, 3);

                    } else {
                        mContext.startActivity(intentAction);
                    }
                }
                catch (SecurityException ex) {
                    // A SecurityException from either branch is reported in a non-cancellable
                    // dialog. The JavaScript callback is never answered on any path.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(((AppSettings)mContext.getApplication()).getAppTitle());
                    builder.setMessage("Unable to place call");
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int arg1) {
                            dialog.dismiss();
                        }
                    });
                    builder.setCancelable(false);
                    builder.create();
                    builder.show();
                }
            }
        });
        builder.setNegativeButton(android.R.string.no, null);
        builder.show();
    }

    /**
     * Opens a WebActivity popup, passing the args through to it.
     * @param args The args specified by the Java javascript interface of the form {"title":"Title","url":"https://www.example.com"}
     */
    @JavascriptInterface
    public void popup(final String args, final String callback) {

        // Hide Keyboard so it does not pop if keyboard was up
        Activity activity = mContext;
        // The keyboard is hidden on the UI thread first. The activity is then started 250 ms later
        // from the app's background executor, and the start hops back to the UI thread. The local
        // activity reference keeps the chain working even if mContext is cleared meanwhile.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = activity.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                // Open the popup shortly after hiding the keyboard
                ((AppSettings)mContext.getApplication()).getBackgroundExecutor().schedule(new Runnable() {
                    @Override
                    public void run() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(activity, WebActivity.class);
                                intent.putExtra("args", args);
                                // The raw args string is passed unchanged as the "args" extra. The
                                // result returns to this activity with WebActivity.REQUEST_CODE,
                                // and callback is not used here.
                                activity.startActivityForResult(intent, WebActivity.REQUEST_CODE);
                            }
                        });
                    }
                }, 250, TimeUnit.MILLISECONDS);
            }
        });
    }

    /**
     * Makes a popup call using an external browser.
     * HENCE THERE IS NO CALLBACK (as the callback is lost)...
     * @param args The args specified by the Java javascript interface of the form {"url":"url"}
     */
    @JavascriptInterface
    public void popupS(final String args, final String callback) {

        JSONObject argsJson = null;
        try {
            argsJson = new JSONObject(args);
        }
        catch (JSONException e) {
            argsJson = new JSONObject();
        }

        // Malformed args are treated as {}, so a missing url opens an empty URI.
        final String url        = argsJson.optString("url", "");

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The intent is first pinned to one browser package. If that package is missing,
        // ActivityNotFoundException clears the pin and retries with any app that can view the URI.
        intent.setPackage("com.android.chrome");
        try {
            mContext.startActivity(intent);
        }
        catch (ActivityNotFoundException ex) {
            intent.setPackage(null);
            mContext.startActivity(intent);
        }
        catch (SecurityException ex) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(((AppSettings)mContext.getApplication()).getAppTitle());
            builder.setMessage("Unable to open browser");
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            builder.create();
            builder.show();
        }

    }

    /**
     * Closes the current activity, unregistering its WebView.
     */
    @JavascriptInterface
    public void close(final String args, final String callback) {

        ((AppSettings)mContext.getApplication()).removeWebView(webView);

        // The view is taken out of the AppSettings registry, and cleared as root if it held that
        // role, before the activity finishes. This stops callInAllViews and callInRootWebView from
        // targeting a closing view. The activity ends with RESULT_OK.
        if(((AppSettings)mContext.getApplication()).getRootWebView()==webView ) {
            ((AppSettings)mContext.getApplication()).setRootWebView(null);
        }
        Intent intent = new Intent();
        mContext.setResult(Activity.RESULT_OK, intent);
        mContext.finish();
    }

    /**
     * Marks this view as the target of callInRootWebView. close() clears the mark when this view
     * is the root.
     */
    @JavascriptInterface
    public void setRootWebview(final String args, final String callback) {
        ((AppSettings)mContext.getApplication()).setRootWebView(webView);
    }

    @JavascriptInterface
    public void callInRootWebView(final String args, final String callback) {

        JSONObject argsJson = null;
        try {
            argsJson = new JSONObject(args);
        }
        catch (JSONException e) {
            argsJson = new JSONObject();
        }
        // Uses the same call format as callInAllTabs, aimed at the single root view. Nothing is
        // sent when no root has been set.
        final String method  = argsJson.optString("method",null);
        String methodArgs    = argsJson.optString("args",null);
        if (methodArgs != null) {
            methodArgs = methodArgs.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r").replace("%", "%25");
        }
        AppSettings appSettings = (AppSettings)mContext.getApplication();
        final WebView  rootWebView = appSettings.getRootWebView();
        if (rootWebView != null) {
            final String args2 = methodArgs;
            rootWebView.post(new Runnable() {
                @Override
                public void run() {
                    rootWebView.loadUrl("javascript:if (typeof(" + method + ") != 'undefined') " + method + "('" + args2 + "');");
                }
            });
        }
    }

    @JavascriptInterface
    public void callInAllViews(final String args, final String callback) {
        JSONObject argsJson = null;
        try {
            argsJson = new JSONObject(args);
        }
        catch (JSONException e) {
            argsJson = new JSONObject();
        }
        final String method  = argsJson.optString("method",null);
        String methodArgs    = argsJson.optString("args",null);
        if (methodArgs != null) {
            methodArgs = methodArgs.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r").replace("%", "%25");
        }
        AppSettings appSettings = (AppSettings) mContext.getApplication();
        // Every registered view gets the call, this one included. Inside the loop the local
        // webView hides the field, so the null check in the runnable tests the captured view, not
        // this bridge's view.
        List<WebView> views = appSettings.getAllWebViews();
        for (final WebView webView : views) {
            final String args2 = methodArgs;

            webView.post(new Runnable() {
                @Override
                public void run() {
                    if(webView != null) {
                        webView.loadUrl("javascript:if (typeof(" + method + ") != 'undefined') " + method + "('" + args2 + "');");
                    }
                }
            });
        }
    }

    /**
     * Runs when a GoogleApiClient object successfully connects.
     * Removes the registered geofences; the new ones are added in onResult().
     * @param connectionHint
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        // Called on connection and directly by notifyLocation. Every fence registered with the
        // shared pending intent is removed, and onResult adds the current list once the removal
        // succeeds.
        Log.i(TAG, "Connected to GoogleApiClient");

        // Reset the boolean flag since geofences have not yet been added.
        mGeofencesAdded = false;

        try {
            // A SecurityException is only logged. Then no onResult follows, and the new list is
            // not registered.
            LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient,
                    getGeofencePendingIntent()
            ).setResultCallback(this);
        } catch (SecurityException securityException) {
            // Catch exception generated if the app doesn't hold the
            // ACCESS_FINE_LOCATION permission.
            logSecurityException(securityException);
        }
    }

    /**
     * Handles errors generated when transactions with Geofences are requested. This must be done because
     * this app requested the ACCESS_FINE_LOCATION permission when requesting a geofence transaction.
     * @param securityException exception thrown by Android when insufficient permissions exist to make a Geofence
     *                          transaction request. This app requests the ACCESS_FINE_LOCATION permission when requesting
     *                          a geofence for a particular offer range.
     *
     */
    private void logSecurityException(SecurityException securityException) {
        // Only logs. Callers keep their previous state, and JavaScript receives no error.
        Log.e(TAG, "Invalid location permission. "
                + "You need to use ACCESS_FINE_LOCATION with geofences", securityException);
    }

    /**
     * Called when the connection gets suspended; only logs it.
     * @param cause
     */
    @Override
    public void onConnectionSuspended(int cause)
    {
        // Only logs. No reconnect is attempted, and mGoogleApiClient keeps the same client.
        Log.i(TAG, "Connection suspended");

    }

    /**
     * Called when the connection to Google Play services fails.
     * Shows an error message asking the user to check the location settings.
     * @param result
     */
    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        // Shows "Location Error: message" or "Location Error." followed by settings advice. No
        // resolution is started, and OK only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(((AppSettings) mContext.getApplication()).getAppTitle());
        String msg = "Location Error";
        if (result.getErrorMessage() != null) {
            msg += ": "+result.getErrorMessage();
        } else {
            msg += ".";
        }
        msg += "\nPlease ensure Location Service is turned on and in Settings->Location->Mode ensure 'High accuracy (Use GPS, Wi-Fi and mobile networks to determine location)' is selected.";

        builder.setMessage(msg);
        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // Nothing for now
            }
        });
        builder.create();
        builder.show();

    }

    /**
     * Returns the current GeofencingRequest object.
     * @return a GeofencingRequest object for the list of geofences to be added.
     */
    private GeofencingRequest getGeofencingRequest() {
        // INITIAL_TRIGGER_ENTER makes a device that is already inside a fence report an enter
        // event at registration. onResult calls this only with a non-empty list.
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(mGeofenceList);
        return builder.build();
    }

    /**
     * Creates a {@link PendingIntent} to be used for issuing the transition(entry, dwell, exit) events.
     * @return a PendingIntent that triggers the Geofence.
     */
    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (mGeofencePendingIntent != null) {
            // Returns the stored intent when one exists, and otherwise builds a new one below.
            return mGeofencePendingIntent;
        }

        // Targets GeofenceTransitionsIntentService with request code 0. Every call therefore
        // yields a matching intent, which lets the removal in onConnected clear fences added by an
        // earlier cycle.
        Intent intent = new Intent(mContext, GeofenceTransitionsIntentService.class);
        // We use FLAG_UPDATE_CURRENT so that we get the same pending intent back when calling
        // addGeofences() and removeGeofences().
        return PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Runs when the result of calling addGeofences() and removeGeofences() becomes available. Either method can complete successfully or with an error.
     * After a successful removal the current geofence list is added.
     *
     * @param status The Status returned through a PendingIntent when addGeofences() or
     *               removeGeofences() get called.
     */
    @Override
    public void onResult(Status status) {
        // For example, notifyLocation with two locations leads to onConnected removing the old
        // fences. That removal succeeds with the flag false, so the flag becomes true and the two
        // fences are added. That add succeeds with the flag true and only logs. Any failure shows
        // GeofenceErrorMessages' text in a dialog.
        if (status.isSuccess()) {
            if (!mGeofencesAdded) {
                mGeofencesAdded = true;
                Log.i(TAG, "Geofences Success Removal");

                // With an empty list the cycle ends after the removal, which clears every fence
                // this app registered through the shared intent.
                if (mGeofenceList != null && mGeofenceList.size() > 0) {
                    try {

                        LocationServices.GeofencingApi.addGeofences(
                                mGoogleApiClient,
                                getGeofencingRequest(),

                                getGeofencePendingIntent()
                        ).setResultCallback(this); // Result processed in onResult().
                    } catch (SecurityException securityException) {
                        // Catch exception generated if the app doesn't hold the
                        // ACCESS_FINE_LOCATION permission.
                        logSecurityException(securityException);
                    }
                }
            } else {
                Log.i(TAG, "Geofences Success Add");
            }
        } else {
            // Get the status code for the error and show it using a user-friendly message.
            String errorMessage = GeofenceErrorMessages.getErrorString(mContext,
                    status.getStatusCode());
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(((AppSettings) mContext.getApplication()).getAppTitle());
            String msg = "Location Error: " + errorMessage;
            msg += "\nPlease ensure Location Service is turned on and in Settings->Location->Mode ensure 'High accuracy (Use GPS, Wi-Fi and mobile networks to determine location)' is selected.";
            builder.setMessage(msg);
            builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    // Nothing for now
                }
            });
            builder.create();
            builder.show();
        }
    }

    /**
     * Called when the location has changed.
     * Updates are requested in updateLocation every 5 seconds.
     * @param location Location
     */
    @Override
    public void onLocationChanged(Location location) {
        // Once the target function has been cleared, the next fix unregisters this listener, so
        // updates stop even if removeUpdates was not called.
        if (locationUpdateFunction == null) {
            // No listener left, stop receiving updates
            locationManager.removeUpdates(this);
            return;
        }
        // Coordinates are sent as strings, not numbers. For example, {"lat":"3.1","lng":"101.6"}.
        // A null location sends two empty strings.
        String lati = "";
        String lngi = "";
        if (location!=null) {
            lati = Double.toString(location.getLatitude());
            lngi = Double.toString(location.getLongitude());
        }
        final String lat = lati;
        final String lng = lngi;
        // The outer post reads locationUpdateFunction on the view's thread, and invokeCallback
        // then posts the script again. The answer therefore runs two queue turns later.
        webView.post(new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("lat", lat);
                    json.put("lng", lng);
                } catch (JSONException e) {
                }
                invokeCallback(locationUpdateFunction, json);
            }
        });
    }

    /**
     * Called when the Provider (for example, LocationManager.NETWORK_PROVIDER and LocationManager.GPS_PROVIDER) status changed.
     * Under normal operations, the status remains AVAILABLE.
     * Each Provider can also send extra information using Bundle which is disposed.
     * @param provider provider
     * @param status status
     * @param extras extra
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Known provider states become names, and any other code is sent as its decimal text. For
        // example, an unrecognised 7 is sent as "7".
        String statusString = "UNKNOWN";
        switch (status) {
            case LocationProvider.AVAILABLE:
                statusString = "AVAILABLE";
                break;
            case LocationProvider.OUT_OF_SERVICE:
                statusString = "OUT_OF_SERVICE";
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                statusString = "TEMPORARILY_UNAVAILABLE";
                break;
            default:
                statusString = Integer.toString(status);
                break;
        }
        final String returnValue = statusString;
        // Status reports go to the same function as positions, so JavaScript has to tell them
        // apart by the "status" key as opposed to "lat"/"lng".
        webView.post(new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("status", returnValue);
                } catch (JSONException e) {
                }
                invokeCallback(locationUpdateFunction, json);
            }
        });
    }

    /**
     * Called when the Provider (for example, LocationLocationManager.NETWORK_PROVIDER and LocationLocationManager.GPS_PROVIDER) is enabled by the user.
     * @param provider provider
     */
    @Override
    public void onProviderEnabled(String provider) {
        // Sends {"status":"ENABLED"} to the current location function when the provider is
        // switched on. Nothing is sent if that function is null.
        webView.post(new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("status", "ENABLED");
                } catch (JSONException e) {
                }
                invokeCallback(locationUpdateFunction, json);
            }
        });
    }

    /**
     * Called when the Provider (for example, LocationManager.NETWORK_PROVIDER and LocationManager.GPS_PROVIDER) is disabled by the user.
     * If requestLocationUpdates are called on an already "disabled" Provider, method is not called, and onStatusChanged(String, int, Bundle) with status=OUT_OF_SERVICE is called.
     * @param provider provider
     */
    @Override
    public void onProviderDisabled(String provider) {
        // Sends {"status":"DISABLED"} to the current location function. This is the same channel
        // and shape as onProviderEnabled.
        webView.post(new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("status", "DISABLED");
                } catch (JSONException e) {
                }
                invokeCallback(locationUpdateFunction, json);
            }
        });
    }

    @JavascriptInterface
    public void biometricAuthentication(final String args, final String callback) {
        // Uses the app's main activity, not mContext, so a main activity must exist. The callback
        // is stored under "biometricAuthentication", and the activity is pointed at this bridge so
        // the prompt's outcome can find both.
        AppSettings appSettings = (AppSettings) mContext.getApplication();
        final MainActivity activity = appSettings.getMainActivity();
        mapCallbacks.put("biometricAuthentication",callback);
        // Tell the MainActivity that this is the one to callback.
        activity.webViewInterface = WebViewInterface.this;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.showBiometricPrompt();
                }
            });

    }

    @JavascriptInterface
    public void backToRoot(final String args, final String callback) {
        // Finishes with the WebActivity.BACK_TO_ROOT result code, so the activity that started
        // this one decides how to return to the root.
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mContext.setResult(WebActivity.BACK_TO_ROOT, intent);
        mContext.finish();
    }

    @JavascriptInterface
    public void mapMenu(final String args, final String callback) {

        JSONObject argsJson = null;
        try {
            argsJson = new JSONObject(args);
        }
        catch (JSONException e) {
            argsJson = new JSONObject();
        }
        final JSONObject ret = new JSONObject();
        // The location is URI-encoded with commas kept. For example, "3.1,101.6" stays the same
        // and "Main St" becomes "Main%20St". The callback is never answered.
        final String location = Uri.encode(argsJson.optString("location", ""), ",");
        CharSequence[] items = {"Google Maps", "Waze"};

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Choose an app:");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The first item uses the maps app package when it resolves, and otherwise the web
                // URL. The second item opens its scheme URL, and when no app handles it,
                // ActivityNotFoundException sends the user to the store page instead.
                if (which == 0) {
                    // Open the Google Maps app
                    Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + location);
                    Intent maps = new Intent(Intent.ACTION_VIEW,gmmIntentUri);
                    maps.setPackage("com.google.android.apps.maps");
                    // Check if the Google Maps app is installed.
                    if (maps.resolveActivity(mContext.getPackageManager()) != null) {
                        mContext.startActivity(maps);
                    }else{
                        // Otherwise, open the Google Maps website.
                        maps = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://maps.google.com/?q=" + location));
                        mContext.startActivity(maps);
                    }
                } else if (which == 1) {
                    // Open the Waze app
                    try {
                        String wazeUrl = "waze://?q=" + location;
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(wazeUrl));
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                        mContext.startActivity(intent);
                    }
                }
            }
        });
        builder.show();
    }

    @JavascriptInterface
    public void startSpinSound(final String args, final String callback) {
        // The previous player is stopped first, so repeated calls restart the sound instead of
        // overlapping.
        stopSpinSound(args, callback);
        try {
            AssetFileDescriptor descriptor = mContext.getAssets().openFd("audio/Roulette.wav");
            mp = new MediaPlayer();

            // The asset is opened as a descriptor with offset and length because it lives inside
            // the APK. The descriptor can be closed once setDataSource has returned.
            mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();


            // prepare() is synchronous, so start() follows at once. Any failure is only printed,
            // and JavaScript is not told.
            mp.prepare();
            mp.start();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void stopSpinSound(final String args, final String callback) {
        // Stops and releases the player, then clears the field. A second call, or a call before
        // any start, does nothing.
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
        }
    }

    @JavascriptInterface
    public void httpGet(final String args, final String callback) {

        // Null or empty args fall back to an empty request, which is then answered with "URL not
        // provided".
        JSONObject ret = new JSONObject();
        JSONObject request = new JSONObject();
        if (args != null) {
            if (args.length() > 0) {
                try {
                    request = new JSONObject(args);
                } catch (JSONException ex) {
                    try {
                        ret.put("error", ex.getMessage());
                    } catch (JSONException jser) {
                        // Cannot do anything more
                    }
                    invokeCallback(callback, ret);
                    return;
                }
            }
        }
        final String url      = request.optString("url",null);
        if (url == null) {
            try {
                ret.put("error","URL not provided");
            }
            catch (JSONException e) {
            }
            invokeCallback(callback, ret);
            return;
        }

        Uri uri = Uri.parse(url);
        // Requests to the localhost host are served from the html directory under the app's files.
        // A found file is sent as text with doNotParse false. A missing one sends {"error":"File
        // not found","exception":"File not found"}.
        if ("localhost".equals(uri.getHost())) {

            // Intercept calls to http://localhost/ as the WebView cannot intercept calls to its own server
            String path = uri.getPath();
            AppSettings appSettings = (AppSettings) mContext.getApplication();
            File file = resolveHtmlFile(appSettings.getFilesDir(), path);

            String data = (file == null) ? null : readFromFile(file);
            if (data==null) {
                try {
                    ret.put("error","File not found");
                    ret.put("exception","File not found");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                invokeCallback(callback,ret);
            }
            else {
                invokeCallback(callback,data,false);
            }
            return;
        }

        // Parameters are copied with put(Object), so each value keeps its JSON type. A key that
        // cannot be read is skipped.
        JSONObject jparams = request.optJSONObject("parameters");
        RequestParams params = null;
        if (jparams != null) {
            params = new RequestParams();
            Iterator<String> iter = jparams.keys();
            while(iter.hasNext()) {
                String param    = iter.next();
                try {
                    Object value = jparams.get(param);
                    params.put(param,value);
                }
                catch (JSONException e) {
                    // Ignore....
                }
            }
        }

        AsyncHttpClient client = ((AppSettings)mContext.getApplication()).getClient();

        Header[] headers = {new BasicHeader("Origin","localhost")}; // Spoof the Origin of all AsyncHttpClient calls to local web resources

        // Only JSON object or array responses reach onSuccess. The failure variants answer with
        // {"error": ..., "exception": ...} built from whatever detail the library supplies.
        client.get(mContext, url, headers, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                invokeCallback(callback,response);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                invokeCallback(callback,response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                try {
                    ret.put("error",responseString);
                    if (throwable != null) {
                        ret.put("exception", throwable.getMessage());
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                invokeCallback(callback,ret);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                try {
                    ret.put("error",throwable.getMessage());
                    ret.put("exception",errorResponse);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                invokeCallback(callback,ret);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                try {
                    ret.put("error",throwable.getMessage());
                    ret.put("exception",errorResponse);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                invokeCallback(callback,ret);
            }
        });
        return;
    }

    /**
     * Performs a GET or POST request, or reads a local file for localhost URLs.
     * GET responses can be cached and are served from the cache unless a refresh is requested.
     * @param args
     * @param callback
     */
    @JavascriptInterface
    public void invoke(final String args, final String callback) {

        // Malformed args are answered with {"error": message}. Null or empty args are treated as
        // {}, so they fail the url check.
        JSONObject ret = new JSONObject();
        JSONObject request = new JSONObject();
        if (args != null) {
            if (args.length() > 0) {
                try {
                    request = new JSONObject(args);
                } catch (JSONException ex) {
                    try {
                        ret.put("error", ex.getMessage());
                    } catch (JSONException jser) {
                        // Cannot do anything more
                    }
                    invokeCallback(callback, ret);
                    return;
                }
            }
        }
        String url      = request.optString("url",null);
        if (url == null) {
            try {
                ret.put("error","URL not provided");
            }
            catch (JSONException e) {
            }
            invokeCallback(callback, ret);
            return;
        }

        // Caching is on by default, refresh is off, and the type is GET. Any other type switches
        // caching off, although a refresh can still store the response.
        boolean useCache = request.optBoolean("cache",true);
        boolean bRefresh = request.optBoolean("refresh",false);
        String  method   = request.optString("type",null);
        if (method==null) {
            // default
            method = "GET";
        }
        if (!method.equalsIgnoreCase("GET")) {
            // Only GET requests are cached
            useCache = false;
        }

        // The cache key is the url, then '?' or '&', then each name=value with no separator
        // between pairs. For example, url /api/list?x=1 with {"a":1,"b":"z"} gives
        // /api/list?x=1&a=1b=z. With no parameters the key ends in '?'. The key uses the url
        // before any server prefix is added.
        StringBuilder cacheKeyBuilder = new StringBuilder(url);

        if (url.indexOf('?')>-1) {
            cacheKeyBuilder.append('&');
        }
        else {
            cacheKeyBuilder.append('?');
        }

        JSONObject jparams = request.optJSONObject("parameters");

        RequestParams params = null;
        if (jparams != null) {
            params = new RequestParams();
            Iterator<String> iter = jparams.keys();
            while(iter.hasNext()) {
                String param    = iter.next();
                try {
                    Object value = jparams.get(param);
                    String stringValue = null;
                    if (value != null) {
                        stringValue = value.toString();
                    }
                    // In the object form every value is sent as text. A null value appends
                    // "param=null" to the key.
                    params.add(param,stringValue);
                    if (stringValue != null) {
                        cacheKeyBuilder.append(param + "=" + value.toString());
                    }
                    else {
                        cacheKeyBuilder.append(param + "=" + null);
                    }
                }
                catch (JSONException e) {
                    // Ignore....?
                }
            }
        }
        else {
            // Parameters may also be given as an array of {"name":..., "value":...} objects
            try {
                // The array form takes [{"name":..,"value":..}] and keeps each value's type
                // through put. A missing or non-array "parameters" throws and leaves params null.
                // A malformed element stops the loop but keeps the parameters read before it.
                JSONArray jarray = request.getJSONArray("parameters");
                if (jarray != null) {
                    params = new RequestParams();
                    for (int pindex=0;pindex<jarray.length();pindex++) {
                        JSONObject jarrayParameter = jarray.getJSONObject(pindex);
                        String param = jarrayParameter.getString("name");
                        Object value = jarrayParameter.get("value");
                        params.put(param,value);
                        if (value != null) {
                            cacheKeyBuilder.append(param + "=" + value.toString());
                        }
                        else {
                            cacheKeyBuilder.append(param + "=" + null);
                        }
                    }
                }
            } catch (JSONException e) {
            }
        }

        final String cacheKey = cacheKeyBuilder.toString();

        // Any dataType other than "json" in any letter case is handled as text below, including a
        // missing one.
        String refDataType = request.optString("dataType"); // opposite of content type
        // Treat a missing or xml data type as text
        if (refDataType == null || refDataType == "xml") {
            refDataType = "text";
        }
        final String dataType = refDataType;


        AppSettings appSettings = (AppSettings)mContext.getApplication();
        // Always non-null, so POST file parts have a RequestParams to go into.
        final RequestParams params2 = (params == null) ? new RequestParams() : params;

        Uri uri = Uri.parse(url);
        // A URL without a host is appended straight onto the server URL, so one of the two must
        // supply the joining slash.
        if (uri.getHost() == null) {

            // Relative URL, prefix with the server URL
            url = appSettings.getServerURL()+url;
            uri = Uri.parse(url);
        }
        // A URL that still has no host, or has localhost as host, is read from the html directory.
        // A json request missing its file gets an error object. A text request missing its file
        // gets '' with doNotParse true, because invokeCallback turns null into an empty string.
        if (uri.getHost() == null || uri.getHost().equals("localhost")) {

                // Intercept calls to http://localhost/ as the WebView cannot intercept calls to its own server
                String path = uri.getPath();
                File file = resolveHtmlFile(appSettings.getFilesDir(), path);

                String data = (file == null) ? null : readFromFile(file);
                if (data==null) {
                    if (dataType.equalsIgnoreCase("json")) {

                        try {
                            ret.put("error", "File not found");
                            ret.put("exception", "File not found");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        invokeCallback(callback, ret);
                    }
                    else {
                        invokeCallback(callback, (String)null, true); // Must handle null
                    }
                }
                else {
                    invokeCallback(callback, data, !dataType.equalsIgnoreCase("json"));
                }
                return;

        }
        else {
            // When this storage is null, responses are neither looked up nor stored.
            final CacheStorage storage = appSettings.getCacheStorage(mContext.getApplicationContext());
            final boolean bCache = useCache;
            TextHttpResponseHandler rh = null;
            if (dataType.equalsIgnoreCase("json")) {
                rh = new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // Status 299 marks a cached response being replayed, so it is not written
                        // back. A live response is stored when caching or refresh was asked for,
                        // so refresh with cache off still updates the entry.
                        if (statusCode != 299) {
                            // don't store if used cache response!
                            if (storage != null && (bCache || bRefresh)) {
                                Log.i("WebViewInterface.invoke", "Store JSON Cache : " + cacheKey + " cache:" + bCache + " refresh:" + bRefresh);
                                storage.setItem(cacheKey, response.toString());
                            }
                        }
                        invokeCallback(callback, response);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        if (statusCode != 299) {
                            // don't store if used cache response!
                            if (storage != null && (bCache || bRefresh)) {
                                Log.i("WebViewInterface.invoke", "Store JSON Cache : " + cacheKey + " cache:" + bCache + " refresh:" + bRefresh);
                                storage.setItem(cacheKey, response.toString());
                            }
                        }
                        invokeCallback(callback, response);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                        // A connect timeout, either direct or as the cause, is answered as
                        // "E_TIMEOUT" with the response text in "exception".
                        if (throwable instanceof ConnectTimeoutException || throwable.getCause() instanceof ConnectTimeoutException) {
                            try {
                                ret.put("error", "E_TIMEOUT");
                                ret.put("exception", responseString);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            invokeCallback(callback,ret);
                        }
                        else {

                            try {
                                ret.put("error", responseString);
                                if (throwable != null) {
                                    ret.put("exception", throwable.getMessage());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            invokeCallback(callback, ret);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // A failure with no throwable but a JSON body passes that body through
                        // unchanged. This is how the offline path below reaches JavaScript as
                        // {"code":"E_NONETWORK","error":"E_NONETWORK"}.
                        if (throwable == null && errorResponse != null) {
                            // Error
                            invokeCallback(callback,errorResponse);
                        }
                        else {
                            if (throwable instanceof ConnectTimeoutException || throwable.getCause() instanceof ConnectTimeoutException) {
                                try {
                                    ret.put("error", "E_TIMEOUT");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                invokeCallback(callback,ret);
                            } else {


                                try {
                                    ret.put("error", throwable.getMessage());
                                    ret.put("exception", errorResponse);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                invokeCallback(callback, ret);
                            }
                        }
                    }

                    // Array-shaped error bodies follow the same timeout test, with the array
                    // placed in "exception".
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        if (throwable instanceof ConnectTimeoutException || throwable.getCause() instanceof ConnectTimeoutException) {
                            try {
                                ret.put("error", "E_TIMEOUT");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            invokeCallback(callback,ret);
                        }
                        else {
                            try {
                                ret.put("error", throwable.getMessage());
                                ret.put("exception", errorResponse);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            invokeCallback(callback, ret);
                        }
                    }
                };
            }
            else {
                // Text answers always send plain strings with doNotParse true, and failures send a
                // short code or message instead of an object.
                rh = new TextHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                        if (throwable == null ) {
                            // Error
                            invokeCallback(callback,"E_NONETWORK",true); // Just pass string!
                        }
                        else {
                            if (throwable instanceof ConnectTimeoutException || throwable.getCause() instanceof ConnectTimeoutException) {
                                invokeCallback(callback, "E_TIMEOUT", true); // Just pass string!
                            } else {
                                invokeCallback(callback, throwable.getMessage(), true); // Just pass string!
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                        // A missing throwable means the failure was raised below with
                        // "E_NONETWORK" as its text, so that text is passed on unchanged.
                        if (throwable == null ) {
                            invokeCallback(callback,responseString,true); // Just pass string!
                        }
                        else {
                            if (throwable instanceof ConnectTimeoutException || throwable.getCause() instanceof ConnectTimeoutException) {
                                invokeCallback(callback, "E_TIMEOUT", true); // Just pass string!
                            } else {
                                invokeCallback(callback, responseString, true); // Just pass string!
                            }
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {

                        // Successful text bodies are cached under the same rule as the JSON
                        // handler, then sent as raw strings.
                        if (statusCode != 299) {
                            // don't store if used cache response!
                            if (storage != null && (bCache || bRefresh)) {
                                Log.i("WebViewInterface.invoke","Store Text Cache : "+cacheKey+ " cache:"+bCache+ " refresh:"+ bRefresh);
                                storage.setItem(cacheKey, responseString);
                            }
                        }
                        invokeCallback(callback,responseString,true); // Just pass string!
                    }
                };
            }

            boolean networkAvailable = AppSettings.isNetworkAvailable(mContext.getApplicationContext());

            // Serve GET requests from the cache unless a refresh is requested.
            // Status 299 marks a response taken from the cache.
            if (!method.equalsIgnoreCase("POST") &&
                !bRefresh  && useCache) {
                if (storage != null) {
                    // The second argument is 24*60*60 = 86400 when the network is available and 0
                    // when it is not.
                    String data = storage.getItem(cacheKey, networkAvailable ? 24 * 60 * 60 : 0);
                    if (data != null) {
                        // Returned cached value!
                        Log.i("WebViewInterface.invoke", "Use Cache : " + cacheKey + " cache:" + useCache + " refresh:" + bRefresh + " network: "+networkAvailable);
                        if (dataType.equalsIgnoreCase("json")) {
                            try {
                                // Cached JSON starting with "[" is replayed as an array, and
                                // anything else as an object. Both go through the same handler
                                // with status 299, so JavaScript sees the live shapes without
                                // anything being stored again. An entry that does not parse is
                                // deleted, and the request goes to the network.
                                if (data.startsWith("[")) {
                                    ((JsonHttpResponseHandler) rh).onSuccess(299,null,new JSONArray(data));
                                }
                                else {
                                    ((JsonHttpResponseHandler) rh).onSuccess(299,null,new JSONObject(data));
                                }
                                return;
                            }
                            catch (JSONException e) {
                                // Invalid cached item, remove it and proceed with network
                                storage.removeItem(cacheKey);
                            }
                        }
                        else {
                            ((TextHttpResponseHandler) rh).onSuccess(299,null,data);
                            return;
                        }
                    }
                }
            }

            // Offline with no cache hit, a synthetic failure with status 599 is delivered straight
            // away and no request is sent.
            if (!networkAvailable) {
                if (!dataType.equalsIgnoreCase("json")) {
                    ((TextHttpResponseHandler) rh).onFailure(599,null,"E_NONETWORK",null);
                    return;
                }
                else {
                    try {
                        JSONObject error = new JSONObject();
                        error.put("code","E_NONETWORK");
                        error.put("error","E_NONETWORK");
                        ((JsonHttpResponseHandler) rh).onFailure(599,null,(Throwable)null,error);
                        return;
                    }
                    catch (JSONException e) {

                    }
                }
            }

            final AsyncHttpClient client = appSettings.getClient();
            Header[] headers = {new BasicHeader("Origin",appSettings.getServerURL()), new BasicHeader("Referer",appSettings.getServerURL())}; // Spoof the Origin of all AsyncHttpClient calls to local web resources

            if (method.equalsIgnoreCase("POST")) {
                // Processfiles!
                JSONObject jfiles = request.optJSONObject("files");
                // Each "files" entry is a data URI and becomes an upload part named by its key,
                // with the extension taken from the MIME type. For example, key photo with
                // image/jpeg becomes photo.jpg. A bad entry is logged and left out.
                if (jfiles != null) {
                    Iterator<String> iter = jfiles.keys();
                    while(iter.hasNext()) {
                        String file    = iter.next();
                        try {
                            // Files are passed as data URI strings
                            DataUri data = DataUri.parse((String)jfiles.get(file),Charset.forName("UTF8"));
                            String savedFile = file+"."+MimeTypeMap.getSingleton().getExtensionFromMimeType(data.getMime());
                            ByteArrayInputStream bais = new ByteArrayInputStream(data.getData());

                            params2.put(file, bais, savedFile);
                        } catch (Exception e) {
                            Log.e("WebViewInterface.invoke", "Failed to process file: " + file +" Exception:" + e.getMessage() + ":" + e.getClass().getName());
                        }
                    }
                }
                // POST sends params2 plus any file parts, with a null content type. GET sends
                // params2 as query parameters.
                client.post(mContext, url, headers, params2,null,rh);
            }
            else {
                client.get(mContext, url, headers, params2, rh);
            }
            return;
        }
    }

    /**
     * Returns the file only when its canonical path is the html directory itself or lies below it,
     * and otherwise returns null. For example, /index.html resolves inside the directory, while
     * /../html2/a resolves beside it. That second path starts with the base path text but not with
     * base plus separator, so it is rejected.
     */
    private File resolveHtmlFile(File filesDir, String path) {
        File base = new File(filesDir, "html");
        File file = new File(filesDir, "/html" + path);
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            if (filePath.equals(basePath) || filePath.startsWith(basePath + File.separator)) {
                return file;
            }
        } catch (IOException e) {
            // Fall through to not found
        }
        return null;
    }

    /**
     * Non-files such as directories give null, and an empty file gives "". Larger files are read
     * in a single read into a buffer sized by the byte length, using the default charset.
     */
    public String readFromFile(File file) {
        if (!file.isFile()) {
            // File does not exist
            return null;
        }
        long fileLength = file.length();
        if (fileLength == 0) {
            // File content is empty
            return "";
        } else if (fileLength >= 1 && fileLength <= Integer.MAX_VALUE) {
            try (FileReader reader = new FileReader(file)) {
                char[] content = new char[(int) fileLength];
                int l = reader.read(content);
                // A file with multibyte characters holds fewer characters than bytes. For example,
                // two bytes that encode one character read as l = 1, so this logs but still
                // returns the l characters that were read.
                if (l != fileLength) {
                    Log.e(TAG, "Incomplete read of " + file + ". Read chars " + l + " of " + fileLength);
                }
                return new String(content, 0, l);
            } catch (Exception e) {
                // Any read error yields null, which callers report the same way as a missing file.
                return null;
            }
        } else {
            // File too large
            return null;
        }
    }

}
