/*
 * This is the widget screen: it opens for one app widget id and lets the user attach a memo to
 * that widget or edit the memo already attached. On start it shows the edit fragment for a
 * restored or previously attached memo, or else a non-cancellable selection dialog. Picking a memo
 * makes sure its four-to-one and share images exist, generating them behind the progress dialog if
 * needed. Applying sends an update broadcast to the small or large widget provider, records the
 * widget/memo link in both directions in preferences, returns RESULT_OK and finishes. The widget
 * id, size flag and editing flag are kept across recreation through the saved instance state.
 */
package com.pelronex.google.cutememo.activity;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;

import com.pelronex.google.cutememo.R;
import com.pelronex.google.cutememo.contract.MemoContract;
import com.pelronex.google.cutememo.dialog.SelectNoteDialog;
import com.pelronex.google.cutememo.fragment.NoteEditingFragment;
import com.pelronex.google.cutememo.helper.FileHelper;
import com.pelronex.google.cutememo.helper.ImageHelper;
import com.pelronex.google.cutememo.helper.LocalReadWriteHelper;
import com.pelronex.google.cutememo.listener.OnApplyButtonClickedListener;
import com.pelronex.google.cutememo.listener.OnNoteSelectedListener;
import com.pelronex.google.cutememo.model.MemoModel;
import com.pelronex.google.cutememo.other.CuteMemoWidgetProvider_Large;
import com.pelronex.google.cutememo.other.CuteMemoWidgetProvider_Small;

import java.io.File;

public class FloatingActivity extends CuteMemoActivity {
	
	private static final String SAVE_STATE_KEY_MEMO = "save_memo";
	private static final String SAVE_STATE_KEY_WIDGET_ID = "save_widget_id";
	private static final String SAVE_STATE_KEY_IS_SMALL_WIDGET = "save_is_small_widget";
	private static final String SAVE_STATE_KEY_IS_EDITING = "save_is_editing";
	
	/**
	 * This stays 0, the value of AppWidgetManager.INVALID_APPWIDGET_ID, when the launching intent
	 * carries no widget id.
	 */
	private int widgetId = 0;
	/**
	 * This flag selects both the provider class that is notified and the preference names
	 * ("widget_small"/"memo_id_small" or "widget"/"memo_id") that store the link.
	 */
	private boolean isSmallWidget = false;
	private boolean isEditing = false;
	/**
	 * This is set only by onRestoreInstanceState and is used by showCorrectView to reopen the memo
	 * being edited before recreation.
	 */
	private MemoModel _memoModelFromSaveState;
	private NoteEditingFragment _noteEditingFragment;
	
