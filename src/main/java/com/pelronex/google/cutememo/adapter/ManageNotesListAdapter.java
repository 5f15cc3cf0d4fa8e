/*
 * Supplies list or grid cells for MemoModel items. Each cell holds a NoteView filled from its
 * item, plus an optional delete button. The cell layout comes from cellResource, which only the
 * List constructor sets; getView falls back to the list-cell layout when it is null, and
 * setCellResource can change it later. Delete taps are reported by position to the listener given
 * to setOnListButtonSelectedListener, and with no listener the button is hidden.
 */
package com.pelronex.google.cutememo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;

import com.pelronex.google.cutememo.R;
import com.pelronex.google.cutememo.listener.OnListButtonSelectedListener;
import com.pelronex.google.cutememo.model.MemoModel;
import com.pelronex.google.cutememo.view.NoteView;

import java.util.List;

public class ManageNotesListAdapter extends ArrayAdapter<MemoModel> {
	/**
	 * Layout inflated for new cells. It is also compared with the grid-cell layout to choose the
	 * last NoteView setup flag.
	 */
	private Integer cellResource;
	/**
	 * When null, every cell hides its delete button; once set, cells bound after that show it.
	 */
	private OnListButtonSelectedListener _onListButtonSelectedListener;

	public ManageNotesListAdapter(Context context, int resource) {
		super(context, resource);
	}

	public ManageNotesListAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}

	public ManageNotesListAdapter(Context context, int resource, MemoModel[] objects) {
		super(context, resource, objects);
	}

	public ManageNotesListAdapter(Context context, int resource, int textViewResourceId, MemoModel[] objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public ManageNotesListAdapter(Context context, int resource, List<MemoModel> objects) {
		super(context, resource, objects);
		cellResource = resource;
	}

	public ManageNotesListAdapter(Context context, int resource, int textViewResourceId, List<MemoModel> objects) {
		super(context, resource, textViewResourceId, objects);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Constructors other than the List one leave this null, so the first getView call fixes it
		// to the list-cell layout.
		if (this.cellResource == null) {
			this.cellResource = R.layout.manage_notes_list_cell;
		}

		// Recycled views are reused without inflating again, so after cellResource changes they
		// keep the layout they were first inflated from.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(this.getContext());
			convertView = inflater.inflate(this.cellResource, parent, false);
		}

		// The listener captures this call's position, so a recycled cell reports the row it was
		// last bound to.
		View.OnClickListener onClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				switch(v.getId()){
				case R.id.list_cell_delete_button:
					_onListButtonSelectedListener.onDeleteButtonClicked(position);
					break;
				default:
					break;
				}
			}
		};
		
		// Button
		ImageButton deleteButton = (ImageButton) convertView.findViewById(R.id.list_cell_delete_button);
		// Visibility is set in both branches because a recycled cell may still carry the other
		// state.
		if(_onListButtonSelectedListener == null){
			deleteButton.setVisibility(View.GONE);			
		}else{   
			deleteButton.setVisibility(View.VISIBLE);
			// A focusable child in a list row would take focus from the row, so the button is made
			// clickable but not focusable.
			deleteButton.setFocusable(false);
			deleteButton.setFocusableInTouchMode(false);
			deleteButton.setClickable(true);
			deleteButton.setOnClickListener(onClickListener);
}

		NoteView noteView = (NoteView) convertView.findViewById(R.id.list_cell_note_view);

		MemoModel currentItem = getItem(position);

		// Reset status
		noteView.setEmpty();

		// The last argument is true for every layout except the grid-cell one; for example the
		// default list-cell layout passes true.
		noteView.setUp(currentItem, true, (this.cellResource != R.layout.manage_notes_grid_cell));

		return convertView;
	}

	public Integer getCellResource() {
		return cellResource;
	}

	public void setCellResource(Integer cellResource) {
		this.cellResource = cellResource;
	}
	
	public void setOnListButtonSelectedListener(OnListButtonSelectedListener onListButtonSelectedListener){
		this._onListButtonSelectedListener = onListButtonSelectedListener;
	}
}
