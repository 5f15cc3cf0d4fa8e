/*
 * Asks the receiver to drop one tag, given as its model.
 */
package com.pelronex.google.cutememo.listener;

/**
 * タグを1つ外す時のリスナ.
 */
import com.pelronex.google.cutememo.model.EvernoteTagModel;

public interface OnTagViewRemovedListener {
    void removeTag(EvernoteTagModel removeTagModel);
}
