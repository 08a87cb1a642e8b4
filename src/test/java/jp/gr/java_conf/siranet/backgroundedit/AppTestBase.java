/*
 * Shared base for Robolectric tests that drive MainActivity the way a user would. Before each test
 * it resets the static test switches of the ad, consent and remote-config classes. Tests then
 * start the activity with launch or openEditor, which keep its ActivityController in controller
 * for later lifecycle calls. Helpers make PNG photos in the cache, answer the photo picker, send
 * touches through the touch view's matrix and read the erase mask. Every helper that changes state
 * drains the main looper afterwards, and idleUntil also polls for results from worker threads.
 */
package jp.gr.java_conf.siranet.backgroundedit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.unity3d.ads.UnityAds;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as its users do and drives it: the launcher, the photo picker's answer,
 * touches, and waits for the worker threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Set by every launch call; subclasses use it for pause, stop, destroy and recreate.
     */
    protected ActivityController<MainActivity> controller;

    /**
     * These are static values that can outlive one test, so each is put back to false,
     * NOT_REQUIRED or null here. A test that turns on, say, RewardedAd fill then cannot leak that
     * into the next test.
     */
    @Before
    public void resetStandIns() {
        InterstitialAd.setTestFill(false);
        RewardedAd.setTestFill(false);
        RewardedAd.setTestUserWatches(false);
        AppOpenAd.setTestFill(false);
        UnityAds.setTestFill(false);
        UnityAds.setTestUserWatches(false);
        UserMessagingPlatform.setTestConsent(ConsentInformation.ConsentStatus.NOT_REQUIRED, false);
        FirebaseRemoteConfig.setTestServerValues(null);
        MyApplication.isAppOpenAdSuppressed = false;
        CustomRelativeLayout.touchNum = 0;
    }

    protected MainActivity launch() {
        // The same ACTION_MAIN plus CATEGORY_LAUNCHER intent the home screen sends.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return launch(intent);
    }

    protected MainActivity launch(Intent intent) {
        // setClass makes the intent explicit, so caller intents built without a component, like
        // the ACTION_SEND ones in CallerTest, still reach MainActivity.
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // setup() runs create, start, post-create and resume and makes the window visible; the
        // idle after it drains whatever those callbacks posted.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    protected static void idle() {
        // Runs only the tasks already queued on the paused main looper; it does not wait for other
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the app's worker threads run until condition holds. */
    protected static void idleUntil(BooleanSupplier condition) {
        // The deadline is 20 seconds of wall-clock time. Each pass idles first and checks after,
        // so a condition met by already queued main-looper work returns without sleeping.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails only after the condition has been checked once more past the deadline.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The short sleep gives worker threads time to post their results before the next
                // idle. An interrupt becomes a test failure.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A PNG photo in the cache folder: a background colour with a centred rectangle. */
    protected static Uri photo(String name, int width, int height, int background, int subject) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(background);
        Canvas canvas = new Canvas(bitmap);
        // The clip is the middle half in each direction. For 200x160 the subject covers x 50..149
        // and y 40..119, so (5,5) and (30,30) are background and (100,80) is subject.
        canvas.clipRect(width / 4, height / 4, width * 3 / 4, height * 3 / 4);
        canvas.drawColor(subject);
        // Reusing a name overwrites the earlier file; the returned file Uri is what the app reads
        // as the picked photo.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Taps the start screen's button and answers the photo picker with uri (null: cancelled). */
    protected static void pick(MainActivity activity, Uri uri) {
        activity.findViewById(R.id.choosePictureButton).performClick();
        // The click must have started an activity for result; otherwise the shadow yields null and
        // reading .intent fails.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent data = uri == null ? null : new Intent().setData(uri);
        // Passing back the same request intent lets Robolectric deliver the result to the request
        // that asked for it.
        shadowOf(activity).receiveResult(request, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        idle();
    }

    /** Picks uri on a run that has seen the tutorial, and waits for the editor. */
    protected MainActivity openEditor(Uri uri) {
        // commit writes synchronously, so the flag is in place before the launch on the next line.
        RuntimeEnvironment.getApplication().getSharedPreferences("DataSave", 0).edit()
                .putBoolean("mSawExplaination", true).commit();
        MainActivity activity = launch();
        pick(activity, uri);
        waitForEditor(activity);
        return activity;
    }

    protected static void waitForEditor(MainActivity activity) {
        // Both must hold: the editor group g02 shown and the progress overlay gone.
        idleUntil(() -> activity.findViewById(R.id.g02).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.progressBarLayout).getVisibility() == View.GONE);
    }

    protected static BgEditTouchView touchView(Activity activity) {
        return activity.findViewById(R.id.bgEditTouchView);
    }

    /** One finger down and up on bitmap pixel (x, y), through the touch view's matrix. */
    protected static void stroke(BgEditTouchView view, int x, int y) {
        // Adding 0.5 aims at the pixel's centre, and the matrix turns bitmap coordinates into view
        // coordinates. For example, pixel (30,30) at scale 3 with no offset becomes (91.5, 91.5).
        float[] point = {x + 0.5f, y + 0.5f};
        view.getBitmapViewMatrix().mapPoints(point);
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point and time make a single-spot stroke; the idle afterwards
        // runs anything the view posted.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, point[0], point[1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    /** The mask value m at (x, y) of the editor's erase bitmap. */
    protected static int mask(Activity activity, int x, int y) {
        // The unsigned shift keeps the alpha byte in 0..255: 0xAA000000 gives 170, where a signed
        // shift would give a negative number.
        return touchView(activity).getEraseBitmap().getPixel(x, y) >>> 24;
    }

    protected static File screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The decor view must already have a non-zero size, since createBitmap rejects a zero
        // width or height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The folder comes from the screenshot.dir system property, or target/screenshots if it is
        // unset; a PNG with the same name is overwritten.
        File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
