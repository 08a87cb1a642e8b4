/*
 * Extends BitmapView with gestures that change the matrix from getBitmapViewMatrix in place and
 * then call invalidate, so the view redraws with it. lastX and lastY carry the previous finger
 * position between events.
 */
package jp.gr.java_conf.siranet.backgroundedit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * The preview's BitmapView: one finger pans the bitmap and a pinch zooms it, both through the
 * view matrix.
 */
public class PhotoView extends BitmapView {
    private final ScaleGestureDetector scaleDetector;
    private float lastX;
    private float lastY;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = detector.getScaleFactor();
                // Scaling about the focus point keeps the spot between the fingers fixed on
                // screen. Factors multiply, so 1.1 followed by 1.1 gives 1.21.
                getBitmapViewMatrix().postScale(scale, scale, detector.getFocusX(), detector.getFocusY());
                invalidate();
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the detector first, so pinches are seen even though the pan below
        // ignores moves with more than one finger.
        scaleDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // Only a single finger pans; the pan restarts from wherever the finger is when a second
        // finger lifts, so the picture doesn't jump.
        if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1) {
            getBitmapViewMatrix().postTranslate(event.getX() - lastX, event.getY() - lastY);
            invalidate();
        }
        // When one of two fingers lifts, the finger that stays is at 1 minus the lifting index:
        // index 0 lifting gives 1, and index 1 gives 0. Otherwise pointer 0 is tracked.
        int index = action == MotionEvent.ACTION_POINTER_UP ? 1 - event.getActionIndex() : 0;
        if (index < event.getPointerCount()) {
            lastX = event.getX(index);
            lastY = event.getY(index);
        }
        // Returning true claims the gesture from ACTION_DOWN on, which the view needs in order to
        // receive the later moves.
        return true;
    }
}
