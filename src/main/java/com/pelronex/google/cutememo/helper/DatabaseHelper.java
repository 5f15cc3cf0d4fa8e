/*
 * Keeps one SQLite helper and routes table access through it. On creation it runs every contract's
 * create string, and on upgrade it replays each contract's per-version step from the stored
 * version up to DATABASE_VERSION. open and close share a counter, so the writable database is
 * fetched on the first open and the helper is closed only when the count falls back to zero. The
 * insert, update, query, delete and raw query wrappers each call open before using _database.
 */
package com.pelronex.google.cutememo.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.pelronex.google.cutememo.contract.EvernoteTagContract;
import com.pelronex.google.cutememo.contract.MemoContract;
import com.pelronex.google.cutememo.contract.MemoTagContract;
import com.pelronex.google.cutememo.contract.StickerPositionContract;

import java.util.concurrent.atomic.AtomicInteger;

/*
Main Class of Database
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "cutememo.sqlite";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing file, passing the
     * old and new numbers.
     */
    public static final int DATABASE_VERSION = 4;
    protected static DatabaseHelper _databaseHelper;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Only the first call builds the helper, so the context passed then is the one kept and later
     * contexts are ignored.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (_databaseHelper == null) {
            _databaseHelper = new DatabaseHelper(context);
        }
        return _databaseHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Tables are made in a fixed order: memo, sticker position, Evernote tag, then memo tag. A
        // contract that returns null for this version adds nothing.
        String query = MemoContract.getCreateString(DATABASE_VERSION);
        if (query != null) {
            Log.i("CUTE_MEMO", "Query = " + query);
            execEachStatement(sqLiteDatabase, query);
        }
        query = StickerPositionContract.getCreateString(DATABASE_VERSION);
        if (query != null) {
            Log.i("CUTE_MEMO", "Query = " + query);
            execEachStatement(sqLiteDatabase, query);
        }
        query = EvernoteTagContract.getCreateString(DATABASE_VERSION);
        if (query != null) {
            Log.i("CUTE_MEMO", "Query = " + query);
            execEachStatement(sqLiteDatabase, query);
        }
        query = MemoTagContract.getCreateString(DATABASE_VERSION);
        if (query != null) {
            Log.i("CUTE_MEMO", "Query = " + query);
            execEachStatement(sqLiteDatabase, query);
        }
    }

    /** execSQL runs one statement, so those of a create string are run one by one. */
    private static void execEachStatement(SQLiteDatabase db, String query) {
        // String.split drops trailing empty pieces, so a create string ending in ";" yields no
        // empty statement.
        for (String statement : query.split(";")) {
            db.execSQL(statement);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each version's step runs in turn, from the one after oldVersion up to newVersion. For
        // the memo tag table the create string is run here.
        for (int version = oldVersion + 1; version <= newVersion; version++) {
            // Going from stored version 2 to 4, the body runs for 3 and then 4. Within a step the
            // contracts go in the same order as in onCreate, and a null string means that contract
            // has no step for the version.
            String query = MemoContract.getUpgradeString(version);
            if (query != null) {
                db.execSQL(query);
            }
            query = StickerPositionContract.getUpgradeString(version);
            if (query != null) {
                try {
                    db.execSQL(query);
                } catch (SQLiteException e) {
                    // A database created at version 2 already has the scale column that the
                    // version 3 step adds; only one upgraded from version 1 lacks it.
                    Log.i("CUTE_MEMO", "Sticker upgrade skipped: " + e.getMessage());
                }
            }
            query = EvernoteTagContract.getUpgradeString(version);
            if (query != null) {
                db.execSQL(query);
            }
            query = MemoTagContract.getCreateString(version);
            if (query != null) {
                execEachStatement(db, query);
            }
        }
    }

    /**
     * Counts open calls not yet matched by close, shared by every user of the single helper.
     */
    public AtomicInteger _DBConnectionCount = new AtomicInteger(0);

    public SQLiteDatabase _database;

    /**
     * Because the increment comes before the test, only the call that moves the count from 0 to 1
     * fetches the database.
     */
    public synchronized void open() throws SQLiteException {
        if (_DBConnectionCount.incrementAndGet() == 1)
            this._database = getWritableDatabase();
    }

    public synchronized void close() {
        if (_DBConnectionCount.decrementAndGet() == 0)
            super.close();
    }


    /**
     * CONFLICT_REPLACE deletes any row that clashes on a unique or primary key and then inserts
     * the new one. The result is the new row ID, -1 when SQLite reports a failure, or 0 when an
     * exception is caught here.
     */
    public synchronized long insert(String tableName, ContentValues cv) {
        long noOfRow = 0;
        try {
            open();
            noOfRow = _database.insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return noOfRow;
    }

    /**
     * fieldName is the WHERE clause, with each ? bound in turn to values. Returns the number of
     * rows changed, and errors are not caught here.
     */
    public synchronized int update(String tableName, ContentValues cv, String fieldName, String[] values) {
        open();
        int noOfRow = _database.update(tableName, cv, fieldName, values);
        return noOfRow;
    }

    // The actual query passed here
    public synchronized Cursor getItem(String tableName, String fieldName, String[] values, String orderBy, String limit) {
        // A null column list returns all columns, and the caller owns the cursor and must close
        // it.
        open();
        Cursor cursor = _database.query(tableName, null, fieldName, values, null, null, orderBy, limit);
        return cursor;
    }

    // The actual delete passed here
    public synchronized void delete(String tableName, String fieldName, String[] values) {
        open();
        _database.delete(tableName, fieldName, values);
    }

    public synchronized void rawQuery(String query, String[] values) {
        open();
        // The statement runs when the cursor is first moved; the cursor is then closed.
        Cursor cursor = _database.rawQuery(query, values);
        cursor.moveToFirst();
        cursor.close();
    }



}
