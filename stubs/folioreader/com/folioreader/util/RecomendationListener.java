/*
 * Stand-in for com.folioreader.util.RecomendationListener of the FolioReader build the app uses
 * (not served by any registry): told when the reader asks to recommend the book.
 */
package com.folioreader.util;

public interface RecomendationListener {

    void recomendation();
}
