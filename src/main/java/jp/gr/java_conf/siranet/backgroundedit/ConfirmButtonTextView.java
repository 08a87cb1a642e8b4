/*
 * Works as a press-and-hold preview button. On press it paints the whole bitmap of the BitmapView
 * (bgEditBitmapView) with backgroundColor, runs the native transparentBackground pass over the
 * erase, diff and read bitmaps of the BgEditTouchView, calls saveState and refreshes the edit
 * view. On release it calls undo on that view and paints the fill again. Both views are looked up
 * from the ancestor four levels above this view, so that nesting must hold in the layout.
 */
package jp.gr.java_conf.siranet.backgroundedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

public class ConfirmButtonTextView extends AppCompatTextView {

    /**
     * The fill color for the preview; it defaults to the bgGray resource.
     */
    private int backgroundColor= BitmapUtils.getColorCompat(getContext(),R.color.bgGray);

    /**
     * Implemented in native code; a library that provides it must be loaded before the first
     * press, or the call fails with UnsatisfiedLinkError.
     */
    public native void transparentBackground(Bitmap eraseBitmap, Bitmap diffBitmap, Bitmap readBitmap);

    public ConfirmButtonTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void fillBitmap(int color){
        // Paints over the whole bitmap returned by getBitmap, in place.
        Bitmap bitmap=((BitmapView)((View)getParent().getParent().getParent().getParent()).findViewById(R.id.bgEditBitmapView)).getBitmap();
        Canvas canvas=new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(color);
        canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action= event.getAction();
        // Only press and release are handled; other actions are consumed without effect.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
            if(action == MotionEvent.ACTION_DOWN){
                this.setBackground(getResources().getDrawable(R.drawable.text_button_pressed,null));
            }
            else {
                this.setBackground(getResources().getDrawable(R.drawable.text_button,null));
            }
            BgEditTouchView bgEditTouchView=((View)getParent().getParent().getParent().getParent()).findViewById(R.id.bgEditTouchView);
            // The press branch calls saveState and the release branch calls undo, so each press is
            // paired with the following release.
            if (action == MotionEvent.ACTION_DOWN) {
                fillBitmap(backgroundColor);
                transparentBackground(bgEditTouchView.getEraseBitmap(), bgEditTouchView.getDiffBitmap(), bgEditTouchView.getReadBitmap());
                bgEditTouchView.saveState();
                bgEditTouchView.refreshEditView();
            } else {
                bgEditTouchView.undo();
                fillBitmap(backgroundColor);
            }
        }
        return true;
    }

    /**
     * Stores the color for fillBitmap only and does not call super, so the view's own background
     * stays the button drawable.
     */
    @Override
    public void setBackgroundColor(int backgroundColor){
        this.backgroundColor=backgroundColor;
    }
}
