/*
 * Tests the manage-notes screen with two memos saved through the contract before launch, so the
 * screen starts from stored data. setUp ends on that screen, and the tests act on whichever of its
 * list or grid is shown. Deletes go through the confirm dialog and are checked both on screen and
 * in the stored memos.
 */
package com.pelronex.google.cutememo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import com.pelronex.google.cutememo.contract.MemoContract;
import com.pelronex.google.cutememo.fragment.NoteEditingFragment;
import com.pelronex.google.cutememo.helper.LocalReadWriteHelper;
import com.pelronex.google.cutememo.model.MemoModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ManageNotesTest {
    private Activity activity;
    /**
     * Kept so the pinned-memo test can read its id.
     */
    private MemoModel first;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        first = memo("First memo");
        memo("Second memo");
        activity = Host.launch();
        Host.dismissDialogs();
        Host.click(activity, R.id.home_page_manage_notes_button);
    }

    private MemoModel memo(String content) {
        MemoModel memo = new MemoModel();
        memo.setContent(content);
        // Saved before launch, so the screen reads the memos from storage. The returned model
        // carries the memo's id.
        return MemoContract.getInstance(Host.context()).save(memo);
    }

    private AbsListView shownList() {
        ListView list = activity.findViewById(R.id.manage_notes_list_view);
        // Only one of the two views is shown: the list by default, or the grid after the change
        // button.
        return list.isShown() ? list : (GridView) activity.findViewById(R.id.manage_notes_grid_view);
    }

    private void deleteAt(int position) {
        Host.deleteAt(activity, shownList(), position);
    }

    @Test
    public void listAndGridShowEveryMemoAndTheChoiceHoldsAtTheNextStart() throws Exception {
        assertTrue(shownList() instanceof ListView);
        assertEquals(2, shownList().getCount());
        Host.click(activity, R.id.manage_notes_change_button);
        assertTrue(shownList() instanceof GridView);
        assertEquals(2, shownList().getCount());

        // Relaunching without a reset keeps the stored list-or-grid choice.
        activity.finish();
        activity = Host.launch();
        Host.click(activity, R.id.home_page_manage_notes_button);
        assertTrue(shownList() instanceof GridView);
    }

    @Test
    public void tappingAMemoOpensItInTheEditor() {
        AbsListView list = shownList();
        // The first row holds the first memo saved.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Host.settle();
        assertTrue(Host.fragment(activity) instanceof NoteEditingFragment);
        assertEquals("First memo", Host.<android.widget.TextView>find(activity, R.id.note_content_text_view).getText().toString());
    }

    @Test
    public void deleteAsksFirstThenRemovesTheMemo() {
        deleteAt(0);
        assertEquals(1, shownList().getCount());
        // The memo is gone from storage, not only from the list.
        assertEquals(1, MemoContract.getInstance(activity).all().size());
    }

    @Test
    public void aMemoPinnedToAWidgetIsNotDeleted() {
        // Storing the memo's id under "memo_id" marks it as shown on a widget; 7 is passed as it
        // stands.
        LocalReadWriteHelper.sharedInstance(activity).savePreference("memo_id", Long.toString(first.getMemoId()), 7);
        deleteAt(0);
        assertEquals(activity.getString(R.string.error_deleting_memo_pinned), ShadowToast.getTextOfLatestToast());
        // The delete is refused with a toast, and both memos stay stored.
        assertEquals(2, MemoContract.getInstance(activity).all().size());
    }

    @Test
    public void addOpensAnEmptyEditor() {
        Host.click(activity, R.id.manage_notes_add_button);
        assertTrue(Host.fragment(activity) instanceof NoteEditingFragment);
        // The editor's tutorials are closed before its content view is read.
        Host.dismissDialogs();
        assertEquals("", Host.<android.widget.TextView>find(activity, R.id.note_content_text_view).getText().toString());
    }
}
