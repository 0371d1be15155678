package com.jalvabex.odin;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

/**
 * The one screen of the ground station: a side menu that switches the panel_* pages, and the
 * managers that feed them.
 */
public class MainActivity extends Activity {

    private static final int HOME_FEED_LINES = 12;

    // Menu button, its page and the page's name (menu labels, the startup setting and joystick
    // actions name pages by these)
    private final int[] menuButtonIds = {
            R.id.btn_menu_home, R.id.btn_menu_fly, R.id.btn_menu_mission, R.id.btn_menu_vehicles,
            R.id.btn_menu_joystick, R.id.btn_menu_camera_video, R.id.btn_menu_comms_link,
            R.id.btn_menu_settings, R.id.btn_menu_analyze_logs};
    private final int[] panelIds = {
            R.id.panel_home, R.id.panel_fly, R.id.panel_mission, R.id.panel_vehicles,
            R.id.panel_joystick, R.id.panel_camera_video, R.id.panel_comms_link,
            R.id.panel_settings, R.id.panel_analyze_logs};
    private final int[] pageLabelIds = {
            R.string.menu_home, R.string.menu_fly, R.string.menu_mission, R.string.menu_vehicles,
            R.string.menu_joystick, R.string.menu_camera_video, R.string.menu_comms_link,
            R.string.menu_settings, R.string.menu_analyze_logs};

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final HomeDashboardManager homeDashboardManager = new HomeDashboardManager();
    private SettingsManager settingsManager;
    private SettingsManager.SettingsData settings;

    private View sideMenu;
    private Button menuToggleButton;
    private TextView homeAlertsFeed;
    private int visiblePanelId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        settingsManager = new SettingsManager(this);
        settings = settingsManager.load();

        sideMenu = findViewById(R.id.side_menu);
        menuToggleButton = findViewById(R.id.btn_menu_toggle);
        homeAlertsFeed = findViewById(R.id.tv_home_alerts_feed);
        menuToggleButton.setOnClickListener(v -> setSideMenuOpen(sideMenu.getVisibility() != View.VISIBLE));
        for (int i = 0; i < menuButtonIds.length; i++) {
            final int panelId = panelIds[i];
            findViewById(menuButtonIds[i]).setOnClickListener(v -> showPanel(panelId));
        }

        showPanel(startupPanelId());
        addHomeEvent(getString(R.string.app_name) + " ground station started");
    }

    // The page named by the startup setting; Home when the name matches no page
    private int startupPanelId() {
        for (int i = 0; i < pageLabelIds.length; i++) {
            if (getString(pageLabelIds[i]).equalsIgnoreCase(settings.startupScreen)) return panelIds[i];
        }
        return R.id.panel_home;
    }

    private void showPanel(int panelId) {
        for (int id : panelIds) {
            findViewById(id).setVisibility(id == panelId ? View.VISIBLE : View.GONE);
        }
        visiblePanelId = panelId;
    }

    private void setSideMenuOpen(boolean open) {
        sideMenu.setVisibility(open ? View.VISIBLE : View.GONE);
        menuToggleButton.setText(open ? R.string.menu_toggle_close : R.string.menu_toggle_open);
    }

    // May be called from any thread; the feed is redrawn on the main thread
    void addHomeEvent(String message) {
        homeDashboardManager.addEvent(message);
        mainHandler.post(this::refreshHomeFeed);
    }

    private void refreshHomeFeed() {
        List<String> lines = homeDashboardManager.getRecentEventLines(HOME_FEED_LINES);
        homeAlertsFeed.setText(lines.isEmpty() ? getString(R.string.home_alerts_empty) : String.join("\n", lines));
    }
}
