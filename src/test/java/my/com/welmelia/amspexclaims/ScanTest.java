/*
 * Checks the bridge's two QR scan entry points without a camera. scanQR starts
 * CaptureActivityAnyOrientation for result with a prompt and answers the scanned text as a string.
 * scanQR2 passes a list of regex includes to the capture activity, which keeps scanning past codes
 * that match none and, on a match, returns that include's return data and a JavaScript snippet to
 * run with it. code builds a decode result so a result can be fed in directly.
 */
package my.com.welmelia.amspexclaims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ScanTest extends AppTest {

    /** A code as the camera decodes it. */
    private static BarcodeResult code(String text) {
        // Raw bytes, points and source image are null; only the text and format are used.
        return new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null);
    }

    @Test
    public void scanQRAnswersTheScannedText() {
        MainActivity activity = start();
        WebView webView = tab(activity, 0);
        bridge(webView).scanQR("Scan the claim code", "scanned");
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        assertEquals(CaptureActivityAnyOrientation.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals("Scan the claim code", scan.intent.getStringExtra(Intents.Scan.PROMPT_MESSAGE));

        // resultIntent packs the text as the scanner would, and the result is delivered to the
        // activity by hand.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, CaptureManager.resultIntent(code("CLAIM-42"), null));
        assertEquals("javascript:scanned('CLAIM-42','scanned', true);", await(webView, "javascript:scanned"));
    }

    @Test
    public void scanQR2TakesOnlyACodeThatMatchesAnInclude() {
        MainActivity activity = start();
        WebView webView = tab(activity, 0);
        // The JSON "\\d" comes from the Java "\\\\d", so the regex is ^BR-\d+$: BR-7 matches and
        // XX-7 does not.
        bridge(webView).scanQR2("{\"title\":\"Scan a branch\",\"scanIncludes\":[{\"regExp\":\"^BR-\\\\d+$\","
                + "\"return\":{\"branch\":7},\"executeJS\":\"show(data.branch)\"}]}", "branch");
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        // The capture activity is built from the intent the bridge started, so barcodeResult runs
        // its own include filtering.
        CaptureActivityAnyOrientation capture = Robolectric.buildActivity(CaptureActivityAnyOrientation.class, scan.intent).setup().get();

        capture.barcodeResult(code("XX-7"));
        assertFalse(capture.isFinishing());
        capture.barcodeResult(code("BR-7"));
        assertTrue(capture.isFinishing());

        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        // The result leads to two loads; running one task at a time lets each be seen before the
        // next replaces it as the last loaded URL.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // First the callback, with the matched include's return object wrapped as data.
        assertEquals("javascript:branch('{\"data\":{\"branch\":7}}','branch');", shadowOf(webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Then executeJS, wrapped in a function of data and called with the same return object.
        assertEquals("javascript:(function(data){show(data.branch)})({\"branch\":7});", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void scanQR2WithoutIncludesScansLikeScanQR() {
        MainActivity activity = start();
        // Empty options fall back to the default prompt and pass no scanIncludes extra.
        bridge(tab(activity, 0)).scanQR2("", "any");
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("Scan QR Code", scan.intent.getStringExtra(Intents.Scan.PROMPT_MESSAGE));
        assertNull(scan.intent.getStringExtra("scanIncludes"));
    }
}
