/*
 * Robolectric tests of MainActivity's start screen. Each test launches the activity through
 * AppTestBase helpers, then clicks a button, feeds a picked file or delivers a permission result.
 * It then checks what Robolectric's shadows recorded: the started intent, the latest alert dialog,
 * view visibility or the bitmap the editor decoded. The tests keep no state of their own between
 * them.
 */
package jp.gr.java_conf.siranet.backgroundedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import androidx.exifinterface.media.ExifInterface;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

public class StartTest extends AppTestBase {

    @Test
    public void privacyPolicyButtonOpensThePolicyPage() {
        MainActivity activity = launch();
        activity.findViewById(R.id.privacyPolicyButton).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // The WebView is taken as the first child of the content frame, so this cast holds only
        // while WebViewActivity sets the WebView itself as its content view rather than inside a
        // wrapping layout.
        WebView webView = (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(activity.getString(R.string.privacy_policy_url), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void idPhotoButtonOpensTheStorePageWhenThePartnerAppIsMissing() {
        MainActivity activity = launch();
        activity.findViewById(R.id.startIDPhotoButton).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=" + activity.getString(R.string.idphoto_package_name),
                intent.getData().toString());
        // Leaving for the store must also set the app-open ad suppression flag; the comparison
        // with Boolean.TRUE fails when the flag is false or null.
        assertEquals(Boolean.TRUE, MyApplication.isAppOpenAdSuppressed);
    }

    @Test
    public void pickedPhotoIsTurnedUprightAndTheTutorialComesFirstOnAFirstRun() throws Exception {
        // A 120×40 landscape image tagged ROTATE_90 must reach the editor upright as 40×120, which
        // is what the width and height checks after the start click expect.
        Bitmap bitmap = Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "turned.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // The orientation tag is written after compress because Bitmap.compress writes no EXIF
        // data, so the rotation must be added to the saved file.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        MainActivity activity = launch();
        pick(activity, Uri.fromFile(file));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.g04).getVisibility());
        View start = activity.findViewById(R.id.appStartButton);
        assertEquals(View.INVISIBLE, start.getVisibility());
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // Four tutorial pages, indexes 0 to 3; the start button must stay invisible until the last
        // one, index 3, is current.
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(3);
        // Lets queued main-thread work from the page change run before the visibility is read.
        idle();
        assertEquals(View.VISIBLE, start.getVisibility());

        start.performClick();
        waitForEditor(activity);
        Bitmap org = touchView(activity).getOrgBitmap();
        assertEquals(40, org.getWidth());
        assertEquals(120, org.getHeight());

        // From the editor the tutorial only informs: no start button on its last page.
        activity.findViewById(R.id.questionButton).performClick();
        activity.findViewById(R.id.indicatorImageButton3).performClick();
        idle();
        assertEquals(View.INVISIBLE, start.getVisibility());
    }

    @Test
    public void aLargePhotoIsDecodedToFitTheDisplay() throws Exception {
        // A 2:1 photo: the test expects the longer side to become the display limit and the
        // shorter side half of it, so a limit of 1024 gives 1024×512.
        MainActivity activity = openEditor(photo("big.png", 1880, 940, Color.GREEN, Color.RED));
        int max = BitmapUtils.getMaxImageSize(activity);
        Bitmap org = touchView(activity).getOrgBitmap();
        assertEquals(max, org.getWidth());
        assertEquals(max / 2, org.getHeight());
    }

    @Test
    public void aCancelledPickHidesTheProgressAndAnUnreadableOneSaysSo() throws Exception {
        MainActivity activity = launch();
        // A null URI must hide the progress layout and leave g01 visible, so no decode was
        // attempted.
        pick(activity, null);
        assertEquals(View.GONE, activity.findViewById(R.id.progressBarLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.g01).getVisibility());

        // A file with text content, so decoding it as an image must fail and raise the
        // create_bitmap_failed dialog.
        File text = new File(activity.getCacheDir(), "note.txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not a picture".getBytes());
        }
        pick(activity, Uri.fromFile(text));
        assertEquals(activity.getString(R.string.create_bitmap_failed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBarLayout).getVisibility());
    }

    @Test
    public void aDeniedStoragePermissionBlocksChoosingAPicture() {
        MainActivity activity = launch();
        // The denial is delivered straight to the callback with request code 1, without a real
        // permission prompt.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Dismissing the denial's dialog first means the isShowing check at the end proves the
        // button click showed the message again.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        activity.findViewById(R.id.choosePictureButton).performClick();
        // No picker activity may be started while the permission is denied.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(activity.getString(R.string.permission_denied_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
