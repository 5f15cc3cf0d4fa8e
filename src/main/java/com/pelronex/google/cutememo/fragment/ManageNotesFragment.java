/*
 * Shows all stored memos in either a list or a grid, both fed by one shared adapter whose cell
 * layout follows the chosen mode. The mode is read from the "util" preference KEY_VIEW_TYPE when
 * the view is created and written back on each switch. The switch button's tag records which mode
 * the next click leads to. Taps on a memo or its edit button go to the host activity as
 * OnListItemSelectedListener. The delete button asks for confirmation, then removes the memo's
 * images and table row and, for a CuteMemoActivity host, syncs.
 */
package com.pelronex.google.cutememo.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.pelronex.google.cutememo.R;
import com.pelronex.google.cutememo.activity.CuteMemoActivity;
import com.pelronex.google.cutememo.adapter.ManageNotesListAdapter;
import com.pelronex.google.cutememo.contract.MemoContract;
import com.pelronex.google.cutememo.dialog.CustomAlertDialog;
import com.pelronex.google.cutememo.helper.FileHelper;
import com.pelronex.google.cutememo.helper.LocalReadWriteHelper;
import com.pelronex.google.cutememo.helper.SyncHelper;
import com.pelronex.google.cutememo.listener.OnAlertDialogDismissListener;
import com.pelronex.google.cutememo.listener.OnListButtonSelectedListener;
import com.pelronex.google.cutememo.listener.OnListItemSelectedListener;
import com.pelronex.google.cutememo.model.MemoModel;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;

public class ManageNotesFragment extends Fragment {
    public static final int VIEW_TYPE_LIST = 0;
    public static final int VIEW_TYPE_GRID = 1;
    /**
     * Preference key in the "util" file; this class writes only VIEW_TYPE_LIST or VIEW_TYPE_GRID
     * under it.
     */
    public static final String KEY_VIEW_TYPE = "view_type";

