/*
 * Lets the user pick an existing memo or ask for a new one. onCreateView loads every memo through
 * MemoContract and shows them in a list sized to a share of screen height. A row tap or the add
 * button is passed to the OnNoteSelectedListener, and then the dialog dismisses itself. The
 * listener has to be set before the user touches the dialog, because both handlers call it
 * directly.
 */
package com.pelronex.google.cutememo.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.pelronex.google.cutememo.R;
import com.pelronex.google.cutememo.adapter.ManageNotesListAdapter;
import com.pelronex.google.cutememo.contract.MemoContract;
import com.pelronex.google.cutememo.listener.OnNoteSelectedListener;
import com.pelronex.google.cutememo.model.MemoModel;

import java.util.ArrayList;

public class SelectNoteDialog extends DialogFragment
{
    private OnNoteSelectedListener _onNoteSelectedListener;
    /**
     * Kept so the row click handler can get the MemoModel at the tapped position.
     */
    private ManageNotesListAdapter _manageNotesListAdapter;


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
        View view = inflater.inflate(R.layout.select_note_list_dialog_layout, container, false);

        ImageButton addButton = (ImageButton) view.findViewById(R.id.select_note_list_add_button);
        ListView listView = (ListView) view.findViewById(R.id.select_note_list_view);

        addButton.setOnClickListener(_onAddButtonClickedListener);

        MemoContract contract = MemoContract.getInstance(getActivity());

        // Memos are loaded once, each time the view is created. Memos added while the dialog is
        // open do not appear.
        ArrayList<MemoModel> memoModelArrayList = contract.all();
        _manageNotesListAdapter = new ManageNotesListAdapter(getActivity(), R.layout.manage_notes_list_cell, memoModelArrayList);
        _manageNotesListAdapter.setCellResource(R.layout.manage_notes_list_cell);
        listView.setAdapter(_manageNotesListAdapter);
        listView.setOnItemClickListener(_onItemClickListener);
        // Blocking descendant focus lets row taps reach the list's item listener even when a cell
        // has focusable views.
        listView.setDescendantFocusability(ListView.FOCUS_BLOCK_DESCENDANTS);

        setListViewHeight(listView);

        return view;
    }

    private AdapterView.OnItemClickListener _onItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // The tapped position is used directly as the adapter index.
            MemoModel memoModel = _manageNotesListAdapter.getItem(position);
            _onNoteSelectedListener.onNoteSelected(memoModel);
            dismiss();
        }
    };

    public void setOnNoteSelectedListener(OnNoteSelectedListener listener)
    {
        _onNoteSelectedListener = listener;
    }

    private View.OnClickListener _onAddButtonClickedListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId()) {
                case R.id.select_note_list_add_button:
                    // Asks for a new memo instead of passing a model.
                    _onNoteSelectedListener.onNewNoteSelected();
                    dismiss();
                    break;
            }
        }
    };

    /**
     * Sets a fixed height of 30% of the display height, whatever the row count. A screen 1920
     * pixels tall gives (int) 576.0 = 576 pixels.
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
}
