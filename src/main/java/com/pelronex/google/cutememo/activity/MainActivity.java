/*
 * Hosts one content container in which the home, notes list, note editor and settings screens
 * replace one another. A list of fragment class names, kept in step with the back stack, records
 * which screen is on top. updateHeader uses that list to choose the header buttons, and the tryGet
 * helpers use it to reach the current screen. Click listeners turn header and home-page taps into
 * screen changes, a sync or closing the activity. Evernote login, account picking and Google
 * authorization results store account names and push them into the settings screen when it is
 * showing. On resume the sync button is set to spin or stay still to match the current sync state.
 */
package com.pelronex.google.cutememo.activity;

import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;

import com.evernote.client.android.asyncclient.EvernoteCallback;
import com.evernote.client.android.login.EvernoteLoginFragment;
import com.evernote.edam.type.User;
import com.pelronex.google.cutememo.R;
import com.pelronex.google.cutememo.contract.MemoContract;
import com.pelronex.google.cutememo.dialog.TutorialDialog;
import com.pelronex.google.cutememo.fragment.HomePageFragment;
import com.pelronex.google.cutememo.fragment.ManageNotesFragment;
import com.pelronex.google.cutememo.fragment.NoteEditingFragment;
import com.pelronex.google.cutememo.fragment.SettingFragment;
import com.pelronex.google.cutememo.helper.FileHelper;
import com.pelronex.google.cutememo.helper.LocalReadWriteHelper;
import com.pelronex.google.cutememo.helper.NotificationHelper;
import com.pelronex.google.cutememo.helper.SyncHelper;
import com.pelronex.google.cutememo.listener.OnListItemSelectedListener;
import com.pelronex.google.cutememo.model.MemoModel;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

