/*
 * Extends the zxing CaptureActivity to filter scanned codes. When started with a JSON array of
 * includes, it takes decoding over from the base class through decodeSingle. It then checks each
 * code against the include patterns in order, and the first match ends the activity with the
 * standard scan result plus the matching include. Without the extra, or when the extra is not
 * valid JSON, decodeSingle is never armed and the base class handles any code as usual.
 */
package my.com.welmelia.amspexclaims;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.regex.Pattern;

/**
 * The QR scanner, in any orientation (see the manifest).
 * With the extra "scanIncludes" set by scanQR2, a code is taken only when it matches the "regExp" of one of them;
 * that entry goes back in the result's extra "scanInclude". Any other code is refused and scanning goes on.
 */
public class CaptureActivityAnyOrientation extends CaptureActivity implements BarcodeCallback {

    static final String SCAN_INCLUDE = "scanInclude";

    private DecoratedBarcodeView barcodeView = null;
    private JSONArray scanIncludes = null;

    @Override
    protected DecoratedBarcodeView initializeContent() {
        // Kept because super.onCreate builds the view here, and onCreate needs it afterwards for
        // decodeSingle.
        barcodeView = super.initializeContent();
        return barcodeView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String includes = getIntent().getStringExtra("scanIncludes");
        if (includes != null) {
            try {
                scanIncludes = new JSONArray(includes);
                // Decoded codes come here instead of being taken as they are
                barcodeView.decodeSingle(this);
            }
            catch (JSONException e) {
                Log.e("CaptureActivity", "Invalid scanIncludes: " + includes, e);
            }
        }
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        for (int i = 0; i < scanIncludes.length(); i++) {
            JSONObject include = scanIncludes.optJSONObject(i);
            // find accepts a match anywhere in the text, so regExp "^AMS" takes "AMS-42". An
            // include without regExp uses the empty pattern and takes every code.
            if (include != null && Pattern.compile(include.optString("regExp", "")).matcher(result.getText()).find()) {
                setResult(RESULT_OK, CaptureManager.resultIntent(result, null).putExtra(SCAN_INCLUDE, include.toString()));
                finish();
                return;
            }
        }
        Toast.makeText(this, "Invalid QR Code", Toast.LENGTH_SHORT).show();
        // decodeSingle delivers only one code, so it is armed again to keep scanning after a
        // refusal.
        barcodeView.decodeSingle(this);
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {
    }
}
