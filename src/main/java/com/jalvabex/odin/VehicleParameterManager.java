package com.jalvabex.odin;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * VehicleParameterManager.
 *
 * Manages reading, writing, and persisting vehicle parameters via MAVLink
 * PARAM_SET / PARAM_REQUEST_LIST.
 *
 * - Takes a MavlinkCommandManager for actual MAVLink I/O.
 * - Caches the parameter list locally.
 * - Supports save/load to JSON file.
 */
public class VehicleParameterManager {

    private static final String TAG = "VehicleParamMgr";

    // ---- Callback interface ----

    public interface ParameterCallback {
        void onParamsLoaded(Map<String, String> params);
        void onParamWriteResult(boolean success, String paramName, String msg);
        void onReadError(String msg);
    }

    // ---- Fields ----

    private final Map<String, String> params = new LinkedHashMap<>();
    /**
     * Single listener. Every result, including errors, is delivered synchronously on the caller's
     * thread.
     */
    private ParameterCallback callback;
    private boolean backendReady = false;
    private final MavlinkCommandManager mavlinkCommandManager;

    public VehicleParameterManager(MavlinkCommandManager mavlinkCommandManager) {
        this.mavlinkCommandManager = mavlinkCommandManager;
        // The no-arg constructor always supplies a manager, so only an explicit null leaves the
        // backend not ready.
        this.backendReady = mavlinkCommandManager != null;
    }

    public VehicleParameterManager() {
        this(new MavlinkCommandManager());
    }

    public void setCallback(ParameterCallback callback) {
        this.callback = callback;
    }

    public boolean isBackendReady() {
        return backendReady;
    }

    // ---- Public API ----

    /** Get a read-only view of the current parameter cache. */
    public Map<String, String> getParams() {
        // A live read-only view that reflects later writes and loads, unlike the copies handed to
        // callbacks.
        return Collections.unmodifiableMap(params);
    }

    /** Get a single param value. */
    public String getParam(String name) {
        return params.get(name);
    }

    /**
     * Request a full parameter list from the vehicle by sending PARAM_REQUEST_LIST.
     * On success the callback receives a copy of the current local cache.
     */
    public void readAllParams() {
        if (!backendReady) {
            if (callback != null) callback.onReadError("Parameter backend not wired yet.");
            return;
        }
        // Replies to this request are not awaited here.
        boolean sent = mavlinkCommandManager.sendParamRequestList();
        if (!sent) {
            if (callback != null) callback.onReadError("Failed to send PARAM_REQUEST_LIST.");
            return;
        }
        if (callback != null) {
            // Reports the cache as it stands when the request is sent, so values arriving later
            // are not in this map.
            callback.onParamsLoaded(Collections.unmodifiableMap(new LinkedHashMap<>(params)));
        }
    }

    /** Write a single parameter; the local cache is updated when PARAM_SET was sent. */
    public void writeParam(String name, String value) {
        if (!backendReady) {
            if (callback != null) callback.onParamWriteResult(false, name, "Parameter backend not wired yet.");
            return;
        }
        float numericValue;
        try {
            // A null or non-numeric value is rejected here before anything is sent.
            numericValue = Float.parseFloat(value);
        } catch (Exception e) {
            if (callback != null) callback.onParamWriteResult(false, name, "Invalid numeric value: " + value);
            return;
        }
        boolean sent = mavlinkCommandManager.sendParamSet(name, numericValue);
        if (sent) {
            // The original string is cached, not the parsed float. For example, "1e3" is stored as
            // written while 1000.0 is sent. The entry changes only when sending succeeded, not on
            // any reply from the vehicle.
            params.put(name, value);
        }
        if (callback != null) {
            callback.onParamWriteResult(sent, name, sent ? "PARAM_SET sent." : "Failed to send PARAM_SET.");
        }
    }

    /**
     * Save params to a JSON file.
     * Uses a simple JSON format: { "param_name": "value", ... }
     */
    public void saveToFile(String path) {
        // A null or empty path is ignored silently. Write failures are only logged and never reach
        // the callback.
        if (path == null || path.isEmpty()) return;
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            try {
                json.put(entry.getKey(), entry.getValue());
            } catch (Exception e) {
                // skip invalid entries
            }
        }
        try (FileOutputStream fos = new FileOutputStream(new File(path))) {
            fos.write(json.toString(2).getBytes(StandardCharsets.UTF_8));
            Log.i(TAG, "PARAMS_SAVED path=" + path + " count=" + params.size());
        } catch (Exception e) {
            Log.e(TAG, "PARAMS_SAVE_FAILED path=" + path + " err=" + e.getMessage());
        }
    }

    /** Load params from a JSON file and populate local cache. */
    public void loadFromFile(String path) {
        if (path == null || path.isEmpty()) return;
        File file = new File(path);
        if (!file.exists()) {
            Log.w(TAG, "PARAMS_LOAD_FILE_NOT_FOUND path=" + path);
            return;
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            // The whole file is read with a single read() into a buffer sized from its length.
            byte[] data = new byte[(int) file.length()];
            int read = fis.read(data);
            if (read <= 0) return;
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Keys merge into the existing cache: matching names are overwritten and others
                // are kept. Non-string values are stored in their string form.
                params.put(key, json.optString(key, ""));
            }
            Log.i(TAG, "PARAMS_LOADED path=" + path + " count=" + params.size());
            if (callback != null) {
                callback.onParamsLoaded(Collections.unmodifiableMap(new LinkedHashMap<>(params)));
            }
        } catch (Exception e) {
            Log.e(TAG, "PARAMS_LOAD_FAILED path=" + path + " err=" + e.getMessage());
            if (callback != null) callback.onReadError("Failed to load parameters from file: " + e.getMessage());
        }
    }

    /** Reset a single param by sending PARAM_SET with NaN as the value. */
    public void resetParam(String name) {
        if (!backendReady) {
            if (callback != null) callback.onParamWriteResult(false, name, "Parameter backend not wired yet.");
            return;
        }
        // A reset leaves the local cache unchanged.
        boolean sent = mavlinkCommandManager.sendParamSet(name, Float.NaN);
        if (callback != null) {
            callback.onParamWriteResult(sent, name, sent ? "PARAM_SET reset sent." : "Failed to send PARAM_SET reset.");
        }
    }
}
