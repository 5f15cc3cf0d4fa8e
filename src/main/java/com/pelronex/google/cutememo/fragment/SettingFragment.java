/*
 * Drives the memo app's settings screen: it shows the stored choices, saves new ones to the
 * "setting" preference file, signs in and out of the sync services, and backs memos up to or
 * restores them from local storage or Dropbox. Clicks on the cells go through one listener.
 * Dropbox work runs as chains of AsyncTasks that share one DropboxAPI session. A backup uploads
 * the memo file and then the picture folders. A restore lists the backups, downloads the newest,
 * downloads every picture and then loads the file through the local restore path. When a Dropbox
 * action needs a sign-in first, the requestCode field remembers it, and onResume carries it out
 * once the sign-in returns.
 */
package com.pelronex.google.cutememo.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.AppKeyPair;
import com.pelronex.google.cutememo.CuteMemo;
import com.pelronex.google.cutememo.R;
import com.pelronex.google.cutememo.activity.CuteMemoActivity;
import com.pelronex.google.cutememo.activity.MainActivity;
import com.pelronex.google.cutememo.contract.MemoContract;
import com.pelronex.google.cutememo.dialog.CustomAlertDialog;
import com.pelronex.google.cutememo.dialog.SettingListDialog;
import com.pelronex.google.cutememo.helper.BackUpHelper;
import com.pelronex.google.cutememo.helper.FileHelper;
import com.pelronex.google.cutememo.helper.LocalReadWriteHelper;
import com.pelronex.google.cutememo.listener.OnAlertDialogDismissListener;
import com.pelronex.google.cutememo.model.MemoModel;
import com.pelronex.google.cutememo.other.Utilities;
import com.pelronex.google.cutememo.view.SettingCell;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Must be hosted by a MainActivity for the Google sign-in, Google sign-out and tutorial-reset
 * cells to work, because those use the cast host kept in _mainActivity.
 */
public class SettingFragment extends Fragment {

    /**
     * Name of the preference file that holds every KEY_* value below; other classes read these
     * constants too, so renaming a value orphans data already saved.
     */
    public static final String PREF_FILE_SETTING = "setting";
    public static final String KEY_LANGUAGE = "language";
    public static final String KEY_GOOGLE_ACCOUNT_NAME = "google_account_name";
    public static final String KEY_GOOGLE_SYNC_MODE = "google_sync_mode";
    public static final String KEY_EVERNOTE_ACCOUNT_NAME = "evernote_account_name";
    public static final String KEY_EVERNOTE_SYNC_MODE = "evernote_sync_mode";
    public static final String KEY_DROPBOX_ACCESS_TOKEN = "dropbox_token";
    public static final String KEY_DROPBOX_ACCOUNT_NAME = "dropbox_account";

    /**
     * Remote folder for backups, with leading and trailing slashes so a file name can be appended
     * directly; the picture paths below repeat the same folder as string literals, so both must
     * change together.
     */
    private static final String DROPBOX_BACK_UP_FOLDER_NAME = "/CuteMemo/";

    /**
     * Backup uploads get this prefix, and restore considers only folder entries whose names start
     * with it.
     */
    private static final String DROPBOX_BACK_UP_FILENAME_PREFIX = "CUTE_MEMO_";

    /**
     * Values for requestCode: 1 resumes a backup, 2 and 3 resume a restore in overwrite or append
     * mode, and 0 means nothing is pending.
     */
    private static final int REQUEST_CODE_BACKUP = 1;
    private static final int REQUEST_CODE_RESTORE_OVERWRITE = 2;
    private static final int REQUEST_CODE_RESTORE_APPEND = 3;

    private SettingCell _languageCell;
    private SettingCell _googleSignInCell;
    private SettingCell _googleSyncModeCell;
    private SettingCell _googleSignOutCell;
    private SettingCell _evernoteSignInCell;
    private SettingCell _evernoteSyncModeCell;
    private SettingCell _evernoteSignOutCell;
    private SettingCell _dropboxBackupCell;
    private SettingCell _dropboxRestoreCell;
    private SettingCell _localBackupCell;
    private SettingCell _localRestoreCell;
    private SettingCell _rateCell;
    private SettingCell _moreAppCell;
    private SettingCell _customerSupportCell;
    private SettingCell _privacyPolicyCell;
    private SettingCell _showTutorialAgainCell;
    private SettingCell _versionCell;

    /**
     * Stays null when the host is not a MainActivity, because onAttach swallows the failed cast.
     */
    private MainActivity _mainActivity;

    /**
     * The list popup currently open; each item listener dismisses it after saving the choice.
     */
    private DialogFragment mExistingDialog;

    /**
     * Labels for the sync-mode popup; a cell's stored sync mode is the clicked position, so it
     * indexes this array and its order must stay fixed.
     */
    public static final Integer[] SYNC_MODE_RES_ARRAY = {
        R.string.setting_sync_mode_auto,
        R.string.setting_sync_mode_manual
    };

    /**
     * Dropbox variables
     */
    private DropboxAPI<AndroidAuthSession> mDBApi;

