/*
 * Delivers the whole list of selected tags in a single call.
 */
package com.pelronex.google.cutememo.listener;

import com.pelronex.google.cutememo.model.EvernoteTagModel;

import java.util.ArrayList;

/**
 * タグ選択時のコールバック.
 */
public interface OnTagSelectedListener {
    void onTagSelected(ArrayList<EvernoteTagModel> selectedTagList);
}
