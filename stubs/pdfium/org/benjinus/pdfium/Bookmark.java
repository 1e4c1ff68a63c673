/*
 * Stand-in for org.benjinus.pdfium.Bookmark of the PDFium Android binding (not served by any
 * registry): one entry of a document's table of contents.
 */
package org.benjinus.pdfium;

public class Bookmark {
    private final String title;
    private final long pageIdx;

    public Bookmark(String title, long pageIdx) {
        this.title = title;
        this.pageIdx = pageIdx;
    }

    public String getTitle() {
        return title;
    }

    public long getPageIdx() {
        return pageIdx;
    }
}
