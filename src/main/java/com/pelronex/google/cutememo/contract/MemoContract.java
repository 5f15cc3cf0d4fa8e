/*
 * Persists memos in the SQLite table "memo". Every read except getMemosForSyncGoogle attaches each
 * memo's sticker positions and tags, fetched by memo id through StickerPositionContract and
 * MemoTagContract. Static methods build the create SQL for a schema version and the ALTER step for
 * an upgrade. save writes the memo row first, because a new memo gets its id from the insert, and
 * then replaces its sticker rows and tag links. Deletion is logical, hiding rows and marking them
 * unsynced, except in removeAllMemo; the is_sync and is_sync_google flags select the rows for the
 * two sync passes.
 */
package com.pelronex.google.cutememo.contract;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.pelronex.google.cutememo.helper.DatabaseHelper;
import com.pelronex.google.cutememo.helper.FileHelper;
import com.pelronex.google.cutememo.model.EvernoteTagModel;
import com.pelronex.google.cutememo.model.MemoModel;
import com.pelronex.google.cutememo.model.MemoTagModel;
import com.pelronex.google.cutememo.model.StickerPositionModel;
import com.pelronex.google.cutememo.other.Utilities;

import java.util.ArrayList;

public class MemoContract {
    public static final String TABLE_NAME = "memo";
    public static final String FEED_MEMO_ID = "id";
    public static final String FEED_CONTENT = "content";
    public static final String FEED_FONT_SIZE = "font_size";
    public static final String FEED_FONT_COLOR = "font_color";
    public static final String FEED_IS_BOLD = "is_bold";
    public static final String FEED_IS_ITALIC = "is_italic";
    public static final String FEED_IS_UNDERLINE = "is_underline";
    public static final String FEED_DUE_DATE = "due_date";
    public static final String FEED_IS_ALARM = "is_alarm";
    public static final String FEED_TEXT_ALIGNMENT = "text_alignment";
    public static final String FEED_BACKGROUND_COLOR = "background_color";
    public static final String FEED_BACKGROUND_BLACK_WHITE = "background_black_white";
    public static final String FEED_BACKGROUND_ALPHA = "background_alpha";
    public static final String FEED_BACKGROUND_IMAGE = "background_image";
    public static final String FEED_TITLE = "title";
    public static final String FEED_EVERNOTE_GUID = "evernote_guid";
    public static final String FEED_GOOGLE_TASK_ID = "google_task_id";
    public static final String FEED_CREATOR = "creator";
    public static final String FEED_IS_SYNC = "is_sync"; //While memo is not yet synced with evernote, is_sync will be 0
    public static final String FEED_IS_SYNC_GOOGLE = "is_sync_google"; //While memo is not yet synced with google tasks, is_sync_google will be 0
    public static final String FEED_IS_VISIBLE = "is_visible";
    public static final String FEED_CREATED_AT = "created_at";
    public static final String FEED_UPDATED_AT = "updated_at";
    public static final String FEED_STICKER = "sticker";
    public static final String FEED_TAG = "tag";
    public static final String FEED_UPDATE_SEQUENCE = "update_sequence_number";

    /**
     * Created on the first getInstance call and reused after that; the context from that first
     * call is kept, and contexts passed later are ignored.
     */
    private static MemoContract _instance = null;
    private Context _context;

    /**
     * Get instance of this class.
     * @param context context
     * @return instance
     */
    public static MemoContract getInstance(Context context) {
        if (_instance == null) {
            _instance = new MemoContract(context);
        }

        return _instance;
    }

    private MemoContract(Context context) {
        _context = context;
    }

