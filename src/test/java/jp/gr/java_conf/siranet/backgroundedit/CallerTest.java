/*
 * Drives MainActivity as another app calls it with ACTION_SEND. It covers a newer caller that
 * passes Uris and a versionCode, an older caller that passes file paths, and a caller too old to
 * be served. Each test builds the caller's intent, opens the editor, edits, and checks the result
 * code, the returned extras and the mask file written for the caller. The first test also
 * relaunches with the same intent after destroying the activity, to check that the edit under mId
 * resumes and that Back restores the backup.
 */
package jp.gr.java_conf.siranet.backgroundedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;

public class CallerTest extends AppTestBase {

    /**
     * The photo goes first and the mask target second in EXTRA_STREAM; the finished mask is read
     * back from that second Uri. The fixed mId 7 lets a later launch with the same intent find
     * this edit again.
     */
    private static Intent call(Uri photo, Uri mask, int versionCode) {
        RuntimeEnvironment.getApplication().getSharedPreferences("DataSave", 0).edit()
                .putBoolean("mSawExplaination", true).commit();
        ArrayList<Uri> streams = new ArrayList<>();
        streams.add(photo);
        streams.add(mask);
        return new Intent(Intent.ACTION_SEND)
                .putExtra("versionCode", versionCode)
                .putExtra("mId", 7L)
                .putExtra("mBackgroundColorARGB", Color.WHITE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
    }

    private MainActivity open(Intent intent) {
        MainActivity activity = launch(intent);
        waitForEditor(activity);
        ((ToggleButton) activity.findViewById(R.id.assistToggleButton)).setChecked(false);
        return activity;
    }

    /**
     * A lone ACTION_UP at (x, y) is all the colour picker is given to register a tap here.
     */
    private static void up(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aCallerGetsTheMaskBackAndTheSameIdResumesUntilBackRestoresTheBackup() throws Exception {
        File maskFile = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mask.png");
        // versionCode 200 is above 173, the highest code the last test shows being refused.
        Intent intent = call(photo("p.png", 200, 160, Color.GREEN, Color.RED), Uri.fromFile(maskFile), 200);
        MainActivity activity = open(intent);

        // A caller newer than 108 gets the colour picker: the red swatch, then OK.
        activity.findViewById(R.id.bgColorButton).performClick();
        View picker = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.colorPickerView);
        up(picker, 425, 75);
        up(picker, 250, 585);
        int red = activity.getColor(R.color.bgRed);
        // Pixel (5,5) of the background layer shows whether the picked colour was applied.
        assertEquals(red, ((BitmapView) activity.findViewById(R.id.bgEditBitmapView)).getBitmap().getPixel(5, 5));

        stroke(touchView(activity), 30, 30);
        activity.findViewById(R.id.nextButton).performClick();
        // The idle lets the next screen come up before finish is clicked.
        idle();
        activity.findViewById(R.id.finishButton).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The chosen colour goes back under the same extra name the caller sent, white in and red
        // out.
        assertEquals(red, shadowOf(activity).getResultIntent().getIntExtra("mBackgroundColorARGB", 0));
        Bitmap mask = BitmapFactory.decodeFile(maskFile.getPath());
        // The caller's file holds full alpha 255 at the stroke, where the editor itself shows 170.
        // (150,120) is 0 because the stroke never reached it.
        assertEquals(255, Color.alpha(mask.getPixel(30, 30)));
        assertEquals(0, Color.alpha(mask.getPixel(150, 120)));
        // Full teardown, so the next open starts a new activity with the same intent.
        controller.pause().stop().destroy();

        // The same mId resumes the edit; a stroke left by Back is undone by the backup.
        activity = open(intent);
        // 170 at the old stroke shows that the edit under mId 7 was resumed rather than started
        // blank.
        assertEquals(170, mask(activity, 30, 30));
        stroke(touchView(activity), 150, 120);
        // Back asks for confirmation; the positive button accepts leaving, and the activity
        // finishes.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        activity = open(intent);
        // After leaving by Back, the first stroke is still there but the second stroke at
        // (150,120) is gone.
        assertEquals(170, mask(activity, 30, 30));
        assertEquals(0, mask(activity, 150, 120));
    }

    @Test
    public void anOlderCallerGivesPathsAndGetsThePathBack() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "IdPhoto");
        // mkdirs makes sure the folder for the mask path exists before the app writes there.
        dir.mkdirs();
        String maskPath = new File(dir, "mask.png").getPath();
        // This caller sends only the two path extras: no versionCode and no EXTRA_STREAM.
        Intent intent = new Intent(Intent.ACTION_SEND)
                .putExtra("mOrgBitmapPath", photo("p.png", 200, 160, Color.GREEN, Color.RED).getPath())
                .putExtra("mEraseBitmapPath", maskPath);
        RuntimeEnvironment.getApplication().getSharedPreferences("DataSave", 0).edit()
                .putBoolean("mSawExplaination", true).commit();
        MainActivity activity = open(intent);
        stroke(touchView(activity), 30, 30);
        activity.findViewById(R.id.nextButton).performClick();
        idle();
        activity.findViewById(R.id.finishButton).performClick();
        // The same path comes back in the same extra, and the file at it holds the stroke at full
        // alpha.
        assertEquals(maskPath, shadowOf(activity).getResultIntent().getStringExtra("mEraseBitmapPath"));
        assertEquals(255, Color.alpha(BitmapFactory.decodeFile(maskPath).getPixel(30, 30)));
    }

    @Test
    public void aCallerAt173OrBelowIsToldToUpdateAndTheActivityCloses() throws Exception {
        // launch is used directly because the editor is never reached; the activity stops at the
        // update dialog, so the Uri.EMPTY mask target is never written.
        MainActivity activity = launch(call(photo("p.png", 20, 20, Color.GREEN, Color.RED), Uri.EMPTY, 173));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.update_idphoto), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
