/*
 * Runs the ground station's single screen. onCreate loads settings, builds the managers and
 * listeners for each page in a fixed order, starts and binds OdinService (which supplies the radio
 * controller and key library), and schedules a one-second tick. The tick refreshes link
 * diagnostics, detects heartbeat loss and keeps the video decoder started. Radio callbacks and
 * other background events reach the views by posting to mainHandler, while telemetry updates drive
 * the HUD, the map markers and the home dashboard. Pages are switched by toggling panel visibility
 * from the side menu, the startup setting or joystick actions, and settings and camera profiles
 * move between public fields and views through name/view/choices binding tables read by
 * reflection.
 */
package com.jalvabex.odin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The one screen of the ground station: a side menu that switches the panel_* pages, and the
 * managers that feed them.
 */
public class MainActivity extends Activity implements RadioEventListener {

    /**
     * How many of the newest dashboard events refreshHomeFeed shows; older events stay in
     * homeDashboardManager but are not displayed.
     */
    private static final int HOME_FEED_LINES = 12;
    /**
     * Period of the tick runnable and also its first delay after onCreate, so the first
     * diagnostics refresh happens one second after start.
     */
    private static final long TICK_MS = 1000;
    // The video counts as active while its last datagram is younger than this
    private static final long VIDEO_ACTIVE_MS = 3000;
    /**
     * Fallback when the linkLossWarningThreshold setting does not parse as an integer: with 5, a
     * heartbeat gap above 5000 ms marks the vehicle as lost on the next tick.
     */
    private static final int DEFAULT_LINK_LOSS_SECONDS = 5;
    /**
     * Request codes for the four maintenance file pickers. onActivityResult treats every code up
     * to REQUEST_NODE1_PARAMS as node 1 and the rest as node 2, so node 1's codes must stay
     * numerically below node 2's.
     */
    private static final int REQUEST_NODE1_FIRMWARE = 101;
    private static final int REQUEST_NODE1_PARAMS = 102;
    private static final int REQUEST_NODE2_FIRMWARE = 103;
    private static final int REQUEST_NODE2_PARAMS = 104;
    /**
     * Motor-count spinner choices; onItemSelected parses the chosen entry back with
     * Integer.parseInt, so every entry must stay a plain integer.
     */
    private static final String[] MOTOR_COUNTS = {"4", "6", "8"};
    /**
     * Strength names shown in both enhancement strength spinners; setChoices appends a stored
     * value that is not one of them, so an unexpected name still appears selected.
     */
    private static final String[] STRENGTHS = {"LOW", "MEDIUM", "HIGH"};
    /**
     * Checked in onRequestPermissionsResult so that only the fine-location request starts GPS
     * updates.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 201;
    /**
     * Altitude in metres for waypoints added by tapping in add-waypoint mode, and for long-press
     * actions when telemetry has no vehicle altitude yet.
     */
    private static final double DEFAULT_WAYPOINT_ALT_M = 30.0;
    /**
     * Item ids of the map long-press popup; onMapActionChosen switches on these same values, so a
     * new action needs an id here and a case there.
     */
    private static final int MAP_ACTION_ADD_WAYPOINT = 1;
    private static final int MAP_ACTION_FLY_TO = 2;
    private static final int MAP_ACTION_POINT_CAMERA = 3;
    private static final int MAP_ACTION_CANCEL = 4;
    /**
     * Map lock modes; the lock button cycles them with (mode + 1) % 3, so the three values must
     * stay 0, 1 and 2 in this order.
     */
    private static final int MAP_LOCK_UNLOCKED = 0;
    private static final int MAP_LOCK_FOLLOW_DRONE = 1;
    private static final int MAP_LOCK_FOLLOW_GCS = 2;
    /**
     * Action of the broadcast that UsbManager.requestPermission sends back; dfuPermissionReceiver
     * is registered for exactly this action and flashes the device when permission is granted.
     */
    private static final String ACTION_DFU_USB_PERMISSION = "com.jalvabex.odin.DFU_USB_PERMISSION";
    /**
     * A USB device must match both this vendor id and STM_DFU_PRODUCT_ID before
     * startJoystickFirmwareUpdate will use it.
     */
    private static final int STM_VENDOR_ID = 0x0483;
    private static final int STM_DFU_PRODUCT_ID = 0xDF11;
    /**
     * Asset name handed to the flasher together with getAssets(), so the firmware image is read
     * from the app's assets.
     */
    private static final String JOYSTICK_FIRMWARE_ASSET = "joystick_firmware.bin";
    // Joystick action names of the menu pages, in menuButtonIds order
    private static final String[] PAGE_ACTIONS = {"HOME", "FLY", "MISSION", "VEHICLES", "JOYSTICK", "CAMERA", "COMMS", "SETTINGS", "LOGS"};
    /**
     * Choices for the four stick-axis spinners (the first four entries of axisSpinners).
     */
    private static final String[] AXIS_CHOICES = {"Unassigned", "Roll", "Pitch", "Yaw", "Throttle", "Camera tilt", "Camera pan", "Zoom"};
    /**
     * Choices for stick presses and the twelve buttons. The trailing page names let a button
     * switch pages, because onJoystickAction matches actions against PAGE_ACTIONS; Arm, RTL and
     * the other entries are only logged by that method.
     */
    private static final String[] BUTTON_CHOICES = {"Unassigned", "Arm", "Disarm", "RTL", "Land", "Loiter", "Camera trigger",
            "Record", "HOME", "FLY", "MISSION", "VEHICLES", "JOYSTICK", "CAMERA", "COMMS", "SETTINGS", "LOGS"};

    // Menu button, its page and the page's name (menu labels, the startup setting and joystick
    // actions name pages by these)
    private final int[] menuButtonIds = {
            R.id.btn_menu_home, R.id.btn_menu_fly, R.id.btn_menu_mission, R.id.btn_menu_vehicles,
            R.id.btn_menu_joystick, R.id.btn_menu_camera_video, R.id.btn_menu_comms_link,
            R.id.btn_menu_settings, R.id.btn_menu_analyze_logs};
    /**
     * Index-aligned with menuButtonIds, pageLabelIds and PAGE_ACTIONS: entry i of each describes
     * the same page, so adding a page means adding to all four at the same position. The
     * maintenance panel is deliberately absent and handled separately in showPanel.
     */
    private final int[] panelIds = {
            R.id.panel_home, R.id.panel_fly, R.id.panel_mission, R.id.panel_vehicles,
            R.id.panel_joystick, R.id.panel_camera_video, R.id.panel_comms_link,
            R.id.panel_settings, R.id.panel_analyze_logs};
    /**
     * These label strings are what startupPanelId compares with the startupScreen setting and what
     * the startup spinner offers, so the stored setting holds the localized label text.
     */
    private final int[] pageLabelIds = {
            R.string.menu_home, R.string.menu_fly, R.string.menu_mission, R.string.menu_vehicles,
            R.string.menu_joystick, R.string.menu_camera_video, R.string.menu_comms_link,
            R.string.menu_settings, R.string.menu_analyze_logs};

    /**
     * Main-looper handler: background callbacks post UI work through it, and it runs the repeating
     * tick.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Collects dashboard events; addHomeEvent writes to it from whichever thread calls and only
     * the redraw is posted.
     */
    private final HomeDashboardManager homeDashboardManager = new HomeDashboardManager();
    private SettingsManager settingsManager;
    /**
     * In-memory settings. Save, reset and the enhancement controls replace or update it;
     * startupPanelId, linkLossThresholdSeconds, the map source checks and the video status read
     * from it.
     */
    private SettingsManager.SettingsData settings;

    // Comms link, telemetry and vehicle setup
    private StreamOutputManager streamOutputManager;
    private CommsLinkManager commsLinkManager;
    private HotspotForwarder hotspotForwarder;
    private TelemetryManager telemetryManager;
    private InternalMavlinkReceiver internalMavlinkReceiver;
    private VehicleSetupManager vehicleSetupManager;
    /**
     * Uptime of the last heartbeat, stamped by the telemetry override in setupCommsLink and read
     * by onTick; volatile so the tick sees a write made on another thread.
     */
    private volatile long lastHeartbeatUptimeMs;
    /**
     * Last connection state acted on, so connect and link-lost events are logged and forwarded to
     * vehicleSetupManager only when the state flips.
     */
    private boolean vehicleConnectedShown;
    /**
     * Home position for the distance HUD item: taken from the first vehicle fix, or from the GCS
     * by setHomeAtGcs; null until either happens, which shows DIST as unknown.
     */
    private Double homeLat, homeLon;
    /**
     * Uptime when arming was first seen, 0 while disarmed; onTick redraws the HUD each second
     * while it is non-zero so the flight timer advances without telemetry.
     */
    private long armedSinceUptimeMs;
    /**
     * Latest per-second packet rates from onPacketStats; written only inside posted runnables, and
     * shown in the link-quality HUD item.
     */
    private long radioRxPackets, radioTxPackets;

    // Vehicles page and maintenance
    private MotorTestManager motorTestManager;
    private final MaintenanceManager maintenanceManager = new MaintenanceManager();
    /**
     * Both views are created in code by setupVehiclesPage and written by the parameter callbacks.
     */
    private TextView paramResultView;
    private TextView paramListView;

    // Video: receiver → decoder → enhancer (GL) or the plain surface
    private InternalVideoReceiver internalVideoReceiver;
    private InternalVideoDecodeManager decodeManager;
    private VideoEnhanceManager videoEnhanceManager;
    /**
     * Surface of the plain SurfaceView, null before creation and after destruction;
     * startVideoDecoder uses it only when enhancement is not in use.
     */
    private Surface directVideoSurface;
    /**
     * GL view created on first use of enhancement and added to the video container; afterwards it
     * is only shown or hidden, never removed.
     */
    private View enhancerView;
    /**
     * Pinch zoom factor, kept between 1 and 4 by the scale listener.
     */
    private float videoZoom = 1f;
    private CameraVideoConfigManager cameraConfigManager;

    // Map, mission and offline maps
    private OfflineMapManager offlineMapManager;
    private MapController mapController;
    /**
     * Null when the tactical grid source is selected; every offline-map, tile-cache and
     * waypoint-render call checks it before use.
     */
    private OsmdroidMapController osmMap;
    private final TileDownloadManager tileDownloadManager = new TileDownloadManager();
    /**
     * Mission held only in memory; sequence numbers continue from the last item's, and clearing
     * the list restarts them at 1.
     */
    private final List<MissionItem> missionItems = new ArrayList<>();
    /**
     * Sequence of the waypoint highlighted on the map, -1 for none.
     */
    private int selectedWaypointSeq = -1;
    /**
     * While true, a plain map tap adds a waypoint at DEFAULT_WAYPOINT_ALT_M; toggled by the
     * add-waypoint button.
     */
    private boolean addWaypointMode;
    private int mapLockMode = MAP_LOCK_UNLOCKED;
    /**
     * Last GPS fix of this device, null until the first fix; setHomeAtGcs and the download form
     * depend on it.
     */
    private Double gcsLat, gcsLon, gcsAlt;
    private LocationManager locationManager;
    /**
     * Kept in a field so onDestroy removes the same listener instance that startLocationUpdates
     * registered.
     */
    private final LocationListener locationListener = this::onGcsLocation;

