/*
 * Hands the MemoModel of a chosen list item to the receiver.
 */
package com.pelronex.google.cutememo.listener;

import com.pelronex.google.cutememo.model.MemoModel;

public interface OnListItemSelectedListener {
    void onListItemSelected(MemoModel memoModel);
}
