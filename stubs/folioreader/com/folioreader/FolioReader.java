/*
 * Stand-in for com.folioreader.FolioReader of the FolioReader build the app uses (not served by
 * any registry). openBook shows the text of the EPUB in FolioActivity; listeners set here are
 * told when the book is left (read position, closed) or recommended.
 */
package com.folioreader;

import android.content.Context;
import android.content.Intent;

import com.folioreader.model.HighLight;
import com.folioreader.model.ReadPosition;
import com.folioreader.ui.activity.FolioActivity;
import com.folioreader.ui.base.OnSaveHighlight;
import com.folioreader.util.OnHighlightListener;
import com.folioreader.util.ReadPositionListener;
import com.folioreader.util.RecomendationListener;

import java.util.ArrayList;
import java.util.List;

public class FolioReader {

    public interface OnClosedListener {
        void onFolioReaderClosed();
    }

    private static FolioReader singleton;

    private OnHighlightListener onHighlightListener;
    private ReadPositionListener readPositionListener;
    private OnClosedListener onClosedListener;
    private RecomendationListener recomendationListener;
    private ReadPosition readPosition;
    private final List<HighLight> highLights = new ArrayList<>();

    public static synchronized FolioReader get() {
        if (singleton == null) singleton = new FolioReader();
        return singleton;
    }

    /**
     * Drops the shared reader with its listeners.
     */
    public static synchronized void clear() {
        singleton = null;
    }

    public FolioReader setOnHighlightListener(OnHighlightListener onHighlightListener) {
        this.onHighlightListener = onHighlightListener;
        return this;
    }

    public FolioReader setReadPositionListener(ReadPositionListener readPositionListener) {
        this.readPositionListener = readPositionListener;
        return this;
    }

    public FolioReader setOnClosedListener(OnClosedListener onClosedListener) {
        this.onClosedListener = onClosedListener;
        return this;
    }

    public FolioReader setRecomendationListener(RecomendationListener recomendationListener) {
        this.recomendationListener = recomendationListener;
        return this;
    }

    /**
     * The position the next opened book starts at.
     */
    public FolioReader setReadPosition(ReadPosition readPosition) {
        this.readPosition = readPosition;
        return this;
    }

    public void saveReceivedHighLights(List<HighLight> highlights, OnSaveHighlight onSaveHighlight) {
        if (highlights != null) highLights.addAll(highlights);
        if (onSaveHighlight != null) onSaveHighlight.onFinished();
    }

    /**
     * Shows the EPUB at the given path.
     *
     * @param title shown above the text
     * @param url   web address of the book (not shown)
     */
    public FolioReader openBook(String path, String title, String url) {
        Context context = appContext();
        Intent intent = new Intent(context, FolioActivity.class);
        intent.putExtra(FolioActivity.EXTRA_BOOK_PATH, path);
        intent.putExtra(FolioActivity.EXTRA_BOOK_TITLE, title);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return this;
    }

    public ReadPosition getReadPosition() {
        return readPosition;
    }

    public void onReadPositionChanged(ReadPosition readPosition) {
        this.readPosition = readPosition;
        if (readPositionListener != null) readPositionListener.saveReadPosition(readPosition);
    }

    public void onRecommendRequested() {
        if (recomendationListener != null) recomendationListener.recomendation();
    }

    public void onClosed() {
        if (onClosedListener != null) onClosedListener.onFolioReaderClosed();
    }

    /**
     * The library has no context of its own: it takes the application of the running process.
     */
    private static Context appContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no application context", e);
        }
    }
}
