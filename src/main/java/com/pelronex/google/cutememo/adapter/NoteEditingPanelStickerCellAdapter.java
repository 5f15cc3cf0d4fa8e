/*
 * Fills each sticker-panel cell with the drawable whose resource id is the item at that position.
 * The sticker cell layout is inflated only when no recycled view is passed in. The resource
 * argument of every constructor goes to ArrayAdapter, but getView always inflates its own layout.
 */
package com.pelronex.google.cutememo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.pelronex.google.cutememo.R;

import java.util.List;

public class NoteEditingPanelStickerCellAdapter extends ArrayAdapter<Integer> {

	public NoteEditingPanelStickerCellAdapter(Context context, int resource) {
		super(context, resource);
	}

	public NoteEditingPanelStickerCellAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}

	public NoteEditingPanelStickerCellAdapter(Context context, int resource, Integer[] objects) {
		super(context, resource, objects);
	}

	public NoteEditingPanelStickerCellAdapter(Context context, int resource, int textViewResourceId, Integer[] objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public NoteEditingPanelStickerCellAdapter(Context context, int resource, List<Integer> objects) {
		super(context, resource, objects);
	}

	public NoteEditingPanelStickerCellAdapter(Context context, int resource, int textViewResourceId, List<Integer> objects) {
		super(context, resource, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.note_editing_panel_sticker_cell, parent, false);
		}		

		// The item is an Integer resource id. Passing it to setImageResource unboxes it, so a null
		// item would throw NullPointerException.
		Integer imageResource = getItem(position);	
		ImageView stickerImageView = (ImageView) convertView.findViewById(R.id.note_editing_button_sticker_cell_image_view);
		// The image is set on every call, so a recycled cell always shows the sticker for its
		// current position.
		stickerImageView.setImageResource(imageResource);
		return convertView;
	}

}