    /**
     * database migration method. CREATE.
     * @param version schema version number
     * @return sql
     */
    public static String getCreateString(int version) {
        String s = null;
        // Each schema version gets its own full column list: version 1 has 22 columns, versions 2
        // and 3 add is_sync_google for 23, and 4 or above also inserts update_sequence_number
        // after evernote_guid for 24. Any version other than 1 that is 3 or less, including 0,
        // takes the middle branch, and the last test always holds when it is reached, so the
        // result is never null.
        if (version == 1) {
            s = "CREATE TABLE IF NOT EXISTS `" + TABLE_NAME + "` (" + FEED_MEMO_ID + " INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL, " + FEED_CONTENT + " VARCHAR , " + FEED_FONT_SIZE + " INTEGER , " + FEED_FONT_COLOR + " INTEGER , " + FEED_IS_BOLD + " INTEGER , " + FEED_IS_ITALIC + " INTEGER , " + FEED_IS_UNDERLINE + " INTEGER , " + FEED_DUE_DATE + " VARCHAR , " + FEED_IS_ALARM + " INTEGER , " + FEED_TEXT_ALIGNMENT + " INTEGER , " + FEED_BACKGROUND_COLOR + " INTEGER , " + FEED_BACKGROUND_BLACK_WHITE + " INTEGER , " + FEED_BACKGROUND_ALPHA + " INTEGER , " + FEED_BACKGROUND_IMAGE + " VARCHAR , " + FEED_TITLE + " VARCHAR , " + FEED_EVERNOTE_GUID + " VARCHAR , " + FEED_GOOGLE_TASK_ID + " VARCHAR , " + FEED_CREATOR + " INTEGER , " + FEED_IS_SYNC +" INTEGER , "+ FEED_IS_VISIBLE +" INTEGER , " + FEED_CREATED_AT + " VARCHAR , " + FEED_UPDATED_AT + " VARCHAR " + ");";
            s += "CREATE INDEX evernote ON " + TABLE_NAME + " (" + FEED_EVERNOTE_GUID + ");";
            s += "CREATE INDEX google_task ON " + TABLE_NAME + " (" + FEED_GOOGLE_TASK_ID + ");";
        } else if (version <= 3) {
            s = "CREATE TABLE IF NOT EXISTS `" + TABLE_NAME + "` (" + FEED_MEMO_ID + " INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL, " + FEED_CONTENT + " VARCHAR , " + FEED_FONT_SIZE + " INTEGER , " + FEED_FONT_COLOR + " INTEGER , " + FEED_IS_BOLD + " INTEGER , " + FEED_IS_ITALIC + " INTEGER , " + FEED_IS_UNDERLINE + " INTEGER , " + FEED_DUE_DATE + " VARCHAR , " + FEED_IS_ALARM + " INTEGER , " + FEED_TEXT_ALIGNMENT + " INTEGER , " + FEED_BACKGROUND_COLOR + " INTEGER , " + FEED_BACKGROUND_BLACK_WHITE + " INTEGER , " + FEED_BACKGROUND_ALPHA + " INTEGER , " + FEED_BACKGROUND_IMAGE + " VARCHAR , " + FEED_TITLE + " VARCHAR , " + FEED_EVERNOTE_GUID + " VARCHAR , " + FEED_GOOGLE_TASK_ID + " VARCHAR , " + FEED_CREATOR + " INTEGER , " + FEED_IS_SYNC +" INTEGER , "+ FEED_IS_SYNC_GOOGLE +" INTEGER , "+ FEED_IS_VISIBLE +" INTEGER , " + FEED_CREATED_AT + " VARCHAR , " + FEED_UPDATED_AT + " VARCHAR " + ");";
            s += "CREATE INDEX evernote ON " + TABLE_NAME + " (" + FEED_EVERNOTE_GUID + ");";
            s += "CREATE INDEX google_task ON " + TABLE_NAME + " (" + FEED_GOOGLE_TASK_ID + ");";
        } else if (version >= 4) {
            s = "CREATE TABLE IF NOT EXISTS `" + TABLE_NAME + "` (" + FEED_MEMO_ID + " INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL, " + FEED_CONTENT + " VARCHAR , " + FEED_FONT_SIZE + " INTEGER , " + FEED_FONT_COLOR + " INTEGER , " + FEED_IS_BOLD + " INTEGER , " + FEED_IS_ITALIC + " INTEGER , " + FEED_IS_UNDERLINE + " INTEGER , " + FEED_DUE_DATE + " VARCHAR , " + FEED_IS_ALARM + " INTEGER , " + FEED_TEXT_ALIGNMENT + " INTEGER , " + FEED_BACKGROUND_COLOR + " INTEGER , " + FEED_BACKGROUND_BLACK_WHITE + " INTEGER , " + FEED_BACKGROUND_ALPHA + " INTEGER , " + FEED_BACKGROUND_IMAGE + " VARCHAR , " + FEED_TITLE + " VARCHAR , " + FEED_EVERNOTE_GUID + " VARCHAR , " + FEED_UPDATE_SEQUENCE + " INTEGER , " + FEED_GOOGLE_TASK_ID + " VARCHAR , " + FEED_CREATOR + " INTEGER , " + FEED_IS_SYNC +" INTEGER , "+ FEED_IS_SYNC_GOOGLE +" INTEGER , "+ FEED_IS_VISIBLE +" INTEGER , " + FEED_CREATED_AT + " VARCHAR , " + FEED_UPDATED_AT + " VARCHAR " + ");";
            s += "CREATE INDEX evernote ON " + TABLE_NAME + " (" + FEED_EVERNOTE_GUID + ");";
            s += "CREATE INDEX google_task ON " + TABLE_NAME + " (" + FEED_GOOGLE_TASK_ID + ");";
        }

        return s;

    }

