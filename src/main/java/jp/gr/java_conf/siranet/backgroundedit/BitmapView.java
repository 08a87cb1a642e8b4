/*
 * Draws a single bitmap through a replaceable matrix and a shared paint. Other views can change
 * the object returned by getBitmapViewMatrix in place and then call invalidate to pan or zoom this
 * one.
 */
package jp.gr.java_conf.siranet.backgroundedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class BitmapView extends View {
    private Bitmap bitmap;
    private Matrix viewMatrix = new Matrix();
    Paint paint = new Paint();

    public BitmapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until setBitmap supplies a bitmap.
        if(bitmap != null) {
            canvas.drawBitmap(bitmap, viewMatrix, paint);
        }
    }

    /**
     * Scales red, green and blue by the factor and leaves alpha alone, so 0.5 halves brightness.
     * It calls no invalidate, so the change appears only at the next draw.
     */
    public void setLumixScale(float scale){
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setScale(scale, scale, scale, 1);
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
        paint.setColorFilter(colorFilter);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Matrix getBitmapViewMatrix() {
        return viewMatrix;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setBitmapViewMatrix(Matrix matrix) {
        this.viewMatrix = matrix;
    }
}
