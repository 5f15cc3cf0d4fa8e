/*
 * Builds the home page: inflates the layout, wires the manage and exit buttons to one shared click
 * listener, and fills five instruction text views from string resources. When its view is
 * destroyed it passes the root view to ImageHelper.unbindDrawables and then asks for a garbage
 * collection.
 */
package com.pelronex.google.cutememo.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelronex.google.cutememo.R;
import com.pelronex.google.cutememo.helper.ImageHelper;

public class HomePageFragment extends Fragment {
    private View.OnClickListener _onClickListener = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.home_page_layout, container, false);

        ImageButton manageButton = (ImageButton) rootView.findViewById(R.id.home_page_manage_notes_button);
        ImageButton exitButton = (ImageButton) rootView.findViewById(R.id.home_page_exit_button);

        // The listener is read only here, so setOnClickListener must be called before the view is
        // created; a later call does not reach buttons already built. Both buttons share it and it
        // receives the clicked view, which is how it can tell them apart.
        if(_onClickListener != null) {
            manageButton.setOnClickListener(_onClickListener);
            exitButton.setOnClickListener(_onClickListener);
        }

        // show guided text content
        TextView howToTextView = (TextView) rootView.findViewById(R.id.how_to_text_view_1);
        howToTextView.setText(getString(R.string.home_page_instruction_1));
        howToTextView = (TextView) rootView.findViewById(R.id.how_to_text_view_2);
        howToTextView.setText(getString(R.string.home_page_instruction_2));
        howToTextView = (TextView) rootView.findViewById(R.id.how_to_text_view_3);
        howToTextView.setText(getString(R.string.home_page_instruction_3));
        howToTextView = (TextView) rootView.findViewById(R.id.how_to_text_view_4);
        howToTextView.setText(getString(R.string.home_page_instruction_4));
        howToTextView = (TextView) rootView.findViewById(R.id.how_to_text_view_5);
        howToTextView.setText(getString(R.string.home_page_instruction_5));

        return rootView;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        _onClickListener = onClickListener;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unbind the drawables
        View rootView = this.getView();
        // getView() still returns the root view inside onDestroyView, so its drawables can be
        // handed over before the view is dropped.
        if (rootView != null) {
            ImageHelper.unbindDrawables(rootView);
        }
        // System.gc() only asks the runtime to collect.
        System.gc();
    }
}
