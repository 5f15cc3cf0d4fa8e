/*
 * One row of the link table pairing a memo id with a tag id, built from a Cursor or from two ids
 * and written back as ContentValues.
 */
package com.pelronex.google.cutememo.model;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * MEMOテーブルとTagテーブルの間を中継する、「リレーション」テーブル.
 */
public class MemoTagModel {

    private long tagId;
    private long memoId;

    public MemoTagModel(long tagId, long memoId) {
        this.tagId = tagId;
        this.memoId = memoId;
    }

    public MemoTagModel(Cursor cursor) {
        memoId = cursor.getLong(cursor.getColumnIndex("memo_id"));
        // tag_id is read as an int and widened to long.
        tagId = cursor.getInt(cursor.getColumnIndex("tag_id"));
    }

    public long getTagId() {
        return tagId;
    }

    public void setTagId(long tagId) {
        this.tagId = tagId;
    }

    public long getMemoId() {
        return memoId;
    }

    public void setMemoId(long memoId) {
        this.memoId = memoId;
    }

    public ContentValues makeContentValues() {
        ContentValues values = new ContentValues();
        // The column names match those the Cursor constructor reads.
        values.put("memo_id", memoId);
        values.put("tag_id", tagId);
        return values;

    }

}
