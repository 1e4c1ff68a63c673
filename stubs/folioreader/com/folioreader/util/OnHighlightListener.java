/*
 * Stand-in for com.folioreader.util.OnHighlightListener of FolioReader (not served by any
 * registry).
 */
package com.folioreader.util;

import com.folioreader.model.HighLight;

public interface OnHighlightListener {

    void onHighlight(HighLight highlight, HighLight.HighLightAction type);
}
