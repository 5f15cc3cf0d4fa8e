/*
 * Tests the memo editor's background picture and share flows with native graphics, so bitmaps
 * really encode and decode. Every test starts from a reset app with one new memo open. When the
 * app starts an activity for a result, the test plays the other app's part: it writes a PNG into
 * the file the app names and sends the result back. It then saves the memo and checks the files
 * behind its background name. The share test instead reads the PNG that the SEND intent points to
 * and checks its shape and its place.
 */
package com.pelronex.google.cutememo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.GridView;

import com.pelronex.google.cutememo.contract.MemoContract;
import com.pelronex.google.cutememo.helper.FileHelper;
import com.pelronex.google.cutememo.model.MemoModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureAndShareTest {
    /**
     * Set anew before each test; the helpers below all act on it.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Reset comes first so that no memo or file from an earlier test is left; saved() takes
        // the first memo of all(), which is only this test's memo when the store starts empty.
        Host.reset();
        activity = Host.launch();
        // Every test edits this one new memo.
        Host.newMemo(activity);
    }

    /**
     * Only the grid on the pager's first page is searched, so position is an index on that page.
     * The tests use 0 for the picture pick and 3 for the camera. The position is passed as both
     * index and id, and settle lets the work posted by the click run.
     */
    private void clickTheme(int position) {
        Host.click(activity, R.id.note_editing_button_background_theme);
        ViewPager pager = Host.find(activity, R.id.note_editing_panel_background_view_pager);
        GridView grid = pager.getChildAt(0).findViewById(R.id.note_editing_panel_grid_view);
        grid.performItemClick(grid.getChildAt(position), position, position);
        Host.settle();
    }

    /**
     * Fills a 400x200 ARGB bitmap with one colour and writes it as PNG, which is lossless and
     * ignores the quality of 100. Parent folders are made first because the app's output folders
     * need not exist yet. The same file is returned so that calls can be chained.
     */
    private static File png(File file, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The crop activity's part: writes the cropped picture where the app asked and answers OK. */
    private void crop() throws Exception {
        // Must run right after the app has asked for the crop, because this takes the next
        // activity started for a result.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The app names its crop output as a file URI, so getPath gives the local file to write.
        Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        png(new File(out.getPath()), 0xFF3366CC);
        // The result is an empty intent, because the app reads the picture back from the output
        // file it named.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        Host.settle();
    }

    private MemoModel saved() {
        // Saving stores the memo that the store's first entry is taken from.
        Host.click(activity, R.id.note_editing_button_save);
        return MemoContract.getInstance(activity).all().get(0);
    }

    @Test
    public void aPickedPictureIsCroppedAndBecomesTheBackground() throws Exception {
        clickTheme(0);
        // The app wraps its pick in a chooser; the intent it really wants answered is the
        // chooser's EXTRA_INTENT.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        File picked = png(new File(Host.context().getCacheDir(), "picked.png"), 0xFFCC3366);
        // As a gallery does, the answer carries the picked file's URI as its data.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Host.settle();
        // The crop request is the next activity for a result, so crop() must follow the pick at
        // once.
        crop();

        String name = saved().getBackgroundImage();
        // The full-size and small crops are both kept under the one stored name.
        assertTrue(new File(FileHelper.getCroppedImageDir(), name).isFile());
        assertTrue(new File(FileHelper.getSmallCroppedImageDir(), name).isFile());
    }

    @Test
    public void theCameraPhotoIsCroppedAndBecomesTheBackground() throws Exception {
        // Registered before the click, so that the provider call the camera path makes reaches
        // MediaScanner.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        // Robolectric's package manager knows no camera; this adds one whose filter answers
        // ACTION_IMAGE_CAPTURE with the default category.
        shadowOf(Host.context().getPackageManager()).addActivityIfNotPresent(new ComponentName("camera", "camera.Capture"));
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(Host.context().getPackageManager()).addIntentFilterForActivity(new ComponentName("camera", "camera.Capture"), capture);
        clickTheme(3);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The capture intent sits inside the chooser, and its EXTRA_OUTPUT is the file the photo
        // has to be written to.
        Uri photo = chooser.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        png(new File(photo.getPath()), 0xFF33CC66);
        // The camera answers with an empty intent: the photo is in the file the app gave it.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
        Host.settle();
        crop();

        String name = saved().getBackgroundImage();
        assertTrue(new File(FileHelper.getSmallCroppedImageDir(), name).isFile());
    }

    /** The device's media provider, as far as a camera intent needs it: a scanned file keeps its path. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void shareWritesTheMemoAsA4To2PngAndOpensAChooser() throws Exception {
        // The memo is given text before sharing, so the rendered picture has content.
        Host.<EditText>find(activity, R.id.note_content_text_view).setText("Share me");
        Host.click(activity, R.id.note_editing_button_share);

        // Share starts the chooser without asking for a result, so it is read from the plain
        // started-activity queue.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        Bitmap bitmap = BitmapFactory.decodeFile(image.getPath());
        // A tolerance of 0.05 around 2:1: 800x400 gives 2.0, and 800x392 gives about 2.04, which
        // still passes.
        assertEquals(2.0, bitmap.getWidth() / (double) bitmap.getHeight(), 0.05);
        // After the share click the memo exists in the store, and the share picture is the file
        // that FileHelper keys to its memo id.
        assertEquals(FileHelper.getShareImageFile(MemoContract.getInstance(activity).all().get(0).getMemoId()).getPath(), image.getPath());
    }
}
