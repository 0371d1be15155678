package com.jalvabex.odin;

import android.net.Uri;
import android.util.Log;

/**
 * MaintenanceManager — stub implementation that only logs requests
 * and holds placeholder link and CAN node states.
 */
public class MaintenanceManager {

    private static final String TAG = "MaintenanceMgr";

    // ── Status enums ─────────────────────────────────────────────
    public enum DroneLinkStatus {
        UNKNOWN,
        CONNECTED,
        DISCONNECTED
    }

    public enum CanBusStatus {
        UNKNOWN,
        DETECTED,
        NOT_DETECTED
    }

    public enum CanNodeStatus {
        UNKNOWN,
        ONLINE,
        MISSING
    }

    // ── Internal state ───────────────────────────────────────────
    private DroneLinkStatus droneLinkStatus = DroneLinkStatus.DISCONNECTED;
    private CanBusStatus    canBusStatus    = CanBusStatus.UNKNOWN;
    private CanNodeStatus   node1Status     = CanNodeStatus.UNKNOWN;
    private CanNodeStatus   node2Status     = CanNodeStatus.UNKNOWN;

    // ── Public API ───────────────────────────────────────────────

    /**
     * Check if the drone link is reachable.
     * Currently: no-op stub that only logs.
     */
    public void refreshDroneLinkStatus() {
        // No status field changes here. The getters keep returning whatever simulateConnected last
        // set.
        Log.d(TAG, "refreshDroneLinkStatus() — stub, no-op");
    }

    /**
     * Check status of CAN nodes on the drone.
     * Currently: no-op stub that only logs.
     */
    public void refreshCanNodeStatus() {
        Log.d(TAG, "refreshCanNodeStatus() — stub, no-op");
    }

    /**
     * Update gimbal firmware on CAN node.
     * Currently: stub — logs intent only.
     */
    public void updateGimbalFirmware(int nodeId, Uri filePath) {
        // The Uri is only formatted into the log message and never read. nodeId is not checked
        // against the two tracked nodes.
        Log.i(TAG, "updateGimbalFirmware(nodeId=" + nodeId + ", uri=" + filePath + ") — MAVLink CAN update not implemented yet");
    }

    /**
     * Update gimbal parameters on CAN node.
     * Currently: stub — logs intent only.
     */
    public void updateGimbalParams(int nodeId, Uri filePath) {
        Log.i(TAG, "updateGimbalParams(nodeId=" + nodeId + ", uri=" + filePath + ") — MAVLink CAN update not implemented yet");
    }

    // ── Getters ──────────────────────────────────────────────────

    public DroneLinkStatus getDroneLinkStatus() { return droneLinkStatus; }
    public CanBusStatus getCanBusStatus()       { return canBusStatus; }
    public CanNodeStatus getNode1Status()       { return node1Status; }
    public CanNodeStatus getNode2Status()       { return node2Status; }

    /**
     * Switches all statuses between the simulated CONNECTED and
     * DISCONNECTED placeholder states.
     */
    public void simulateConnected(boolean connected) {
        // Both branches set all four fields together, so link, bus and node statuses never mix the
        // two states after a call.
        if (connected) {
            droneLinkStatus = DroneLinkStatus.CONNECTED;
            canBusStatus    = CanBusStatus.DETECTED;
            node1Status     = CanNodeStatus.ONLINE;
            node2Status     = CanNodeStatus.ONLINE;
        } else {
            droneLinkStatus = DroneLinkStatus.DISCONNECTED;
            canBusStatus    = CanBusStatus.UNKNOWN;
            node1Status     = CanNodeStatus.UNKNOWN;
            node2Status     = CanNodeStatus.UNKNOWN;
        }
        Log.d(TAG, "simulateConnected(" + connected + ")");
    }
}
