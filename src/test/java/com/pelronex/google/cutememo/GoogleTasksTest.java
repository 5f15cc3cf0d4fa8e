/*
 * Robolectric tests of syncing memos with Google Tasks against a local TasksServer, which the app
 * reaches through a root URL stored in its setting preferences. setUp starts the server, adds a
 * Google account with a preset token to the shadow AccountManager, writes one memo and signs in
 * through the account chooser. Each test therefore starts with that memo uploaded as the first
 * task of a single task list, and tearDown stops the server afterwards. The tests either change
 * tasks on the server with put and check the memos, or change memos through the UI and check the
 * server.
 */
package com.pelronex.google.cutememo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.asyncclient.EvernoteNoteStoreClient;
import com.evernote.edam.type.Note;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.model.Task;
import com.pelronex.google.cutememo.activity.CuteMemoActivity;
import com.pelronex.google.cutememo.contract.MemoContract;
import com.pelronex.google.cutememo.helper.LocalReadWriteHelper;
import com.pelronex.google.cutememo.helper.SyncHelper;
import com.pelronex.google.cutememo.model.MemoModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import tasksserver.TasksServer;

@RunWith(RobolectricTestRunner.class)
public class GoogleTasksTest {
    private static final String ACCOUNT = "memo.user@example.com";

    private TasksServer server;
    private Activity activity;
    private MemoContract memos;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        server = new TasksServer(0);
        server.start();
        // The URL is read back from the started server and stored before launch, so the app's
        // requests go to that server.
        LocalReadWriteHelper.sharedInstance(Host.context()).savePreference("setting",
                SyncHelper.KEY_GOOGLE_TASKS_ROOT_URL, server.rootUrl());
        Account account = new Account(ACCOUNT, "com.google");
        shadowOf(AccountManager.get(Host.context())).addAccount(account);
        // Presets a token for this account and token type in the shadow AccountManager, so a token
        // request for them has an answer.
        AccountManager.get(Host.context()).setAuthToken(account, "Manage your tasks", "device-token");
        memos = MemoContract.getInstance(Host.context());

        activity = Host.launch();
        Host.dismissDialogs();
        // Written before sign-in, so the sign-in must upload it.
        write("Buy milk\nand bread");
        signIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Writes a new memo in the editor and saves it. */
    private void write(String text) {
        Host.newMemo(activity);
        Host.<EditText>find(activity, R.id.note_content_text_view).setText(text);
        Host.click(activity, R.id.note_editing_button_save);
    }

    private ListView manageNotes() {
        Host.home(activity);
        Host.click(activity, R.id.home_page_manage_notes_button);
        return activity.findViewById(R.id.manage_notes_list_view);
    }

