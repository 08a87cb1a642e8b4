/*
 * Launches MainActivity through the base class's launcher intent, checks that the start screen
 * group g01 is visible, and prints where the PNG of its window was written.
 */
package jp.gr.java_conf.siranet.backgroundedit;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;

/**
 * The host's part of a start: launches MainActivity as Android's launcher does, lets the main
 * looper run and writes a picture of its window.
 */
public class AppLauncher extends AppTestBase {
    @Test
    public void startFromLauncher() throws Exception {
        MainActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.g01).getVisibility());
        System.out.println("start screen picture: " + screenshot(activity, "start").getAbsolutePath());
    }
}