    /**
     * database migration method. UPGRADE.
     * @param version schema version number
     * @return sql
     */
    public static String getUpgradeString(int version) {
        String sql = null;

        // Each case brings an existing table up to the given version; versions 1 and 3 change
        // nothing in this table and return null, like any other value, so callers must skip null.
        switch(version) {
            // DEFAULT 0 makes every memo already stored count as not yet synced with Google Tasks,
            // so getMemosForSyncGoogle returns all of them on its next run.
            case 2:
                // add is_sync_google column
                sql = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FEED_IS_SYNC_GOOGLE + " INTEGER DEFAULT 0;";
                break;

                // Here the column is appended at the end of the table, while a fresh version 4
                // table from getCreateString places it right after evernote_guid; existing rows
                // start at 0.
                case 4:
                    // add update_sequence_number column
                    sql = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FEED_UPDATE_SEQUENCE + " INTEGER DEFAULT 0;";
                    break;

            default:
                break;
        }

        return sql;
    }


    /**
     * Get all memo.
     * @return all memo
     */
    public ArrayList<MemoModel> all() {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(_context);
        // Only visible memos are listed, so logically deleted ones are left out. The result is
        // empty, never null, when nothing matches or no cursor comes back.
        String where = FEED_IS_VISIBLE + " = 1";

        Cursor cursor =  databaseHelper.getItem(TABLE_NAME, where, null, null, null);

        ArrayList<MemoModel> memos = new ArrayList<MemoModel>();
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                MemoModel memoModel = new MemoModel(cursor);
                memos.add(memoModel);
                cursor.moveToNext();
            }
            cursor.close();

            databaseHelper.close();

