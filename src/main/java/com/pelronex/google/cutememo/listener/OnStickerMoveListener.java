/*
 * Sticker callbacks keyed by resource id: removal, or a move to x, y with a scale.
 */
package com.pelronex.google.cutememo.listener;

public interface OnStickerMoveListener {
    void onStickerDelete(Integer resourceId);
    void onStickerMove(Integer resourceId, float x, float y, float scale);
}
