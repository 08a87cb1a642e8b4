/*
 * Feeds a ViewPager. instantiateItem inflates pages on demand and adds them to the container, and
 * destroyItem removes them again. Each page's view object serves as its own key, which
 * isViewFromObject checks by identity.
 */
package jp.gr.java_conf.siranet.backgroundedit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

/**
 * The tutorial's four pages, each a picture and a short text. Positions 0 to 3 match the four
 * indicator buttons.
 */
public class TutorialPagerAdapter extends PagerAdapter {
    /**
     * IMAGES and TEXTS are read with the same position, and getCount uses only IMAGES, so both
     * arrays must keep the same length.
     */
    private static final int[] IMAGES = {
            R.drawable.tutorial_0, R.drawable.tutorial_1, R.drawable.tutorial_2, R.drawable.tutorial_3};
    private static final int[] TEXTS = {
            R.string.tutorial_text_0, R.string.tutorial_text_1, R.string.tutorial_text_2, R.string.tutorial_text_3};
    private final Context context;

    public TutorialPagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return IMAGES.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflating with attachToRoot false lets the container's layout params apply, while the
        // adapter adds the page itself below, as PagerAdapter requires.
        View page = LayoutInflater.from(context).inflate(R.layout.tutorial_page, container, false);
        ((ImageView) page.findViewById(R.id.tutorialImage)).setImageResource(IMAGES[position]);
        ((TextView) page.findViewById(R.id.tutorialText)).setText(TEXTS[position]);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
