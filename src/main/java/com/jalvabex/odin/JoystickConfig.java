package com.jalvabex.odin;

import android.util.Log;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persistent configuration for one saved joystick profile.
 * Stores the profile id, name, active mode and all four joystick modes.
 *
 * JSON serialisation uses Android's built-in org.json — no extra dependency required.
 */
public class JoystickConfig {

    private static final String TAG = "OdinJoystickCfg";

    /** Identifier for this profile; a fresh UUID for new profiles. */
    public final String id;

    /** Display name of the profile. */
    public String name;

    /** Currently active mode: 1-4 (1-based). Default = 1. */
    public int activeMode;

    /** Exactly 4 mode configurations in order: index 0 = mode 1, index 3 = mode 4. */
    public final JoystickModeConfig[] modes;

    public JoystickConfig(String uuid, String name) {
        this.id = uuid;
        this.name = name;
        this.activeMode = 1;
        this.modes = new JoystickModeConfig[] {
            new JoystickModeConfig(1),
            new JoystickModeConfig(2),
            new JoystickModeConfig(3),
            new JoystickModeConfig(4),
        };
    }

    /** Create a new default-configured profile with a fresh UUID. */
    public static JoystickConfig createDefault(String name) {
        return new JoystickConfig(UUID.randomUUID().toString(), name);
    }

    /** Deep copy of this config. */
    public JoystickConfig copy() {
        JoystickConfig c = new JoystickConfig(this.id, this.name);
        c.activeMode = this.activeMode;
        for (int i = 0; i < modes.length; i++) {
            // Each mode is copied, so edits to the copy never reach this profile. The copy keeps
            // the same id.
            c.modes[i] = modes[i].copy();
        }
        return c;
    }

    /** Get mode config by 1-based mode number (1-4). Clamps to valid range. */
    public JoystickModeConfig getMode(int modeNumber) {
        // Out-of-range numbers are clamped, not rejected. Example: 0 gives mode 1 and 7 gives mode
        // 4.
        int index = Math.max(1, Math.min(4, modeNumber)) - 1;
        return modes[index];
    }

    // ── JSON serialisation ────────────────────────────────────────────────────

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", id);
            obj.put("name", name);
            obj.put("activeMode", activeMode);

            JSONArray modesArr = new JSONArray();
            for (JoystickModeConfig m : modes) {
                modesArr.put(m.toJson());
            }
            obj.put("modes", modesArr);
        } catch (JSONException e) {
            // On failure the object built so far is returned, so callers may receive it without
            // "modes".
            Log.w(TAG, "toJson failed: " + e.getMessage());
        }
        return obj;
    }

    public static JoystickConfig fromJson(JSONObject obj) {
        if (obj == null) return createDefault("Default");

        // A stored profile with no id gets a new random id on every load.
        String id = obj.optString("id", UUID.randomUUID().toString());
        String name = obj.optString("name", "Default");

        JoystickConfig config = new JoystickConfig(id, name);
        // Clamped like getMode. Example: a stored 9 loads as 4.
        config.activeMode = Math.max(1, Math.min(4, obj.optInt("activeMode", 1)));

        JSONArray modesArr = obj.optJSONArray("modes");
        if (modesArr != null) {
            // Extra stored modes are ignored. If fewer are stored, the remaining slots keep their
            // defaults from the constructor.
            for (int i = 0; i < config.modes.length && i < modesArr.length(); i++) {
                JSONObject mObj = modesArr.optJSONObject(i);
                // The 1-based mode number is passed along with the entry, which may be null when
                // the entry is not an object.
                config.modes[i] = JoystickModeConfig.fromJson(mObj, i + 1);
            }
        }
        return config;
    }
}
