// Stand-in for ML Kit's Segmenter: confidence is each pixel's colour distance from the top-left pixel.
package com.google.mlkit.vision.segmentation;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Executor;

/** No served model segments people, so the mask is computed from the colours alone. */
public class Segmenter {

    private final Executor executor;

    Segmenter(SelfieSegmenterOptions options) {
        Executor optionsExecutor = options.getExecutor();
        if (optionsExecutor == null) {
            optionsExecutor = runnable -> new Thread(runnable, "Segmenter").start();
        }
        this.executor = optionsExecutor;
    }

    /**
     * Computes the mask on the options' executor (a new thread when none was set). The image's
     * rotation is not applied.
     */
    public Task<SegmentationMask> process(InputImage image) {
        TaskCompletionSource<SegmentationMask> source = new TaskCompletionSource<>();
        executor.execute(() -> {
            try {
                source.setResult(computeMask(image.getBitmap()));
            } catch (RuntimeException e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    /** Per pixel, the largest of |dR|, |dG|, |dB| against the top-left pixel, divided by 255. */
    private static SegmentationMask computeMask(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        ByteBuffer buffer = ByteBuffer.allocateDirect(pixels.length * 4).order(ByteOrder.nativeOrder());
        int reference = pixels.length > 0 ? pixels[0] : 0;
        for (int pixel : pixels) {
            int dr = Math.abs(Color.red(pixel) - Color.red(reference));
            int dg = Math.abs(Color.green(pixel) - Color.green(reference));
            int db = Math.abs(Color.blue(pixel) - Color.blue(reference));
            buffer.putFloat(Math.max(dr, Math.max(dg, db)) / 255f);
        }
        buffer.rewind();
        return new SegmentationMask(buffer, width, height);
    }
}
