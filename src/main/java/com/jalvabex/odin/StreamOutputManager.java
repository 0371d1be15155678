/*
 * Keeps the list of output endpoints as one JSON array string under a single SharedPreferences
 * key. Nothing is cached: each read reparses the stored string into fresh StreamOutput objects,
 * and each mutation loads the whole list, changes it in memory and rewrites the whole array
 * through saveList. addOutput checks the address and ports with the static validators before
 * rejecting duplicates, and the random id it assigns is the key that deleteOutput and
 * setOutputEnabled later match on.
 */
package com.jalvabex.odin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persists and manages the list of output endpoints in SharedPreferences.
 */
public class StreamOutputManager {

    private static final String TAG       = "OdinOutputMgr";
    private static final String PREF_NAME = "stream_outputs";
    private static final String KEY_LIST  = "outputs";

    private final SharedPreferences prefs;

    public StreamOutputManager(Context context) {
        prefs = context.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    // ── Loading ──────────────────────────────────────────────────────────────

    public List<StreamOutput> loadOutputs() {
        List<StreamOutput> list = new ArrayList<>();
        String json = prefs.getString(KEY_LIST, null);
        // Nothing saved yet gives an empty, mutable list, so callers can add to it and save.
        if (json == null) return list;
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                // id, ip and both ports are required and throw if absent; name falls back to empty
                // and enabled to true for entries stored without those fields.
                list.add(new StreamOutput(
                        obj.getString("id"),
                        obj.optString("name", ""),
                        obj.getString("ip"),
                        obj.getInt("mavlinkPort"),
                        obj.getInt("videoPort"),
                        obj.optBoolean("enabled", true)
                ));
            }
        } catch (Exception e) {
            // Entries parsed before the bad one stay in the returned list and the rest are
            // dropped, so a following add, delete or toggle saves back only the entries that
            // parsed.
            Log.w(TAG, "loadOutputs: parse error: " + e.getMessage());
        }
        return list;
    }

    // ── Mutation ─────────────────────────────────────────────────────────────

    /**
     * Validates inputs and appends a new endpoint. Returns null on success
     * or a human-readable error string on failure.
     */
    public String addOutput(String name, String ip, int mavlinkPort, int videoPort) {
        if (ip == null || ip.trim().isEmpty()) return "IP address is required";
        if (!isValidIp(ip.trim()))             return "Invalid IP address";
        if (!isValidPort(mavlinkPort))          return "MAVLink port must be 1–65535";
        if (!isValidPort(videoPort))            return "Video port must be 1–65535";

        List<StreamOutput> existing = loadOutputs();
        String trimmedIp = ip.trim();
        for (StreamOutput o : existing) {
            if (o.ip.equals(trimmedIp)
                    && o.mavlinkPort == mavlinkPort
                    && o.videoPort   == videoPort) {
                return "Endpoint already exists";
            }
        }

        String      id   = UUID.randomUUID().toString();
        String      safeName = name != null ? name.trim() : "";
        StreamOutput out  = new StreamOutput(id, safeName, trimmedIp, mavlinkPort, videoPort, true);
        existing.add(out);
        saveList(existing);
        Log.i(TAG, "addOutput: id=" + id + " ip=" + trimmedIp
                + " mav=" + mavlinkPort + " vid=" + videoPort);
        return null;
    }

    /** Removes the endpoint with the given id. No-op if not found. */
    public void deleteOutput(String id) {
        List<StreamOutput> list  = loadOutputs();
        int before = list.size();
        // Removes every entry with that id and only rewrites storage when the size shows something
        // was removed.
        list.removeIf(o -> o.id.equals(id));
        if (list.size() != before) {
            saveList(list);
            Log.i(TAG, "deleteOutput: removed id=" + id);
        }
    }

    /** Sets the enabled flag on the endpoint with the given id. No-op if not found. */
    public void setOutputEnabled(String id, boolean enabled) {
        List<StreamOutput> list = loadOutputs();
        for (int i = 0; i < list.size(); i++) {
            // Only the first matching entry is replaced with an updated copy; the method returns
            // right after saving.
            if (list.get(i).id.equals(id)) {
                list.set(i, list.get(i).withEnabled(enabled));
                saveList(list);
                Log.i(TAG, "setOutputEnabled: id=" + id + " enabled=" + enabled);
                return;
            }
        }
    }

    // ── Validation ───────────────────────────────────────────────────────────

    public static boolean isValidIp(String ip) {
        if (ip == null) return false;
        // The -1 limit keeps trailing empty parts, so "1.2.3." yields four parts with an empty
        // last one and fails; "010" parses as 10 and is accepted.
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) return false;
        try {
            for (String p : parts) {
                if (p.isEmpty()) return false;
                int v = Integer.parseInt(p);
                if (v < 0 || v > 255) return false;
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isValidPort(int port) {
        // 0 and anything above 65535 are rejected.
        return port >= 1 && port <= 65535;
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private void saveList(List<StreamOutput> list) {
        try {
            JSONArray arr = new JSONArray();
            for (StreamOutput o : list) {
                JSONObject obj = new JSONObject();
                obj.put("id",          o.id);
                obj.put("name",        o.name);
                obj.put("ip",          o.ip);
                obj.put("mavlinkPort", o.mavlinkPort);
                obj.put("videoPort",   o.videoPort);
                obj.put("enabled",     o.enabled);
                arr.put(obj);
            }
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so an immediate loadOutputs already sees the new list.
            prefs.edit().putString(KEY_LIST, arr.toString()).apply();
        } catch (Exception e) {
            // On failure nothing is written and the previously stored list stays in effect.
            Log.e(TAG, "saveList: " + e.getMessage());
        }
    }
}
