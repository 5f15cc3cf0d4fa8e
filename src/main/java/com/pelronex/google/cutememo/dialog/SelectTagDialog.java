/*
 * Lets the user choose Evernote tags and create new ones in place. The caller can pass in the tags
 * already chosen through setSelectedTagArrayList. onCreateView then loads every stored tag, gives
 * the adapter that preselection and sizes the list. Adding checks the typed name, saves it through
 * EvernoteTagContract, may start an Evernote sync and adds the tag to the list. OK collects the
 * adapter's checked tags, hands them to the OnTagSelectedListener and dismisses, so the listener
 * has to be set before OK is pressed.
 */
package com.pelronex.google.cutememo.dialog;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.pelronex.google.cutememo.R;
import com.pelronex.google.cutememo.activity.CuteMemoActivity;
import com.pelronex.google.cutememo.adapter.SelectTagListAdapter;
import com.pelronex.google.cutememo.contract.EvernoteTagContract;
import com.pelronex.google.cutememo.helper.SyncHelper;
import com.pelronex.google.cutememo.listener.OnTagSelectedListener;
import com.pelronex.google.cutememo.model.EvernoteTagModel;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class SelectTagDialog extends DialogFragment
{
    private OnTagSelectedListener _onTagSelectedListener;
    private SelectTagListAdapter _selectTagAdapter;
    /**
     * Every stored tag, loaded from the contract and used as the adapter's backing list.
     */
    private ArrayList<EvernoteTagModel> _evernoteTagModelArrayList;
    /**
     * Preselection from the caller. It has to be set before onCreateView for those tags to start
     * out checked.
     */
    private ArrayList<EvernoteTagModel> _selectedTagArrayList;

    private EditText _addEditText;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        int mDialogStyle = DialogFragment.STYLE_NO_TITLE;
        int mDialogTheme = android.R.style.Theme_Holo_Dialog_NoActionBar_MinWidth;
        setStyle(mDialogStyle, mDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.select_tag_list_dialog, container, false);

        ImageButton addButton = (ImageButton) view.findViewById(R.id.select_tag_dialog_add_button);
        _addEditText = (EditText) view.findViewById(R.id.select_tag_dialog_edit_text);
        ListView listView = (ListView) view.findViewById(R.id.select_tag_dialog_list_view);
        Button okButton = (Button) view.findViewById(R.id.select_tag_dialog_ok_button);

        addButton.setOnClickListener(_onButtonClickedListener);

        EvernoteTagContract contract = EvernoteTagContract.getInstance(getActivity());
        _evernoteTagModelArrayList = contract.all();
        _selectTagAdapter = new SelectTagListAdapter(getActivity(), R.layout.manage_notes_list_cell, _evernoteTagModelArrayList);
        // If setSelectedTagArrayList was never called, null is passed to the adapter.
        _selectTagAdapter.setSelectedTags(_selectedTagArrayList);
        listView.setAdapter(_selectTagAdapter);
        setListViewHeight(listView);

        okButton.setOnClickListener(_onButtonClickedListener);

        return view;
    }

    /**
     * Accepts a name only if it has some non-space text, has no comma, and getWithName finds no
     * stored tag for it. "   " and "a,b" are rejected, and "work" is rejected when "work" exists.
     * The lookup gets the untrimmed text, so " work" is checked as typed.
     */
    public boolean validateString(String newTagString)
    {
        boolean ret = false;

        if (newTagString == null || newTagString.trim().isEmpty()) {
            ret = false;
        }
        else if (newTagString.contains(",")) {
            ret = false;
        }
        else {
            EvernoteTagContract contract = EvernoteTagContract.getInstance(getActivity());
            EvernoteTagModel existTagModel = contract.getWithName(newTagString);

            ret = (existTagModel == null);
        }

        return ret;
    }

    private View.OnClickListener _onButtonClickedListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId()) {
                case R.id.select_tag_dialog_ok_button:
                    // The adapter keys the checked tags in a LinkedHashMap, so reading values()
                    // gives them in the order they were put in.
                    LinkedHashMap<Long, EvernoteTagModel> checkedPosition = _selectTagAdapter.getSelectedEvernoteTagModel();
                    ArrayList<EvernoteTagModel> selectedTagArrayList = new ArrayList<>();
                    Iterator<EvernoteTagModel> iterator = checkedPosition.values().iterator();

                    while (iterator.hasNext()) {
                        EvernoteTagModel evernoteTagModel = iterator.next();
                        selectedTagArrayList.add(evernoteTagModel);
                    }

                    _onTagSelectedListener.onTagSelected(selectedTagArrayList);

                    dismiss();
                    break;
                case R.id.select_tag_dialog_add_button:
                    FlurryAgent.logEvent("Meno edit - Add Evernote tag");
                    String tagName = _addEditText.getText().toString();
                    // On rejection the field flashes red and keeps its text so the user can fix
                    // it.
                    if (!validateString(tagName)) {
                        validateNewTagError();
                        break;
                    }


                    EvernoteTagModel evernoteTagModel = new EvernoteTagModel();
                    evernoteTagModel.setName(tagName);
                    EvernoteTagContract contract = EvernoteTagContract.getInstance(getActivity());
                    // The list gets the model that save returns, not the local one built above.
                    evernoteTagModel = contract.save(evernoteTagModel);

                    // Sync starts only when auto sync is on and the host is a CuteMemoActivity.
                    // Any exception from starting it is caught, so the tag is still added to the
                    // list.
                    if (SyncHelper.checkEvernoteIsAutoSync(getActivity())) {
                        Activity activity = getActivity();
                        if (activity instanceof CuteMemoActivity) {
                            try {
                                SyncHelper syncHelper = SyncHelper.getInstance((CuteMemoActivity) activity);
                                syncHelper.startSyncEvernote();
                            }
                            catch (Exception e) {
                            }
                        }
                    }

                    // Adding through the adapter shows the tag at once without reloading from the
                    // database.
                    _selectTagAdapter.add(evernoteTagModel);

                    // Clears the field so the next name starts empty.
                    _addEditText.setText("");
                    break;
            }
        }
    };

    public void setOnTagSelectedListener(OnTagSelectedListener listener)
    {
        _onTagSelectedListener = listener;
    }

    /**
     * Adds up the measured heights of at most the first six rows, each divided by 2.5. Six rows of
     * 100 pixels give 6 × 40 = 240.
     */
    private void setListViewHeightBasedOnChildren(ListView listView)
    {
        SelectTagListAdapter listAdapter = (SelectTagListAdapter) listView.getAdapter();
        if (listAdapter != null) {
            int totalHeight = 0;
            for (int i = 0; i < listAdapter.getCount() && i < 6; i++) {
                View listItem = listAdapter.getView(i, null, listView);
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight() / 2.5;
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();
        }
    }

    /**
     * Sets a fixed height of 30% of the display height: 1920 pixels gives 576.
     */
    private void setListViewHeight(ListView listView)
    {
        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        float desiredHeight = displayMetrics.heightPixels * 0.3f;

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = (int) desiredHeight;
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    public void setSelectedTagArrayList(ArrayList<EvernoteTagModel> selectedTagArrayList)
    {
        _selectedTagArrayList = selectedTagArrayList;
    }

    /**
     * Animates the field background from light red to transparent over the default duration.
     * ArgbEvaluator blends the two colors on each frame, and the update listener applies the
     * result.
     */
    private void validateNewTagError()
    {
        Integer colorFrom = getResources().getColor(android.R.color.holo_red_light);
        Integer colorTo = getResources().getColor(android.R.color.transparent);
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);

        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animator)
            {
                _addEditText.setBackgroundColor((Integer) animator.getAnimatedValue());
            }
        });

        colorAnimation.start();

    }
}
