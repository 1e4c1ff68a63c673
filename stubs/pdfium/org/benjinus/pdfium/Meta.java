/*
 * Stand-in for org.benjinus.pdfium.Meta of the PDFium Android binding (not served by any
 * registry): the information dictionary of a document.
 */
package org.benjinus.pdfium;

public class Meta {
    private final String title;
    private final String author;
    private final String subject;

    public Meta(String title, String author, String subject) {
        this.title = title;
        this.author = author;
        this.subject = subject;
    }

    @Override
    public String toString() {
        return "Meta{title='" + title + "', author='" + author + "', subject='" + subject + "'}";
    }
}
