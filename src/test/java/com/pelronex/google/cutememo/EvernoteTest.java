/*
 * Robolectric tests of syncing memos with Evernote through the note store client that
 * EvernoteSession hands out. setUp writes one tagged memo and then signs in from the settings
 * cells, so every test starts signed in, with that memo, its tag and the app's notebook on the
 * service. The tests either change the service directly through the same client and check the
 * memos, or change memos through the UI and check the service. The notebook's guid is read from
 * the app's setting preferences, which sign-out empties.
 */
package com.pelronex.google.cutememo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.asyncclient.EvernoteNoteStoreClient;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Tag;
import com.pelronex.google.cutememo.contract.MemoContract;
import com.pelronex.google.cutememo.helper.EvernoteContentParseHelper;
import com.pelronex.google.cutememo.helper.LocalReadWriteHelper;
import com.pelronex.google.cutememo.helper.SyncHelper;
import com.pelronex.google.cutememo.model.MemoModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EvernoteTest {
    private Activity activity;
    private MemoContract memos;
    private EvernoteNoteStoreClient service;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        memos = MemoContract.getInstance(Host.context());
        activity = Host.launch();
        Host.dismissDialogs();
        // Fetched once after launch and shared by the helpers, so the tests read and change the
        // same service the app syncs with.
        service = EvernoteSession.getInstance().getEvernoteClientFactory().getNoteStoreClient();
        // Written before sign-in, so the sign-in itself must upload the memo and its tag.
        write("Call mum\nat six", "family");
        Host.home(activity);
        Host.click(activity, R.id.header_right_button);
        Host.click(activity, R.id.setting_evernote_sign_in_cell);
    }

    /** Writes a memo in the editor, with a new tag when one is named, and saves it. */
    private void write(String text, String tag) {
        Host.newMemo(activity);
        Host.<EditText>find(activity, R.id.note_content_text_view).setText(text);
        if (tag != null) {
            Host.addNewTag(activity, tag);
        }
        Host.click(activity, R.id.note_editing_button_save);
    }

    private String notebookGuid() {
        return LocalReadWriteHelper.sharedInstance(activity).getStringPreference("setting", SyncHelper.CUTE_MEMO_NOTEBOOK_GUID);
    }

    /** Makes a note on the service whose title and text are the given line. */
    static Note createNote(EvernoteNoteStoreClient service, String text) throws Exception {
        // Static and package-visible; GoogleTasksTest calls it too. The content comes from the
        // app's own converter, so it reads back as a memo with this text.
        MemoModel memo = new MemoModel();
        memo.setContent(text);
        Note note = new Note();
        note.setTitle(text);
        note.setContent(new EvernoteContentParseHelper().parseToEvernoteFormat(memo));
        return service.createNoteAsync(note, null).get();
    }

    private List<Note> notes() throws Exception {
        // Only notes in the app's notebook are listed, and at most the first 100.
        NoteFilter filter = new NoteFilter();
        filter.setNotebookGuid(notebookGuid());
        return service.findNotesAsync(filter, 0, 100, null).get().getNotes();
    }

    @Test
    public void signingInShowsTheUserAndUploadsTheNotebookTagsAndNotes() throws Exception {
        // The sign-in cell shows the signed-in user's name.
        assertEquals("cutememo", Host.cellValue(activity, R.id.setting_evernote_sign_in_cell));

        List<Notebook> notebooks = service.listNotebooksAsync(null).get();
        assertEquals(1, notebooks.size());
        assertEquals("Cute Memo", notebooks.get(0).getName());
        assertEquals(notebooks.get(0).getGuid(), notebookGuid());
        List<Tag> tags = service.listTagsAsync(null).get();
        assertEquals("family", tags.get(0).getName());

        MemoModel memo = memos.all().get(0);
        Note note = service.getNoteAsync(notes().get(0).getGuid(), true, false, false, false, null).get();
        assertEquals(memo.getEvernoteGuid(), note.getGuid());
        // The note's title is the memo's first line, while the content holds both lines.
        assertEquals("Call mum", note.getTitle());
        assertEquals(new EvernoteContentParseHelper().parseToEvernoteFormat(memo), note.getContent());
        assertEquals(tags.get(0).getGuid(), note.getTagGuids().get(0));
        assertEquals(activity.getString(R.string.sync_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDeletedMemoDeletesItsNote() throws Exception {
        Host.home(activity);
        Host.click(activity, R.id.home_page_manage_notes_button);
        ListView list = activity.findViewById(R.id.manage_notes_list_view);
        Host.deleteAt(activity, list, 0);
        // Deleting through the manage list removes the note from the notebook's listing.
        assertTrue(notes().isEmpty());
    }

    @Test
    public void notesAddedOrChangedOnTheServiceComeDownWithTheirStyleAndTags() throws Exception {
        MemoModel memo = memos.all().get(0);
        Note changed = service.getNoteAsync(memo.getEvernoteGuid(), true, false, false, false, null).get();
        // This copy is edited only to produce new note content and is never saved, so the local
        // memo can change only through the sync.
        MemoModel edited = memos.get(memo.getMemoId());
        // The ampersand, the angle brackets and the newline check that escaping survives the round
        // trip.
        edited.setContent("Call mum & dad\nat <seven>");
        edited.setIsBold(true);
        edited.setIsUnderline(true);
        edited.setFontSize(20);
        edited.setFontColor(0xFFFF0000);
        changed.setContent(new EvernoteContentParseHelper().parseToEvernoteFormat(edited));
        service.updateNoteAsync(changed, null).get();

        Note added = new Note();
        added.setTitle("From the web");
        added.setNotebookGuid(notebookGuid());
        MemoModel other = new MemoModel();
        other.setContent("From the web");
        added.setContent(new EvernoteContentParseHelper().parseToEvernoteFormat(other)
                .replace("text-align: left;", "text-align: justify;"));
        added.addToTagGuids(service.listTagsAsync(null).get().get(0).getGuid());
        service.createNoteAsync(added, null).get();

        Host.click(activity, R.id.header_left_button_sync);
        assertEquals(2, memos.all().size());
        MemoModel mine = memos.get(memo.getMemoId());
        assertEquals("Call mum & dad\nat <seven>", mine.getContent());
        assertTrue(mine.isBold());
        assertTrue(mine.isUnderline());
        assertEquals(20, mine.getFontSize());
        assertEquals(0xFFFF0000, mine.getFontColor());
        // When the created Note carries no guid, the new note is taken to be the second one in the
        // notebook listing. A string argument looks memos up by their Evernote guid.
        MemoModel fromWeb = memos.get(added.getGuid() == null ? notes().get(1).getGuid() : added.getGuid());
        assertEquals("From the web", fromWeb.getContent());
        assertEquals("family", fromWeb.getTagModelArrayList().get(0).getName());
    }

    @Test
    public void signingOutClearsTheUserAndTheNotebook() {
        Host.click(activity, R.id.setting_evernote_sign_out_cell);
        assertFalse(EvernoteSession.getInstance().isLoggedIn());
        // After sign-out, the stored guid reads as an empty string.
        assertEquals("", notebookGuid());
        assertEquals("", Host.cellValue(activity, R.id.setting_evernote_sign_in_cell));
    }

    @Test
    public void inManualModeSavingUploadsNothingUntilTheSyncButton() throws Exception {
        // Option 1 of the sync mode list is the manual mode.
        Host.pickInList(activity, R.id.setting_evernote_sync_cell, 1);

        write("Not yet", null);
        // The save added no note; only the sync button uploads it, making two.
        assertEquals(1, notes().size());
        Host.click(activity, R.id.header_left_button_sync);
        assertEquals(2, notes().size());

        // A memo deleted before its upload deletes the note of its title on the service.
        Note trip = createNote(service, "Plan trip");
        write("Plan trip", null);
        Host.home(activity);
        Host.click(activity, R.id.home_page_manage_notes_button);
        ListView list = activity.findViewById(R.id.manage_notes_list_view);
        // The memo is found by its text, because its position in the list is not known in advance.
        for (int i = 0; i < list.getCount(); i++) {
            if ("Plan trip".equals(((MemoModel) list.getItemAtPosition(i)).getContent())) {
                Host.deleteAt(activity, list, i);
            }
        }
        Host.click(activity, R.id.header_left_button_sync);
        // Evernote marks a deleted note with a nonzero deletion time instead of removing it.
        assertTrue(service.getNoteAsync(trip.getGuid(), false, false, false, false, null).get().getDeleted() != 0);
        // No animation on the sync button means the sync has ended.
        assertNull(activity.findViewById(R.id.header_left_button_sync).getAnimation());
    }

    @Test
    public void aTagAlreadyOnTheServiceIsTakenForTheMemoAndTheSyncEnds() throws Exception {
        Tag work = new Tag();
        work.setName("work");
        service.createTagAsync(work, null).get();
        write("Plan the week", "work");
        // Only family and work exist, so the work tag already on the service was reused and no
        // duplicate was made.
        assertEquals(2, service.listTagsAsync(null).get().size());
        assertNull(activity.findViewById(R.id.header_left_button_sync).getAnimation());
    }
}
