/*
 * Stand-in for com.folioreader.model.ReadPosition of FolioReader (not served by any registry):
 * where the reader was in a book.
 */
package com.folioreader.model;

public interface ReadPosition {

    String getBookId();

    String getChapterHref();

    int getChapterIndex();

    String toJson();
}
