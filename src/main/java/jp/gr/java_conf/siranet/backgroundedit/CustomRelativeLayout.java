/*
 * Wraps an ad area and caps touches per day. Each touch-down is logged as a Firebase
 * select_content event tagged with screenId and counted in a static counter that all instances
 * share. The counter resets when the local date string changes, and once it passes the threshold
 * onInterceptTouchEvent returns true, so children stop getting touches for the rest of that day.
 * The static date, count and threshold can be read and replaced through the accessors.
 */
package jp.gr.java_conf.siranet.backgroundedit;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;

public class CustomRelativeLayout extends RelativeLayout {

    Context context;
    /**
     * These static fields are shared by every instance, so touches on any of these layouts add to
     * the same daily count.
     */
    static String lastDate=null;
    static int threshold=6;
    static int touchNum=0;
    private String screenId;
    private FirebaseAnalytics analytics;

    /**
     * Does nothing when analytics is null.
     */
    protected void logSelectContent(String id, String name, String contentType){
        if(analytics!=null){
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnalytics(context,attrs,0);
    }

    private void initAnalytics(Context context, AttributeSet attrs, int defStyle){
        this.context=context;
        this.analytics=FirebaseAnalytics.getInstance(context);

    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is counted. Example with threshold 6: downs 1 to 6 return false, and
        // the 7th raises touchNum to 7 and returns true. From then on every event returns true
        // until the date changes.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            logSelectContent(screenId,screenId,"Ad");
            // The date is formatted as yyyyMMdd in local time. On the first down of a new day the
            // count is reset to 0 and then incremented to 1.
            String currentDate = (String) DateFormat.format("yyyyMMdd",new Date());
            if (!currentDate.equals(lastDate)) {
                touchNum = 0;
                lastDate = currentDate;
            }
            touchNum++;
        }
        // Touches are intercepted once the daily count exceeds the threshold
        return touchNum>threshold;
    }

    public String getLastDate() {
        return lastDate;
    }

    /**
     * The setters write the static fields, so a change affects every instance.
     */
    public void setAdTouchLastDate(String lastDate) {
        CustomRelativeLayout.lastDate = lastDate;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        CustomRelativeLayout.threshold = threshold;
    }

    public int getTouchNum() {
        return touchNum;
    }

    public void setTouchNum(int touchNum_) {
        touchNum= touchNum_;
    }

    /**
     * The value is used as both item id and item name in the logged event; it stays null until
     * set.
     */
    public void setScreenId(String screenId) {
        this.screenId = screenId;
    }
}
