/*
 * Stores Evernote tags in the SQLite table "tag" and builds the SQL that creates or upgrades that
 * table. Static methods return schema strings for a given version. One shared instance, reached
 * through getInstance, does the row work through DatabaseHelper, getting a helper per call and
 * closing it afterwards. save chooses insert or update by tag_id, and the lookups return the first
 * matching row or null. MemoContract.save relies on getWithName to reuse a stored tag instead of
 * inserting a second row with the same name.
 */
package com.pelronex.google.cutememo.contract;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pelronex.google.cutememo.helper.DatabaseHelper;
import com.pelronex.google.cutememo.model.EvernoteTagModel;

import java.util.ArrayList;

public class EvernoteTagContract {

    public static final String TABLE_NAME = "tag";
    public static final String FEED_TAG_ID = "tag_id";
    public static final String FEED_GUID = "guid";
    public static final String FEED_NAME = "name";
    public static final String FEED_PARENT_GUID = "parent_guid";
    public static final String FEED_UPDATE_SEQUENCE_NUM = "update_sequence_num";
    public static final String FEED_IS_VISIBLE = "is_visible";
    public static final String FEED_IS_SYNC = "is_sync";

    /**
     * Created on the first getInstance call and reused after that; the context from that first
     * call is the one every later call works with, and contexts passed afterwards are ignored.
     */
    private static EvernoteTagContract _instance = null;
    private Context _context;

    /**
     * Get instance of this class.
     * @param context context
     * @return instance
     */
    public static EvernoteTagContract getInstance(Context context) {
        if (_instance == null) {
            _instance = new EvernoteTagContract(context);
        }

        return _instance;
    }

    private EvernoteTagContract(Context context) {
        _context = context;
    }

    /**
     * database migration method. CREATE.
     * @param version schema version number
     * @return sql
     */
    public static String getCreateString(int version) {
        String sql = "";

        sql += "CREATE TABLE IF NOT EXISTS `" + TABLE_NAME + "` (" + FEED_TAG_ID + " INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL," + FEED_GUID + " VARCHAR ," + FEED_NAME + " VARCHAR ," + FEED_PARENT_GUID + " VARCHAR ," + FEED_UPDATE_SEQUENCE_NUM + " INTEGER ," + FEED_IS_VISIBLE + " INTEGER ," + FEED_IS_SYNC + " INTEGER );";
        sql += "CREATE INDEX guid ON " + TABLE_NAME + "(guid);";
        sql += "CREATE INDEX is_sync ON " + TABLE_NAME + "(is_sync);";
        sql += "CREATE INDEX is_visible ON " + TABLE_NAME + "(is_visible);";
        // The unique index on name exists from schema 3 on. getCreateString(2) yields the table
        // and three indexes, while getCreateString(3) or higher adds a fourth, unique_name, the
        // same index getUpgradeString(3) adds to an older table.
        if (version >= 3) {
            sql += "CREATE UNIQUE INDEX unique_name on " + TABLE_NAME + " (name);";
        }

        return sql;

    }

    /**
     * database migration method. UPGRADE.
     * @param version schema version number
     * @return sql
     */
    public static String getUpgradeString(int version) {
        // Only the step to schema 3 changes this table; any other version returns null, so a
        // caller must treat null as nothing to run. Building the unique index fails if stored rows
        // already share a name.
        String sql = null;

        switch(version) {
            case 3:
                sql = "CREATE UNIQUE INDEX unique_name on " + TABLE_NAME + " (name);";
                break;

            default:
                break;
        }

        return sql;
    }

    public EvernoteTagModel save(EvernoteTagModel model) {
        // A tag_id of 0 marks a model that has never been stored, so it is inserted; any other id
        // updates the row with that id.
        return (model.getTagId() == 0)? create(model) : update(model);
    }

    /**
     * Create Evernote tag.
     * @param model evernote tag model
     * @return created evernote tag model
     */
    public EvernoteTagModel create(EvernoteTagModel model) {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(_context);
        ContentValues contentValues = model.makeContentValues();
        long id = databaseHelper.insert(EvernoteTagContract.TABLE_NAME, contentValues);
        // The id returned by insert becomes the model's tag_id, so a later save of the same object
        // updates that row instead of inserting again.
        model.setTagId(id);
        databaseHelper.close();
        return model;
    }

