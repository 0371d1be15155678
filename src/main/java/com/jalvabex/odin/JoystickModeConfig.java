/*
 * Holds one mode's control mapping as plain strings: the function assigned to each stick axis and
 * stick press, plus six button slots per side. The constructor fills in defaults, which copy and
 * fromJson then overwrite, so any field missing from the source keeps its default. toJson and
 * fromJson use the same key names for every mapping field.
 */
package com.jalvabex.odin;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JoystickModeConfig {
    private static final String TAG = "OdinJoystickMode";

    public final int modeNumber;

    public String leftXAxis;
    public String leftYAxis;
    public String rightXAxis;
    public String rightYAxis;
    public String leftStickPress;
    public String rightStickPress;

    /**
     * The array references are final but their slots can change; each array has six entries from
     * createButtonDefaults.
     */
    public final String[] leftButtons;
    public final String[] rightButtons;

    public JoystickModeConfig(int modeNumber) {
        this.modeNumber = modeNumber;
        this.leftXAxis = "Roll";
        this.leftYAxis = "Throttle";
        this.rightXAxis = "Yaw";
        this.rightYAxis = "Pitch";
        this.leftStickPress = "Unassigned";
        this.rightStickPress = "Unassigned";
        this.leftButtons = createButtonDefaults();
        this.rightButtons = createButtonDefaults();
    }

    public JoystickModeConfig copy() {
        JoystickModeConfig copy = new JoystickModeConfig(modeNumber);
        copy.leftXAxis = leftXAxis;
        copy.leftYAxis = leftYAxis;
        copy.rightXAxis = rightXAxis;
        copy.rightYAxis = rightYAxis;
        copy.leftStickPress = leftStickPress;
        copy.rightStickPress = rightStickPress;
        copyButtons(leftButtons, copy.leftButtons);
        copyButtons(rightButtons, copy.rightButtons);
        return copy;
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        // A JSONException is logged, and the partly filled object is returned instead of throwing.
        try {
            object.put("modeNumber", modeNumber);
            object.put("leftXAxis", leftXAxis);
            object.put("leftYAxis", leftYAxis);
            object.put("rightXAxis", rightXAxis);
            object.put("rightYAxis", rightYAxis);
            object.put("leftStickPress", leftStickPress);
            object.put("rightStickPress", rightStickPress);
            object.put("leftButtons", toJsonArray(leftButtons));
            object.put("rightButtons", toJsonArray(rightButtons));
        } catch (JSONException ex) {
            Log.w(TAG, "toJson failed: " + ex.getMessage());
        }
        return object;
    }

    /**
     * The mode number comes from the argument, and a modeNumber key in the object is not read. A
     * null object yields all defaults.
     */
    public static JoystickModeConfig fromJson(JSONObject object, int modeNumber) {
        JoystickModeConfig config = new JoystickModeConfig(modeNumber);
        if (object == null) {
            return config;
        }
        config.leftXAxis = object.optString("leftXAxis", config.leftXAxis);
        config.leftYAxis = object.optString("leftYAxis", config.leftYAxis);
        config.rightXAxis = object.optString("rightXAxis", config.rightXAxis);
        config.rightYAxis = object.optString("rightYAxis", config.rightYAxis);
        config.leftStickPress = object.optString("leftStickPress", config.leftStickPress);
        config.rightStickPress = object.optString("rightStickPress", config.rightStickPress);
        readButtons(object.optJSONArray("leftButtons"), config.leftButtons);
        readButtons(object.optJSONArray("rightButtons"), config.rightButtons);
        return config;
    }

    /**
     * Every slot starts as Unassigned, and that value stays in any slot a shorter JSON array does
     * not reach.
     */
    private static String[] createButtonDefaults() {
        String[] buttons = new String[6];
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = "Unassigned";
        }
        return buttons;
    }

    private static void copyButtons(String[] source, String[] target) {
        // Bounded by both lengths, so arrays of different sizes copy only their common prefix.
        for (int i = 0; i < target.length && i < source.length; i++) {
            target[i] = source[i];
        }
    }

    private static JSONArray toJsonArray(String[] values) {
        JSONArray array = new JSONArray();
        for (String value : values) {
            array.put(value);
        }
        return array;
    }

    private static void readButtons(JSONArray array, String[] target) {
        if (array == null) {
            return;
        }
        // Fills slots from the front, at most as many as the target holds. A two-entry array sets
        // slots 0 and 1 and leaves 2 to 5 as Unassigned, while an eight-entry array has its last
        // two entries ignored.
        for (int i = 0; i < target.length && i < array.length(); i++) {
            target[i] = array.optString(i, target[i]);
        }
    }
}
