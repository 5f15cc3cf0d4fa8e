/*
 * Runs a tap-through sticker tutorial as a dialog that cannot be cancelled. A stage counter starts
 * at 0. Each tap on the root view raises it by one and redraws through showTheContentWithStage.
 * That method toggles views of the inflated layout for stages 1 to 5 and dismisses from stage 6
 * on. A dismissal while attached records in the "util" preferences that the sticker tutorial was
 * seen.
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
import android.widget.TextView;

import com.pelronex.google.cutememo.R;
import com.pelronex.google.cutememo.model.StickerPositionModel;
import com.pelronex.google.cutememo.view.NoteView;

public class TutorialStickerDialog extends DialogFragment {

    /**
     * Only the tap handler changes this, so it grows by exactly one per tap and is never reset
     * within an instance.
     */
    private int stage = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.TutorialDialog);
        // With cancelling off, back presses and outside touches leave the dialog open, so stepping
        // past the last stage is what closes it here.
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.tutorial_sticker_layout, container, false);

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Six taps take the stage from 0 to 6: taps one to five draw stages 1 to 5, and
                // the sixth falls to the default branch and dismisses.
                TutorialStickerDialog.this.stage ++;
                TutorialStickerDialog.this.showTheContentWithStage(TutorialStickerDialog.this.stage);
            }
        });

        // Stage 0 has an empty case, so the first screen is the layout exactly as inflated.
        showTheContentWithStage(this.stage);
        return rootView;
    }

    /**
     * Looks views up from getView() on each call and does nothing while no view is attached.
     * Changes add up: each stage touches only the views it names, so whatever an earlier stage
     * showed stays until a later one hides it.
     */
    public void showTheContentWithStage(int stage) {

        final View view = this.getView();

        if (view != null) {
            // Show stage dependent content
            switch (stage) {
                case 0:
                    break;
                case 1:
                    NoteView noteView = (NoteView) view.findViewById(R.id.tutorial_note_view);
                    noteView.setEmpty();
                    noteView.setVisibility(View.VISIBLE);
                    // Clears and shows the note view, then draws one sample sticker into it.
                    noteView.drawTutorialSticker(new StickerPositionModel(2, 0L));

                    view.findViewById(R.id.tutorial_sticker_arrow_add_sticker).setVisibility(View.GONE);
                    view.findViewById(R.id.tutorial_sticker_text_add_sticker).setVisibility(View.GONE);

                    // Swaps the add-sticker hint for the select-sticker hint, whose text puts the
                    // focus and release strings on two lines.
                    view.findViewById(R.id.tutorial_sticker_arrow_select_sticker).setVisibility(View.VISIBLE);
                    TextView selectStickerText = (TextView) view.findViewById(R.id.tutorial_sticker_text_select_sticker);
                    selectStickerText.setVisibility(View.VISIBLE);
                    String content = this.getString(R.string.editing_tutorial_sticker_focus) + "\n" +
                                        this.getString(R.string.editing_tutorial_sticker_release);
                    selectStickerText.setText(content);
                    break;
                case 2:
                    // Stages 2 and 3 reuse the select-sticker arrow and text from stage 1 and
                    // change only the message.
                    view.findViewById(R.id.tutorial_sticker_arrow_select_sticker).setVisibility(View.VISIBLE);
                    selectStickerText = (TextView) view.findViewById(R.id.tutorial_sticker_text_select_sticker);
                    selectStickerText.setVisibility(View.VISIBLE);
                    content = this.getString(R.string.editing_tutorial_sticker_resize);
                    selectStickerText.setText(content);
                    break;
                case 3:
                    view.findViewById(R.id.tutorial_sticker_arrow_select_sticker).setVisibility(View.VISIBLE);
                    selectStickerText = (TextView) view.findViewById(R.id.tutorial_sticker_text_select_sticker);
                    selectStickerText.setVisibility(View.VISIBLE);
                    content = this.getString(R.string.editing_tutorial_sticker_more);
                    selectStickerText.setText(content);
                    break;
                case 4:
                    // INVISIBLE rather than GONE keeps the select-sticker hint's space in the
                    // layout while the delete hint and delete view appear.
                    view.findViewById(R.id.tutorial_sticker_arrow_select_sticker).setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.tutorial_sticker_text_select_sticker).setVisibility(View.INVISIBLE);

                    view.findViewById(R.id.tutorial_arrow_delete).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.tutorial_text_delete).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.note_editing_panel_delete_view).setVisibility(View.VISIBLE);
                    break;
                case 5:
                    // Hides the note view and the delete text and view but keeps the delete arrow,
                    // which now pairs with the swipe text.
                    view.findViewById(R.id.tutorial_note_view).setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.tutorial_text_delete).setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.note_editing_panel_delete_view).setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.tutorial_arrow_delete).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.tutorial_text_swipe).setVisibility(View.VISIBLE);
                    break;
                default:
                    // Any stage past 5 closes the dialog, which runs onDismiss.
                    dismiss();
                    break;
            }
        }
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

        // Stores the string "0" under "first_launched_editing_sticker"; apply() writes it to disk
        // in the background.
        editor.putString("first_launched_editing_sticker", "0");
        editor.apply();
    }
}
