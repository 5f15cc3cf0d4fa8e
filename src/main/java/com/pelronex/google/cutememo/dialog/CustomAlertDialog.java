/*
 * Shows a confirm/cancel dialog whose message and button labels come from fragment arguments.
 * newInstance packs the three strings into a Bundle, and onCreateView reads them back to fill the
 * layout. Both buttons share one click handler that tells the listener which was chosen and then
 * dismisses the dialog. The handler calls the listener directly, so
 * setOnAlertDialogDismissListener has to be called before a button can be pressed.
 */
package com.pelronex.google.cutememo.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelronex.google.cutememo.R;
import com.pelronex.google.cutememo.listener.OnAlertDialogDismissListener;

public class CustomAlertDialog extends DialogFragment
{
    static public final String KEY_MESSAGE = "message";
    static public final String KEY_CONFIRM = "confirm";
    static public final String KEY_CANCEL = "cancel";

    private OnAlertDialogDismissListener _onAlertDialogDismissListener;

    /**
     * Null strings are left out of the Bundle. onCreateView then falls back to an empty message
     * and to the layout's own label for a missing button.
     */
    public static CustomAlertDialog newInstance(String message, String confirm, String cancel)
    {
        Bundle args = new Bundle();
        if (message != null) {
            args.putString(KEY_MESSAGE, message);
        }
        if (confirm != null) {
            args.putString(KEY_CONFIRM, confirm);
        }
        if (cancel != null) {
            args.putString(KEY_CANCEL, cancel);
        }

        CustomAlertDialog fragment = new CustomAlertDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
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
        View view = inflater.inflate(R.layout.alert_dialog_layout, container, false);
        TextView messageTextView = (TextView) view.findViewById(R.id.alert_dialog_message);
        Button confirm = (Button) view.findViewById(R.id.alert_dialog_confirm);
        Button cancel = (Button) view.findViewById(R.id.alert_dialog_cancel);

        confirm.setOnClickListener(_onClickListener);
        cancel.setOnClickListener(_onClickListener);

        Bundle args = getArguments();
        if (args != null) {
            // A missing message is shown as empty text.
            String message = args.getString(KEY_MESSAGE, "");
            messageTextView.setText(message);

            String confirmMessage = args.getString(KEY_CONFIRM, "");
            // An empty label keeps the layout's text, so passing "" acts like passing null.
            if (!confirmMessage.isEmpty()) {
                confirm.setText(confirmMessage);
            }

            String cancelMessage = args.getString(KEY_CANCEL, "");
            if (!cancelMessage.isEmpty()) {
                cancel.setText(cancelMessage);
            }
        }

        return view;
    }

    public void setOnAlertDialogDismissListener(OnAlertDialogDismissListener listener)
    {
        _onAlertDialogDismissListener = listener;
    }

    private View.OnClickListener _onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Each button notifies the listener before dismissing. Any other view id does nothing.
            switch (v.getId()) {
                case R.id.alert_dialog_confirm:
                    _onAlertDialogDismissListener.confirm();
                    dismiss();
                    break;
                case R.id.alert_dialog_cancel:
                    _onAlertDialogDismissListener.cancel();
                    dismiss();
                    break;
            }
        }
    };
}
