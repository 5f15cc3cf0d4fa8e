/*
 * Tests the home-screen widgets. Adding a widget opens its configuration activity, where a memo is
 * made or picked. LocalReadWriteHelper then holds a two-way map: under "widget" or "widget_small",
 * the widget id as a string gives the memo id; under "memo_id" or "memo_id_small", the memo id as
 * a string gives the widget id. The tests also check the rendered images' aspect ratios, the tap
 * that reopens the memo, a save that rewrites the image, and a delete broadcast that clears the
 * map.
 */
package com.pelronex.google.cutememo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelronex.google.cutememo.activity.FloatingActivity;
import com.pelronex.google.cutememo.contract.MemoContract;
import com.pelronex.google.cutememo.helper.FileHelper;
import com.pelronex.google.cutememo.helper.LocalReadWriteHelper;
import com.pelronex.google.cutememo.model.MemoModel;
import com.pelronex.google.cutememo.other.CuteMemoWidgetProvider_Large;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
    /**
     * Fetched again after every reset.
     */
    private LocalReadWriteHelper preferences;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        preferences = LocalReadWriteHelper.sharedInstance(Host.context());
    }

    private ShadowAppWidgetManager widgets() {
        // The shadow manager gives access to the views shown for each widget id.
        return shadowOf(AppWidgetManager.getInstance(Host.context()));
    }

    private static double ratio(File image) {
        Bitmap bitmap = BitmapFactory.decodeFile(image.getPath());
        // The division is done in double: 800x200 gives 4.0, and 801x200 gives 4.005 rather than a
        // truncated 4.
        return bitmap.getWidth() / (double) bitmap.getHeight();
    }

    /** On a screen of density 1.33, where 40dp is no whole number of pixels. */
    @Test
    @Config(qualifiers = "tvdpi")
    public void aNewSmallWidgetGetsANewMemoAndATapReopensIt() throws Exception {
        // Widget id 5 is the key used in every assertion below.
        Activity floating = Host.start(Host.addWidget("small", 5));
        Host.click(floating, R.id.select_note_list_add_button);
        Host.<EditText>find(floating, R.id.note_content_text_view).setText("On the home screen");
        // The device turns while the new memo is written: the edit goes on.
        floating = Host.rotate(floating);
        assertEquals("On the home screen", Host.<TextView>find(floating, R.id.note_content_text_view).getText().toString());
        Host.click(floating, R.id.note_editing_button_apply);

        // RESULT_OK tells the home screen that the configuration succeeded; a cancelled
        // configuration does not keep the widget.
        assertEquals(Activity.RESULT_OK, shadowOf(floating).getResultCode());
        long memoId = preferences.getLongPreference("widget_small", "5");
        // The reverse map, from the memo id as a string back to widget 5.
        assertEquals(5, preferences.getIntPreference("memo_id_small", Long.toString(memoId)));
        assertEquals("On the home screen", MemoContract.getInstance(floating).get(memoId).getContent());
        // The small widget's picture is 4:1, within 0.1.
        assertEquals(4.0, ratio(FileHelper.getFourToOneImageFile(memoId)), 0.1);
        ImageView shown = widgets().getViewFor(5).findViewById(R.id.widget_image_view);
        assertTrue(shown.getDrawable() instanceof BitmapDrawable);

        shown.performClick();
        // The widget's click intent starts from the application, so it is taken from the
        // application's shadow, not the activity's.
        Intent tap = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity reopened = Host.start(tap);
        assertTrue(reopened instanceof FloatingActivity);
        assertEquals("On the home screen", Host.<TextView>find(reopened, R.id.note_content_text_view).getText().toString());
    }

    @Test
    public void aNewLargeWidgetShowsAStoredMemoWhichARenderedSaveKeepsUpToDate() throws Exception {
        MemoModel memo = new MemoModel();
        memo.setContent("Stored memo");
        // Its picture has been deleted: the images are made without it.
        memo.setBackgroundImage("deleted.png");
        memo = MemoContract.getInstance(Host.context()).save(memo);

        Activity floating = Host.start(Host.addWidget("large", 6));
        ListView list = Host.find(floating, R.id.select_note_list_view);
        // The stored memo is the only one, so it is the first row.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Host.settle();

        assertEquals(memo.getMemoId(), preferences.getLongPreference("widget", "6"));
        assertEquals(6, preferences.getIntPreference("memo_id", Long.toString(memo.getMemoId())));
        File image = FileHelper.getShareImageFile(memo.getMemoId());
        // The large widget uses the 2:1 share picture.
        assertEquals(2.0, ratio(image), 0.05);

        // Deleted so that the last assertion proves the save wrote the file again.
        image.delete();
        Activity main = Host.launch();
        Host.dismissDialogs();
        Host.click(main, R.id.home_page_manage_notes_button);
        ListView notes = main.findViewById(R.id.manage_notes_list_view);
        notes.performItemClick(notes.getChildAt(0), 0, 0);
        Host.settle();
        // Dialogs are dismissed again, now for those shown after the memo opens.
        Host.dismissDialogs();
        Host.click(main, R.id.note_editing_button_save);
        assertTrue(image.isFile());
    }

    @Test
    public void deletingAWidgetClearsItsMapping() throws Exception {
        // Seeds the map of widget 6 and memo 9 directly, without the configuration screen.
        preferences.savePreference("widget", "6", 9L);
        preferences.savePreference("memo_id", "9", 6);
        // The explicit class makes the broadcast reach the large widget's provider.
        Host.context().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(Host.context(), CuteMemoWidgetProvider_Large.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 6));
        Host.settle();
        // Both sides of the map must read 0 after the delete.
        assertEquals(0, preferences.getLongPreference("widget", "6"));
        assertEquals(0, preferences.getIntPreference("memo_id", "9"));
    }
}