    /**
     * Keeps the host for the calls that need MainActivity methods; a failed cast is printed and
     * ignored rather than stopping the attach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            _mainActivity = (MainActivity) activity;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One session and API object is built per fragment instance and used by every Dropbox task
        // below, so the access token set on it in signInDropboxIfNeeded applies to all of them.
        AppKeyPair appKeys = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
        AndroidAuthSession session = new AndroidAuthSession(appKeys);
        mDBApi = new DropboxAPI<AndroidAuthSession>(session);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.setting_fragment_layout, container, false);
        // Order matters: the cells must be looked up before listeners are attached or values are
        // filled in, or those calls would run on null fields.
        processAllAddress(view);
        addOnClickListener();
        processAllValues();

        return view;
    }

    /**
     * Binds each SettingCell field to its view in the inflated layout; the other methods assume
     * all of these were found.
     */
    public void processAllAddress(View view) {
        _languageCell = (SettingCell) view.findViewById(R.id.setting_language_cell);
        _googleSignInCell = (SettingCell) view.findViewById(R.id.setting_google_task_sign_in_cell);
        _googleSyncModeCell = (SettingCell) view.findViewById(R.id.setting_google_task_sync_cell);
        _googleSignOutCell = (SettingCell) view.findViewById(R.id.setting_google_task_sign_out_cell);
        _evernoteSignInCell = (SettingCell) view.findViewById(R.id.setting_evernote_sign_in_cell);
        _evernoteSyncModeCell = (SettingCell) view.findViewById(R.id.setting_evernote_sync_cell);
        _evernoteSignOutCell = (SettingCell) view.findViewById(R.id.setting_evernote_sign_out_cell);
        _rateCell = (SettingCell) view.findViewById(R.id.setting_rate_us_cell);
        _moreAppCell = (SettingCell) view.findViewById(R.id.setting_more_apps_cell);
        _customerSupportCell = (SettingCell) view.findViewById(R.id.setting_customer_support_cell);
        _privacyPolicyCell = (SettingCell) view.findViewById(R.id.setting_privacy_policy_cell);
        _showTutorialAgainCell = (SettingCell) view.findViewById(R.id.setting_reset_tutorial_cell);
        _dropboxBackupCell = (SettingCell) view.findViewById(R.id.setting_back_up_dropbox);
        _localBackupCell = (SettingCell) view.findViewById(R.id.setting_back_up_local_cell);
        _dropboxRestoreCell = (SettingCell) view.findViewById(R.id.setting_restore_dropbox);
        _localRestoreCell = (SettingCell) view.findViewById(R.id.setting_restore_local_cell);
        _versionCell = (SettingCell) view.findViewById(R.id.setting_version);
    }

    /**
     * Every clickable cell shares one listener that branches on the view id; the version cell gets
     * none and is display-only.
     */
    public void addOnClickListener() {
        /**
         * Add on click listener for all setting cells
         */
        _languageCell.setOnClickListener(onClickListener);
        _googleSignInCell.setOnClickListener(onClickListener);
        _googleSyncModeCell.setOnClickListener(onClickListener);
        _googleSignOutCell.setOnClickListener(onClickListener);
        _evernoteSignInCell.setOnClickListener(onClickListener);
        _evernoteSyncModeCell.setOnClickListener(onClickListener);
        _evernoteSignOutCell.setOnClickListener(onClickListener);
        _rateCell.setOnClickListener(onClickListener);
        _moreAppCell.setOnClickListener(onClickListener);
        _customerSupportCell.setOnClickListener(onClickListener);
        _privacyPolicyCell.setOnClickListener(onClickListener);
        _showTutorialAgainCell.setOnClickListener(onClickListener);
        _dropboxBackupCell.setOnClickListener(onClickListener);
        _localBackupCell.setOnClickListener(onClickListener);
        _dropboxRestoreCell.setOnClickListener(onClickListener);
        _localRestoreCell.setOnClickListener(onClickListener);
    }

