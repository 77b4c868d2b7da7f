/*
 * Holds the state that every screen of the app shares for the life of the process. The server URL
 * lives in the private preferences named by PREFS and falls back to the bundled resource. The HTTP
 * client, its persistent cookie store and the answer cache are built lazily on first request and
 * then shared. Each WebView, whether a tab of MainActivity or a WebActivity popup, is set up and
 * registered through addWebView, and must be unregistered with removeWebView when it is destroyed.
 * MainActivity registers itself here on create so that other code can reach the launcher activity.
 */
package my.com.welmelia.amspexclaims;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The Application: keeps the server URL, the HTTP client with its cookies, the cache and every live WebView.
 */
public class AppSettings extends Application {

    /**
     * MainActivity and PushMessagingService use the same preference file name to keep the push
     * token.
     */
    static final String PREFS = "AppSettings";

    private MainActivity mainActivity = null;
    private final List<WebView> webViews = new ArrayList<WebView>();
    private WebView rootWebView = null;
    private String phoneNo = null;
    private AsyncHttpClient client = null;
    private PersistentCookieStore appCookieStore = null;
    private CacheStorage cacheStorage = null;
    /**
     * One thread, so scheduled tasks run one at a time in the order they were submitted.
     */
    private final ScheduledExecutorService backgroundExecutor = Executors.newSingleThreadScheduledExecutor();

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once here, before any WebView exists, as CookieSyncManager requires before its
        // instance can be fetched.
        CookieSyncManager.createInstance(this);
    }

    public String getServerURL() {
        return getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("serverURL", getString(R.string.server_url));
    }

    public void setServerURL(String serverURL) {
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("serverURL", serverURL).apply();
    }

    public String getAppId() {
        return getPackageName();
    }

    public String getAppTitle() {
        return getString(R.string.app_name);
    }

    public synchronized PersistentCookieStore getAppCookieStore() {
        if (appCookieStore == null) {
            appCookieStore = new PersistentCookieStore(this);
        }
        return appCookieStore;
    }

    /**
     * The single shared client sends and stores cookies through the persistent store, so a server
     * session survives restarts of the app.
     */
    public synchronized AsyncHttpClient getClient() {
        if (client == null) {
            client = new AsyncHttpClient();
            client.setCookieStore(getAppCookieStore());
        }
        return client;
    }

    /**
     * The context only matters on the first call; later calls return the same cache whatever
     * context they pass.
     */
    public synchronized CacheStorage getCacheStorage(Context context) {
        if (cacheStorage == null) {
            cacheStorage = new CacheStorage(context);
        }
        return cacheStorage;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // False both when there is no active network and when the active one is not yet connected.
        return info != null && info.isConnected();
    }

    public ScheduledExecutorService getBackgroundExecutor() {
        return backgroundExecutor;
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    /**
     * Sets up a WebView of the app (JavaScript on, the bridge added as "Android") and registers it.
     * @return the bridge of the WebView
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public WebViewInterface addWebView(Activity activity, WebView webView) {
        WebViewInterface webViewInterface = new WebViewInterface(activity, webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps page navigation inside this WebView instead of handing links
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(webViewInterface, "Android");
        // The view stays in the list until removeWebView is called; callers of getAllWebViews get
        // this live list itself.
        webViews.add(webView);
        return webViewInterface;
    }

    public void removeWebView(WebView webView) {
        webViews.remove(webView);
    }

    public List<WebView> getAllWebViews() {
        return webViews;
    }

    public WebView getRootWebView() {
        return rootWebView;
    }

    public void setRootWebView(WebView rootWebView) {
        this.rootWebView = rootWebView;
    }
}
