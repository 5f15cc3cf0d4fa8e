/*
 * Tests the note editor, opened on a new memo past its tutorials. It covers text, font, alignment,
 * background colour, themes, stickers, tags, due date and cancel. Edits are made through the
 * panel's buttons, sliders, grids and synthetic touch events, then saved. Each is checked in the
 * single stored memo and, after reopen, on screen in a freshly launched app. reopen clears every
 * singleton, so whatever comes back must have been written to storage rather than held in memory.
 */
package com.pelronex.google.cutememo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelronex.google.cutememo.contract.MemoContract;
import com.pelronex.google.cutememo.model.MemoModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class NoteEditingTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        activity = Host.launch();
        Host.newMemo(activity);
    }

    /**
     * Asserts there is exactly one stored memo, which also shows that saving an opened memo
     * updates it rather than adding another.
     */
    private MemoModel onlyMemo() {
        ArrayList<MemoModel> memos = MemoContract.getInstance(activity).all();
        assertEquals(1, memos.size());
        return memos.get(0);
    }

    private void type(String text) {
        // setText goes around key events; the editor takes it as typed content.
        Host.<EditText>find(activity, R.id.note_content_text_view).setText(text);
    }

    private ViewGroup stickers() {
        return Host.find(activity, R.id.note_content_sticker_container);
    }

    /**
     * Whichever pager is shown, stickers or backgrounds, the grid on its current page is the one
     * tapped.
     */
    private void clickGridItem(int position) {
        ViewPager pager = (ViewPager) Host.find(activity, R.id.note_editing_panel_sticker_view_pager) != null
                ? Host.find(activity, R.id.note_editing_panel_sticker_view_pager)
                : Host.find(activity, R.id.note_editing_panel_background_view_pager);
        GridView grid = pager.getChildAt(pager.getCurrentItem()).findViewById(R.id.note_editing_panel_grid_view);
        grid.performItemClick(grid.getChildAt(position), position, position);
        Host.settle();
    }

    /**
     * Down at (5, 5), two moves ending at (30, 5 + dy), and up there: in all, 25 px to the right
     * and dy down, with events 10 ms apart.
     */
    static void drag(View view, float dy) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 30, 5 + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 30, 5 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, 30, 5 + dy, 0));
        Host.settle();
    }

    /** A straight drag down in small steps, as a finger makes it; no steps is a tap. */
    private static void dragDownInSteps(View view, float dy, int steps) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Each step moves dy / steps further down on the same x; dy 8 over 2 steps, for example,
        // moves to 9 and then 13. With 0 steps there is no move, and the up lands at the down
        // point.
        for (int i = 1; i <= steps; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i, MotionEvent.ACTION_MOVE, 5, 5 + dy * i / steps, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + steps + 1, MotionEvent.ACTION_UP, 5, 5 + dy, 0));
        Host.settle();
    }

    private void reopen() throws Exception {
        // Finish, reset and launch model a new process, so only stored data survives. The first
        // list row is then opened, which in these tests is the only memo.
        activity.finish();
        Host.reset();
        activity = Host.launch();
        Host.click(activity, R.id.home_page_manage_notes_button);
        ListView list = activity.findViewById(R.id.manage_notes_list_view);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Host.settle();
    }

    @Test
    public void textAndFontStyleAreSavedAndComeBackOnReopening() throws Exception {
        type("Buy milk\nand bread");
        // Each style button toggles its style on from off, and one alignment tap moves from left
        // to centre.
        Host.click(activity, R.id.note_editing_panel_font_button_bold);
        Host.click(activity, R.id.note_editing_panel_font_button_italic);
        Host.click(activity, R.id.note_editing_panel_font_button_underline);
        Host.click(activity, R.id.note_editing_panel_font_button_alignment);
        // The size slider is offset by 5: progress 20 gives size 25, checked at the end as
        // progress + 5.
        Host.<SeekBar>find(activity, R.id.note_editing_panel_font_size).setProgress(20);
        // The test pins progress 256 to an opaque red font colour.
        Host.<SeekBar>find(activity, R.id.note_editing_panel_font_color).setProgress(256);
        Host.click(activity, R.id.note_editing_button_save);

        MemoModel memo = onlyMemo();
        assertEquals("Buy milk\nand bread", memo.getContent());
        assertEquals("true true true", memo.isBold() + " " + memo.isItalic() + " " + memo.isUnderline());
        assertEquals(MemoModel.TEXT_ALIGNMENT.CENTER, memo.getTextAlignment());
        assertEquals(25, memo.getFontSize());
        assertEquals(0xFFFF0000, memo.getFontColor());

        reopen();
        TextView text = Host.find(activity, R.id.note_content_text_view);
        assertEquals("Buy milk\nand bread", text.getText().toString());
        // getTextSize is compared in pixels, with a half-pixel margin.
        assertEquals(25f, text.getTextSize(), 0.5f);
        assertEquals(0xFFFF0000, text.getCurrentTextColor());
        assertEquals(android.graphics.Typeface.BOLD_ITALIC, text.getTypeface().getStyle());
        assertTrue((text.getPaintFlags() & android.graphics.Paint.UNDERLINE_TEXT_FLAG) != 0);
        assertEquals(25, Host.<SeekBar>find(activity, R.id.note_editing_panel_font_size).getProgress() + 5);
    }

    @Test
    public void alignmentCyclesLeftCenterRight() throws Exception {
        // Starting from left, each tap advances one step. The save and reopen in between show that
        // each value is stored and restored.
        for (MemoModel.TEXT_ALIGNMENT expected : new MemoModel.TEXT_ALIGNMENT[]{MemoModel.TEXT_ALIGNMENT.CENTER,
                MemoModel.TEXT_ALIGNMENT.RIGHT, MemoModel.TEXT_ALIGNMENT.LEFT}) {
            Host.click(activity, R.id.note_editing_panel_font_button_alignment);
            Host.click(activity, R.id.note_editing_button_save);
            assertEquals(expected, onlyMemo().getTextAlignment());
            reopen();
        }
    }

    @Test
    public void backgroundColourBlackWhiteAndAlphaAreSaved() throws Exception {
        Host.click(activity, R.id.note_editing_button_background_color);
        // At progress 512 the colour is green, and the alpha slider's track is redrawn as a
        // gradient from that colour opaque to fully transparent.
        Host.<SeekBar>find(activity, R.id.note_editing_panel_background_color_color).setProgress(512);
        int[] alphaTrack = ((android.graphics.drawable.GradientDrawable) Host.<SeekBar>find(activity,
                R.id.note_editing_panel_background_color_alpha).getProgressDrawable()).getColors();
        assertEquals(0xFF00FF00, alphaTrack[0]);
        assertEquals(0x0000FF00, alphaTrack[1]);
        Host.<SeekBar>find(activity, R.id.note_editing_panel_background_color_black_white).setProgress(150);
        // With the alpha slider at 55, the stored alpha is 200.
        Host.<SeekBar>find(activity, R.id.note_editing_panel_background_color_alpha).setProgress(55);
        Host.click(activity, R.id.note_editing_button_save);

        MemoModel memo = onlyMemo();
        assertEquals(0xFF00FF00, memo.getBackgroundColor());
        assertEquals(150, memo.getBackgroundColorBlackWhite());
        assertEquals(200, memo.getBackgroundColorAlpha());
        // Choosing a colour leaves no background image, stored as an empty string.
        assertEquals("", memo.getBackgroundImage());

        // A colour between magenta and red opens again at its place on the slider.
        reopen();
        Host.click(activity, R.id.note_editing_button_background_color);
        Host.<SeekBar>find(activity, R.id.note_editing_panel_background_color_color).setProgress(1400);
        Host.click(activity, R.id.note_editing_button_save);
        reopen();
        Host.click(activity, R.id.note_editing_button_background_color);
        // A margin of 2 allows for the round trip from slider to stored colour and back to the
        // slider.
        assertEquals(1400, Host.<SeekBar>find(activity, R.id.note_editing_panel_background_color_color).getProgress(), 2);
    }

    @Test
    public void aThemeBecomesTheBackground() throws Exception {
        Host.click(activity, R.id.note_editing_button_background_theme);
        // The item at index 2 is stored as "2" for the background image.
        clickGridItem(2);
        // Going to another tab and back leaves no pages behind in the fragment manager.
        android.support.v4.app.FragmentManager fragments = ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager();
        // The count is taken once the theme tab is built, so pages added again on the way back
        // would show up as a larger count.
        int pages = fragments.getFragments().size();
        Host.click(activity, R.id.note_editing_button_font);
        Host.click(activity, R.id.note_editing_button_background_theme);
        assertEquals(pages, fragments.getFragments().size());
        Host.click(activity, R.id.note_editing_button_save);
        assertEquals("2", onlyMemo().getBackgroundImage());
    }

    @Test
    public void stickersAreAddedUpToTenDraggedAndDroppedAtTheBottomToDelete() throws Exception {
        Host.click(activity, R.id.note_editing_button_sticker);
        // Eleven taps cycle through the first eight grid items (0 to 7, then 0 to 2). Only ten
        // stickers are kept, so the eleventh adds none.
        for (int i = 0; i < 11; i++) {
            clickGridItem(i % 8);
        }
        assertEquals(10, stickers().getChildCount());

        View sticker = stickers().getChildAt(0);
        float x = sticker.getX();
        // drag moves 25 px to the right, so x grows by 25. The 40 px move down stays inside the
        // container.
        drag(sticker, 40);
        assertEquals(x + 25, sticker.getX(), 1);
        // Dragged 50 px past the container's height, the second sticker ends beyond the bottom and
        // is deleted.
        drag(stickers().getChildAt(1), stickers().getHeight() + 50);
        assertEquals(9, stickers().getChildCount());

        // Once a tap has selected the sticker, a nudge within 10px leaves it where it was (and
        // deselects it, as a tap does); selected again, a straight drag in small steps to the
        // bottom deletes it.
        float y = sticker.getY();
        // A tap: down and up at (5, 5) with no move.
        dragDownInSteps(sticker, 0, 0);
        // Two 4 px steps reach 8 px, under the 10 px threshold.
        dragDownInSteps(sticker, 8, 2);
        assertEquals(y, sticker.getY(), 0);
        dragDownInSteps(sticker, 0, 0);
        // Steps of about 4 px each cover the container's full height, ending at its bottom.
        dragDownInSteps(sticker, stickers().getHeight(), stickers().getHeight() / 4);
        assertEquals(8, stickers().getChildCount());

        Host.click(activity, R.id.note_editing_button_save);
        // Only the stickers left on the note are saved as positions.
        assertEquals(8, onlyMemo().getStickerPositionModelArrayList().size());
    }

    @Test
    public void aNewTagIsTickedShownOnTheNoteAndDraggedOff() throws Exception {
        Host.addNewTag(activity, "work");

        ViewGroup onNote = Host.find(activity, R.id.note_content_tag_content_view);
        // The ticked tag appears on the note as one child view.
        assertEquals(1, onNote.getChildCount());
        Host.click(activity, R.id.note_editing_button_save);
        assertEquals("work", onlyMemo().getTagModelArrayList().get(0).getName());

        reopen();
        onNote = Host.find(activity, R.id.note_content_tag_content_view);
        View tag = onNote.getChildAt(0);
        // Dragged down three of its own heights, the tag is removed from the note.
        drag(tag, tag.getHeight() * 3);
        assertEquals(0, onNote.getChildCount());
        Host.click(activity, R.id.note_editing_button_save);
        assertTrue(onlyMemo().getTagModelArrayList().isEmpty());
    }

    @Test
    public void dueDateAndAlarmAreSavedAndClearingTheDateTurnsTheAlarmOff() throws Exception {
        Host.click(activity, R.id.note_editing_button_due_date);
        // With no date set, this button opens the date picker and then the time picker. After
        // reopen, with a date set, the same button clears it.
        Host.click(activity, R.id.edit_panel_due_date_no_due_date_button);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from 0, so month 4 is stored as 05.
        date.updateDate(2030, 4, 6);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        // Turns the alarm on for the date just set.
        Host.click(activity, R.id.edit_panel_due_date_alarm_button);
        Host.click(activity, R.id.note_editing_button_save);

        MemoModel memo = onlyMemo();
        assertTrue(memo.getDueDate().startsWith("2030-05-06 09:05"));
        assertTrue(memo.isAlarm());

        reopen();
        Host.click(activity, R.id.note_editing_button_due_date);
        Host.click(activity, R.id.edit_panel_due_date_no_due_date_button);
        // With the date cleared, the due-date icon is no longer shown.
        assertNull(Host.find(activity, R.id.note_content_due_date_icon_image_view));
        Host.click(activity, R.id.note_editing_button_save);
        memo = onlyMemo();
        assertEquals("", memo.getDueDate());
        // The alarm goes off together with the date.
        assertFalse(memo.isAlarm());
    }

    @Test
    public void cancelLeavesTheStoredMemoAsItWas() throws Exception {
        type("Kept");
        Host.click(activity, R.id.note_editing_button_save);
        reopen();
        type("Changed");
        Host.click(activity, R.id.note_editing_panel_font_button_bold);
        // Cancel drops the unsaved edits and returns to the manage list, both checked below.
        Host.click(activity, R.id.note_editing_button_cancel);
        assertEquals("Kept", onlyMemo().getContent());
        assertFalse(onlyMemo().isBold());
        assertNotNull(Host.find(activity, R.id.manage_notes_list_view));
    }
}
