/*
 * Robolectric tests of the app's database schema, for a fresh install and for upgrades from
 * versions 1, 2 and 3. installVersion builds an old database by hand from the contracts' create
 * strings for that version. openAndResave then launches the app on it and checks that the memo,
 * its sticker and the newer fields survive a save and a reload.
 */
package com.pelronex.google.cutememo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.pelronex.google.cutememo.contract.EvernoteTagContract;
import com.pelronex.google.cutememo.contract.MemoContract;
import com.pelronex.google.cutememo.contract.StickerPositionContract;
import com.pelronex.google.cutememo.helper.DatabaseHelper;
import com.pelronex.google.cutememo.model.MemoModel;
import com.pelronex.google.cutememo.model.StickerPositionModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    private static SQLiteDatabase open() {
        File file = Host.context().getDatabasePath(DatabaseHelper.DATABASE_NAME);
        // The database folder may not exist yet, because nothing has opened a database in this
        // test.
        file.getParentFile().mkdirs();
        return SQLiteDatabase.openOrCreateDatabase(file, null);
    }

    /** Leaves a database as the app of that version left it, with one memo and its sticker. */
    private static void installVersion(int version) {
        try (SQLiteDatabase db = open()) {
            db.execSQL(MemoContract.getCreateString(version));
            db.execSQL(StickerPositionContract.getCreateString(version));
            db.execSQL(EvernoteTagContract.getCreateString(version));
            // Only columns present in every old version are filled. The sticker row refers to memo
            // id 1, the id the first memo is expected to get.
            db.execSQL("INSERT INTO memo (content, font_size, is_visible, background_image, due_date) VALUES ('Old memo', 14, 1, '', '')");
            db.execSQL("INSERT INTO sticker_position (memo_id, sticker_id, pos_x, pos_y) VALUES (1, 4, 10, 20)");
            // The stored user version is what makes the app treat this file as that old version
            // when it launches.
            db.setVersion(version);
        }
    }

    /** Opens the app and the memo as a user does, then adds a sticker and saves it. */
    private static void openAndResave() throws Exception {
        Activity activity = Host.launch();
        Host.dismissDialogs();
        Host.click(activity, R.id.home_page_manage_notes_button);
        ListView list = activity.findViewById(R.id.manage_notes_list_view);
        // Exactly one row shows the upgrade neither lost nor duplicated the old memo.
        assertEquals(1, list.getCount());
        MemoModel memo = (MemoModel) list.getItemAtPosition(0);
        assertEquals("Old memo", memo.getContent());
        assertEquals(4, memo.getStickerPositionModelArrayList().get(0).getStickerId());

        ArrayList<StickerPositionModel> stickers = memo.getStickerPositionModelArrayList();
        stickers.add(new StickerPositionModel(5, memo.getMemoId()));
        // A second sticker and an update sequence number, which the upgraded tables must store and
        // give back.
        memo.setUpdateSequenceNum(7);
        MemoContract.getInstance(activity).save(memo);
        MemoModel again = MemoContract.getInstance(activity).get(memo.getMemoId());
        assertEquals(2, again.getStickerPositionModelArrayList().size());
        assertEquals(7, again.getUpdateSequenceNum());
        try (SQLiteDatabase db = open()) {
            // The database has been brought up to the app's current version.
            assertEquals(DatabaseHelper.DATABASE_VERSION, db.getVersion());
        }
    }

    @Test
    public void aNewInstallCreatesTheCurrentVersion() throws Exception {
        MemoModel memo = new MemoModel();
        memo.setContent("New");
        MemoContract.getInstance(Host.context()).save(memo);
        try (SQLiteDatabase db = open(); android.database.Cursor indexes = db.rawQuery(
                "SELECT name FROM sqlite_master WHERE type = 'index' AND name NOT LIKE 'sqlite_%'", null)) {
            // The query leaves out SQLite's own automatic indexes, so only the indexes the app
            // created are counted.
            assertEquals(4, db.getVersion());
            // memo: 2, sticker_position: 1, tag: 4 (the unique name among them), memo_tag: 1
            assertEquals(8, indexes.getCount());
        }
    }

    @Test
    public void aVersion1DatabaseUpgradesAndKeepsItsMemos() throws Exception {
        installVersion(1);
        openAndResave();
    }

    @Test
    public void aVersion2DatabaseUpgradesAndKeepsItsMemos() throws Exception {
        installVersion(2);
        openAndResave();
    }

    @Test
    public void aVersion3DatabaseUpgradesAndKeepsItsMemos() throws Exception {
        installVersion(3);
        openAndResave();
    }
}