    /**
     * Built by the first updateData call and shared by both views until onDestroy drops it.
     */
    private ManageNotesListAdapter _manageNotesListAdapter;
    private OnListItemSelectedListener _onListItemSelectedListener;
    private View.OnClickListener _onAddClickListener;
    /**
     * Replaced by each updateData call; the delete confirmation removes entries from it by
     * position.
     */
    private ArrayList<MemoModel> _memoModelArrayList;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the activity does not implement the interface, the failed cast is logged and the
            // field stays null. clickedToModel then catches the exception raised by calling
            // through it.
            _onListItemSelectedListener = (OnListItemSelectedListener) activity;
        } catch (Exception ex) {
            Log.e("CUTE_MEMO", "error: " + ex.toString());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.manage_notes_layout, container, false);

        ImageButton changeViewButton = (ImageButton) rootView.findViewById(R.id.manage_notes_change_button);
        // _onClickListener is a field initialiser, so it already exists here. The add button gets
        // whatever setOnAddClickListener set before this point, or no listener at all.
        changeViewButton.setOnClickListener(_onClickListener);

        ImageButton addButton = (ImageButton) rootView.findViewById(R.id.manage_notes_add_button);
        addButton.setOnClickListener(_onAddClickListener);

        return rootView;
    }

    /**
     * Reloads every memo. The first call builds the adapter with the cell layout for the saved
     * mode, and later calls swap its contents with clear and addAll. It does not notify the
     * adapter; updateDataAndView adds that.
     */
    public void updateData() {
        MemoContract memoContract = MemoContract.getInstance(getActivity());
        _memoModelArrayList = memoContract.all();

        if (_manageNotesListAdapter == null) {
            int viewType = LocalReadWriteHelper.sharedInstance(getActivity()).getIntPreference("util", KEY_VIEW_TYPE);
            int cellResource;
            // default sits on the list case, so any saved value other than VIEW_TYPE_GRID picks
            // the list layout.
            switch (viewType) {
                default:
                case VIEW_TYPE_LIST :
                    cellResource = R.layout.manage_notes_list_cell;
                    break;

                case VIEW_TYPE_GRID :
                    cellResource = R.layout.manage_notes_grid_cell;
                    break;
            }

            _manageNotesListAdapter = new ManageNotesListAdapter(getActivity(), cellResource, _memoModelArrayList);
            _manageNotesListAdapter.setOnListButtonSelectedListener(_onListButtonSelectedListener);
        } else {
            _manageNotesListAdapter.clear();
            _manageNotesListAdapter.addAll(_memoModelArrayList);
        }
    }

    public void updateDataAndView() {
        updateData();
        // updateData always leaves an adapter in place, so this notify call always has one to
        // reach.
        _manageNotesListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        int viewType = LocalReadWriteHelper.sharedInstance(getActivity()).getIntPreference("util", KEY_VIEW_TYPE);
        // Rebuilds whichever view matches the saved mode; the chosen change method saves that mode
        // again.
        switch (viewType) {
            default:
            case VIEW_TYPE_LIST :
                changeToListView();
                break;

            case VIEW_TYPE_GRID :
                changeToGridView();
                break;
        }
    }

    /**
     * Does nothing without a view. Otherwise it refreshes the data and detaches the shared adapter
     * from the grid before the list takes it, so only one view holds it at a time. Last, it saves
     * the list mode.
     */
    public void changeToListView() {

        View rootView = this.getView();
        if (rootView != null) {
            updateData();

            // hide and remove grid view first
            GridView gridView = (GridView) rootView.findViewById(R.id.manage_notes_grid_view);
            gridView.setVisibility(View.GONE);
            gridView.removeAllViewsInLayout();
            gridView.setAdapter(null);

            ListView listView = (ListView) rootView.findViewById(R.id.manage_notes_list_view);
            listView.setVisibility(View.VISIBLE);
            _manageNotesListAdapter.setCellResource(R.layout.manage_notes_list_cell);
            listView.setAdapter(_manageNotesListAdapter);
            listView.setOnItemClickListener(_onItemClickListener);
            // Blocking descendant focus keeps buttons inside a cell from taking focus, which would
            // otherwise stop row taps from reaching _onItemClickListener.
            listView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

            ImageButton changeButton = (ImageButton) rootView.findViewById(R.id.manage_notes_change_button);
            changeButton.setImageResource(R.drawable.manage_button_grid);
            // The tag names the mode the next click switches to: a grid icon with a grid tag means
            // the button now leads to the grid.
            changeButton.setTag(R.drawable.manage_button_grid);

            // set scroll behaviour
            ImageLoader imageLoader = ImageLoader.getInstance();
            // The image loader keeps loading during a normal scroll and pauses only during a fling
            // (pauseOnScroll false, pauseOnFling true).
            PauseOnScrollListener myListener = new PauseOnScrollListener(imageLoader, false, true);
            listView.setOnScrollListener(myListener);

            // save view type to shared preference
            LocalReadWriteHelper.sharedInstance(getActivity()).savePreference("util", KEY_VIEW_TYPE, VIEW_TYPE_LIST);
        }
    }

    /**
     * Mirrors changeToListView for the grid. It moves the shared adapter from the list to the grid
     * and uses the grid cell. It points the button back to the list and saves the grid mode.
     */
    public void changeToGridView() {

        View rootView = this.getView();
        if (rootView != null) {
            updateData();

            // hide and remove list view first
            ListView listView = (ListView) rootView.findViewById(R.id.manage_notes_list_view);
            listView.setVisibility(View.GONE);
            listView.removeAllViewsInLayout();
            listView.setAdapter(null);

            GridView gridView = (GridView) rootView.findViewById(R.id.manage_notes_grid_view);
            gridView.setVisibility(View.VISIBLE);
            _manageNotesListAdapter.setCellResource(R.layout.manage_notes_grid_cell);
            gridView.setAdapter(_manageNotesListAdapter);
            gridView.setOnItemClickListener(_onItemClickListener);
            gridView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

            ImageButton changeButton = (ImageButton) rootView.findViewById(R.id.manage_notes_change_button);
            changeButton.setImageResource(R.drawable.manage_button_list);
            changeButton.setTag(R.drawable.manage_button_list);

            // set scroll behaviour
            ImageLoader imageLoader = ImageLoader.getInstance();
            PauseOnScrollListener myListener = new PauseOnScrollListener(imageLoader, false, true);
            gridView.setOnScrollListener(myListener);

            // save view type to shared preference
            LocalReadWriteHelper.sharedInstance(getActivity()).savePreference("util", KEY_VIEW_TYPE, VIEW_TYPE_GRID);
        }
    }

    private View.OnClickListener _onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            switch (view.getId()) {
                case R.id.manage_notes_change_button :
                    // Reads the drawable id stored as the tag by the change methods: a grid tag
                    // switches to the grid, a list tag to the list.
                    switch ((int) view.getTag()) {
                        case R.drawable.manage_button_grid :
                            changeToGridView();
                            break;

                        case R.drawable.manage_button_list :
                            changeToListView();
                            break;
                    }
                    break;
            }
        }
    };

    private AdapterView.OnItemClickListener _onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {

            // get model bound to view
            MemoModel model = (MemoModel) parent.getItemAtPosition(position);
            clickedToModel(model);
        }
    };

    /**
     * Passes the model to the host activity; any exception from the call, including one from a
     * missing listener, is printed and dropped.
     */
    private void clickedToModel(MemoModel model) {
        try {
            _onListItemSelectedListener.onListItemSelected(model);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true only when the memo was deleted. Example: for memo id 42, both the "memo_id" and
     * "memo_id_small" preferences are read under key "42". A nonzero int in either blocks deletion
     * with a toast and returns false.
     */
    private boolean deleteModel(MemoModel model) {
        boolean result = false;

        long memoId = model.getMemoId();
        LocalReadWriteHelper localReadWriteHelper = LocalReadWriteHelper.sharedInstance(getActivity());
        int appWidgetId = localReadWriteHelper.getIntPreference("memo_id", Long.toString(memoId));
        int smallAppWidgetId = localReadWriteHelper.getIntPreference("memo_id_small", Long.toString(memoId));

        if (smallAppWidgetId != 0 || appWidgetId != 0) {
            // a memo picker found, can not delete
            Toast.makeText(getActivity(), R.string.error_deleting_memo_pinned, Toast.LENGTH_LONG).show(); // You need to remove memo picker to delete the memo
        } else {    // This memo has no memo picker
            // Step 1: delete images
            FileHelper.deleteTheImages(memoId);
            FileHelper.deleteIfCustomBackground(model);

            // Step 2: delete data in table
            MemoContract memoContract = MemoContract.getInstance(getActivity());
            // The files go before the table row, and each call here reads the model. The caller
            // therefore drops the model from its list only after a true result.
            memoContract.delete(model);

            // Step 3: sync if the activity is a CuteMemoActivity
            Activity activity = getActivity();
            // Any other host skips the sync, but the memo is still reported as deleted.
            if (activity != null && activity instanceof CuteMemoActivity) {
                SyncHelper.performSync((CuteMemoActivity) activity);
            }

            result = true;  // deletion was done successfully
        }

        return result;
    }

    public void setOnAddClickListener(View.OnClickListener onAddClickListener) {
        _onAddClickListener = onAddClickListener;
    }

    private OnListButtonSelectedListener _onListButtonSelectedListener = new OnListButtonSelectedListener() {
        @Override
        public void onDeleteButtonClicked(final int position) {
            CustomAlertDialog customAlertDialog = new CustomAlertDialog();
            customAlertDialog.setOnAlertDialogDismissListener(new OnAlertDialogDismissListener() {
                @Override
                public void confirm() {
                    // position is the one the delete button reported; the item is read from the
                    // adapter only once the user confirms.
                    MemoModel deleteModel = _manageNotesListAdapter.getItem(position);

                    boolean deleted = deleteModel(deleteModel);
                    if (deleted) {
                        // remove memo model from array list and refresh adapter
                        _memoModelArrayList.remove(position);
                        _manageNotesListAdapter.remove(deleteModel);
                        _manageNotesListAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void cancel() {

                }
            });

            Bundle args = new Bundle();
            args.putString("message", getString(R.string.manage_note_delete_memo_message));
            customAlertDialog.setArguments(args);
            customAlertDialog.show(getFragmentManager(), customAlertDialog.getClass().getName());
        }

        @Override
        public void onEditButtonClicked(final int position) {
            // handled the same way as a click on the list item
            MemoModel model = _manageNotesListAdapter.getItem(position);
            clickedToModel(model);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // 釋放記憶體
        if (_manageNotesListAdapter != null) {
            _manageNotesListAdapter.clear();
        }
        _manageNotesListAdapter = null;
        System.gc();
    }
}
