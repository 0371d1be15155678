/*
 * Stores the launcher's settings and the on-screen HUD layout in one private Android preference
 * file. Each setting has its own key. load() reads every key, falling back to the built-in default
 * whenever a key is absent, and save() writes every field back in a single batch. HUD items are
 * stored as three keys per item: an x position, a y position and a visibility flag. The default
 * HUD layout map fixes which items exist, so loading and saving only ever touch those items, and
 * both steps clamp positions into 0..1. Several single-value helpers read and write the same keys
 * that load() and save() use.
 */
package com.jalvabex.odin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Every instance opens the same named preference file through the application context. A value
 * written through one instance is therefore what any other instance reads.
 */
public class SettingsManager {
    private static final String TAG = "SettingsMgr";

    /**
     * Each HUD item id is a key in the layout map and also the suffix of its three preference
     * keys, so HUD_ITEM_GPS is stored under "hud_item_x_gps", "hud_item_y_gps" and
     * "hud_item_visible_gps". Changing one of these strings leaves that item's saved position
     * behind under the old keys, and load falls back to the default.
     */
    public static final String HUD_ITEM_ARMED_STATE = "armed_state";
    public static final String HUD_ITEM_FLIGHT_MODE = "flight_mode";
    public static final String HUD_ITEM_GPS = "gps";
    public static final String HUD_ITEM_BATTERY = "battery";
    public static final String HUD_ITEM_ALTITUDE = "altitude";
    public static final String HUD_ITEM_SPEED = "speed";
    public static final String HUD_ITEM_HEADING = "heading";
    public static final String HUD_ITEM_LINK_QUALITY = "link_quality";
    public static final String HUD_ITEM_RSSI = "rssi";
    public static final String HUD_ITEM_DISTANCE = "distance";
    public static final String HUD_ITEM_TIMER = "timer";
    public static final String HUD_ITEM_SET_HOME_GCS    = "set_home_gcs";
    public static final String HUD_ITEM_SET_HOME_STATUS  = "set_home_status";
    public static final String HUD_ITEM_HORIZON         = "horizon";
    public static final String HUD_ITEM_VIDEO_ENHANCE   = "video_enhance";
    public static final String HUD_ITEM_MAP_PIP         = "map_pip";
    public static final String HUD_ITEM_MAP_STATUS      = "map_status";
    public static final String HUD_ITEM_STATUS_STRIP    = "status_strip";

    /**
     * Renaming this file name or any KEY_ string below makes existing stored values unreachable,
     * so load() returns defaults for them.
     */
    private static final String PREF_NAME = "launcher_settings";
    private static final String KEY_CONTROLLER_NAME = "controller_name";
    private static final String KEY_OPERATOR_NAME = "operator_name";
    private static final String KEY_UNITS = "units";
    private static final String KEY_TIME_FORMAT = "time_format";
    private static final String KEY_STARTUP_SCREEN = "startup_screen";

    private static final String KEY_AUTO_LAUNCH_FLIGHT_MANAGER = "auto_launch_flight_manager";
    private static final String KEY_KEEP_SCREEN_AWAKE = "keep_screen_awake";
    private static final String KEY_BRIGHTNESS_MODE_PLACEHOLDER = "brightness_mode_placeholder";
    private static final String KEY_THEME = "theme";
    private static final String KEY_HUD_SCALE = "hud_scale";
    private static final String KEY_MAP_VIDEO_SWAP_BEHAVIOUR = "map_video_swap_behaviour";
    private static final String KEY_SHOW_HUD = "show_hud";
    private static final String KEY_SHOW_STATUS_BAR_OVERLAYS = "show_status_bar_overlays";
    private static final String KEY_FULLSCREEN_IMMERSIVE_MODE = "fullscreen_immersive_mode";

    private static final String KEY_CONFIRM_ARM_DISARM = "confirm_arm_disarm";
    private static final String KEY_CONFIRM_MODE_CHANGES = "confirm_mode_changes";
    private static final String KEY_CONFIRM_RTL_LAND = "confirm_rtl_land";
    private static final String KEY_LOW_BATTERY_WARNING_THRESHOLD = "low_battery_warning_threshold";
    private static final String KEY_LINK_LOSS_WARNING_THRESHOLD = "link_loss_warning_threshold";
    private static final String KEY_GEOFENCE_WARNING_PLACEHOLDER = "geofence_warning_placeholder";
    private static final String KEY_EMERGENCY_STOP_CONFIRMATION_PLACEHOLDER = "emergency_stop_confirmation_placeholder";

    private static final String KEY_DEFAULT_MAVLINK_PORT = "default_mavlink_port";
    private static final String KEY_DEFAULT_VIDEO_PORT = "default_video_port";
    private static final String KEY_STATIC_ENDPOINT_AUTO_START = "static_endpoint_auto_start";
    private static final String KEY_ALLOW_EXTERNAL_MAVLINK_UPLINK = "allow_external_mavlink_uplink";
    private static final String KEY_STATIC_UPLINK_PORT = "static_uplink_port";
    private static final String KEY_RADIO_CHANNEL_PLACEHOLDER = "radio_channel_placeholder";
    private static final String KEY_BANDWIDTH_PLACEHOLDER = "bandwidth_placeholder";
    private static final String KEY_TX_POWER_PLACEHOLDER = "tx_power_placeholder";
    private static final String KEY_ENCRYPTION_KEY_STATUS_PLACEHOLDER = "encryption_key_status_placeholder";

