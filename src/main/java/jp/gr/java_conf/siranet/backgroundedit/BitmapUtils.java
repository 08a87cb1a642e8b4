/*
 * Stateless static helpers used across the app. They cover colour and size lookups from resources,
 * bitmap rotation and fit scaling, decoding from Uris, and PNG round trips to files in
 * getFilesDir. They also store matrices as text in SharedPreferences, copy files and do
 * elapsed-time arithmetic on millisecond timestamps. saveBitmap and loadBitmap pair up by name,
 * and saveMatrix and loadMatrix by key. The writers log I/O failures through DebugLog instead of
 * throwing.
 */
package jp.gr.java_conf.siranet.backgroundedit;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Size;

import androidx.core.content.ContextCompat;
import androidx.core.os.ConfigurationCompat;

import com.google.android.gms.ads.AdSize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers for bitmaps, files, sizes, dates and settings shared by the activity and views.
 */
public class BitmapUtils {

    public static int getColorCompat(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static int getColor(Context context, int colorRes) {
        // Gives the same result as getColorCompat; both end in ContextCompat.getColor.
        return getColorCompat(context, colorRes);
    }

    /**
     * The anchored banner size for the screen's current width in dp.
     */
    public static AdSize getAdSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The cast truncates: 1080 px at density 2.625 is 411.43 dp, which is passed as 411.
        int widthDp = (int) (metrics.widthPixels / metrics.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, widthDp);
    }

    public static float dpToPx(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        // createBitmap with this matrix sizes the result to the rotated bounds, so 90 degrees on
        // 200x100 gives 100x200; filtering is on.
        matrix.postRotate(degrees);
        return transformBitmap(bitmap, matrix);
    }

    public static Bitmap transformBitmap(Bitmap bitmap, Matrix matrix) {
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The smaller of the two side ratios, so src fits inside dest with its shape kept. A 1000x500
     * src in an 800x800 dest gives 0.8; a src smaller than dest gives more than 1.
     */
    public static float getFitScale(Size srcSize, Size destSize) {
        // This is float division, so a zero src side gives Infinity instead of throwing, and min
        // then picks the other ratio.
        float widthRate = (float) destSize.getWidth() / srcSize.getWidth();
        float heightRate = (float) destSize.getHeight() / srcSize.getHeight();
        return Math.min(widthRate, heightRate);
    }

    public static Bitmap scaleToFit(Bitmap bitmap, Size destSize) {
        float rate = getFitScale(new Size(bitmap.getWidth(), bitmap.getHeight()), destSize);
        // Each side is rounded and kept at least 1, since createScaledBitmap rejects zero sizes.
        // 1000x500 into 800x800 gives 800x400, while 4000x10 into 100x100 gives 100x1 instead of
        // 100x0.
        int width = Math.max(1, Math.round(bitmap.getWidth() * rate));
        int height = Math.max(1, Math.round(bitmap.getHeight() * rate));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * The longest side a picked photo is decoded to: the display's larger side in pixels.
     */
    public static int getMaxImageSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Decodes a content or file Uri; null when it can't be read or decoded.
     */
    public static Bitmap decodeBitmap(Context context, Uri uri, BitmapFactory.Options options) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // decodeStream returns null for data it can't decode. With options.inJustDecodeBounds
            // set it also returns null but fills in the size fields.
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | SecurityException e) {
            // A missing file arrives as FileNotFoundException, which is an IOException, and a
            // refused permission as SecurityException; both end as null.
            return null;
        }
    }

