/*
 * Shows each item, a string resource id, as the text of a setting-dialog cell. The setting cell
 * layout is inflated only when no recycled view is passed in. The constructors pass their resource
 * argument to ArrayAdapter, but getView always inflates its own layout.
 */
package com.pelronex.google.cutememo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelronex.google.cutememo.R;

import java.util.List;

public class SettingListDialogAdapter extends ArrayAdapter<Integer> {

	public SettingListDialogAdapter(Context context, int resource) {
		super(context, resource);
	}

	public SettingListDialogAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}

	public SettingListDialogAdapter(Context context, int resource, Integer[] objects) {
		super(context, resource, objects);
	}

	public SettingListDialogAdapter(Context context, int resource, int textViewResourceId, Integer[] objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public SettingListDialogAdapter(Context context, int resource, List<Integer> objects) {
		super(context, resource, objects);
	}

	public SettingListDialogAdapter(Context context, int resource, int textViewResourceId, List<Integer> objects) {
		super(context, resource, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.setting_list_dialog_cell, parent, false);
		}		

		final TextView textView = (TextView) convertView.findViewById(R.id.setting_list_dialog_cell_text_view);
		
		final Integer stringRes = getItem(position);
		// intValue selects the setText overload that takes a string resource id, so the cell shows
		// the resolved text rather than the number. A null item would throw here.
		textView.setText(stringRes.intValue());

		return convertView;
	}
}