    /** Picks the account in the account chooser that the Google Tasks cell starts. */
    private void signIn() {
        Host.home(activity);
        Host.click(activity, R.id.header_right_button);
        Host.click(activity, R.id.setting_google_task_sign_in_cell);
        // The cell starts an activity for a result, and its component must match the platform
        // account chooser's.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null).getComponent(),
                chooser.intent.getComponent());
        // Answering RESULT_OK with the account name plays the user's pick, and settling lets the
        // sign-in sync finish.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        Host.settle();
    }

    private List<Task> tasks() {
        // Returns the tasks of the first list, the only list the app creates.
        return server.tasksOf(server.taskLists().get(0).getId());
    }

    @Test
    public void signingInShowsTheAccountAndUploadsTheMemos() {
        assertEquals(ACCOUNT, Host.cellValue(activity, R.id.setting_google_task_sign_in_cell));
        assertEquals(1, server.taskLists().size());
        assertEquals("Cute Memo", server.taskLists().get(0).getTitle());
        Task task = tasks().get(0);
        assertEquals("Buy milk", task.getTitle());
        // The title is the memo's first line, and the notes hold the whole text.
        assertEquals("Buy milk\nand bread", task.getNotes());
        assertEquals(task.getId(), memos.all().get(0).getGoogleTaskId());
        assertEquals(activity.getString(R.string.sync_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editedAndDeletedMemosChangeTheirTasks() {
        write("Second memo");
        assertEquals(2, tasks().size());
        ListView list = manageNotes();
        // Row 0 is the first memo, and the edit replaces its second line.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Host.settle();
        Host.<EditText>find(activity, R.id.note_content_text_view).setText("Buy milk\nand tea");
        Host.click(activity, R.id.note_editing_button_save);
        assertEquals("Buy milk\nand tea", tasks().get(0).getNotes());

        Host.deleteAt(activity, list, 1);
        // Deleted tasks stay in the listing with their flag set, so the second memo's task keeps
        // index 1.
        assertEquals(Boolean.TRUE, tasks().get(1).getDeleted());
        assertEquals(1, server.taskLists().size());
    }

    @Test
    public void aTaskGoneFromTheServerIsInsertedAgainOnTheNextChange() throws Exception {
        // A deleted clone replaces the task on the server, as if it had been deleted elsewhere.
        // The next save of the memo then inserts a new task, making two, and the memo takes the
        // new task's id.
        server.put(server.taskLists().get(0).getId(), tasks().get(0).clone().setDeleted(true));
        ListView list = manageNotes();
        list.performItemClick(list.getChildAt(0), 0, 0);
        Host.settle();
        Host.click(activity, R.id.note_editing_button_save);
        assertEquals(2, tasks().size());
        assertEquals(tasks().get(1).getId(), memos.all().get(0).getGoogleTaskId());

        // Its task goes again, and then the memo is deleted: nothing is left to delete or insert.
        server.put(server.taskLists().get(0).getId(), tasks().get(1).clone().setDeleted(true));
        list = manageNotes();
        Host.deleteAt(activity, list, 0);
        assertEquals(2, tasks().size());
        // The sync has stopped spinning after finding nothing to delete or insert.
        assertNull(activity.findViewById(R.id.header_left_button_sync).getAnimation());
    }

    @Test
    public void theSyncButtonDownloadsNewAndChangedTasksAndDropsMemosWhoseTaskIsGone() throws Exception {
        // A note made in Evernote comes down without a task, and is kept and uploaded.
        Host.click(activity, R.id.setting_evernote_sign_in_cell);
        EvernoteNoteStoreClient evernote = EvernoteSession.getInstance().getEvernoteClientFactory().getNoteStoreClient();
        Note note = EvernoteTest.createNote(evernote, "Recipe idea");

        String list = server.taskLists().get(0).getId();
        Thread.sleep(1100);
        server.put(list, new Task().setTitle("From the phone").setNotes("From the phone\nwith notes")
                .setDue(new DateTime(System.currentTimeMillis() + 86_400_000L)));
        Host.click(activity, R.id.header_left_button_sync);
        // Three memos: the first one, the Evernote note and the phone task.
        assertEquals(3, memos.all().size());
        // Index 1 is the phone task; the Evernote note, uploaded by this sync, becomes index 2.
        MemoModel added = memos.getFromGoogleTask(tasks().get(1).getId());
        assertEquals("From the phone\nwith notes", added.getContent());
        assertTrue(!added.getDueDate().isEmpty());
        assertEquals("Recipe idea", memos.get(note.getGuid()).getContent());

        // Marking the first task deleted must drop its memo but leave the Evernote note alone.
        server.put(list, tasks().get(0).clone().setDeleted(true));
        Host.click(activity, R.id.header_left_button_sync);
        // all() no longer returns the dropped memo, whose row stays with isVisible false.
        assertEquals(2, memos.all().size());
        assertFalse(memos.getFromGoogleTask(tasks().get(0).getId()).isVisible());
        assertEquals("Recipe idea", memos.getFromGoogleTask(tasks().get(2).getId()).getContent());
        // A deletion time of 0 shows the note was not deleted on Evernote.
        assertEquals(0, evernote.getNoteAsync(note.getGuid(), false, false, false, false, null).get().getDeleted());
    }

    @Test
    public void theSyncButtonReadsEveryPageOfTasks() throws Exception {
        String list = server.taskLists().get(0).getId();
        for (int i = 1; i <= 20; i++) {
            server.put(list, new Task().setTitle("Task " + i).setNotes("Task " + i));
        }
        Host.click(activity, R.id.header_left_button_sync);
        // Twenty new tasks plus the first memo make 21, and the last task put is present.
        assertEquals(21, memos.all().size());
        assertEquals("Task 20", memos.getFromGoogleTask(tasks().get(20).getId()).getContent());
    }

    @Test
    public void signingOutClearsTheAccount() {
        Host.click(activity, R.id.setting_google_task_sign_out_cell);
        // Sign-out sets the static account name to null and the cell's value to empty.
        assertNull(CuteMemoActivity.getGoogleAccountName());
        assertEquals("", Host.cellValue(activity, R.id.setting_google_task_sign_in_cell));
    }

    private void restart() throws Exception {
        // Finishing, resetting and launching again stands for a new app start. The memo counts
        // checked afterwards show that stored memos outlast it.
        activity.finish();
        Host.reset();
        activity = Host.launch();
    }

    @Test
    public void inAutoModeANewTaskArrivesWithinThreeMinutesWhileTheButtonSpins() throws Exception {
        // From the sign-in on, without a restart
        server.put(server.taskLists().get(0).getId(), new Task().setTitle("Soon").setNotes("Soon"));
        // Advancing the main looper's clock by three minutes lets the timed sync run without a
        // real wait.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(3));
        Host.settle();
        assertEquals(2, memos.all().size());

        server.put(server.taskLists().get(0).getId(), new Task().setTitle("Later").setNotes("Later"));
        restart();
        // Straight after the restart, the new task has not come down yet.
        assertEquals(2, memos.all().size());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(3));
        // Three minutes later the sync button's animation has started. After settling, the third
        // memo has arrived and the button is clickable again.
        assertTrue(activity.findViewById(R.id.header_left_button_sync).getAnimation().hasStarted());
        Host.settle();
        assertEquals(3, memos.all().size());
        assertTrue(activity.findViewById(R.id.header_left_button_sync).isClickable());
    }

    @Test
    public void afterARelaunchTheSyncSpinsAndRefreshesOnTheNewScreen() throws Exception {
        Host.home(activity);
        Host.click(activity, R.id.home_page_exit_button);
        activity = Host.launch();
        server.put(server.taskLists().get(0).getId(), new Task().setTitle("Pay rent").setNotes("Pay rent"));
        ListView list = manageNotes();
        View sync = activity.findViewById(R.id.header_left_button_sync);
        sync.performClick();
        // The button can't be clicked while the sync runs. Afterwards, the manage list on the new
        // screen already shows the downloaded task.
        assertFalse(sync.isClickable());
        Host.settle();
        assertTrue(sync.isClickable());
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void inManualModeSavingUploadsNothingUntilTheSyncButton() throws Exception {
        Host.pickInList(activity, R.id.setting_google_task_sync_cell, 1);
        // Option 1 is manual, and the cell then shows that mode.
        assertEquals(activity.getString(R.string.setting_sync_mode_manual), Host.cellValue(activity, R.id.setting_google_task_sync_cell));

        // Restarting makes the app start up in manual mode.
        restart();
        write("Not yet");
        // A memo deleted before it ever had a task has no task to delete.
        write("Half-finished idea");
        ListView list = manageNotes();
        // Row 2 is taken to be the half-finished idea, which never had a task.
        Host.deleteAt(activity, list, 2);
        // Neither save uploaded anything, so only the first task exists.
        assertEquals(1, tasks().size());
        server.put(server.taskLists().get(0).getId(), new Task().setTitle("Pay rent").setNotes("Pay rent"));
        Host.click(activity, R.id.header_left_button_sync);
        // The sync uploads the unsent memo and downloads Pay rent, giving three tasks and three
        // memos. Pay rent is second in the server listing because it was put there before the
        // upload.
        assertEquals(3, tasks().size());
        assertEquals(3, memos.all().size());
        assertEquals("Pay rent", memos.getFromGoogleTask(tasks().get(1).getId()).getContent());
    }
}