    /**
     * Update Evernote tag.
     * @param model evernote tag model
     * @return updated evernote tag model
     */
    public EvernoteTagModel update(EvernoteTagModel model) {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(_context);

        ContentValues contentValues = model.makeContentValues();
        // The row is chosen by tag_id inlined into the where clause; the model is returned as
        // given, not reread from the table.
        String where = FEED_TAG_ID + " = " + model.getTagId();
        databaseHelper.update(TABLE_NAME, contentValues, where, null);
        databaseHelper.close();
        return model;
    }

    /**
     * Get Evernote tag.
     * @param guid guid
     * @return evernote tag model
     */
    public EvernoteTagModel get(String guid) {
        EvernoteTagModel model = null;
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(_context);

        String where = FEED_GUID + " = ?";
        Cursor cursor = databaseHelper.getItem(TABLE_NAME, where, new String[]{guid}, null, "1");
        if (cursor != null) {
            cursor.moveToFirst();
            // The loop reads only the first row and breaks. When no row has this guid, the model
            // stays null and null is returned.
            while (!cursor.isAfterLast()) {
                model = new EvernoteTagModel(cursor);
                break;
            }
            cursor.close();

            databaseHelper.close();
        }

        return model;
    }


    /**
     * Looks a tag up by its exact name and returns the first row or null; MemoContract.save calls
     * it to reuse a stored tag rather than insert a duplicate name.
     */
    public EvernoteTagModel getWithName(String name) {
        EvernoteTagModel model = null;
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(_context);

        String where = FEED_NAME + " = ?";
        Cursor cursor = databaseHelper.getItem(TABLE_NAME, where, new String[]{name}, null, "1");
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                model = new EvernoteTagModel(cursor);
                break;
            }
            cursor.close();

            databaseHelper.close();
        }

        return model;
    }


    /**
     * Get Evernote tag.
     * @param tagId tag_id
     * @return evernote tag model
     */
    public EvernoteTagModel get(long tagId) {
        EvernoteTagModel model = null;
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(_context);

        String where = FEED_TAG_ID + " = ?";
        // The numeric id is passed as a string selection argument, so 42 is bound as "42".
        Cursor cursor = databaseHelper.getItem(TABLE_NAME, where, new String[]{Long.toString(tagId)}, null, "1");
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                model = new EvernoteTagModel(cursor);
                break;
            }
            cursor.close();

            databaseHelper.close();
        }

        return model;
    }

    /**
     * get all unsync tags.
     * @return unsync Evernote tags
     */
    public ArrayList<EvernoteTagModel> getTagsForSync() {
        // Starts as null and stays null when getItem gives no cursor, so callers must check for
        // null here, unlike all(), which always returns a list. With a cursor but no rows, an
        // empty list is returned.
        ArrayList<EvernoteTagModel> tagModels = null;
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(_context);

        // Only rows whose is_sync is 0 are taken; is_visible is not checked, so hidden tags are
        // included.
        String where = FEED_IS_SYNC + " = 0";
        Cursor cursor =  databaseHelper.getItem(TABLE_NAME, where, null, null, null);
        if (cursor != null) {
            tagModels = new ArrayList<EvernoteTagModel>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                EvernoteTagModel model = new EvernoteTagModel(cursor);
                tagModels.add(model);
                cursor.moveToNext();
            }
            cursor.close();

            databaseHelper.close();
        }

        return tagModels;
    }

    /**
     * Get all tags.
     * @return all tags
     */
    public ArrayList<EvernoteTagModel> all() {

        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(_context);
        // Only visible tags are listed; with no cursor or no matching rows the list is empty,
        // never null.
        String where = FEED_IS_VISIBLE + " = 1";
        Cursor cursor =  databaseHelper.getItem(TABLE_NAME, where, null, null, null);

        ArrayList<EvernoteTagModel> tagModelArrayList = new ArrayList<EvernoteTagModel>();
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                EvernoteTagModel model = new EvernoteTagModel(cursor);
                tagModelArrayList.add(model);
                cursor.moveToNext();
            }
            cursor.close();

            databaseHelper.close();
        }

        return tagModelArrayList;
    }

}
