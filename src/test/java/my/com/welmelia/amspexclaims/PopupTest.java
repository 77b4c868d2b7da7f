/*
 * Opens WebActivity popups through the bridge and checks their title and URL, their entry in the
 * app's list of WebViews, closing, unwinding a stack of popups with BACK_TO_ROOT, and sending a
 * JavaScript call to every view, every tab or the root view. The popup helper waits for the opener
 * to record the started activity, then builds the popup as a real WebActivity from that intent so
 * its own bridge can be used in turn.
 */
package my.com.welmelia.amspexclaims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PopupTest extends AppTest {

    /** Asks the WebView's bridge for a popup and starts the WebActivity that it asked for. */
    private static WebActivity popup(Activity opener, WebView webView, String url) throws InterruptedException {
        bridge(webView).popup("{\"title\":\"Claim\",\"url\":\"" + url + "\"}", null);
        // Polls for up to 5 seconds, idling the main looper every 20 ms, until the opener records
        // an activity started for result; if none comes, started stays null and the next line
        // fails.
        long deadline = System.currentTimeMillis() + 5000;
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(opener).getNextStartedActivityForResult()) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(WebActivity.REQUEST_CODE, started.requestCode);
        return Robolectric.buildActivity(WebActivity.class, started.intent).setup().get();
    }

    @Test
    public void popupShowsTheUrlUntilClosed() throws InterruptedException {
        MainActivity activity = start();
        WebActivity popup = popup(activity, tab(activity, 0), "https://example.com/claim.html");
        assertEquals("Claim", popup.getTitle());
        assertEquals("https://example.com/claim.html", shadowOf(popup.webView).getLastLoadedUrl());
        assertTrue(app().getAllWebViews().contains(popup.webView));

        // close finishes the popup and drops its WebView from the app's list.
        bridge(popup.webView).close("{}", null);
        assertTrue(popup.isFinishing());
        assertFalse(app().getAllWebViews().contains(popup.webView));
    }

    @Test
    public void backToRootUnwindsEveryPopup() throws InterruptedException {
        MainActivity activity = start();
        WebActivity first = popup(activity, tab(activity, 0), "https://example.com/a.html");
        WebActivity second = popup(first, first.webView, "https://example.com/b.html");

        // backToRoot finishes with result BACK_TO_ROOT; the result is then handed to first by
        // hand, and first reacts by finishing with the same code, so each level passes it on until
        // the root is reached.
        bridge(second.webView).backToRoot("{}", null);
        assertTrue(second.isFinishing());
        assertEquals(WebActivity.BACK_TO_ROOT, shadowOf(second).getResultCode());
        shadowOf(first).receiveResult(second.getIntent(), WebActivity.BACK_TO_ROOT, shadowOf(second).getResultIntent());
        assertTrue(first.isFinishing());
        assertEquals(WebActivity.BACK_TO_ROOT, shadowOf(first).getResultCode());
    }

    @Test
    public void callsReachEveryTabEveryViewAndTheRoot() throws InterruptedException {
        MainActivity activity = start();
        WebView first = tab(activity, 0);
        WebActivity popup = popup(activity, first, "https://example.com/a.html");
        bridge(first).callInAllViews("{\"method\":\"reload\",\"args\":\"all\"}", null);
        // The method name and a quoted argument are wrapped in a typeof guard, so a page without
        // that function ignores the call.
        String call = "javascript:if (typeof(reload) != 'undefined') reload('all');";
        assertEquals(call, await(first, call));
        assertEquals(call, await(popup.webView, call));

        // Tab 1 is shown first so it has a WebView to broadcast from.
        activity.mTabHost.setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        WebView second = tab(activity, 1);
        bridge(second).callInAllTabs("{\"method\":\"reload\",\"args\":\"tabs\"}", null);
        call = "javascript:if (typeof(reload) != 'undefined') reload('tabs');";
        assertEquals(call, await(first, call));
        assertEquals(call, await(second, call));

        // The popup becomes the root view, so the root call below reaches only it.
        bridge(popup.webView).setRootWebview("{}", null);
        bridge(second).callInRootWebView("{\"method\":\"reload\",\"args\":\"root\"}", null);
        call = "javascript:if (typeof(reload) != 'undefined') reload('root');";
        assertEquals(call, await(popup.webView, call));
        // second still shows the earlier tabs call, which proves the root call was not sent to it.
        assertEquals("javascript:if (typeof(reload) != 'undefined') reload('tabs');", shadowOf(second).getLastLoadedUrl());
    }
}
