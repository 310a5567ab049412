/*
 * Consumes every touch on its view by returning true, so the view's own touch handling is skipped.
 */
package com.valrorex.valrorex_customer.Supports;

import android.view.MotionEvent;
import android.view.View;

public class OnTouch implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

}
