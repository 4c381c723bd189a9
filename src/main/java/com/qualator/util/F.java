/*
 * Abstract one-argument function type from X to Y; NOOP is a shared instance whose call returns
 * null and which, as a touch listener, leaves every touch unhandled.
 */
package com.qualator.util;

import android.view.MotionEvent;
import android.view.View;

/**
 * Class to help using Inline methods
 */
public abstract class F<X, Y> {

    public static final F NOOP = new Noop();

    public abstract Y call(X arg);

    private static final class Noop extends F implements View.OnTouchListener {

        @Override
        public Object call(Object arg) {
            return null;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            return false;
        }
    }
}
