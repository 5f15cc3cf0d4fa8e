/*
 * Robolectric tests of backup and restore from the settings cells, both to a local backup folder
 * and to Dropbox, whose root a system property points at a temporary folder made fresh for each
 * test. setUp stores one memo carrying a tag and a sticker, launches the app and taps the header's
 * right button to reach the setting cells. restore taps a restore cell and answers the dialog that
 * follows. assertRestored checks the memo count and that every memo still has the fixture's
 * content, tag and sticker.
 */
package com.pelronex.google.cutememo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.dropbox.client2.DropboxAPI;
import com.pelronex.google.cutememo.contract.EvernoteTagContract;
import com.pelronex.google.cutememo.contract.MemoContract;
import com.pelronex.google.cutememo.helper.FileHelper;
import com.pelronex.google.cutememo.model.EvernoteTagModel;
import com.pelronex.google.cutememo.model.MemoModel;
import com.pelronex.google.cutememo.model.StickerPositionModel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    @Rule
    public TemporaryFolder dropbox = new TemporaryFolder();

    private Activity activity;
    private MemoContract memos;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // Set before the activity launches; the tests then look for the app's Dropbox folder under
        // this temporary root.
        System.setProperty("cutememo.dropbox.root", dropbox.getRoot().getPath());
        memos = MemoContract.getInstance(Host.context());
        EvernoteTagModel tag = new EvernoteTagModel();
        tag.setName("home");
        tag = EvernoteTagContract.getInstance(Host.context()).save(tag);
        MemoModel memo = new MemoModel();
        memo.setContent("Backed up");
        ArrayList<EvernoteTagModel> tags = new ArrayList<>();
        tags.add(tag);
        memo.setTagModelArrayList(tags);
        ArrayList<StickerPositionModel> stickers = new ArrayList<>();
        stickers.add(new StickerPositionModel(3, 0L));
        memo.setStickerPositionModelArrayList(stickers);
        memos.save(memo);

        activity = Host.launch();
        Host.dismissDialogs();
        Host.click(activity, R.id.header_right_button);
    }

    private void restore(int cell, boolean overwrite) {
        Host.click(activity, cell);
        // Confirming overwrites the memos with the backup, and cancelling appends it. Starting
        // from one memo, an overwrite leaves one and a following append makes two.
        Host.click(activity, overwrite ? R.id.alert_dialog_confirm : R.id.alert_dialog_cancel);
    }

    private void assertRestored(int count) {
        ArrayList<MemoModel> all = memos.all();
        assertEquals(count, all.size());
        for (MemoModel memo : all) {
            assertEquals("Backed up", memo.getContent());
            assertEquals("home", memo.getTagModelArrayList().get(0).getName());
            // The appended copies must bring back the tag and the sticker as well as the text.
            assertEquals(3, memo.getStickerPositionModelArrayList().get(0).getStickerId());
        }
    }

    @Test
    public void localBackupRestoresByOverwriteAndByAppend() throws Exception {
        Host.click(activity, R.id.setting_back_up_local_cell);
        assertEquals(activity.getString(R.string.back_up_success), ShadowToast.getTextOfLatestToast());
        // One tap makes exactly one backup file.
        assertEquals(1, FileHelper.getBackUpDir().listFiles().length);
        // A file whose name is no time is not taken for the newest backup.
        try (FileOutputStream out = new FileOutputStream(new File(FileHelper.getBackUpDir(), "notes.txt"))) {
            out.write("[]".getBytes());
        }

        restore(R.id.setting_restore_local_cell, true);
        assertRestored(1);
        restore(R.id.setting_restore_local_cell, false);
        assertRestored(2);

        // A newest backup that cannot be read leaves the memos as they were.
        try (FileOutputStream out = new FileOutputStream(new File(FileHelper.getBackUpDir(), "20991231_235959.txt"))) {
            // The brackets don't match, so the content cannot be parsed.
            out.write("[}".getBytes());
        }
        restore(R.id.setting_restore_local_cell, true);
        assertRestored(2);
        assertEquals(activity.getString(R.string.error_cannot_restore), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void localRestoreWithoutABackupSaysSo() {
        restore(R.id.setting_restore_local_cell, true);
        assertEquals(activity.getString(R.string.error_no_backup_file), ShadowToast.getTextOfLatestToast());
        // The fixture memo stays the only one.
        assertEquals(1, memos.all().size());
    }

    @Test
    public void dropboxBackupSignsInUploadsAndRestoresWithAndWithoutPictures() throws Exception {
        Host.click(activity, R.id.setting_back_up_dropbox);
        // Resuming after the tap brings the activity back as it would after a sign-in, and the
        // cell then shows the account's email.
        Host.resume(activity);
        assertEquals(DropboxAPI.ACCOUNT_EMAIL, Host.cellValue(activity, R.id.setting_back_up_dropbox));
        File folder = new File(dropbox.getRoot(), "CuteMemo");
        // There is one backup file and no image folder, since no pictures exist yet.
        assertEquals(1, folder.listFiles(File::isFile).length);
        assertFalse(new File(folder, "image").exists());
        MemoModel later = new MemoModel();
        later.setContent("Written after the backup");
        // This memo is saved after the backup, so the overwriting restore drops it and leaves one
        // memo.
        memos.save(later);

        restore(R.id.setting_restore_dropbox, true);
        assertRestored(1);
        restore(R.id.setting_restore_dropbox, false);
        assertRestored(2);
        assertEquals(activity.getString(R.string.restore_success), ShadowToast.getTextOfLatestToast());
        // A single window means no dialog was left open after the restores.
        assertEquals(1, Host.windows(activity).size());

        File picture = new File(FileHelper.getCroppedImageDir(), "picture.png");
        // The same three bytes go into both the cropped and the small cropped picture folders, so
        // the next backup has pictures to upload.
        for (File pictures : new File[]{FileHelper.getCroppedImageDir(), FileHelper.getSmallCroppedImageDir()}) {
            try (FileOutputStream out = new FileOutputStream(new File(pictures, "picture.png"))) {
                out.write(new byte[]{1, 2, 3});
            }
        }
        // The old backup file is deleted so the new backup is the only file to restore from.
        folder.listFiles(File::isFile)[0].delete();
        Host.click(activity, R.id.setting_back_up_dropbox);
        assertTrue(new File(folder, "image/picture.png").isFile());
        assertTrue(new File(folder, "image_small/picture.png").isFile());

        // With the local picture gone, the overwriting restore must bring it back from the
        // uploaded image folder. That backup held two memos, so two remain.
        picture.delete();
        restore(R.id.setting_restore_dropbox, true);
        assertRestored(2);
        assertTrue(picture.isFile());
    }

    @Test
    public void dropboxRestoreWithNothingThereSaysSo() {
        restore(R.id.setting_restore_dropbox, true);
        // showedToast looks at every toast shown, not only the latest, so the message is found
        // even if another toast followed it.
        Host.resume(activity);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.error_cannot_restore_no_file)));
    }
}
