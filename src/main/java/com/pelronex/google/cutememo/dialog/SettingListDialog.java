/*
 * Shows a titled list of string resources and reports taps to a listener supplied by the caller.
 * The resource ids and an optional title id arrive as fragment arguments under KEY_RESOURCES and
 * KEY_TITLE. onCreateView builds a SettingListDialogAdapter from the ids and attaches the click
 * listener. The listener is attached only there, so setOnItemClickListener has to be called before
 * the view is created or the taps are not reported.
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
import android.widget.ListView;
import android.widget.TextView;

import com.pelronex.google.cutememo.R;
import com.pelronex.google.cutememo.adapter.SettingListDialogAdapter;

import java.util.ArrayList;

public class SettingListDialog extends DialogFragment
{
    public static final String KEY_RESOURCES = "resources";
    public static final String KEY_TITLE = "title";

    /**
     * Supplied by the caller and read only in onCreateView.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Drops the title bar and uses a Holo dialog theme with a minimum width.
        int mDialogStyle = DialogFragment.STYLE_NO_TITLE;
        int mDialogTheme = android.R.style.Theme_Holo_Dialog_NoActionBar_MinWidth;
        setStyle(mDialogStyle, mDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.setting_list_dialog_layout, container, false);

        TextView titleTextView = (TextView) view.findViewById(R.id.setting_list_dialog_title);
        ListView listView = (ListView) view.findViewById(R.id.setting_list_dialog_list_view);

        Bundle args = getArguments();
        // Without arguments the list stays empty and the layout's own title text stays.
        if (args != null) {
            // String resource ids, one per row.
            ArrayList<Integer> stringRes = args.getIntegerArrayList(KEY_RESOURCES);

            SettingListDialogAdapter adapter = new SettingListDialogAdapter(getActivity(), R.layout.setting_list_dialog_cell, stringRes);
            listView.setAdapter(adapter);

            // With no listener set, rows are shown but tapping them does nothing.
            if (mOnItemClickListener != null) {
                listView.setOnItemClickListener(mOnItemClickListener);
            }

            // A title of 0 means no title was given, and the layout's own title text stays.
            Integer title = args.getInt(KEY_TITLE, 0);
            if (title != 0) {
                titleTextView.setText(title);
            }
        }

        return view;
    }

    /**
     * Sets a fixed height of 20% of the display height: 1920 pixels gives 384.
     */
    private void setListViewHeight(ListView listView)
    {
        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        float desiredHeight = displayMetrics.heightPixels * 0.2f;

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = (int) desiredHeight;
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
    {
        mOnItemClickListener = listener;
    }

}
