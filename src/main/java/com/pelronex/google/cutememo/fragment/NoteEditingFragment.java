/*
 * Runs the memo editor. It inflates the editing layout and wires the button bar, the editing panel
 * and the note view to one shared MemoModel. Most edits go into that model as they happen, while
 * the text itself is copied in only when saving. Sliders, font buttons, sticker and background
 * grids, tag dialogs and a chained date-then-time picker each update the model and then repaint
 * the note view and panel to match. Background pictures come from the gallery or camera, pass
 * through a crop activity and come back through onActivityResult. Save, apply and share all run
 * saveModel first, then generate images and finish in an image-generated callback.
 */
package com.pelronex.google.cutememo.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TimePicker;

import com.pelronex.google.cutememo.R;
import com.pelronex.google.cutememo.activity.CuteMemoActivity;
import com.pelronex.google.cutememo.activity.FloatingActivity;
import com.pelronex.google.cutememo.contract.MemoContract;
import com.pelronex.google.cutememo.dialog.CustomAlertDialog;
import com.pelronex.google.cutememo.dialog.SelectTagDialog;
import com.pelronex.google.cutememo.dialog.TutorialTagDialog;
import com.pelronex.google.cutememo.helper.ColorCalculationHelper;
import com.pelronex.google.cutememo.helper.FileHelper;
import com.pelronex.google.cutememo.helper.ImageHelper;
import com.pelronex.google.cutememo.helper.LocalReadWriteHelper;
import com.pelronex.google.cutememo.helper.NotificationHelper;
import com.pelronex.google.cutememo.helper.SyncHelper;
import com.pelronex.google.cutememo.listener.OnAlertDialogDismissListener;
import com.pelronex.google.cutememo.listener.OnApplyButtonClickedListener;
import com.pelronex.google.cutememo.listener.OnGridViewPagerItemClickedListener;
import com.pelronex.google.cutememo.listener.OnImageViewTouchListener;
import com.pelronex.google.cutememo.listener.OnTagSelectedListener;
import com.pelronex.google.cutememo.listener.OnTagViewRemovedListener;
import com.pelronex.google.cutememo.model.EvernoteTagModel;
import com.pelronex.google.cutememo.model.MemoModel;
import com.pelronex.google.cutememo.model.StickerPositionModel;
import com.pelronex.google.cutememo.other.Utilities;
import com.pelronex.google.cutememo.view.EditingPanelView;
import com.pelronex.google.cutememo.view.NoteView;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * setMemoModel and setOnApplyButtonClickedListener must be called before onCreateView, because the
 * view setup reads both fields.
 */
public class NoteEditingFragment extends Fragment {
    protected EditingPanelView _editPanelView;
    protected NoteView _noteView;
    protected ImageView _pinImageView;
    /**
     * The single model that every listener edits. saveModel replaces it with the object the
     * contract returns, so code should read the field again rather than keep an older reference.
     */
    protected MemoModel _memoModel;

    /**
     * These codes tell onActivityResult which flow returned. A gallery pick and a camera shot both
     * lead into editImage, and the crop result then comes back as EDIT_IMAGE_REQUEST.
     */
    protected static final int PICK_IMAGE_REQUEST = 1;
    protected static final int CAMERA_REQUEST = 2;
    protected static final int EDIT_IMAGE_REQUEST = 3;

    /**
     * Holds the crop output file while a crop is pending. editImage refuses to start another crop
     * while this is non-null, and the EDIT_IMAGE_REQUEST branch clears it whatever the result.
     */
    protected Uri _editImageUri;
    /**
     * True while the remove-background confirmation is open, which makes onProgressChanged ignore
     * slider moves until the user answers.
     */
    protected boolean _isShowingDialog = false;

    /**
     * When set, the fragment runs in apply mode: onCreateView swaps the save button for the apply
     * button, and prepareToApply hands the saved model to this listener.
     */
    protected OnApplyButtonClickedListener _onApplyButtonClickedListener;

