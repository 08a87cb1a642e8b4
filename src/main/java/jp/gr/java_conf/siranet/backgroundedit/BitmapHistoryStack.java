/*
 * Keeps an ordered list of stroke-diff bitmaps in memory. push grows it and pop shrinks it, and
 * after each change the undo button is set to match whether the list is empty. saveToPreferences
 * stores a count plus one file name per index and writes any bitmap file not yet on disk. The
 * four-argument constructor reads those keys back in the same order. The caller owns the editor
 * passed to saveToPreferences and must apply or commit it.
 */
package jp.gr.java_conf.siranet.backgroundedit;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The editor's undo history of stroke diffs. The undo button is enabled exactly while the stack
 * holds an entry; the stack may be built on a worker thread, so the button is only touched
 * through its own post.
 */
public class BitmapHistoryStack {
    private final List<BitmapHistoryEntry> items = new ArrayList<>();
    private final View undoButton;

    public BitmapHistoryStack(Context context, View undoButton) {
        this.undoButton = undoButton;
        updateUndoButton();
    }

    /**
     * Rebuilds the stack that saveToPreferences wrote under prefix. Entries whose file is gone
     * are skipped.
     */
    public BitmapHistoryStack(Context context, View undoButton, SharedPreferences preferences, String prefix) {
        this.undoButton = undoButton;
        // A missing size key reads as 0, so a prefix that was never saved gives an empty stack.
        // For prefix h and two entries, the keys are h_size, h_bitmapItem_0_mFname and
        // h_bitmapItem_1_mFname.
        int size = preferences.getInt(prefix + "_size", 0);
        for (int i = 0; i < size; i++) {
            String fname = preferences.getString(prefix + "_bitmapItem_" + i + "_mFname", "");
            // An empty name, or a file that is missing or can't be decoded, yields null and the
            // entry is dropped. Later entries then shift down, and the next save renumbers them.
            Bitmap bitmap = fname.isEmpty() ? null : BitmapUtils.loadBitmap(context, fname);
            if (bitmap != null) {
                items.add(new BitmapHistoryEntry(bitmap, fname));
            }
        }
        updateUndoButton();
    }

    /**
     * Each entry gets a file name of its own that is never reused, so a backup of the keys still
     * finds its files after later edits.
     */
    public void push(Bitmap bitmap) {
        items.add(new BitmapHistoryEntry(bitmap, "bitmapHistory_" + UUID.randomUUID() + ".png"));
        updateUndoButton();
    }

    /**
     * The newest entry, or null when the stack is empty.
     */
    public BitmapHistoryEntry pop() {
        if (items.isEmpty()) {
            return null;
        }
        BitmapHistoryEntry entry = items.remove(items.size() - 1);
        updateUndoButton();
        return entry;
    }

    /**
     * The entries, oldest first.
     */
    public List<BitmapHistoryEntry> getItems() {
        // Returns the live list, not a copy. Adding or removing through it skips updateUndoButton,
        // so the button can go stale.
        return items;
    }

    /**
     * Writes the size and file names under prefix, and each entry's bitmap that is not on disk yet.
     */
    public void saveToPreferences(Context context, SharedPreferences.Editor editor, String prefix) {
        editor.putInt(prefix + "_size", items.size());
        for (int i = 0; i < items.size(); i++) {
            BitmapHistoryEntry entry = items.get(i);
            editor.putString(prefix + "_bitmapItem_" + i + "_mFname", entry.mFname);
            // Names are unique per push, so an existing file already holds this entry; only
            // entries pushed since the last save get written. Keys for indices at or past the new
            // size stay in the preferences but are never read, because the restore loop stops at
            // _size.
            if (!new File(context.getFilesDir(), entry.mFname).exists()) {
                BitmapUtils.saveBitmap(context, entry.mFname, entry.bitmap);
            }
        }
    }

    private void updateUndoButton() {
        // enabled is captured now, not when the Runnable runs. Posts run in order on the UI
        // thread, so after several quick changes the last one sets the final state.
        final boolean enabled = !items.isEmpty();
        undoButton.post(new Runnable() {
            @Override
            public void run() {
                undoButton.setEnabled(enabled);
            }
        });
    }
}