            // Set stickers and tags
            for (MemoModel memoModel : memos) {
                // Stickers and tags are loaded only after the memo cursor and helper are closed,
                // with one sticker query and one tag query per memo, so n memos cost 2n further
                // lookups.
                StickerPositionContract stickerPositionContract = StickerPositionContract.getInstance(_context);
                ArrayList<StickerPositionModel> stickerPositionModelArray = stickerPositionContract.get(memoModel.getMemoId());
                memoModel.setStickerPositionModelArrayList(stickerPositionModelArray);

                MemoTagContract memoTagContract = MemoTagContract.getInstance(_context);
                ArrayList<EvernoteTagModel> tags = memoTagContract.get(memoModel.getMemoId());
                memoModel.setTagModelArrayList(tags);
            }

        }

        return memos;
    }

    /**
     * Get memo.
     * @param guid guid
     * @return memo model
     */
    public MemoModel get(String guid) {
        MemoModel memoModel = null;
        // A null or empty guid returns null without querying the table.
        if ((guid == null) || guid.isEmpty()) {
            return memoModel;
        }

        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(_context);
        // No is_visible check is applied, so a logically deleted memo is still found by its guid;
        // the task id, memo id and content lookups below behave the same way.
        String where = FEED_EVERNOTE_GUID + " = ?";

        Cursor cursor = databaseHelper.getItem(TABLE_NAME, where, new String[]{guid}, null, "1");
        if (cursor != null) {
            cursor.moveToFirst();
            // Only the first row is read before the break; its stickers and tags are loaded while
            // the cursor is still open.
            while (!cursor.isAfterLast()) {
                memoModel = new MemoModel(cursor);

                StickerPositionContract stickerPositionContract = StickerPositionContract.getInstance(_context);
                ArrayList<StickerPositionModel> stickerPositionModelArray = stickerPositionContract.get(memoModel.getMemoId());
                memoModel.setStickerPositionModelArrayList(stickerPositionModelArray);

                MemoTagContract memoTagContract = MemoTagContract.getInstance(_context);
                ArrayList<EvernoteTagModel> tags = memoTagContract.get(memoModel.getMemoId());
                memoModel.setTagModelArrayList(tags);

                break;
            }
            cursor.close();

            databaseHelper.close();
        }

        return memoModel;
    }


    /**
     * Get Memo from Google Task
     * @param taskId task ID
     * @return memo model
     */
    public MemoModel getFromGoogleTask(String taskId) {
        MemoModel memoModel = null;
        // The empty check also keeps this from matching every memo whose task id was cleared to ""
        // by removeAllGoogleTaskId.
        if ((taskId == null) || taskId.isEmpty()) {
            return memoModel;
        }

        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(_context);
        // Same single-row lookup as get(String), keyed on the Google task id instead of the
        // Evernote guid.
        String where = FEED_GOOGLE_TASK_ID + " = ?";

        Cursor cursor = databaseHelper.getItem(TABLE_NAME, where, new String[]{taskId}, null, "1");
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                memoModel = new MemoModel(cursor);

                StickerPositionContract stickerPositionContract = StickerPositionContract.getInstance(_context);
                ArrayList<StickerPositionModel> stickerPositionModelArray = stickerPositionContract.get(memoModel.getMemoId());
                memoModel.setStickerPositionModelArrayList(stickerPositionModelArray);

                MemoTagContract memoTagContract = MemoTagContract.getInstance(_context);
                ArrayList<EvernoteTagModel> tags = memoTagContract.get(memoModel.getMemoId());
                memoModel.setTagModelArrayList(tags);

                break;
            }
            cursor.close();

            databaseHelper.close();
        }

        return memoModel;
    }


    /**
     * Get memo.
     * @param memoId memo_id
     * @return memo model
     */
    public MemoModel get(long memoId) {
        MemoModel memoModel = null;
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(_context);
        // Looks the memo up by primary key, with the id bound as a string argument; returns null
        // when no row has that id.
        String where = FEED_MEMO_ID + " = ?";

        Cursor cursor = databaseHelper.getItem(TABLE_NAME, where, new String[]{Long.toString(memoId)}, null, "1");
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                memoModel = new MemoModel(cursor);

                StickerPositionContract stickerPositionContract = StickerPositionContract.getInstance(_context);
                ArrayList<StickerPositionModel> stickerPositionModelArray = stickerPositionContract.get(memoModel.getMemoId());
                memoModel.setStickerPositionModelArrayList(stickerPositionModelArray);

                MemoTagContract memoTagContract = MemoTagContract.getInstance(_context);
                ArrayList<EvernoteTagModel> tags = memoTagContract.get(memoModel.getMemoId());
                memoModel.setTagModelArrayList(tags);

                break;
            }
            cursor.close();

            databaseHelper.close();
        }

        return memoModel;
    }


    /**
     * Get memo.
     * @param content text memo content
     * @return memo model
     */
    public MemoModel getWithContent(String content) {
        MemoModel memoModel = null;
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(_context);
        // Matches the whole content text exactly; when several memos share it, only the first row
        // returned is used.
        String where = FEED_CONTENT + " = ?";

        Cursor cursor = databaseHelper.getItem(TABLE_NAME, where, new String[]{content}, null, "1");
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                memoModel = new MemoModel(cursor);

                StickerPositionContract stickerPositionContract = StickerPositionContract.getInstance(_context);
                ArrayList<StickerPositionModel> stickerPositionModelArray = stickerPositionContract.get(memoModel.getMemoId());
                memoModel.setStickerPositionModelArrayList(stickerPositionModelArray);

                MemoTagContract memoTagContract = MemoTagContract.getInstance(_context);
                ArrayList<EvernoteTagModel> tags = memoTagContract.get(memoModel.getMemoId());
                memoModel.setTagModelArrayList(tags);

                break;
            }
            cursor.close();

            databaseHelper.close();
        }

        return memoModel;
    }


    /**
     * Get unsynced memos.
     * @return memos for sync
     */
    public ArrayList<MemoModel> getMemosForSync() {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(_context);
        // delete() also sets is_sync to 0, so hidden memos are returned here alongside unsynced
        // visible ones; each row gets its stickers and tags inside the loop.
        String where = FEED_IS_SYNC + " = 0";

        Cursor cursor =  databaseHelper.getItem(TABLE_NAME, where, null, null, null);

        ArrayList<MemoModel> memos = new ArrayList<MemoModel>();
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                MemoModel memoModel = new MemoModel(cursor);

                StickerPositionContract stickerPositionContract = StickerPositionContract.getInstance(_context);
                ArrayList<StickerPositionModel> stickerPositionModelArray = stickerPositionContract.get(memoModel.getMemoId());
                memoModel.setStickerPositionModelArrayList(stickerPositionModelArray);

                MemoTagContract memoTagContract = MemoTagContract.getInstance(_context);
                ArrayList<EvernoteTagModel> tags = memoTagContract.get(memoModel.getMemoId());
                memoModel.setTagModelArrayList(tags);

                memos.add(memoModel);
                cursor.moveToNext();
            }
            cursor.close();

            databaseHelper.close();
        }

        return memos;
    }

    /**
     * Get unsynced memos to Google Tasks.
     * @return memos for googleSync
     */
    public ArrayList<MemoModel> getMemosForSyncGoogle() {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(_context);
        // Same selection on is_sync_google, but no sticker or tag lookups run, so these models
        // carry only what the MemoModel cursor constructor sets.
        String where = FEED_IS_SYNC_GOOGLE + " = 0";

        Cursor cursor =  databaseHelper.getItem(TABLE_NAME, where, null, null, null);

        ArrayList<MemoModel> memoModelArrayList = new ArrayList<MemoModel>();
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                MemoModel memoModel = new MemoModel(cursor);
                memoModelArrayList.add(memoModel);
                cursor.moveToNext();
            }
            cursor.close();

            databaseHelper.close();
        }

        return memoModelArrayList;
    }


    /**
     * The memo row is written first because a new memo only gets its id from the insert, and that
     * id is stamped on every sticker and tag link. Both getStickerPositionModelArrayList and
     * getTagModelArrayList are iterated without a null check, so each must return a list, even an
     * empty one.
     */
    public MemoModel save(MemoModel model) {
        Log.i("CUTE_MEMO", "Save MemoModel : " + model.toString());
        MemoModel savedModel;
        if (model.getMemoId() == 0) {
            savedModel = create(model);
        } else {
            savedModel = update(model);
        }

        long memoId = savedModel.getMemoId();

        // delete all associated stickers, then re-create them
        StickerPositionContract stickerContract = StickerPositionContract.getInstance(_context);
        // Deleting and then re-creating makes the stored stickers follow the model's list; each
        // sticker is given the saved memo id before it is passed to create.
        stickerContract.deleteAll(memoId);
        for (StickerPositionModel stickerModel : savedModel.getStickerPositionModelArrayList()) {
            stickerModel.setMemoId(memoId);
            stickerContract.create(stickerModel);
        }

        MemoTagContract memoTagContract = MemoTagContract.getInstance(_context);
        // The memo's tag links are cleared through MemoTagContract and re-created below, one per
        // tag in the model's list.
        memoTagContract.deleteAll(memoId);
        for (EvernoteTagModel tag : savedModel.getTagModelArrayList()) {
            EvernoteTagContract tagContract = EvernoteTagContract.getInstance(_context);
            // Reuses a stored tag with the same name, since names are unique from schema 3 on and
            // a second row would be rejected. The stored tag takes the incoming guid only when it
            // has none, and is saved with it.
            EvernoteTagModel nameTag = tagContract.getWithName(tag.getName());
            if (nameTag != null) {
                if (TextUtils.isEmpty(nameTag.getGuid())) {
                    nameTag.setGuid(tag.getGuid());
                    tagContract.save(nameTag);
                }
                tag = nameTag;
            }
            // A tag still at id 0 here matched no stored name, so it is inserted to get an id
            // before linking. Example: an incoming tag "work" with a guid, and a stored "work" at
            // id 5 with an empty guid: the stored tag takes that guid, is updated, and the link is
            // built from tag id 5 and the memo id.
            if (tag.getTagId() == 0) {
                tag = tagContract.save(tag);
            }
            MemoTagModel mt = new MemoTagModel(tag.getTagId(), memoId);
            memoTagContract.create(mt);

        }

        return savedModel;
    }

    /**
     * Create memo.
     * @param model memo model
     * @return created memo model
     */
    public MemoModel create(MemoModel model) {
        Log.i("CUTE_MEMO", "create MemoModel");
        // Both timestamps are set before makeContentValues so that the insert writes them. The
        // returned row id becomes memoId, which makes the next save of this model an update.
        model.setUpdatedAt(Utilities.getNow());
        model.setCreatedAt(Utilities.getNow());
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(_context);
        ContentValues contentValues = model.makeContentValues();

        long id = databaseHelper.insert(MemoContract.TABLE_NAME, contentValues);

        model.setMemoId(id);
        databaseHelper.close();

        return model;
    }

    /**
     * Update memo.
     * @param model memo model
     * @return updated memo model
     */
    public MemoModel update(MemoModel model) {
        Log.i("CUTE_MEMO", "update MemoModel");
        // Only updated_at is refreshed. The row is matched by memo id inlined into the where
        // clause, and the model is returned as given.
        model.setUpdatedAt(Utilities.getNow());

        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(_context);

        ContentValues contentValues = model.makeContentValues();
        String where = FEED_MEMO_ID + " = " + model.getMemoId();
        databaseHelper.update(TABLE_NAME, contentValues, where, null);

        databaseHelper.close();

        return model;
    }

    /**
     * logical delete memo.
     * @param memoModel memo model
     * @return updated memo model
     */
    public MemoModel delete(MemoModel memoModel) {
        // Logical delete: the row stays, along with its stickers and tag links. It is hidden from
        // all() and marked unsynced for both Evernote and Google Tasks, so each sync query returns
        // it. Unlike update(), this leaves updated_at unchanged.
        memoModel.setIsVisible(false);
        memoModel.setIsSync(false);
        memoModel.setIsSyncGoogle(false);

        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(_context);

        ContentValues contentValues = memoModel.makeContentValues();
        String where = FEED_MEMO_ID + " = " + memoModel.getMemoId();
        databaseHelper.update(TABLE_NAME, contentValues, where, null);

        databaseHelper.close();

        return memoModel;
    }

    /**
     * remove all memo.
     */
    public void removeAllMemo() {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(_context);
        // Passes no where clause, so no row filter is applied to the memo table. Sticker rows and
        // memo-tag links are then cleared through their contracts, and
        // FileHelper.removePreviousInstallDataIfExist runs before the helper is closed. The tag
        // table kept by EvernoteTagContract is not touched here.
        databaseHelper.delete(TABLE_NAME, null, null);

        StickerPositionContract stickerPositionContract = StickerPositionContract.getInstance(_context);
        stickerPositionContract.deleteAllSticker();

        MemoTagContract tagContract = MemoTagContract.getInstance(_context);
        tagContract.deleteAllTag();

        FileHelper.removePreviousInstallDataIfExist();

        databaseHelper.close();
    }


    /**
     * All unset Google Task ID.
     */
    public void removeAllGoogleTaskId() {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(_context);
        ContentValues contentValues = new ContentValues();
        contentValues.put(FEED_GOOGLE_TASK_ID, "");

        // Every row gets an empty google_task_id because no where clause is given. is_sync_google
        // keeps its value, so memos already marked synced are not returned again by
        // getMemosForSyncGoogle.
        databaseHelper.update(TABLE_NAME, contentValues, null, null);

        databaseHelper.close();
    }

}
