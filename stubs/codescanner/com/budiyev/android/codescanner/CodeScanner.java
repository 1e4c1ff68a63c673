// Stand-in for com.budiyev.android.codescanner.CodeScanner (the code scanner library's camera
// driver). There is no camera here: the preview starts and stops without frames, so nothing is
// decoded and the callback is never called.
package com.budiyev.android.codescanner;

import android.content.Context;

public class CodeScanner {
    private final Context context;
    private final CodeScannerView view;
    private DecodeCallback decodeCallback;
    private boolean previewActive;

    public CodeScanner(Context context, CodeScannerView view) {
        this.context = context;
        this.view = view;
    }

    public void setDecodeCallback(DecodeCallback callback) {
        this.decodeCallback = callback;
    }

    public void startPreview() {
        previewActive = true;
    }

    public void releaseResources() {
        previewActive = false;
    }

    public boolean isPreviewActive() {
        return previewActive;
    }
}
