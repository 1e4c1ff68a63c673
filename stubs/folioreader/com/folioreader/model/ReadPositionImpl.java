/*
 * Stand-in for com.folioreader.model.ReadPositionImpl of FolioReader (not served by any
 * registry): a read position as stored in JSON.
 */
package com.folioreader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.folioreader.util.ObjectMapperSingleton;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReadPositionImpl implements ReadPosition {

    private String bookId;
    private String chapterHref;
    private int chapterIndex;

    public ReadPositionImpl() {
    }

    public ReadPositionImpl(String bookId, String chapterHref, int chapterIndex) {
        this.bookId = bookId;
        this.chapterHref = chapterHref;
        this.chapterIndex = chapterIndex;
    }

    @Override
    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    @Override
    public String getChapterHref() {
        return chapterHref;
    }

    public void setChapterHref(String chapterHref) {
        this.chapterHref = chapterHref;
    }

    @Override
    public int getChapterIndex() {
        return chapterIndex;
    }

    public void setChapterIndex(int chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    @Override
    public String toJson() {
        try {
            return ObjectMapperSingleton.getObjectMapper().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            return null;
        }
    }
}
