/*
 * Shows one page in its own registered WebView, titled from the args or else with the app title.
 * Results from child activities come back through onActivityResult. A BACK_TO_ROOT result from a
 * child popup is passed on upward so a whole stack of popups closes at once, and a scan result
 * goes to this popup's bridge. Permission results reuse MainActivity.onPermissionsResult with this
 * popup's bridge.
 */
package my.com.welmelia.amspexclaims;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A popup: its own WebView, opened by WebViewInterface.popup with the extra "args" {"title","url"}.
 */
public class WebActivity extends Activity {

    /** The request code of a popup **/
    public static final int REQUEST_CODE = 1001;
    /** The result code of a popup that unwinds every popup back to the tabs **/
    public static final int BACK_TO_ROOT = Activity.RESULT_FIRST_USER + 1;

    WebView webView = null;
    WebViewInterface webViewInterface = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JSONObject args;
        try {
            args = new JSONObject(getIntent().getStringExtra("args"));
        }
        catch (JSONException e) {
            // Unreadable args fall back to an empty object, which means the app title and an empty
            // URL.
            args = new JSONObject();
        }
        AppSettings appSettings = (AppSettings) getApplication();
        setTitle(args.optString("title", appSettings.getAppTitle()));
        webView = new WebView(this);
        setContentView(webView);
        webViewInterface = appSettings.addWebView(this, webView);
        webView.loadUrl(args.optString("url", ""));
    }

    @Override
    protected void onDestroy() {
        ((AppSettings) getApplication()).removeWebView(webView);
        webViewInterface.cleanup();
        webView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With BACK_TO_ROOT = RESULT_FIRST_USER + 1 = 2, three stacked popups each finish with the
        // same code and data in turn until the tabs are reached.
        if (requestCode == REQUEST_CODE && resultCode == BACK_TO_ROOT) {
            setResult(BACK_TO_ROOT, data);
            finish();
            return;
        }
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            webViewInterface.onScanResult(result, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MainActivity.onPermissionsResult(this, webViewInterface, requestCode, grantResults);
    }
}
