/*
 * Covers the flows around the editor: saving into the media store, the rate screen and rate
 * dialog, Back with unsaved history, and recreating the activity. FakeMediaStore is registered
 * under MediaStore's authority, so a save inserts a row, writes the JPEG through openFile and
 * updates the row, all of which the save test inspects. Its rows list is static, so a test that
 * relies on row indexes clears it first. editedPhoto gives the other tests an editor with one
 * manual stroke at (30,30) and thus one history item.
 */
package jp.gr.java_conf.siranet.backgroundedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class FlowTest extends AppTestBase {

    /** The device's media store, as far as saving a picture needs it: rows kept, files in the cache. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Static so the test can read what the app inserted; an entry's index in this list is the
         * id in the Uris handed out.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        static File file(Uri uri) {
            // Only the last path segment counts: any Uri ending in 3 maps to media-3 in the temp
            // directory.
            return new File(System.getProperty("java.io.tmpdir"), "media-" + uri.getLastPathSegment());
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            // Appends the new row's index to the given Uri, so the first insert after a clear ends
            // in /0.
            return Uri.withAppendedPath(uri, String.valueOf(rows.size() - 1));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Merges the new values into the row named by the Uri's last segment, so a later
            // IS_PENDING value overwrites the inserted one. A non-numeric segment throws
            // NumberFormatException.
            rows.get(Integer.parseInt(uri.getLastPathSegment())).putAll(values);
            return 1;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The mode string, such as "w" or "rw", is turned into open flags for the mapped file.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // query, getType and delete give empty answers: a null cursor, a null type and zero
            // rows.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    private MainActivity editedPhoto() throws Exception {
        MainActivity activity = openEditor(photo("p.png", 200, 160, Color.GREEN, Color.RED));
        ((ToggleButton) activity.findViewById(R.id.assistToggleButton)).setChecked(false);
        stroke(touchView(activity), 30, 30);
        return activity;
    }

    private static void back(MainActivity activity) {
        // Calls onKeyDown directly and then drains the looper, so any dialog it opens is showing
        // afterwards.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void saveWritesTheJpegAndShowsTheRateScreen() throws Exception {
        // Rows left by an earlier test would shift which row is index 0.
        FakeMediaStore.rows.clear();
        // Registered before the launch, so the app's media-store calls reach this provider.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        MainActivity activity = editedPhoto();
        activity.findViewById(R.id.nextButton).performClick();
        idle();
        activity.findViewById(R.id.finishButton).performClick();
        // The save completes later, so the test polls until the rate screen group g05 appears.
        idleUntil(() -> activity.findViewById(R.id.g05).getVisibility() == View.VISIBLE);

        ContentValues row = FakeMediaStore.rows.get(0);
        String name = row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        // The name must be editPhoto_ followed by eight digits, an underscore, six digits and
        // .jpg.
        assertTrue(name, name.matches("editPhoto_\\d{8}_\\d{6}\\.jpg"));
        assertEquals("Pictures/ID Photo", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // IS_PENDING reads 0 in the row's final state.
        assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        // x/0 reaches the same media-0 file as the first inserted row; FF D8 is the JPEG
        // start-of-image marker.
        try (FileInputStream in = new FileInputStream(FakeMediaStore.file(Uri.parse("x/0")))) {
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
        assertEquals(activity.getString(R.string.saved_msg) + name, ShadowToast.getTextOfLatestToast());
        // The first save also brings the rate dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rateUsButton) != null);
    }

    @Test
    public void rateScreenOpensTheStoreAndShares() {
        MainActivity activity = launch();
        // showRateScreen is called directly here, without a save.
        activity.showRateScreen();
        activity.findViewById(R.id.rateButton).performClick();
        // Rate opens the store page for this package through a market: Uri.
        assertEquals("market://details?id=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getData().toString());
        activity.findViewById(R.id.shareButton).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.share_txt), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateDialogIsDueFirstThenEveryTenthTimeUntilRated() {
        MainActivity activity = launch();
        // Each call counts: call 1 is true, calls 2 to 10 are false, and call 11 is true again.
        assertTrue(activity.shouldShowRateDialog());
        for (int i = 0; i < 9; i++) {
            assertFalse(activity.shouldShowRateDialog());
        }
        assertTrue(activity.shouldShowRateDialog());
        activity.showRateDialog();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // After No thanks, at least the next call returns false even though the count continues.
        dialog.findViewById(R.id.rateNoThanksButton).performClick();
        assertFalse(activity.shouldShowRateDialog());
    }

    @Test
    public void backFromAnEditWithHistoryAsksFirstThenWalksTheStack() throws Exception {
        MainActivity activity = editedPhoto();
        back(activity);
        // With one history item, Back asks first and stays on g02 until the positive answer.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.leave_confirm_msg), shadowOf(dialog).getMessage().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.g02).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.g01).getVisibility());
        // On the start screen nothing lies further back, so goToPreviousScreen returns false.
        assertFalse(activity.goToPreviousScreen());
    }

    @Test
    public void leavingAndComingBackRestoresTheScreenAndTheEdit() throws Exception {
        MainActivity activity = editedPhoto();
        int[] mask = new int[200 * 160];
        // Snapshot of the full 200x160 mask, taken row by row before the rebuild.
        touchView(activity).getEraseBitmap().getPixels(mask, 0, 200, 0, 0, 200, 160);
        // recreate tears the activity down and builds a new one from its saved instance state;
        // controller.get() then returns the new instance.
        controller.recreate();
        idle();
        MainActivity again = controller.get();
        assertTrue(again != activity);
        assertEquals(View.VISIBLE, again.findViewById(R.id.g02).getVisibility());
        int[] restored = new int[200 * 160];
        touchView(again).getEraseBitmap().getPixels(restored, 0, 200, 0, 0, 200, 160);
        // The rebuilt editor must hold the same mask pixels and the same single history item.
        org.junit.Assert.assertArrayEquals(mask, restored);
        assertEquals(1, touchView(again).history.getItems().size());
    }
}
