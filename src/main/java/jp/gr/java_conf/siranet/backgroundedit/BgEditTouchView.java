/*
 * One-finger strokes map each touch through the inverted view matrix into bitmap coordinates.
 * Native routines then grow an erase mask, and the sibling edit view is redrawn as the original
 * image with the masked pixels cut out. Pinch and two-finger drag apply the same scale or
 * translation to this view's matrix and to both sibling BitmapViews, so all three stay aligned.
 * Each finished stroke's diff bitmap is pushed onto history, and undo pops it and subtracts it
 * from the mask. The bitmaps and history must be set from outside before the first touch.
 */
package jp.gr.java_conf.siranet.backgroundedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class BgEditTouchView extends View {
    /**
     * Never created here, so it must be assigned before saveState or undo runs.
     */
    public BitmapHistoryStack history;
    Paint cursorPaint;
    boolean cursorVisible;
    Context context;
    int pointerId;
    int pointerCount;
    /**
     * Holds only the latest incremental factor from the detector, not the total zoom.
     */
    float scaleFactor;
    /**
     * The value 12 selects the automatic brush with an inner circle; any other value selects the
     * manual brush.
     */
    int autoMode;
    /**
     * Gathers the current stroke's changes and is replaced with a blank bitmap each time a stroke
     * is committed.
     */
    private Bitmap diffBitmap;
    private Bitmap eraseBitmap;
    private Bitmap gaussianBitmap;
    private Bitmap orgBitmap;
    /**
     * Snapshot of the erase mask as of the last commit or undo, passed to every native paint call.
     */
    private Bitmap readBitmap;
    private GestureDetector gestureDetector;
    private Matrix matrix;
    private ScaleGestureDetector scaleDetector;
    private int threshold;
    private float[] imagePoint;
    /**
     * Brush radius in view pixels; it is divided by the matrix's x scale to get a radius in bitmap
     * pixels.
     */
    float radius;
    private float[] touchPoint;
    /**
     * True from finger down until lift; the delayed cursor-hide checks it so a new touch keeps the
     * cursor.
     */
    boolean touchHeld;
    int transparentMode;

    public BgEditTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.matrix = new Matrix();
        this.cursorPaint = new Paint();
        this.touchPoint = new float[2];
        this.imagePoint = new float[2];
        this.radius = 20.0F;
        this.touchHeld = false;
        this.transparentMode = 1;
        this.autoMode = 12;
        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        this.scaleFactor = 1.0F;
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
                // The factor is relative to the previous onScale, so postScale compounds. Two
                // events of 1.1 give a total zoom of 1.21, pivoting on the view centre.
                BgEditTouchView.this.scaleFactor = scaleGestureDetector.getScaleFactor();
                float scale = BgEditTouchView.this.scaleFactor;
                BgEditTouchView.this.matrix.postScale(scale, scale, BgEditTouchView.this.getWidth() / 2, BgEditTouchView.this.getHeight() / 2);
                // Siblings are found through the parent; a missing one is skipped rather than
                // failing.
                BitmapView bgEditBitmapView = ((View) BgEditTouchView.this.getParent()).findViewById(R.id.bgEditBitmapView);
                if (bgEditBitmapView != null) {
                    bgEditBitmapView.getBitmapViewMatrix().postScale(scale, scale, bgEditBitmapView.getWidth() / 2, bgEditBitmapView.getHeight() / 2);
                    bgEditBitmapView.invalidate();
                }
                BitmapView editViewBitmapView = ((View) BgEditTouchView.this.getParent()).findViewById(R.id.bgEditEditBitmapView);
                if (editViewBitmapView != null) {
                    editViewBitmapView.getBitmapViewMatrix().postScale(scale, scale, editViewBitmapView.getWidth() / 2, editViewBitmapView.getHeight() / 2);
                    editViewBitmapView.invalidate();
                }
                return true;
            }
        });
        // Quick scale is off, so a double-tap-and-drag does not zoom; one-finger drags are left
        // for painting.
        this.scaleDetector.setQuickScaleEnabled(false);
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event keeps the detector tracking the gesture so that onScroll
                // fires.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float velocityX, float velocityY) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
            }

            // Two-finger drag pans this view and both bitmap views together.
            @Override
            public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float distanceX, float distanceY) {
                if (motionEvent2.getPointerCount() == 2) {
                    // Scroll distances are old position minus new, so they are negated to move the
                    // content with the fingers.
                    float dx = -distanceX;
                    float dy = -distanceY;
                    BgEditTouchView.this.matrix.postTranslate(dx, dy);
                    BitmapView bgEditBitmapView = ((View) BgEditTouchView.this.getParent()).findViewById(R.id.bgEditBitmapView);
                    if (bgEditBitmapView != null) {
                        bgEditBitmapView.getBitmapViewMatrix().postTranslate(dx, dy);
                        bgEditBitmapView.invalidate();
                    }
                    BitmapView editViewBitmapView = ((View) BgEditTouchView.this.getParent()).findViewById(R.id.bgEditEditBitmapView);
                    if (editViewBitmapView != null) {
                        editViewBitmapView.getBitmapViewMatrix().postTranslate(dx, dy);
                        editViewBitmapView.invalidate();
                    }
                }
                return true;
            }
        });
    }

    public void paintAtTouch() {
        // Map the touch point from view coordinates into bitmap coordinates.
        Matrix revMatrix = new Matrix();
        this.matrix.invert(revMatrix);
        revMatrix.mapPoints(this.imagePoint, this.touchPoint);
        float[] values = new float[9];
        this.matrix.getValues(values);
        if (this.autoMode == 12) {
            if (((int) this.imagePoint[0]) >= 0 && ((int) this.imagePoint[0]) < this.orgBitmap.getWidth() && ((int) this.imagePoint[1]) >= 0 && ((int) this.imagePoint[1]) < this.orgBitmap.getHeight()) {
                // values[0] is the x scale. At radius 20 and zoom 2 the bitmap radius is 10, and
                // the inner radius passed on is 2.5; this branch applies no lower limit.
                float bitmapRadius = this.radius / values[0];
                // Points outside the original bitmap are ignored; inside points let native code
                // update the erase, diff and read bitmaps in place.
                paintAutoPoint(this.orgBitmap, this.eraseBitmap, this.diffBitmap, this.readBitmap, (int) this.imagePoint[0], (int) this.imagePoint[1], bitmapRadius / 4.0f, bitmapRadius, this.transparentMode, this.threshold);
            }
        } else {
            float bitmapRadius = this.radius / values[0];
            // At zoom 40 the radius would be 0.5 bitmap pixels, so it is raised to 1.
            if (bitmapRadius < 1.0f) {
                bitmapRadius = 1.0f;
            }
            if (((int) this.imagePoint[0]) >= 0 && ((int) this.imagePoint[0]) < this.orgBitmap.getWidth() && ((int) this.imagePoint[1]) >= 0 && ((int) this.imagePoint[1]) < this.orgBitmap.getHeight()) {
                paintManualPoint(this.eraseBitmap, this.diffBitmap, this.readBitmap, (int) this.imagePoint[0], (int) this.imagePoint[1], bitmapRadius, this.transparentMode);
            }
        }
        // The edit view is redrawn even when the point fell outside the image.
        refreshEditView();
    }

    /**
     * Rebuilds the edit view's bitmap from scratch: clear it, draw the original, then draw the
     * erase mask with DST_OUT, so each mask pixel's alpha removes that much of the image. The
     * sibling view and its bitmap are dereferenced without a null check.
     */
    protected void refreshEditView() {
        BitmapView editViewBitmapView = ((View) getParent()).findViewById(R.id.bgEditEditBitmapView);
        Canvas canvas = new Canvas(editViewBitmapView.getBitmap());
        Paint paint = new Paint();
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(this.orgBitmap, new Matrix(), paint);
        // Cut the erased areas out of the original image.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        canvas.drawBitmap(this.eraseBitmap, new Matrix(), paint);
        editViewBitmapView.invalidate();
    }

    public void saveState() {
        // The diff is pushed before it is replaced, so this stroke becomes one undo step.
        this.history.push(this.diffBitmap);
        // A mutable copy taken as the new baseline for the next stroke.
        this.readBitmap = this.eraseBitmap.copy(Bitmap.Config.ARGB_8888, true);
        // A fresh blank diff the size of the original starts the next stroke.
        this.diffBitmap = Bitmap.createBitmap(this.orgBitmap.getWidth(), this.orgBitmap.getHeight(), Bitmap.Config.ARGB_8888);
    }

    protected void undo() {
        // A null result from pop leaves every bitmap untouched.
        BitmapHistoryEntry beforeEntry = this.history.pop();
        if (beforeEntry != null) {
            Bitmap beforeBitmap = beforeEntry.bitmap;
            // Native code removes the popped stroke's diff from the erase mask in place.
            subBitmap(this.eraseBitmap, beforeBitmap);
            // Refreshing the snapshot makes the next stroke start from the restored mask.
            this.readBitmap = this.eraseBitmap.copy(Bitmap.Config.ARGB_8888, true);
            refreshEditView();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.cursorVisible) {
            this.cursorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            this.cursorPaint.setStrokeWidth(0.0f);
            // Semi-transparent orange.
            this.cursorPaint.setColor(Color.argb(128, 255, 128, 0));
            canvas.drawCircle(this.touchPoint[0], this.touchPoint[1], this.radius, this.cursorPaint);
            if (this.autoMode == 12) {
                // The inner circle shows the radius / 4 inner radius that auto mode passes to
                // paintAutoPoint.
                canvas.drawCircle(this.touchPoint[0], this.touchPoint[1], this.radius / 4.0f, this.cursorPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Pointer down and up events carry index bits in getAction, match none of these, and only
        // reach the detectors.
        int action = event.getAction();
        if (action != MotionEvent.ACTION_DOWN) {
            if (action != MotionEvent.ACTION_UP) {
                if (action == MotionEvent.ACTION_MOVE) {
                    // pointerCount is set at down. When a second finger joins, saveState commits
                    // the stroke so far, if a one-finger move painted one (and showed the cursor).
                    // pointerCount then becomes 2, so later moves only hide the cursor until the
                    // next down.
                    if (this.pointerCount == 1) {
                        if (event.getPointerCount() == 1) {
                            this.cursorVisible = true;
                            this.touchHeld = true;
                            this.touchPoint[0] = event.getX();
                            this.touchPoint[1] = event.getY();
                            paintAtTouch();
                        } else if (this.cursorVisible) {
                            saveState();
                        }
                        this.pointerCount = event.getPointerCount();
                    } else {
                        this.cursorVisible = false;
                    }
                }
            } else if (this.pointerCount == 1 && event.getPointerCount() == 1 && event.getPointerId(0) == this.pointerId) {
                // Reached only when a lift ends a gesture that stayed one-finger with the same
                // pointer that went down; the final point is painted and the stroke committed.
                this.cursorVisible = true;
                // Hide the cursor a second after the finger is lifted, unless a new touch began.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!BgEditTouchView.this.touchHeld) {
                            BgEditTouchView.this.cursorVisible = false;
                            BgEditTouchView.this.invalidate();
                        }
                    }
                }, 1000);
                // Cleared after scheduling; the check runs a second later, so a touch made in
                // between sets it back to true.
                this.touchHeld = false;
                this.touchPoint[0] = event.getX();
                this.touchPoint[1] = event.getY();
                long startTime = System.nanoTime();
                paintAtTouch();
                long endTime = System.nanoTime();
                // Logs how long the paint took, in milliseconds.
                DebugLog.log("check1", "time 0 –>" + ((endTime - startTime) / 1000000) + " ms");
                saveState();
            } else {
                // A lift that ends a two-finger gesture, or comes from a different pointer, only
                // hides the cursor and commits nothing.
                this.cursorVisible = false;
            }
        } else {
            // Down records the pointer count and id only; painting starts with the first
            // one-finger move or the lift.
            this.cursorVisible = false;
            this.touchHeld = true;
            this.pointerCount = event.getPointerCount();
            this.pointerId = event.getPointerId(0);
        }
        // Redraws the cursor circle at its new position or hides it.
        invalidate();
        // Every event also reaches both detectors, so pinch and pan run alongside the painting
        // logic.
        if (this.scaleDetector != null) {
            this.scaleDetector.onTouchEvent(event);
        }
        if (this.gestureDetector != null) {
            this.gestureDetector.onTouchEvent(event);
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    public int getAutoMode() {
        return this.autoMode;
    }

    public Matrix getBitmapViewMatrix() {
        return this.matrix;
    }

    public Bitmap getDiffBitmap() {
        return this.diffBitmap;
    }

    public Bitmap getEraseBitmap() {
        return this.eraseBitmap;
    }

    public Bitmap getGaussianBitmap() {
        return this.gaussianBitmap;
    }

    public Bitmap getOrgBitmap() {
        return this.orgBitmap;
    }

    public Bitmap getReadBitmap() {
        return this.readBitmap;
    }

    public int getThreshold() {
        return this.threshold;
    }

    public int getTransparentMode() {
        return this.transparentMode;
    }

    public void setBitmapViewMatrix(Matrix matrix) {
        // The detector callbacks read this.matrix at each event, so they act on the replacement
        // from then on.
        this.matrix = matrix;
    }

    public void setDiffBitmap(Bitmap diffBitmap) {
        this.diffBitmap = diffBitmap;
    }

    public void setEraseBitmap(Bitmap eraseBitmap) {
        this.eraseBitmap = eraseBitmap;
    }

    public void setGaussianBitmap(Bitmap gaussianBitmap) {
        this.gaussianBitmap = gaussianBitmap;
    }

    public void setOrgBitmap(Bitmap orgBitmap) {
        this.orgBitmap = orgBitmap;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setReadBitmap(Bitmap readBitmap) {
        this.readBitmap = readBitmap;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public void setTransparentMode(int mode) {
        this.transparentMode = mode;
    }

    /**
     * Implemented in native code; it updates the passed bitmaps in place around point x, y.
     */
    public native void paintAutoPoint(Bitmap orgBitmap, Bitmap eraseBitmap, Bitmap diffBitmap, Bitmap readBitmap, int x, int y, float innerRadius, float radius, int transparentMode, int threshold);

    public native void paintManualPoint(Bitmap eraseBitmap, Bitmap diffBitmap, Bitmap readBitmap, int x, int y, float radius, int transparentMode);

    public void setAutoMode(int mode) {
        this.autoMode = mode;
    }

    /**
     * Implemented in native code; undo uses it to take a stroke's diff back out of the erase mask.
     */
    public native void subBitmap(Bitmap target, Bitmap diff);
}