    private static final String KEY_DEFAULT_VIDEO_PRIMARY = "default_video_primary";
    private static final String KEY_VIDEO_LATENCY_MODE = "video_latency_mode";
    private static final String KEY_SHOW_RECORDING_CONTROLS = "show_recording_controls";
    private static final String KEY_SHOW_AI_OVERLAYS = "show_ai_overlays";
    private static final String KEY_STABILISATION_PLACEHOLDER = "stabilisation_placeholder";
    private static final String KEY_UPSCALING_PLACEHOLDER = "upscaling_placeholder";
    private static final String KEY_OBJECT_TRACKING_PLACEHOLDER = "object_tracking_placeholder";

    private static final String KEY_DEFAULT_MAP_PROVIDER_PLACEHOLDER = "default_map_provider_placeholder";
    private static final String KEY_MAP_SOURCE_SELECTION = "map_source_selection";
    private static final String KEY_SHOW_DRONE_TRAIL = "show_drone_trail";
    private static final String KEY_SHOW_HOME_POSITION = "show_home_position";
    private static final String KEY_SHOW_GEOFENCE = "show_geofence";
    private static final String KEY_SHOW_WAYPOINT_LABELS = "show_waypoint_labels";
    private static final String KEY_MISSION_UPLOAD_CONFIRMATION = "mission_upload_confirmation";

    private static final String KEY_ACTIVE_JOYSTICK_PROFILE_PLACEHOLDER = "active_joystick_profile_placeholder";
    private static final String KEY_AXIS_DEADZONE = "axis_deadzone";
    private static final String KEY_AXIS_EXPO = "axis_expo";
    private static final String KEY_REVERSE_THROTTLE_PLACEHOLDER = "reverse_throttle_placeholder";
    private static final String KEY_BUTTON_LONG_PRESS_TIME = "button_long_press_time";
    private static final String KEY_REQUIRE_JOYSTICK_CONNECTED_WARNING = "require_joystick_connected_warning";
    private static final String KEY_JOYSTICK_CALIBRATION_PLACEHOLDER = "joystick_calibration_placeholder";

    private static final String KEY_ENABLE_AUDIO_ALERTS = "enable_audio_alerts";
    private static final String KEY_ALERT_VOLUME_PLACEHOLDER = "alert_volume_placeholder";
    private static final String KEY_VOICE_CALLOUTS = "voice_callouts";
    private static final String KEY_VIBRATION_ALERTS = "vibration_alerts";
    private static final String KEY_CRITICAL_ALERT_REPEAT = "critical_alert_repeat";
    private static final String KEY_ENABLE_DEBUG_LOGS = "enable_debug_logs";
    private static final String KEY_SAVE_MAVLINK_LOGS = "save_mavlink_logs";
    private static final String KEY_SAVE_RADIO_DIAGNOSTICS = "save_radio_diagnostics";
    private static final String KEY_PACKET_STATS_OVERLAY = "packet_stats_overlay";
    private static final String KEY_MISSION_MAP_LOCKED = "mission_map_locked";
    private static final String KEY_SHOW_HORIZON_OVERLAY = "show_horizon_overlay";

    /**
     * An immutable position and visibility for one HUD item. The coordinates are fractions, and
     * loadHudLayout and saveHudLayout clamp them to 0..1 (0.5 is the middle of the range, not 50).
     */
    public static final class HudItemLayout {
        public final float xPercent;
        public final float yPercent;
        public final boolean visible;

        public HudItemLayout(float xPercent, float yPercent, boolean visible) {
            this.xPercent = xPercent;
            this.yPercent = yPercent;
            this.visible = visible;
        }
    }

    /**
     * Each prefix is joined directly to a HUD item id to form that item's preference key.
     */
    private static final String KEY_HUD_ITEM_X_PREFIX = "hud_item_x_";
    private static final String KEY_HUD_ITEM_Y_PREFIX = "hud_item_y_";
    private static final String KEY_HUD_ITEM_VISIBLE_PREFIX = "hud_item_visible_";

    /**
     * The one backing store for every read and write in this class.
     */
    private final SharedPreferences prefs;

    // ── Video Enhancement settings ─────────────────────────────────────────
    private static final String KEY_VIDEO_ENHANCE_MODE      = "video_enhance_mode";
    /**
     * Width and height are the only settings stored as ints, so they must always be written with
     * putInt and read with getInt. Reading a key with a different type than it was written with
     * throws ClassCastException from SharedPreferences.
     */
    private static final String KEY_VIDEO_ENHANCE_TARGET_W  = "video_enhance_target_w";
    private static final String KEY_VIDEO_ENHANCE_TARGET_H  = "video_enhance_target_h";
    private static final String KEY_VIDEO_ENHANCE_STRENGTH  = "video_enhance_strength";
    private static final String KEY_VIDEO_STABILISE_STRENGTH = "video_stabilise_strength";

    /**
     * A mutable copy of every setting, with no link back to storage. Editing a field changes
     * nothing on disk until the object is passed to save(). Numeric settings such as ports and
     * thresholds are kept as strings and are not validated here, so callers must parse them.
     */
    public static class SettingsData {
        public String controllerName;
        public String operatorName;
        public String units;
        public String timeFormat;
        public String startupScreen;

