/*
 * Shows the note-editing panel's tags, each cell drawing the item's name over a background image.
 * Position 0 gets the "add" background and every later position the plain one, so the item at the
 * head of the list is the one drawn as the add entry. The constructors pass their resource
 * argument to ArrayAdapter, but getView always inflates the tag cell layout.
 */
package com.pelronex.google.cutememo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelronex.google.cutememo.R;
import com.pelronex.google.cutememo.model.EvernoteTagModel;

import java.util.List;

public class NoteEditingPanelTagAdapter extends ArrayAdapter<EvernoteTagModel>{

	public NoteEditingPanelTagAdapter(Context context, int resource) {
		super(context, resource);
	}

	public NoteEditingPanelTagAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}

	public NoteEditingPanelTagAdapter(Context context, int resource, EvernoteTagModel[] objects) {
		super(context, resource, objects);
	}

	public NoteEditingPanelTagAdapter(Context context, int resource, int textViewResourceId, EvernoteTagModel[] objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public NoteEditingPanelTagAdapter(Context context, int resource, List<EvernoteTagModel> objects) {
		super(context, resource, objects);
	}

	public NoteEditingPanelTagAdapter(Context context, int resource, int textViewResourceId, List<EvernoteTagModel> objects) {
		super(context, resource, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.note_editing_panel_tag_cell, parent, false);
		}		

		ImageView backgroundView = (ImageView) convertView.findViewById(R.id.note_editing_panel_tag_cell_background);
		TextView contentTextView = (TextView) convertView.findViewById(R.id.note_editing_panel_tag_cell_text);

		// Both branches set the image because a recycled cell may last have shown the other
		// background. For example, a view first bound at position 0 and reused for position 3
		// switches to the plain background.
		if(position == 0){
			backgroundView.setImageResource(R.drawable.edit_panel_tag_bg_add);
		}else{
			backgroundView.setImageResource(R.drawable.edit_panel_tag_bg);
		}

		// getName is called on the item directly, so every item, the first included, must be
		// non-null.
		EvernoteTagModel model = getItem(position);
		contentTextView.setText(model.getName());

		return convertView;
	}

}
