/*
 * Sizes the CustomRelativeLayout to the banner size from BitmapUtils.getAdSize, converted from dp
 * to pixels. It passes that size to the parent measure pass with the incoming measure modes kept,
 * so children are measured inside it.
 */
package jp.gr.java_conf.siranet.backgroundedit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.ads.AdSize;

public class CustomAdaptiveRelativeLayout extends CustomRelativeLayout {
    public CustomAdaptiveRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle){
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // context is the field set in CustomRelativeLayout's constructor.
        AdSize adSize= BitmapUtils.getAdSize(context);
        int width= (int)BitmapUtils.dpToPx(adSize.getWidth(),context);
        int height=(int)BitmapUtils.dpToPx(adSize.getHeight(),context);
        this.setMeasuredDimension(width,height);

        // super.onMeasure sets the measured size again, so its result is the one that counts.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(widthMeasureSpec)), MeasureSpec.makeMeasureSpec(height, MeasureSpec.getMode(heightMeasureSpec)));
    }
}
