/*
 * Pairs a bitmap with its file name; BitmapHistoryStack uses the name as both save target and
 * restore key.
 */
package jp.gr.java_conf.siranet.backgroundedit;

import android.graphics.Bitmap;

/**
 * One undo step: a stroke's diff bitmap and the file it is kept in.
 */
public class BitmapHistoryEntry {
    public Bitmap bitmap;
    String mFname;

    BitmapHistoryEntry(Bitmap bitmap, String mFname) {
        this.bitmap = bitmap;
        this.mFname = mFname;
    }
}
