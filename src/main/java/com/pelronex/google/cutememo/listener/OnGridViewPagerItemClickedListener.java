/*
 * Reports tapped positions from the sticker grid and the background theme grid.
 */
package com.pelronex.google.cutememo.listener;

public interface OnGridViewPagerItemClickedListener {
    void onStickerClicked(int position);
    void onBackgroundThemeClicked(int position);
}
