/*
 * Keeps the app's local memos and tags in step with an Evernote notebook named "Cute Memo" and a
 * Google Tasks list of the same name, through one shared instance bound to whichever activity
 * asked for it last. The Evernote side is a chain of async callbacks: find or create the notebook
 * and store its GUID, download newer tags, upload waiting tags, upload waiting memos, then
 * download newer notes. Each stage starts the next from its callback, and counters start the next
 * stage once the outstanding calls have answered. The Google side runs AsyncTasks: find or create
 * the task list, upload each memo waiting for Google, and after the last upload download all tasks
 * and merge them locally. A shared counter, raised and lowered around the network steps, turns the
 * MainActivity sync animation on at its first start and off, with a success toast, at its last
 * stop; a Handler reruns both syncs every three minutes while either service is on auto.
 */
package com.pelronex.google.cutememo.helper;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.asyncclient.EvernoteCallback;
import com.evernote.client.android.asyncclient.EvernoteNoteStoreClient;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteList;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteAttributes;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Tag;
import com.pelronex.google.cutememo.R;
import com.pelronex.google.cutememo.activity.CuteMemoActivity;
import com.pelronex.google.cutememo.activity.MainActivity;
import com.pelronex.google.cutememo.contract.EvernoteTagContract;
import com.pelronex.google.cutememo.contract.MemoContract;
import com.pelronex.google.cutememo.fragment.SettingFragment;
import com.pelronex.google.cutememo.model.EvernoteTagModel;
import com.pelronex.google.cutememo.model.MemoModel;
import com.pelronex.google.cutememo.other.Utilities;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SyncHelper extends Service {

    /**
     * Preference key, in the "setting" store, under which the Evernote notebook GUID is saved; the
     * entry points read it to choose between the notebook lookup and the next stage.
     */
    public static final String CUTE_MEMO_NOTEBOOK_GUID = "cute_memo_notebook_guid";
    /**
     * Preference key in the "setting" store for the Tasks service root URL that each Google
     * AsyncTask builds its client with; read by getTasksRootUrl, which falls back to the library
     * default.
     */
    public static final String KEY_GOOGLE_TASKS_ROOT_URL = "google_tasks_root_url";
    private static final String CUTE_MEMO_NOTEBOOK_NAME = "Cute Memo";
    private static final String CUTE_MEMO_TASK_LIST_NAME = "Cute Memo";
    private static final String CUTE_MEMO_DEFAULT_TITLE = "Cute Memo";
    /**
     * Created by getInstance; static, so it and its counters and cached task-list ID outlive the
     * activity that made it.
     */
    private static SyncHelper instance;
    /**
     * Static so a new toast can cancel the one still showing, whichever path raised it.
     */
    private static Toast mToast;
    /**
     * Evernote note calls still awaiting an answer in the current upload round: each find adds
     * one, each follow-up delete, update or create adds one, and each answer takes one off.
     * Reaching zero in decreaseEvernoteUploadCountAndCheck starts the download.
     */
    private int notesCountToUpload = 0;
    /**
     * Tags of the current upload round whose create or update has not answered yet; when it
     * reaches zero, through success or failure, the note upload starts.
     */
    private int tagCountToUpload = 0;
    /**
     * CreateTaskTask runs not yet finished; raised in onPreExecute and lowered in onPostExecute or
     * onCancelled. The run that brings it to zero in onPostExecute starts the Google download.
     */
    private int googleTaskSyncCount = 0;
    private CuteMemoActivity mActivity;
    /**
     * ID of the Google "Cute Memo" task list, held only in memory; while it is null each Google
     * entry point first runs GetTaskListIdTask to find or create the list.
     */
    private String googleTaskListId;
    /**
     * True from a CreateTaskListTask's onPreExecute until it ends, so repeated lookups that find
     * no list don't create a second one.
     */
    private boolean isCreatingGoogleTaskList = false;
    /**
     * Number of sync steps in flight across both services, created on first start. The step from 0
     * to 1 starts the MainActivity animation and the step back to 0 stops it.
     */
    private AtomicInteger syncCount;
    /**
     * Reset to true when a new round starts; set false when the notebook lookup fails with an
     * EDAMSystemException.
     */
    private boolean syncSuccess = true;
    private Handler autoSyncHandler;
    /**
     * Periodic auto sync: runs each service whose setting is auto, then posts itself again, so a
     * single posting keeps the cycle going.
     */
    private Runnable mAutoSyncTask = new Runnable() {
        @Override
        public void run() {
            boolean isEvernoteAutoSync = SyncHelper.checkEvernoteIsAutoSync(getActivity());
            if (isEvernoteAutoSync) {
                startSyncEvernote();
            }

            boolean isGoogleAutoSync = SyncHelper.checkGoogleTaskIsAutoSync(getActivity());
            if (isGoogleAutoSync) {
                startSyncGoogleTask();
            }

            // Reposting from inside run is what makes the cycle repeat; resetAutoSync removes this
            // pending run before posting a fresh one, so one run stays queued.
            if (autoSyncHandler != null) {
                autoSyncHandler.postDelayed(this, SYNC_INTERVAL);
            }
        }
    };
    /**
     * 180,000 ms, used both as the delay before the first auto run and between later runs.
     */
    private static final int SYNC_INTERVAL = 1000 * 60 * 3; // 3分間隔

    /**
     * Called only from getInstance. mActivity is set first because resetAutoSync reads the sync
     * settings through getActivity.
     */
    private SyncHelper(CuteMemoActivity activity) {
        mActivity = activity;

        resetAutoSync();
    }

    /**
     * Called when ImageHelper finishes the widget images that regeneratingImageIfNecessary asked
     * for; it closes that method's animation start and refreshes the notes list.
     */
    private ImageHelper.OnImageGeneratedListener mOnImageGeneratedListener = new ImageHelper.OnImageGeneratedListener() {
        @Override
        public void onImageGenerated() {
            Log.i("CUTE_MEMO", "SyncHelper onImageGenerated");
            stopAnimationIfAvailable();
            refreshManageNotesFragmentIfAvailable();
        }
    };

    /**
     * The one instance serves the activity it is asked for, so the spinner and the list refresh
     * go to the screen that is open now.
     */
    public static SyncHelper getInstance(CuteMemoActivity activity) {
        // Lazily created on first call; the constructor also arms the auto-sync timer.
        if (instance == null) {
            instance = new SyncHelper(activity);
        }
        // Set on every call, not only at creation, so callbacks still running from an earlier
        // activity report to this one.
        instance.mActivity = activity;

        return instance;
    }

    /**
     * Runs one immediate sync for each service set to auto; a service in another mode, or not
     * signed in, is not synced here because its check returns false.
     */
    public static void performSync(CuteMemoActivity activity) {
        SyncHelper syncHelper = SyncHelper.getInstance(activity);
        // A service signed in with auto sync starts the 3-minute sync from here on.
        syncHelper.resetAutoSync();

        boolean isEvernoteAutoSync = SyncHelper.checkEvernoteIsAutoSync(activity);
        if (isEvernoteAutoSync) {
            syncHelper.startSyncEvernote();
        }
        boolean isGoogleAutoSync = SyncHelper.checkGoogleTaskIsAutoSync(activity);
        if (isGoogleAutoSync) {
            syncHelper.startSyncGoogleTask();
        }
    }

    /**
     * Evernote round entry: with a stored notebook GUID it starts at the tag download; otherwise
     * the notebook lookup runs first and its callback goes on to the upload stages. Nothing
     * happens when not signed in.
     */
    public void startSyncEvernote() {
        boolean isLoginEvernote = CuteMemoActivity.evernoteSession.isLoggedIn();

        if (isLoginEvernote == true) {
            LocalReadWriteHelper localReadWriteHelper = LocalReadWriteHelper.sharedInstance(getActivity());
            String defaultNotebookGuid = localReadWriteHelper.getStringPreference("setting", SyncHelper.CUTE_MEMO_NOTEBOOK_GUID);
            // Null and empty both count as no notebook yet.
            if (defaultNotebookGuid == null || defaultNotebookGuid.isEmpty()) {
                getCuteMemoNotebook();
            } else {
                syncTagFromEvernote();
            }
        }
    }

    /**
     * The Google round begins with the upload; the download follows from CreateTaskTask, or
     * directly from syncNoteToGoogleTask when no memo is waiting.
     */
    public void startSyncGoogleTask() {
        startSyncToGoogleTask();
    }

    /**
     * Rearms the periodic timer when either service is on auto; when neither is, nothing is
     * changed here.
     */
    public void resetAutoSync() {
        boolean isEvernoteAutoSync = SyncHelper.checkEvernoteIsAutoSync(getActivity());

        boolean isGoogleAutoSync = SyncHelper.checkGoogleTaskIsAutoSync(getActivity());

        if (isGoogleAutoSync == true || isEvernoteAutoSync == true) {
            if (autoSyncHandler == null) {
                // Handler() binds to the calling thread's Looper, so the first call needs a thread
                // with one, and mAutoSyncTask then runs on that thread.
                autoSyncHandler = new Handler();
                autoSyncHandler.postDelayed(mAutoSyncTask, SYNC_INTERVAL);
            } else {
                // Removing the pending run before posting keeps one run queued and pushes it a
                // full interval out: a manual sync two minutes into the wait moves the next auto
                // run to three minutes after that sync.
                autoSyncHandler.removeCallbacks(mAutoSyncTask);
                autoSyncHandler.postDelayed(mAutoSyncTask, SYNC_INTERVAL);
            }
        }
    }

    /**
     * Download-only entry: with a notebook GUID it fetches the notebook's notes; without one it
     * runs the notebook lookup, whose callback goes on to the upload stages instead.
     */
    public void startSyncFromEvernote() {
        boolean isLoginEvernote = CuteMemoActivity.evernoteSession.isLoggedIn();

        if (isLoginEvernote == true) {
            LocalReadWriteHelper localReadWriteHelper = LocalReadWriteHelper.sharedInstance(getActivity());
            String defaultNotebookGuid = localReadWriteHelper.getStringPreference("setting", SyncHelper.CUTE_MEMO_NOTEBOOK_GUID);
            if (defaultNotebookGuid == null || defaultNotebookGuid.isEmpty()) {
                getCuteMemoNotebook();
            } else {
                syncNoteFromEvernote(defaultNotebookGuid);
            }
        }
    }

    /**
     * 与えられたメモにウィジェットが設定されていれば、画像を再生成する
     *
     * @param model
     */
    public void regeneratingImageIfNecessary(MemoModel model) {
        // A widget showing this memo is found through two int preferences keyed by the memo ID,
        // one per widget size.
        LocalReadWriteHelper localReadWriteHelper = LocalReadWriteHelper.sharedInstance(getActivity());
        int appWidgetIdLarge = localReadWriteHelper.getIntPreference("memo_id", Long.toString(model.getMemoId()));
        int appWidgetIdSmall = localReadWriteHelper.getIntPreference("memo_id_small", Long.toString(model.getMemoId()));

        // The image is rebuilt only when either stored widget ID is non-zero; the animation start
        // made here is closed by mOnImageGeneratedListener.
        if (appWidgetIdSmall != 0 || appWidgetIdLarge != 0) {
            startAnimationIfAvailable();
            ImageHelper imageHelper = ImageHelper.getInstance();
            imageHelper.addTaskForGeneratingImageFiles(getActivity(), model.getMemoId(), mOnImageGeneratedListener);
        }
    }

    /**
     * Upload entry: tags, then notes, then the download.
     */
    public void startSyncToEvernote() {
        boolean isLoginEvernote = CuteMemoActivity.evernoteSession.isLoggedIn();
        if (isLoginEvernote == true) {
            LocalReadWriteHelper localReadWriteHelper = LocalReadWriteHelper.sharedInstance(getActivity());
            String defaultNotebookGuid = localReadWriteHelper.getStringPreference("setting", SyncHelper.CUTE_MEMO_NOTEBOOK_GUID);
            // Only null sends it to the lookup; an empty stored GUID passes into the tag upload,
            // and syncNoteToEvernote runs the lookup when it reads the empty GUID.
            if (defaultNotebookGuid == null) {
                getCuteMemoNotebook();
            } else {
                syncTagToEvernote();
            }
        }
    }

    /**
     * Download entry for Google. When the list ID isn't known yet, GetTaskListIdTask finds the
     * list and then calls startSyncToGoogleTask, so the upload runs before this download. Without
     * an activity there is no credential, and nothing is started.
     */
    public void startSyncFromGoogleTask() {
        boolean isLoginGoogle;
        if (CuteMemoActivity.getGoogleAccountName() == null) {
            isLoginGoogle = false;
        } else {
            isLoginGoogle = true;
        }
        if (isLoginGoogle) {
            if (getActivity() != null) {
                if (googleTaskListId == null) {
                    Log.d("CUTE_MEMO", "googleTaskListId = null");
                    GetTaskListIdTask getTaskListIdTask = new GetTaskListIdTask(getActivity().getGoogleAccountCredential());
                    getTaskListIdTask.execute();
                } else {
                    Log.d("CUTE_MEMO", "googleTaskListId = " + googleTaskListId);
                    syncNoteFromGoogleTask();
                }
            }
        } else {
            Log.d("CUTE_MEMO", "isLoginGoogle = false");
        }
    }

    /**
     * Upload entry for Google; needs a non-null account name and an activity for the credential.
     * With a known list ID it uploads at once; otherwise the list lookup runs first and calls back
     * here.
     */
    public void startSyncToGoogleTask() {
        Log.i("CUTE_MEMO", "startSyncToGoogleTask");
        boolean isLoginGoogle;
        if (CuteMemoActivity.getGoogleAccountName() == null) {
            isLoginGoogle = false;
        } else {
            isLoginGoogle = true;
        }
        if (isLoginGoogle == true) {
            if (getActivity() != null) {
                if (googleTaskListId == null) {
                    GetTaskListIdTask getTaskListIdTask = new GetTaskListIdTask(getActivity().getGoogleAccountCredential());
                    getTaskListIdTask.execute();
                } else {
                    syncNoteToGoogleTask();
                }
            }
        }
    }

    /**
     * Cute Memoのタスクリストを作成する
     */
    private void createGoogleTaskList() {
        Log.d("CUTE_MEMO", "createGoogleTaskList");
        // The flag is set in onPreExecute, which AsyncTask.execute runs before returning, so a
        // call right after this one already sees it.
        if (isCreatingGoogleTaskList == false) {
            Log.d("CUTE_MEMO", "createGoogleTaskList should be go in once");
            CreateTaskListTask createTaskListTask = new CreateTaskListTask(getActivity().getGoogleAccountCredential());
            createTaskListTask.execute();
        }
    }

    /**
     * 与えられたnotebookGuidからノートリストを取得し、ローカルに保存する
     */
    private void syncNoteFromEvernote(String notebookGuid) {
        // Download stage: lists the notebook's notes, and _evernoteGetNoteListCallback fetches
        // each one that is newer than its local copy.
        Log.i("CUTE_MEMO", "syncNoteFromEvernote");
        startAnimationIfAvailable();
        EvernoteNoteStoreClient noteStoreClient = EvernoteSession.getInstance().getEvernoteClientFactory().getNoteStoreClient();
        NoteFilter noteFilter = new NoteFilter();
        noteFilter.setNotebookGuid(notebookGuid);
        // Offset 0 and a maximum of 99, so at most 99 notes of the notebook are compared in one
        // round.
        noteStoreClient.findNotesAsync(noteFilter, 0, 99, _evernoteGetNoteListCallback);
    }

    /**
     * CuteMemo用のノートブックを取得する
     */
    private void getCuteMemoNotebook() {
        // This start is closed by _evernoteGetNotebookListCallback, or by
        // _evernoteCreateNotebookCallback when the notebook has to be created.
        Log.i("CUTE_MEMO", "getCuteMemoNotebook");
        startAnimationIfAvailable();
        EvernoteNoteStoreClient noteStoreClient = EvernoteSession.getInstance().getEvernoteClientFactory().getNoteStoreClient();
        noteStoreClient.listNotebooksAsync(_evernoteGetNotebookListCallback);
    }

    /**
     * タグをローカルとの同期を行う
     */
    public void syncTagFromEvernote() {
        // Tag download stage; _evernoteGetTagListCallback closes this start and then moves on to
        // the upload stages.
        Log.i("CUTE_MEMO", "syncTagFromEvernote");
        startAnimationIfAvailable();
        EvernoteNoteStoreClient noteStoreClient = EvernoteSession.getInstance().getEvernoteClientFactory().getNoteStoreClient();
        noteStoreClient.listTagsAsync(_evernoteGetTagListCallback);
    }

    /**
     * タグをローカルからアップロードする
     */
    private boolean syncTagToEvernote() {
        Log.i("CUTE_MEMO", "syncTagToEvernote");
        // For each tag waiting for sync the account's tag list is fetched; a remote tag with the
        // same GUID or name is updated, otherwise a new one is created. Every answer, success or
        // failure, lowers tagCountToUpload, and the last one starts syncNoteToEvernote. The return
        // value is always false.
        final EvernoteTagContract evernoteTagContract = EvernoteTagContract.getInstance(getActivity());

        ArrayList<EvernoteTagModel> evernoteTagModelArrayList = evernoteTagContract.getTagsForSync();
        tagCountToUpload = evernoteTagModelArrayList.size();
        // With nothing to upload the note stage starts straight away and the loop below has
        // nothing to run.
        if (tagCountToUpload == 0) {
            syncNoteToEvernote();
        }
        for (final EvernoteTagModel evernoteTagModel : evernoteTagModelArrayList) {
            final Tag tag = new Tag();
            // A tag never uploaded has an empty GUID, so none is sent and the created tag gets its
            // GUID from the server.
            if (!evernoteTagModel.getGuid().isEmpty()) {
                tag.setGuid(evernoteTagModel.getGuid());
            }
            tag.setUpdateSequenceNum(evernoteTagModel.getUpdateSequenceNum());
            tag.setName(evernoteTagModel.getName());
            if (evernoteTagModel.getParentGuid() != null && !evernoteTagModel.getParentGuid().isEmpty()) {
                tag.setParentGuid(evernoteTagModel.getParentGuid());
            }

            // Answer to createTagAsync: the server's GUID and update sequence number are stored on
            // the local tag, which is then marked synced.
            EvernoteCallback<Tag> tagEvernoteCallback = new EvernoteCallback<Tag>() {
                @Override
                public void onSuccess(Tag tag) {
                    evernoteTagModel.setGuid(tag.getGuid());
                    evernoteTagModel.setIsSync(true);
                    evernoteTagModel.setUpdateSequenceNum(tag.getUpdateSequenceNum());
                    evernoteTagContract.save(evernoteTagModel);

                    tagCountToUpload--;

                    // Whichever of the four answer callbacks brings the count to zero starts the
                    // note upload.
                    if (tagCountToUpload == 0) {
                        syncNoteToEvernote();
                    }

                    refreshManageNotesFragmentIfAvailable();
                    stopAnimationIfAvailable();
                }

                @Override
                public void onException(Exception exception) {
                    // A failed tag still counts as answered, so one failure doesn't stall the note
                    // upload; the tag is not saved and keeps its unsynced state.
                    exception.printStackTrace();
                    tagCountToUpload--;

                    if (tagCountToUpload == 0) {
                        syncNoteToEvernote();
                    }

                    stopAnimationIfAvailable();
                }
            };

            // Answer to updateTagAsync, which returns the new update sequence number; the GUID
            // already on the local tag is kept.
            final EvernoteCallback<Integer> updateCallback = new EvernoteCallback<Integer>() {
                @Override
                public void onSuccess(Integer integer) {
                    evernoteTagModel.setIsSync(true);
                    evernoteTagModel.setUpdateSequenceNum(integer);
                    evernoteTagContract.save(evernoteTagModel);

                    tagCountToUpload--;

                    if (tagCountToUpload == 0) {
                        syncNoteToEvernote();
                    }

                    refreshManageNotesFragmentIfAvailable();
                    stopAnimationIfAvailable();
                }

                @Override
                public void onException(Exception exception) {
                    exception.printStackTrace();
                    tagCountToUpload--;

                    if (tagCountToUpload == 0) {
                        syncNoteToEvernote();
                    }

                    stopAnimationIfAvailable();
                }
            };

            final EvernoteNoteStoreClient noteStoreClient = EvernoteSession.getInstance().getEvernoteClientFactory().getNoteStoreClient();
            // One start per tag, closed by the create or update callback that finally answers it.
            startAnimationIfAvailable();

            // The start and stop around each update or create call cancel out; the tag's start
            // above stays open until that call answers.
            EvernoteCallback<List<Tag>> getTagListCallback = new EvernoteCallback<List<Tag>>() {
                @Override
                public void onSuccess(List<Tag> tags) {
                    if (tags != null) {
                        for (Tag existTag : tags) {
                            // Matching by name too means a local tag whose GUID is empty or
                            // different updates the remote tag of the same name rather than
                            // creating a duplicate.
                            if (existTag.getGuid().equals(tag.getGuid()) || existTag.getName().equals(tag.getName())) {
                                startAnimationIfAvailable();
                                noteStoreClient.updateTagAsync(tag, updateCallback);
                                stopAnimationIfAvailable();
                                return;
                            }
                        }
                    }

                    // This start and stop pair leaves syncCount unchanged, as in the update above.
                    startAnimationIfAvailable();
                    noteStoreClient.createTagAsync(tag, tagEvernoteCallback);
                    stopAnimationIfAvailable();
                }

                // If the tag list can't be fetched the tag is created outright.
                @Override
                public void onException(Exception exception) {
                    startAnimationIfAvailable();
                    noteStoreClient.createTagAsync(tag, tagEvernoteCallback);
                    stopAnimationIfAvailable();
                }
            };

            // The tag list is fetched once per tag to upload, so n waiting tags make n list calls.
            noteStoreClient.listTagsAsync(getTagListCallback);


        }
        return false;
    }

    /**
     * ノートをアップロードする
     */
    private boolean syncNoteToEvernote() {
        // Uploads every memo waiting for Evernote: for each, the notebook's notes are listed, then
        // a matching note is deleted (hidden memo) or updated, or a new one is created.
        // notesCountToUpload tracks the outstanding calls and its drop to zero starts the
        // download.
        Log.i("CUTE_MEMO", "syncNoteToEvernote");
        final MemoContract memoContract = MemoContract.getInstance(getActivity());
        ArrayList<MemoModel> memoModelArrayList = memoContract.getMemosForSync();

        LocalReadWriteHelper localReadWriteHelper = LocalReadWriteHelper.sharedInstance(getActivity());
        String notebookGuid = localReadWriteHelper.getStringPreference("setting", CUTE_MEMO_NOTEBOOK_GUID);

        // An empty GUID sends it back to the notebook lookup, which afterwards restarts the upload
        // through startSyncToEvernote.
        if (notebookGuid.isEmpty()) {
            getCuteMemoNotebook();
        } else if (memoModelArrayList.size() == 0) {
            // アップロードするローカルノートがなければノートの取得をキックする
            startSyncFromEvernote();
        } else {
            // Example with two memos: this loop leaves the counter at 2. When the first find
            // answers, its follow-up call adds one and the find's own answer takes one, so it
            // stays 2; the follow-up's answer drops it to 1; the second memo does the same, and
            // its last answer brings it to 0, which starts the download.
            for (final MemoModel memoModel : memoModelArrayList) {
                final long memoId = memoModel.getMemoId();

                Log.i("CUTE_MEMO", "memoId = %d" + memoId);
                final Note note = new Note();
                note.setNotebookGuid(notebookGuid);
                // Without a stored Evernote GUID the note starts with none; the note list may
                // still supply one by title.
                if (!memoModel.getEvernoteGuid().isEmpty()) {
                    note.setGuid(memoModel.getEvernoteGuid());
                }
                EvernoteContentParseHelper evernoteContentParseHelper = new EvernoteContentParseHelper();
                String contentString = evernoteContentParseHelper.parseToEvernoteFormat(memoModel);
                note.setContent(contentString);
                ArrayList<String> tagList = new ArrayList<>();
                // Only tags that already have an Evernote GUID are attached; tags not yet uploaded
                // are left off this note.
                for (EvernoteTagModel evernoteTagModel : memoModel.getTagModelArrayList()) {
                    if (!evernoteTagModel.getGuid().isEmpty()) {
                        tagList.add(evernoteTagModel.getGuid());
                    }
                }
                note.setTagGuids(tagList);

                // The memo's due date becomes the note's reminder time, in milliseconds.
                Date dueDate = memoModel.getDueDateDate();
                if (dueDate != null) {
                    NoteAttributes noteAttributes = new NoteAttributes();
                    noteAttributes.setReminderTime(dueDate.getTime());
                    note.setAttributes(noteAttributes);
                }

                // The first non-blank line of the content, or "Cute Memo" when every line is
                // blank.
                String title = getTitle(memoModel.getContent());
                if (title == null) {
                    note.setTitle(CUTE_MEMO_DEFAULT_TITLE);
                } else {
                    note.setTitle(title);
                }

                // A hidden memo is sent as deleted at the current time; when a matching remote
                // note exists it is deleted instead.
                if (!memoModel.isVisible()) {
                    Date now = new Date();
                    note.setDeleted(now.getTime());
                }

                // Shared answer for update and create: the memo is reloaded by ID, so one removed
                // locally meanwhile is only logged, and the note's GUID and sequence number are
                // stored on it.
                final EvernoteCallback<Note> evernoteCallback = new EvernoteCallback<Note>() {
                    @Override
                    public void onSuccess(Note result) {
                        MemoContract memoContract = MemoContract.getInstance(getActivity());
                        MemoModel model = memoContract.get(memoId);
                        if (model != null) {
                            model.setEvernoteGuid(result.getGuid());
                            model.setIsSync(true);
                            // isSyncGoogle is the flag CreateTaskTask sets after a Google upload
                            // and GetTasksTask requires before overwriting a memo; clearing it
                            // keeps GetTasksTask from overwriting this memo until the next Google
                            // upload sets it again.
                            model.setIsSyncGoogle(false);
                            model.setUpdateSequenceNum(result.getUpdateSequenceNum());
                            memoContract.save(model);
                            refreshManageNotesFragmentIfAvailable();
                        } else {
                            Log.e("CUTE_MEMO", "model is null for memo id = " + memoId);
                        }

                        // Closes the follow-up call's count; the stop after it closes the find's
                        // animation start.
                        decreaseEvernoteUploadCountAndCheck();
                        stopAnimationIfAvailable();
                    }

                    @Override
                    public void onException(Exception exception) {
                        stopAnimationIfAvailable();
                        exception.printStackTrace();
                        decreaseEvernoteUploadCountAndCheck();
                    }
                };

                // Read before the list call, so the match uses the memo's stored GUID even though
                // the note object changes later.
                final String noteGuid = note.getGuid();

                // ノートをEvernote上に追加
                final EvernoteNoteStoreClient noteStoreClient = EvernoteSession.getInstance().getEvernoteClientFactory().getNoteStoreClient();
                // One per memo; it picks delete, update or create once the notebook's notes are
                // known.
                EvernoteCallback<NoteList> evernoteGetNoteListCallback = new EvernoteCallback<NoteList>() {
                    @Override
                    public void onSuccess(NoteList result) {
                        String existNoteString = checkIfExistNote(result, noteGuid, note.getTitle());
                        if (existNoteString != null) {
                            startAnimationIfAvailable();
                            // すでに存在したら削除または更新する
                            if (!memoModel.isVisible()) {
                                noteStoreClient.deleteNoteAsync(existNoteString, new EvernoteCallback<Integer>() {
                                    @Override
                                    public void onSuccess(Integer result) {
                                        MemoContract memoContract = MemoContract.getInstance(getActivity());
                                        MemoModel model = memoContract.get(memoId);
                                        // The memo is found by its id, as it may have no GUID, and
                                        // marked synced whether the delete succeeded or failed.
                                        model.setIsSync(true);
                                        memoContract.save(model);
                                        stopAnimationIfAvailable();

                                        decreaseEvernoteUploadCountAndCheck();
                                    }

                                    @Override
                                    public void onException(Exception exception) {
                                        exception.printStackTrace();

                                        MemoContract memoContract = MemoContract.getInstance(getActivity());
                                        MemoModel model = memoContract.get(memoId);
                                        model.setIsSync(true);
                                        memoContract.save(model);
                                        stopAnimationIfAvailable();

                                        decreaseEvernoteUploadCountAndCheck();
                                    }
                                });
                                // Counts the delete; its callback takes the count back off.
                                notesCountToUpload++;
                            } else {
                                // The found GUID replaces the stored one, so a memo matched only
                                // by title updates that remote note instead of adding a duplicate.
                                note.setGuid(existNoteString);
                                noteStoreClient.updateNoteAsync(note, evernoteCallback);
                                notesCountToUpload++;
                            }
                            stopAnimationIfAvailable();
                        } else {
                            Log.i("CUTE_MEMO", "not found => create");
                            startAnimationIfAvailable();
                            // 見つからなければ追加する
                            note.setGuid(null);
                            noteStoreClient.createNoteAsync(note, evernoteCallback);
                            stopAnimationIfAvailable();
                            notesCountToUpload++;
                        }

                        // Takes off the count this find added when it was started, after the
                        // follow-up call has added its own, so the total cannot touch zero between
                        // them.
                        decreaseEvernoteUploadCountAndCheck();
                    }

                    @Override
                    public void onException(Exception exception) {
                        stopAnimationIfAvailable();
                        exception.printStackTrace();
                        decreaseEvernoteUploadCountAndCheck();
                    }
                };
                // Closed by whichever callback ends this memo: the find's failure, or the
                // follow-up call's answer.
                startAnimationIfAvailable();

                NoteFilter noteFilter = new NoteFilter();
                noteFilter.setNotebookGuid(notebookGuid);
                noteStoreClient.findNotesAsync(noteFilter, 0, 99, evernoteGetNoteListCallback);
                notesCountToUpload++;
            }
        }
        return false;
    }

    /**
     * Called once per answered note call; the call that brings the count to zero starts the
     * download stage, after every upload call of the round has answered.
     */
    private void decreaseEvernoteUploadCountAndCheck() {
        notesCountToUpload--;
        if (notesCountToUpload == 0) {
            Log.i("CUTE_MEMO", "notesCountToUpload == 0");
            startSyncFromEvernote();
        }
    }

    /**
     * Evernote上のノート一覧にメモのノートが存在していればそのノートのGUIDを返す
     *
     * @param noteList
     * @param memoNoteGuid
     * @param title
     */
    private String checkIfExistNote(NoteList noteList, String memoNoteGuid, String title) {
        // Returns the first remote note matching by GUID or, among notes not titled "Cute Memo",
        // by exact title; null when none match. Example: a memo with no Evernote GUID whose first
        // line is "Milk" matches a remote note titled "Milk".
        for (Note note : noteList.getNotes()) {
            boolean isExist = false;
            // A null memo GUID never equals a note's GUID, so such a memo can match only by title.
            if (note.getGuid().equals(memoNoteGuid)) {
                Log.i("CUTE_MEMO", "note exist!! guid = " + memoNoteGuid);
                isExist = true;
            } else if (note.getTitle().equals(CUTE_MEMO_DEFAULT_TITLE)) {
                // タイトルが"Cute Memo"なら無視
                isExist = false;
            } else if (note.getTitle().equals(title)) {
                Log.i("CUTE_MEMO", "note exist!! guid = " + note.getGuid());
                isExist = true;
            }
            if (isExist == true) {
                return note.getGuid();
            }
        }
        return null;
    }

    /**
     * The tasks of the list, every page of them: the service returns them a page at a time.
     */
    private com.google.api.services.tasks.model.Tasks listAllTasks(Tasks service) throws java.io.IOException {
        // One list call per page; a page token means more pages follow.
        com.google.api.services.tasks.model.Tasks tasks = service.tasks().list(googleTaskListId).execute();
        String pageToken = tasks.getNextPageToken();
        while (pageToken != null) {
            com.google.api.services.tasks.model.Tasks page = service.tasks().list(googleTaskListId).setPageToken(pageToken).execute();
            if (page.getItems() != null) {
                // Later pages are appended to the first page's items, so the returned object holds
                // the tasks of every page.
                tasks.getItems().addAll(page.getItems());
            }
            pageToken = page.getNextPageToken();
        }
        return tasks;
    }

    /**
     * Google Task上のタスク一覧にメモのタスクが存在していればそのタスクのIDを返す
     *
     * @param taskList
     * @param memoModel
     */
    private String checkIfExistTask(List<Task> taskList, MemoModel memoModel) {
        // Same rules as checkIfExistNote, with the title built from the memo's content; a memo
        // whose content has no non-blank line uses "Cute Memo" and so matches only by stored task
        // ID.
        String memoTaskId = memoModel.getGoogleTaskId();

        String title = getTitle(memoModel.getContent());
        if (title == null) {
            title = CUTE_MEMO_DEFAULT_TITLE;
        }
        for (Task task : taskList) {
            boolean isExist = false;

            if (task.getId().equals(memoTaskId)) {
                Log.i("CUTE_MEMO", "note exist!! guid = " + memoTaskId);
                isExist = true;
            } else if (task.getTitle().equals(CUTE_MEMO_DEFAULT_TITLE)) {
                // タイトルが"Cute Memo"なら無視
                isExist = false;
            } else if (task.getTitle().equals(title)) {
                Log.i("CUTE_MEMO", "note exist!! taskTitle = " + title);
                isExist = true;
            }

            if (isExist == true) {
                return task.getId();
            }
        }
        return null;
    }

    public String getTitle(String note) {
        // The content must not be null. Example: a blank line, then "  Buy milk ", then "Eggs"
        // gives "Buy milk".
        String[] noteContentArray = note.split("\n");
        return getTitle(noteContentArray);
    }

    /**
     * 最初の空でない行をタイトルとして取得する
     *
     * @param notes
     */
    public String getTitle(String[] notes) {
        // Null entries are skipped; null comes back when no entry has any non-whitespace text.
        for (String content : notes) {
            if (content != null) {
                content = content.trim();
                if (!content.isEmpty()) {
                    return content;
                }
            }
        }
        return null;
    }

    /**
     * GoogleTaskへアップロードする
     */
    private boolean syncNoteToGoogleTask() {
        // Each memo waiting for Google gets its own CreateTaskTask, and the last one to finish
        // starts the download. The return value is always false.
        Log.i("CUTE_MEMO", "syncNoteToGoogleTask");
        final MemoContract memoContract = MemoContract.getInstance(getActivity());
        ArrayList<MemoModel> googleTaskMemoList = memoContract.getMemosForSyncGoogle();
        if (googleTaskMemoList.size() == 0) {
            // アップロードするノートがなければノートを取得する
            startSyncFromGoogleTask();
            refreshManageNotesFragmentIfAvailable();
        } else {
            // Each execute runs onPreExecute before returning, so googleTaskSyncCount counts every
            // memo in this loop (e.g. 3) before it counts down; onPostExecute is delivered on the
            // main thread, so when this loop runs there no task can finish in between.
            for (final MemoModel memoModel : googleTaskMemoList) {
                checkTaskExistAndUpload(memoModel);
            }
        }

        return false;
    }

    /**
     * GoogleTaskから取得する
     */
    private boolean syncNoteFromGoogleTask() {
        // GetTasksTask merges the downloaded list into the local store.
        GetTasksTask getTasksTask = new GetTasksTask(getActivity().getGoogleAccountCredential());
        getTasksTask.execute();

        return false;
    }

    /**
     * ローカルのノートをGoogle Taskへアップロードする
     *
     * @param model
     */
    private void checkTaskExistAndUpload(MemoModel model) {
        // Runs CreateTaskTask directly, which updates the task with the stored ID or inserts one
        // when there is none.
        CreateTaskTask createTaskTask = new CreateTaskTask(getActivity().getGoogleAccountCredential());
        createTaskTask.execute(model);
    }

    /**
     * ユーザーの設定から、Evernoteを自動同期するかを判定する
     *
     * @param activity
     */
    public static boolean checkEvernoteIsAutoSync(Context activity) {
        // False when Evernote is not signed in; otherwise the stored "evernote_sync_mode" int
        // indexes SettingFragment.SYNC_MODE_RES_ARRAY and only the auto entry counts. The stored
        // value must be a valid index into that array.
        boolean isLoginEvernote = CuteMemoActivity.evernoteSession.isLoggedIn();
        boolean isAutoSync = false;
        if (isLoginEvernote) {
            LocalReadWriteHelper localReadWriteHelper = LocalReadWriteHelper.sharedInstance(activity);
            int evernoteSyncMode = localReadWriteHelper.getIntPreference("setting", "evernote_sync_mode");
            if (SettingFragment.SYNC_MODE_RES_ARRAY[evernoteSyncMode] == R.string.setting_sync_mode_auto) {
                isAutoSync = true;
            }
        }

        return isAutoSync;
    }

    /**
     * ユーザーの設定から、GoogleTaskを自動同期するかを判定する
     *
     * @param activity
     */
    public static boolean checkGoogleTaskIsAutoSync(Context activity) {
        boolean isLoginGoogle;
        // A non-null Google account name counts as signed in; the stored "google_sync_mode" is
        // then checked the same way as the Evernote mode.
        if (CuteMemoActivity.getGoogleAccountName() == null) {
            isLoginGoogle = false;
        } else {
            isLoginGoogle = true;
        }

        boolean isAutoSync = false;
        if (isLoginGoogle) {
            LocalReadWriteHelper localReadWriteHelper = LocalReadWriteHelper.sharedInstance(activity);
            int googleSyncMode = localReadWriteHelper.getIntPreference("setting", "google_sync_mode");
            if (SettingFragment.SYNC_MODE_RES_ARRAY[googleSyncMode] == R.string.setting_sync_mode_auto) {
                isAutoSync = true;
            }
        }

        return isAutoSync;
    }

    /**
     * 同期アニメーションをスタートする
     */
    private void startAnimationIfAvailable() {
        // Created here on first use; stopAnimationIfAvailable expects a start to have run first.
        if (syncCount == null) {
            syncCount = new AtomicInteger(0);
        }
        // Only the step from 0 to 1 starts the animation, and only on a MainActivity; nested
        // starts just count.
        if (syncCount.incrementAndGet() == 1 && getActivity() != null) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).onStartSync();
            }
            // Each new round starts as successful, so a failure from an earlier round doesn't hide
            // this round's toast.
            syncSuccess = true;
        }
        Log.i("CUTE_MEMO", "start syncCount = " + syncCount.get());
    }

    /**
     * 同期アニメーションを止める
     */
    private void stopAnimationIfAvailable() {
        // Only the step down to zero ends the round; other stops just count.
        if (syncCount.decrementAndGet() == 0) {
            if (getActivity() != null) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).onStopSync();
                    // The previous toast is cancelled first, so rapid rounds show one toast rather
                    // than a queue.
                    if (syncSuccess == true) {
                        if (mToast != null) {
                            mToast.cancel();
                        }
                        mToast = Toast.makeText(getActivity(), R.string.sync_success, Toast.LENGTH_SHORT);
                        mToast.show();
                    }
                    refreshManageNotesFragmentIfAvailable();
                }
            }
        }
        Log.i("CUTE_MEMO", "stop syncCount = " + syncCount.get());
    }

    /**
     * 同期のアニメーションを表示しているかを判定する
     */
    public boolean isSyncing() {
        // True while some start has no matching stop yet.
        if (syncCount == null || syncCount.get() == 0) {
            return false;
        }
        return true;
    }

    /**
     * ManageNotesFragmentをリフレッシュする
     */
    private void refreshManageNotesFragmentIfAvailable() {
        // Only a MainActivity has the notes list; other activities are left alone.
        if (getActivity() != null) {
            if (getActivity() instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.tryUpdateManageNotesFragment();
            }
        }
    }

    public CuteMemoActivity getActivity() {
        return mActivity;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered.
        return null;
    }

    /**
     * Evernoteのノートブック取得に関するコールバック
     */
    private EvernoteCallback<List<Notebook>> _evernoteGetNotebookListCallback = new EvernoteCallback<List<Notebook>>() {
        @Override
        public void onSuccess(List<Notebook> result) {
            // The first notebook named "Cute Memo" wins; its GUID is stored and the upload stages
            // follow.
            for (Notebook notebook : result) {
                if (notebook.getName().equals(CUTE_MEMO_NOTEBOOK_NAME)) {
                    LocalReadWriteHelper localReadWriteHelper = LocalReadWriteHelper.sharedInstance(getActivity());
                    localReadWriteHelper.savePreference("setting", SyncHelper.CUTE_MEMO_NOTEBOOK_GUID, notebook.getGuid());

                    // Goes on to the upload stages; on this path the tag download does not run
                    // first.
                    startSyncToEvernote();
                    stopAnimationIfAvailable();
                    return;
                }
            }

            // Cute Memoノートブックが見つからなければ作成する
            EvernoteNoteStoreClient noteStoreClient = EvernoteSession.getInstance().getEvernoteClientFactory().getNoteStoreClient();
            Notebook notebook = new Notebook();
            notebook.setName(CUTE_MEMO_NOTEBOOK_NAME);
            // The start and stop around the create call cancel out, leaving getCuteMemoNotebook's
            // start for the create callback to close.
            startAnimationIfAvailable();
            noteStoreClient.createNotebookAsync(notebook, _evernoteCreateNotebookCallback);
            stopAnimationIfAvailable();
        }

        @Override
        public void onException(Exception exception) {
            // Closes getCuteMemoNotebook's start; the chain stops here.
            stopAnimationIfAvailable();
            Log.e("CUTE_MEMO", "error = " + exception.toString());
            // For an EDAMSystemException a toast shows the rate-limit duration carried by the
            // exception. It cancels any toast showing, including a success toast from the stop
            // just above, and syncSuccess is cleared for steps still running in this round.
            if (exception instanceof EDAMSystemException) {
                EDAMSystemException systemException = (EDAMSystemException) exception;
                String errorString = getActivity().getString(R.string.error_evernote_rate_limit_exceeds_prefix) + systemException.getRateLimitDuration() + getActivity().getString(R.string.error_evernote_rate_limit_exceeds_suffix);
                if (mToast != null) {
                    mToast.cancel();
                }
                mToast = Toast.makeText(getActivity(), errorString, Toast.LENGTH_SHORT);
                mToast.show();
                syncSuccess = false;
            }
        }
    };

    private EvernoteCallback<Notebook> _evernoteCreateNotebookCallback = new EvernoteCallback<Notebook>() {
        @Override
        public void onSuccess(Notebook result) {
            // Stores the new notebook's GUID, moves on to the upload stages, and closes
            // getCuteMemoNotebook's start.
            LocalReadWriteHelper localReadWriteHelper = LocalReadWriteHelper.sharedInstance(getActivity());
            localReadWriteHelper.savePreference("setting", SyncHelper.CUTE_MEMO_NOTEBOOK_GUID, result.getGuid());

            startSyncToEvernote();
            stopAnimationIfAvailable();
        }

        @Override
        public void onException(Exception exception) {
            stopAnimationIfAvailable();
            exception.printStackTrace();
        }
    };

    /**
     * ノート一覧を取得した後に、ローカルとの差分を見てローカルを更新する
     */
    private EvernoteCallback<NoteList> _evernoteGetNoteListCallback = new EvernoteCallback<NoteList>() {
        @Override
        public void onSuccess(NoteList result) {
            // Each remote note is compared with the local memo of the same GUID.
            for (Note note : result.getNotes()) {
                String noteGuid = note.getGuid();
                MemoContract memoContract = MemoContract.getInstance(getActivity());
                MemoModel model = memoContract.get(noteGuid);
                // A note with no local memo gets a new model marked synced, so it passes the test
                // below when the note's sequence number is higher than the new model's.
                if (model == null) {
                    model = new MemoModel();
                    model.setIsSync(true);
                }

                // Fetched only when the remote copy is newer and the local memo has no unsent
                // change; a memo with isSync false keeps its local edits for the next upload.
                if (model.getUpdateSequenceNum() < note.getUpdateSequenceNum() && model.isSync()) {
                    startAnimationIfAvailable();
                    EvernoteNoteStoreClient noteStoreClient = EvernoteSession.getInstance().getEvernoteClientFactory().getNoteStoreClient();
                    // Content only, without resource data; each fetch adds a start closed by
                    // _evernoteGetNoteCallback.
                    noteStoreClient.getNoteAsync(note.getGuid(), true, false, false, false, _evernoteGetNoteCallback);
                }
            }
            // Closes syncNoteFromEvernote's start.
            stopAnimationIfAvailable();
        }

        @Override
        public void onException(Exception exception) {
            stopAnimationIfAvailable();
            Log.e("CUTE_MEMO", "error = " + exception.toString());
        }
    };

    /**
     * ローカルに個別のノートを保存する
     */
    private EvernoteCallback<Note> _evernoteGetNoteCallback = new EvernoteCallback<Note>() {
        @Override
        public void onSuccess(Note result) {
            MemoContract memoContract = MemoContract.getInstance(getActivity());
            // Looked up again by GUID because the memo may have changed since the list was
            // compared.
            MemoModel model = memoContract.get(result.getGuid());
            if (model == null) {
                model = new MemoModel();
                model.setIsSync(true);
            }
            // && binds tighter than ||: a note deleted remotely is always applied, even over
            // unsent local changes; otherwise the same newer-and-synced test as in the list
            // callback applies.
            if (model.isSync() && result.getUpdateSequenceNum() > model.getUpdateSequenceNum() || result.getDeleted() != 0) {
                EvernoteContentParseHelper evernoteContentParseHelper = new EvernoteContentParseHelper();
                model = evernoteContentParseHelper.parseContent(result, model);

                // タグを追加
                EvernoteTagContract evernoteTagContract = EvernoteTagContract.getInstance(getActivity());
                ArrayList<EvernoteTagModel> evernoteTagModelArrayList = new ArrayList<>();
                List<String> tagGuidList = result.getTagGuids();
                if (tagGuidList != null) {
                    for (String guid : tagGuidList) {
                        // Tags are mapped through the local tag store by GUID, which is why tags
                        // are downloaded before notes; a GUID with no local tag is left off the
                        // memo.
                        EvernoteTagModel evernoteTagModel = evernoteTagContract.get(guid);
                        if (evernoteTagModel != null) {
                            evernoteTagModelArrayList.add(evernoteTagModel);
                        }
                    }
                }
                model.setTagModelArrayList(evernoteTagModelArrayList);
                // The model returned by save is the one used below for the memo ID of the cached
                // image.
                model = memoContract.save(model);
                ImageHelper imageHelper = ImageHelper.getInstance();
                // The cached image is removed so the widget picture is rebuilt from the new
                // content.
                imageHelper.removeFileAndCache(model.getMemoId());

                regeneratingImageIfNecessary(model);
            }

            stopAnimationIfAvailable();
        }

        @Override
        public void onException(Exception exception) {
            Log.e("CUTE_MEMO", "error = " + exception.toString());
            stopAnimationIfAvailable();
        }
    };

    private EvernoteCallback<List<Tag>> _evernoteGetTagListCallback = new EvernoteCallback<List<Tag>>() {
        @Override
        public void onSuccess(List<Tag> result) {
            // Remote tags are matched to local ones by name, not GUID; a local tag is overwritten
            // only when the remote update sequence number is higher, and an unmatched remote tag
            // gets a new model that goes through the same check.
            for (Tag tag : result) {
                EvernoteTagContract evernoteTagContract = EvernoteTagContract.getInstance(getActivity());

                EvernoteTagModel evernoteTagModel = evernoteTagContract.getWithName(tag.getName());
                if (evernoteTagModel == null) {
                    evernoteTagModel = new EvernoteTagModel();
                }
                if (evernoteTagModel.getUpdateSequenceNum() < tag.getUpdateSequenceNum()) {
                    evernoteTagModel.setGuid(tag.getGuid());
                    evernoteTagModel.setName(tag.getName());
                    evernoteTagModel.setParentGuid(tag.getParentGuid());
                    evernoteTagModel.setUpdateSequenceNum(tag.getUpdateSequenceNum());
                    evernoteTagContract.save(evernoteTagModel);
                }
            }

            // Closes syncTagFromEvernote's start, then goes on to upload tags and notes.
            stopAnimationIfAvailable();
            startSyncToEvernote();
        }

        @Override
        public void onException(Exception exception) {
            stopAnimationIfAvailable();
            exception.printStackTrace();
        }
    };


    /**
     * The Tasks service's root URL: the "setting" preference KEY_GOOGLE_TASKS_ROOT_URL, by default
     * the library's own.
     */
    private String getTasksRootUrl() {
        // Read each time a Tasks client is built, so a changed preference applies to the next
        // AsyncTask.
        return LocalReadWriteHelper.sharedInstance(getActivity()).getStringPreference("setting",
                KEY_GOOGLE_TASKS_ROOT_URL, Tasks.DEFAULT_ROOT_URL);
    }

    /**
     * GoogleTaskに関するクラス
     */
    private class GetTaskListIdTask extends AsyncTask<Void, Void, List<TaskList>> {
        private Tasks mService = null;
        private Exception mLastError = null;

        /**
         * Finds the task list titled "Cute Memo", stores its ID and reenters the upload; when no
         * list has that title one is created. Each task builds its own Tasks client from the given
         * credential.
         */
        public GetTaskListIdTask(GoogleAccountCredential credential) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            mService = new Tasks.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName("Cute Memo")
                    .setRootUrl(getTasksRootUrl())
                    .build();
        }

        protected List<TaskList> doInBackground(Void... params) {
            try {
                // One page of task lists is read, without following a next-page token.
                TaskLists taskLists = mService.tasklists().list().execute();
                return taskLists.getItems();
            } catch (GoogleJsonResponseException e) {
                // A JSON error response asks the activity for a new Google token and returns null
                // without cancelling, so onPostExecute runs with null and only stops the
                // animation.
                e.printStackTrace();
                getActivity().getGoogleAuthToken();
            } catch (Exception ex) {
                Log.e("CUTE_MEMO", "Error ", ex.fillInStackTrace());
                mLastError = ex;
                // Cancelling sends the end to onCancelled, which reports mLastError to the
                // activity, instead of onPostExecute.
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Closed once on each way out: found, created, null or cancelled.
            startAnimationIfAvailable();
        }

        @Override
        protected void onPostExecute(List<TaskList> taskLists) {
            super.onPostExecute(taskLists);
            if (taskLists != null) {
                for (TaskList list : taskLists) {
                    if (list.getTitle().equals(CUTE_MEMO_TASK_LIST_NAME)) {
                        // Storing the ID first lets startSyncToGoogleTask go straight to the
                        // upload rather than looking the list up again.
                        googleTaskListId = list.getId();
                        startSyncToGoogleTask();
                        stopAnimationIfAvailable();
                        return;
                    }
                }
                // No list has that title: it is created, and that task reenters the upload once it
                // has the ID.
                createGoogleTaskList();
                stopAnimationIfAvailable();
            } else {
                stopAnimationIfAvailable();
            }
        }

        @Override
        protected void onCancelled() {
            stopAnimationIfAvailable();
            getActivity().onGoogleTaskError(mLastError);
        }
    }

    private class GetTasksTask extends AsyncTask<Void, Void, com.google.api.services.tasks.model.Tasks> {
        private Tasks mService = null;
        private Exception mLastError = null;

        /**
         * Downloads every task of the list, deletes local memos whose task is gone, and merges
         * newer tasks into local memos.
         */
        public GetTasksTask(GoogleAccountCredential credential) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            mService = new Tasks.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName("Cute Memo")
                    .setRootUrl(getTasksRootUrl())
                    .build();
        }

        protected com.google.api.services.tasks.model.Tasks doInBackground(Void... params) {
            try {
                com.google.api.services.tasks.model.Tasks tasks = listAllTasks(mService);
                return tasks;
            } catch (GoogleJsonResponseException e) {
                // A JSON error response asks the activity for a new Google token; the null result
                // then skips the merge.
                getActivity().getGoogleAuthToken();
            } catch (Exception ex) {
                Log.e("CUTE_MEMO", "Error ", ex.fillInStackTrace());
                mLastError = ex;
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startAnimationIfAvailable();
        }

        @Override
        protected void onPostExecute(com.google.api.services.tasks.model.Tasks taskList) {
            super.onPostExecute(taskList);
            // Nothing is merged or deleted when the call failed or the list has no tasks.
            if (taskList != null && taskList.getItems() != null) {
                List<Task> taskAllList = taskList.getItems();
                final MemoContract memoContract = MemoContract.getInstance(getActivity());
                ArrayList<MemoModel> modelArrayList = memoContract.all();
                // Every local memo that had a task (a stored task ID) and has no task matching it
                // by ID or by title is deleted locally. A memo that never had a task is left for
                // the upload. A memo whose title falls back to "Cute Memo" can match only by its
                // stored task ID.
                for (MemoModel model : modelArrayList) {
                    // Google Task上にあるかを確認する
                    String taskId = checkIfExistTask(taskAllList, model);
                    String memoTaskId = model.getGoogleTaskId();
                    if (taskId == null && memoTaskId != null && !memoTaskId.isEmpty()) {
                        // 見つからなければ削除する
                        memoContract.delete(model);
                    }
                }
                refreshManageNotesFragmentIfAvailable();
                // Second pass: each remote task updates an existing local memo or creates one.
                for (Task task : taskAllList) {
                    try {
                        Log.i("CUTE_MEMO", "tasks task =  " + task.toPrettyString());
                    } catch (Exception exception) {
                        Log.e("CUTE_MEMO", "Error ", exception.fillInStackTrace());
                    }
                    if (task == null) {
                        continue;
                    }
                    if (task.getTitle().isEmpty()) {
                        continue;
                    }

                    MemoContract contract = MemoContract.getInstance(getActivity());

                    // A memo is found by stored task ID, then by content equal to the task's notes
                    // (or its title when it has no notes); a task with no match becomes a new
                    // memo.
                    MemoModel memoModel = contract.getFromGoogleTask(task.getId());
                    if (memoModel == null) {
                        if (task.getNotes() != null) {
                            memoModel = contract.getWithContent(task.getNotes());
                        } else if (task.getTitle() != null) {
                            memoModel = contract.getWithContent(task.getTitle());
                        }
                        if (memoModel == null) {
                            memoModel = new MemoModel();
                            // A new memo is marked as sent to Google, so the merge below fills it
                            // from the task.
                            memoModel.setIsSyncGoogle(true);
                        }
                    }
                    // Both in milliseconds since the epoch: the task's server update time against
                    // the memo's local update time.
                    long taskUpdatedTime = task.getUpdated().getValue();
                    long memoModelUpdatedTime = memoModel.getUpdatedAtMs();

                    Log.i("CUTE_MEMO", task.getTitle() + " taskUpdateTime = " + taskUpdatedTime);
                    Log.i("CUTE_MEMO", task.getTitle() + " modelUpdateTime = " + memoModelUpdatedTime);
                    // The task wins only when it is newer and the memo's isSyncGoogle is set; a
                    // memo with it cleared, such as one just written by an Evernote upload, keeps
                    // its content.
                    if (taskUpdatedTime > memoModelUpdatedTime && memoModel.isSyncGoogle()) {
                        memoModel.setTitle(task.getTitle());
                        memoModel.setContent(task.getNotes() == null ? task.getTitle() : task.getNotes());
                        // A task's deleted flag (null counts as not deleted) hides the memo rather
                        // than removing it.
                        memoModel.setIsVisible(task.getDeleted() == null || task.getDeleted() == false);
                        // updatedAt becomes now, not the task's time, so the next round compares
                        // the task against this merge time.
                        memoModel.setUpdatedAt(Utilities.getNow());
                        memoModel.setGoogleTaskId(task.getId());
                        // Clearing isSync marks the merged change as not yet in Evernote; the
                        // Evernote download skips memos in that state unless the note was deleted
                        // remotely.
                        memoModel.setIsSync(false);
                        // With no local due date the task's is taken as is. Otherwise only the
                        // task's year, month and day are copied onto the local due date, keeping
                        // its time of day: a local due of 18:30 on one day and a task due on a
                        // later day give 18:30 on that later day.
                        if (task.getDue() != null) {
                            Date modelDueDate = memoModel.getDueDateDate();
                            if (modelDueDate == null) {
                                memoModel.setDueDate(task.getDue().getValue());
                            } else {
                                Date taskDueDate = new Date(task.getDue().getValue());
                                Calendar taskCalendar = Calendar.getInstance();
                                taskCalendar.setTime(taskDueDate);
                                Calendar modelCalendar = Calendar.getInstance();
                                modelCalendar.setTime(modelDueDate);
                                modelCalendar.set(taskCalendar.get(Calendar.YEAR), taskCalendar.get(Calendar.MONTH), taskCalendar.get(Calendar.DAY_OF_MONTH));
                                memoModel.setDueDate(modelCalendar.getTimeInMillis());
                            }
                        }
                        // Saved, then the cached image is dropped and rebuilt if a widget shows
                        // this memo.
                        contract.save(memoModel);
                        ImageHelper imageHelper = ImageHelper.getInstance();
                        imageHelper.removeFileAndCache(memoModel.getMemoId());
                        regeneratingImageIfNecessary(memoModel);
                    }
                }
            }

            // Closes onPreExecute's start on every end that isn't a cancel.
            stopAnimationIfAvailable();
        }

        @Override
        protected void onCancelled() {
            stopAnimationIfAvailable();
            getActivity().onGoogleTaskError(mLastError);
        }
    }

    private class CreateTaskListTask extends AsyncTask<Void, Void, TaskList> {
        private Tasks mService = null;
        private Exception mLastError = null;

        /**
         * Creates the "Cute Memo" task list, stores its ID and reenters the upload.
         */
        public CreateTaskListTask(GoogleAccountCredential credential) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            mService = new Tasks.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName("Cute Memo")
                    .setRootUrl(getTasksRootUrl())
                    .build();
        }

        protected TaskList doInBackground(Void... params) {
            try {
                TaskList taskList = new TaskList();
                taskList.setTitle("Cute Memo");
                TaskList resultTaskList = mService.tasklists().insert(taskList).execute();
                return resultTaskList;
            } catch (Exception ex) {
                Log.e("CUTE_MEMO", "Error ", ex.fillInStackTrace());
                mLastError = ex;
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startAnimationIfAvailable();
            // Cleared in both onPostExecute and onCancelled, so a failed create lets a later
            // lookup try again.
            isCreatingGoogleTaskList = true;
        }

        @Override
        protected void onPostExecute(TaskList taskList) {
            super.onPostExecute(taskList);
            isCreatingGoogleTaskList = false;
            // The stored ID lets startSyncToGoogleTask skip the list lookup and go straight to the
            // upload.
            googleTaskListId = taskList.getId();
            startSyncToGoogleTask();
            stopAnimationIfAvailable();
        }

        @Override
        protected void onCancelled() {
            isCreatingGoogleTaskList = false;
            stopAnimationIfAvailable();
            getActivity().onGoogleTaskError(mLastError);
        }
    }

    private class CheckTaskExistTask extends AsyncTask<MemoModel, Void, com.google.api.services.tasks.model.Tasks> {
        private Tasks mService = null;
        private Exception mLastError = null;
        private MemoModel memoToBeCreated;

        /**
         * Lists every task, then runs CreateTaskTask for the memo: with its stored task ID kept
         * when the memo's task is found, or with the ID cleared, so an insert follows, when it is
         * not found or the list can't be read.
         */
        public CheckTaskExistTask(GoogleAccountCredential credential) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            mService = new Tasks.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName("Cute Memo")
                    .setRootUrl(getTasksRootUrl())
                    .build();
        }

        protected com.google.api.services.tasks.model.Tasks doInBackground(MemoModel... params) {
            if (params.length == 0) {
                return null;
            }
            // Kept for onPostExecute, which decides how the memo is sent.
            memoToBeCreated = params[0];
            try {
                com.google.api.services.tasks.model.Tasks tasks = listAllTasks(mService);
                return tasks;
            } catch (GoogleJsonResponseException e) {
                getActivity().getGoogleAuthToken();
            } catch (Exception ex) {
                Log.e("CUTE_MEMO", "Error ", ex.fillInStackTrace());
                mLastError = ex;
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startAnimationIfAvailable();
        }

        @Override
        protected void onPostExecute(com.google.api.services.tasks.model.Tasks tasks) {
            super.onPostExecute(tasks);
            if (tasks == null || tasks.getItems() == null) {
                memoToBeCreated.setGoogleTaskId("");
                CreateTaskTask createTaskTask = new CreateTaskTask(getActivity().getGoogleAccountCredential());
                createTaskTask.execute(memoToBeCreated);
                stopAnimationIfAvailable();
                return;
            }

            List<Task> taskList = tasks.getItems();
            for (Task task : taskList) {
                boolean isExist = false;
                String memoTaskId = memoToBeCreated.getGoogleTaskId();

                String memoTaskTitle = getTitle(memoToBeCreated.getContent());
                if (memoTaskTitle == null) {
                    memoTaskTitle = CUTE_MEMO_DEFAULT_TITLE;
                }

                // Same rules as checkIfExistTask, checked task by task: stored ID first, then
                // title unless the memo's title falls back to "Cute Memo".
                if (memoTaskId != null && memoTaskId.equals(task.getId())) {
                    isExist = true;
                } else if (memoTaskTitle.equals(CUTE_MEMO_DEFAULT_TITLE)) {
                    // タイトルが"Cute Memo"なら無視
                    isExist = false;
                } else if (memoTaskTitle.equals(task.getTitle())) {
                    isExist = true;
                }

                // On a match the memo goes to CreateTaskTask unchanged; on a title-only match its
                // stored ID is left as it was.
                if (isExist == true) {
                    CreateTaskTask createTaskTask = new CreateTaskTask(getActivity().getGoogleAccountCredential());
                    createTaskTask.execute(memoToBeCreated);
                    stopAnimationIfAvailable();
                    return;
                }
            }
            // No task matched: the cleared ID makes CreateTaskTask insert a new task.
            memoToBeCreated.setGoogleTaskId("");
            CreateTaskTask createTaskTask = new CreateTaskTask(getActivity().getGoogleAccountCredential());
            createTaskTask.execute(memoToBeCreated);
            stopAnimationIfAvailable();
        }

        @Override
        protected void onCancelled() {
            stopAnimationIfAvailable();
            getActivity().onGoogleTaskError(mLastError);
        }
    }

    private class CreateTaskTask extends AsyncTask<MemoModel, Void, Task> {
        private Tasks mService = null;
        private Exception mLastError = null;
        private MemoModel memoModel;

        /**
         * Sends one memo to Google: a hidden memo's task is deleted, a visible one updates the
         * task with its stored ID or inserts a new one, and onPostExecute records the ID and the
         * sync flag.
         */
        public CreateTaskTask(GoogleAccountCredential credential) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            mService = new Tasks.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName("Cute Memo")
                    .setRootUrl(getTasksRootUrl())
                    .build();
        }

        @Override
        protected Task doInBackground(MemoModel... params) {
            try {
                Task task = new Task();
                // Only the first parameter is used.
                MemoModel model = params[0];
                Log.i("CUTE_MEMO", "doInBackground model = " + model.toString());

                memoModel = model;

                // A due date, when present, is sent as a DateTime built from the Date.
                Date dueDate = model.getDueDateDate();
                if (dueDate != null) {
                    DateTime dateTime = new DateTime(dueDate);
                    task.setDue(dateTime);
                }

                // The deleted flag mirrors visibility; the title follows the same first-line rule
                // as the Evernote note title, and the notes carry the full content.
                task.setDeleted(!model.isVisible());
                String memoTaskTitle = getTitle(memoModel.getContent());
                if (memoTaskTitle == null) {
                    task.setTitle(CUTE_MEMO_DEFAULT_TITLE);
                } else {
                    task.setTitle(memoTaskTitle);
                }
                task.setNotes(model.getContent());

                String memoTaskId = memoModel.getGoogleTaskId();
                // A hidden memo's task is deleted by its stored ID; a memo that never had a task
                // (no stored ID) has nothing to delete. The unsent local Task is then returned, so
                // onPostExecute still marks the memo synced.
                if (!memoModel.isVisible()) {
                    // 見えないものは削除
                    if (memoTaskId != null && !memoTaskId.isEmpty()) {
                        mService.tasks().delete(googleTaskListId, memoTaskId).execute();
                    }
                } else {
                    // With a stored ID the existing task is replaced by this one; without one a
                    // new task is inserted and the server's copy, with its new ID, is returned.
                    if ((memoTaskId != null && !memoTaskId.isEmpty())) {
                        task.setId(memoTaskId);
                        task = mService.tasks().update(googleTaskListId, memoTaskId, task).execute();
                        return task;
                    } else {
                        task = mService.tasks().insert(googleTaskListId, task).execute();
                        return task;
                    }
                }
                return task;
            } catch (Exception ex) {
                Log.e("CUTE_MEMO", "Error ", ex.fillInStackTrace());
                mLastError = ex;
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startAnimationIfAvailable();
            // Raised by execute on the calling thread before the background work begins, which is
            // what lets syncNoteToGoogleTask count every memo up front.
            googleTaskSyncCount++;
        }

        @Override
        protected void onPostExecute(Task task) {
            super.onPostExecute(task);
            // Lowered whether or not the upload returned a task.
            googleTaskSyncCount--;
            if (task != null) {
                refreshManageNotesFragmentIfAvailable();
                try {
                    MemoContract memoContract = MemoContract.getInstance(getActivity());
                    // The memo is reloaded from the store so fields changed locally while the
                    // request ran are kept and only the two sync fields are set. For a hidden memo
                    // the task here is the unsent one, whose ID was never set.
                    memoModel = memoContract.get(memoModel.getMemoId());
                    memoModel.setIsSyncGoogle(true);
                    memoModel.setGoogleTaskId(task.getId());
                    memoContract.save(memoModel);
                } catch (Exception e) {
                    Log.e("CUTE_MEMO", "Error ", e.fillInStackTrace());
                }
            }
            Log.i("CUTE_MEMO", "googleTaskSyncCount = " + googleTaskSyncCount);
            // The last running upload starts the download; a 404 retry started in onCancelled
            // counts as running, so the download waits for it.
            if (googleTaskSyncCount == 0) {
                startSyncFromGoogleTask();
                refreshManageNotesFragmentIfAvailable();
            }
            stopAnimationIfAvailable();
        }

        @Override
        protected void onCancelled() {
            googleTaskSyncCount--;
            Log.e("CUTE_MEMO", "Error ", mLastError.fillInStackTrace());
            if (mLastError instanceof GoogleJsonResponseException) {
                GoogleJsonError googleJsonError = ((GoogleJsonResponseException) mLastError).getDetails();
                // A 404 means the stored task ID no longer exists on the server: the ID is cleared
                // and a new CreateTaskTask inserts the memo as a new task. Its onPreExecute runs
                // before this task's stop, so both the count and the animation stay up.
                if (googleJsonError != null && googleJsonError.getCode() == 404) {
                    memoModel.setGoogleTaskId("");
                    CreateTaskTask createTaskTask = new CreateTaskTask(getActivity().getGoogleAccountCredential());
                    createTaskTask.execute(memoModel);
                } else {
                    // Any other failure is reported to the activity, and the memo's isSyncGoogle
                    // is left as it was.
                    getActivity().onGoogleTaskError(mLastError);
                }
            } else {
                getActivity().onGoogleTaskError(mLastError);
            }
            // Closes onPreExecute's start.
            stopAnimationIfAvailable();
        }
    }
}
