/*
 * Persists a flat set of camera and video-stream settings as a JSON file in a "camera" folder
 * under the app's private files directory. load() reads the whole file, parses it and hands the
 * object to CameraVideoConfig.fromJson, which starts from defaults and overrides only the keys
 * present. save() serialises with toJson and replaces the file's contents. Both reach the file
 * through getConfigFile, which creates the folder on demand, so no setup call is needed first.
 * load returns a default config whenever the file is missing, empty or unreadable, so callers
 * never receive null.
 */
package com.jalvabex.odin;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class CameraVideoConfigManager {

    private static final String TAG = "OdinCamCfgMgr";
    private static final String CONFIG_FILE = "camera_config.json";
    private static final String CAMERA_DIR = "camera";

    /**
     * Kept as the application context, which outlives any single Activity; it is used only to
     * locate getFilesDir().
     */
    private final Context appContext;

    public CameraVideoConfigManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Returns defaults instead of throwing on every failure path: a missing file, zero bytes read,
     * malformed JSON or an I/O error, the last two logged as a warning. For example, a file
     * holding {"eoFps":"60"} yields a config with eoFps "60" and every other field at its default.
     */
    public CameraVideoConfig load() {
        File file = getConfigFile();

        if (!file.exists()) {
            return new CameraVideoConfig();
        }

        try (FileInputStream fis = new FileInputStream(file)) {
            // The buffer is sized to the file's current length and filled by one read; for an
            // empty file the buffer has length zero, read returns 0 and the check below returns
            // defaults.
            byte[] data = new byte[(int) file.length()];
            int read = fis.read(data);

            if (read <= 0) {
                return new CameraVideoConfig();
            }

            // Decoded as UTF-8 to match the bytes save writes; a JSONException from bad text is
            // handled by the catch below.
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            CameraVideoConfig config = CameraVideoConfig.fromJson(json);

            Log.i(TAG, "CAMERA_CONFIG_LOADED path=" + file.getAbsolutePath());
            return config;

        } catch (Exception e) {
            // Any exception is reduced to a logged message, so the caller still gets a usable
            // default config.
            Log.w(TAG, "CAMERA_CONFIG_LOAD_ERROR message=" + e.getMessage());
            return new CameraVideoConfig();
        }
    }

    /**
     * A null config is ignored. Write failures are only logged, so the caller gets no signal that
     * the file was not updated.
     */
    public void save(CameraVideoConfig config) {
        if (config == null) {
            return;
        }

        File file = getConfigFile();

        // Opening without append truncates the file, so the new JSON fully replaces the earlier
        // content rather than adding to it.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // Indented by two spaces for readability; the indentation does not affect parsing in
            // load.
            String json = config.toJson().toString(2);
            fos.write(json.getBytes(StandardCharsets.UTF_8));
            Log.i(TAG, "CAMERA_CONFIG_SAVED path=" + file.getAbsolutePath());

        } catch (Exception e) {
            Log.w(TAG, "CAMERA_CONFIG_SAVE_ERROR message=" + e.getMessage());
        }
    }

    /**
     * Calling this creates the camera folder if needed, but the file itself may still not exist,
     * which load checks before reading.
     */
    public File getConfigFile() {
        return new File(getCameraDir(), CONFIG_FILE);
    }

    /**
     * If the folder cannot be created, exists() in load is false and defaults are used, while
     * opening the stream in save throws and is caught there.
     */
    private File getCameraDir() {
        File dir = new File(appContext.getFilesDir(), CAMERA_DIR);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dir;
    }

    /**
     * Mutable settings holder with public fields. Numeric settings such as fps, port and bitrate
     * are stored as strings. The same field set is listed in copy, toJson and fromJson, so a field
     * added to the class but missing from any one of them is lost on copy or on a save/load round
     * trip.
     */
    public static class CameraVideoConfig {

        public String eoCameraType = "Sony IMX477";
        public String eoResolution = "1920x1080";
        public String eoFps = "30";
        public String eoZoomCropMode = "None";

        public boolean eoStabilisation = false;
        public boolean eoAiUpscaling = false;
        public boolean eoObjectTracking = false;

        public String thermalCameraType = "InfiRay 384";
        public String thermalResolution = "384x288";
        public String thermalFps = "25";
        public String thermalPalette = "White Hot";
        public String thermalAgc = "Auto";
        public boolean thermalFusion = false;

        public String primaryStream = "EO";
        public String videoPort = "5600";
        public String encoding = "H264";
        public String bitrate = "4000";
        public boolean lowLatencyMode = true;
        public boolean recordStream = false;

        public boolean showCrosshair = false;
        public boolean showTimestamp = false;
        public boolean showCoordinates = false;
        public boolean showTargetBox = false;
        public boolean showAiDetections = false;
        public boolean showThermalScale = false;
        public boolean showWatermark = false;

        /**
         * An empty string is the default here; fromJson keeps whatever string the file holds,
         * including an empty one.
         */
        public String gstreamerPipelineOverride = "";
        public String cameraCommandChannel = "";
        public String profileName = "Default";

        /**
         * A null or whitespace-only value displays as "Unknown"; otherwise the trimmed value is
         * returned, so "  X  " becomes "X".
         */
        public String getEoTypeLabel() {
            String value = eoCameraType == null ? "" : eoCameraType.trim();
            return value.isEmpty() ? "Unknown" : value;
        }

        public String getThermalTypeLabel() {
            String value = thermalCameraType == null ? "" : thermalCameraType.trim();
            return value.isEmpty() ? "Unknown" : value;
        }

        /**
         * Copies field by field. Strings are immutable, so sharing their references is enough, and
         * later edits to the copy's fields never affect this object.
         */
        public CameraVideoConfig copy() {
            CameraVideoConfig copy = new CameraVideoConfig();

            copy.eoCameraType = eoCameraType;
            copy.eoResolution = eoResolution;
            copy.eoFps = eoFps;
            copy.eoZoomCropMode = eoZoomCropMode;
            copy.eoStabilisation = eoStabilisation;
            copy.eoAiUpscaling = eoAiUpscaling;
            copy.eoObjectTracking = eoObjectTracking;

            copy.thermalCameraType = thermalCameraType;
            copy.thermalResolution = thermalResolution;
            copy.thermalFps = thermalFps;
            copy.thermalPalette = thermalPalette;
            copy.thermalAgc = thermalAgc;
            copy.thermalFusion = thermalFusion;

            copy.primaryStream = primaryStream;
            copy.videoPort = videoPort;
            copy.encoding = encoding;
            copy.bitrate = bitrate;
            copy.lowLatencyMode = lowLatencyMode;
            copy.recordStream = recordStream;

            copy.showCrosshair = showCrosshair;
            copy.showTimestamp = showTimestamp;
            copy.showCoordinates = showCoordinates;
            copy.showTargetBox = showTargetBox;
            copy.showAiDetections = showAiDetections;
            copy.showThermalScale = showThermalScale;
            copy.showWatermark = showWatermark;

            copy.gstreamerPipelineOverride = gstreamerPipelineOverride;
            copy.cameraCommandChannel = cameraCommandChannel;
            copy.profileName = profileName;

            return copy;
        }

        /**
         * Each key equals its field name, so JSON written by save reads back through fromJson into
         * the same values. A null string field leaves its key out, and fromJson then restores the
         * default for it.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();

            try {
                json.put("eoCameraType", eoCameraType);
                json.put("eoResolution", eoResolution);
                json.put("eoFps", eoFps);
                json.put("eoZoomCropMode", eoZoomCropMode);
                json.put("eoStabilisation", eoStabilisation);
                json.put("eoAiUpscaling", eoAiUpscaling);
                json.put("eoObjectTracking", eoObjectTracking);

                json.put("thermalCameraType", thermalCameraType);
                json.put("thermalResolution", thermalResolution);
                json.put("thermalFps", thermalFps);
                json.put("thermalPalette", thermalPalette);
                json.put("thermalAgc", thermalAgc);
                json.put("thermalFusion", thermalFusion);

                json.put("primaryStream", primaryStream);
                json.put("videoPort", videoPort);
                json.put("encoding", encoding);
                json.put("bitrate", bitrate);
                json.put("lowLatencyMode", lowLatencyMode);
                json.put("recordStream", recordStream);

                json.put("showCrosshair", showCrosshair);
                json.put("showTimestamp", showTimestamp);
                json.put("showCoordinates", showCoordinates);
                json.put("showTargetBox", showTargetBox);
                json.put("showAiDetections", showAiDetections);
                json.put("showThermalScale", showThermalScale);
                json.put("showWatermark", showWatermark);

                json.put("gstreamerPipelineOverride", gstreamerPipelineOverride);
                json.put("cameraCommandChannel", cameraCommandChannel);
                json.put("profileName", profileName);

            } catch (Exception ignored) {
            }

            return json;
        }

        /**
         * Starts from a default instance and passes each current field as the opt fallback, so
         * absent keys keep their defaults. optString turns non-string values into text, so
         * "eoFps": 60 becomes "60". optBoolean accepts true or false, or the strings "true" and
         * "false"; any other value keeps the default.
         */
        public static CameraVideoConfig fromJson(JSONObject json) {
            CameraVideoConfig config = new CameraVideoConfig();

            if (json == null) {
                return config;
            }

            config.eoCameraType = json.optString("eoCameraType", config.eoCameraType);
            config.eoResolution = json.optString("eoResolution", config.eoResolution);
            config.eoFps = json.optString("eoFps", config.eoFps);
            config.eoZoomCropMode = json.optString("eoZoomCropMode", config.eoZoomCropMode);
            config.eoStabilisation = json.optBoolean("eoStabilisation", config.eoStabilisation);
            config.eoAiUpscaling = json.optBoolean("eoAiUpscaling", config.eoAiUpscaling);
            config.eoObjectTracking = json.optBoolean("eoObjectTracking", config.eoObjectTracking);

            config.thermalCameraType = json.optString("thermalCameraType", config.thermalCameraType);
            config.thermalResolution = json.optString("thermalResolution", config.thermalResolution);
            config.thermalFps = json.optString("thermalFps", config.thermalFps);
            config.thermalPalette = json.optString("thermalPalette", config.thermalPalette);
            config.thermalAgc = json.optString("thermalAgc", config.thermalAgc);
            config.thermalFusion = json.optBoolean("thermalFusion", config.thermalFusion);

            config.primaryStream = json.optString("primaryStream", config.primaryStream);
            config.videoPort = json.optString("videoPort", config.videoPort);
            config.encoding = json.optString("encoding", config.encoding);
            config.bitrate = json.optString("bitrate", config.bitrate);
            config.lowLatencyMode = json.optBoolean("lowLatencyMode", config.lowLatencyMode);
            config.recordStream = json.optBoolean("recordStream", config.recordStream);

            config.showCrosshair = json.optBoolean("showCrosshair", config.showCrosshair);
            config.showTimestamp = json.optBoolean("showTimestamp", config.showTimestamp);
            config.showCoordinates = json.optBoolean("showCoordinates", config.showCoordinates);
            config.showTargetBox = json.optBoolean("showTargetBox", config.showTargetBox);
            config.showAiDetections = json.optBoolean("showAiDetections", config.showAiDetections);
            config.showThermalScale = json.optBoolean("showThermalScale", config.showThermalScale);
            config.showWatermark = json.optBoolean("showWatermark", config.showWatermark);

            config.gstreamerPipelineOverride = json.optString("gstreamerPipelineOverride", config.gstreamerPipelineOverride);
            config.cameraCommandChannel = json.optString("cameraCommandChannel", config.cameraCommandChannel);
            config.profileName = json.optString("profileName", config.profileName);

            return config;
        }
    }
}
