/*
 * Row button callbacks: edit or delete the item at a position.
 */
package com.pelronex.google.cutememo.listener;

public interface OnListButtonSelectedListener {

    void onEditButtonClicked(int position);
    void onDeleteButtonClicked(int position);
}
