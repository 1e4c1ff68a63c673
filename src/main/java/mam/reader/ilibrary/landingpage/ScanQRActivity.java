/*
 * Full-screen QR scanner that returns the first decoded text to the caller. A CodeScanner bound to
 * the scanner view runs its preview between onResume and onPause. The decode callback moves to the
 * UI thread, puts the text in the "qrcode" extra with RESULT_OK, and finishes. If the user leaves
 * without a scan, no result is set, so the caller gets the default RESULT_CANCELED.
 */
package mam.reader.ilibrary.landingpage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.google.zxing.Result;

import mam.reader.ijakarta.R;

public class ScanQRActivity extends FragmentActivity
{
    private CodeScanner scanner;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_activity);

        CodeScannerView scannerView = (CodeScannerView) findViewById(R.id.scanner_view);
        // The scanner is created once per activity instance and is shared by the decode callback,
        // the click handler and the lifecycle methods.
        scanner = new CodeScanner(this, scannerView);
        scanner.setDecodeCallback(new DecodeCallback()
        {
            @Override
            public void onDecoded(final Result result)
            {
                // Decoding happens off the main thread
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A null result sets no result and leaves the screen open, so scanning
                        // continues.
                        if (result != null)
                        {
                            Intent returnIntent = new Intent();
                            // Callers read the decoded string under the "qrcode" key.
                            returnIntent.putExtra("qrcode", result.getText());
                            setResult(RESULT_OK, returnIntent);
                            finish();
                        }
                    }
                });
            }
        });
        // Tapping the view makes the same startPreview() call that onResume makes.
        scannerView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                scanner.startPreview();
            }
        });
    }

    @Override
    protected void onPause()
    {
        // releaseResources() runs before super.onPause(), and startPreview() runs after super.onResume(), so the two bracket
        // the time in the foreground.
        scanner.releaseResources();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The preview restarts on every return to the foreground, including the first start right
        // after onCreate.
        scanner.startPreview();
    }
}
