// Replacement for the collageviews MultiTouchListener (not served): drags the touched view with
// the finger. Rotation and scaling are not done; the flags are kept for the callers that set them.
package com.thuytrinh.android.collageviews;

import android.view.MotionEvent;
import android.view.View;

public class MultiTouchListener implements View.OnTouchListener {
    public boolean isRotateEnabled = true;
    public boolean isScaleEnabled = true;

    private float downRawX;
    private float downRawY;
    private float downViewX;
    private float downViewY;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downViewX = view.getX();
                downViewY = view.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // The view stays under the finger: it follows the finger's whole movement since
                // the touch went down, so a view that was put back catches up on the next move.
                view.setX(downViewX + event.getRawX() - downRawX);
                view.setY(downViewY + event.getRawY() - downRawY);
                break;
        }
        return true;
    }
}
