/*
 * Full-screen camera scanner that returns the text of the first decoded barcode to the caller, as
 * a string extra under BARCODE_EXTRA with RESULT_OK. The home button returns RESULT_CANCELED
 * instead. The camera runs only between onResume and onPause, and this activity registers itself
 * as the result handler on each resume.
 */
package com.meltarix.portal.ui.pgp.barcode;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.WindowManager;

import com.melletix.k9.MailApplication;
import com.google.zxing.Result;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class PGPBarcodeScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {
    public static final String BARCODE_EXTRA = "Barcode";
    private ZXingScannerView scannerView;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // FLAG_SECURE keeps the camera preview out of screenshots and screen recordings unless the
        // app allows screenshots.
        if (!MailApplication.isScreenshotsEnabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        scannerView = new ZXingScannerView(this);
        setContentView(scannerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered before the camera starts, so every decode reaches handleResult.
        scannerView.setResultHandler(this);
        scannerView.setAutoFocus(false);
        scannerView.startCamera();
        scannerView.setAutoFocus(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera whenever the activity leaves the foreground, so other apps can use
        // it.
        scannerView.stopCamera(); // Stop camera on pause
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void handleResult(Result result) {
        Intent intentResult = new Intent();
        intentResult.putExtra(BARCODE_EXTRA, result.getText());
        setResult(RESULT_OK, intentResult);
        // Finishing right after the first result means only one barcode is ever delivered.
        finish();
    }

}