    public void processAllValues() {

        // The stored int is the list position last clicked in the language popup and is used
        // directly as an array index, so it must stay within the bounds of the label array.
        _languageCell.setValueText(
                Utilities.LANGUAGE_SELECT_RES_ARRAY[getFromPreference(KEY_LANGUAGE)]);

        _googleSyncModeCell.setValueText(SYNC_MODE_RES_ARRAY[getFromPreference(KEY_GOOGLE_SYNC_MODE)]);
        _evernoteSyncModeCell.setValueText(SYNC_MODE_RES_ARRAY[getFromPreference(KEY_EVERNOTE_SYNC_MODE)]);
        LocalReadWriteHelper helper = LocalReadWriteHelper.sharedInstance(getActivity());
        setGoogleAccountValue(helper.getStringPreference(PREF_FILE_SETTING, KEY_GOOGLE_ACCOUNT_NAME));
        setEvernoteAccountValue(helper.getStringPreference(PREF_FILE_SETTING, KEY_EVERNOTE_ACCOUNT_NAME));
        setDropboxAccountValue(helper.getStringPreference(PREF_FILE_SETTING, KEY_DROPBOX_ACCOUNT_NAME));

        // The try covers both the backup path and the version lookup, so a failure finding the
        // backup directory also leaves the version cell empty.
        try {
            File file = FileHelper.getBackUpDir();
            String path = file.getAbsolutePath();

            if (path != null) {
                _localBackupCell.setValueText(path);
                _localRestoreCell.setValueText(path);
            }

            // Reads the installed package's versionName from the package manager for display.
            String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            _versionCell.setValueText(version);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void setGoogleAccountValue(String accountName) {
        _googleSignInCell.setValueText(accountName);
    }

    public void setEvernoteAccountValue(String accountName) {
        _evernoteSignInCell.setValueText(accountName);
    }

    /**
     * Backup and restore share one Dropbox account, so both cells show the same name.
     */
    public void setDropboxAccountValue(String accountName) {
        _dropboxBackupCell.setValueText(accountName);
        _dropboxRestoreCell.setValueText(accountName);
    }

    public DialogFragment showPopup(final Integer[] resourcesId, OnItemClickListener callback, int title) {
        // Bundle can only carry an ArrayList of Integer, so the array is copied into one before
        // being passed under the "resources" key along with the "title" key.
        ArrayList<Integer> resources = new ArrayList<>(Arrays.asList(resourcesId));

        Bundle bundle = new Bundle();
        bundle.putInt("title", title);
        bundle.putIntegerArrayList("resources", resources);

        SettingListDialog settingListDialog = new SettingListDialog();
        settingListDialog.setArguments(bundle);
        settingListDialog.setOnItemClickListener(callback);

        // The dialog class name is the fragment tag; the returned dialog is kept by the caller so
        // its listener can dismiss it.
        settingListDialog.show(getFragmentManager(), settingListDialog.getClass().getName());
        return settingListDialog;
    }

    /**
     * Convenience method to show a web page in an external browser.
     *
     * @param url
     */
    public boolean showBrowser(String url) {
        // Returns false instead of throwing when no installed app handles the URL, which lets
        // callers try a second address.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            startActivity(browserIntent);
            return true;
        } catch (ActivityNotFoundException ex) {
            return false;
        }
    }

    /**
     * Launch an email activity with a destination set to the specified address.
     *
     * @param emailAddress
     */
    public void sendEmail(String emailAddress) {
        // ACTION_SENDTO with a mailto URI narrows the choice to email apps; the address is also
        // put in EXTRA_EMAIL.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", emailAddress, null));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {
                emailAddress
        });
        // Checks that some app resolves the intent before starting it, since startActivity would
        // throw otherwise; a toast is shown instead.
        if (emailIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(emailIntent);
        } else {
            Toast.makeText(getActivity(), R.string.setting_no_email_app, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes an int setting into the shared "setting" file through the helper singleton.
     */
    public void saveToPreference(String key, int value) {
        LocalReadWriteHelper helper = LocalReadWriteHelper.sharedInstance(getActivity());
        helper.savePreference(PREF_FILE_SETTING, key, value);
    }

    /**
     * Reads an int setting from the same file; the result is used as an array index by
     * processAllValues.
     */
    public int getFromPreference(String key) {
        LocalReadWriteHelper helper = LocalReadWriteHelper.sharedInstance(getActivity());
        return helper.getIntPreference(PREF_FILE_SETTING, key);
    }

    /**
     * First step of a Dropbox restore: lists the backup folder on a worker thread, picks the
     * newest backup, and starts the download step with the same overwrite flag.
     */
    private class DropboxFetchFileListRequest extends AsyncTask<Void, Void, DropboxAPI.Entry> {

        private boolean isOverwrite;

        public DropboxFetchFileListRequest(boolean isOverwrite) {
            this.isOverwrite = isOverwrite;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Activity activity = getActivity();
            if (activity != null && activity instanceof CuteMemoActivity) {
                ((CuteMemoActivity) activity).showProgressDialog();
            }
        }

        @Override
        protected DropboxAPI.Entry doInBackground(Void... voids) {
            DropboxAPI.Entry response = null;
            try {
                // Lists the backup folder with at most 500 entries; any failure is printed and
                // yields null, which the UI step handles.
                response = mDBApi.metadata(DROPBOX_BACK_UP_FOLDER_NAME, 500, null, true, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(DropboxAPI.Entry entry) {
            super.onPostExecute(entry);

            Activity activity = getActivity();
            if (activity != null && activity instanceof CuteMemoActivity) {
                ((CuteMemoActivity) activity).dismissProgressDialog();
            }

            // A null listing shows the no-file message here, and then with the list left empty the
            // check below shows a second message and stops.
            ArrayList<String> backUpFileName = new ArrayList<>();
            if (entry != null) {
                for (DropboxAPI.Entry e : entry.contents) {
                    // Deleted entries, folders, and files without the backup prefix are skipped.
                    if (!e.isDeleted && !e.isDir && e.fileName().startsWith(DROPBOX_BACK_UP_FILENAME_PREFIX)) {
                        backUpFileName.add(e.fileName());
                    }
                }
            } else {
                Toast.makeText(getActivity(), R.string.error_cannot_restore_no_file, Toast.LENGTH_SHORT).show();
            }

            /**
             * Pick the most recent backup file by the date in its name
             */
            String lastTimeUpdateFileName = null;
            Date lastTimeUpdateDate = null;
            // The quotes make the prefix literal, so only names of the form prefix followed by
            // yyyyMMdd_HHmmss parse; anything else throws and is skipped by the catch below.
            SimpleDateFormat dateFormat = new SimpleDateFormat("'" + DROPBOX_BACK_UP_FILENAME_PREFIX + "'yyyyMMdd_HHmmss");
            for (String fileName : backUpFileName) {
                try {
                    // Remove the file extension
                    String dateTime = fileName.split("\\.")[0];
                    // The name is cut at its first dot, so the extension does not reach the
                    // parser; the newest parsed date wins, and for equal dates the first name seen
                    // is kept.
                    Date date = dateFormat.parse(dateTime);
                    if (lastTimeUpdateDate == null) {
                        lastTimeUpdateDate = date;
                        lastTimeUpdateFileName = fileName;
                    } else if (date.after(lastTimeUpdateDate)) {
                        lastTimeUpdateDate = date;
                        lastTimeUpdateFileName = fileName;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Nothing to restore
            if (lastTimeUpdateFileName == null) {
                Toast.makeText(getActivity(), R.string.error_cannot_restore, Toast.LENGTH_SHORT).show();
                return;
            }

            // Only the chosen file name is passed on; the folder is added by the download step.
            DropboxGetFileRequest request = new DropboxGetFileRequest(isOverwrite);
            request.execute(lastTimeUpdateFileName);
        }
    }

    /**
     * Second restore step: downloads the chosen backup into the local backup file, then starts the
     * picture listing.
     */
    private class DropboxGetFileRequest extends AsyncTask<String, Void, DropboxAPI.DropboxFileInfo> {

        private File file;
        private FileOutputStream outputStream;
        private boolean isOverwrite;

        public DropboxGetFileRequest(boolean isOverwrite) {
            this.isOverwrite = isOverwrite;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Activity activity = getActivity();
            if (activity != null && activity instanceof CuteMemoActivity) {
                ((CuteMemoActivity) activity).showProgressDialog();
            }

            try {
                // The output file and stream are opened here on the UI thread before the download,
                // and are left null if FileHelper returns no file or opening fails.
                file = FileHelper.getFileForBackup();
                if (file != null) {
                    outputStream = new FileOutputStream(file);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected DropboxAPI.DropboxFileInfo doInBackground(String... strings) {
            DropboxAPI.DropboxFileInfo response = null;
            try {
                // The remote path is the backup folder plus the name from the previous step, and
                // the content streams into the local file.
                response = mDBApi.getFile("/CuteMemo/" + strings[0], null, outputStream, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // The stream is closed whether or not the download succeeded; a close failure is
                // only printed.
                try {
                    outputStream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(DropboxAPI.DropboxFileInfo dropboxFileInfo) {
            super.onPostExecute(dropboxFileInfo);
            // A failed download stops the restore, and its emptied file is removed so that it is
            // never loaded.
            if (dropboxFileInfo == null) {
                if (file != null) {
                    file.delete();
                }
                Activity activity = getActivity();
                if (activity != null && activity instanceof CuteMemoActivity) {
                    ((CuteMemoActivity) activity).dismissProgressDialog();
                }
                Toast.makeText(getActivity(), R.string.error_cannot_restore, Toast.LENGTH_SHORT).show();
                requestCode = 0;
                return;
            }
            // The progress dialog is not dismissed on this path; the next task shows it again and
            // dismisses it when it finishes.
            DropboxFetchImageFileListRequest request = new DropboxFetchImageFileListRequest(isOverwrite);
            request.execute();
        }
    }

    /**
     * Third restore step: lists the full-size and small picture folders on Dropbox and passes
     * every file's path relative to the backup folder to the picture download step.
     */
    private class DropboxFetchImageFileListRequest extends AsyncTask<Void, Void, String[]> {

        private boolean isOverwrite;

        public DropboxFetchImageFileListRequest(boolean isOverwrite) {
            this.isOverwrite = isOverwrite;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Activity activity = getActivity();
            if (activity != null && activity instanceof CuteMemoActivity) {
                ((CuteMemoActivity) activity).showProgressDialog();
            }
        }

        @Override
        protected String[] doInBackground(Void... voids) {
            String[] response = null;
            try {
                ArrayList<String> imageFileNameList = new ArrayList<>();
                // Names are prefixed with their subfolder, for example a file a.png in the
                // full-size folder becomes "image/a.png", so the next step can append it to both
                // the remote backup folder and the local external folder.
                for (DropboxAPI.Entry e : imageFolderContents("/CuteMemo/image")) {
                    if (!e.isDeleted && !e.isDir) {
                        imageFileNameList.add("image/" + e.fileName());
                    }
                }

                for (DropboxAPI.Entry e : imageFolderContents("/CuteMemo/image_small")) {
                    if (!e.isDeleted && !e.isDir) {
                        imageFileNameList.add("image_small/" + e.fileName());
                    }
                }

                // Any failure leaves the result null, which the download step treats as a failed
                // restore.
                response = new String[imageFileNameList.size()];
                imageFileNameList.toArray(response);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return response;
        }

        /** A backup without pictures has no picture folders: a folder that is not there lists as empty. */
        private List<DropboxAPI.Entry> imageFolderContents(String path) throws DropboxException {
            // Other server errors are rethrown so the whole listing fails; only a 404 becomes an
            // empty list.
            try {
                return mDBApi.metadata(path, 500, null, true, null).contents;
            } catch (DropboxServerException ex) {
                if (ex.error != DropboxServerException._404_NOT_FOUND) {
                    throw ex;
                }
                return new ArrayList<>();
            }
        }

        @Override
        protected void onPostExecute(String[] strings) {
            super.onPostExecute(strings);
            Activity activity = getActivity();
            if (activity != null && activity instanceof CuteMemoActivity) {
                ((CuteMemoActivity) activity).dismissProgressDialog();
            }
            // The download step runs even when the result is null, since that step decides whether
            // a listing failed.
            DropboxGetImageFileRequest request = new DropboxGetImageFileRequest(isOverwrite);
            request.execute(strings);
        }
    }

    /**
     * Last restore step: downloads every listed picture into local storage and, only if all of
     * them arrive, loads the downloaded backup file with the chosen overwrite flag.
     */
    private class DropboxGetImageFileRequest extends AsyncTask<String, Void, Boolean> {

        private boolean isOverwrite;

        public DropboxGetImageFileRequest(boolean isOverwrite) {
            this.isOverwrite = isOverwrite;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Activity activity = getActivity();
            if (activity != null && activity instanceof CuteMemoActivity) {
                ((CuteMemoActivity) activity).showProgressDialog();
            }
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            Boolean response = false;
            File folder = FileHelper.getExternalDir();
            File imageFolder = FileHelper.getCroppedImageDir();
            File smallImageFolder = FileHelper.getSmallCroppedImageDir();

            // A listing that failed (no names) stops the restore as a failed download does.
            if (imageFolder == null || smallImageFolder == null || strings == null) {
                return false;
            }
            // Starts at the number of names and drops by one per download that returns info; for
            // example 3 names with 2 successful downloads leave 1, so the result is false and the
            // restore stops. An empty list leaves 0, so a backup without pictures still restores.
            int count = strings.length;
            try {
                for (String fileName : strings) {
                    // The local file sits under the external directory at the same relative path,
                    // so "image/a.png" lands in its image subfolder.
                    File file = new File(folder, fileName);
                    if (file.exists()) {
                        file.delete();
                    }
                    // Try-with-resources closes each file's stream before the next download
                    // starts.
                    try (FileOutputStream outputStream = new FileOutputStream(file)) {
                        DropboxAPI.DropboxFileInfo info = mDBApi.getFile(DROPBOX_BACK_UP_FOLDER_NAME + fileName, null, outputStream, null);
                        if (info != null) {
                            count--;
                        }
                    }
                }

                // Returns null on an exception and FALSE on a partial download; onPostExecute
                // shows the same message for both.
                response = count == 0 ? Boolean.TRUE : Boolean.FALSE;
            } catch (Exception ex) {
                ex.printStackTrace();
                response = null;
            }
            return response;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            Activity activity = getActivity();
            if (activity != null && activity instanceof CuteMemoActivity) {
                ((CuteMemoActivity) activity).dismissProgressDialog();
            }

            // A null result is checked before unboxing, since a thrown exception produces null.
            if (aBoolean != null && aBoolean) {
                SettingFragment.this.restoreFromLocal(isOverwrite);
            } else {
                Toast.makeText(getActivity(), R.string.error_cannot_restore, Toast.LENGTH_SHORT).show();
            }
            // Clears any pending action from a sign-in, whatever the outcome, so a later onResume
            // does not repeat the restore.
            requestCode = 0;
        }
    }

    /**
     * Fetches the signed-in Dropbox account after sign-in and shows its email; a failure is
     * ignored and leaves the cells and the preference unchanged.
     */
    private class DropboxGetAccountInfo extends AsyncTask<Void, Void, DropboxAPI.Account> {

        @Override
        protected DropboxAPI.Account doInBackground(Void... params) {
            DropboxAPI.Account response = null;
            try {
                response = mDBApi.accountInfo();
            } catch (Exception ex) {

            }
            return response;
        }

        @Override
        protected void onPostExecute(DropboxAPI.Account account) {
            super.onPostExecute(account);
            // The email is both stored in the preference file, so processAllValues shows it on the
            // next visit, and shown on the two Dropbox cells at once.
            if (account != null) {
                // Save email to preference
                LocalReadWriteHelper helper = LocalReadWriteHelper.sharedInstance(getActivity());
                helper.savePreference(
                        SettingFragment.PREF_FILE_SETTING, SettingFragment.KEY_DROPBOX_ACCOUNT_NAME, account.email
                );
                setDropboxAccountValue(account.email);
            }
        }
    }

    /**
     * Second backup step: uploads every file in the full-size and small picture folders to
     * Dropbox, replacing remote files with the same name.
     */
    private class DropboxPutImageFileRequest extends AsyncTask<File, Void, Boolean> {

        /**
         * Remembers the exception so onPostExecute can show its message instead of the generic
         * error.
         */
        private Exception mException;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Activity activity = getActivity();
            if (activity != null && activity instanceof CuteMemoActivity) {
                ((CuteMemoActivity) activity).showProgressDialog();
            }
        }

        @Override
        protected Boolean doInBackground(File... params) {
            Boolean response = null;
            try {

                // Called with exactly two folders, full-size first, as DropboxPutFileRequest
                // passes them.
                File imageFolder = params[0];
                File smallImageFolder = params[1];

                if (imageFolder == null || smallImageFolder == null) {
                    return null;
                }

                /**
                 * Process for big image
                 */
                File[] files = imageFolder.listFiles();

                // Counts down from the number of full-size pictures, one per upload that returns
                // an entry; the small folder's count is then added, for example 4 full-size all
                // uploaded gives 0, plus 3 small gives 3, and 3 more uploads bring it back to 0
                // for success.
                int count = files.length;

                for (File file : files) {
                    try (FileInputStream inputStream = new FileInputStream(file)) {
                        DropboxAPI.Entry entry = mDBApi.putFileOverwrite("/CuteMemo/image/" + file.getName(), inputStream, file.length(), null);
                        if (entry != null) {
                            count--;
                        }
                    }
                }

                files = smallImageFolder.listFiles();
                count += files.length;
                for (File file : files) {
                    try (FileInputStream inputStream = new FileInputStream(file)) {
                        DropboxAPI.Entry entry = mDBApi.putFileOverwrite("/CuteMemo/image_small/" + file.getName(), inputStream, file.length(), null);
                        if (entry != null) {
                            count--;
                        }
                    }
                }

                // TRUE only when every picture in both folders uploaded; empty folders also give
                // TRUE.
                response = count == 0 ? Boolean.TRUE : Boolean.FALSE;
            } catch (Exception ex) {
                ex.printStackTrace();
                mException = ex;
                response = false;
            }
            return response;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            Activity activity = getActivity();
            if (activity != null && activity instanceof CuteMemoActivity) {
                ((CuteMemoActivity) activity).dismissProgressDialog();
            }

            // The pending action is cleared before any message, for success and failure alike.
            requestCode = 0;

            // A null result, from a missing folder, falls through to the generic error because
            // mException is unset in that case.
            if (aBoolean != null && aBoolean) {
                Toast.makeText(getActivity(), R.string.back_up_success, Toast.LENGTH_SHORT).show();
            } else if (mException != null) {
                Toast.makeText(getActivity(), mException.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), R.string.error_cannot_back_up_to_dropbox, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * First backup step: uploads the local backup file under the backup prefix and, on success,
     * starts the picture upload.
     */
    private class DropboxPutFileRequest extends AsyncTask<File, Void, DropboxAPI.Entry> {

        private Exception mException;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Activity activity = getActivity();
            if (activity != null && activity instanceof CuteMemoActivity) {
                ((CuteMemoActivity) activity).showProgressDialog();
            }
        }

        @Override
        protected DropboxAPI.Entry doInBackground(File... params) {
            DropboxAPI.Entry response = null;
            try {
                File file = params[0];
                if (file == null) {
                    return null;
                }
                try (FileInputStream inputStream = new FileInputStream(file)) {
                    // The remote name is the prefix plus the local file name, and restore only
                    // picks names that read as the prefix followed by yyyyMMdd_HHmmss before the
                    // first dot.
                    response = mDBApi.putFile("/CuteMemo/" + DROPBOX_BACK_UP_FILENAME_PREFIX + file.getName(),
                            inputStream, file.length(), null, null);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                mException = ex;
            }
            return response;
        }

        @Override
        protected void onPostExecute(DropboxAPI.Entry entry) {
            super.onPostExecute(entry);
            /**
             * Continue back up image file
             */
            if (entry != null) {
                // The progress dialog shown by this task stays up until the picture upload
                // dismisses it; on the error branches below it is not dismissed here.
                File imageFolder = FileHelper.getCroppedImageDir();
                File smallImageFolder = FileHelper.getSmallCroppedImageDir();

                DropboxPutImageFileRequest request = new DropboxPutImageFileRequest();
                request.execute(imageFolder, smallImageFolder);
            } else if (mException != null) {
                Toast.makeText(getActivity(), mException.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), R.string.error_cannot_back_up_to_dropbox, Toast.LENGTH_SHORT).show();
            }

        }
    }

    private OnClickListener onClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Dispatches on the clicked cell's view id; ids not listed do nothing.
            switch (v.getId()) {
                case R.id.setting_language_cell:
                    FlurryAgent.logEvent("Setting page - language option");
                    // The chosen position is saved, the popup closed, the locale applied, and then
                    // the activity is restarted so its views are rebuilt in the new language.
                    OnItemClickListener onItemClickListener = new OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            _languageCell.setValueText(
                                    (Integer) parent.getAdapter().getItem(position));
                            // The saved value is the position, not the resource id, so
                            // processAllValues can map it back through the same array.
                            saveToPreference(KEY_LANGUAGE, position);
                            if (mExistingDialog != null) {
                                mExistingDialog.dismiss();
                            }

                            Locale locale = CuteMemo.getSelectedLocale(position);
                            CuteMemo.setLocale(getActivity(), locale);
                            // Restart activity
                            restartActivity();
                        }
                    };
                    // The popup is stored so the listener above can dismiss it.
                    mExistingDialog = showPopup(Utilities.LANGUAGE_SELECT_RES_ARRAY,
                            onItemClickListener, R.string.setting_category_language);
                    break;
                case R.id.setting_google_task_sign_in_cell:
                    FlurryAgent.logEvent("Setting page - login Google Task");
                    // Google Tasks sign-in is handled by the host activity; the account name
                    // reaches this screen through setGoogleAccountValue.
                    _mainActivity.chooseAccount();
                    break;
                case R.id.setting_google_task_sync_cell:
                    OnItemClickListener googleOnItemClickListener = new OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            _googleSyncModeCell.setValueText(
                                    (Integer) parent.getAdapter().getItem(position));
                            saveToPreference(KEY_GOOGLE_SYNC_MODE, position);
                            if (mExistingDialog != null) {
                                mExistingDialog.dismiss();
                            }
                        }
                    };
                    mExistingDialog = showPopup(SYNC_MODE_RES_ARRAY, googleOnItemClickListener
                            , R.string.setting_google_task_sync_summary);
                    break;
                case R.id.setting_google_task_sign_out_cell:
                    // Sign-out clears the shown name, signs out in the host and removes the stored
                    // account name.
                    _googleSignInCell.setValueText("");
                    _mainActivity.signOutGoogleTask();
                    LocalReadWriteHelper.sharedInstance(getActivity())
                            .removePreference(PREF_FILE_SETTING, KEY_GOOGLE_ACCOUNT_NAME);
                    break;
                case R.id.setting_evernote_sign_in_cell:
                    FlurryAgent.logEvent("Setting page - login Evernote");
                    CuteMemoActivity.initEvernoteSession(getActivity());
                    // The Evernote session is set up again before each sign-in attempt.
                    CuteMemoActivity.evernoteSession.authenticate(getActivity());
                    break;
                case R.id.setting_evernote_sync_cell:
                    OnItemClickListener evernoteOnItemClickListener = new OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            _evernoteSyncModeCell.setValueText(
                                    (Integer) parent.getAdapter().getItem(position));
                            saveToPreference(KEY_EVERNOTE_SYNC_MODE, position);
                            if (mExistingDialog != null) {
                                mExistingDialog.dismiss();
                            }
                        }
                    };
                    mExistingDialog = showPopup(SYNC_MODE_RES_ARRAY, evernoteOnItemClickListener
                            , R.string.setting_evernote_sync_summary);
                    break;
                case R.id.setting_evernote_sign_out_cell:
                    _evernoteSignInCell.setValueText("");
                    MainActivity.evernoteSession.logOut();
                    LocalReadWriteHelper localReadWriteHelper =
                            LocalReadWriteHelper.sharedInstance(getActivity());
                    localReadWriteHelper.removePreference(PREF_FILE_SETTING, KEY_EVERNOTE_ACCOUNT_NAME);
                    // The saved notebook id is removed along with the account name, so signing in
                    // again does not reuse it.
                    localReadWriteHelper.removePreference(PREF_FILE_SETTING, "cute_memo_notebook_guid");
                    break;
                case R.id.setting_back_up_dropbox:
                    FlurryAgent.logEvent("Setting page - Dropbox backup");
                    // The pending action is recorded before the sign-in check, so if sign-in
                    // leaves the app, onResume can still start the backup.
                    requestCode = REQUEST_CODE_BACKUP;
                    // Backs up at once when a token is already stored; otherwise the sign-in
                    // screen opens and onResume finishes the job.
                    if (!signInDropboxIfNeeded()) {
                        backUpToDropbox();
                    }
                    break;
                case R.id.setting_back_up_local_cell:
                    FlurryAgent.logEvent("Setting page - Local backup");
                    backupToLocal();
                    break;
                case R.id.setting_restore_dropbox:
                    CustomAlertDialog dialog = CustomAlertDialog.newInstance(
                            getString(R.string.setting_restore_overwrite_message)
                            , getString(R.string.setting_restore_overwrite_overwrite)
                            , getString(R.string.setting_restore_overwrite_append));

                    // The dialog's confirm button means overwrite and its cancel button means
                    // append; each records its mode before a possible sign-in so onResume can
                    // resume the restore.
                    dialog.setOnAlertDialogDismissListener(new OnAlertDialogDismissListener() {
                        @Override
                        public void confirm() {
                            requestCode = REQUEST_CODE_RESTORE_OVERWRITE;
                            if (!signInDropboxIfNeeded()) {
                                restoreFromDropbox(true);
                            }
                        }

                        @Override
                        public void cancel() {
                            requestCode = REQUEST_CODE_RESTORE_APPEND;
                            if (!signInDropboxIfNeeded()) {
                                restoreFromDropbox(false);
                            }
                        }
                    });
                    dialog.show(getFragmentManager(), dialog.getClass().getName());
                    break;
                case R.id.setting_restore_local_cell:
                    CustomAlertDialog localDialog = CustomAlertDialog.newInstance(
                            getString(R.string.setting_restore_overwrite_message)
                            , getString(R.string.setting_restore_overwrite_overwrite)
                            , getString(R.string.setting_restore_overwrite_append));

                    localDialog.setOnAlertDialogDismissListener(new OnAlertDialogDismissListener() {
                        @Override
                        public void confirm() {
                            // A local restore needs no sign-in, so it runs straight away with the
                            // chosen mode.
                            restoreFromLocal(true);
                        }

                        @Override
                        public void cancel() {
                            restoreFromLocal(false);
                        }
                    });
                    localDialog.show(getFragmentManager(), localDialog.getClass().getName());
                    break;
                case R.id.setting_rate_us_cell:
                    // Tries the store app's market URI first and falls back to the web store page
                    // when no app handles it.
                    if (!showBrowser("market://details?id=" +
                            getActivity().getPackageName())) {
                        showBrowser("http://play.google.com/store/apps/details?id=" +
                                getActivity().getPackageName());
                    }
                    break;
                case R.id.setting_more_apps_cell:
                    if (!showBrowser("market://search?q=pub:ExamplePublisher")) {
                        showBrowser("http://play.google.com/store/search?q=pub:ExamplePublisher");
                    }
                    break;
                case R.id.setting_customer_support_cell:
                    sendEmail("support@publisher.example");
                    break;
                case R.id.setting_privacy_policy_cell:
                    showBrowser("http://www.publisher.example/privacy-policy.html");
                    break;
                case R.id.setting_reset_tutorial_cell:
                    SharedPreferences preference =
                            _mainActivity.getApplicationContext().getSharedPreferences("util", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preference.edit();
                    editor.remove("first_launched");
                    editor.remove("first_launched_editing");
                    editor.remove("first_launched_editing_sticker");
                    editor.apply();
                    Toast.makeText(getActivity(), R.string.setting_reset_tutorial_done, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Reuses the current intent so the relaunched activity starts the same way, after finishing
     * the old one.
     */
    private void restartActivity() {
        Intent intent = getActivity().getIntent();
        getActivity().finish();
        startActivity(intent);
    }


    private void backUpToDropbox() {
        /**
         * Write to file and upload from there
         */
        File file = FileHelper.getFileForBackup();
        // When FileHelper returns no file, nothing happens and no message is shown.
        if (file != null) {
            ArrayList<MemoModel> memoList = getAllMemo();

            // Save file to local
            int result = BackUpHelper.saveToStorage(memoList, file);

            // Show error message
            if (result != R.string.back_up_success) {
                // The helper's result is a string resource id: anything other than the success
                // string is shown as the error.
                Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
            } else {
                // Upload to Dropbox
                try {
                    DropboxPutFileRequest request = new DropboxPutFileRequest();
                    request.execute(file);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }
    }

    /**
     * Starts the restore chain; the flag travels through every step to the final local load.
     */
    private void restoreFromDropbox(boolean isOverwrite) {
        DropboxFetchFileListRequest dropboxAsyncRequest = new DropboxFetchFileListRequest(isOverwrite);
        dropboxAsyncRequest.execute();
    }

    private void backupToLocal() {
        ArrayList<MemoModel> memoList = getAllMemo();

        // Save file to local
        int result = BackUpHelper.saveToStorage(memoList);

        // Show error message
        if (result != 0) {
            // A result of 0 shows nothing; any other value is a string resource id shown as a
            // toast.
            Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
        }
    }

    private void restoreFromLocal(boolean isOverwrite) {
        // Used for both the local restore and the end of a Dropbox restore, with the same message
        // handling.
        int result = BackUpHelper.loadFromStorage(getActivity(), isOverwrite);

        // Show error message
        if (result != 0) {
            Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
        }
    }

    private ArrayList<MemoModel> getAllMemo() {
        // All memos come from the MemoContract singleton, and both backup paths write that list.
        MemoContract memoContract = MemoContract.getInstance(getActivity());
        return memoContract.all();
    }


    /**
     * Check if user has signed in and then request if needed.
     * Returns true while waiting for the Dropbox sign-in to finish.
     */
    private boolean signInDropboxIfNeeded() {
        // True means the app has left for Dropbox sign-in and the caller must not start the
        // action; onResume resumes it from requestCode.
        boolean isWaiting = false;
        try {
            String token = LocalReadWriteHelper.sharedInstance(getActivity())
                    .getStringPreference(SettingFragment.PREF_FILE_SETTING,
                            SettingFragment.KEY_DROPBOX_ACCESS_TOKEN, null);
            // A missing token, read with a null default, is the only trigger for the OAuth2 flow.
            if (token == null) {
                isWaiting = true;
                mDBApi.getSession().startOAuth2Authentication(getActivity());
            } else {
                // With a stored token the shared session is authorised directly, so the caller can
                // use mDBApi at once.
                mDBApi.getSession().setOAuth2AccessToken(token);
            }

        } catch (Exception ex) {
            // An error is treated as not waiting, so the caller goes ahead with the action anyway.
            ex.printStackTrace();
            isWaiting = false;
        }
        return isWaiting;
    }

    /**
     * Holds one of the REQUEST_CODE_* values while a Dropbox action waits for sign-in or runs; 0
     * when idle.
     */
    private int requestCode = 0;

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, but only acts after the session reports a successful Dropbox
        // sign-in.
        if (mDBApi.getSession().authenticationSuccessful()) {
            // With no pending action the sign-in is not finished here and no token is stored.
            if (requestCode == 0) {
                return;
            }
            Log.i("CUTE_MEMO", "authenticationSuccessful");
            // Mandatory call to complete the auth
            try {
                // Completes the OAuth2 exchange; an IllegalStateException from it is caught below,
                // skipping both the token save and the pending action.
                mDBApi.getSession().finishAuthentication();

                // Store it locally in our app for later use
                String accessToken = mDBApi.getSession().getOAuth2AccessToken();
                // The token is saved before the pending action runs, so later
                // signInDropboxIfNeeded calls find it and skip the sign-in.
                LocalReadWriteHelper.sharedInstance(getActivity())
                        .savePreference(SettingFragment.PREF_FILE_SETTING,
                                SettingFragment.KEY_DROPBOX_ACCESS_TOKEN, accessToken);

                // Get email address to show
                DropboxGetAccountInfo dropboxAsyncRequest = new DropboxGetAccountInfo();
                // Fetching the account email runs alongside the resumed backup or restore rather
                // than before it.
                dropboxAsyncRequest.execute();

                // Resumes the action recorded before sign-in; for a restore, the code picks
                // overwrite or append mode.
                if (requestCode == REQUEST_CODE_RESTORE_OVERWRITE) {
                    restoreFromDropbox(true);
                } else if (requestCode == REQUEST_CODE_RESTORE_APPEND) {
                    restoreFromDropbox(false);
                } else if (requestCode == REQUEST_CODE_BACKUP) {
                    backUpToDropbox();
                }
                // Reset request code
                requestCode = 0;
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
        }
    }
}