        public boolean autoLaunchFlightManager;
        public boolean keepScreenAwake;
        public String brightnessModePlaceholder;
        public String theme;
        public String hudScale;
        public String mapVideoSwapBehaviour;
        public boolean showHud;
        public boolean showStatusBarOverlays;
        public boolean fullscreenImmersiveMode;

        public boolean confirmArmDisarm;
        public boolean confirmModeChanges;
        public boolean confirmRtlLand;
        public String lowBatteryWarningThreshold;
        public String linkLossWarningThreshold;
        public String geofenceWarningPlaceholder;
        public String emergencyStopConfirmationPlaceholder;

        public String defaultMavlinkPort;
        public String defaultVideoPort;
        public boolean staticEndpointAutoStart;
        public boolean allowExternalMavlinkUplink;
        public String staticUplinkPort;
        public String radioChannelPlaceholder;
        public String bandwidthPlaceholder;
        public String txPowerPlaceholder;
        public String encryptionKeyStatusPlaceholder;

        public String defaultVideoPrimary;
        public String videoLatencyMode;
        public boolean showRecordingControls;
        public boolean showAiOverlays;
        public String stabilisationPlaceholder;
        public String upscalingPlaceholder;
        public String objectTrackingPlaceholder;

        public String defaultMapProviderPlaceholder;
        public String mapSourceSelection;
        public boolean showDroneTrail;
        public boolean showHomePosition;
        public boolean showGeofence;
        public boolean showWaypointLabels;
        public boolean missionUploadConfirmation;

        public String activeJoystickProfilePlaceholder;
        public String axisDeadzone;
        public String axisExpo;
        public boolean reverseThrottlePlaceholder;
        public String buttonLongPressTime;
        public boolean requireJoystickConnectedWarning;
        public String joystickCalibrationPlaceholder;

        public boolean enableAudioAlerts;
        public String alertVolumePlaceholder;
        public boolean voiceCallouts;
        public boolean vibrationAlerts;
        public boolean criticalAlertRepeat;
        public boolean enableDebugLogs;
        public boolean saveMavlinkLogs;
        public boolean saveRadioDiagnostics;
        public boolean packetStatsOverlay;
        public boolean missionMapLocked;
        public boolean showHorizonOverlay;

        public String videoEnhanceMode;
        public int    videoEnhanceTargetW;
        public int    videoEnhanceTargetH;
        public String videoEnhanceStrength;
        public String videoStabiliseStrength;

        /**
         * Builds a new instance on each call, so callers may change the result without affecting
         * later calls or the fallbacks load() uses.
         */
        public static SettingsData defaults() {
            SettingsData d = new SettingsData();
            d.controllerName = "Northwind Ground Controller";
            d.operatorName = "";
            d.units = "Metric";
            d.timeFormat = "24h";
            d.startupScreen = "Home";

            d.autoLaunchFlightManager = true;
            d.keepScreenAwake = true;
            d.brightnessModePlaceholder = "Auto";
            d.theme = "Tactical Dark";
            d.hudScale = "100";
            d.mapVideoSwapBehaviour = "Tap to swap";
            d.showHud = true;
            d.showStatusBarOverlays = true;
            d.fullscreenImmersiveMode = true;

            d.confirmArmDisarm = true;
            d.confirmModeChanges = true;
            d.confirmRtlLand = true;
            d.lowBatteryWarningThreshold = "20";
            d.linkLossWarningThreshold = "5";
            d.geofenceWarningPlaceholder = "Warn only";
            d.emergencyStopConfirmationPlaceholder = "Double-confirm";

            // Ports and thresholds are kept as text ("14550", "20"), matching the putString and
            // getString calls used for them.
            d.defaultMavlinkPort = "14550";
            d.defaultVideoPort = "5600";
            d.staticEndpointAutoStart = false;
            d.allowExternalMavlinkUplink = false;
            d.staticUplinkPort = "14556";
            d.radioChannelPlaceholder = "Auto";
            d.bandwidthPlaceholder = "20 MHz";
            d.txPowerPlaceholder = "Default";
            d.encryptionKeyStatusPlaceholder = "Key loaded status pending";

            d.defaultVideoPrimary = "video";
            d.videoLatencyMode = "Low latency";
            d.showRecordingControls = true;
            d.showAiOverlays = false;
            d.stabilisationPlaceholder = "Off";
            d.upscalingPlaceholder = "Balanced";
            d.objectTrackingPlaceholder = "Disabled";

            d.defaultMapProviderPlaceholder = "Default map provider";
            d.mapSourceSelection = "Online map";
            d.showDroneTrail = true;
            d.showHomePosition = true;
            d.showGeofence = true;
            d.showWaypointLabels = true;
            d.missionUploadConfirmation = true;

            d.activeJoystickProfilePlaceholder = "Default profile";
            d.axisDeadzone = "0.05";
            d.axisExpo = "0.20";
            d.reverseThrottlePlaceholder = false;
            d.buttonLongPressTime = "500";
            d.requireJoystickConnectedWarning = true;
            d.joystickCalibrationPlaceholder = "Not calibrated";

            d.enableAudioAlerts = true;
            d.alertVolumePlaceholder = "80";
            d.voiceCallouts = true;
            d.vibrationAlerts = true;
            d.criticalAlertRepeat = true;
            d.enableDebugLogs = false;
            d.saveMavlinkLogs = true;
            d.saveRadioDiagnostics = true;
            d.packetStatsOverlay = false;
            d.missionMapLocked = false;
            d.showHorizonOverlay = true;

            // The enhance mode holds the enum's displayName(), while both strengths hold the enum
            // constant's name(). Code that turns these strings back into enum values must use the
            // matching form for each field.
            d.videoEnhanceMode           = VideoEnhanceConfig.Mode.UPSCALE_STABILISE.displayName();
            // The target resolution defaults to 1920 by 1080. These are plain ints and are stored
            // with putInt.
            d.videoEnhanceTargetW        = 1920;
            d.videoEnhanceTargetH        = 1080;
            d.videoEnhanceStrength       = VideoEnhanceConfig.Strength.LOW.name();
            d.videoStabiliseStrength     = VideoEnhanceConfig.Strength.LOW.name();
            return d;
        }
    }

