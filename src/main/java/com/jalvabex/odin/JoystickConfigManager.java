/*
 * Persists joystick profiles in a joystick folder inside the app's files directory. One JSON file
 * holds the profile list, and a separate text file names the active profile's id. Each save loads
 * the whole list, replaces or appends one entry by id, and writes the full list back. Read and
 * write errors are logged and swallowed, so callers get an empty list or a fallback rather than an
 * exception.
 */
package com.jalvabex.odin;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JoystickConfigManager {
    private static final String TAG = "OdinJoystickCfgMgr";
    private static final String JOYSTICK_DIR = "joystick";
    private static final String CONFIG_FILE = "profiles.json";
    private static final String ACTIVE_CONFIG_FILE = "active_profile_id.txt";

    /**
     * Holds the application context rather than the one passed in, so no shorter-lived context
     * such as an activity is retained.
     */
    private final Context appContext;

    public JoystickConfigManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * A missing file, a parse failure or a missing configs array all give an empty list. Entries
     * that are not JSON objects are skipped. If one entry fails to parse, the profiles parsed
     * before it are still returned.
     */
    public List<JoystickConfig> loadConfigs() {
        List<JoystickConfig> configs = new ArrayList<>();
        try {
            JSONObject root = readRoot();
            JSONArray array = root.optJSONArray("configs");
            if (array == null) {
                return configs;
            }
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object != null) {
                    configs.add(JoystickConfig.fromJson(object));
                }
            }
            Log.i(TAG, "JOYSTICK_CONFIG_LOADED path=" + getConfigFile().getAbsolutePath());
        } catch (Exception ex) {
            Log.w(TAG, "JOYSTICK_CONFIG_ERROR message=" + ex.getMessage());
        }
        return configs;
    }

    public void saveConfig(JoystickConfig config) {
        if (config == null) {
            return;
        }
        // Profiles are matched by id, and the first match is replaced in place, which keeps list
        // order; otherwise the profile is appended. With stored ids A and B, saving B overwrites
        // index 1 and saving C adds index 2.
        List<JoystickConfig> configs = loadConfigs();
        boolean replaced = false;
        for (int i = 0; i < configs.size(); i++) {
            if (configs.get(i).id.equals(config.id)) {
                configs.set(i, config.copy());
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            configs.add(config.copy());
        }
        // The active id stored alongside the list comes from the pointer file, or is this
        // profile's id when no pointer file exists.
        writeConfigs(configs, loadActiveConfigId(config.id));
    }

    public void saveActiveConfig(JoystickConfig config) {
        if (config == null) {
            return;
        }
        saveConfig(config);
        // The pointer is written after the profile is stored. The pointer file, not the activeId
        // field in the JSON, is what loadActiveConfig reads.
        writeActiveConfigId(config.id);
        Log.i(TAG, "JOYSTICK_CONFIG_APPLIED");
    }

    public JoystickConfig loadActiveConfig() {
        List<JoystickConfig> configs = loadConfigs();
        if (configs.isEmpty()) {
            // With no stored profiles, a default profile is created, saved and made active.
            JoystickConfig defaultConfig = JoystickConfig.createDefault("Default");
            saveActiveConfig(defaultConfig);
            return defaultConfig;
        }

        // Without a pointer file, the first profile counts as active.
        String activeId = loadActiveConfigId(configs.get(0).id);
        for (JoystickConfig config : configs) {
            if (config.id.equals(activeId)) {
                return config.copy();
            }
        }
        // A pointer naming a missing profile is repaired: with profiles A and B and a pointer of
        // X, a copy of A is returned and the pointer is rewritten to A.
        JoystickConfig fallback = configs.get(0).copy();
        writeActiveConfigId(fallback.id);
        return fallback;
    }

    public File getConfigFile() {
        return new File(getJoystickDir(), CONFIG_FILE);
    }

    public File getActiveConfigPointerFile() {
        return new File(getJoystickDir(), ACTIVE_CONFIG_FILE);
    }

    private File getJoystickDir() {
        File dir = new File(appContext.getFilesDir(), JOYSTICK_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private JSONObject readRoot() {
        File file = getConfigFile();
        if (!file.exists()) {
            return new JSONObject();
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            // The buffer is sized from the file length. An empty file or a parse error yields an
            // empty root, which loadConfigs treats as no profiles.
            byte[] data = new byte[(int) file.length()];
            int read = fis.read(data);
            if (read <= 0) {
                return new JSONObject();
            }
            return new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (Exception ex) {
            Log.w(TAG, "JOYSTICK_CONFIG_ERROR message=" + ex.getMessage());
            return new JSONObject();
        }
    }

    private void writeConfigs(List<JoystickConfig> configs, String activeId) {
        JSONArray array = new JSONArray();
        for (JoystickConfig config : configs) {
            array.put(config.toJson());
        }
        JSONObject root = new JSONObject();
        try {
            root.put("configs", array);
            root.put("activeId", activeId);
        } catch (Exception ignored) {
        }
        try (FileOutputStream fos = new FileOutputStream(getConfigFile())) {
            // FileOutputStream truncates the old file, so the full list replaces it, indented two
            // spaces per level.
            fos.write(root.toString(2).getBytes(StandardCharsets.UTF_8));
            Log.i(TAG, "JOYSTICK_CONFIG_SAVED path=" + getConfigFile().getAbsolutePath());
        } catch (Exception ex) {
            Log.w(TAG, "JOYSTICK_CONFIG_ERROR message=" + ex.getMessage());
        }
    }

    private String loadActiveConfigId(String fallback) {
        File file = getActiveConfigPointerFile();
        if (!file.exists()) {
            return fallback;
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int read = fis.read(data);
            if (read <= 0) {
                return fallback;
            }
            // Trimmed so that surrounding whitespace or a newline does not break the id
            // comparison; blank content falls back.
            String value = new String(data, StandardCharsets.UTF_8).trim();
            return value.isEmpty() ? fallback : value;
        } catch (Exception ex) {
            Log.w(TAG, "JOYSTICK_CONFIG_ERROR message=" + ex.getMessage());
            return fallback;
        }
    }

    private void writeActiveConfigId(String id) {
        try (FileOutputStream fos = new FileOutputStream(getActiveConfigPointerFile())) {
            fos.write(id.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            Log.w(TAG, "JOYSTICK_CONFIG_ERROR message=" + ex.getMessage());
        }
    }
}