public class MainActivity extends CuteMemoActivity implements EvernoteLoginFragment.ResultCallback,
        OnListItemSelectedListener{

    /**
     * Class names of the screens in the order they were shown, with the last entry being the
     * screen on top. changeToFragment appends a name, and onBackPressed removes one when it pops a
     * back-stack entry. The home entry added by onCreate is never on the back stack, so it stays
     * as the first element.
     */
    private ArrayList<String> fragmentNameArrayList = new ArrayList<String>();

    /**
     * Shared handler for the home-page buttons and all header buttons, which dispatches on the
     * view id.
     */
    private View.OnClickListener _onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
                switch (v.getId()){
                    case R.id.home_page_manage_notes_button:
                        ManageNotesFragment mnf = new ManageNotesFragment();
                        mnf.setOnAddClickListener(_onAddClickedListener);
                        changeToFragment(mnf);
                        break;
                    case R.id.header_right_button:
                        // The tag holds the drawable id that makeRightButton set, so this one view
                        // acts as add, back or settings depending on the icon it shows. A tap
                        // before any tag is set does nothing.
                        if (v.getTag() != null){
                            Integer tag = (Integer) v.getTag();
                            switch (tag){
                                case R.drawable.header_button_add:
                                    changeToEditFragment(new MemoModel());
                                    break;
                                case R.drawable.header_button_back:
                                    onBackPressed();
                                    break;
                                case R.drawable.header_button_settings:
                                    FlurryAgent.logEvent("settings button");
                                    SettingFragment sf = new SettingFragment();
                                    changeToFragment(sf);
                                    break;
                            }
                        }
                        break;
                    // Both left-side header views fall through to the same sync action.
                    case R.id.header_left_button_sync:
                    case R.id.header_left_button:
                        FlurryAgent.logEvent("Sync button");
                        // A tap syncs each signed-in service, in manual mode too.
                        SyncHelper syncHelper = SyncHelper.getInstance(MainActivity.this);
                        syncHelper.startSyncEvernote();
                        syncHelper.startSyncGoogleTask();
                        break;
                    case R.id.home_page_exit_button:
                        finish();
                        break;
                }
        }
    };

    /**
     * Given to ManageNotesFragment so its add button opens the editor on a new, empty MemoModel.
     */
    private View.OnClickListener _onAddClickedListener =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.manage_notes_add_button:
                    FlurryAgent.logEvent("Add memo button (either in-app or home screen)");
                    changeToEditFragment(new MemoModel());
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        // The name list is trimmed only when a back-stack entry is actually popped. For example,
        // home, then notes list, then editor gives the names [Home, Manage, Edit] and two
        // back-stack entries. Pressing back leaves [Home, Manage] and restores the notes-list
        // header. With an empty back stack the default handling leaves the activity and the list
        // is untouched.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0){
            super.onBackPressed();
            fragmentNameArrayList.remove(fragmentNameArrayList.size() - 1);
            updateHeader();
        }
        else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // A launch intent carrying the "configure" extra is passed on, with all its extras, to
        // FloatingActivity, and this activity finishes. The rest of this method still runs for
        // this pass.
        if (intent != null && intent.getBooleanExtra("configure", false)){
            Intent floatingActivityIntent = new Intent(getApplicationContext(), FloatingActivity.class);
            floatingActivityIntent.putExtras(intent);
            startActivity(floatingActivityIntent);
            finish();
        }
        // Sync may have started or stopped while the activity was paused, so the spinning or idle
        // look is applied again here.
        if (SyncHelper.getInstance(this).isSyncing()){
            onStartSync();
        } else {
            onStopSync();
        }

        // Refreshes the stored Evernote account name without showing a progress dialog.
        getEvernoteUserInfo(false);
        NotificationHelper.getInstance(getApplicationContext())
                .clearNotificationStack(getApplicationContext());
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The layout draws its own header, so the action bar is hidden when there is one.
        ActionBar sab = getSupportActionBar();
        if(sab!=null) {
            sab.hide();
        }

        // These listeners are set again by makeSyncButton and makeRightButton whenever the header
        // changes.
        findViewById(R.id.header_left_button).setOnClickListener(_onClickListener);
        findViewById(R.id.header_right_button).setOnClickListener(_onClickListener);
        HomePageFragment hpf = new HomePageFragment();
        hpf.setOnClickListener(_onClickListener);
        // Home is the root, so pressing back from it leaves the activity rather than showing an
        // empty container. A re-created activity starts again at home, in step with the name
        // list: the restored screens are taken off, as their listeners stayed with the old one.
        if (savedInstanceState != null) {
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // With isRoot set, home replaces the container without a back-stack entry, yet its name is
        // still added to the list.
        changeToFragment(hpf, true);

        showTutorialIfFirstLaunch();

        Intent intent = getIntent();
        // A re-created activity has shown its notification memo already.
        if (intent != null && savedInstanceState == null){
            Log.i("CUTE_MEMO", "intent != null, " + intent.toString());
            // An id of 0, the default, means no memo was sent. Any other id is loaded from
            // MemoContract and opened in the editor on top of home, so pressing back returns to
            // home.
            long memoId = intent.getLongExtra("notification_memo_id", 0);
            if (memoId != 0){
                MemoContract mc = MemoContract.getInstance(getApplicationContext());
                MemoModel memo = mc.get(memoId);
                changeToEditFragment(memo);
            }
        }
    }

    /**
     * A null fragment is ignored here; the two-argument form calls getClass on it and needs a
     * non-null fragment.
     */
    private void changeToFragment(Fragment fragment){
        if (fragment != null){
            changeToFragment(fragment, false);
        }
    }

    /**
     * The fully qualified class name serves as the fragment tag, the back-stack name and the entry
     * in the name list. commit only schedules the transaction, but the name list is updated at
     * once, so updateHeader already sees the new screen.
     */
    private void changeToFragment(Fragment fragment, boolean isRoot){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        String tag = fragment.getClass().getName();
        transaction.replace(R.id.main_activity_content, fragment, tag);

        if (!isRoot){
            transaction.addToBackStack(tag);
        }
        transaction.commit();
        fragmentNameArrayList.add(tag);
        updateHeader();
    }

    private void changeToEditFragment(MemoModel memo){
        NoteEditingFragment nef = new NoteEditingFragment();
        nef.setMemoModel(memo);
        changeToFragment(nef);
    }

    /**
     * The home, notes list and editor screens get the settings button on the right, and the
     * settings screen gets back. The left sync buttons are shown for all four screens. Any other
     * class name leaves the header unchanged, and an empty list does nothing.
     */
    private void updateHeader(){
        if (fragmentNameArrayList != null && fragmentNameArrayList.size() > 0) {
            String cname = fragmentNameArrayList.get(fragmentNameArrayList.size() - 1);
            if (cname.equals(ManageNotesFragment.class.getName())) {
                makeSettingButton();
                makeSyncButton();
            } else if (cname.equals(HomePageFragment.class.getName())) {
                makeSettingButton();
                makeSyncButton();
            } else if (cname.equals(NoteEditingFragment.class.getName())) {
                makeSettingButton();
                makeSyncButton();
            } else if (cname.equals(SettingFragment.class.getName())) {
                makeBackButton();
                makeSyncButton();
            }
        }
    }

    /**
     * Hides both left-side views; INVISIBLE keeps the space they take in the layout.
     */
    private void disableLeftButton(){
        ImageButton btn_sync = (ImageButton) findViewById(R.id.header_left_button_sync);
        ImageButton  btn = (ImageButton) findViewById(R.id.header_left_button);
        btn_sync.setVisibility(View.INVISIBLE);
        btn.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the sync icon and the plain left button together and gives both the shared click
     * handler.
     */
    private void makeSyncButton(){
        ImageButton imb = (ImageButton) findViewById(R.id.header_left_button_sync);
        ImageButton  btn = (ImageButton) findViewById(R.id.header_left_button);
        imb.setVisibility(View.VISIBLE);
        btn.setVisibility(View.VISIBLE);
        imb.setOnClickListener(_onClickListener);
        btn.setOnClickListener(_onClickListener);
    }

    private void disableRightButton(){
        ImageButton btn = (ImageButton) findViewById(R.id.header_right_button);
        btn.setVisibility(View.INVISIBLE);
    }

    private void makeBackButton(){
        makeRightButton(R.drawable.header_button_back);
    }

    private void makeAddButton(){
        makeRightButton(R.drawable.header_button_add);
    }

    private void makeSettingButton(){
        makeRightButton(R.drawable.header_button_settings);
    }

    /**
     * The image and the tag are always set together, so the click handler's switch on the tag
     * matches the icon the user sees.
     */
    private void makeRightButton(int res){
        ImageButton btn = (ImageButton) findViewById(R.id.header_right_button);
        btn.setImageResource(res);
        btn.setTag(res);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(_onClickListener);
    }

    @Override
    public void onLoginFinished(boolean successful) {
        Log.i("CUTE_MEMO", "onLoginFinished");
        if(successful) {
            getEvernoteUserInfo(true);
            SyncHelper.performSync(this);
        }
    }

    public void getEvernoteUserInfo(boolean needDialog){
        // Returns without any request when there is no session or no signed-in user.
        if (evernoteSession == null){
            return;
        }
        if(!evernoteSession.isLoggedIn()){
            return;
        }

        EvernoteCallback<User> callback = new EvernoteCallback<User>() {
            @Override
            public void onSuccess(User result) {
                // Saves the Evernote username under the "setting" preferences and shows it on the
                // settings screen if that screen is on top.
                LocalReadWriteHelper lrwh = LocalReadWriteHelper.sharedInstance(getApplicationContext());
                lrwh.savePreference("setting",
                        "evernote_account_name", result.getUsername());
                dismissProgressDialog();
                SettingFragment sf = tryGetSettingFragment();
                if (sf != null){
                    sf.setEvernoteAccountValue(result.getUsername());
                }
            }

            @Override
            public void onException(Exception exception) {
                // On failure the dialog is dismissed and the stack trace printed. The stored name
                // is left as it was.
                dismissProgressDialog();
                exception.printStackTrace();
            }
        };

        // Only the call made after login asks for a dialog; onResume passes false.
        if(needDialog)
            showProgressDialog();
        evernoteSession.getEvernoteClientFactory()
                        .getUserStoreClient()
                        .getUserAsync(callback);
    }

    /**
     * A note has been selected from the list view and is ready for editing
     */
    @Override
    public void onListItemSelected(MemoModel item) {
        changeToEditFragment(item);
    }

    /**
     * check if it is the first time launching app.
     * If it is, show a short tutorial and remove previous version's data files that not in use,
     * if any exist.
     */
    private void showTutorialIfFirstLaunch(){
        // Only the presence of the "first_launched" key matters, and the stored "0" is never read
        // here. The tutorial and the removal of old install files happen once, before apply writes
        // the key in the background.
        SharedPreferences sp = getSharedPreferences("util", MODE_PRIVATE);
        if (!sp.contains("first_launched")){
            TutorialDialog td = new TutorialDialog();
            td.show(getSupportFragmentManager(), td.getClass().getName());
            FileHelper.removePreviousInstallDataIfExist();
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("first_launched", "0");
            editor.apply();
        }
    }

    /**
     * The notes list is refreshed only when the name list says it is the top screen.
     */
    public void tryUpdateManageNotesFragment(){
        ManageNotesFragment mnf = tryGetManageNotesFragment();
        if (mnf != null){
            mnf.updateDataAndView();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked account is set on the credential, saved in preferences, used to request a token
        // and shown in settings. A cancelled pick or a missing name is ignored. A failed Play
        // Services request checks availability again, and a refused authorization opens the
        // account chooser again.
        switch (requestCode){
            case REQUEST_ACCOUNT_PICKER:
                if (resultCode == RESULT_OK && data!=null && data.getExtras()!=null){
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null){
                        googleAccountCredential.setSelectedAccountName(accountName);
                        LocalReadWriteHelper lrwh = LocalReadWriteHelper.sharedInstance(getApplicationContext());
                        lrwh.savePreference("setting", "google_account_name", accountName);
                        getGoogleAuthToken();
                        SettingFragment sf = tryGetSettingFragment();
                        if (sf != null){
                            sf.setGoogleAccountValue(accountName);
                        }
                    }
                }
                break;
            case REQUEST_GOOGLE_PLAY_SERVICES:
                if (resultCode != RESULT_OK){
                    isGooglePlayServicesAvailable();
                }
                break;
            case REQUEST_AUTHORIZATION:
                if (resultCode != RESULT_OK){
                    chooseAccount();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onStartSync() {
        View syncButton = findViewById(R.id.header_left_button_sync);
        if (syncButton != null){
            // Rotates from 360 to 0 degrees around the view's centre, so it turns
            // counter-clockwise. A repeat count of -1 repeats without end, taking 2000 ms per
            // turn.
            RotateAnimation anim = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setStartOffset(0);
            anim.setRepeatCount(-1);
            anim.setDuration(2000);
            syncButton.startAnimation(anim);
            // Both left views stop taking taps while the icon spins, so a second sync cannot be
            // started from the header.
            findViewById(R.id.header_left_button).setClickable(false);
            findViewById(R.id.header_left_button_sync).setClickable(false);
        }
    }

    public void onStopSync() {
        View syncButton = findViewById(R.id.header_left_button_sync);
        if (syncButton != null){
            Animation anim = syncButton.getAnimation();
            // Only an animation that has started is cancelled and cleared. Clickability is
            // restored in every case where the view exists.
            if (anim != null && anim.hasStarted()){
                anim.cancel();
                syncButton.clearAnimation();
            }
            findViewById(R.id.header_left_button).setClickable(true);
            findViewById(R.id.header_left_button_sync).setClickable(true);
        }
    }

    /**
     * Returns the settings screen only when the top name is its class. A failed lookup or cast is
     * caught and gives null, as does any other top screen.
     */
    private SettingFragment tryGetSettingFragment(){
        SettingFragment sf = null;
        if (fragmentNameArrayList.size() > 0){
            String cname = fragmentNameArrayList.get(fragmentNameArrayList.size() - 1);
            if (cname.equals(SettingFragment.class.getName())){
                try{
                    sf = (SettingFragment) getSupportFragmentManager().findFragmentById(R.id.main_activity_content);
                } catch (Exception e) {}
            }
        }
        return sf;
    }

    /**
     * Same check as tryGetSettingFragment, for the notes-list screen.
     */
    private ManageNotesFragment tryGetManageNotesFragment(){
        ManageNotesFragment mnf = null;
        if (fragmentNameArrayList.size() > 0){
            String cname = fragmentNameArrayList.get(fragmentNameArrayList.size() - 1);
            if (cname.equals(ManageNotesFragment.class.getName())){
                try{
                    mnf = (ManageNotesFragment) getSupportFragmentManager().findFragmentById(R.id.main_activity_content);
                } catch (Exception e) {}
            }
        }
        return mnf;
    }
}