    /**
     * Using the application context keeps this manager from holding on to the caller's context,
     * which may be short-lived. MODE_PRIVATE limits the file to this app.
     */
    public SettingsManager(Context context) {
        Context appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns a new SettingsData on each call. A field takes its stored value when its key exists
     * and the default otherwise, so a first run with an empty file returns exactly
     * SettingsData.defaults().
     */
    public SettingsData load() {
        // d only supplies the fallback values. The result is built in a separate object, out, and
        // d is discarded.
        SettingsData d = SettingsData.defaults();

        SettingsData out = new SettingsData();
        // A key whose stored value is null reads back as null only if it was written that way; a
        // removed or never-written key yields the default instead.
        out.controllerName = prefs.getString(KEY_CONTROLLER_NAME, d.controllerName);
        out.operatorName = prefs.getString(KEY_OPERATOR_NAME, d.operatorName);
        out.units = prefs.getString(KEY_UNITS, d.units);
        out.timeFormat = prefs.getString(KEY_TIME_FORMAT, d.timeFormat);
        out.startupScreen = prefs.getString(KEY_STARTUP_SCREEN, d.startupScreen);

        out.autoLaunchFlightManager = prefs.getBoolean(KEY_AUTO_LAUNCH_FLIGHT_MANAGER, d.autoLaunchFlightManager);
        out.keepScreenAwake = prefs.getBoolean(KEY_KEEP_SCREEN_AWAKE, d.keepScreenAwake);
        out.brightnessModePlaceholder = prefs.getString(KEY_BRIGHTNESS_MODE_PLACEHOLDER, d.brightnessModePlaceholder);
        out.theme = prefs.getString(KEY_THEME, d.theme);
        out.hudScale = prefs.getString(KEY_HUD_SCALE, d.hudScale);
        out.mapVideoSwapBehaviour = prefs.getString(KEY_MAP_VIDEO_SWAP_BEHAVIOUR, d.mapVideoSwapBehaviour);
        out.showHud = prefs.getBoolean(KEY_SHOW_HUD, d.showHud);
        out.showStatusBarOverlays = prefs.getBoolean(KEY_SHOW_STATUS_BAR_OVERLAYS, d.showStatusBarOverlays);
        out.fullscreenImmersiveMode = prefs.getBoolean(KEY_FULLSCREEN_IMMERSIVE_MODE, d.fullscreenImmersiveMode);

        out.confirmArmDisarm = prefs.getBoolean(KEY_CONFIRM_ARM_DISARM, d.confirmArmDisarm);
        out.confirmModeChanges = prefs.getBoolean(KEY_CONFIRM_MODE_CHANGES, d.confirmModeChanges);
        out.confirmRtlLand = prefs.getBoolean(KEY_CONFIRM_RTL_LAND, d.confirmRtlLand);
        out.lowBatteryWarningThreshold = prefs.getString(KEY_LOW_BATTERY_WARNING_THRESHOLD, d.lowBatteryWarningThreshold);
        out.linkLossWarningThreshold = prefs.getString(KEY_LINK_LOSS_WARNING_THRESHOLD, d.linkLossWarningThreshold);
        out.geofenceWarningPlaceholder = prefs.getString(KEY_GEOFENCE_WARNING_PLACEHOLDER, d.geofenceWarningPlaceholder);
        out.emergencyStopConfirmationPlaceholder = prefs.getString(KEY_EMERGENCY_STOP_CONFIRMATION_PLACEHOLDER, d.emergencyStopConfirmationPlaceholder);

        out.defaultMavlinkPort = prefs.getString(KEY_DEFAULT_MAVLINK_PORT, d.defaultMavlinkPort);
        out.defaultVideoPort = prefs.getString(KEY_DEFAULT_VIDEO_PORT, d.defaultVideoPort);
        out.staticEndpointAutoStart = prefs.getBoolean(KEY_STATIC_ENDPOINT_AUTO_START, d.staticEndpointAutoStart);
        out.allowExternalMavlinkUplink = prefs.getBoolean(KEY_ALLOW_EXTERNAL_MAVLINK_UPLINK, d.allowExternalMavlinkUplink);
        out.staticUplinkPort = prefs.getString(KEY_STATIC_UPLINK_PORT, d.staticUplinkPort);
        out.radioChannelPlaceholder = prefs.getString(KEY_RADIO_CHANNEL_PLACEHOLDER, d.radioChannelPlaceholder);
        out.bandwidthPlaceholder = prefs.getString(KEY_BANDWIDTH_PLACEHOLDER, d.bandwidthPlaceholder);
        out.txPowerPlaceholder = prefs.getString(KEY_TX_POWER_PLACEHOLDER, d.txPowerPlaceholder);
        out.encryptionKeyStatusPlaceholder = prefs.getString(KEY_ENCRYPTION_KEY_STATUS_PLACEHOLDER, d.encryptionKeyStatusPlaceholder);

        out.defaultVideoPrimary = prefs.getString(KEY_DEFAULT_VIDEO_PRIMARY, d.defaultVideoPrimary);
        out.videoLatencyMode = prefs.getString(KEY_VIDEO_LATENCY_MODE, d.videoLatencyMode);
        out.showRecordingControls = prefs.getBoolean(KEY_SHOW_RECORDING_CONTROLS, d.showRecordingControls);
        out.showAiOverlays = prefs.getBoolean(KEY_SHOW_AI_OVERLAYS, d.showAiOverlays);
        out.stabilisationPlaceholder = prefs.getString(KEY_STABILISATION_PLACEHOLDER, d.stabilisationPlaceholder);
        out.upscalingPlaceholder = prefs.getString(KEY_UPSCALING_PLACEHOLDER, d.upscalingPlaceholder);
        out.objectTrackingPlaceholder = prefs.getString(KEY_OBJECT_TRACKING_PLACEHOLDER, d.objectTrackingPlaceholder);

        out.defaultMapProviderPlaceholder = prefs.getString(KEY_DEFAULT_MAP_PROVIDER_PLACEHOLDER, d.defaultMapProviderPlaceholder);
        out.mapSourceSelection = prefs.getString(KEY_MAP_SOURCE_SELECTION, d.mapSourceSelection);
        out.showDroneTrail = prefs.getBoolean(KEY_SHOW_DRONE_TRAIL, d.showDroneTrail);
        out.showHomePosition = prefs.getBoolean(KEY_SHOW_HOME_POSITION, d.showHomePosition);
        out.showGeofence = prefs.getBoolean(KEY_SHOW_GEOFENCE, d.showGeofence);
        out.showWaypointLabels = prefs.getBoolean(KEY_SHOW_WAYPOINT_LABELS, d.showWaypointLabels);
        out.missionUploadConfirmation = prefs.getBoolean(KEY_MISSION_UPLOAD_CONFIRMATION, d.missionUploadConfirmation);

        out.activeJoystickProfilePlaceholder = prefs.getString(KEY_ACTIVE_JOYSTICK_PROFILE_PLACEHOLDER, d.activeJoystickProfilePlaceholder);
        out.axisDeadzone = prefs.getString(KEY_AXIS_DEADZONE, d.axisDeadzone);
        out.axisExpo = prefs.getString(KEY_AXIS_EXPO, d.axisExpo);
        out.reverseThrottlePlaceholder = prefs.getBoolean(KEY_REVERSE_THROTTLE_PLACEHOLDER, d.reverseThrottlePlaceholder);
        out.buttonLongPressTime = prefs.getString(KEY_BUTTON_LONG_PRESS_TIME, d.buttonLongPressTime);
        out.requireJoystickConnectedWarning = prefs.getBoolean(KEY_REQUIRE_JOYSTICK_CONNECTED_WARNING, d.requireJoystickConnectedWarning);
        out.joystickCalibrationPlaceholder = prefs.getString(KEY_JOYSTICK_CALIBRATION_PLACEHOLDER, d.joystickCalibrationPlaceholder);

        out.enableAudioAlerts = prefs.getBoolean(KEY_ENABLE_AUDIO_ALERTS, d.enableAudioAlerts);
        out.alertVolumePlaceholder = prefs.getString(KEY_ALERT_VOLUME_PLACEHOLDER, d.alertVolumePlaceholder);
        out.voiceCallouts = prefs.getBoolean(KEY_VOICE_CALLOUTS, d.voiceCallouts);
        out.vibrationAlerts = prefs.getBoolean(KEY_VIBRATION_ALERTS, d.vibrationAlerts);
        out.criticalAlertRepeat = prefs.getBoolean(KEY_CRITICAL_ALERT_REPEAT, d.criticalAlertRepeat);
        out.enableDebugLogs = prefs.getBoolean(KEY_ENABLE_DEBUG_LOGS, d.enableDebugLogs);
        out.saveMavlinkLogs = prefs.getBoolean(KEY_SAVE_MAVLINK_LOGS, d.saveMavlinkLogs);
        out.saveRadioDiagnostics = prefs.getBoolean(KEY_SAVE_RADIO_DIAGNOSTICS, d.saveRadioDiagnostics);
        out.packetStatsOverlay = prefs.getBoolean(KEY_PACKET_STATS_OVERLAY, d.packetStatsOverlay);
        out.missionMapLocked = prefs.getBoolean(KEY_MISSION_MAP_LOCKED, d.missionMapLocked);
        out.showHorizonOverlay = prefs.getBoolean(KEY_SHOW_HORIZON_OVERLAY, d.showHorizonOverlay);

        // The enhance mode and strengths come back exactly as stored, without checking that they
        // name valid enum values.
        out.videoEnhanceMode      = prefs.getString(KEY_VIDEO_ENHANCE_MODE,      d.videoEnhanceMode);
        // If a stored width was written with a non-int type, this getInt throws ClassCastException
        // rather than falling back to 1920.
        out.videoEnhanceTargetW   = prefs.getInt(KEY_VIDEO_ENHANCE_TARGET_W,     d.videoEnhanceTargetW);
        out.videoEnhanceTargetH   = prefs.getInt(KEY_VIDEO_ENHANCE_TARGET_H,     d.videoEnhanceTargetH);
        out.videoEnhanceStrength  = prefs.getString(KEY_VIDEO_ENHANCE_STRENGTH,   d.videoEnhanceStrength);
        out.videoStabiliseStrength = prefs.getString(KEY_VIDEO_STABILISE_STRENGTH, d.videoStabiliseStrength);

        return out;
    }

    /**
     * Writes all fields in one editor and applies it once, so the in-memory values change together
     * and the next load() sees them right away. apply() writes to disk in the background and
     * reports no failure. Under SharedPreferences, putString with a null value removes that key,
     * so a null field is read back as its default by the next load().
     */
    public void save(SettingsData data) {
        prefs.edit()
                .putString(KEY_CONTROLLER_NAME, data.controllerName)
                .putString(KEY_OPERATOR_NAME, data.operatorName)
                .putString(KEY_UNITS, data.units)
                .putString(KEY_TIME_FORMAT, data.timeFormat)
                .putString(KEY_STARTUP_SCREEN, data.startupScreen)

                .putBoolean(KEY_AUTO_LAUNCH_FLIGHT_MANAGER, data.autoLaunchFlightManager)
                .putBoolean(KEY_KEEP_SCREEN_AWAKE, data.keepScreenAwake)
                .putString(KEY_BRIGHTNESS_MODE_PLACEHOLDER, data.brightnessModePlaceholder)
                .putString(KEY_THEME, data.theme)
                .putString(KEY_HUD_SCALE, data.hudScale)
                .putString(KEY_MAP_VIDEO_SWAP_BEHAVIOUR, data.mapVideoSwapBehaviour)
                .putBoolean(KEY_SHOW_HUD, data.showHud)
                .putBoolean(KEY_SHOW_STATUS_BAR_OVERLAYS, data.showStatusBarOverlays)
                .putBoolean(KEY_FULLSCREEN_IMMERSIVE_MODE, data.fullscreenImmersiveMode)

                .putBoolean(KEY_CONFIRM_ARM_DISARM, data.confirmArmDisarm)
                .putBoolean(KEY_CONFIRM_MODE_CHANGES, data.confirmModeChanges)
                .putBoolean(KEY_CONFIRM_RTL_LAND, data.confirmRtlLand)
                .putString(KEY_LOW_BATTERY_WARNING_THRESHOLD, data.lowBatteryWarningThreshold)
                .putString(KEY_LINK_LOSS_WARNING_THRESHOLD, data.linkLossWarningThreshold)
                .putString(KEY_GEOFENCE_WARNING_PLACEHOLDER, data.geofenceWarningPlaceholder)
                .putString(KEY_EMERGENCY_STOP_CONFIRMATION_PLACEHOLDER, data.emergencyStopConfirmationPlaceholder)

                .putString(KEY_DEFAULT_MAVLINK_PORT, data.defaultMavlinkPort)
                .putString(KEY_DEFAULT_VIDEO_PORT, data.defaultVideoPort)
                .putBoolean(KEY_STATIC_ENDPOINT_AUTO_START, data.staticEndpointAutoStart)
                .putBoolean(KEY_ALLOW_EXTERNAL_MAVLINK_UPLINK, data.allowExternalMavlinkUplink)
                .putString(KEY_STATIC_UPLINK_PORT, data.staticUplinkPort)
                .putString(KEY_RADIO_CHANNEL_PLACEHOLDER, data.radioChannelPlaceholder)
                .putString(KEY_BANDWIDTH_PLACEHOLDER, data.bandwidthPlaceholder)
                .putString(KEY_TX_POWER_PLACEHOLDER, data.txPowerPlaceholder)
                .putString(KEY_ENCRYPTION_KEY_STATUS_PLACEHOLDER, data.encryptionKeyStatusPlaceholder)

                .putString(KEY_DEFAULT_VIDEO_PRIMARY, data.defaultVideoPrimary)
                .putString(KEY_VIDEO_LATENCY_MODE, data.videoLatencyMode)
                .putBoolean(KEY_SHOW_RECORDING_CONTROLS, data.showRecordingControls)
                .putBoolean(KEY_SHOW_AI_OVERLAYS, data.showAiOverlays)
                .putString(KEY_STABILISATION_PLACEHOLDER, data.stabilisationPlaceholder)
                .putString(KEY_UPSCALING_PLACEHOLDER, data.upscalingPlaceholder)
                .putString(KEY_OBJECT_TRACKING_PLACEHOLDER, data.objectTrackingPlaceholder)

                .putString(KEY_DEFAULT_MAP_PROVIDER_PLACEHOLDER, data.defaultMapProviderPlaceholder)
                .putString(KEY_MAP_SOURCE_SELECTION, data.mapSourceSelection)
                .putBoolean(KEY_SHOW_DRONE_TRAIL, data.showDroneTrail)
                .putBoolean(KEY_SHOW_HOME_POSITION, data.showHomePosition)
                .putBoolean(KEY_SHOW_GEOFENCE, data.showGeofence)
                .putBoolean(KEY_SHOW_WAYPOINT_LABELS, data.showWaypointLabels)
                .putBoolean(KEY_MISSION_UPLOAD_CONFIRMATION, data.missionUploadConfirmation)

                .putString(KEY_ACTIVE_JOYSTICK_PROFILE_PLACEHOLDER, data.activeJoystickProfilePlaceholder)
                .putString(KEY_AXIS_DEADZONE, data.axisDeadzone)
                .putString(KEY_AXIS_EXPO, data.axisExpo)
                .putBoolean(KEY_REVERSE_THROTTLE_PLACEHOLDER, data.reverseThrottlePlaceholder)
                .putString(KEY_BUTTON_LONG_PRESS_TIME, data.buttonLongPressTime)
                .putBoolean(KEY_REQUIRE_JOYSTICK_CONNECTED_WARNING, data.requireJoystickConnectedWarning)
                .putString(KEY_JOYSTICK_CALIBRATION_PLACEHOLDER, data.joystickCalibrationPlaceholder)

                .putBoolean(KEY_ENABLE_AUDIO_ALERTS, data.enableAudioAlerts)
                .putString(KEY_ALERT_VOLUME_PLACEHOLDER, data.alertVolumePlaceholder)
                .putBoolean(KEY_VOICE_CALLOUTS, data.voiceCallouts)
                .putBoolean(KEY_VIBRATION_ALERTS, data.vibrationAlerts)
                .putBoolean(KEY_CRITICAL_ALERT_REPEAT, data.criticalAlertRepeat)
                .putBoolean(KEY_ENABLE_DEBUG_LOGS, data.enableDebugLogs)
                .putBoolean(KEY_SAVE_MAVLINK_LOGS, data.saveMavlinkLogs)
                .putBoolean(KEY_SAVE_RADIO_DIAGNOSTICS, data.saveRadioDiagnostics)
                .putBoolean(KEY_PACKET_STATS_OVERLAY, data.packetStatsOverlay)
                .putBoolean(KEY_MISSION_MAP_LOCKED, data.missionMapLocked)
                .putBoolean(KEY_SHOW_HORIZON_OVERLAY, data.showHorizonOverlay)

                .putString(KEY_VIDEO_ENHANCE_MODE,       data.videoEnhanceMode)
                .putInt(KEY_VIDEO_ENHANCE_TARGET_W,      data.videoEnhanceTargetW)
                .putInt(KEY_VIDEO_ENHANCE_TARGET_H,      data.videoEnhanceTargetH)
                .putString(KEY_VIDEO_ENHANCE_STRENGTH,   data.videoEnhanceStrength)
                .putString(KEY_VIDEO_STABILISE_STRENGTH, data.videoStabiliseStrength)

                .apply();
    }

    /**
     * Writes every default value explicitly, so afterwards all keys exist with default values
     * instead of being absent. HUD layout keys are not touched here.
     */
    public void resetToDefaults() {
        save(SettingsData.defaults());
    }

    /**
     * Returns one entry for each item in defaultHudLayout(), in that map's insertion order. Keys
     * stored for ids not in the default map are ignored. Each coordinate is clamped, so a stored x
     * of 1.3 comes back as 1.0, and a y of -0.2 comes back as 0.0.
     */
    public Map<String, HudItemLayout> loadHudLayout() {
        // The default map serves both as the fallback source and as the result that is overwritten
        // entry by entry.
        Map<String, HudItemLayout> out = defaultHudLayout();
        // items is always the size of the default map (18 entries here), not the number of items
        // actually found in storage.
        Log.i(TAG, "HUD_DEFAULT_LAYOUT_APPLIED items=" + out.size());
        for (Map.Entry<String, HudItemLayout> e : out.entrySet()) {
            String key = e.getKey();
            HudItemLayout d = e.getValue();
            // A missing key falls back to that item's default coordinate. For example, gps with no
            // stored x reads 0.30.
            float x = prefs.getFloat(KEY_HUD_ITEM_X_PREFIX + key, d.xPercent);
            float y = prefs.getFloat(KEY_HUD_ITEM_Y_PREFIX + key, d.yPercent);
            boolean visible = prefs.getBoolean(KEY_HUD_ITEM_VISIBLE_PREFIX + key, d.visible);
            // Values are clamped on load as well as on save, so out-of-range numbers written by
            // other code still come back inside 0..1.
            HudItemLayout layout = new HudItemLayout(clamp01(x), clamp01(y), visible);
            // This replaces the value of a key that already exists, which LinkedHashMap allows
            // during iteration without a ConcurrentModificationException. Putting a new key here
            // would throw.
            out.put(key, layout);
            // Logged at verbose level once per item on every load.
            Log.v(TAG, "HUD_ITEM_POSITION key=" + key + " x=" + layout.xPercent + " y=" + layout.yPercent + " visible=" + layout.visible);
        }
        return out;
    }

    /**
     * Always writes all items from the default map, never only the ones passed in. A null map or a
     * missing entry writes that item's default, and ids not in the default map are dropped. For
     * example, passing only gps writes gps from the argument and the other 17 items from their
     * defaults.
     */
    public void saveHudLayout(Map<String, HudItemLayout> layout) {
        Map<String, HudItemLayout> defaults = defaultHudLayout();
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, HudItemLayout> e : defaults.entrySet()) {
            String key = e.getKey();
            // A null layout is treated as an empty map, so every item falls back to its default.
            HudItemLayout src = layout != null ? layout.get(key) : null;
            if (src == null) {
                src = e.getValue();
            }
            // Clamping before storing keeps saved positions inside 0..1. For example, an x of
            // -0.05 is saved as 0.0.
            editor.putFloat(KEY_HUD_ITEM_X_PREFIX + key, clamp01(src.xPercent));
            editor.putFloat(KEY_HUD_ITEM_Y_PREFIX + key, clamp01(src.yPercent));
            editor.putBoolean(KEY_HUD_ITEM_VISIBLE_PREFIX + key, src.visible);
        }
        // All items are committed together by one apply(), so a later loadHudLayout never sees
        // only part of this save.
        editor.apply();
    }

