/*
 * Shows a barcode camera view that decodes one code and hands its text back to the caller. The
 * view's camera follows the activity lifecycle: onResume restarts it and onPause stops it.
 */
package garnelia.freesafev2.lib.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import garnelia.freesafev2.BaseActivity;
import garnelia.freesafev2.R;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

// Camera barcode screen: the decoded text goes back with RESULT_OK; back leaves RESULT_CANCELED
public class ScannerActivity extends BaseActivity {

    /**
     * Key under which the decoded text is put in the result intent.
     */
    public static final String EXTRA_SCANNER_BARCODE_CONTENT = "EXTRA_SCANNER_BARCODE_CONTENT";

    private DecoratedBarcodeView barcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);

        barcodeView = findViewById(R.id.barcodeView);
        // decodeSingle reports only the first successful decode, so later frames cannot replace
        // the result before finish() runs.
        barcodeView.decodeSingle(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                Intent data = new Intent();
                data.putExtra(EXTRA_SCANNER_BARCODE_CONTENT, result.getText());
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        // The camera view is paused before super.onPause(), reversing the order used in onResume.
        barcodeView.pause();
        super.onPause();
    }
}