	private OnNoteSelectedListener _onNoteSelectedListener = new OnNoteSelectedListener() {
		
		@Override
		public void onNoteSelected(MemoModel memoModel) {
			Log.i("CUTE_MEMO", "FloatingActivity onNoteSelected(MemoMode)");
			// 图片都已存在时直接应用，否则先生成图片
			File imageFile = FileHelper.getFourToOneImageFile(memoModel.getMemoId());
			File shareFile = FileHelper.getShareImageFile(memoModel.getMemoId());
			// If both generated images already exist, the memo is applied at once. Otherwise
			// onMemoSelected generates them first and applies when they are done.
			if(imageFile.exists() && shareFile.exists()){
				_onApplyButtonClickedListener.onApplyButtonClicked(memoModel);
			}else {
				FloatingActivity.this.onMemoSelected(memoModel);
			}
		}
		
		@Override
		public void onNewNoteSelected() {
			Log.i("CUTE_MEMO", "FloatingActivity onNoteSelected()");
			
			isEditing = true;
			// A new empty MemoModel opens the editor for a new note, and the editor later reports
			// it through the apply listener.
			setUpEditView(new MemoModel());
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("CUTE_MEMO", "FloatingActivity oncreate");
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			Log.i("CUTE_MEMO", "Invalid Widget Id");
			// finish only schedules closing, so the rest of onCreate still runs with the invalid
			// id.
			finish();
		}
		
		Intent returnIntent = new Intent();
		returnIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// The result is set to cancelled up front, so leaving without applying reports
		// cancellation to the widget host. Only the apply listener switches it to RESULT_OK.
		setResult(RESULT_CANCELED, returnIntent);
		
		// 判断是哪个 widget
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		// If the provider info is null, the widget is treated as large.
		AppWidgetProviderInfo providerInfo = appWidgetManager.getAppWidgetInfo(widgetId);
		if(providerInfo != null){
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// A widget counts as small when its provider's minHeight equals 40dp in whole pixels,
			// rounded as the system converts it. For example, density 2.0 gives 80 px and 1.33
			// gives 53 px. Any other height is treated as large.
			if(providerInfo.minHeight == Math.round(40 * metrics.density)){
				isSmallWidget = true;
			}
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Log.i("CUTE_MEMO", "FloatingActivity onPostCreate");
		
		// This runs in onPostCreate, after onRestoreInstanceState, so the restored editing state
		// is already in place when the view is chosen.
		showCorrectView();
	}
	
	@Override
	public void onBackPressed() {
		Log.i("CUTE_MEMO", "FloatingActivity onBackPressed");
		finish();
	}
	
	private void showCorrectView() {
		
		// A restored in-progress edit takes priority over the memo stored for the widget.
		if (isEditing && _memoModelFromSaveState != null) {
			setUpEditView(_memoModelFromSaveState);
		} else {
			LocalReadWriteHelper helper = LocalReadWriteHelper
					.sharedInstance(getApplicationContext());
			long savedMemoId = helper.getLongPreference("widget",
					Integer.toString(widgetId));
			long savedMemoIdSmall = helper.getLongPreference("widget_small",
					Integer.toString(widgetId));
			// A stored id of 0 counts as "no memo attached". The large-widget mapping is checked
			// before the small one.
			if (savedMemoId != 0) {
				isEditing = true;
				MemoContract memoContract = MemoContract.getInstance(getApplicationContext());
				MemoModel defaultModelToSetUp = memoContract.get(savedMemoId);
				setUpEditView(defaultModelToSetUp);
			} else if (savedMemoIdSmall != 0) {
				isEditing = true;
				MemoContract memoContract = MemoContract.getInstance(getApplicationContext());
				MemoModel defaultModelToSetUp = memoContract.get(savedMemoIdSmall);
				setUpEditView(defaultModelToSetUp);
			} else {
				showChooseNoteDialog();
			}
		}
	}
	
	private void setUpEditView(MemoModel memoModel) {
		Log.i("CUTE_MEMO", "FloatingActivity setUpEditView");
		
		// The content view is set here rather than in onCreate, so the selection dialog path shows
		// no layout behind the dialog.
		setContentView(R.layout.activity_floating);
		
		_noteEditingFragment = new NoteEditingFragment();
		_noteEditingFragment.setMemoModel(memoModel);
		_noteEditingFragment.setOnApplyButtonClickedListener(_onApplyButtonClickedListener);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		String fragmentName = _noteEditingFragment.getClass().getName();
		fragmentTransaction.replace(R.id.main_activity_content, _noteEditingFragment,
				fragmentName);
		// Back-stack entries do not matter for navigation, because onBackPressed is overridden to
		// finish the whole activity.
		fragmentTransaction.addToBackStack(fragmentName);
		fragmentTransaction.commit();
	}
	
	private void showChooseNoteDialog() {
		Log.i("CUTE_MEMO", "FloatingActivity showChooseNoteDialog");
		
		SelectNoteDialog selectNoteDialog = new SelectNoteDialog();
		selectNoteDialog.setOnNoteSelectedListener(_onNoteSelectedListener);
		// The dialog is not cancellable, so the user must pick an existing note or a new one to
		// get past it.
		selectNoteDialog.setCancelable(false);
		selectNoteDialog.show(getSupportFragmentManager(), selectNoteDialog.getClass().getName());
	}
	
	private void updateWidget(int appWidgetId, long memoId) {
		Log.i("CUTE_MEMO", "FloatingActivity updateWidget");
		
		// 更新 Widget
		Intent newIntent;
		if(isSmallWidget){
			newIntent = new Intent(FloatingActivity.this, CuteMemoWidgetProvider_Small.class);
		} else {
			newIntent = new Intent(FloatingActivity.this, CuteMemoWidgetProvider_Large.class);
		}
		newIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		// The update broadcast carries only this widget's id, so only that widget is refreshed.
		int ids[] = new int[1];
		ids[0] = appWidgetId;
		newIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		sendBroadcast(newIntent);
		
		// 将修改过的 note id 存入 SharedPreference
		LocalReadWriteHelper rwHelper = LocalReadWriteHelper.sharedInstance(getApplicationContext());
		// The link is stored both ways. For example, widget 42 with memo 7 writes key "42" to 7
		// and key "7" to 42. If one memo is attached to two widgets, the memo-keyed entry keeps
		// only the latest widget id.
		if(isSmallWidget){
			rwHelper.savePreference("widget_small", Integer.toString(appWidgetId), memoId);
			rwHelper.savePreference("memo_id_small", Long.toString(memoId), appWidgetId);
		} else {
			rwHelper.savePreference("widget", Integer.toString(appWidgetId), memoId);
			rwHelper.savePreference("memo_id", Long.toString(memoId), appWidgetId);
		}
	}
	
	private OnApplyButtonClickedListener _onApplyButtonClickedListener = new OnApplyButtonClickedListener() {
		
		@Override
		public void onApplyButtonClicked(MemoModel memoModel) {
			Log.i("CUTE_MEMO", "FloatingActivity OnApplyButtonClickedListener");
			
			long savedMemoId = memoModel.getMemoId();
			// The widget is updated and the preferences written before the result is set and the
			// activity finishes.
			updateWidget(widgetId, savedMemoId);
			
			// 设置返回结果
			Intent returnIntent = new Intent();
			returnIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			setResult(RESULT_OK, returnIntent);
			finish();
		}
	};
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if(outState == null){
			outState = new Bundle();
		}
		// State is saved only once the edit fragment exists. Without these keys, a restore falls
		// back to an invalid widget id and false flags.
		if(_noteEditingFragment != null){
			// This asks the fragment for the memo including the user's unsaved edits, so they
			// survive recreation.
			MemoModel memoModel = _noteEditingFragment.getUpdatedMemoModelForSave();
			outState.putParcelable(SAVE_STATE_KEY_MEMO, memoModel);
			outState.putInt(SAVE_STATE_KEY_WIDGET_ID, widgetId);
			outState.putBoolean(SAVE_STATE_KEY_IS_SMALL_WIDGET, isSmallWidget);
			outState.putBoolean(SAVE_STATE_KEY_IS_EDITING, isEditing);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		if(savedInstanceState != null){
			_memoModelFromSaveState = savedInstanceState.getParcelable(SAVE_STATE_KEY_MEMO);
			widgetId = savedInstanceState.getInt(SAVE_STATE_KEY_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			isSmallWidget = savedInstanceState.getBoolean(SAVE_STATE_KEY_IS_SMALL_WIDGET, false);
			isEditing = savedInstanceState.getBoolean(SAVE_STATE_KEY_IS_EDITING, false);
		}
	}
	
	/**
	 * This shows the progress dialog and queues immediate image generation for the memo. When
	 * generation finishes, the callback dismisses the dialog and applies the memo exactly as the
	 * apply button would.
	 */
	protected void onMemoSelected(final MemoModel memoModel) {
		// 更新图片
		ImageHelper.OnImageGeneratedListener onImageGeneratedListener = new ImageHelper.OnImageGeneratedListener() {
			
			@Override
			public void onImageGenerated() {
				dismissProgressDialog();
				// The null check guards the call, since the listener is only assigned when the
				// activity object is initialized.
				if(_onApplyButtonClickedListener != null){
					_onApplyButtonClickedListener.onApplyButtonClicked(memoModel);
				}
			}
		};
		
		showProgressDialog();
		ImageHelper imageHelper = ImageHelper.getInstance();
		imageHelper.addAnImmediateTaskForGeneratingImageFiles(this, memoModel.getMemoId(), onImageGeneratedListener);
	}
}
