/*
 * Stand-in for org.benjinus.pdfium.PdfiumSDK of the PDFium Android binding (not served by any
 * registry). Opening, page count, page sizes, metadata and the table of contents are handed on to
 * PDFBox; a page is "rendered" as a blank sheet carrying its page number.
 */
package org.benjinus.pdfium;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

public class PdfiumSDK {
    private PDDocument document;

    /**
     * Opens the document read from the descriptor; a wrong password throws
     * org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException, an IOException.
     */
    public void newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        FileInputStream in = new FileInputStream(fd.getFileDescriptor());
        try {
            document = PDDocument.load(in, password == null ? "" : password);
        } finally {
            in.close();
        }
    }

    public int getPageCount() {
        return document == null ? 0 : document.getNumberOfPages();
    }

    public Meta getDocumentMeta() {
        if (document == null) return null;
        PDDocumentInformation info = document.getDocumentInformation();
        return new Meta(info.getTitle(), info.getAuthor(), info.getSubject());
    }

    /**
     * Makes the pages fromIndex..toIndex ready for rendering.
     *
     * @return one handle per page opened
     */
    public long[] openPage(int fromIndex, int toIndex) {
        if (toIndex < fromIndex) return new long[0];
        long[] pages = new long[toIndex - fromIndex + 1];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = fromIndex + i;
        }
        return pages;
    }

    /**
     * Draws the page into the area (startX, startY, drawSizeX, drawSizeY) of the bitmap.
     */
    public void renderPageBitmap(Bitmap bitmap, int pageIndex, int startX, int startY,
                                 int drawSizeX, int drawSizeY, boolean renderAnnot) {
        if (pageIndex < 0 || pageIndex >= getPageCount()) return;
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawRect(startX, startY, startX + drawSizeX, startY + drawSizeY, paint);
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(Math.max(12, drawSizeX / 12f));
        canvas.drawText((pageIndex + 1) + " / " + getPageCount(),
                startX + drawSizeX / 2f, startY + drawSizeY / 2f, paint);
    }

    /**
     * @return the top-level outline entries.
     */
    public List<Bookmark> getTableOfContents() {
        List<Bookmark> bookmarks = new ArrayList<>();
        if (document == null) return bookmarks;
        PDDocumentOutline outline = document.getDocumentCatalog().getDocumentOutline();
        if (outline == null) return bookmarks;
        for (PDOutlineItem item : outline.children()) {
            long pageIdx = -1;
            try {
                PDPage page = item.findDestinationPage(document);
                if (page != null) pageIdx = document.getPages().indexOf(page);
            } catch (IOException e) {
                e.printStackTrace();
            }
            bookmarks.add(new Bookmark(item.getTitle(), pageIdx));
        }
        return bookmarks;
    }

    public void closeDocument() {
        if (document == null) return;
        try {
            document.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        document = null;
    }
}
