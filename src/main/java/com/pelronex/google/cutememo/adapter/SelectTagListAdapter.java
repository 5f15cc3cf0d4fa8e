/*
 * Lists tags with a tick on the selected ones and toggles a tag's selection when its row is
 * tapped. The selection lives in a LinkedHashMap keyed by tag id, which every constructor creates
 * empty through init. setSelectedTags adds preset tags, and getSelectedEvernoteTagModel hands back
 * the live map so the caller can read the result. Because the map outlives cell recycling, ticks
 * are redrawn from it on each getView rather than kept in the views.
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

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SelectTagListAdapter extends ArrayAdapter<EvernoteTagModel>{
	/**
	 * Keyed by tag id, so two models with the same id count as one selection; iteration follows
	 * the order in which tags were first added.
	 */
	private LinkedHashMap<Long, EvernoteTagModel> _selectedEvernoteTagModel;

	public SelectTagListAdapter(Context context, int resource) {
		super(context, resource);

		init();
	}

	public SelectTagListAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);

		init();
	}

	public SelectTagListAdapter(Context context, int resource, EvernoteTagModel[] objects) {
		super(context, resource, objects);

		init();
	}

	public SelectTagListAdapter(Context context, int resource, int textViewResourceId, EvernoteTagModel[] objects) {
		super(context, resource, textViewResourceId, objects);

		init();
	}

	public SelectTagListAdapter(Context context, int resource, List<EvernoteTagModel> objects) {
		super(context, resource, objects);

		init();
	}

	public SelectTagListAdapter(Context context, int resource, int textViewResourceId, List<EvernoteTagModel> objects){
		super(context, resource, textViewResourceId, objects);

		init();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.select_tag_dialog_list_cell, parent, false);
		}		

		final TextView nameTextView = (TextView) convertView.findViewById(R.id.select_tag_dialog_list_cell_text_view);
		final ImageView tickImageView = (ImageView) convertView.findViewById(R.id.select_tag_dialog_list_cell_tick);
		
		final EvernoteTagModel model = getItem(position);
		nameTextView.setText(model.getName());
		
		// The tick follows the map on every bind, so a recycled row never keeps the tick of the
		// tag it showed before.
		if(_selectedEvernoteTagModel.containsKey(model.getTagId())){
			tickImageView.setVisibility(View.VISIBLE);
		}else{
			tickImageView.setVisibility(View.INVISIBLE);
		}
		
		// The handler captures this call's model and tick view. Each bind replaces the row's
		// listener, so a tap always acts on the tag the row currently shows.
		View.OnClickListener onClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				final long tagId = model.getTagId();
				// Deselecting and then selecting a tag again removes and re-inserts it, which
				// moves it to the end of the map's order.
				if(_selectedEvernoteTagModel.containsKey(tagId)){
					_selectedEvernoteTagModel.remove(tagId);
					tickImageView.setVisibility(View.INVISIBLE);
				}else{
					_selectedEvernoteTagModel.put(tagId, model);
					tickImageView.setVisibility(View.VISIBLE);
				}
			}
		};
		
		convertView.setOnClickListener(onClickListener);
		
		return convertView;
	}

	/**
	 * Called by each constructor after super, so the map exists before any getView call.
	 */
	private void init(){
		_selectedEvernoteTagModel = new LinkedHashMap<Long, EvernoteTagModel>();
	}
	
	private void setSelectedEvernoteTagModel(LinkedHashMap<Long, EvernoteTagModel> selectedEvernoteTagModel){
		this._selectedEvernoteTagModel = selectedEvernoteTagModel != null ? selectedEvernoteTagModel : new LinkedHashMap<Long, EvernoteTagModel>();
	}	
	
	/**
	 * Returns the map itself rather than a copy, so later taps keep changing what the caller
	 * holds.
	 */
	public LinkedHashMap<Long, EvernoteTagModel> getSelectedEvernoteTagModel(){
		return this._selectedEvernoteTagModel;
	}
	
	/**
	 * Adds to the existing selection instead of replacing it, and a null list changes nothing. A
	 * repeated tag id overwrites the earlier model but keeps its original place in the order.
	 */
	public void setSelectedTags(ArrayList<EvernoteTagModel> tagArrayList) {
		if( tagArrayList != null){
			if(this._selectedEvernoteTagModel == null){
				this._selectedEvernoteTagModel = new LinkedHashMap<Long, EvernoteTagModel>();
			}
			for(EvernoteTagModel tag : tagArrayList){
				this._selectedEvernoteTagModel.put(tag.getTagId(), tag);
			}
		}
	}
}
