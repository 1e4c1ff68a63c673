/*
 * Stand-in for com.folioreader.util.ReadPositionListener of FolioReader (not served by any
 * registry): told where the reader is when the book is left.
 */
package com.folioreader.util;

import com.folioreader.model.ReadPosition;

public interface ReadPositionListener {

    void saveReadPosition(ReadPosition readPosition);
}
