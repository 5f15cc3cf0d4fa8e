/*
 * Links memos to tags through a two-column table, with one row per memo and tag pair. A single
 * shared instance keeps a context. Each read or write gets the database helper from that context,
 * runs one statement and closes the helper before it returns. get turns each linked tag id into a
 * full tag model through the tag contract, so callers get tag models rather than link rows. The
 * create string also builds an index on memo_id, the column the lookups and bulk deletes filter
 * on.
 */
package com.pelronex.google.cutememo.contract;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pelronex.google.cutememo.helper.DatabaseHelper;
import com.pelronex.google.cutememo.model.EvernoteTagModel;
import com.pelronex.google.cutememo.model.MemoTagModel;

import java.util.ArrayList;

public class MemoTagContract
{
    static public final String TABLE_NAME = "memo_tag";
    static public final String FEED_MEMO_ID = "memo_id";
    static public final String FEED_TAG_ID = "tag_id";

    static private MemoTagContract _instance;
    private Context _context;

    /**
     * Returns two statements in one string: the table creation, then an index named
     * memo_tag_memo_id. Both use IF NOT EXISTS, so running them again leaves an existing table as
     * it is. dbVersion does not change the output.
     */
    static public String getCreateString(int dbVersion)
    {
        String dbName = MemoTagContract.TABLE_NAME;
        String ret = "CREATE TABLE IF NOT EXISTS `" + dbName + "` (";
        ret += MemoTagContract.FEED_MEMO_ID + " INTEGER ,";
        ret += MemoTagContract.FEED_TAG_ID + " INTEGER ";
        ret += ");";
        String createIdxString = "CREATE INDEX IF NOT EXISTS " + dbName + "_" + MemoTagContract.FEED_MEMO_ID + " ON " + dbName + "(" + MemoTagContract.FEED_MEMO_ID + ");";
        ret += createIdxString;
        return ret;
    }

    /**
     * Creates the shared instance on the first call and keeps that call's context for all later
     * calls. Contexts passed later are ignored.
     */
    static public MemoTagContract getInstance(Context context)
    {
        if (_instance == null) {
            _instance = new MemoTagContract(context);
        }
        return _instance;
    }

    private MemoTagContract(Context context)
    {
        _context = context;
    }

    public ArrayList<EvernoteTagModel> get(long memoId)
    {
        DatabaseHelper helper = DatabaseHelper.getInstance(_context);
        String table = TABLE_NAME;
        // The id is joined into the WHERE clause as a number: memoId 42 gives "memo_id = 42".
        String selection = FEED_MEMO_ID + " = " + memoId;
        final Cursor cursor = helper.getItem(table, selection, null, null, null);

        ArrayList<EvernoteTagModel> evernoteTagModelArrayList = new ArrayList<>();
        EvernoteTagContract evernoteTagContract = EvernoteTagContract.getInstance(_context);

        // Each link row is read only for its tag id, and each tag is then fetched by its own
        // query, so three tags mean three more queries. With no rows the list comes back empty.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            MemoTagModel memoTagModel = new MemoTagModel(cursor);
            EvernoteTagModel evernoteTagModel = evernoteTagContract.get(memoTagModel.getTagId());
            evernoteTagModelArrayList.add(evernoteTagModel);
            cursor.moveToNext();
        }
        cursor.close();
        helper.close();

        return evernoteTagModelArrayList;
    }

    public MemoTagModel create(MemoTagModel memoTagModel)
    {
        DatabaseHelper helper = DatabaseHelper.getInstance(_context);
        ContentValues args = memoTagModel.makeContentValues();
        String table = TABLE_NAME;
        helper.insert(table, args);
        helper.close();
        return memoTagModel;
    }

    public MemoTagModel delete(MemoTagModel memoTagModel)
    {
        DatabaseHelper helper = DatabaseHelper.getInstance(_context);
        String table = TABLE_NAME;
        // Removes only the row that matches both ids. Memo 5 and tag 9 give "memo_id = 5 AND
        // tag_id = 9", and the memo's other tags stay.
        String selection = FEED_MEMO_ID + " = " + memoTagModel.getMemoId() + " AND " + FEED_TAG_ID + " = " + memoTagModel.getTagId();
        helper.delete(table, selection, null);
        helper.close();
        return memoTagModel;
    }

    public void deleteAll(long memoId)
    {
        DatabaseHelper helper = DatabaseHelper.getInstance(_context);
        String table = TABLE_NAME;
        String selection = FEED_MEMO_ID + " = " + memoId;
        helper.delete(table, selection, null);
        helper.close();
    }

    public void deleteAllTag()
    {
        DatabaseHelper helper = DatabaseHelper.getInstance(_context);
        String table = TABLE_NAME;
        // A null selection deletes every link row.
        helper.delete(table, null, null);
        helper.close();
    }
}