    // Joystick profiles and firmware
    private JoystickConfigManager joystickConfigManager;
    /**
     * Profile being edited. Spinner values are copied into it by readJoystickMode before switching
     * mode, saving or leaving it, so unsaved edits survive mode switches.
     */
    private JoystickConfig joystickConfig;
    /**
     * Mode shown on the page, numbered 1 to 4 to match joystickModeButtons and
     * JoystickConfig.getMode.
     */
    private int editedJoystickMode = 1;
    /**
     * Mode button i selects mode i + 1.
     */
    private final int[] joystickModeButtons = {R.id.btn_joystick_mode_1, R.id.btn_joystick_mode_2, R.id.btn_joystick_mode_3, R.id.btn_joystick_mode_4};
    /**
     * Order must match the sticks array in showJoystickConfig and the reads in readJoystickMode:
     * the first four are axes (AXIS_CHOICES), the last two stick presses (BUTTON_CHOICES).
     */
    private final int[] axisSpinners = {R.id.spinner_assign_left_x, R.id.spinner_assign_left_y, R.id.spinner_assign_right_x,
            R.id.spinner_assign_right_y, R.id.spinner_assign_left_stick_press, R.id.spinner_assign_right_stick_press};
    /**
     * Six buttons per side; showJoystickConfig and readJoystickMode loop a fixed six times over
     * this array and rightButtonSpinners.
     */
    private final int[] leftButtonSpinners = {R.id.spinner_assign_l1, R.id.spinner_assign_l2, R.id.spinner_assign_l3,
            R.id.spinner_assign_l4, R.id.spinner_assign_l5, R.id.spinner_assign_l6};
    private final int[] rightButtonSpinners = {R.id.spinner_assign_r1, R.id.spinner_assign_r2, R.id.spinner_assign_r3,
            R.id.spinner_assign_r4, R.id.spinner_assign_r5, R.id.spinner_assign_r6};
    /**
     * Created in setupJoystickPage; written by the permission receiver, the firmware update and
     * the flasher callback.
     */
    private TextView firmwareStatusView;
    /**
     * Answers the DFU permission request: a granted permission with a device starts flashing,
     * anything else shows the denial message.
     */
    private final BroadcastReceiver dfuPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) flashJoystick(device);
            else firmwareStatusView.setText("USB permission for the DFU device was denied");
        }
    };

    // Settings page and HUD layout editing
    private Object[][] settingsBindings;
    /**
     * HUD item key to position fractions and visibility; reloaded from storage by applyHudLayout,
     * edited in place by the settings dialogs and then saved.
     */
    private Map<String, SettingsManager.HudItemLayout> hudLayout;
    /**
     * While true, touches on HUD items drag them instead of reaching the item.
     */
    private boolean hudEditMode;
    /**
     * Raw finger position and item position captured at ACTION_DOWN; each move offsets the item by
     * the finger's travel from that start.
     */
    private float dragStartX, dragStartY, dragItemX, dragItemY;
    // Camera profile field, its view and, for spinners, the choices
    private final Object[][] cameraBindings = {
            {"profileName", R.id.et_camera_profile_name, null},
            {"eoCameraType", R.id.spinner_camera_eo_type, new String[]{"Sony IMX477", "Sony IMX219", "Sony IMX708"}},
            {"eoResolution", R.id.spinner_camera_eo_resolution, new String[]{"1280x720", "1920x1080", "3840x2160"}},
            {"eoFps", R.id.spinner_camera_eo_fps, new String[]{"25", "30", "60"}},
            {"eoZoomCropMode", R.id.spinner_camera_eo_zoom, new String[]{"None", "2x crop", "4x crop"}},
            {"eoStabilisation", R.id.switch_camera_eo_stabilisation, null},
            {"eoAiUpscaling", R.id.switch_camera_eo_ai_upscaling, null},
            {"eoObjectTracking", R.id.switch_camera_eo_object_tracking, null},
            {"thermalCameraType", R.id.spinner_camera_thermal_type, new String[]{"InfiRay 384", "InfiRay 640"}},
            {"thermalResolution", R.id.spinner_camera_thermal_resolution, new String[]{"384x288", "640x512"}},
            {"thermalFps", R.id.spinner_camera_thermal_fps, new String[]{"9", "25", "30"}},
            {"thermalPalette", R.id.spinner_camera_thermal_palette, new String[]{"White Hot", "Black Hot", "Ironbow", "Rainbow"}},
            {"thermalAgc", R.id.spinner_camera_thermal_agc, new String[]{"Auto", "Manual"}},
            {"thermalFusion", R.id.switch_camera_thermal_fusion, null},
            {"primaryStream", R.id.spinner_camera_stream_primary, new String[]{"EO", "Thermal"}},
            {"videoPort", R.id.et_camera_stream_port, null},
            {"encoding", R.id.spinner_camera_stream_encoding, new String[]{"H264", "H265"}},
            {"bitrate", R.id.et_camera_stream_bitrate, null},
            {"lowLatencyMode", R.id.switch_camera_stream_low_latency, null},
            {"recordStream", R.id.switch_camera_stream_record, null},
            {"showCrosshair", R.id.switch_camera_overlay_crosshair, null},
            {"showTimestamp", R.id.switch_camera_overlay_timestamp, null},
            {"showCoordinates", R.id.switch_camera_overlay_coordinates, null},
            {"showTargetBox", R.id.switch_camera_overlay_target_box, null},
            {"showAiDetections", R.id.switch_camera_overlay_ai_detections, null},
            {"showThermalScale", R.id.switch_camera_overlay_thermal_scale, null},
            {"showWatermark", R.id.switch_camera_overlay_watermark, null},
            {"gstreamerPipelineOverride", R.id.et_camera_advanced_pipeline, null},
            {"cameraCommandChannel", R.id.et_camera_advanced_command_channel, null}};
    /**
     * Reposts itself after each run, so ticks are spaced TICK_MS plus the time onTick takes;
     * onDestroy removes it.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            onTick();
            mainHandler.postDelayed(this, TICK_MS);
        }
    };

    // Bound from OdinService, which owns the radio
    private OdinService.LocalBinder serviceBinder;
    /**
     * Null until the service connects and again after it disconnects; the radio handlers check it
     * before use.
     */
    private RadioController radioController;
    private RadioKeyLibraryManager keyLibrary;
    /**
     * Absolute path of the key row last tapped; null when nothing is selected or after a deletion.
     */
    private String selectedKeyPath;

    private View sideMenu;
    private Button menuToggleButton;
    private TextView homeAlertsFeed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        settingsManager = new SettingsManager(this);
        settings = settingsManager.load();

        sideMenu = findViewById(R.id.side_menu);
        menuToggleButton = findViewById(R.id.btn_menu_toggle);
        homeAlertsFeed = findViewById(R.id.tv_home_alerts_feed);
        // Opens the menu when it is hidden and closes it otherwise, flipping the button label to
        // match.
        menuToggleButton.setOnClickListener(v -> setSideMenuOpen(sideMenu.getVisibility() != View.VISIBLE));
        // Each menu button shows the panel at the same index of panelIds.
        for (int i = 0; i < menuButtonIds.length; i++) {
            final int panelId = panelIds[i];
            findViewById(menuButtonIds[i]).setOnClickListener(v -> showPanel(panelId));
        }

        setupRadioPanel();
        setupCommsLink();
        setupVehiclesPage();
        setupMaintenancePage();
        setupVideo();
        setupCameraPage();
        setupMap();
        setupOfflineMaps();
        setupJoystickPage();
        setupSettingsPage();
        applyHudLayout();

        // Runs after all setup because showing the vehicles page calls into vehicleSetupManager.
        showPanel(startupPanelId());
        addHomeEvent(getString(R.string.app_name) + " ground station started");
        // The service is started in the foreground and bound; the binder arrives later in
        // serviceConnection, and the radio views stay OFFLINE until then.
        Intent serviceIntent = new Intent(this, OdinService.class);
        startForegroundService(serviceIntent);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        // First tick one period after creation; it then keeps itself going.
        mainHandler.postDelayed(tick, TICK_MS);
    }

    @Override
    protected void onDestroy() {
        // The tick goes first so it cannot run against managers that are being stopped.
        mainHandler.removeCallbacks(tick);
        commsLinkManager.stop();
        // Its stop waits up to seconds for the hotspot poll thread: not on the main thread
        new Thread(hotspotForwarder::stop, "hotspot-stop").start();
        decodeManager.stop();
        videoEnhanceManager.release();
        tileDownloadManager.cancel();
        OdinJni.setJoystickActionListener(null);
        unregisterReceiver(dfuPermissionReceiver);
        if (locationManager != null) locationManager.removeUpdates(locationListener);
        // The screen listener is cleared before unbinding so the service no longer calls into this
        // activity.
        if (serviceBinder != null) serviceBinder.setScreenListener(null);
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoEnhanceManager.onResume();
        if (osmMap != null) osmMap.onResume();
    }

    @Override
    protected void onPause() {
        // The enhancer is paused before the decoder is stopped.
        videoEnhanceManager.onPause();
        // The enhancer's surface ends with the pause; the tick restarts the decoder on the new one
        if (usesEnhancer()) decodeManager.stop();
        if (osmMap != null) osmMap.onPause();
        super.onPause();
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        // Takes the radio controller and key library from the binder, registers this activity for
        // radio events, shows the current state and config, and lists the keys, which may also
        // hand the active key to the radio.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceBinder = (OdinService.LocalBinder) service;
            radioController = serviceBinder.getRadioController();
            keyLibrary = serviceBinder.getKeyLibrary();
            serviceBinder.setScreenListener(MainActivity.this);
            showRadioState(radioController.getState());
            showRadioConfig(radioController.getConfig());
            refreshKeyLibrary();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBinder = null;
            radioController = null;
        }
    };

    // The page named by the startup setting; Home when the name matches no page
    private int startupPanelId() {
        // Case-insensitive match of each page's label against the setting, so the first page whose
        // label equals it wins.
        for (int i = 0; i < pageLabelIds.length; i++) {
            if (getString(pageLabelIds[i]).equalsIgnoreCase(settings.startupScreen)) return panelIds[i];
        }
        return R.id.panel_home;
    }

    private void showPanel(int panelId) {
        // Every page panel except the requested one is hidden, and the maintenance panel is
        // handled on its own because it is not in panelIds.
        for (int id : panelIds) {
            findViewById(id).setVisibility(id == panelId ? View.VISIBLE : View.GONE);
        }
        findViewById(R.id.panel_maintenance).setVisibility(panelId == R.id.panel_maintenance ? View.VISIBLE : View.GONE);
        // The vehicles page refreshes its manager and CAN device list every time it is shown, not
        // only the first time.
        if (panelId == R.id.panel_vehicles) {
            vehicleSetupManager.onPageVisible();
            vehicleSetupManager.getCanDeviceManager().refreshDevices();
        }
    }

    private void setSideMenuOpen(boolean open) {
        sideMenu.setVisibility(open ? View.VISIBLE : View.GONE);
        menuToggleButton.setText(open ? R.string.menu_toggle_close : R.string.menu_toggle_open);
    }

    // May be called from any thread; the feed is redrawn on the main thread
    void addHomeEvent(String message) {
        // The event is stored on the caller's thread; only reading and drawing the feed is posted
        // to the main thread.
        homeDashboardManager.addEvent(message);
        mainHandler.post(this::refreshHomeFeed);
    }

    private void refreshHomeFeed() {
        // Up to HOME_FEED_LINES of the newest events, one per line, or the empty placeholder when
        // there are none.
        List<String> lines = homeDashboardManager.getRecentEventLines(HOME_FEED_LINES);
        homeAlertsFeed.setText(lines.isEmpty() ? getString(R.string.home_alerts_empty) : String.join("\n", lines));
    }

    // ── Radio (comms page) ──────────────────────────────────────────

    private void setupRadioPanel() {
        // Restart runs on its own thread, as in applyRfConfig, so the click handler returns at
        // once; nothing happens before the service connects.
        findViewById(R.id.btn_restart).setOnClickListener(v -> {
            if (radioController != null) new Thread(() -> radioController.restart("user"), "radio-restart").start();
        });
        findViewById(R.id.btn_rf_apply_restart).setOnClickListener(v -> applyRfConfig());
        findViewById(R.id.btn_key_generate).setOnClickListener(v -> promptKeyName(null));
        findViewById(R.id.btn_key_import).setOnClickListener(v -> pickKeyToImport());
        // withSelectedKey supplies the selected path; the toast shows where the exported copy was
        // written, or the IO error message.
        findViewById(R.id.btn_key_export).setOnClickListener(v -> withSelectedKey(path -> {
            try {
                toast(getString(R.string.comms_key_library_export_success_path, keyLibrary.exportKey(path).getAbsolutePath()));
            } catch (IOException e) {
                toast(getString(R.string.comms_key_library_export_failed, e.getMessage()));
            }
        }));
        findViewById(R.id.btn_key_rename).setOnClickListener(v -> withSelectedKey(this::promptKeyName));
        // Deletion asks for confirmation first; success clears the selection, and the list is
        // rebuilt whether or not deletion worked.
        findViewById(R.id.btn_key_delete).setOnClickListener(v -> withSelectedKey(path ->
                new AlertDialog.Builder(this)
                        .setTitle(R.string.comms_key_library_delete_confirm_title)
                        .setMessage(getString(R.string.comms_key_library_delete_confirm_body, new File(path).getName()))
                        .setPositiveButton(R.string.comms_key_library_delete_confirm_yes, (d, w) -> {
                            try {
                                keyLibrary.deleteKey(path);
                                selectedKeyPath = null;
                                toast(getString(R.string.comms_key_library_delete_success));
                            } catch (IOException e) {
                                toast(getString(R.string.comms_key_library_delete_failed, e.getMessage()));
                            }
                            refreshKeyLibrary();
                        })
                        .setNegativeButton(R.string.comms_key_library_delete_confirm_no, null)
                        .show()));
        // Marks the key active in the library; the refresh that follows passes it to the radio via
        // setKeyPath.
        findViewById(R.id.btn_key_set_active).setOnClickListener(v -> withSelectedKey(path -> {
            try {
                keyLibrary.setActiveKey(path);
                toast(getString(R.string.comms_key_library_set_active_success));
            } catch (IOException e) {
                toast(getString(R.string.comms_key_library_set_active_failed, e.getMessage()));
            }
            refreshKeyLibrary();
        }));
        // Shown until the service connects and reports the real state.
        showRadioState(RadioState.OFFLINE);
    }

    private void applyRfConfig() {
        // Does nothing before the service connects.
        if (radioController == null) return;
        int channel, frequency, bandwidth, power;
        // All four fields must parse as integers; for example a channel of "abc" shows the
        // invalid-number toast and nothing is applied or restarted.
        try {
            channel = Integer.parseInt(textOf(R.id.et_rf_channel));
            frequency = Integer.parseInt(textOf(R.id.et_rf_frequency));
            bandwidth = Integer.parseInt(textOf(R.id.et_rf_bandwidth));
            power = Integer.parseInt(textOf(R.id.et_rf_power));
        } catch (NumberFormatException e) {
            toast(getString(R.string.comms_rf_invalid_number));
            return;
        }
        // The new config keeps the radio's current key path, so only the RF values change.
        radioController.applyConfig(new RadioConfig(channel, frequency, bandwidth, power,
                radioController.getConfig().keyPath));
        toast(getString(R.string.comms_rf_config_saved_applied));
        // The restart is named "rf_config_applied" and runs off the main thread after the config
        // is applied.
        new Thread(() -> radioController.restart("rf_config_applied"), "radio-restart").start();
    }

    private void promptKeyName(String renamePath) {
        // One dialog serves both actions: a null renamePath generates a new key under the entered
        // name, otherwise that key is renamed.
        EditText name = new EditText(this);
        name.setHint(R.string.comms_key_library_key_name_hint);
        new AlertDialog.Builder(this)
                .setTitle(R.string.comms_key_library_key_name_title)
                .setView(name)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    String text = name.getText().toString().trim();
                    // Names are trimmed, and an empty result is refused before the library is
                    // touched.
                    if (text.isEmpty()) {
                        toast(getString(R.string.comms_key_library_name_required));
                        return;
                    }
                    try {
                        if (renamePath == null) {
                            keyLibrary.generateNewKey(text);
                            toast(getString(R.string.comms_key_library_generate_success, text));
                        } else {
                            keyLibrary.renameKey(renamePath, text);
                            toast(getString(R.string.comms_key_library_rename_success));
                        }
                    } catch (IOException e) {
                        toast(getString(renamePath == null ? R.string.comms_key_library_generate_failed
                                : R.string.comms_key_library_rename_failed, e.getMessage()));
                    }
                    // The list is rebuilt after success or failure so it always reflects the
                    // library.
                    refreshKeyLibrary();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void pickKeyToImport() {
        // The library comes from the service, so import is unavailable until it connects.
        if (keyLibrary == null) return;
        List<File> candidates = keyLibrary.listImportCandidates();
        if (candidates.isEmpty()) {
            toast(getString(R.string.comms_key_library_no_import_candidates));
            return;
        }
        pickFile(R.string.comms_key_library_import_picker_title, candidates, file -> {
            try {
                // The file is imported under its own file name.
                keyLibrary.importKey(file.getName(), file);
                toast(getString(R.string.comms_key_library_import_success, file.getName()));
            } catch (IOException e) {
                toast(getString(R.string.comms_key_library_import_failed, e.getMessage()));
            }
            refreshKeyLibrary();
        });
    }

    // A list dialog of the files by name; the chosen one goes to the action
    private void pickFile(int titleId, List<File> files, java.util.function.Consumer<File> action) {
        // names is index-aligned with files, so the tapped position maps straight back to the
        // file.
        String[] names = new String[files.size()];
        for (int i = 0; i < names.length; i++) names[i] = files.get(i).getName();
        new AlertDialog.Builder(this).setTitle(titleId).setItems(names, (d, which) -> action.accept(files.get(which))).show();
    }

    private void withSelectedKey(java.util.function.Consumer<String> action) {
        // Both the library and a selected row are required; otherwise the user is prompted to
        // select a key and the action is skipped.
        if (keyLibrary == null || selectedKeyPath == null) {
            toast(getString(R.string.comms_key_library_select_key_prompt));
            return;
        }
        action.accept(selectedKeyPath);
    }

    // Lists the keys and hands the active one to the radio when it changed
    private void refreshKeyLibrary() {
        // Rows are rebuilt from scratch on every call; tapping a row stores its path and rebuilds
        // so the highlight moves.
        if (keyLibrary == null) return;
        LinearLayout list = findViewById(R.id.ll_key_library_entries);
        list.removeAllViews();
        String selectedName = null;
        for (RadioKeyLibraryManager.KeyEntry key : keyLibrary.listKeys()) {
            TextView row = new TextView(this);
            row.setText(key.keyName + "  " + getString(R.string.comms_key_library_type_label, key.keyType)
                    + "  " + getString(R.string.comms_key_library_key_id_label, key.fingerprint)
                    + "  " + getString(key.active ? R.string.comms_key_library_status_active : R.string.comms_key_library_status_inactive)
                    + "\n" + getString(R.string.comms_key_library_security_label, key.securityLabel)
                    + "  " + getString(R.string.comms_key_library_created_label, RadioKeyLibraryManager.formatDate(key.createdAtMs))
                    + "  " + getString(R.string.comms_key_library_last_used_label, RadioKeyLibraryManager.formatDate(key.lastUsedAtMs)));
            // Selection is matched by absolute path; if the selected key no longer appears,
            // selectedName stays null and the label reads "none selected".
            boolean selected = key.absolutePath.equals(selectedKeyPath);
            if (selected) selectedName = key.keyName;
            row.setTextColor(selected ? 0xFF80C0FF : 0xFFE0E0E0);
            row.setPadding(0, 8, 0, 8);
            row.setOnClickListener(v -> {
                selectedKeyPath = key.absolutePath;
                refreshKeyLibrary();
            });
            list.addView(row);
            // The active key is pushed to the radio only when it differs from the radio's current
            // key path. If the radio then reports a config change, onRadioConfigChanged refreshes
            // the list again, and this check stops the exchange from repeating.
            if (key.active && radioController != null && !key.absolutePath.equals(radioController.getConfig().keyPath)) {
                radioController.setKeyPath(key.absolutePath);
            }
        }
        ((TextView) findViewById(R.id.tv_key_library_selected)).setText(selectedName == null
                ? getString(R.string.comms_key_library_none_selected)
                : getString(R.string.comms_key_library_selection_label, selectedName));
    }

    private void showRadioState(RadioState state) {
        ((TextView) findViewById(R.id.tv_radio_state)).setText(state.name());
        ((TextView) findViewById(R.id.tv_status)).setText(statusTextFor(state));
        findViewById(R.id.tv_radio_offline_notice).setVisibility(state == RadioState.OFFLINE ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.tv_home_radio_state)).setText(state.name());
    }

    private int statusTextFor(RadioState state) {
        // Several states share one status text, and any state not listed, such as an error state,
        // falls to the error text.
        switch (state) {
            case OFFLINE: return R.string.status_no_radio;
            case WAITING_USB_PERMISSION:
            case USB_READY: return R.string.status_initialising;
            case STARTING:
            case RESTARTING: return R.string.status_starting;
            case RUNNING:
            case DEGRADED: return R.string.status_running;
            case STOPPING: return R.string.status_stopped;
            default: return R.string.status_error;
        }
    }

    private void showRadioConfig(RadioConfig config) {
        ((TextView) findViewById(R.id.tv_radio_channel)).setText(getString(R.string.comms_radio_channel_label, config.channel));
        ((TextView) findViewById(R.id.tv_radio_frequency)).setText(getString(R.string.comms_radio_frequency_label, config.frequencyMhz));
        ((TextView) findViewById(R.id.tv_radio_bandwidth)).setText(getString(R.string.comms_radio_bandwidth_label, config.bandwidthMhz));
        ((TextView) findViewById(R.id.tv_radio_tx_power)).setText(getString(R.string.comms_radio_tx_power_label, config.txPower));
        ((TextView) findViewById(R.id.tv_radio_key)).setText(getString(R.string.comms_radio_key_label,
                config.keyPath == null ? getString(R.string.home_value_unknown) : new File(config.keyPath).getName()));
    }

    // ── RadioEventListener: called from radio threads, shown on the main thread ──

    @Override
    public void onUsbDetached(UsbDevice device) {
        // No explicit posting is needed here because addHomeEvent posts its own redraw.
        addHomeEvent("Radio USB detached: " + device.getDeviceName());
    }

    @Override
    public void onUsbFatal(String reason) {
        addHomeEvent("Radio USB fatal error: " + reason);
    }

    @Override
    public void onUsbReattached(UsbDevice device) {
        addHomeEvent("Radio USB reattached: " + device.getDeviceName());
    }

    @Override
    public void onUsbPermissionRequired(UsbDevice device) {
        addHomeEvent("Radio USB permission requested");
    }

    @Override
    public void onRadioStateChanged(RadioState from, RadioState to) {
        // The event is logged at once, but the view update is posted because these callbacks come
        // from radio threads.
        addHomeEvent("Radio " + from + " → " + to);
        mainHandler.post(() -> showRadioState(to));
    }

    @Override
    public void onRadioHealthChanged(RadioHealth health) {
        // Writes the same home metrics view as onPacketStats, so whichever posted update runs last
        // is what the user sees.
        mainHandler.post(() -> ((TextView) findViewById(R.id.tv_home_radio_metrics)).setText(
                "RX " + health.rxPackets + " · TX " + health.txPackets + " · restarts " + health.restartCount));
    }

    @Override
    public void onPacketStats(long rxPps, long txPps) {
        mainHandler.post(() -> {
            // The counters are assigned inside the posted runnable, so only the main thread reads
            // or writes them.
            radioRxPackets = rxPps;
            radioTxPackets = txPps;
            setText(R.id.tv_home_radio_metrics, "RX " + rxPps + " · TX " + txPps);
            showHud(telemetryManager);
        });
    }

    @Override
    public void onRadioRestarting(String reason) {
        addHomeEvent("Radio restarting: " + reason);
    }

    @Override
    public void onRadioRecovered() {
        addHomeEvent("Radio recovered");
    }

    @Override
    public void onRadioError(String message) {
        addHomeEvent("Radio error: " + message);
    }

    @Override
    public void onRadioConfigChanged(RadioConfig config) {
        // A config change may also change the active key, so the key list is refreshed together
        // with the config views.
        mainHandler.post(() -> {
            showRadioConfig(config);
            refreshKeyLibrary();
        });
    }

    private String textOf(int editTextId) {
        // Trimmed, so surrounding spaces do not break the number parsing done by callers.
        return ((TextView) findViewById(editTextId)).getText().toString().trim();
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    // ── Comms link, endpoints and telemetry ─────────────────────────

    private void setupCommsLink() {
        // Wires the MAVLink path: comms link → InternalMavlinkReceiver → telemetryManager →
        // onTelemetryUpdated, with vehicle status reported separately through showVehicleStatus.
        streamOutputManager = new StreamOutputManager(this);
        commsLinkManager = new CommsLinkManager();
        // The anonymous subclass stamps the heartbeat time before normal handling so onTick can
        // measure the gap since the last heartbeat.
        telemetryManager = new TelemetryManager() {
            @Override
            public void onHeartbeat(int sysId, int mavType, int autopilot, int baseMode, int customMode, int sysStatus) {
                lastHeartbeatUptimeMs = SystemClock.uptimeMillis();
                super.onHeartbeat(sysId, mavType, autopilot, baseMode, customMode, sysStatus);
            }
        };
        internalMavlinkReceiver = new InternalMavlinkReceiver(telemetryManager);
        vehicleSetupManager = new VehicleSetupManager();
        vehicleSetupManager.setListener(this::showVehicleStatus);
        telemetryManager.setListener(this::onTelemetryUpdated);
        // Listener, outputs and hotspot forwarder are set before start so the first packets
        // already have somewhere to go.
        commsLinkManager.setMavlinkPacketListener(internalMavlinkReceiver);
        commsLinkManager.setOutputs(streamOutputManager.loadOutputs());
        hotspotForwarder = new HotspotForwarder(this);
        commsLinkManager.setHotspotForwarder(hotspotForwarder);
        commsLinkManager.start();
        hotspotForwarder.start();
        internalMavlinkReceiver.onStarted();

        findViewById(R.id.btn_add_output).setOnClickListener(v -> addOutput());
        refreshOutputs();
        // Draws the initial vehicle status and HUD before any telemetry has arrived.
        showVehicleStatus(vehicleSetupManager.getVehicleStatus());
        onTelemetryUpdated(telemetryManager);
    }

    private void addOutput() {
        int mavlinkPort, videoPort;
        try {
            mavlinkPort = Integer.parseInt(textOf(R.id.et_output_mavlink_port));
            videoPort = Integer.parseInt(textOf(R.id.et_output_video_port));
        } catch (NumberFormatException e) {
            // An empty or non-numeric port is out of range for the manager's own check
            mavlinkPort = videoPort = 0;
        }
        String name = textOf(R.id.et_output_name);
        String ip = textOf(R.id.et_output_ip);
        // The manager validates name, address and ports and returns null on success or a message
        // to show; on a message nothing is logged or refreshed.
        String error = streamOutputManager.addOutput(name, ip, mavlinkPort, videoPort);
        if (error != null) {
            toast(error);
            return;
        }
        addHomeEvent("Endpoint added: " + ip + " MAVLink " + mavlinkPort + " video " + videoPort);
        refreshOutputs();
    }

    // Lists the endpoints and hands the list to the comms link
    private void refreshOutputs() {
        // The list is reloaded from storage and pushed to the comms link on every call, so
        // enabling, disabling or deleting an endpoint takes effect at once.
        List<StreamOutput> outputs = streamOutputManager.loadOutputs();
        commsLinkManager.setOutputs(outputs);
        LinearLayout list = findViewById(R.id.ll_outputs_list);
        list.removeAllViews();
        // Counts enabled endpoints for the summary; for example three endpoints with two enabled
        // give the active-outputs label with 2 and 3.
        int enabled = 0;
        for (StreamOutput output : outputs) {
            if (output.enabled) enabled++;
            LinearLayout row = new LinearLayout(this);
            TextView label = new TextView(this);
            label.setText((output.name.isEmpty() ? "" : output.name + "  ") + output.ip
                    + "  MAVLink " + output.mavlinkPort + "  video " + output.videoPort);
            // Disabled endpoints are drawn in a dimmer colour.
            label.setTextColor(output.enabled ? 0xFFE0E0E0 : 0xFF808080);
            row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            Switch enabledSwitch = new Switch(this);
            enabledSwitch.setText(R.string.output_enabled_label);
            enabledSwitch.setChecked(output.enabled);
            // Toggling saves the new state and rebuilds the whole list, which also hands the
            // updated list to the comms link.
            enabledSwitch.setOnCheckedChangeListener((b, checked) -> {
                streamOutputManager.setOutputEnabled(output.id, checked);
                refreshOutputs();
            });
            row.addView(enabledSwitch);
            Button delete = new Button(this);
            delete.setText(R.string.btn_delete_output);
            delete.setOnClickListener(v -> {
                // Deletion is immediate, with no confirmation, and is logged to the dashboard.
                streamOutputManager.deleteOutput(output.id);
                addHomeEvent("Endpoint removed: " + output.ip);
                refreshOutputs();
            });
            row.addView(delete);
            list.addView(row);
        }
        ((TextView) findViewById(R.id.tv_active_outputs_summary)).setText(enabled == 0
                ? getString(R.string.comms_no_active_outputs)
                : getString(R.string.label_active_outputs, enabled, outputs.size()));
    }

    private void onTick() {
        // Runs every second on the main thread: link counters, per-endpoint status, packet ages,
        // the link-loss check, the HUD timer and video status.
        CommsLinkStats stats = commsLinkManager.getStats();
        setText(R.id.tv_diag_downlink_packets, getString(R.string.comms_diagnostics_downlink_label, stats.mavDownlinkPackets));
        setText(R.id.tv_diag_video_packets, getString(R.string.comms_diagnostics_video_label, stats.videoDownlinkPackets));
        setText(R.id.tv_diag_uplink_packets, getString(R.string.comms_diagnostics_uplink_label, stats.uplinkRxPackets,
                stats.uplinkAcceptedPackets, stats.uplinkRejectedPackets, stats.uplinkInjectedPackets));
        List<String> ports = new ArrayList<>();
        for (EndpointPortStats port : commsLinkManager.getEndpointPortStats()) {
            // An endpoint whose receive socket failed to bind shows "bind failed" instead of its
            // counters; the sender address appears only once a packet has arrived.
            ports.add(getString(R.string.comms_diagnostics_endpoint_label, port.port, port.rxFailed ? "bind failed"
                    : "rx " + port.rxPackets + ", to TX " + port.forwardedToTxPackets
                    + (port.lastRxIp == null ? "" : ", last " + port.lastRxIp + ":" + port.lastRxPort)));
        }
        setText(R.id.tv_diag_endpoint_status, ports.isEmpty() ? getString(R.string.comms_diag_packets_placeholder) : String.join("\n", ports));
        setText(R.id.tv_mavlink_downlink_status, getString(R.string.comms_mavlink_downlink_title, ageText(stats.lastMavDownlinkTimeMs)));
        setText(R.id.tv_mavlink_uplink_status, getString(R.string.comms_uplink_title, ageText(stats.lastUplinkInjectedTimeMs)));

        // No heartbeat for the link-loss threshold: the vehicle is lost
        if (telemetryManager.isVehicleConnected()
                && SystemClock.uptimeMillis() - lastHeartbeatUptimeMs > linkLossThresholdSeconds() * 1000L) {
            telemetryManager.onVehicleTimeout();
        }
        // Only while armed, so the flight timer advances between telemetry updates.
        if (armedSinceUptimeMs > 0) showHud(telemetryManager);
        // Besides drawing, showVideoStatus retries starting the decoder, so a surface that became
        // ready late is picked up within a second.
        showVideoStatus();
    }

    private int linkLossThresholdSeconds() {
        // The setting is trimmed before parsing, so "10 " gives 10; an empty or non-numeric value
        // falls back to DEFAULT_LINK_LOSS_SECONDS.
        try {
            return Integer.parseInt(settings.linkLossWarningThreshold.trim());
        } catch (NumberFormatException e) {
            return DEFAULT_LINK_LOSS_SECONDS;
        }
    }

    private static String ageText(long timeMs) {
        // Times are wall-clock milliseconds and zero or less means nothing received yet; integer
        // division truncates, so a packet 12 900 ms old reads "12 s ago".
        return timeMs <= 0 ? "no packets" : "last packet " + (System.currentTimeMillis() - timeMs) / 1000 + " s ago";
    }

    private void onTelemetryUpdated(TelemetryManager t) {
        // Connection changes are acted on only when they flip: vehicleSetupManager is told and a
        // single event is logged per change.
        boolean connected = t.isVehicleConnected();
        if (connected != vehicleConnectedShown) {
            vehicleConnectedShown = connected;
            vehicleSetupManager.onConnectionChanged(connected, t.getVehicleSysId());
            addHomeEvent(connected ? "Vehicle connected (SYSID " + t.getVehicleSysId() + ")" : "Vehicle link lost");
        }
        // Home is taken from the first vehicle fix only; later fixes do not move it unless
        // setHomeAtGcs overrides it.
        if (homeLat == null && t.getVehicleLat() != null) {
            homeLat = t.getVehicleLat();
            homeLon = t.getVehicleLon();
        }
        // Every fix moves the drone marker and applies the map lock, so a follow-drone lock keeps
        // recentring.
        if (t.getVehicleLat() != null) {
            mapController.updateDronePosition(t.getVehicleLat(), t.getVehicleLon(), t.getVehicleAlt());
            followMapLock();
        }
        // isArmed is a Boolean that may be null; null counts as disarmed here, which resets the
        // timer.
        boolean armed = Boolean.TRUE.equals(t.isArmed());
        // The start time is set only on the first armed update, so later armed updates do not
        // restart the timer.
        if (armed && armedSinceUptimeMs == 0) armedSinceUptimeMs = SystemClock.uptimeMillis();
        if (!armed) armedSinceUptimeMs = 0;
        showHud(t);
    }

    private void showHud(TelemetryManager t) {
        String unknown = "--";
        // Unknown values show as "--"; a null armed state or mode, a negative battery or RSSI, and
        // null altitude, speed or heading all count as unknown.
        String armed = t.isArmed() == null ? unknown : (t.isArmed() ? "ARMED" : "DISARMED");
        String mode = t.getFlightMode() == null ? unknown : t.getFlightMode();
        setText(R.id.tv_hud_item_armed_state, getString(R.string.fly_top_arm, armed));
        setText(R.id.tv_hud_item_flight_mode, getString(R.string.fly_top_mode, mode));
        // Negative satellite counts and fix types are shown as 0.
        setText(R.id.tv_hud_item_gps, getString(R.string.fly_top_gps, Math.max(0, t.getGpsSatellites()), Math.max(0, t.getGpsFixType())));
        setText(R.id.tv_hud_item_battery, t.getBatteryRemaining() < 0 ? "BAT " + unknown
                : getString(R.string.fly_top_battery, t.getBatteryRemaining(), t.getBatteryVoltage()));
        setText(R.id.tv_hud_item_altitude, t.getVehicleAlt() == null ? "ALT " + unknown : getString(R.string.fly_hud_altitude, t.getVehicleAlt()));
        setText(R.id.tv_hud_item_speed, t.getGroundSpeedMs() == null ? "SPD " + unknown : getString(R.string.fly_hud_speed, t.getGroundSpeedMs()));
        setText(R.id.tv_hud_item_heading, t.getVehicleHeading() == null ? "HDG " + unknown : getString(R.string.fly_hud_heading, t.getVehicleHeading()));
        setText(R.id.tv_hud_item_rssi, t.getRcRssi() < 0 ? "RSSI " + unknown : getString(R.string.fly_hud_rssi, t.getRcRssi()));
        setText(R.id.tv_hud_item_distance, homeLat == null || t.getVehicleLat() == null ? "DIST " + unknown
                : getString(R.string.fly_hud_distance, distanceMetres(homeLat, homeLon, t.getVehicleLat(), t.getVehicleLon())));
        // Whole seconds since arming, split into minutes and seconds; for example 125 s gives 2
        // and 5.
        long armedSeconds = armedSinceUptimeMs == 0 ? 0 : (SystemClock.uptimeMillis() - armedSinceUptimeMs) / 1000;
        setText(R.id.tv_hud_item_timer, getString(R.string.fly_hud_timer, armedSeconds / 60, armedSeconds % 60));
        setText(R.id.tv_hud_item_link_quality, getString(R.string.fly_top_link, radioRxPackets, radioTxPackets));
        // One summary string feeds both the fly-page status strip and the home dashboard metrics.
        String summary = mode + " · " + armed + " · "
                + (t.getBatteryRemaining() < 0 ? "BAT " + unknown : "BAT " + t.getBatteryRemaining() + "%")
                + " · " + (t.getVehicleAlt() == null ? "ALT " + unknown : String.format(Locale.US, "ALT %.1f m", t.getVehicleAlt()));
        setText(R.id.tv_fly_status_strip, summary);
        AttitudeHorizonView horizon = findViewById(R.id.view_attitude_horizon);
        // A NaN roll or pitch means no attitude yet, and the horizon shows its no-data state
        // instead of a level horizon.
        if (Float.isNaN(t.getRollDeg()) || Float.isNaN(t.getPitchDeg())) horizon.setNoData();
        else horizon.setAttitude(t.getRollDeg(), t.getPitchDeg(), t.getYawDeg());

        setText(R.id.tv_home_aircraft_state, getString(t.isVehicleConnected() ? R.string.home_state_connected : R.string.home_state_disconnected));
        setText(R.id.tv_home_aircraft_metrics, summary);
    }

    private static double distanceMetres(double lat1, double lon1, double lat2, double lon2) {
        // Haversine great-circle distance with a 6 371 000 m mean Earth radius; for example a
        // 0.001° change in latitude alone gives about 111 m.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private void showVehicleStatus(VehicleStatus status) {
        // The labels come from VehicleStatus itself; this method only places them.
        setText(R.id.vehicle_summary_connection_value, status.connectionLabel());
        setText(R.id.vehicle_summary_sysid_value, String.valueOf(status.getSysId()));
        setText(R.id.vehicle_summary_param_sync_value, status.paramSyncLabel());
    }

    // ── HUD layout on the fly page ──────────────────────────────────

    private int hudViewId(String item) {
        // Maps a stored HUD item key to its view; an unknown key gives View.NO_ID, for which
        // findViewById returns null, so callers skip it.
        switch (item) {
            case SettingsManager.HUD_ITEM_ARMED_STATE: return R.id.tv_hud_item_armed_state;
            case SettingsManager.HUD_ITEM_FLIGHT_MODE: return R.id.tv_hud_item_flight_mode;
            case SettingsManager.HUD_ITEM_GPS: return R.id.tv_hud_item_gps;
            case SettingsManager.HUD_ITEM_BATTERY: return R.id.tv_hud_item_battery;
            case SettingsManager.HUD_ITEM_ALTITUDE: return R.id.tv_hud_item_altitude;
            case SettingsManager.HUD_ITEM_SPEED: return R.id.tv_hud_item_speed;
            case SettingsManager.HUD_ITEM_HEADING: return R.id.tv_hud_item_heading;
            case SettingsManager.HUD_ITEM_LINK_QUALITY: return R.id.tv_hud_item_link_quality;
            case SettingsManager.HUD_ITEM_RSSI: return R.id.tv_hud_item_rssi;
            case SettingsManager.HUD_ITEM_DISTANCE: return R.id.tv_hud_item_distance;
            case SettingsManager.HUD_ITEM_TIMER: return R.id.tv_hud_item_timer;
            case SettingsManager.HUD_ITEM_SET_HOME_GCS: return R.id.btn_fly_set_home_gcs;
            case SettingsManager.HUD_ITEM_SET_HOME_STATUS: return R.id.tv_fly_set_home_status;
            case SettingsManager.HUD_ITEM_HORIZON: return R.id.view_attitude_horizon;
            case SettingsManager.HUD_ITEM_VIDEO_ENHANCE: return R.id.btn_hud_item_video_enhance;
            case SettingsManager.HUD_ITEM_STATUS_STRIP: return R.id.tv_fly_status_strip;
            default: return View.NO_ID;
        }
    }

    // Shows the fly page's HUD items as the stored layout says and places them
    private void applyHudLayout() {
        // The layout is reloaded from storage each time, which also discards unsaved drags when
        // editing ends.
        hudLayout = settingsManager.loadHudLayout();
        for (Map.Entry<String, SettingsManager.HudItemLayout> e : hudLayout.entrySet()) {
            View item = findViewById(hudViewId(e.getKey()));
            if (item == null) continue;
            SettingsManager.HudItemLayout layout = e.getValue();
            // The horizon needs both its layout flag and the separate show-horizon setting to be
            // visible.
            boolean visible = layout.visible && (item.getId() != R.id.view_attitude_horizon || settingsManager.loadShowHorizonOverlay());
            item.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        placeHudItems();
    }

    // Positions are fractions of the fly page's size, so they are set again when that size changes
    private void placeHudItems() {
        // For example an xPercent of 0.25 on a 1200 px wide page puts the item at x = 300. Before
        // the first layout the page is 0 wide and everything sits at 0, so the layout-change
        // listener places items again once the size is known.
        View page = findViewById(R.id.panel_fly);
        for (Map.Entry<String, SettingsManager.HudItemLayout> e : hudLayout.entrySet()) {
            View item = findViewById(hudViewId(e.getKey()));
            if (item == null) continue;
            item.setX(e.getValue().xPercent * page.getWidth());
            item.setY(e.getValue().yPercent * page.getHeight());
        }
    }

    // ── Settings page, HUD items and layout editing ─────────────────

    private void setupSettingsPage() {
        // Page labels in menu order become the startup-screen choices, the same strings
        // startupPanelId compares against.
        String[] pageNames = new String[pageLabelIds.length];
        for (int i = 0; i < pageNames.length; i++) pageNames[i] = getString(pageLabelIds[i]);
        // Each row is a public SettingsData field name, its view id and, for spinners only, the
        // choices. Field names must match exactly, or showFields and readFields throw
        // IllegalStateException.
        settingsBindings = new Object[][]{
                {"controllerName", R.id.et_setting_controller_name, null},
                {"operatorName", R.id.et_setting_operator_name, null},
                {"brightnessModePlaceholder", R.id.et_setting_brightness_mode, null},
                {"hudScale", R.id.et_setting_hud_scale, null},
                {"lowBatteryWarningThreshold", R.id.et_setting_low_battery_threshold, null},
                {"linkLossWarningThreshold", R.id.et_setting_link_loss_threshold, null},
                {"geofenceWarningPlaceholder", R.id.et_setting_geofence_warning, null},
                {"emergencyStopConfirmationPlaceholder", R.id.et_setting_emergency_stop_confirmation, null},
                {"defaultMavlinkPort", R.id.et_setting_default_mavlink_port, null},
                {"defaultVideoPort", R.id.et_setting_default_video_port, null},
                {"staticUplinkPort", R.id.et_setting_static_uplink_port, null},
                {"radioChannelPlaceholder", R.id.et_setting_radio_channel_placeholder, null},
                {"bandwidthPlaceholder", R.id.et_setting_bandwidth_placeholder, null},
                {"txPowerPlaceholder", R.id.et_setting_tx_power_placeholder, null},
                {"encryptionKeyStatusPlaceholder", R.id.et_setting_encryption_key_status, null},
                {"stabilisationPlaceholder", R.id.et_setting_stabilisation_placeholder, null},
                {"upscalingPlaceholder", R.id.et_setting_upscaling_placeholder, null},
                {"objectTrackingPlaceholder", R.id.et_setting_object_tracking_placeholder, null},
                {"defaultMapProviderPlaceholder", R.id.et_setting_default_map_provider_placeholder, null},
                {"activeJoystickProfilePlaceholder", R.id.et_setting_active_joystick_profile_placeholder, null},
                {"axisDeadzone", R.id.et_setting_axis_deadzone, null},
                {"axisExpo", R.id.et_setting_axis_expo, null},
                {"buttonLongPressTime", R.id.et_setting_button_long_press_time, null},
                {"joystickCalibrationPlaceholder", R.id.et_setting_joystick_calibration_placeholder, null},
                {"alertVolumePlaceholder", R.id.et_setting_alert_volume_placeholder, null},
                {"units", R.id.spinner_setting_units, new String[]{"Metric", "Imperial"}},
                {"timeFormat", R.id.spinner_setting_time_format, new String[]{"24h", "12h"}},
                {"startupScreen", R.id.spinner_setting_startup_screen, pageNames},
                {"theme", R.id.spinner_setting_theme, new String[]{"Tactical Dark", "Light"}},
                {"mapVideoSwapBehaviour", R.id.spinner_setting_map_video_swap, new String[]{"Tap to swap", "Long-press to swap", "Disabled"}},
                {"defaultVideoPrimary", R.id.spinner_setting_default_video_primary, new String[]{"video", "map"}},
                {"videoLatencyMode", R.id.spinner_setting_video_latency_mode, new String[]{"Low latency", "Balanced", "Smooth"}},
                {"mapSourceSelection", R.id.spinner_setting_map_source_selector, new String[]{getString(R.string.map_source_online_placeholder), getString(R.string.map_source_offline_package), getString(R.string.map_source_tactical_grid)}},
                {"autoLaunchFlightManager", R.id.switch_setting_auto_launch_fm, null},
                {"keepScreenAwake", R.id.switch_setting_keep_screen_awake, null},
                {"showHud", R.id.switch_setting_show_hud, null},
                {"showStatusBarOverlays", R.id.switch_setting_show_status_overlays, null},
                {"fullscreenImmersiveMode", R.id.switch_setting_fullscreen_immersive, null},
                {"confirmArmDisarm", R.id.switch_setting_confirm_arm_disarm, null},
                {"confirmModeChanges", R.id.switch_setting_confirm_mode_changes, null},
                {"confirmRtlLand", R.id.switch_setting_confirm_rtl_land, null},
                {"staticEndpointAutoStart", R.id.switch_setting_static_endpoint_autostart, null},
                {"allowExternalMavlinkUplink", R.id.switch_setting_allow_external_uplink, null},
                {"showRecordingControls", R.id.switch_setting_show_recording_controls, null},
                {"showAiOverlays", R.id.switch_setting_show_ai_overlays, null},
                {"showDroneTrail", R.id.switch_setting_show_drone_trail, null},
                {"showHomePosition", R.id.switch_setting_show_home_position, null},
                {"showGeofence", R.id.switch_setting_show_geofence, null},
                {"showWaypointLabels", R.id.switch_setting_show_waypoint_labels, null},
                {"missionUploadConfirmation", R.id.switch_setting_mission_upload_confirmation, null},
                {"reverseThrottlePlaceholder", R.id.switch_setting_reverse_throttle_placeholder, null},
                {"requireJoystickConnectedWarning", R.id.switch_setting_require_joystick_connected, null},
                {"enableAudioAlerts", R.id.switch_setting_enable_audio_alerts, null},
                {"voiceCallouts", R.id.switch_setting_voice_callouts, null},
                {"vibrationAlerts", R.id.switch_setting_vibration_alerts, null},
                {"criticalAlertRepeat", R.id.switch_setting_critical_alert_repeat, null},
                {"enableDebugLogs", R.id.switch_setting_enable_debug_logs, null},
                {"saveMavlinkLogs", R.id.switch_setting_save_mavlink_logs, null},
                {"saveRadioDiagnostics", R.id.switch_setting_save_radio_diagnostics, null},
                {"packetStatsOverlay", R.id.switch_setting_packet_stats_overlay, null}};
        // The stored settings are shown once at setup; later changes come from save and reset.
        showFields(settings, settingsBindings);
        findViewById(R.id.btn_settings_save).setOnClickListener(v -> {
            // Starts from freshly loaded data so that fields with no binding, such as the video
            // enhancement values, keep their stored values when the bound ones are overwritten.
            SettingsManager.SettingsData data = settingsManager.load();
            readFields(data, settingsBindings);
            settingsManager.save(data);
            settings = data;
            toast(getString(R.string.settings_saved_toast));
        });
        findViewById(R.id.btn_settings_reset).setOnClickListener(v -> {
            // After a reset the in-memory settings, the form, the enhancer, the decoder surface
            // and the HUD layout are all brought back in line with the defaults.
            settingsManager.resetToDefaults();
            settings = settingsManager.load();
            showFields(settings, settingsBindings);
            // The defaults also hold the enhancement and the horizon overlay: apply them now
            applyVideoEnhanceSettings();
            restartVideoDecoder();
            applyHudLayout();
            toast(getString(R.string.settings_reset_toast));
        });

        findViewById(R.id.btn_setting_show_hide_hud_items).setOnClickListener(v -> {
            // Labels come from string resources named "settings_hud_item_" plus each key, so every
            // layout key needs such a string.
            List<String> keys = new ArrayList<>(hudLayout.keySet());
            String[] labels = new String[keys.size()];
            boolean[] checked = new boolean[keys.size()];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = getString(getResources().getIdentifier("settings_hud_item_" + keys.get(i), "string", getPackageName()));
                checked[i] = hudLayout.get(keys.get(i)).visible;
            }
            new AlertDialog.Builder(this)
                    .setTitle(R.string.settings_hud_items_dialog_title)
                    .setMultiChoiceItems(labels, checked, (d, which, isChecked) -> checked[which] = isChecked)
                    .setPositiveButton(android.R.string.ok, (d, w) -> {
                        for (int i = 0; i < labels.length; i++) {
                            // Only visibility changes; each item keeps its stored position
                            // fractions.
                            SettingsManager.HudItemLayout old = hudLayout.get(keys.get(i));
                            hudLayout.put(keys.get(i), new SettingsManager.HudItemLayout(old.xPercent, old.yPercent, checked[i]));
                        }
                        settingsManager.saveHudLayout(hudLayout);
                        applyHudLayout();
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        });
        findViewById(R.id.btn_setting_edit_hud_layout).setOnClickListener(v -> {
            // Shows the edit banner and touch guard, then the fly page where the items can be
            // dragged.
            setHudEditMode(true);
            showPanel(R.id.panel_fly);
            toast(getString(R.string.settings_hud_edit_mode_entered_toast));
        });
        findViewById(R.id.btn_setting_save_hud_layout).setOnClickListener(v -> {
            View page = findViewById(R.id.panel_fly);
            // Iterates over a copy of the keys because the map is written during the loop.
            for (String key : new ArrayList<>(hudLayout.keySet())) {
                View item = findViewById(hudViewId(key));
                // Items without a view are skipped, as is everything while the page has no width
                // yet, which avoids dividing by zero.
                if (item == null || page.getWidth() == 0) continue;
                // Pixel positions become fractions of the page, the inverse of placeHudItems; for
                // example x = 300 on a 1200 px page is stored as 0.25.
                hudLayout.put(key, new SettingsManager.HudItemLayout(item.getX() / page.getWidth(),
                        item.getY() / page.getHeight(), hudLayout.get(key).visible));
            }
            settingsManager.saveHudLayout(hudLayout);
            setHudEditMode(false);
            applyHudLayout();
            toast(getString(R.string.settings_hud_layout_saved_toast));
        });
        findViewById(R.id.btn_setting_reset_default_hud).setOnClickListener(v -> {
            // The stored layout is reset and edit mode ends, and applyHudLayout reloads the
            // defaults.
            settingsManager.resetHudLayout();
            setHudEditMode(false);
            applyHudLayout();
            toast(getString(R.string.settings_hud_layout_reset_toast));
        });
        findViewById(R.id.btn_hud_item_horizon).setOnClickListener(v -> {
            // Flips the stored overlay flag; applyHudLayout then shows the horizon only if its
            // layout entry is also visible.
            settingsManager.saveShowHorizonOverlay(!settingsManager.loadShowHorizonOverlay());
            applyHudLayout();
        });
        // Drag handlers are attached once for every key of the default layout; they act only while
        // hudEditMode is true.
        for (String key : SettingsManager.defaultHudLayout().keySet()) {
            View item = findViewById(hudViewId(key));
            if (item != null) item.setOnTouchListener(this::onHudItemTouch);
        }
        findViewById(R.id.panel_fly).addOnLayoutChangeListener((v, l, t, r, b, oldL, oldT, oldR, oldB) -> {
            // Re-places items only when the page's width or height changes, not on every layout
            // pass.
            if (r - l != oldR - oldL || b - t != oldB - oldT) placeHudItems();
        });
    }

    private void setHudEditMode(boolean editing) {
        // The touch guard is shown with the banner while editing.
        hudEditMode = editing;
        findViewById(R.id.tv_hud_edit_banner).setVisibility(editing ? View.VISIBLE : View.GONE);
        findViewById(R.id.view_hud_edit_touch_guard).setVisibility(editing ? View.VISIBLE : View.GONE);
    }

    // In edit mode a HUD item follows the finger; otherwise the touch goes on to the item
    private boolean onHudItemTouch(View item, MotionEvent event) {
        // Returning false outside edit mode lets clicks reach the item; in edit mode every event
        // is consumed.
        if (!hudEditMode) return false;
        // Raw screen coordinates are used because the item moves under the finger, which would
        // shift view-relative ones. For example, down at raw x 500 with the item at x 100, then a
        // move to raw x 560, sets the item to x 160.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dragStartX = event.getRawX();
            dragStartY = event.getRawY();
            dragItemX = item.getX();
            dragItemY = item.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            item.setX(dragItemX + event.getRawX() - dragStartX);
            item.setY(dragItemY + event.getRawY() - dragStartY);
        }
        return true;
    }

    private void setText(int viewId, CharSequence text) {
        ((TextView) findViewById(viewId)).setText(text);
    }

    // ── Vehicles page: parameters, CAN devices, motor test ─────────

    private void setupVehiclesPage() {
        // Builds the parameter section in code and inserts it as the fifth child of the page's
        // scroll content, below the summary.
        VehicleParameterManager params = vehicleSetupManager.getParameterManager();
        ViewGroup page = (ViewGroup) ((ViewGroup) findViewById(R.id.panel_vehicles)).getChildAt(0);
        // The parameters section is made here, below the summary
        LinearLayout section = new LinearLayout(this);
        section.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(R.string.vehicle_section_parameters);
        title.setTextColor(0xFFFFFFFF);
        section.addView(title);
        EditText name = new EditText(this);
        name.setHint(R.string.vehicle_params_search_hint);
        EditText value = new EditText(this);
        value.setHint(R.string.vehicle_params_backend_pending);
        section.addView(name);
        section.addView(value);
        LinearLayout buttons = new LinearLayout(this);
        // Save and load use the same file in the app's private files directory, so a load reads
        // back the last save.
        File paramFile = new File(getFilesDir(), "vehicle_params.json");
        addButton(buttons, R.string.vehicle_params_read_btn, v -> params.readAllParams());
        // Write takes the name and value fields as typed, trimmed; reset uses only the name.
        addButton(buttons, R.string.vehicle_params_write_btn, v -> params.writeParam(
                name.getText().toString().trim(), value.getText().toString().trim()));
        addButton(buttons, R.string.vehicle_params_reset_btn, v -> params.resetParam(name.getText().toString().trim()));
        addButton(buttons, R.string.vehicle_params_save_btn, v -> {
            params.saveToFile(paramFile.getAbsolutePath());
            paramResultView.setText(paramFile.getAbsolutePath());
        });
        addButton(buttons, R.string.vehicle_params_load_btn, v -> params.loadFromFile(paramFile.getAbsolutePath()));
        section.addView(buttons);
        paramResultView = new TextView(this);
        paramResultView.setTextColor(0xFFE0E0E0);
        paramListView = new TextView(this);
        paramListView.setTextColor(0xFFE0E0E0);
        paramListView.setText(R.string.vehicle_params_list_placeholder);
        section.addView(paramResultView);
        section.addView(paramListView);
        page.addView(section, 4);
        // Results arrive through this callback: a load lists every parameter, and a write result
        // redraws the list from the manager's current map.
        params.setCallback(new VehicleParameterManager.ParameterCallback() {
            @Override
            public void onParamsLoaded(Map<String, String> loaded) {
                paramResultView.setText(loaded.size() + " parameters listed.");
                showParams(loaded);
            }

            @Override
            public void onParamWriteResult(boolean success, String paramName, String msg) {
                paramResultView.setText(paramName + ": " + msg);
                showParams(params.getParams());
            }

            @Override
            public void onReadError(String msg) {
                paramResultView.setText(msg);
            }
        });

        CanDeviceManager can = vehicleSetupManager.getCanDeviceManager();
        TextView canList = findViewById(R.id.vehicle_can_device_list);
        // Device list changes redraw one line per device; parameter results overwrite the same
        // text view with their message.
        can.setCallback(new CanDeviceManager.CanDeviceCallback() {
            @Override
            public void onDeviceListChanged(List<CanDevice> devices) {
                List<String> lines = new ArrayList<>();
                for (CanDevice d : devices) lines.add(d.getNodeId() + "  " + d.getDeviceName() + "  " + d.getFirmwareVersion());
                canList.setText(lines.isEmpty() ? getString(R.string.vehicle_can_device_list_placeholder) : String.join("\n", lines));
            }

            @Override
            public void onParamOperationResult(boolean success, String message) {
                canList.setText(message);
            }
        });
        LinearLayout canButtons = new LinearLayout(this);
        addButton(canButtons, R.string.vehicle_can_read_params_btn, v -> can.readParams());
        // The CAN read-parameters button is placed directly below the device list.
        page.addView(canButtons, page.indexOfChild(canList) + 1);

        // Motor tests send their commands through the vehicle's MAVLink command manager.
        motorTestManager = new MotorTestManager(vehicleSetupManager.getMavlinkCommandManager());
        TextView status = findViewById(R.id.tv_motor_test_status);
        motorTestManager.setListener(new MotorTestManager.MotorTestListener() {
            @Override
            public void onMotorTestSent(int motorNumber, float throttle, float duration) {
                // The reported throttle and duration are the values actually sent, after the
                // manager's clamping.
                status.setText(getString(R.string.vehicle_motor_test_throttle_clamped, motorNumber, throttle, duration));
            }

            @Override
            public void onSequenceStep(int currentMotor, int totalMotors) {
                status.setText(String.format(Locale.US, "Sequence: motor %d of %d", currentMotor, totalMotors));
            }

            @Override
            public void onSequenceComplete() {
                status.setText("Sequence complete");
            }

            @Override
            public void onTestStopped() {
                status.setText("Motor test stopped");
            }
        });
        Spinner count = findViewById(R.id.spinner_motor_test_count);
        count.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, MOTOR_COUNTS));
        count.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int motors = Integer.parseInt(MOTOR_COUNTS[position]);
                motorTestManager.setMotorCount(motors);
                findViewById(R.id.ll_motor_test_row2).setVisibility(motors > 4 ? View.VISIBLE : View.GONE);
                int[] extra = {R.id.btn_motor_test_5, R.id.btn_motor_test_6, R.id.btn_motor_test_7, R.id.btn_motor_test_8};
                for (int i = 0; i < extra.length; i++) {
                    findViewById(extra[i]).setVisibility(i + 5 <= motors ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        int[] motorButtons = {R.id.btn_motor_test_1, R.id.btn_motor_test_2, R.id.btn_motor_test_3, R.id.btn_motor_test_4,
                R.id.btn_motor_test_5, R.id.btn_motor_test_6, R.id.btn_motor_test_7, R.id.btn_motor_test_8};
        for (int i = 0; i < motorButtons.length; i++) {
            // Motor numbers are 1-based; the throttle and duration fields are read on every press,
            // so edits take effect without a separate apply.
            final int motor = i + 1;
            findViewById(motorButtons[i]).setOnClickListener(v -> {
                readMotorTestInputs();
                motorTestManager.testMotor(motor);
            });
        }
        findViewById(R.id.btn_motor_test_all).setOnClickListener(v -> {
            readMotorTestInputs();
            motorTestManager.testAllSequentially();
        });
        // Stop needs no inputs and cancels single tests and sequences alike.
        findViewById(R.id.btn_motor_test_stop).setOnClickListener(v -> motorTestManager.stopTest());
    }

    // The manager's setters clamp; a field that is not a number leaves its value
    private void readMotorTestInputs() {
        try {
            // Each value is parsed separately, so a bad throttle does not stop a valid duration
            // from being applied.
            motorTestManager.setThrottlePercent(Float.parseFloat(textOf(R.id.et_motor_test_throttle)));
        } catch (NumberFormatException ignored) {
        }
        try {
            motorTestManager.setDurationSeconds(Float.parseFloat(textOf(R.id.et_motor_test_duration)));
        } catch (NumberFormatException ignored) {
        }
    }

    private void showParams(Map<String, String> params) {
        List<String> lines = new ArrayList<>();
        // One "name = value" line per parameter, in the map's iteration order.
        for (Map.Entry<String, String> e : params.entrySet()) lines.add(e.getKey() + " = " + e.getValue());
        paramListView.setText(lines.isEmpty() ? getString(R.string.vehicle_params_list_placeholder) : String.join("\n", lines));
    }

    private void addButton(ViewGroup parent, int labelId, View.OnClickListener listener) {
        // Buttons built here fill the row in the order they are added.
        Button button = new Button(this);
        button.setText(labelId);
        button.setOnClickListener(listener);
        parent.addView(button);
    }

    // ── Maintenance page (long-press on the Vehicles menu button) ───

    private void setupMaintenancePage() {
        // Long-pressing Vehicles opens the maintenance page; returning true consumes the long
        // press.
        findViewById(R.id.btn_menu_vehicles).setOnLongClickListener(v -> {
            showMaintenanceStatus();
            showPanel(R.id.panel_maintenance);
            return true;
        });
        ((Switch) findViewById(R.id.switch_maintenance_simulate_connected)).setOnCheckedChangeListener((b, checked) -> {
            maintenanceManager.simulateConnected(checked);
            showMaintenanceStatus();
        });
        // Pairs of button id and request code; the result handler uses the code to pick the node
        // and the operation.
        int[][] pickers = {{R.id.btn_maintenance_node1_firmware, REQUEST_NODE1_FIRMWARE},
                {R.id.btn_maintenance_node1_params, REQUEST_NODE1_PARAMS},
                {R.id.btn_maintenance_node2_firmware, REQUEST_NODE2_FIRMWARE},
                {R.id.btn_maintenance_node2_params, REQUEST_NODE2_PARAMS}};
        for (int[] picker : pickers) {
            // The document picker accepts any file type.
            findViewById(picker[0]).setOnClickListener(v -> startActivityForResult(
                    new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), picker[1]));
        }
        findViewById(R.id.btn_maintenance_back).setOnClickListener(v -> showPanel(R.id.panel_vehicles));
        showMaintenanceStatus();
    }

    private void showMaintenanceStatus() {
        // Statuses are refreshed before being read, so each redraw reflects the manager's current
        // view.
        maintenanceManager.refreshDroneLinkStatus();
        maintenanceManager.refreshCanNodeStatus();
        setText(R.id.tv_maintenance_drone_link, getString(R.string.maintenance_drone_link_label,
                maintenanceStatusText(maintenanceManager.getDroneLinkStatus().name())));
        setText(R.id.tv_maintenance_can_bus, getString(R.string.maintenance_can_bus_label,
                maintenanceStatusText(maintenanceManager.getCanBusStatus().name())));
        setText(R.id.tv_maintenance_node1_status, getString(R.string.maintenance_node1_label,
                maintenanceStatusText(maintenanceManager.getNode1Status().name())));
        setText(R.id.tv_maintenance_node2_status, getString(R.string.maintenance_node2_label,
                maintenanceStatusText(maintenanceManager.getNode2Status().name())));
    }

    private String maintenanceStatusText(String status) {
        // Matches status enum names as strings; any name not listed shows the unknown label.
        switch (status) {
            case "CONNECTED": return getString(R.string.maintenance_status_connected);
            case "DISCONNECTED": return getString(R.string.maintenance_status_disconnected);
            case "DETECTED": return getString(R.string.maintenance_status_detected);
            case "NOT_DETECTED": return getString(R.string.maintenance_status_not_detected);
            case "ONLINE": return getString(R.string.maintenance_status_online);
            case "MISSING": return getString(R.string.maintenance_status_missing);
            default: return getString(R.string.maintenance_status_unknown);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and results without a URI are ignored.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // For example 101 or 102 gives node 1 and 103 or 104 gives node 2; other codes return in
        // the default branch before any view is written.
        int node = requestCode <= REQUEST_NODE1_PARAMS ? 1 : 2;
        switch (requestCode) {
            case REQUEST_NODE1_FIRMWARE:
            case REQUEST_NODE2_FIRMWARE:
                maintenanceManager.updateGimbalFirmware(node, uri);
                break;
            case REQUEST_NODE1_PARAMS:
            case REQUEST_NODE2_PARAMS:
                maintenanceManager.updateGimbalParams(node, uri);
                break;
            default:
                return;
        }
        // The chosen file's display name is shown, and the status reads not implemented whichever
        // operation was picked.
        setText(node == 1 ? R.id.tv_maintenance_node1_selected_file : R.id.tv_maintenance_node2_selected_file, displayName(uri));
        setText(node == 1 ? R.id.tv_maintenance_node1_action_status : R.id.tv_maintenance_node2_action_status,
                getString(R.string.maintenance_not_implemented));
    }

    private String displayName(Uri uri) {
        // Asks the content provider for the display name; with no usable row, or when the query
        // fails, the URI's last path segment is used.
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (RuntimeException ignored) {
            // A plain file URI has no provider to ask
        }
        return uri.getLastPathSegment();
    }

    // ── Video: decoding, enhancement, status ────────────────────────

    private void setupVideo() {
        // Video path: comms link → InternalVideoReceiver → decoder, which renders either into the
        // enhancer's surface or straight into the SurfaceView.
        internalVideoReceiver = new InternalVideoReceiver();
        decodeManager = new InternalVideoDecodeManager();
        videoEnhanceManager = new VideoEnhanceManager();
        internalVideoReceiver.setDecodeManager(decodeManager);
        commsLinkManager.setVideoPacketListener(internalVideoReceiver);
        // The decoder reports the stream's resolution to the enhancer.
        decodeManager.setSourceResolutionListener(videoEnhanceManager::onSourceResolutionChanged);
        // The fallback is reported from outside the UI flow, so it is posted. After it,
        // usesEnhancer is false and the restart moves decoding onto the plain surface.
        videoEnhanceManager.setFallbackListener(reason -> mainHandler.post(() -> {
            addHomeEvent("Video enhancement off: " + reason);
            restartVideoDecoder();
        }));
        internalVideoReceiver.onStarted();

        ((SurfaceView) findViewById(R.id.sv_video_primary)).getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The decoder can start only once this surface exists; if it is not used now, a
                // later tick or restart picks it up.
                directVideoSurface = holder.getSurface();
                startVideoDecoder();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The decoder is stopped only when it renders into this surface; in enhanced mode
                // it renders into the enhancer's surface and keeps going.
                directVideoSurface = null;
                if (!usesEnhancer()) decodeManager.stop();
            }
        });
        ScaleGestureDetector pinch = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The zoom is multiplied by each scale step and clamped to 1–4; for example 1.5 ×
                // 3 = 4.5 becomes 4. Zoom is always centred at (0, 0).
                videoZoom = Math.max(1f, Math.min(4f, videoZoom * detector.getScaleFactor()));
                videoEnhanceManager.setZoom(videoZoom, 0f, 0f);
                return true;
            }
        });
        // The container's touches go only to the pinch detector.
        findViewById(R.id.primary_video_container).setOnTouchListener((v, event) -> pinch.onTouchEvent(event));

        Button chip = findViewById(R.id.btn_hud_item_video_enhance);
        applyVideoEnhanceSettings();
        chip.setOnClickListener(v -> {
            // The chip cycles the mode and stores its display name both on disk and in memory. The
            // spinner is selected by ordinal, which matches because its choices are built from
            // Mode.values() in the same order.
            VideoEnhanceConfig.Mode mode = videoEnhanceManager.cycleMode();
            settingsManager.saveVideoEnhanceMode(mode.displayName());
            settings.videoEnhanceMode = mode.displayName();
            chip.setText(mode.hudLabel());
            ((Spinner) findViewById(R.id.spinner_video_enhance_mode)).setSelection(mode.ordinal());
            restartVideoDecoder();
        });

        findViewById(R.id.btn_video_enhance_apply).setOnClickListener(v -> {
            // Apply reads all three spinners, hands them to the enhancer, reloads settings and
            // writes just these three fields before saving, then restarts the decoder on the
            // surface the new mode needs.
            VideoEnhanceConfig.Mode mode = VideoEnhanceConfig.Mode.fromDisplayName(selected(R.id.spinner_video_enhance_mode));
            VideoEnhanceConfig.Strength enhance = VideoEnhanceConfig.Strength.fromName(selected(R.id.spinner_video_enhance_strength));
            VideoEnhanceConfig.Strength stabilise = VideoEnhanceConfig.Strength.fromName(selected(R.id.spinner_video_stabilise_strength));
            videoEnhanceManager.setMode(mode);
            videoEnhanceManager.setEnhancementStrength(enhance);
            videoEnhanceManager.setStabilisationStrength(stabilise);
            settings = settingsManager.load();
            settings.videoEnhanceMode = mode.displayName();
            settings.videoEnhanceStrength = enhance.name();
            settings.videoStabiliseStrength = stabilise.name();
            settingsManager.save(settings);
            chip.setText(mode.hudLabel());
            restartVideoDecoder();
        });
        // The initial restart creates the GL view when enhancement is already on at startup.
        restartVideoDecoder();
    }

    // Hands the stored enhancement settings to the enhancer, the HUD chip and the camera page
    private void applyVideoEnhanceSettings() {
        // Unknown stored names are converted by fromDisplayName and fromName; the spinners then
        // show the enhancer's actual mode, and setChoices appends any name that is not in the
        // list.
        videoEnhanceManager.setMode(VideoEnhanceConfig.Mode.fromDisplayName(settings.videoEnhanceMode));
        videoEnhanceManager.setEnhancementStrength(VideoEnhanceConfig.Strength.fromName(settings.videoEnhanceStrength));
        videoEnhanceManager.setStabilisationStrength(VideoEnhanceConfig.Strength.fromName(settings.videoStabiliseStrength));
        videoEnhanceManager.setTargetResolution(settings.videoEnhanceTargetW, settings.videoEnhanceTargetH);
        ((Button) findViewById(R.id.btn_hud_item_video_enhance)).setText(videoEnhanceManager.getMode().hudLabel());
        String[] modes = new String[VideoEnhanceConfig.Mode.values().length];
        for (int i = 0; i < modes.length; i++) modes[i] = VideoEnhanceConfig.Mode.values()[i].displayName();
        setChoices(R.id.spinner_video_enhance_mode, modes, videoEnhanceManager.getMode().displayName());
        setChoices(R.id.spinner_video_enhance_strength, STRENGTHS, VideoEnhanceConfig.Strength.fromName(settings.videoEnhanceStrength).name());
        setChoices(R.id.spinner_video_stabilise_strength, STRENGTHS, VideoEnhanceConfig.Strength.fromName(settings.videoStabiliseStrength).name());
    }

    private boolean usesEnhancer() {
        // True only for a mode other than OFF with no fallback active; this decides which surface
        // the decoder uses.
        return videoEnhanceManager.getMode() != VideoEnhanceConfig.Mode.OFF && !videoEnhanceManager.isFallbackActive();
    }

    // Shows the GL view while enhancing, and restarts the decoder on the surface of the mode
    private void restartVideoDecoder() {
        // The decoder is stopped first because startVideoDecoder does nothing while it is running,
        // so this is the only way to move it to the other surface.
        decodeManager.stop();
        if (usesEnhancer() && enhancerView == null) {
            enhancerView = videoEnhanceManager.createGlView(this);
            ((FrameLayout) findViewById(R.id.primary_video_container)).addView(enhancerView);
        }
        // The view is kept once made and only hidden while enhancement is off or has fallen back.
        if (enhancerView != null) enhancerView.setVisibility(usesEnhancer() ? View.VISIBLE : View.GONE);
        startVideoDecoder();
    }

    // Starts decoding once the chosen surface exists: the enhancer's when it is ready, else the plain one
    private void startVideoDecoder() {
        // Safe to call repeatedly; the tick calls it every second. If the chosen surface is not
        // ready, it returns and a later call starts decoding.
        if (decodeManager.isRunning()) return;
        if (usesEnhancer()) {
            if (!videoEnhanceManager.isEnhancerReady()) return;
            decodeManager.start(videoEnhanceManager.getDecodeSurface());
            // The frame listener is connected only after the decoder has started on the enhancer's
            // surface.
            videoEnhanceManager.connectFrameListener();
        } else if (directVideoSurface != null) {
            decodeManager.start(directVideoSurface);
        }
    }

    private void showVideoStatus() {
        // Retries the decoder start before drawing, so the status reflects a start made on this
        // tick.
        startVideoDecoder();
        long packets = internalVideoReceiver.getPacketCount();
        setText(R.id.tv_internal_video_status, packets == 0 ? getString(R.string.internal_video_status_idle)
                : getString(R.string.internal_video_status_receiving, internalVideoReceiver.getDetectedFormat(), packets,
                internalVideoReceiver.getPacketsPerSecond(), decodeManager.getStatus(), yesNo(decodeManager.hasSeenSps()),
                yesNo(decodeManager.hasSeenPps()), yesNo(decodeManager.hasSeenIdr())));
        // Active while the last packet is under VIDEO_ACTIVE_MS old; for example a packet 2.5 s
        // old reads active and one 3 s old inactive.
        setText(R.id.tv_home_video_state, getString(System.currentTimeMillis() - internalVideoReceiver.getLastPacketTimeMs() < VIDEO_ACTIVE_MS ? R.string.home_state_active : R.string.home_state_inactive));
        setText(R.id.tv_home_video_metrics, internalVideoReceiver.getDetectedFormat() + " · " + packets + " packets · decoder "
                + decodeManager.getStatus() + " · " + videoEnhanceManager.getMode().hudLabel());
        // The decoder's frame count is passed to the enhancer, whose decoded and rendered counters
        // are shown below.
        videoEnhanceManager.setDecodedFrameCount(decodeManager.getFrameCount());
        setText(R.id.tv_video_enhance_status_mode, getString(R.string.video_enhance_status_mode_label, videoEnhanceManager.getMode().displayName()));
        setText(R.id.tv_video_enhance_status_decoded, getString(R.string.video_enhance_status_decoded_label, videoEnhanceManager.getDecodedFrameCount()));
        setText(R.id.tv_video_enhance_status_rendered, getString(R.string.video_enhance_status_rendered_label, videoEnhanceManager.getRenderedFrameCount()));
        setText(R.id.tv_video_enhance_status_fallback, getString(R.string.video_enhance_status_fallback_label, yesNo(videoEnhanceManager.isFallbackActive())));
        setText(R.id.tv_video_enhance_target, getString(R.string.video_enhance_target_value, settings.videoEnhanceTargetW, settings.videoEnhanceTargetH));
    }

    private static String yesNo(boolean value) {
        // Used for the decoder's SPS, PPS and IDR flags and the fallback flag.
        return value ? "yes" : "no";
    }

    // ── Camera profile ──────────────────────────────────────────────

    private void setupCameraPage() {
        cameraConfigManager = new CameraVideoConfigManager(this);
        // The form starts with the stored profile. Save builds a fresh default config and
        // overwrites every bound field from the views; load shows the stored profile again; reset
        // shows defaults without saving them.
        showFields(cameraConfigManager.load(), cameraBindings);
        findViewById(R.id.btn_camera_save_profile).setOnClickListener(v -> {
            CameraVideoConfigManager.CameraVideoConfig config = new CameraVideoConfigManager.CameraVideoConfig();
            readFields(config, cameraBindings);
            cameraConfigManager.save(config);
            toast(getString(R.string.camera_config_saved));
        });
        findViewById(R.id.btn_camera_load_profile).setOnClickListener(v -> {
            showFields(cameraConfigManager.load(), cameraBindings);
            toast(getString(R.string.camera_config_loaded));
        });
        findViewById(R.id.btn_camera_reset).setOnClickListener(v -> {
            showFields(new CameraVideoConfigManager.CameraVideoConfig(), cameraBindings);
            toast(getString(R.string.camera_config_reset));
        });
    }

    // ── Field ⇄ view binding (camera profile, settings) ────────────

    /** Shows each named public field of data in its view: EditText text, Switch state, Spinner choice. */
    private void showFields(Object data, Object[][] bindings) {
        // Fields are looked up with getField, so only public fields work; any reflection failure
        // becomes an IllegalStateException.
        try {
            for (Object[] b : bindings) {
                Object value = data.getClass().getField((String) b[0]).get(data);
                View view = findViewById((Integer) b[1]);
                // CompoundButton is tested first because a Switch is also a TextView and would
                // otherwise get text instead of its checked state; the field must then be a
                // boolean.
                if (view instanceof CompoundButton) ((CompoundButton) view).setChecked((Boolean) value);
                else if (view instanceof Spinner) setChoices((Integer) b[1], (String[]) b[2], String.valueOf(value));
                else ((TextView) view).setText(String.valueOf(value));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads each bound view back into its field; a number field keeps its value when the text is not a number. */
    private void readFields(Object data, Object[][] bindings) {
        // Switches write booleans, int fields parse the text and keep their value on failure (for
        // example "abc" leaves the old port), and every other field is set to the text or spinner
        // choice.
        try {
            for (Object[] b : bindings) {
                Field field = data.getClass().getField((String) b[0]);
                View view = findViewById((Integer) b[1]);
                if (view instanceof CompoundButton) field.setBoolean(data, ((CompoundButton) view).isChecked());
                else {
                    // Spinners give their selected choice, other views their trimmed text.
                    String text = view instanceof Spinner ? selected((Integer) b[1]) : ((TextView) view).getText().toString().trim();
                    if (field.getType() == int.class) {
                        try {
                            field.setInt(data, Integer.parseInt(text));
                        } catch (NumberFormatException ignored) {
                        }
                    } else {
                        field.set(data, text);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // A spinner of the choices, with value selected (added when it is not one of them)
    private void setChoices(int spinnerId, String[] choices, String value) {
        // The choices are copied so the constant arrays are never changed. For example choices
        // {"H264", "H265"} with a stored "VP9" show three entries with "VP9" selected.
        List<String> items = new ArrayList<>(Arrays.asList(choices));
        if (!items.contains(value)) items.add(value);
        Spinner spinner = findViewById(spinnerId);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items));
        spinner.setSelection(items.indexOf(value));
    }

    private String selected(int spinnerId) {
        // With no selection an empty string is returned, never null.
        Object item = ((Spinner) findViewById(spinnerId)).getSelectedItem();
        return item == null ? "" : item.toString();
    }

    // ── Map: markers, home, actions, mission ────────────────────────

    private void setupMap() {
        // The map source setting decides the controller: the tactical grid uses the placeholder
        // controller and leaves osmMap null; any other source uses the tile map, with the active
        // offline package applied when the offline source is chosen.
        offlineMapManager = new OfflineMapManager(this);
        MapViewPlaceholder mapView = findViewById(R.id.map_mission);
        if (getString(R.string.map_source_tactical_grid).equals(settings.mapSourceSelection)) {
            mapController = new PlaceholderMapController();
        } else {
            osmMap = new OsmdroidMapController(offlineMapManager);
            mapController = osmMap;
        }
        mapController.attach(mapView);
        if (osmMap != null && getString(R.string.map_source_offline_package).equals(settings.mapSourceSelection)) {
            osmMap.applyTileSource(OsmdroidMapController.SOURCE_OFFLINE, offlineMapManager.getActivePackage());
        }
        showMapSourceStatus();
        mapController.showNoPositionPlaceholder();
        // Tapping the GCS marker offers a one-time home update; only the first item acts.
        mapController.setOnGcsMarkerTappedListener(() -> new AlertDialog.Builder(this)
                .setTitle(R.string.gcs_home_action_title)
                .setItems(new String[]{getString(R.string.gcs_home_action_update_once), getString(R.string.gcs_home_action_cancel)},
                        (d, which) -> {
                            if (which == 0) setHomeAtGcs();
                        })
                .show());
        // Long-press actions use the vehicle's altitude when known, otherwise
        // DEFAULT_WAYPOINT_ALT_M.
        mapController.setOnMapLongPressListener((lat, lon, x, y) -> showMapActionPopup(lat, lon,
                telemetryManager.getVehicleAlt() != null ? telemetryManager.getVehicleAlt() : DEFAULT_WAYPOINT_ALT_M));
        mapController.setOnMapTapListener((lat, lon, x, y) -> {
            if (addWaypointMode) addWaypoint(lat, lon, DEFAULT_WAYPOINT_ALT_M);
        });
        if (osmMap != null) {
            // Tapping a mission waypoint selects it and redraws so it is highlighted.
            osmMap.setOnMissionWaypointTappedListener(seq -> {
                selectedWaypointSeq = seq;
                renderMission();
            });
        }
        findViewById(R.id.btn_mission_add_waypoint).setOnClickListener(v -> {
            addWaypointMode = !addWaypointMode;
            toast(getString(addWaypointMode ? R.string.mission_add_waypoint_mode_on : R.string.mission_add_waypoint_mode_off));
        });
        findViewById(R.id.btn_mission_clear).setOnClickListener(v -> {
            missionItems.clear();
            selectedWaypointSeq = -1;
            renderMission();
            toast(getString(R.string.mission_cleared));
        });
        findViewById(R.id.btn_mission_map_lock).setOnClickListener(v -> {
            // Cycles unlocked → follow drone → follow GCS → unlocked, relabels the button and
            // applies the lock at once.
            mapLockMode = (mapLockMode + 1) % 3;
            ((Button) v).setText(mapLockMode == MAP_LOCK_FOLLOW_DRONE ? R.string.mission_map_lock_follow_drone
                    : mapLockMode == MAP_LOCK_FOLLOW_GCS ? R.string.mission_map_lock_follow_gcs : R.string.mission_map_lock_unlocked);
            followMapLock();
        });
        findViewById(R.id.btn_fly_set_home_gcs).setOnClickListener(v -> setHomeAtGcs());
        renderMission();

        // Location updates start only with fine-location permission; otherwise the request's
        // answer arrives in onRequestPermissionsResult.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_LOCATION_PERMISSION) return;
        // An empty result, as with a cancelled request, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) startLocationUpdates();
        else toast(getString(R.string.location_permission_denied_toast));
    }

    private void startLocationUpdates() {
        try {
            // The last known fix is shown before the first update, then the GPS provider reports
            // every 1000 ms with no minimum distance, on the main looper. Either exception shows
            // the denial toast.
            Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null) onGcsLocation(last);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f, locationListener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            toast(getString(R.string.location_permission_denied_toast));
        }
    }

    private void onGcsLocation(Location location) {
        gcsLat = location.getLatitude();
        gcsLon = location.getLongitude();
        // A fix without altitude is treated as 0 m.
        gcsAlt = location.hasAltitude() ? location.getAltitude() : 0.0;
        mapController.updateGcsPosition(gcsLat, gcsLon, gcsAlt);
        followMapLock();
    }

    private void followMapLock() {
        // With no drone or GCS position the map shows its placeholder whatever the lock; an
        // unlocked map is otherwise left where the user put it.
        boolean dronePosition = telemetryManager.getVehicleLat() != null;
        if (!dronePosition && gcsLat == null) {
            mapController.showNoPositionPlaceholder();
        } else if (mapLockMode == MAP_LOCK_FOLLOW_DRONE) {
            mapController.centerOnDrone();
        } else if (mapLockMode == MAP_LOCK_FOLLOW_GCS) {
            mapController.centerOnGcs();
        }
    }

    private void setHomeAtGcs() {
        // Without a GCS fix only the status line changes; nothing is sent.
        if (gcsLat == null) {
            setText(R.id.tv_fly_set_home_status, getString(R.string.fly_set_home_status_no_location));
            return;
        }
        // The home command is sent, and the map marker and the local home used for the distance
        // readout follow the GCS position.
        vehicleSetupManager.getMavlinkCommandManager().sendSetHome(gcsLat, gcsLon, gcsAlt);
        mapController.setHomePosition(gcsLat, gcsLon);
        homeLat = gcsLat;
        homeLon = gcsLon;
        setText(R.id.tv_fly_set_home_status, getString(R.string.fly_set_home_status_sent));
        addHomeEvent("Home set to the GCS position " + MapViewPlaceholder.formatLatLon(gcsLat, gcsLon));
    }

    private void showMapActionPopup(double lat, double lon, double alt) {
        // The popup's item ids are the MAP_ACTION constants that onMapActionChosen switches on;
        // the last argument orders them.
        PopupMenu popup = new PopupMenu(this, findViewById(R.id.map_mission));
        popup.getMenu().add(0, MAP_ACTION_ADD_WAYPOINT, 0, R.string.map_action_add_waypoint);
        popup.getMenu().add(0, MAP_ACTION_FLY_TO, 1, R.string.map_action_fly_to);
        popup.getMenu().add(0, MAP_ACTION_POINT_CAMERA, 2, R.string.map_action_point_camera);
        popup.getMenu().add(0, MAP_ACTION_CANCEL, 3, R.string.map_action_cancel);
        popup.setOnMenuItemClickListener(new MapActionMenuListener(this, lat, lon, alt));
        popup.show();
    }

    // The map action popup's choice, at the long-pressed position
    boolean onMapActionChosen(double lat, double lon, double alt, MenuItem item) {
        // Fly-to and point-camera require a connected vehicle and a successful send; &&
        // short-circuits, so nothing is sent while disconnected and a failed send shows the same
        // not-sent toast.
        MavlinkCommandManager commands = vehicleSetupManager.getMavlinkCommandManager();
        switch (item.getItemId()) {
            case MAP_ACTION_ADD_WAYPOINT:
                addWaypoint(lat, lon, alt);
                return true;
            case MAP_ACTION_FLY_TO:
                if (!telemetryManager.isVehicleConnected() || !commands.sendReposition(lat, lon, alt)) {
                    toast(getString(R.string.map_action_not_sent_disconnected));
                    return true;
                }
                // The temporary target marker is shown only after fly-to was sent; Cancel clears
                // it.
                mapController.setTemporaryTargetMarker(lat, lon);
                toast(getString(R.string.map_action_fly_to_sent));
                return true;
            case MAP_ACTION_POINT_CAMERA:
                toast(getString(telemetryManager.isVehicleConnected() && commands.sendSetRoiLocation(lat, lon, alt)
                        ? R.string.map_action_point_camera_sent : R.string.map_action_not_sent_disconnected));
                return true;
            case MAP_ACTION_CANCEL:
                mapController.clearTemporaryTargetMarker();
                return true;
            default:
                return false;
        }
    }

    private void addWaypoint(double lat, double lon, double alt) {
        // Numbers continue from the last item: an empty list starts at 1, and items 1, 2 and 5
        // give 6.
        int sequence = missionItems.isEmpty() ? 1 : missionItems.get(missionItems.size() - 1).sequence + 1;
        missionItems.add(new MissionItem(sequence, lat, lon, alt));
        renderMission();
        toast(getString(R.string.mission_waypoint_added, sequence));
    }

    private void renderMission() {
        // Waypoints are drawn only on the tile map; the status line is always updated.
        if (osmMap != null) osmMap.renderMissionWaypoints(missionItems, selectedWaypointSeq);
        setText(R.id.tv_mission_status, missionItems.isEmpty() ? getString(R.string.mission_status_empty)
                : getString(R.string.mission_status_summary, missionItems.size()));
    }

    // ── Offline maps and area download (Analyze / Logs page) ────────

    private void setupOfflineMaps() {
        findViewById(R.id.btn_data_import_offline_map).setOnClickListener(v -> {
            // Import lists candidate files and imports the picked one under its file name.
            List<File> candidates = offlineMapManager.listImportCandidates();
            if (candidates.isEmpty()) {
                showMapStatus(getString(R.string.offline_maps_no_import_candidates));
                return;
            }
            pickFile(R.string.offline_maps_import_picker_title, candidates, file -> {
                try {
                    OfflineMapManager.OfflineMapPackage pkg = offlineMapManager.importPackage(file.getName(), file);
                    // The first import becomes the active package: the map shows it at once
                    if (pkg.active && osmMap != null) osmMap.applyTileSource(OsmdroidMapController.SOURCE_OFFLINE, pkg);
                    showMapStatus(getString(R.string.offline_maps_import_success, pkg.name));
                } catch (IOException e) {
                    showMapStatus(getString(R.string.offline_maps_import_failed, e.getMessage()));
                }
            });
        });
        // Selecting a package makes it active and points the tile map at it straight away.
        findViewById(R.id.btn_data_select_offline_map).setOnClickListener(v -> pickOfflinePackage(R.string.offline_maps_select_prompt, pkg -> {
            try {
                offlineMapManager.setActivePackage(pkg.path);
                if (osmMap != null) osmMap.applyTileSource(OsmdroidMapController.SOURCE_OFFLINE, offlineMapManager.getActivePackage());
                showMapStatus(getString(R.string.offline_maps_select_success, pkg.name));
            } catch (IOException e) {
                showMapStatus(getString(R.string.offline_maps_select_failed, e.getMessage()));
            }
        }));
        findViewById(R.id.btn_data_delete_offline_map).setOnClickListener(v -> pickOfflinePackage(R.string.offline_maps_delete_prompt, pkg ->
                new AlertDialog.Builder(this)
                        .setTitle(R.string.offline_maps_delete_confirm_title)
                        .setMessage(getString(R.string.offline_maps_delete_confirm_body, pkg.name))
                        .setPositiveButton(android.R.string.ok, (d, w) -> {
                            try {
                                offlineMapManager.deletePackage(pkg.path);
                                // Deleting the active package switches the map back to the online
                                // source.
                                if (pkg.active && osmMap != null) osmMap.applyTileSource(OsmdroidMapController.SOURCE_ONLINE, null);
                                showMapStatus(getString(R.string.offline_maps_delete_success, pkg.name));
                            } catch (IOException e) {
                                showMapStatus(getString(R.string.offline_maps_delete_failed, e.getMessage()));
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show()));
        findViewById(R.id.btn_data_offline_map_info).setOnClickListener(v -> {
            // Lists every package, then the downloaded-area records or an empty notice, in one
            // dialog.
            List<String> lines = new ArrayList<>();
            for (OfflineMapManager.OfflineMapPackage pkg : offlineMapManager.listPackages()) {
                lines.add(getString(R.string.offline_maps_info_message, pkg.name, pkg.type,
                        OfflineMapManager.formatSize(pkg.sizeBytes), OfflineMapManager.formatDate(pkg.importedAtMs),
                        pkg.minZoom, pkg.maxZoom, pkg.active ? " · active" : ""));
            }
            lines.add(getString(R.string.map_download_areas_list_title) + ":");
            List<OfflineMapManager.DownloadedAreaRecord> areas = offlineMapManager.listDownloadedAreas();
            if (areas.isEmpty()) lines.add(getString(R.string.map_download_areas_list_empty));
            for (OfflineMapManager.DownloadedAreaRecord area : areas) {
                lines.add(area.name + " · " + area.boundsString() + " · zoom " + area.minZoom + "-" + area.maxZoom
                        + " · " + area.tileCount + " tiles · " + OfflineMapManager.formatDate(area.downloadedAtMs));
            }
            new AlertDialog.Builder(this).setTitle(R.string.offline_maps_info_title)
                    .setMessage(String.join("\n", lines)).setPositiveButton(android.R.string.ok, null).show();
        });
        findViewById(R.id.btn_data_clear_map_cache).setOnClickListener(v -> {
            try {
                // Reports files removed by the offline manager plus those cleared from the map's
                // own tile cache, 0 when there is no tile map.
                int files = offlineMapManager.clearMapCache();
                showMapStatus(getString(R.string.offline_maps_clear_cache_success, files, osmMap == null ? 0 : osmMap.clearTileCache()));
            } catch (IOException e) {
                showMapStatus(getString(R.string.offline_maps_clear_cache_failed, e.getMessage()));
            }
        });
        findViewById(R.id.btn_data_download_area).setOnClickListener(v -> onDownloadMapAreaClicked());
        // A null message shows just the active package line.
        showMapStatus(null);
    }

    private void pickOfflinePackage(int titleId, java.util.function.Consumer<OfflineMapManager.OfflineMapPackage> action) {
        List<OfflineMapManager.OfflineMapPackage> packages = offlineMapManager.listPackages();
        if (packages.isEmpty()) {
            showMapStatus(getString(R.string.offline_maps_none_selected));
            return;
        }
        String[] names = new String[packages.size()];
        // The active package is marked with a check, and names stay index-aligned with packages
        // for the tap.
        for (int i = 0; i < names.length; i++) names[i] = packages.get(i).name + (packages.get(i).active ? " ✓" : "");
        new AlertDialog.Builder(this).setTitle(titleId).setItems(names, (d, which) -> action.accept(packages.get(which))).show();
    }

    // The status line and the map's own source labels; message is the latest result, if any
    private void showMapStatus(String message) {
        // The active-package line is always shown; a message equal to it is not repeated,
        // otherwise the message goes above it.
        OfflineMapManager.OfflineMapPackage active = offlineMapManager.getActivePackage();
        String activeText = active == null ? getString(R.string.offline_maps_active_label_none)
                : getString(R.string.offline_maps_active_status, active.name);
        setText(R.id.tv_data_map_status, message == null || message.equals(activeText) ? activeText : message + "\n" + activeText);
        showMapSourceStatus();
    }

    private void showMapSourceStatus() {
        // The map view's own source label is kept in step with the setting and the active package.
        OfflineMapManager.OfflineMapPackage active = offlineMapManager.getActivePackage();
        ((MapViewPlaceholder) findViewById(R.id.map_mission)).setMapSourceStatus(settings.mapSourceSelection,
                active == null ? getString(R.string.offline_maps_active_label_none)
                        : getString(R.string.offline_maps_active_status, active.name));
    }

    private void onDownloadMapAreaClicked() {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        // Field order is fixed: name, latitude, longitude, radius, minimum and maximum zoom, and
        // they are passed to the listener in the same order.
        int[] hints = {R.string.map_download_area_name_hint, R.string.map_download_area_lat_hint, R.string.map_download_area_lon_hint,
                R.string.map_download_area_radius_hint, R.string.map_download_area_min_zoom_hint, R.string.map_download_area_max_zoom_hint};
        EditText[] fields = new EditText[hints.length];
        for (int i = 0; i < hints.length; i++) {
            fields[i] = new EditText(this);
            fields[i].setHint(hints[i]);
            form.addView(fields[i]);
        }
        // Latitude and longitude are prefilled from the GCS fix when there is one.
        if (gcsLat != null) {
            fields[1].setText(String.valueOf(gcsLat));
            fields[2].setText(String.valueOf(gcsLon));
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.map_download_area_title)
                .setView(form)
                .setPositiveButton(R.string.map_download_area_start, new MapDownloadAreaStartListener(
                        this, fields[0], fields[1], fields[2], fields[3], fields[4], fields[5]))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    // The download dialog's OK: the box around the centre, then the tiles into the map's cache
    void onDownloadMapAreaConfirmed(EditText nameField, EditText latField,
            EditText lonField, EditText radiusField, EditText minZoomField, EditText maxZoomField,
            DialogInterface dialog, int which) {
        double lat, lon, radiusKm;
        int minZoom, maxZoom;
        // Any field that does not parse, the name excepted, shows the invalid-input toast and
        // nothing starts.
        try {
            lat = Double.parseDouble(latField.getText().toString().trim());
            lon = Double.parseDouble(lonField.getText().toString().trim());
            radiusKm = Double.parseDouble(radiusField.getText().toString().trim());
            minZoom = Integer.parseInt(minZoomField.getText().toString().trim());
            maxZoom = Integer.parseInt(maxZoomField.getText().toString().trim());
        } catch (NumberFormatException e) {
            toast(getString(R.string.map_download_area_invalid_input));
            return;
        }
        // Allowed ranges: latitude within ±85, longitude within ±180, a positive radius, minimum
        // zoom at least 0, maximum zoom at most 22 and minimum not above maximum.
        if (Math.abs(lat) > 85 || Math.abs(lon) > 180 || radiusKm <= 0 || minZoom < 0 || maxZoom > 22 || minZoom > maxZoom) {
            toast(getString(R.string.map_download_area_invalid_input));
            return;
        }
        // Downloads fill the tile map's cache, so they need osmMap.
        if (osmMap == null) {
            showMapStatus(getString(R.string.map_download_no_cache));
            return;
        }
        String name = nameField.getText().toString().trim();
        // The radius becomes a box at about 111.32 km per degree of latitude, widened in longitude
        // by 1/cos(lat). For example 5 km at latitude 60 gives 0.0449° of latitude and 0.0898° of
        // longitude each side.
        double dLat = radiusKm / 111.32;
        double dLon = radiusKm / (111.32 * Math.cos(Math.toRadians(lat)));
        double minLat = lat - dLat, maxLat = lat + dLat, minLon = lon - dLon, maxLon = lon + dLon;
        tileDownloadManager.startDownload(osmMap.getTileSource(), osmMap.getTileCache(), minLat, maxLat, minLon, maxLon,
                minZoom, maxZoom, new TileDownloadManager.Callback() {
                    @Override
                    public void onProgress(int downloaded, int total, int cachedOk, int failed) {
                        showMapStatus(getString(R.string.map_download_area_progress, downloaded, total, cachedOk, failed));
                    }

                    @Override
                    public void onComplete(int cachedOk, int failed) {
                        // The area is recorded only on completion, with the count of tiles that
                        // reached the cache.
                        offlineMapManager.registerDownloadedArea(name, minLat, maxLat, minLon, maxLon, minZoom, maxZoom, cachedOk);
                        showMapStatus(getString(R.string.map_download_area_complete, cachedOk, failed));
                    }

                    @Override
                    public void onError(String msg) {
                        showMapStatus(getString(R.string.map_download_area_failed, msg));
                    }

                    @Override
                    public void onTileCountKnown(int total) {
                        showMapStatus(getString(R.string.map_download_area_in_progress, total));
                    }
                });
    }

    // ── Joystick: profiles, action buttons, firmware ────────────────

    private void setupJoystickPage() {
        // Loads the active profile; the mode buttons, save and load all edit joystickConfig, which
        // is written to storage only by save.
        joystickConfigManager = new JoystickConfigManager(this);
        joystickConfig = joystickConfigManager.loadActiveConfig();
        for (int i = 0; i < joystickModeButtons.length; i++) {
            final int mode = i + 1;
            findViewById(joystickModeButtons[i]).setOnClickListener(v -> {
                // Spinner values are saved into the mode being left before the new mode is shown.
                readJoystickMode();
                editedJoystickMode = mode;
                showJoystickConfig();
            });
        }
        findViewById(R.id.btn_joystick_save).setOnClickListener(v -> {
            readJoystickMode();
            String name = textOf(R.id.et_joystick_config_name);
            // A new non-empty name saves a copy under that name with copied modes, leaving the old
            // profile as stored; an empty or unchanged name overwrites the current profile.
            if (!name.isEmpty() && !name.equals(joystickConfig.name)) {
                // Another name saves a new profile with these assignments
                JoystickConfig named = JoystickConfig.createDefault(name);
                named.activeMode = joystickConfig.activeMode;
                for (int i = 0; i < named.modes.length; i++) named.modes[i] = joystickConfig.modes[i].copy();
                joystickConfig = named;
            }
            joystickConfigManager.saveActiveConfig(joystickConfig);
            showJoystickConfig();
            toast(getString(R.string.joystick_config_saved_apply_required));
        });
        findViewById(R.id.btn_joystick_load).setOnClickListener(v -> {
            // The position indexes the freshly loaded list; -1 with no saved profiles, or any
            // stale index, is ignored. The profile is copied so edits do not touch the list's
            // entry.
            int index = ((Spinner) findViewById(R.id.spinner_joystick_saved_configs)).getSelectedItemPosition();
            List<JoystickConfig> configs = joystickConfigManager.loadConfigs();
            if (index < 0 || index >= configs.size()) return;
            joystickConfig = configs.get(index).copy();
            editedJoystickMode = joystickConfig.activeMode;
            showJoystickConfig();
            toast(getString(R.string.joystick_config_loaded));
        });
        showJoystickConfig();

        // Joystick actions are handed to onJoystickAction on the main thread.
        OdinJni.setJoystickActionListener(action -> mainHandler.post(() -> onJoystickAction(action)));

        // Firmware update of the joystick through its STM32 DFU bootloader
        ViewGroup page = (ViewGroup) ((ViewGroup) findViewById(R.id.panel_joystick)).getChildAt(0);
        // The firmware button and status line are added at the end of the joystick page's content.
        Button firmwareButton = new Button(this);
        firmwareButton.setText("Update joystick firmware");
        firmwareButton.setOnClickListener(v -> startJoystickFirmwareUpdate());
        page.addView(firmwareButton);
        firmwareStatusView = new TextView(this);
        firmwareStatusView.setTextColor(0xFFE0E0E0);
        page.addView(firmwareStatusView);
        // Registered here and unregistered in onDestroy.
        registerReceiver(dfuPermissionReceiver, new IntentFilter(ACTION_DFU_USB_PERMISSION), Context.RECEIVER_EXPORTED);
    }

    private void showJoystickConfig() {
        // The saved-profile spinner selects the entry whose id matches; an unsaved profile leaves
        // the first entry selected.
        setText(R.id.et_joystick_config_name, joystickConfig.name);
        List<JoystickConfig> configs = joystickConfigManager.loadConfigs();
        String[] names = new String[configs.size()];
        int current = 0;
        for (int i = 0; i < names.length; i++) {
            names[i] = configs.get(i).name;
            if (configs.get(i).id.equals(joystickConfig.id)) current = i;
        }
        Spinner saved = findViewById(R.id.spinner_joystick_saved_configs);
        saved.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names));
        if (names.length > 0) saved.setSelection(current);
        // The button of the mode being edited is marked selected and fully opaque, the others half
        // transparent.
        for (int i = 0; i < joystickModeButtons.length; i++) {
            findViewById(joystickModeButtons[i]).setSelected(i + 1 == editedJoystickMode);
            findViewById(joystickModeButtons[i]).setAlpha(i + 1 == editedJoystickMode ? 1f : 0.5f);
        }
        JoystickModeConfig mode = joystickConfig.getMode(editedJoystickMode);
        String[] sticks = {mode.leftXAxis, mode.leftYAxis, mode.rightXAxis, mode.rightYAxis, mode.leftStickPress, mode.rightStickPress};
        // The first four stick spinners take axis choices, the two stick presses take button
        // choices.
        for (int i = 0; i < axisSpinners.length; i++) setChoices(axisSpinners[i], i < 4 ? AXIS_CHOICES : BUTTON_CHOICES, sticks[i]);
        for (int i = 0; i < 6; i++) {
            setChoices(leftButtonSpinners[i], BUTTON_CHOICES, mode.leftButtons[i]);
            setChoices(rightButtonSpinners[i], BUTTON_CHOICES, mode.rightButtons[i]);
        }
    }

    // The spinners into the mode being edited
    private void readJoystickMode() {
        // The copy goes into the mode being edited inside joystickConfig; nothing is stored until
        // save.
        JoystickModeConfig mode = joystickConfig.getMode(editedJoystickMode);
        mode.leftXAxis = selected(R.id.spinner_assign_left_x);
        mode.leftYAxis = selected(R.id.spinner_assign_left_y);
        mode.rightXAxis = selected(R.id.spinner_assign_right_x);
        mode.rightYAxis = selected(R.id.spinner_assign_right_y);
        mode.leftStickPress = selected(R.id.spinner_assign_left_stick_press);
        mode.rightStickPress = selected(R.id.spinner_assign_right_stick_press);
        for (int i = 0; i < 6; i++) {
            mode.leftButtons[i] = selected(leftButtonSpinners[i]);
            mode.rightButtons[i] = selected(rightButtonSpinners[i]);
        }
    }

    private void onJoystickAction(String action) {
        // Every action is logged; page names match PAGE_ACTIONS case-insensitively after trimming,
        // so " fly" opens the fly page and other actions only reach the log.
        addHomeEvent("Joystick action: " + action);
        for (int i = 0; i < PAGE_ACTIONS.length; i++) {
            if (PAGE_ACTIONS[i].equalsIgnoreCase(action.trim())) showPanel(panelIds[i]);
        }
    }

    private void startJoystickFirmwareUpdate() {
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // Only the first device matching the vendor and product ids is used, and the loop returns
        // after it. With permission it flashes now; without, the answer arrives through
        // dfuPermissionReceiver.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() != STM_VENDOR_ID || device.getProductId() != STM_DFU_PRODUCT_ID) continue;
            if (usbManager.hasPermission(device)) {
                flashJoystick(device);
            } else {
                firmwareStatusView.setText("Waiting for USB permission for the DFU device");
                // The PendingIntent is limited to this package and carries the action
                // dfuPermissionReceiver listens for.
                usbManager.requestPermission(device, PendingIntent.getBroadcast(this, 1,
                        new Intent(ACTION_DFU_USB_PERMISSION).setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE));
            }
            return;
        }
        firmwareStatusView.setText("No STM32 in DFU mode attached");
    }

    private void flashJoystick(UsbDevice device) {
        // Flashes the asset image onto the device; mainHandler is passed to the flasher together
        // with the callback that writes progress and the final message, which is also logged to
        // the dashboard.
        Stm32DfuFlasher.flashFirmware(getAssets(), (UsbManager) getSystemService(Context.USB_SERVICE), device,
                JOYSTICK_FIRMWARE_ASSET, "joystick", mainHandler, new Stm32DfuFlasher.Callback() {
                    @Override
                    public void onProgress(String stage, int percent) {
                        firmwareStatusView.setText(stage + " " + percent + "%");
                    }

                    @Override
                    public void onComplete(boolean success, String message) {
                        firmwareStatusView.setText(message);
                        addHomeEvent(message);
                    }
                });
    }
}
