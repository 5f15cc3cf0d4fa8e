/*
 * Delivers one MemoModel to the listener when the apply action fires.
 */
package com.pelronex.google.cutememo.listener;

import com.pelronex.google.cutememo.model.MemoModel;

/**
 * 適用ボタンクリック時のリスナ
 */
public interface OnApplyButtonClickedListener {
    void onApplyButtonClicked(MemoModel memoModel);
}
