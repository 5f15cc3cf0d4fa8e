/*
 * Stores where each sticker sits on a memo, with one row per memo and sticker pair holding x, y
 * and, from schema version 2 on, a scale. A single shared instance keeps a context. Each operation
 * gets the database helper, runs one query or statement and closes the helper. getCreateString
 * builds the schema for a new database at a given version, and getUpgradeString returns the
 * statement that moves an existing table to a given version. Reads turn each cursor row into a
 * StickerPositionModel.
 */
package com.pelronex.google.cutememo.contract;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pelronex.google.cutememo.helper.DatabaseHelper;
import com.pelronex.google.cutememo.model.StickerPositionModel;

import java.util.ArrayList;

public class StickerPositionContract
{
    static public final String TABLE_NAME = "sticker_position";
    static public final String FEED_MEMO_ID = "memo_id";
    static public final String FEED_STICKER_ID = "sticker_id";
    static public final String FEED_POSITION_X = "pos_x";
    static public final String FEED_POSITION_Y = "pos_y";
    static public final String FEED_SCALE = "scale";

    static private StickerPositionContract _instance;
    private Context _context;

    /**
     * Version 1 builds four integer columns. Any version of 2 or above also adds scale as FLOAT. A
     * version below 1 matches neither branch and returns null. Both branches append an index named
     * sticker_position_memo_id on memo_id to the same string.
     */
    static public String getCreateString(int dbVersion)
    {
        String ret = null;
        String dbName = StickerPositionContract.TABLE_NAME;
        if (dbVersion == 1) {
            ret = "CREATE TABLE IF NOT EXISTS `" + dbName + "` (";
            ret += StickerPositionContract.FEED_MEMO_ID + " INTEGER ,";
            ret += StickerPositionContract.FEED_STICKER_ID + " INTEGER ,";
            ret += StickerPositionContract.FEED_POSITION_X + " INTEGER ,";
            ret += StickerPositionContract.FEED_POSITION_Y + " INTEGER ";
            ret += ");";

            String createIdxString = "CREATE INDEX " + dbName + "_" + StickerPositionContract.FEED_MEMO_ID + " ON " + dbName + "(" + StickerPositionContract.FEED_MEMO_ID + ");";
            ret += createIdxString;
        }
        else if (dbVersion >= 2) {
            ret = "CREATE TABLE IF NOT EXISTS `" + dbName + "` (";
            ret += StickerPositionContract.FEED_MEMO_ID + " INTEGER ,";
            ret += StickerPositionContract.FEED_STICKER_ID + " INTEGER ,";
            ret += StickerPositionContract.FEED_POSITION_X + " INTEGER ,";
            ret += StickerPositionContract.FEED_POSITION_Y + " INTEGER ,";
            ret += StickerPositionContract.FEED_SCALE + " FLOAT ";
            ret += ");";

            String createIdxString = "CREATE INDEX " + dbName + "_" + StickerPositionContract.FEED_MEMO_ID + " ON " + dbName + "(" + StickerPositionContract.FEED_MEMO_ID + ");";
            ret += createIdxString;
        }
        return ret;
    }

    /**
     * Only version 3 yields a statement. It adds scale with default 1, so rows that existed before
     * read a scale of 1 rather than null. Every other version returns null.
     */
    static public String getUpgradeString(int dbVersion)
    {
        String ret = null;
        switch (dbVersion) {
            case 3:
                String addColumn = "ALTER TABLE " + StickerPositionContract.TABLE_NAME + " ADD COLUMN ";
                addColumn += StickerPositionContract.FEED_SCALE + " FLOAT DEFAULT 1;";
                ret = addColumn;
                break;
        }

        return ret;
    }

    /**
     * Creates the shared instance on the first call and keeps that call's context for all later
     * calls.
     */
    static public StickerPositionContract getInstance(Context context)
    {
        if (_instance == null) {
            _instance = new StickerPositionContract(context);
        }
        return _instance;
    }

    private StickerPositionContract(Context context)
    {
        _context = context;
    }

    /**
     * Reads every row, whatever memo it belongs to. A null cursor gives an empty list.
     */
    public ArrayList<StickerPositionModel> all()
    {
        DatabaseHelper helper = DatabaseHelper.getInstance(_context);
        Cursor cursor = helper.getItem(StickerPositionContract.TABLE_NAME, null, null, null, null);

        ArrayList<StickerPositionModel> stickerPositionModelArrayList = new ArrayList<>();

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                StickerPositionModel model = new StickerPositionModel(cursor);
                stickerPositionModelArrayList.add(model);
                cursor.moveToNext();
            }
            cursor.close();
            helper.close();
        }

        return stickerPositionModelArrayList;
    }

    public ArrayList<StickerPositionModel> get(long memoId)
    {
        DatabaseHelper helper = DatabaseHelper.getInstance(_context);
        // The id is joined into the clause as a number: memoId 7 gives "memo_id = 7".
        String selection = FEED_MEMO_ID + " = " + memoId;
        Cursor cursor = helper.getItem(StickerPositionContract.TABLE_NAME, selection, null, null, null);

        ArrayList<StickerPositionModel> stickerPositionModelArrayList = new ArrayList<>();

        // Builds one model per row. A memo with no stickers gives an empty list.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            StickerPositionModel model = new StickerPositionModel(cursor);
            stickerPositionModelArrayList.add(model);
            cursor.moveToNext();
        }
        cursor.close();
        helper.close();

        return stickerPositionModelArrayList;
    }

    public StickerPositionModel create(StickerPositionModel stickerPositionModel)
    {
        DatabaseHelper helper = DatabaseHelper.getInstance(_context);
        // The model supplies its own column values, and the same object passed in is returned.
        ContentValues args = stickerPositionModel.makeContentValues();
        helper.insert(TABLE_NAME, args);
        helper.close();
        return stickerPositionModel;
    }

    public StickerPositionModel delete(StickerPositionModel stickerPositionModel)
    {
        DatabaseHelper helper = DatabaseHelper.getInstance(_context);
        // Deletes only this memo and sticker pair. Memo 5 and sticker 12 give "memo_id = 5 AND
        // sticker_id = 12".
        String selection = FEED_MEMO_ID + " = " + stickerPositionModel.getMemoId() + " AND " + FEED_STICKER_ID + " = " + stickerPositionModel.getStickerId();
        helper.delete(TABLE_NAME, selection, null);
        helper.close();
        return stickerPositionModel;
    }

    public void deleteAll(long memoId)
    {
        DatabaseHelper helper = DatabaseHelper.getInstance(_context);
        // Deletes every sticker position of the memo at once.
        String selection = FEED_MEMO_ID + " = " + memoId;
        helper.delete(TABLE_NAME, selection, null);
        helper.close();
    }

    public void deleteAllSticker()
    {
        DatabaseHelper helper = DatabaseHelper.getInstance(_context);
        // A null selection deletes every row in the table.
        helper.delete(StickerPositionContract.TABLE_NAME, null, null);
        helper.close();
    }

}
