/*
 * Holds a list of devices, a current selection and a single listener. refreshDevices pushes a
 * read-only view of the list to the listener, and results reach callers only through that
 * callback. Each method that notifies does nothing while no callback is set.
 */
package com.jalvabex.odin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CanDeviceManager {

    public interface CanDeviceCallback {
        void onDeviceListChanged(List<CanDevice> devices);
        void onParamOperationResult(boolean success, String message);
    }

    /**
     * Only this class can change the list. getDevices and refreshDevices hand out unmodifiable
     * views, which still reflect any later changes.
     */
    private final List<CanDevice> devices = new ArrayList<>();
    /**
     * selectDevice stores any device, or null, without checking that it is in the list.
     */
    private CanDevice selectedDevice = null;
    private CanDeviceCallback callback;

    /**
     * Holds only one listener: a new one replaces the old, and null silences all notifications.
     */
    public void setCallback(CanDeviceCallback callback) {
        this.callback = callback;
    }

    public List<CanDevice> getDevices() {
        return Collections.unmodifiableList(devices);
    }

    public void selectDevice(CanDevice device) {
        this.selectedDevice = device;
    }

    public CanDevice getSelectedDevice() {
        return selectedDevice;
    }

    public void refreshDevices() {
        if (callback != null) {
            callback.onDeviceListChanged(Collections.unmodifiableList(devices));
        }
    }

    public void readParams() {
        if (callback != null) {
            callback.onParamOperationResult(
                    false,
                    "CAN param backend not wired yet."
            );
        }
    }

    public void writeParam(String paramName, String paramValue) {
        if (callback != null) {
            callback.onParamOperationResult(
                    false,
                    "CAN param backend not wired yet."
            );
        }
    }

    public void restartNode() {
        // Not implemented.
    }

    public void changeNodeId(int newNodeId) {
        // Not implemented.
    }
}
