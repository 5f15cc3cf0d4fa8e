/*
 * Callbacks for a dialog being closed by confirming or by cancelling.
 */
package com.pelronex.google.cutememo.listener;

public interface OnAlertDialogDismissListener {
    void confirm();
    void cancel();
}