    /**
     * Writes bitmap as a PNG named name in getFilesDir(). A null bitmap removes the file.
     */
    public static void saveBitmap(Context context, String name, Bitmap bitmap) {
        File file = new File(context.getFilesDir(), name);
        if (bitmap == null) {
            file.delete();
            return;
        }
        // A write failure is only logged, so the caller gets no signal. PNG is lossless, so the
        // quality value 100 has no effect.
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            DebugLog.log("BitmapUtils", "saveBitmap failed " + name);
        }
    }

    /**
     * The bitmap that saveBitmap wrote under name, mutable with alpha, or null when it is missing.
     */
    public static Bitmap loadBitmap(Context context, String name) {
        File file = new File(context.getFilesDir(), name);
        if (!file.exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inMutable lets the result be drawn on with a Canvas. setHasAlpha below keeps transparent
        // pixels transparent even when the file decodes as opaque.
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap != null) {
            bitmap.setHasAlpha(true);
        }
        return bitmap;
    }

    /**
     * Keeps the nine matrix values under key, written through the preferences' own editor.
     */
    public static void saveMatrix(SharedPreferences preferences, String key, Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        StringBuilder builder = new StringBuilder();
        for (float value : values) {
            // Float's toString output parses back to the same float. The string ends with a comma:
            // nine values, nine commas.
            builder.append(value).append(',');
        }
        // apply writes to disk in the background, but the new value can be read from the
        // preferences at once.
        preferences.edit().putString(key, builder.toString()).apply();
    }

    /**
     * The matrix saveMatrix kept under key, or the identity when none is stored.
     */
    public static Matrix loadMatrix(SharedPreferences preferences, String key) {
        Matrix matrix = new Matrix();
        String stored = preferences.getString(key, null);
        if (stored != null) {
            // split drops the trailing empty string, which leaves nine parts. A shorter stored
            // string throws ArrayIndexOutOfBoundsException, and a non-number throws
            // NumberFormatException.
            String[] parts = stored.split(",");
            float[] values = new float[9];
            for (int i = 0; i < 9; i++) {
                values[i] = Float.parseFloat(parts[i]);
            }
            matrix.setValues(values);
        }
        return matrix;
    }

    public static void copyFile(File src, File dst) throws IOException {
        // dst is created or truncated. Both streams close even when copying fails, and the
        // IOException goes to the caller.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            copyStream(in, out);
        }
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int length;
        // read returns -1 at the end of the stream, which ends the loop. The buffer is 8 KiB.
        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
    }

    /**
     * Writes the erase mask as a PNG, alpha kept, to the caller's Uri.
     */
    public static void saveBitmapToUri(Context context, Uri uri, Bitmap bitmap) {
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException | SecurityException e) {
            DebugLog.log("BitmapUtils", "saveBitmapToUri failed " + uri);
        }
    }

    public static void saveBitmapToPath(String path, Bitmap bitmap) {
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            DebugLog.log("BitmapUtils", "saveBitmapToPath failed " + path);
        }
    }

    public static boolean isScopedStorage() {
        // Q is API level 29, from which apps run under scoped storage.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static Locale getLocale(Context context) {
        // Index 0 is the user's first-choice locale in the current configuration.
        return ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
    }

    public static void putBooleanArray(Bundle bundle, String key, boolean[] array) {
        bundle.putBooleanArray(key, array);
    }

    /**
     * The array kept under key, or a new all-false array of size when there is none.
     */
    public static boolean[] getBooleanArray(Bundle bundle, String key, int size) {
        boolean[] array = bundle.getBooleanArray(key);
        // A stored array is returned as it is, whatever its length; size applies only to the
        // fallback.
        return array != null ? array : new boolean[size];
    }

    /**
     * Whole seconds between two Date.getTime values.
     */
    public static long betweenTimes(long fromMillis, long toMillis) {
        // Integer division truncates toward zero: 1999 ms gives 1, and -1500 ms gives -1.
        return (toMillis - fromMillis) / 1000;
    }

    public static long betweenDays(Date from, Date to) {
        // A day is 86,400,000 ms, and the long literal makes the product long. Days are fixed
        // 24-hour spans, so 23 hours gives 0.
        return (to.getTime() - from.getTime()) / (24 * 60 * 60 * 1000L);
    }

    public static long betweenHours(Date from, Date to) {
        // An hour is 3,600,000 ms, so a span of 25.9 hours gives 25.
        return (to.getTime() - from.getTime()) / (60 * 60 * 1000L);
    }
}
