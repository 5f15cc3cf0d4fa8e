/*
 * Reports either a chosen existing memo or a request for a new note.
 */
package com.pelronex.google.cutememo.listener;

import com.pelronex.google.cutememo.model.MemoModel;

public interface OnNoteSelectedListener {
    void onNoteSelected(MemoModel memoModel);
    void onNewNoteSelected();
}
