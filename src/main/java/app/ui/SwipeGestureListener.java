package app.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.talvenor.invest.ui.MainActivity;

/**
 * SwipeGestureListener that reports swipe gestures to its
 * {@link SwipeListener}.
 */
public final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * Marker interface for a class that can receive swipe events.
     */
    public interface SwipeListener {
    }

    /**
     * Gesture detector.
     */
    public final GestureDetector gestureDetector;

    /**
     * Minimum swipe distance in pixels.
     */
    public final float minSwipeDistance;

    /**
     * Minimum velocity.
     */
    public final float minSwipeVelocity;

    /**
     * Maximum off-axis distance.
     */
    public final float maxOffAxisDistance;

    /**
     * Gesture listener.
     */
    public SwipeListener swipeListener;

    /**
     * Ctor.
     *
     */
    public SwipeGestureListener(Context context) {
        gestureDetector = new GestureDetector(this);
        // Thresholds are dp scaled to pixels; at density 2.0 that gives 100 px distance, 200 px
        // off-axis and 60 px/s velocity.
        final float scaleFactor = context.getResources().getDisplayMetrics().density;
        minSwipeDistance = scaleFactor * 50;
        maxOffAxisDistance = scaleFactor * 100;
        minSwipeVelocity = scaleFactor * 30;
    }

    /**
     * Intercept "on fling" events and interpret those as valid swipe gestures.
     * Directions passed on: 0 left, 1 right, 2 up, 3 down.
     */
    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // swipeListener must be a non-null MainActivity before a qualifying fling arrives, or the
        // cast or the call fails.
        int gestureDirection;

        // The start event can be null when the down event was not seen; no swipe is reported then.
        if (e1 == null) {
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        // Distances run from the down event to the fling's last event.
        final float deltaXAbs = Math.abs(e2.getX() - e1.getX());
        final float deltaY = e2.getY() - e1.getY();
        final float deltaYabs = Math.abs(deltaY);
        final float minDistance = minSwipeDistance;
        final float minVelocity = minSwipeVelocity;
        // Vertical is tested first, so a fling passing both tests is reported as up or down.
        final float maxOffAxis = maxOffAxisDistance;

        //  vertical gesture
        //  not too much side movement  &&  Y velocity  &&  Y distance
        if (deltaXAbs < maxOffAxis && Math.abs(velocityY) > minVelocity && deltaYabs > minDistance) {
            // Screen Y grows downward, so a positive deltaY is a downward swipe.
            if (deltaY > 0) {
                gestureDirection = 3; // down
            } else {
                gestureDirection = 2; // up
            }

            ((MainActivity)swipeListener).onSwipe(gestureDirection);
        } else {
            //  horizontal gesture
            //  not too much side movement  &&  X velocity  &&  X distance
            if (deltaYabs < maxOffAxis && Math.abs(velocityX) > minVelocity && deltaXAbs > minDistance) {
                // A positive X difference means rightward movement.
                if (e2.getX() - e1.getX() > 0){
                    gestureDirection = 1; // right
                } else {
                    gestureDirection = 0; // left
                }

                ((MainActivity)swipeListener).onSwipe(gestureDirection);
            }
        }

        // The superclass result is returned, so the fling is never reported as consumed.
        return super.onFling(e1, e2, velocityX, velocityY);
    }
}
