/*
 * Starts the app and checks the main screen: it opens on the Home page with a start event in the
 * alerts feed. Each side-menu button shows its own page and hides all the others. The toggle
 * button hides and shows the side menu.
 */
package com.jalvabex.odin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    /**
     * Buttons and panels are paired by index, so both arrays must keep the same order.
     */
    private final int[] buttons = {R.id.btn_menu_home, R.id.btn_menu_fly, R.id.btn_menu_mission,
            R.id.btn_menu_vehicles, R.id.btn_menu_joystick, R.id.btn_menu_camera_video,
            R.id.btn_menu_comms_link, R.id.btn_menu_settings, R.id.btn_menu_analyze_logs};
    private final int[] panels = {R.id.panel_home, R.id.panel_fly, R.id.panel_mission,
            R.id.panel_vehicles, R.id.panel_joystick, R.id.panel_camera_video,
            R.id.panel_comms_link, R.id.panel_settings, R.id.panel_analyze_logs};

    @Test
    public void opensOnHomeWithStartEventAndMenuSwitchesPages() {
        host = OdinHost.start();
        MainActivity activity = host.activity;
        // The start event is posted to the main looper, so the looper is idled before the feed is
        // read.
        host.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panel_home).getVisibility());
        String feed = ((TextView) activity.findViewById(R.id.tv_home_alerts_feed)).getText().toString();
        assertTrue(feed, feed.contains("ground station started"));

        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            for (int j = 0; j < panels.length; j++) {
                // After each click exactly one panel, the one at the button's own index, is
                // VISIBLE and all others are GONE.
                assertEquals(i == j ? View.VISIBLE : View.GONE, activity.findViewById(panels[j]).getVisibility());
            }
        }

        View toggle = activity.findViewById(R.id.btn_menu_toggle);
        // The first click hides the side menu and the second shows it again.
        toggle.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.side_menu).getVisibility());
        toggle.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.side_menu).getVisibility());
    }
}
