/*
 * Builds one tab per entry of the tab_pages array. Each tab is a PlaceholderFragment whose WebView
 * loads the server URL plus that page, and the activity registers itself with AppSettings for its
 * lifetime. Work started from a page comes back here: scan results are routed to the current tab's
 * bridge, while permission results and fingerprint outcomes go to the WebViewInterface held in the
 * webViewInterface field. onPermissionsResult is static so that WebActivity popups can reuse it
 * with their own bridge.
 */
package my.com.welmelia.amspexclaims;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTabHost;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher activity: a tab host whose tabs are WebViews loading their pages from the server URL.
 */
public class MainActivity extends FragmentActivity {

    /** The push messaging registration token **/
    public static String regid = null;

    FragmentTabHost mTabHost;

    /** The WebViewInterface to callback after a permission request or the fingerprint prompt **/
    WebViewInterface webViewInterface = null;

    /** Answers the fingerprint prompt's outcome to the WebViewInterface that asked for it **/
    final BiometricPrompt.AuthenticationCallback authenticationCallback = new BiometricPrompt.AuthenticationCallback() {
        @Override
        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
            answerBiometric(true, 0, null);
        }

        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            answerBiometric(false, errorCode, errString);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings appSettings = (AppSettings) getApplication();
        appSettings.setMainActivity(this);
        // A token saved by PushMessagingService in an earlier run is read back; the current static
        // value is only the default used when none is saved.
        regid = getSharedPreferences(AppSettings.PREFS, Context.MODE_PRIVATE).getString("regid", regid);

        setContentView(R.layout.activity_main);
        mTabHost = findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        String[] titles = getResources().getStringArray(R.array.tab_titles);
        String[] pages = getResources().getStringArray(R.array.tab_pages);
        // Tab tags are the indexes "0", "1" and so on, which onActivityResult and the tests use to
        // find a tab's fragment; titles needs at least as many entries as pages.
        for (int i = 0; i < pages.length; i++) {
            Bundle args = new Bundle();
            // The server URL is read here per tab, so a newly set URL only reaches the tabs when
            // the activity is created again.
            args.putString("url", appSettings.getServerURL() + pages[i]);
            mTabHost.addTab(mTabHost.newTabSpec(Integer.toString(i, 10)).setIndicator(titles[i]), PlaceholderFragment.class, args);
        }
    }

    @Override
    protected void onDestroy() {
        AppSettings appSettings = (AppSettings) getApplication();
        // Clears the registration only if no other instance has taken it in the meantime.
        if (appSettings.getMainActivity() == this) {
            appSettings.setMainActivity(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Answers null for results that are not scans, so those are ignored here.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            // The scan was started from the tab on show
            PlaceholderFragment frg = (PlaceholderFragment) getSupportFragmentManager().findFragmentByTag(mTabHost.getCurrentTabTag());
            if (frg != null && frg.webViewInterface != null) {
                frg.webViewInterface.onScanResult(result, data);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        onPermissionsResult(this, webViewInterface, requestCode, grantResults);
    }

    /**
     * Resumes what asked for a permission once it is granted:
     * the location updates of the WebViewInterface (request code 2) or the phone call (request code 3).
     */
    static void onPermissionsResult(Activity activity, WebViewInterface webViewInterface, int requestCode, int[] grantResults) {
        // Any single grant counts. Denied fine location together with granted coarse location, as
        // in DeviceTest, still resumes the location updates.
        boolean granted = false;
        for (int grantResult : grantResults) {
            granted |= grantResult == PackageManager.PERMISSION_GRANTED;
        }
        if (!granted) {
            return;
        }
        if (requestCode == 2 && webViewInterface != null) {
            // Repeats the update with no arguments and with the callback name the bridge kept, so
            // the page's earlier request gets its answer.
            webViewInterface.updateLocation(null, webViewInterface.getLocationUpdateFunction());
        }
        else if (requestCode == 3) {
            // The number to dial is read from AppSettings, so it must be stored there before the
            // permission is requested.
            String phoneNo = ((AppSettings) activity.getApplication()).getPhoneNo();
            activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNo)));
        }
    }

    /**
     * Asks for the fingerprint; the outcome goes to the biometricAuthentication callback of webViewInterface.
     */
    public void showBiometricPrompt() {
        // The negative button is routed into the same callback as an error with
        // BIOMETRIC_ERROR_USER_CANCELED, so the page gets one answer shape for every outcome.
        // Every callback runs on the main executor.
        new BiometricPrompt.Builder(this)
                .setTitle(((AppSettings) getApplication()).getAppTitle())
                .setNegativeButton(getString(android.R.string.cancel), getMainExecutor(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        authenticationCallback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, getString(android.R.string.cancel));
                    }
                })
                .build()
                .authenticate(new CancellationSignal(), getMainExecutor(), authenticationCallback);
    }

    private void answerBiometric(boolean success, int errorCode, CharSequence error) {
        // There is nothing to answer when no bridge asked.
        if (webViewInterface == null) {
            return;
        }
        // Success sends {"success":true}; a failure adds errorCode and error, so lockout gives
        // errorCode 7 with its message.
        JSONObject json = new JSONObject();
        try {
            json.put("success", success);
            if (!success) {
                json.put("errorCode", errorCode);
                json.put("error", String.valueOf(error));
            }
        }
        catch (JSONException e) {
        }
        // Answers through the callback name the bridge stored under biometricAuthentication.
        webViewInterface.invokeCallback(webViewInterface.getCallback("biometricAuthentication"), json);
    }

    /**
     * A tab: a WebView that loads its page, kept while the tab is switched away from.
     */
    public static class PlaceholderFragment extends Fragment {

        WebView webView = null;
        WebViewInterface webViewInterface = null;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // onCreateView runs again whenever the tab comes back into view; the existing WebView
            // is returned, so the page keeps its state and is not reloaded.
            if (webView == null) {
                webView = new WebView(requireActivity());
                webViewInterface = ((AppSettings) requireActivity().getApplication()).addWebView(requireActivity(), webView);
                webView.loadUrl(requireArguments().getString("url"));
            }
            return webView;
        }

        @Override
        public void onDestroy() {
            // Unregisters the view, lets the bridge release what it holds, then destroys the view.
            // The field is cleared so that a second call does nothing.
            if (webView != null) {
                ((AppSettings) requireActivity().getApplication()).removeWebView(webView);
                webViewInterface.cleanup();
                webView.destroy();
                webView = null;
            }
            super.onDestroy();
        }
    }
}
