package com.pelronex.google.cutememo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.SeekBar;

import com.pelronex.google.cutememo.contract.MemoContract;
import com.pelronex.google.cutememo.model.MemoModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class NoteEditingTest {
    @org.junit.Before
    public void setUp() throws Exception {
        Host.reset();
    }

    @Test
    public void newMemoIsSavedWithItsTextAndStyle() throws Exception {
        Activity activity = Host.launch();
        Host.dismissDialogs();
        Host.click(activity, R.id.home_page_manage_notes_button);
        Host.click(activity, R.id.manage_notes_add_button);
        Host.dismissDialogs();
        ((EditText) activity.findViewById(R.id.note_content_text_view)).setText("Buy milk\nand bread");
        Host.click(activity, R.id.note_editing_panel_font_button_bold);
        Host.click(activity, R.id.note_editing_panel_font_button_alignment);
        ((SeekBar) activity.findViewById(R.id.note_editing_panel_font_size)).setProgress(20);
        Host.click(activity, R.id.note_editing_button_save);

        ArrayList<MemoModel> memos = MemoContract.getInstance(activity).all();
        assertEquals(1, memos.size());
        MemoModel memo = memos.get(0);
        assertEquals("Buy milk\nand bread", memo.getContent());
        assertTrue(memo.isBold());
        assertEquals(MemoModel.TEXT_ALIGNMENT.CENTER, memo.getTextAlignment());
        assertEquals(25, memo.getFontSize());
    }
}