    /**
     * Stores the default positions explicitly, which leaves every item hidden because all defaults
     * have visible set to false.
     */
    public void resetHudLayout() {
        saveHudLayout(defaultHudLayout());
    }

    /**
     * Uses the same key as SettingsData.showHorizonOverlay. The next load() sees this value, and a
     * later save() of an older SettingsData overwrites it.
     */
    public void saveShowHorizonOverlay(boolean show) {
        prefs.edit().putBoolean(KEY_SHOW_HORIZON_OVERLAY, show).apply();
    }

    /**
     * Falls back to the same default that load() uses, which is true.
     */
    public boolean loadShowHorizonOverlay() {
        return prefs.getBoolean(KEY_SHOW_HORIZON_OVERLAY, SettingsData.defaults().showHorizonOverlay);
    }

    // ── Video Enhancement preference helpers ───────────────────────────────

    public void saveVideoEnhanceMode(String modeName) {
        // Shares its key with SettingsData.videoEnhanceMode. The string is stored as given, so
        // callers should pass the same displayName() form that the default uses.
        prefs.edit().putString(KEY_VIDEO_ENHANCE_MODE, modeName).apply();
    }

    /**
     * Returns the stored string unchecked, or the default mode's displayName() when nothing is
     * stored.
     */
    public String loadVideoEnhanceMode() {
        return prefs.getString(KEY_VIDEO_ENHANCE_MODE, SettingsData.defaults().videoEnhanceMode);
    }

