/*
 * Draws a fixed-size HSV color picker (a hue strip, a saturation/value square, an OK button and a
 * row of preset swatches) and turns touches into a selected color. The hue, saturation and value
 * fields are the state. initColors, the hue and SV touch branches, swatch taps and setColor each
 * recompute from them the cursor positions and the derived hueColor, color and borderColor. Paths
 * that change hue also rebuild the SV bitmap, and each path ends with invalidate so onDraw
 * repaints from these fields. Releasing a touch on the OK button passes color to listener, which
 * has to be assigned before that happens.
 */
package jp.gr.java_conf.siranet.backgroundedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {

    /**
     * Currently selected color; it also fills the SV cursor and the OK button.
     */
    protected int color;
    protected ColorChangeListener listener;
    /**
     * The selected color with value lowered by 0.3 and clamped at 0; used for the OK button
     * outline and the stroked "OK" text.
     */
    private int borderColor;
    /**
     * Fully saturated, full-value color at the current hue; it fills the hue cursor.
     */
    private int hueColor;
    /**
     * Hue is in degrees, from 0 to 360; saturation and value run from 0 to 1.
     */
    private float hue;
    private float saturation;
    private float value;
    private Bitmap hueBitmap;
    private Bitmap svBitmap;
    /**
     * Cursor centers in view pixels, derived from hue, saturation and value by the same formulas
     * everywhere.
     */
    private float hueCursorX;
    private float svCursorX;
    private float svCursorY;
    private Paint paint;

    /**
     * All geometry is in raw pixels that fit the fixed 500x640 size from onMeasure; the bitmaps
     * are stretched into these rects when drawn.
     */
    private RectF svRect = new RectF(35, 150, 465, 415);
    private RectF hueRect = new RectF(50, 455, 450, 505);
    private float cursorRadius = 25;
    private RectF okButtonRect = new RectF(200, 545, 300, 625);
    /**
     * Swatch centers sit 87.5 px apart from x=75 to x=425 on y=75 with radius 40, so neighbors
     * never overlap; getContext() works here because field initializers run after the View
     * constructor has set the context.
     */
    private ColorSwatch[] swatches={
            new ColorSwatch(75f,75f,40f,BitmapUtils.getColorCompat(getContext(),R.color.bgWhite)),
            new ColorSwatch(162.5f,75f,40f,BitmapUtils.getColorCompat(getContext(),R.color.bgGray)),
            new ColorSwatch(250f,75f,40f,BitmapUtils.getColorCompat(getContext(),R.color.bgWater)),
            new ColorSwatch(337.5f,75f,40f,BitmapUtils.getColorCompat(getContext(),R.color.bgPink)),
            new ColorSwatch(425f,75f,40f,BitmapUtils.getColorCompat(getContext(),R.color.bgRed)),
    };

    public ColorPickerView(Context context,
                           AttributeSet attrs) {
        super(context, attrs);
        initColors(attrs, 0);
    }

    private Bitmap createHueBitmap() {
        // One pixel per whole degree from 0 to 360, stretched across hueRect in onDraw.
        Bitmap bitmap = Bitmap.createBitmap(361, 1, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);
        p.setStrokeWidth(0);
        int[] colors = new int[361];
        float[] hsv = new float[]{0, 1, 1f};
        for (int i = 0; i <= 360; i++) {
            hsv[0] = i;
            colors[i] = Color.HSVToColor(255, hsv);
        }
        // With null positions the 361 colors are spread evenly over the 361-pixel width.
        p.setShader(new LinearGradient(0, 0, 361, 0, colors, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, 361, 1, p);
        return bitmap;
    }

    /**
     * Each row is a horizontal gradient from saturation 0 to 1 at a fixed value; value starts at 1
     * on the top row and drops by 0.01 per row, so the picture matches svRect, where the top is
     * bright and the bottom is black.
     */
    private Bitmap createSvBitmap(float hue) {
        Bitmap bitmap = Bitmap.createBitmap(101, 101, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);
        p.setStrokeWidth(1);

        float[] hsv = new float[]{hue, 0, 0};

        int y = 0;
        for (float value = 1; value >= 0; value -= 0.01) {
            hsv[2] = value;
            int[] colors = new int[101];
            int i = 0;
            for (float saturation = 0; saturation <= 1; saturation += 0.01) {
                hsv[1] = saturation;
                colors[i] = Color.HSVToColor(255, hsv);
                i++;
            }

            // The shader sits on row y, and the rect drawn after the increment covers exactly that
            // one-pixel row.
            p.setShader(new LinearGradient(0, y, 101, y, colors, null, Shader.TileMode.CLAMP));
            y++;
            canvas.drawRect(0, y - 1, 101, y, p);
        }

        return bitmap;
    }


    /**
     * Sets the start state to hue 180, saturation 0 and value 0, which is black. Example:
     * hueCursorX = 400*180/360+50 = 250, svCursorX = 0*430+35 = 35, svCursorY = 1*265+150 = 415,
     * so the SV cursor starts at the bottom-left corner.
     */
    private void initColors(AttributeSet attrs,
                            int defStyle) {

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        hue = 180;
        saturation = 0;
        value = 0;

        hueBitmap = createHueBitmap();
        svBitmap = createSvBitmap(hue);

        hueCursorX = (hueRect.width() * hue) / 360 + hueRect.left;

        svCursorX = saturation * svRect.width() + svRect.left;
        svCursorY = (1 - value) * svRect.height() + svRect.top;

        float[] hsv = new float[]{hue, 1, 1};
        hueColor = Color.HSVToColor(255, hsv);

        hsv[0] = hue;
        hsv[1] = saturation;
        hsv[2] = value;
        color = Color.HSVToColor(255, hsv);

        // With value 0, subtracting 0.3 goes negative and is clamped, so the initial border is
        // also black.
        hsv[2] -= 0.3;
        if (hsv[2] < 0) {
            hsv[2] = 0;
        }
        borderColor = Color.HSVToColor(255, hsv);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //HUEバー
        canvas.drawBitmap(hueBitmap, null, hueRect, paint);

        //SVバー
        canvas.drawBitmap(svBitmap, null, svRect, paint);

        //HUEカーソル
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        paint.setColor(Color.argb(255, 255, 255, 255));
        // A white disc 10 px larger is drawn first so that the colored disc on top shows a white
        // ring; the cursor's y is the middle of hueRect, 480.
        canvas.drawCircle(hueCursorX, (hueRect.top + hueRect.bottom) / 2, cursorRadius + 10, paint);
        paint.setColor(hueColor);
        canvas.drawCircle(hueCursorX, (hueRect.top + hueRect.bottom) / 2, cursorRadius, paint);

        //SVカーソル
        paint.setColor(Color.argb(255, 255, 255, 255));
        canvas.drawCircle(svCursorX, svCursorY, cursorRadius + 10, paint);
        paint.setColor(color);
        canvas.drawCircle(svCursorX, svCursorY, cursorRadius, paint);

        paint.setColor(color);
        canvas.drawRoundRect(okButtonRect, 5, 5, paint);

        // The text is centered horizontally with measureText; ascent is negative, so subtracting
        // (ascent+descent)/2 from the center y of 585 places the baseline where the glyphs sit
        // vertically centered.
        paint.setTextSize(34);
        float textWidth = paint.measureText("OK");
        Paint.FontMetrics metrics=paint.getFontMetrics();
        paint.setColor(Color.argb(255, 255, 255, 255));
        canvas.drawText("OK", (okButtonRect.left + okButtonRect.right) / 2 - textWidth / 2, (okButtonRect.top + okButtonRect.bottom) / 2 - (metrics.ascent+metrics.descent)/2, paint);

        // A second pass in STROKE style outlines both the button and the white text in
        // borderColor.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(borderColor);
        canvas.drawRoundRect(okButtonRect, 5, 5, paint);
        canvas.drawText("OK", (okButtonRect.left + okButtonRect.right) / 2 - textWidth / 2, (okButtonRect.top + okButtonRect.bottom) / 2 - (metrics.ascent+metrics.descent)/2, paint);

        // Each swatch is filled with its color, then ringed at width 3 with its own darker border.
        for(ColorSwatch swatch : swatches){
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0);
            paint.setColor(swatch.color);
            canvas.drawCircle(swatch.centerX,swatch.centerY, swatch.radius,paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            paint.setColor(swatch.borderColor);
            canvas.drawCircle(swatch.centerX,swatch.centerY, swatch.radius,paint);
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores both measure specs and always asks for 500x640, the size the hard-coded rects
        // are laid out for.
        setMeasuredDimension(500, 640);
    }

    /**
     * A circular preset; its border is the swatch color with value lowered by 0.2 and clamped at
     * 0.
     */
    private static class ColorSwatch{
        protected float centerX;
        protected float centerY;
        protected float radius;
        protected int color;
        protected int borderColor;

        ColorSwatch(float centerX,float centerY,float radius,int color){
            this.centerX=centerX;
            this.centerY=centerY;
            this.radius=radius;
            this.color=color;

            float[] hsv=new float[3];
            Color.RGBToHSV(Color.red(color),Color.green(color),Color.blue(color),hsv);
            hsv[2] -= 0.2;
            if (hsv[2] < 0) {
                hsv[2] = 0;
            }
            this.borderColor=Color.HSVToColor(255,hsv);
        }

        /**
         * Compares squared distances, so no square root is needed; points on the circle count as
         * inside.
         */
        public boolean contains(float x,float y){
            return (x-centerX)*(x-centerX) + (y-centerY)*(y-centerY) <= radius*radius;
        }
    }

    /**
     * The hue and SV branches run for every action (down, move and up), so dragging updates live.
     * The two rects do not overlap (the SV square ends at y 415 and the hue strip starts at 455),
     * so at most one of them applies. The OK button and the swatches react only to ACTION_UP, and
     * returning true keeps the whole gesture coming here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x=event.getX();
        float y=event.getY();
        float[] hsv=new float[3];
        if(hueRect.contains(x,y)){
            hueCursorX=x;
            // RectF.contains excludes the right edge, so hue stays in [0, 360). Example: x = 250
            // gives 200*360/400 = 180.
            hue=(x-hueRect.left)*360/hueRect.width();
            // The SV square's colors depend on hue, so it is rebuilt on every hue touch, including
            // each move event.
            svBitmap = createSvBitmap(hue);
            hsv[0] = hue;
            hsv[1] = 1;
            hsv[2] = 1;
            hueColor=Color.HSVToColor(255, hsv);

            hsv[0] = hue;
            hsv[1] = saturation;
            hsv[2] = value;
            color = Color.HSVToColor(255, hsv);

            hsv[2] -= 0.3;
            if (hsv[2] < 0) {
                hsv[2] = 0;
            }
            borderColor = Color.HSVToColor(255, hsv);

            invalidate();
        }
        if(svRect.contains(x,y)){
            svCursorX=x;
            svCursorY=y;
            // Saturation grows left to right and value falls top to bottom. Example: a touch at
            // (250, 282.5) gives saturation 215/430 = 0.5 and value 1-132.5/265 = 0.5.
            saturation=(x-svRect.left)/svRect.width();
            value=1-(y-svRect.top)/svRect.height();

            hsv[0] = hue;
            hsv[1] = saturation;
            hsv[2] = value;
            color = Color.HSVToColor(255, hsv);

            hsv[2] -= 0.3;
            if (hsv[2] < 0) {
                hsv[2] = 0;
            }
            borderColor = Color.HSVToColor(255, hsv);

            invalidate();
        }
        if(event.getAction() == MotionEvent.ACTION_UP){
            if(okButtonRect.contains(x, y)){
                // Reports the color as it stands after any hue or SV update from this same event.
                listener.onColorChanged(color);
            }
            else {
                // Swatches do not overlap, so at most one matches a release point.
                for(ColorSwatch swatch: swatches){
                    if(swatch.contains(x,y)){
                        float[] hsv_=new float[3];
                        Color.RGBToHSV(Color.red(swatch.color),Color.green(swatch.color),Color.blue(swatch.color),hsv_);
                        // The swatch int is used directly instead of being rebuilt from HSV, so
                        // the exact preset color is kept.
                        color = swatch.color;
                        hue=hsv_[0];
                        saturation=hsv_[1];
                        value=hsv_[2];
                        //カーソル
                        hueCursorX = (hueRect.width() * hue) / 360 + hueRect.left;
                        svCursorX = saturation * svRect.width() + svRect.left;
                        svCursorY = (1 - value) * svRect.height() + svRect.top;

                        //色変換
                        hsv_[0] = hue;
                        hsv_[1] = 1;
                        hsv_[2] = 1;
                        hueColor = Color.HSVToColor(255, hsv_);
                        hsv_[0] = hue;
                        hsv_[1] = saturation;
                        hsv_[2] = value;
                        // borderColor follows the same value-minus-0.3 rule as the touch branches.
                        hsv_[2] -= 0.3;
                        if (hsv_[2] < 0) {
                            hsv_[2] = 0;
                        }
                        borderColor = Color.HSVToColor(255, hsv_);
                        //Bitmap更新
                        svBitmap = createSvBitmap(hue);

                        invalidate();
                    }
                }
            }
        }
        return true;
    }
    /**
     * Applies the same derivation as a swatch tap; color keeps the given int as is, including its
     * alpha, while hueColor and borderColor are built with alpha 255.
     */
    public void setColor(int color_) {
        color = color_;

        float[] hsv = new float[3];
        Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsv);
        hue = hsv[0];
        saturation = hsv[1];
        value = hsv[2];

        hueCursorX = (hueRect.width() * hue) / 360 + hueRect.left;
        svCursorX = saturation * svRect.width() + svRect.left;
        svCursorY = (1 - value) * svRect.height() + svRect.top;

        hsv[0] = hue;
        hsv[1] = 1;
        hsv[2] = 1;
        hueColor=Color.HSVToColor(255, hsv);

        hsv[0] = hue;
        hsv[1] = saturation;
        hsv[2] = value;
        hsv[2] -= 0.3;
        if (hsv[2] < 0) {
            hsv[2] = 0;
        }
        borderColor = Color.HSVToColor(255, hsv);

        svBitmap = createSvBitmap(hue);

        invalidate();
    }
    /**
     * Callback that receives the chosen color when OK is released.
     */
    public interface ColorChangeListener {
        public void onColorChanged(int color);
    }
}
