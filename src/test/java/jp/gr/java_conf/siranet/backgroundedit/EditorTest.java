/*
 * Exercises the editor on a 200x160 photo with a centred rectangle of red, or of a near-green, on
 * green. Tests paint with stroke, read the erase mask with mask, and compare the matrices of the
 * three stacked layers, which must always move together. The history item count checks that each
 * user action adds exactly one undo step, and that gestures, previews and screen changes add none.
 * Helpers convert the brush radius to bitmap pixels, copy whole bitmaps for comparisons and build
 * single- and multi-pointer touch events.
 */
package jp.gr.java_conf.siranet.backgroundedit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.google.android.gms.ads.rewarded.RewardedAd;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class EditorTest extends AppTestBase {
    /**
     * GREEN is also the colour the preview shows where nothing was erased.
     */
    private static final int GREEN = Color.rgb(0, 200, 0);
    private static final int RED = Color.rgb(255, 0, 0);

    /** The brush radius in bitmap pixels at the current zoom. */
    private static float bitmapRadius(BgEditTouchView view) {
        float[] values = new float[9];
        view.getBitmapViewMatrix().getValues(values);
        // values[0] is the x scale of the bitmap-to-view matrix, so view radius over scale gives
        // bitmap pixels: radius 60 at scale 3 is 20. This assumes the matrix has no rotation or
        // skew.
        return view.radius / values[0];
    }

    private static int[] pixels(Bitmap bitmap) {
        // Row-major copy: pixel (x, y) lands at index y * width + x, as in 70 * 200 + 120 below.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // The event always lands at view point (5,5); only the action matters to the callers, and
        // the idle lets the view react.
        MotionEvent event = MotionEvent.obtain(now, now, action, 5, 5, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    @Test
    public void manualStrokeErasesCircleAndRestoreModeBringsItBack() throws Exception {
        MainActivity activity = openEditor(photo("p.png", 200, 160, GREEN, RED));
        BgEditTouchView view = touchView(activity);
        ((ToggleButton) activity.findViewById(R.id.assistToggleButton)).setChecked(false);
        // The radius is read after assist is off and before any zoom, so it matches the stroke's
        // brush.
        float r = bitmapRadius(view);
        stroke(view, 100, 80);
        // With r = 20.5, say, inside is 20. (120,80) at distance 20 is erased, (121,80) at 21 is
        // not, and (120,100) at about 28.3 also falls outside the circle.
        int inside = (int) Math.floor(r);
        assertEquals(170, mask(activity, 100 + inside, 80));
        assertEquals(0, mask(activity, 100 + inside + 1, 80));
        assertEquals(0, mask(activity, 100 + inside, 80 + inside));
        // The edit view shows the photo with the erased part cut out: a third of it is left.
        int shown = ((BitmapView) activity.findViewById(R.id.bgEditEditBitmapView)).getBitmap().getPixel(100, 80);
        assertEquals(85, Color.alpha(shown), 2);

        ((ToggleButton) activity.findViewById(R.id.eraseToggleButton)).setChecked(false);
        stroke(view, 100, 80);
        assertEquals(0, mask(activity, 100, 80));
        assertEquals(2, view.history.getItems().size());
    }

    @Test
    public void assistBrushTakesOnlyColoursWithinTheThreshold() throws Exception {
        // The subject's green is 26 above the background's: a distance of 10.2 on the 0-100 scale.
        MainActivity activity = openEditor(photo("p.png", 200, 160, GREEN, Color.rgb(0, 226, 0)));
        BgEditTouchView view = touchView(activity);
        // A fresh editor has assist on, which the first stroke relies on.
        assertTrue(((ToggleButton) activity.findViewById(R.id.assistToggleButton)).isChecked());
        // The stroke starts on background at (20,80). Background such as (5,80) is taken, but
        // (60,80), inside the subject, stays 0, so the default threshold must sit below the two
        // colours' distance.
        stroke(view, 20, 80);
        assertEquals(170, mask(activity, 5, 80));
        assertEquals(0, mask(activity, 60, 80));

        ((SeekBar) activity.findViewById(R.id.thresholdSeekBar)).setProgress(11);
        stroke(view, 20, 80);
        assertEquals(170, mask(activity, 60, 80));
    }

    @Test
    public void undoTakesBackOneStrokeAtATime() throws Exception {
        MainActivity activity = openEditor(photo("p.png", 200, 160, GREEN, RED));
        BgEditTouchView view = touchView(activity);
        ((ToggleButton) activity.findViewById(R.id.assistToggleButton)).setChecked(false);
        View undoButton = activity.findViewById(R.id.undoButton);
        // Undo starts disabled because history is empty.
        assertTrue(!undoButton.isEnabled());
        stroke(view, 60, 60);
        int[] afterFirst = pixels(view.getEraseBitmap());
        stroke(view, 90, 70);
        // (120,70) must differ after the second stroke, which shows the second stroke changed
        // pixels the first did not.
        assertNotEquals(afterFirst[70 * 200 + 120], view.getEraseBitmap().getPixel(120, 70));

        undoButton.performClick();
        // This is checked without idling, so undo changes the mask at once.
        assertArrayEquals(afterFirst, pixels(view.getEraseBitmap()));
        undoButton.performClick();
        idle();
        // The second undo returns to an untouched mask of all-zero pixels and disables the button
        // again.
        assertArrayEquals(new int[200 * 160], pixels(view.getEraseBitmap()));
        assertTrue(!undoButton.isEnabled());
    }

    @Test
    public void arrowAndZoomButtonsMoveAllThreeLayersTogether() throws Exception {
        MainActivity activity = openEditor(photo("p.png", 200, 160, GREEN, RED));
        View[] layers = {activity.findViewById(R.id.bgEditBitmapView),
                activity.findViewById(R.id.bgEditEditBitmapView), touchView(activity)};
        float[] start = values(layers[0]);
        // One up press and one zoom-in: the zoom multiplies the scale by 1.2, and the up press
        // must shift the y translation, values[5], by more than a pixel.
        activity.findViewById(R.id.upButton).performClick();
        activity.findViewById(R.id.zoomInButton).performClick();
        float[] moved = values(layers[0]);
        assertEquals(start[0] * 1.2f, moved[0], 1e-4);
        assertNotEquals(start[5], moved[5], 1);
        // Every layer's matrix must match the first within 1e-3, keeping the three layers in
        // register.
        for (View layer : layers) {
            assertArrayEquals(moved, values(layer), 1e-3f);
        }
    }

    /** A touch event with one pointer per (x, y) pair. */
    private static MotionEvent fingers(long downTime, int action, float... xy) {
        // An odd count of numbers drops the last one. Pointer ids run 0..count-1 in order, so
        // pointer index and id agree.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        // The trailing arguments are metaState, buttonState, x and y precision, deviceId,
        // edgeFlags, source and flags. Callers pass one shared downTime so the events form one
        // gesture.
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void twoFingerDragAndPinchMoveAllThreeLayersTogether() throws Exception {
        MainActivity activity = openEditor(photo("p.png", 200, 160, GREEN, RED));
        BgEditTouchView view = touchView(activity);
        View[] layers = {activity.findViewById(R.id.bgEditBitmapView),
                activity.findViewById(R.id.bgEditEditBitmapView), view};
        float[] start = values(view);
        long down = SystemClock.uptimeMillis();
        // Pointer index 1 is packed into the action's index bits to mark the second finger's down
        // and up.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // The finger spacing grows from about 244 to about 412 pixels and the midpoint moves from
        // (160,130) to (200,150), so the gesture both zooms in and pans.
        MotionEvent[] events = {
                fingers(down, MotionEvent.ACTION_DOWN, 60, 60),
                fingers(down, secondDown, 60, 60, 260, 200),
                fingers(down, MotionEvent.ACTION_MOVE, 80, 70, 280, 210),
                fingers(down, MotionEvent.ACTION_MOVE, 100, 80, 300, 220),
                fingers(down, MotionEvent.ACTION_MOVE, 70, 50, 330, 250),
                fingers(down, MotionEvent.ACTION_MOVE, 40, 20, 360, 280),
                fingers(down, secondUp, 40, 20, 360, 280),
                fingers(down, MotionEvent.ACTION_UP, 40, 20)};
        // The events are sent back to back with no idle between them.
        for (MotionEvent event : events) {
            view.dispatchTouchEvent(event);
        }
        idle();
        float[] moved = values(view);
        assertTrue(moved[0] > start[0]);
        assertNotEquals(start[5], moved[5], 1);
        for (View layer : layers) {
            assertArrayEquals(moved, values(layer), 1e-3f);
        }
        assertEquals(0, mask(activity, 100, 80));
        // A gesture that painted nothing leaves no undo step.
        assertEquals(0, view.history.getItems().size());
    }

    private static float[] values(View view) {
        float[] values = new float[9];
        (view instanceof BitmapView ? ((BitmapView) view).getBitmapViewMatrix()
                : ((BgEditTouchView) view).getBitmapViewMatrix()).getValues(values);
        return values;
    }

    @Test
    public void colourDialogFillsTheBackgroundLayer() throws Exception {
        MainActivity activity = openEditor(photo("p.png", 200, 160, GREEN, RED));
        activity.findViewById(R.id.bgColorButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // A swatch press alone applies the colour and closes the dialog, with no OK step, unlike
        // the picker taps in CallerTest.
        dialog.findViewById(R.id.pinkImageButton).performClick();
        int pink = activity.getColor(R.color.bgPink);
        assertEquals(pink, ((BitmapView) activity.findViewById(R.id.bgEditBitmapView)).getBitmap().getPixel(5, 5));
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void holdingThePreviewShowsTheFinalCutOutUntilRelease() throws Exception {
        MainActivity activity = openEditor(photo("p.png", 200, 160, GREEN, RED));
        BgEditTouchView view = touchView(activity);
        // Assist stays on here, so the stroke at (30,30) takes matching background.
        stroke(view, 30, 30);
        View confirm = activity.findViewById(R.id.confirmButtonTextView);
        Bitmap edit = ((BitmapView) activity.findViewById(R.id.bgEditEditBitmapView)).getBitmap();

        // While pressed, the mask reads 255 where it was 170, and the edit layer shows the final
        // cut: background transparent, subject opaque.
        touch(confirm, MotionEvent.ACTION_DOWN);
        assertEquals(255, mask(activity, 30, 30));
        assertEquals(0, Color.alpha(edit.getPixel(30, 30)));
        assertEquals(255, Color.alpha(edit.getPixel(100, 80)));

        // Release brings back 170, and history still holds only the stroke, so previewing adds no
        // undo step.
        touch(confirm, MotionEvent.ACTION_UP);
        assertEquals(170, mask(activity, 30, 30));
        assertEquals(1, view.history.getItems().size());
    }

    @Test
    public void nextShowsComposedPreviewAndBackReturnsToTheEdit() throws Exception {
        MainActivity activity = openEditor(photo("p.png", 200, 160, GREEN, RED));
        BgEditTouchView view = touchView(activity);
        ((ToggleButton) activity.findViewById(R.id.assistToggleButton)).setChecked(false);
        stroke(view, 30, 30);
        int[] edited = pixels(view.getEraseBitmap());
        // The whole-pixel radius picks one point on the feathered rim (r) and one just outside it
        // (r + 2).
        int r = (int) Math.floor(bitmapRadius(view));

        activity.findViewById(R.id.nextButton).performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.g03).getVisibility());
        Bitmap preview = ((PhotoView) activity.findViewById(R.id.photoView)).getBitmap();
        int grey = activity.getColor(R.color.bgGray);
        // bgGray shows where the mask is erased, because no background colour was chosen in this
        // test.
        assertEquals(grey, preview.getPixel(30, 30));
        assertEquals(GREEN, preview.getPixel(30 + r + 2, 30));
        // The feathered edge mixes the photo with the background.
        int edge = preview.getPixel(30 + r, 30);
        assertTrue(edge != grey && edge != GREEN);

        // One finger pans the preview.
        PhotoView photoView = activity.findViewById(R.id.photoView);
        float[] fitted = values(photoView);
        long now = SystemClock.uptimeMillis();
        // Moving one finger by (30,20) shifts the translations values[2] and values[5] by exactly
        // that amount, without zooming.
        photoView.dispatchTouchEvent(fingers(now, MotionEvent.ACTION_DOWN, 100, 100));
        photoView.dispatchTouchEvent(fingers(now, MotionEvent.ACTION_MOVE, 130, 120));
        assertEquals(fitted[2] + 30, values(photoView)[2], 1e-3);
        assertEquals(fitted[5] + 20, values(photoView)[5], 1e-3);

        // Back from the preview returns to the edit screen and leaves the mask and history
        // unchanged.
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.g02).getVisibility());
        assertArrayEquals(edited, pixels(view.getEraseBitmap()));
        assertEquals(1, view.history.getItems().size());
    }

    @Test
    public void stickButtonErasesTheSegmentedBackgroundAsOneStep() throws Exception {
        MainActivity activity = openEditor(photo("p.png", 200, 160, GREEN, RED));
        BgEditTouchView view = touchView(activity);
        // The stick result may arrive later, so the test waits for g02 with the progress overlay
        // gone.
        activity.findViewById(R.id.stickButton).performClick();
        waitForEditor(activity);
        // Background (5,5) gets the same 170 that a brush stroke gives, and subject (100,80) stays
        // 0. The whole segmentation is one history item, which one undo removes.
        assertEquals(170, mask(activity, 5, 5));
        assertEquals(0, mask(activity, 100, 80));
        assertEquals(1, view.history.getItems().size());
        activity.findViewById(R.id.undoButton).performClick();
        assertEquals(0, mask(activity, 5, 5));
    }

    @Test
    public void stickButtonWithARewardAdAppliesOnlyAfterTheRewardIsEarned() throws Exception {
        // With RewardedAd fill on and no watching yet, the stick action must not apply anything.
        RewardedAd.setTestFill(true);
        MainActivity activity = openEditor(photo("p.png", 200, 160, GREEN, RED));
        activity.findViewById(R.id.stickButton).performClick();
        // The test waits until the activity's segmentationStage reads 1, then checks that neither
        // the mask nor history changed.
        idleUntil(() -> activity.segmentationStage == 1);
        waitForEditor(activity);
        assertEquals(0, mask(activity, 5, 5));
        assertEquals(0, touchView(activity).history.getItems().size());

        // With watching turned on, the second click earns the reward, and the segmentation lands
        // as one step.
        RewardedAd.setTestUserWatches(true);
        activity.findViewById(R.id.stickButton).performClick();
        waitForEditor(activity);
        assertEquals(170, mask(activity, 5, 5));
        assertEquals(1, touchView(activity).history.getItems().size());
    }
}
