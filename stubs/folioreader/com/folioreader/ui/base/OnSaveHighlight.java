/*
 * Stand-in for com.folioreader.ui.base.OnSaveHighlight of FolioReader (not served by any
 * registry): told when received highlights have been saved.
 */
package com.folioreader.ui.base;

public interface OnSaveHighlight {

    void onFinished();
}
