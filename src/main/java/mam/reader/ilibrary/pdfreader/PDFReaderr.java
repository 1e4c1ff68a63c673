/*
 * Shows the pdf_reader layout and reads the book item and file path from the launching intent's
 * "bookItem" and "path" extras.
 */
package mam.reader.ilibrary.pdfreader;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.io.File;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.book.BookItem;

public class PDFReaderr extends FragmentActivity {

    BookItem bookItem;
    AksaramayaApp app;
    String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_reader);
        app = (AksaramayaApp) getApplication();
        bookItem = getIntent().getParcelableExtra("bookItem");
        path = getIntent().getStringExtra("path");
        // The "path" extra is required, since new File(null) throws NullPointerException.
        File file = new File(path);
    }


}
