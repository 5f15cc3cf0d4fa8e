/*
 * Shows a one-page tag tutorial as an uncancellable dialog that closes on a tap of its root view.
 * When it is dismissed while still attached, it stores "0" under "first_launched_editing" in the
 * "util" preferences. It then opens TutorialStickerDialog, so the two tutorials run one after the
 * other.
 */
package com.pelronex.google.cutememo.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelronex.google.cutememo.R;

public class TutorialTagDialog extends DialogFragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.TutorialDialog);
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.tutorial_tag_layout, container, false);

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With cancelling off, tapping the root view is how this dialog closes.
                TutorialTagDialog.this.dismiss();
            }
        });

        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A dialog torn down with its screen, as on a rotation, is shown again afterwards: only a
        // dismissal while the fragment is attached counts as seen.
        if (getActivity() == null) {
            return;
        }

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("util", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("first_launched_editing", "0");
        editor.apply();

        // The early return above skips both the flag and this step when detached. The sticker
        // tutorial opens only after the flag is saved and uses its class name as the fragment tag.
        TutorialStickerDialog tutorialStickerDialog = new TutorialStickerDialog();
        tutorialStickerDialog.show(getFragmentManager(), tutorialStickerDialog.getClass().getName());
    }
}
