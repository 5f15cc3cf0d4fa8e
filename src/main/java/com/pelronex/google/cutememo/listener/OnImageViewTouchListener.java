/*
 * A single callback reporting whether an image view is being touched.
 */
package com.pelronex.google.cutememo.listener;

public interface OnImageViewTouchListener {
    void onTouch(boolean touched);
}
