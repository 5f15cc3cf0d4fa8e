/*
 * Shows the tutorial layout in a dialog with no title bar that closes when its content is tapped.
 */
package com.pelronex.google.cutememo.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelronex.google.cutememo.R;

/**
 * First-launch tutorial over the home page. Any tap dismisses it.
 */
public class TutorialDialog extends DialogFragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.TutorialDialog);
        // With cancel turned off, back presses and outside touches do nothing, so the click
        // listener below is this class's only way to close it.
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tutorial_layout, container, false);

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TutorialDialog.this.dismiss();
            }
        });

        return rootView;
    }
}