    /**
     * Lets the panel show its delete view while an image view inside the note is being touched,
     * and hide it again on release.
     */
    protected OnImageViewTouchListener _onImageViewTouchListener = new OnImageViewTouchListener() {
        @Override
        public void onTouch(boolean isOnTouch) {
            _editPanelView.setDeleteView(isOnTouch);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A model set earlier through setMemoModel is kept; otherwise a blank one is created so
        // that the panel and note view setup never receive null.
        if (_memoModel == null) {
            _memoModel = new MemoModel();
        }

        View view = inflater.inflate(R.layout.note_editing_layout, container, false);
        // buttons
        int[] buttonArray = new int[]{
                R.id.note_editing_button_save,
                R.id.note_editing_button_cancel,
                R.id.note_editing_button_share,
                R.id.note_editing_button_apply
        };
        // All four buttons share one listener, which tells them apart by view id. The apply button
        // is inflated too, and its visibility decides whether save or apply is offered.
        for (int buttonRes : buttonArray) {
            ImageButton button = (ImageButton) view.findViewById(buttonRes);
            button.setOnClickListener(_onButtonBarButtonClickedListener);
        }
        // note view
        _noteView = (NoteView) view.findViewById(R.id.note_editing_note_view);
        // pin image view
        _pinImageView = (ImageView) view.findViewById(R.id.note_editing_pin_image_view);

        // edit panel view
        _editPanelView = (EditingPanelView) view.findViewById(R.id.note_editing_panel_view);
        // The panel gets the same model instance and the listeners defined below, so its controls
        // edit the memo in place.
        _editPanelView.setUp(
                _onFontButtonClicked,
                _onSeekBarChangeListener,
                _onGridViewPagerItemClickedListener,
                _onDueDateButtonClickedListener,
                _onTagItemClickedListener,
                getFragmentManager(),
                _memoModel
        );

        // Apply mode depends on the listener being present when the view is inflated; setting it
        // later does not swap the buttons.
        if (_onApplyButtonClickedListener != null) {
            // change save button to apply button
            ImageButton buttonSave = (ImageButton) view.findViewById(R.id.note_editing_button_save);
            buttonSave.setVisibility(View.GONE);
            ImageButton buttonApply = (ImageButton) view.findViewById(R.id.note_editing_button_apply);
            buttonApply.setVisibility(View.VISIBLE);
        }

        // Moves the note view to the top of its parent's drawing order.
        _noteView.bringToFront();

        showTutorialIfFirstLaunch();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The note view is filled from the model only once the view hierarchy exists;
        // initEditTextView also decides whether the pin shows.
        initEditTextView();
    }

    protected void initEditTextView() {
        _noteView.setUp(_memoModel, false, false);
        _noteView.setOnImageViewTouchListener(_onImageViewTouchListener);
        _noteView.setOnTagViewRemovedListener(_onTagViewRemovedListener);

        // The pin shows only when a widget preference entry exists for this memo id; see
        // setPinVisible.
        setPinVisible(_memoModel.getMemoId());
    }

    public void setMemoModel(MemoModel memoModel) {
        // A null argument falls back to a blank model, so the rest of the fragment can assume
        // _memoModel is set. This method does not refresh the note view or the panel, which keep
        // whatever model they were set up with.
        _memoModel = memoModel == null ? new MemoModel() : memoModel;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i("CUTE_MEMO", "onActivityResult");

        // A gallery pick hands the chosen Uri straight to the crop step. A cancelled or empty
        // result is dropped.
        if (requestCode == PICK_IMAGE_REQUEST) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                Uri uri = data.getData();
                editImage(uri);
            }
        } else if (requestCode == CAMERA_REQUEST) {
            // Camera apps may return an Intent with a Uri, an Intent without one, or no Intent at
            // all. The last two cases fall back to the temp file that setCamera passed as
            // EXTRA_OUTPUT.
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = null;
                if (data != null) {
                    if (data.getData() != null) {
                        // data Uri returned
                        uri = data.getData();
                        editImage(uri);
                    } else {
                        // no data Uri, use the temp file given as output
                        File imageFile = FileHelper.getTempFile();
                        // This finds the photo only if getTempFile gives the same file that
                        // setCamera passed as EXTRA_OUTPUT.
                        uri = Uri.fromFile(imageFile);
                        editImage(uri);
                    }
                } else {
                    // no data Uri or extras Bundle returned
                    File imageFile = FileHelper.getTempFile();
                    uri = Uri.fromFile(imageFile);
                    editImage(uri);
                }
            }
        } else if (requestCode == EDIT_IMAGE_REQUEST) {
            // The cropped picture is read from the file chosen in editImage, not from the returned
            // Intent, because the crop was asked not to return data.
            Uri uri = _editImageUri;
            if (resultCode == Activity.RESULT_OK && uri != null) {
                _noteView.setBackgroundImage(uri);
                // Only the last path segment is stored as the background value. A name that does
                // not parse as an integer is what checkIsCustomBackground later treats as a custom
                // picture.
                String lastPath = uri.getLastPathSegment();

                ImageHelper imageHelper = ImageHelper.getInstance();
                imageHelper.saveSmallImage(uri, lastPath);
                _memoModel.setBackgroundImage(lastPath);
            }
            // Cleared on every crop result, including a cancel, so the next pick or camera shot
            // can start a new crop. The camera temp file is removed at the same point.
            _editImageUri = null;
            FileHelper.removeTempFile();
        }
    }

    /**
     * Opens a chooser for any image picker; the result arrives as PICK_IMAGE_REQUEST.
     */
    protected void setImagePicker() {
        FlurryAgent.logEvent("Custom memo background");
        Log.i("CUTE_MEMO", "setImagePicker");
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(
                Intent.createChooser(intent, getActivity().getString(R.string.image_picker_select_image)),
                PICK_IMAGE_REQUEST
        );
    }

    protected void setCamera() {
        FlurryAgent.logEvent("Camera memo background");
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        // Nothing happens if no app can handle the capture Intent. Otherwise the old temp file is
        // removed first, so the camera writes a fresh file at the path given as EXTRA_OUTPUT.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            FileHelper.removeTempFile();
            // Create the File where the photo should go
            File photoFile = FileHelper.getTempFile();
            Uri photoURI = Uri.fromFile(photoFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

            startActivityForResult(
                    Intent.createChooser(intent, getActivity().getString(R.string.image_picker_select_camera)),
                    CAMERA_REQUEST
            );
        }
    }

    /**
     * Starts the system crop activity on the picked image, sized to the note's background. A call
     * while a crop is already pending, which a non-null _editImageUri marks, is ignored.
     */
    protected void editImage(Uri uri) {
        Log.i("CUTE_MEMO", "editImage");
        if (_editImageUri == null) {
            File imageFile = FileHelper.getCropImageFile();
            Uri outUri = Uri.fromFile(imageFile);
            int width = _noteView.getBackgroundImageWidth();
            int height = _noteView.getBackgroundImageHeight();

            Intent intent = new Intent();
            intent.setAction("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/png");

            intent.putExtra("crop", "true");
            // Aspect and output both use the background's pixel size. For example, a 600 by 400
            // background asks for a 3:2 crop scaled to exactly 600 by 400.
            intent.putExtra("aspectX", width);
            intent.putExtra("aspectY", height);
            intent.putExtra("outputX", width);
            intent.putExtra("outputY", height);
            intent.putExtra("scale", true);

            // With return-data false, the cropped JPEG is written to the crop file, and
            // onActivityResult reads it from there through _editImageUri.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
            intent.putExtra("return-data", false);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("noFaceDetection", true);

            // Set before the activity starts, so that the EDIT_IMAGE_REQUEST branch knows where
            // the output went.
            _editImageUri = outUri;
            startActivityForResult(intent, EDIT_IMAGE_REQUEST);
        }
    }

    public void setOnApplyButtonClickedListener(OnApplyButtonClickedListener onApplyButtonClickedListener) {
        _onApplyButtonClickedListener = onApplyButtonClickedListener;
    }

    public boolean isEdited() {
        return false;
    }

    /**
     * Saves the memo, then builds widget images only if a widget shows this memo. In
     * CuteMemoActivity the callback closes the progress dialog and leaves the editor through
     * onBackPressed. In any other host the listener stays null, so nothing runs once the images
     * are done.
     */
    public void prepareToSave() {
        saveModel();

        ImageHelper.OnImageGeneratedListener listener = null;
        Activity activity = getActivity();
        if (activity != null && activity instanceof CuteMemoActivity) {

            listener = new ImageHelper.OnImageGeneratedListener() {
                @Override
                public void onImageGenerated() {
                    // The activity is read again when the callback fires, because the fragment may
                    // have been detached while the images were generated.
                    Activity activity = getActivity();
                    if (activity != null && activity instanceof CuteMemoActivity) {
                        ((CuteMemoActivity) activity).dismissProgressDialog();
                        activity.onBackPressed();
                    }
                }
            };
        }
        makeImagesIfNecessary(listener, _memoModel);
    }

    /**
     * Unlike save, apply always generates images through makeImages. Its callback hands the saved
     * model to the apply listener instead of leaving the screen.
     */
    public void prepareToApply() {
        saveModel();

        ImageHelper.OnImageGeneratedListener listener = null;
        Activity activity = getActivity();
        if (activity != null && activity instanceof CuteMemoActivity) {
            listener = new ImageHelper.OnImageGeneratedListener() {
                @Override
                public void onImageGenerated() {
                    Activity activity = getActivity();
                    // As with save, a fragment that has left its activity does nothing more.
                    if (activity != null && activity instanceof CuteMemoActivity) {
                        ((CuteMemoActivity) activity).dismissProgressDialog();
                        if (_onApplyButtonClickedListener != null) {
                            _onApplyButtonClickedListener.onApplyButtonClicked(_memoModel);
                        }
                    }
                }
            };
        }
        makeImages(listener, _memoModel);
    }

    /**
     * Copies the note text and sticker positions into the model, resets both sync flags and stores
     * the model through MemoContract. Sync and the notification refresh run after the save, so
     * they see the stored model.
     */
    public void saveModel() {
        //update content to model
        _memoModel.setContent(_noteView.getContent());

        MemoContract memoContract = MemoContract.getInstance(getActivity());
        _memoModel.setIsSync(false);
        _memoModel.setIsSyncGoogle(false);

        ArrayList<StickerPositionModel> stickerPositionModelArrayList = _noteView.getStickerModelList();
        _memoModel.setStickerPositionModelArrayList(stickerPositionModelArrayList);
        // The returned model replaces the field, so later calls such as getMemoId use what the
        // contract gave back.
        _memoModel = memoContract.save(_memoModel);

        // start sync
        syncIfNecessary();

        // set notification
        setAlarmIfNeeded();
    }

    /**
     * Widget images are regenerated only when a widget holds this memo. Otherwise the listener, if
     * there is one, runs at once and no progress dialog is shown.
     */
    public void makeImagesIfNecessary(ImageHelper.OnImageGeneratedListener listener, MemoModel memoModel) {
        LocalReadWriteHelper localReadWriteHelper = LocalReadWriteHelper.sharedInstance(getActivity());
        // A widget's id is stored under the memo id in "memo_id" (large) and "memo_id_small".
        // Zero in both is taken to mean no widget.
        int appWidgetId = localReadWriteHelper.getIntPreference("memo_id", Long.toString(memoModel.getMemoId()));
        int smallAppWidgetId = localReadWriteHelper.getIntPreference("memo_id_small", Long.toString(memoModel.getMemoId()));

        if (smallAppWidgetId == 0 && appWidgetId == 0) {
            // do not have the widget
            if (listener != null) {
                listener.onImageGenerated();
            }
        } else {
            // The progress dialog is shown only in CuteMemoActivity, where the save and apply
            // callbacks dismiss it.
            Activity activity = getActivity();
            if (activity != null && activity instanceof CuteMemoActivity) {
                ((CuteMemoActivity) activity).showProgressDialog();
            }

            ImageHelper imageHelper = ImageHelper.getInstance();
            imageHelper.addAnImmediateTaskForGeneratingImageFiles(getActivity(), memoModel.getMemoId(), listener);
        }
    }

    /**
     * Always queues image generation for the memo, whether or not a widget exists, and shows the
     * progress dialog when hosted by CuteMemoActivity.
     */
    public void makeImages(ImageHelper.OnImageGeneratedListener listener, MemoModel memoModel) {
        Activity activity = getActivity();
        if (activity != null && activity instanceof CuteMemoActivity) {
            ((CuteMemoActivity) activity).showProgressDialog();
        }

        ImageHelper imageHelper = ImageHelper.getInstance();
        imageHelper.addAnImmediateTaskForGeneratingImageFiles(getActivity(), memoModel.getMemoId(), listener);
    }

    /**
     * Share saves first so the generated image reflects the current edits. It then always
     * generates images and shares from the listener, which, unlike in save and apply, is created
     * for any host.
     */
    public void prepareShareMemo() {
        // save
        saveModel();

        ImageHelper.OnImageGeneratedListener listener = new ImageHelper.OnImageGeneratedListener() {
            @Override
            public void onImageGenerated() {
                Activity activity = getActivity();
                if (activity != null && activity instanceof CuteMemoActivity) {
                    ((CuteMemoActivity) activity).dismissProgressDialog();
                }

                shareMemo();
            }
        };
        ImageHelper imageHelper = ImageHelper.getInstance();

        imageHelper.addAnImmediateTaskForGeneratingImageFiles(getActivity(), _memoModel.getMemoId(), listener);
    }

    /**
     * Sends the memo's generated share image through a chooser, then re-enables the button bar
     * that the click listener disabled.
     */
    private void shareMemo() {
        FlurryAgent.logEvent("Memo edit - Sharing button");
        File file = FileHelper.getShareImageFile(_memoModel.getMemoId());
        Intent intent = getShareIntent(file);
        startActivity(Intent.createChooser(intent, getActivity().getString(R.string.share_image_chooser)));

        // This is the only call in this class that turns the bar buttons back on.
        setButtonsClickable(true);
    }

    /**
     * Builds an ACTION_SEND Intent typed image/png that carries the file Uri as EXTRA_STREAM.
     */
    public Intent getShareIntent(File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");

        Uri uri = Uri.fromFile(file);
        // Put the Uri of the image
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        return intent;
    }

    /**
     * First step of setting a due date: shows a date picker seeded from the memo's due date, or
     * else from _selectedDate or the current time. OK copies the year, month and day into
     * _selectedDate and moves on to the time picker; Cancel drops _selectedDate.
     */
    public void showDatePickerDialog() {
        FlurryAgent.logEvent("Set due date");

        Log.i("CUTE_MEMO", "showDatePickerDialog");
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Log.i("CUTE_MEMO", "onDateSet");
                        DatePicker datePicker = ((DatePickerDialog) dialog).getDatePicker();
                        // Each field is read separately, so a failing getter falls back to a fixed
                        // value for that field only, and the other fields keep the picked values.
                        try {
                            _selectedDate.set(Calendar.YEAR, datePicker.getYear());
                        } catch (Exception e) {
                            _selectedDate.set(Calendar.YEAR, 2016);
                        }
                        try {
                            _selectedDate.set(Calendar.MONTH, datePicker.getMonth());
                        } catch (Exception e) {
                            _selectedDate.set(Calendar.MONTH, Calendar.APRIL);
                        }
                        try {
                            _selectedDate.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                        } catch (Exception e) {
                            _selectedDate.set(Calendar.DAY_OF_MONTH, 1);
                        }

                        // _selectedDate carries the picked date through the field; the time picker
                        // then adds the hour and minute to it.
                        showTimePickerDialog();
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Log.i("CUTE_MEMO", "cancel");
                        // clean selected date
                        _selectedDate = null;
                        // check due date before cancel
                        if (_memoModel.getDueDate().isEmpty()) {
                            // there is no due date, set false for isAlarm
                            _memoModel.setIsAlarm(false);
                            // The panel and the note view are updated along with the model, so the
                            // alarm state shown matches a memo that has no due date.
                            _editPanelView.setIsAlarm(false);
                            _noteView.setIsAlarm(false);
                        }
                        dialog.dismiss();
                    }
                    break;
                }
            }
        };

        // _selectedDate survives between dialogs. When the time picker's cancel reopens this
        // picker, a date picked earlier is kept unless the memo already has a due date, which is
        // parsed again below and overrides it.
        if (_selectedDate == null) {
            _selectedDate = Calendar.getInstance();
        }

        String dueDateString = _memoModel.getDueDate();
        if (!dueDateString.isEmpty()) {
            // The due date is stored as text in yyyy-MM-dd HH:mm:ss. A string that fails to parse
            // is logged, and the picker then opens on the current _selectedDate.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date date = sdf.parse(dueDateString);
                _selectedDate.setTime(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int year = _selectedDate.get(Calendar.YEAR);
        int month = _selectedDate.get(Calendar.MONTH);
        int day = _selectedDate.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog;
        // The themed constructor is used from Lollipop on. No OnDateSetListener is passed, because
        // the OK and Cancel buttons set below do all the work.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            datePickerDialog = new DatePickerDialog(getActivity(), R.style.DatePickerDialogTheme, null, year, month, day);
        } else {
            datePickerDialog = new DatePickerDialog(getActivity(), null, year, month, day);
        }
        datePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, getActivity().getString(R.string.select_tag_dialog_ok),
                onClickListener);
        datePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, getActivity().getString(R.string.alert_dialog_cancel),
                onClickListener);
        datePickerDialog.setCancelable(true);
        // Back cancels the picker, but a tap outside it does not.
        datePickerDialog.setCanceledOnTouchOutside(false);
        datePickerDialog.show();
    }

    /**
     * Carries the date being built across the date and time dialogs; null means no selection is in
     * progress.
     */
    protected Calendar _selectedDate;

    /**
     * Second step: shows a 12-hour time picker seeded from _selectedDate. When a time is set, it
     * writes the combined date and time to the model, the panel and the note view.
     */
    public void showTimePickerDialog() {
        Log.i("CUTE_MEMO", "showTimePickerDialog");
        TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minutes) {
                Log.i("CUTE_MEMO", "onTimeSet");
                // Callbacks that arrive while the picker is not on screen are ignored, so only a
                // visible confirmation sets the due date.
                if (timePicker.isShown()) {

                    try {
                        _selectedDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        _selectedDate.set(Calendar.MINUTE, minutes);

                        // Uses the same pattern that the date picker parses, so the string can be
                        // read back. For example, hour 14 and minute 5 end the string in 14:05.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String dateString = sdf.format(_selectedDate.getTime());

                        // set data
                        _memoModel.setDueDate(dateString);
                        _editPanelView.setDueDate(dateString);
                        _noteView.setDueDate(dateString);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Cleared after a set, so the next opening starts again from the memo's due
                    // date.
                    _selectedDate = null;
                }
            }
        };

        // Back or the Cancel button returns to the date picker instead of ending the flow, and
        // _selectedDate is kept for it.
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showDatePickerDialog();
            }
        };

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Log.i("CUTE_MEMO", "cancel");
                        showDatePickerDialog();
                    }
                    break;
                }
            }
        };

        // When no date is in progress, the picker starts from the current time.
        if (_selectedDate == null) {
            _selectedDate = Calendar.getInstance();
        }
        int hour = _selectedDate.get(Calendar.HOUR_OF_DAY);
        int minute = _selectedDate.get(Calendar.MINUTE);

        TimePickerDialog timePickerDialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            timePickerDialog = new TimePickerDialog(getActivity(), R.style.TimePickerDialogTheme,
                    onTimeSetListener, hour, minute, false);
        } else {
            timePickerDialog = new TimePickerDialog(getActivity(), onTimeSetListener, hour, minute, false);
        }

        timePickerDialog.setButton(TimePickerDialog.BUTTON_NEGATIVE, getActivity().getString(R.string.alert_dialog_cancel),
                onClickListener);
        timePickerDialog.setCancelable(true);
        timePickerDialog.setCanceledOnTouchOutside(false);
        timePickerDialog.setOnCancelListener(onCancelListener);

        timePickerDialog.show();
    }

    /**
     * Only the first item of the panel's tag list opens the tag chooser; taps on other positions
     * do nothing here.
     */
    protected AdapterView.OnItemClickListener _onTagItemClickedListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position == 0) {
                // show a tag list
                SelectTagDialog dialog = new SelectTagDialog();
                // The dialog gets the model's current tags as its starting selection and reports
                // back through _onTagSelectedListener.
                dialog.setSelectedTagArrayList(_memoModel.getTagModelArrayList());
                dialog.setOnTagSelectedListener(_onTagSelectedListener);
                dialog.show(getFragmentManager(), dialog.getClass().getName());
            }
        }
    };

    /**
     * Replaces the model's tag list with the chosen one and pushes the same list to both views.
     */
    protected OnTagSelectedListener _onTagSelectedListener = new OnTagSelectedListener() {
        @Override
        public void onTagSelected(ArrayList<EvernoteTagModel> evernoteTagModelArrayList) {
            _memoModel.setTagModelArrayList(evernoteTagModelArrayList);
            _noteView.setEvernoteTagModelArrayList(evernoteTagModelArrayList);
            _editPanelView.setEvernoteTagModelArrayList(evernoteTagModelArrayList);
        }
    };

    /**
     * Disables every bar button before acting, so a second tap cannot start another save, share or
     * apply while images are being generated.
     */
    protected View.OnClickListener _onButtonBarButtonClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setButtonsClickable(false);

            switch (v.getId()) {
                case R.id.note_editing_button_save:
                    FlurryAgent.logEvent("Save button");
                    prepareToSave();
                    break;
                case R.id.note_editing_button_cancel:
                    // Cancel leaves without saving. If the fragment has no activity the call
                    // throws, and the exception is only logged.
                    try {
                        // send a cancel event
                        getActivity().onBackPressed();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.note_editing_button_share:
                    // save
                    prepareShareMemo();
                    break;
                case R.id.note_editing_button_apply:
                    prepareToApply();
                    break;
            }
        }
    };

    /**
     * Each slider maps its progress to one model field and repaints the note. Moves are ignored
     * while the remove-background dialog is open.
     */
    protected SeekBar.OnSeekBarChangeListener _onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!_isShowingDialog) {
                int color;
                try {
                    switch (seekBar.getId()) {
                        // A hue change also resets the black-white and alpha sliders from the new
                        // color. Like every background slider, it clears the background image
                        // value.
                        case R.id.note_editing_panel_background_color_color:
                            color = ColorCalculationHelper.calculateColor(progress);
                            _memoModel.setBackgroundColor(color);
                            _memoModel.setBackgroundImage("");
                            _noteView.setNoteBackgroundColor(color, _memoModel.getBackgroundColorBlackWhite(), _memoModel.getBackgroundColorAlpha());

                            _editPanelView.setBackgroundColorBlackWhiteSeekBar(color);
                            _editPanelView.setBackgroundColorAlphaSeekBar(color);
                            break;
                        case R.id.note_editing_panel_background_color_black_white:
                            _memoModel.setBackgroundColorBlackWhite(progress);
                            _memoModel.setBackgroundImage("");
                            _noteView.setNoteBackgroundColor(_memoModel.getBackgroundColor(), progress, _memoModel.getBackgroundColorAlpha());
                            break;
                        case R.id.note_editing_panel_background_color_alpha:
                            // The alpha slider runs in reverse: progress 0 gives fully opaque
                            // alpha 255, and progress 55 gives alpha 200.
                            int alpha = 0xFF - progress;
                            _memoModel.setBackgroundColorAlpha(alpha);
                            _memoModel.setBackgroundImage("");
                            _noteView.setNoteBackgroundColor(_memoModel.getBackgroundColor(), _memoModel.getBackgroundColorBlackWhite(), alpha);
                            break;
                        case R.id.note_editing_panel_font_size:
                            // Font size starts at 5, so progress 10 gives size 15.
                            int fontSize = 5 + progress;
                            _memoModel.setFontSize(fontSize);
                            _noteView.setTextSize(fontSize);
                            break;
                        case R.id.note_editing_panel_font_color:
                            color = ColorCalculationHelper.calculateFontColor(progress);
                            _memoModel.setFontColor(color);
                            _noteView.setTextColor(color);
                            break;
                    }
                } catch (Exception e) {
                    Log.e("CUTE_MEMO", "error: " + e.toString());
                }
            }
        }

        // Touching any background slider while a custom picture is set first asks whether to
        // remove it. Built-in themes are cleared by the slider without asking.
        public void onStartTrackingTouch(SeekBar seekBar) {
            switch (seekBar.getId()) {
                case R.id.note_editing_panel_background_color_color:
                case R.id.note_editing_panel_background_color_black_white:
                case R.id.note_editing_panel_background_color_alpha:
                    if (checkIsCustomBackground()) {
                        showConfirmRemoveBackgroundDialog();
                    }
                    break;
            }
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * A sticker tap adds that sticker to the note view, tied to this memo id.
     */
    protected OnGridViewPagerItemClickedListener _onGridViewPagerItemClickedListener = new OnGridViewPagerItemClickedListener() {
        @Override
        public void onStickerClicked(int stickerId) {
            _noteView.addSticker(stickerId, _memoModel.getMemoId());
        }

        @Override
        public void onBackgroundThemeClicked(int backgroundId) {
            // Background id 0 opens the gallery and id 3 opens the camera. Any other id indexes
            // BACKGROUND_RESOURCES_ARRAY and is stored as its decimal text, for example 5 as "5",
            // which checkIsCustomBackground treats as a built-in theme.
            if (backgroundId == 0) {
                // open an image picker
                setImagePicker();
            } else if (backgroundId == 3) {
                // open camera
                setCamera();
            } else {
                // change backgroundImage
                _noteView.setBackgroundImage(Utilities.BACKGROUND_RESOURCES_ARRAY[backgroundId]);
                _memoModel.setBackgroundImage(Integer.toString(backgroundId));
            }
        }
    };

    /**
     * Bold and italic are toggled in the model, and the note is restyled from both flags.
     * Underline is toggled by the note view, and its result is copied back into the model.
     */
    protected View.OnClickListener _onFontButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.note_editing_panel_font_button_bold:
                    boolean isBold = _memoModel.toggleIsBold();
                    _noteView.setTextViewStyle(_memoModel.isItalic(), isBold);
                    break;
                case R.id.note_editing_panel_font_button_underline:
                    boolean isUnderline = _noteView.toggleUnderlineTextView();
                    _memoModel.setIsUnderline(isUnderline);
                    break;
                case R.id.note_editing_panel_font_button_italic:
                    boolean isItalic = _memoModel.toggleIsItalic();
                    _noteView.setTextViewStyle(isItalic, _memoModel.isBold());
                    break;
                case R.id.note_editing_panel_font_button_alignment:
                    // Alignment cycles through the enum in declaration order and wraps: with three
                    // constants, ordinal 2 moves to ordinal 0.
                    MemoModel.TEXT_ALIGNMENT[] textAlignmentArray = MemoModel.TEXT_ALIGNMENT.values();
                    MemoModel.TEXT_ALIGNMENT textAlignment = textAlignmentArray[(_memoModel.getTextAlignment().ordinal() + 1) % textAlignmentArray.length];
                    _noteView.setTextViewTextAlignment(textAlignment);
                    _editPanelView.setTextAlignmentIcon(textAlignment);
                    _memoModel.setTextAlignment(textAlignment);
                    break;
            }
        }
    };

    /**
     * The no-due-date button works as a toggle. With no date it starts the picker; with a date it
     * clears the date and turns the alarm off.
     */
    protected View.OnClickListener _onDueDateButtonClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.edit_panel_due_date_change_button:
                    showDatePickerDialog();
                    break;
                case R.id.edit_panel_due_date_no_due_date_button:
                    // if dueDate is empty, setup dueDate; otherwise clear it
                    if (_memoModel.getDueDate().isEmpty()) {
                        showDatePickerDialog();
                    } else {
                        _memoModel.setDueDate("");
                        _editPanelView.setDueDate("");
                        _noteView.setDueDate("");

                        _memoModel.setIsAlarm(false);
                        _editPanelView.setIsAlarm(false);
                        _noteView.setIsAlarm(false);
                    }

                    break;
                case R.id.edit_panel_due_date_alarm_button:
                    FlurryAgent.logEvent("Alarm on/off");
                    boolean isAlarm = _memoModel.isAlarm();
                    // The alarm can always be turned off, but it is turned on only when a due date
                    // exists; with no due date, the tap does nothing.
                    if (isAlarm || !_memoModel.getDueDate().isEmpty()) {
                        isAlarm = _memoModel.toggleIsAlarm();
                        _editPanelView.setIsAlarm(isAlarm);
                        _noteView.setIsAlarm(isAlarm);
                    }
                    break;
            }
        }
    };

    /**
     * An empty value means no picture, and an integer string is a built-in theme index; any other
     * text counts as a custom picture. The parsed value is not used, only whether parsing
     * succeeds.
     */
    public boolean checkIsCustomBackground() {
        boolean isCustomBackground = false;
        String backgroundImage = _memoModel.getBackgroundImage();
        if (!backgroundImage.isEmpty()) {
            try {
                Integer image = Integer.parseInt(backgroundImage);
            } catch (NumberFormatException e) {
                // if can't parse, there is a custom picture
                isCustomBackground = true;
            }
        }
        return isCustomBackground;
    }


    /**
     * Asks whether to drop the custom picture. Confirm clears it and repaints the stored color,
     * and either answer lifts the _isShowingDialog block on the sliders. setCancelable(false)
     * keeps back from closing the dialog without an answer.
     */
    private void showConfirmRemoveBackgroundDialog() {
        _isShowingDialog = true;
        CustomAlertDialog customAlertDialog = new CustomAlertDialog();
        Bundle bundle = new Bundle();
        bundle.putString("message", getActivity().getString(R.string.edit_panel_remove_background_message));
        customAlertDialog.setArguments(bundle);

        customAlertDialog.setOnAlertDialogDismissListener(new OnAlertDialogDismissListener() {
            @Override
            public void confirm() {
                _memoModel.setBackgroundImage("");
                _noteView.setNoteBackgroundColor(_memoModel.getBackgroundColor(), _memoModel.getBackgroundColorBlackWhite(), _memoModel.getBackgroundColorAlpha());
                _isShowingDialog = false;
            }

            @Override
            public void cancel() {
                _isShowingDialog = false;
            }
        });

        customAlertDialog.setCancelable(false);

        customAlertDialog.show(getFragmentManager(), customAlertDialog.getClass().getName());
    }

    /**
     * Shows the pin when either widget preference file has a key for this memo id, whatever its
     * value. makeImagesIfNecessary reads the same files but checks the stored value.
     */
    public void setPinVisible(long memoId) {
        // check whether the pin should show or not
        SharedPreferences largeSharedPreferences = getActivity().getSharedPreferences("memo_id", 0);
        boolean isLargeExist = largeSharedPreferences.contains(Long.toString(memoId));
        SharedPreferences smallSharedPreferences = getActivity().getSharedPreferences("memo_id_small", 0);
        boolean isSmallExist = smallSharedPreferences.contains(Long.toString(memoId));
        if (isLargeExist || isSmallExist) {
            _pinImageView.setVisibility(View.VISIBLE);
        } else {
            _pinImageView.setVisibility(View.GONE);
        }

    }


    @Override
    public void onDestroy() {
        Log.i("CUTE_MEMO", "onDestroy");
        super.onDestroy();
        // Releases the drawables held by the panel and the note view and drops both references;
        // after this both view fields are null.
        ImageHelper.unbindDrawables(_editPanelView);
        ImageHelper.unbindDrawables(_noteView);
        _editPanelView = null;
        _noteView = null;
        System.gc();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs the full saveModel path, including sync and the notification refresh, and returns the
     * stored model without generating images.
     */
    public MemoModel getUpdatedMemoModelForSave() {
        saveModel();

        return _memoModel;
    }

    private OnTagViewRemovedListener _onTagViewRemovedListener = new OnTagViewRemovedListener() {
        @Override
        public void removeTag(EvernoteTagModel evernoteTagModel) {
            ArrayList<EvernoteTagModel> evernoteTagModelArrayList = _memoModel.getTagModelArrayList();
            int size = evernoteTagModelArrayList.size();
            for (int i = 0; i < size; i++) {
                EvernoteTagModel model = evernoteTagModelArrayList.get(i);
                // Removes the first tag whose id matches; for tags with ids 4, 7 and 9, removing 7
                // leaves 4 and 9. The list is edited in place, then set back on the model and
                // pushed to both views.
                if (model.getTagId() == evernoteTagModel.getTagId()) {
                    evernoteTagModelArrayList.remove(i);
                    break;
                }
            }
            _memoModel.setTagModelArrayList(evernoteTagModelArrayList);
            _noteView.setEvernoteTagModelArrayList(evernoteTagModelArrayList);
            // A failure in the panel update is only logged, so the model and the note view keep
            // the removal.
            try {
                _editPanelView.setEvernoteTagModelArrayList(evernoteTagModelArrayList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Each save either schedules or cancels the memo's notification. It is added only when there
     * is a due date, the alarm is on and the memo is visible, and it is removed by memo id in
     * every other case.
     */
    public void setAlarmIfNeeded() {
        // refresh the notification for the current due date and alarm
        String dueDateString = _memoModel.getDueDate();
        NotificationHelper notificationHelper = NotificationHelper.getInstance(getActivity().getApplicationContext());

        // if set up due date, add notification
        if (!dueDateString.isEmpty() && _memoModel.isAlarm() && _memoModel.isVisible()) {
            Log.i("CUTE_MEMO", "add notification");
            notificationHelper.addNotification(_memoModel);
        } else {
            Log.i("CUTE_MEMO", "remove notification");
            notificationHelper.removeNotification(_memoModel.getMemoId());
        }
    }

    /**
     * The instanceof check also fails for a null activity, so a detached fragment does not start a
     * sync.
     */
    public void syncIfNecessary() {
        // sync only when hosted by the main activity
        Activity activity = getActivity();
        if (activity instanceof CuteMemoActivity) {
            SyncHelper.performSync((CuteMemoActivity) activity);
        }
    }

    /**
     * The tutorial is skipped in FloatingActivity and shown until both first-launch keys exist in
     * the util preferences. This method only reads those keys.
     */
    private void showTutorialIfFirstLaunch() {
        if (!(getActivity() instanceof FloatingActivity)) {
            SharedPreferences util = getActivity().getSharedPreferences("util", 0);
            if (!util.contains("first_launched_editing") || !util.contains("first_launched_editing_sticker")) {
                // show tutorial dialog
                TutorialTagDialog dialog = new TutorialTagDialog();
                dialog.show(getFragmentManager(), dialog.getClass().getName());
            }
        }
    }

    /**
     * getView is null before inflation and after the view is destroyed, and in that case the
     * buttons are left alone.
     */
    private void setButtonsClickable(boolean isClickable) {
        View view = getView();
        if (view != null) {
            view.findViewById(R.id.note_editing_button_save).setEnabled(isClickable);
            view.findViewById(R.id.note_editing_button_cancel).setEnabled(isClickable);
            view.findViewById(R.id.note_editing_button_share).setEnabled(isClickable);
            view.findViewById(R.id.note_editing_button_apply).setEnabled(isClickable);
        }
    }
}