    /**
     * Returns a new map on each call. LinkedHashMap keeps insertion order, which fixes the order
     * in which loadHudLayout and saveHudLayout visit items and the order of the returned layout.
     * Adding an item here is the only way to make load and save handle it.
     */
    public static Map<String, HudItemLayout> defaultHudLayout() {
        Map<String, HudItemLayout> out = new LinkedHashMap<>();
        // The first nine items sit in a top row at y 0.02, with x going from 0.10 to 0.90 in steps
        // of 0.10.
        out.put(HUD_ITEM_ARMED_STATE, new HudItemLayout(0.10f, 0.02f, false));
        out.put(HUD_ITEM_FLIGHT_MODE, new HudItemLayout(0.20f, 0.02f, false));
        out.put(HUD_ITEM_GPS, new HudItemLayout(0.30f, 0.02f, false));
        out.put(HUD_ITEM_BATTERY, new HudItemLayout(0.40f, 0.02f, false));
        out.put(HUD_ITEM_ALTITUDE, new HudItemLayout(0.50f, 0.02f, false));
        out.put(HUD_ITEM_SPEED, new HudItemLayout(0.60f, 0.02f, false));
        out.put(HUD_ITEM_HEADING, new HudItemLayout(0.70f, 0.02f, false));
        out.put(HUD_ITEM_LINK_QUALITY, new HudItemLayout(0.80f, 0.02f, false));
        out.put(HUD_ITEM_RSSI, new HudItemLayout(0.90f, 0.02f, false));
        // Distance and timer form a second row at y 0.10, under altitude and speed.
        out.put(HUD_ITEM_DISTANCE, new HudItemLayout(0.50f, 0.10f, false));
        out.put(HUD_ITEM_TIMER, new HudItemLayout(0.60f, 0.10f, false));
        // These four items form a column at x 0.87, with y going from 0.10 to 0.31 in steps of
        // 0.07.
        out.put(HUD_ITEM_SET_HOME_GCS,    new HudItemLayout(0.87f, 0.10f, false));
        out.put(HUD_ITEM_SET_HOME_STATUS, new HudItemLayout(0.87f, 0.17f, false));
        out.put(HUD_ITEM_HORIZON,         new HudItemLayout(0.87f, 0.24f, false));
        out.put(HUD_ITEM_VIDEO_ENHANCE,   new HudItemLayout(0.87f, 0.31f, false));
        // The map status item sits at y 0.65, above the map picture-in-picture at 0.72, both at
        // the left edge.
        out.put(HUD_ITEM_MAP_PIP,         new HudItemLayout(0.02f, 0.72f, false));
        out.put(HUD_ITEM_MAP_STATUS,      new HudItemLayout(0.02f, 0.65f, false));
        out.put(HUD_ITEM_STATUS_STRIP,    new HudItemLayout(0.35f, 0.88f, false));
        return out;
    }

    /**
     * Keeps a coordinate within 0..1. NaN fails both comparisons and is returned unchanged.
     */
    private static float clamp01(float value) {
        if (value < 0f) return 0f;
        if (value > 1f) return 1f;
        return value;
    }
}
