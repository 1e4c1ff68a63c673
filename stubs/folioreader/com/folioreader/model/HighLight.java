/*
 * Stand-in for com.folioreader.model.HighLight of FolioReader (not served by any registry):
 * a highlight made in a book.
 */
package com.folioreader.model;

public interface HighLight {

    enum HighLightAction {
        NEW, DELETE, MODIFY
    }
}
