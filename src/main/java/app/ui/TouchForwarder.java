package app.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * Adapter that forwards touch events from the OnTouchListener interface
 * to the gesture detector of the {@link SwipeGestureListener}.
 */
public final class TouchForwarder implements View.OnTouchListener {

    /**
     * This object's gesture listener to interpret touch events as gestures.
     */
    public final SwipeGestureListener gestureListener;

    /**
     * Ctor.
     *
     */
    public TouchForwarder(SwipeGestureListener gestureListener) {
        this.gestureListener = gestureListener;
    }

    /**
     * Forwards touch events to the gesture listener.
     */
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // The detector's result tells the view whether the touch was consumed; false on
        // ACTION_DOWN stops later events of that gesture from arriving.
        return gestureListener.gestureDetector.onTouchEvent(event);
    }
}
