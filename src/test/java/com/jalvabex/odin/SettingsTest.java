/*
 * Checks that settings, HUD item placement and the horizon toggle are saved, survive an app
 * restart and return to defaults on reset. Persistence is proven through restart, which stops the
 * host and starts a new one, so anything still shown afterwards was read back from storage; some
 * checks also read SettingsManager directly. HUD state is seeded before start by showHorizonItem,
 * and the drag test feeds raw touch events to an item, then compares its view position with the
 * stored percentage.
 */
package com.jalvabex.odin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

    /**
     * Stops the current host before starting another, so the new activity shows only what was
     * stored.
     */
    private void restart() {
        host.stop();
        host = OdinHost.start();
    }

    private int visibility(int id) {
        return host.activity.findViewById(id).getVisibility();
    }

    /**
     * Saves the default HUD layout with the horizon item visible at 0.87 by 0.24 through the
     * application context; it must run before OdinHost.start so the first activity loads it.
     */
    private void showHorizonItem() {
        java.util.Map<String, SettingsManager.HudItemLayout> layout = SettingsManager.defaultHudLayout();
        layout.put(SettingsManager.HUD_ITEM_HORIZON, new SettingsManager.HudItemLayout(0.87f, 0.24f, true));
        new SettingsManager(org.robolectric.RuntimeEnvironment.getApplication()).saveHudLayout(layout);
    }

    @Test
    public void settingsAreSavedKeptAppliedAndReset() {
        showHorizonItem();
        host = OdinHost.start();
        ((EditText) host.activity.findViewById(R.id.et_setting_controller_name)).setText("Field GCS 2");
        ((Switch) host.activity.findViewById(R.id.switch_setting_enable_debug_logs)).setChecked(true);
        select(R.id.spinner_setting_units, "Imperial");
        select(R.id.spinner_setting_startup_screen, "Fly");
        // Saving here and restarting next is what shows the four values are stored and not only
        // held by the views.
        host.activity.findViewById(R.id.btn_settings_save).performClick();

        restart();
        assertEquals("Field GCS 2", ((EditText) host.activity.findViewById(R.id.et_setting_controller_name)).getText().toString());
        assertTrue(((Switch) host.activity.findViewById(R.id.switch_setting_enable_debug_logs)).isChecked());
        assertEquals("Imperial", selected(R.id.spinner_setting_units));
        // The startup screen was saved as Fly, so after the restart the fly panel shows and home
        // is hidden.
        assertEquals(View.VISIBLE, visibility(R.id.panel_fly));
        assertEquals(View.GONE, visibility(R.id.panel_home));
        // the HUD chip changes the enhancement, and the camera page's spinner follows it
        host.activity.findViewById(R.id.btn_hud_item_video_enhance).performClick();
        assertEquals("ENH OFF", text(R.id.btn_hud_item_video_enhance));
        assertEquals("OFF", selected(R.id.spinner_video_enhance_mode));
        host.activity.findViewById(R.id.btn_hud_item_horizon).performClick();
        assertEquals(View.GONE, visibility(R.id.view_attitude_horizon));

        // Reset must apply defaults to the views at once, with no restart, and also write them to
        // storage, as the final load of startupScreen shows.
        host.activity.findViewById(R.id.btn_settings_reset).performClick();
        // Reset applies the default enhancement and horizon at once
        assertEquals("UP+STAB", text(R.id.btn_hud_item_video_enhance));
        assertEquals("UPSCALE_STABILISE", selected(R.id.spinner_video_enhance_mode));
        assertEquals(View.VISIBLE, visibility(R.id.view_attitude_horizon));
        assertEquals("Northwind Ground Controller", ((EditText) host.activity.findViewById(R.id.et_setting_controller_name)).getText().toString());
        assertFalse(((Switch) host.activity.findViewById(R.id.switch_setting_enable_debug_logs)).isChecked());
        assertEquals("Metric", selected(R.id.spinner_setting_units));
        assertEquals("Home", new SettingsManager(host.activity).load().startupScreen);
    }

    @Test
    public void hudItemsAreShownDraggedSavedAndReset() {
        host = OdinHost.start();
        assertEquals(View.GONE, visibility(R.id.tv_hud_item_gps));
        host.activity.findViewById(R.id.btn_setting_show_hide_hud_items).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 2 in the show/hide list is GPS; the click toggles it and the positive button
        // applies the choice.
        shadowOf(dialog).clickOnItem(2);   // GPS
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals(View.VISIBLE, visibility(R.id.tv_hud_item_gps));
        restart();
        assertEquals(View.VISIBLE, visibility(R.id.tv_hud_item_gps));

        host.activity.findViewById(R.id.btn_setting_edit_hud_layout).performClick();
        host.idle();
        assertEquals(View.VISIBLE, visibility(R.id.panel_fly));
        assertEquals(View.VISIBLE, visibility(R.id.tv_hud_edit_banner));
        assertEquals(View.VISIBLE, visibility(R.id.view_hud_edit_touch_guard));
        View gps = host.activity.findViewById(R.id.tv_hud_item_gps);
        View page = host.activity.findViewById(R.id.panel_fly);
        // With a zero width every position and percentage check below would mean nothing, so
        // layout must already have run.
        assertTrue(page.getWidth() > 0);
        float startX = gps.getX();
        // the app started on Home: the item still stands at its default place on the fly page
        assertEquals(0.30f * page.getWidth(), startX, 0.5f);
        assertEquals(0.02f * page.getHeight(), gps.getY(), 0.5f);
        long now = SystemClock.uptimeMillis();
        // The events go straight to the view, and only the move from down counts: x goes from 50
        // to 90, so the item must end 40 px right of startX.
        gps.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        gps.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 90, 70, 0));
        gps.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 90, 70, 0));
        assertEquals(startX + 40, gps.getX(), 0.01f);
        host.activity.findViewById(R.id.btn_setting_save_hud_layout).performClick();
        assertEquals(View.GONE, visibility(R.id.tv_hud_edit_banner));
        SettingsManager.HudItemLayout stored = new SettingsManager(host.activity).loadHudLayout().get(SettingsManager.HUD_ITEM_GPS);
        // The stored x is a fraction of page width: with a 1000 px page and startX 300 it would be
        // 340 / 1000 = 0.34.
        assertEquals((startX + 40) / page.getWidth(), stored.xPercent, 0.001f);
        restart();
        host.activity.findViewById(R.id.btn_menu_fly).performClick();
        host.idle();
        gps = host.activity.findViewById(R.id.tv_hud_item_gps);
        // The restart opens on Home, so the fly page is opened first; the item must be back at its
        // saved place within half a pixel.
        assertEquals(startX + 40, gps.getX(), 0.5f);

        host.activity.findViewById(R.id.btn_setting_reset_default_hud).performClick();
        assertEquals(View.GONE, visibility(R.id.tv_hud_item_gps));
        // Reset must store the full default map: GPS hidden, x exactly 0.30, and entries for other
        // items such as map status.
        assertEquals(0.30f, new SettingsManager(host.activity).loadHudLayout().get(SettingsManager.HUD_ITEM_GPS).xPercent, 0f);
        assertTrue(new SettingsManager(host.activity).loadHudLayout().containsKey(SettingsManager.HUD_ITEM_MAP_STATUS));
    }

    @Test
    public void horizonToggleIsKept() {
        showHorizonItem();
        host = OdinHost.start();
        assertEquals(View.VISIBLE, visibility(R.id.view_attitude_horizon));
        host.activity.findViewById(R.id.btn_hud_item_horizon).performClick();
        assertEquals(View.GONE, visibility(R.id.view_attitude_horizon));
        restart();
        assertEquals(View.GONE, visibility(R.id.view_attitude_horizon));
        // Reading the flag straight from SettingsManager shows that the hidden state came from
        // storage.
        assertFalse(new SettingsManager(host.activity).loadShowHorizonOverlay());
        host.activity.findViewById(R.id.btn_hud_item_horizon).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.view_attitude_horizon));
    }
}
