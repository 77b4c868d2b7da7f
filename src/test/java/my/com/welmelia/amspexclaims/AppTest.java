/*
 * A base for Robolectric tests. It builds the running app and its MainActivity, finds a tab's
 * WebView by its index tag, gets the bridge registered on that view as "Android", and waits for
 * what the bridge sends back. Pages are answered by loading javascript: URLs, so the tests check
 * the URL that was loaded last.
 */
package my.com.welmelia.amspexclaims;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as Android does and reads what its WebViews are told. */
abstract class AppTest {

    static AppSettings app() {
        return (AppSettings) RuntimeEnvironment.getApplication();
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebView tab(MainActivity activity, int index) {
        return ((MainActivity.PlaceholderFragment) activity.getSupportFragmentManager().findFragmentByTag(Integer.toString(index))).webView;
    }

    static WebViewInterface bridge(WebView webView) {
        return (WebViewInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    /** Runs the main looper until the WebView's last loaded URL starts with the prefix, and answers that URL. */
    static String await(WebView webView, String prefix) {
        // Answers may be posted from other threads, so the main looper is idled and the URL polled
        // every 20 ms for up to 5 seconds.
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            String url = shadowOf(webView).getLastLoadedUrl();
            if (url != null && url.startsWith(prefix)) {
                return url;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("no " + prefix + " in " + shadowOf(webView).getLastLoadedUrl());
        // Never reached, since fail throws.
        return null;
    }
}
