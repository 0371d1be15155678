/*
 * Mutable description of one bus node: a numeric id, a name, firmware and hardware version
 * strings, health and mode text, and an online flag. Each field has a plain getter and setter. A
 * new instance starts with id -1, "Unknown" text and online false, and summaryLine turns the node
 * into a one-line display string.
 */
package com.jalvabex.odin;

public class CanDevice {
    private int nodeId;
    private String deviceName;
    private String firmwareVersion;
    private String hardwareVersion;
    private String health;
    private String mode;
    private boolean online;

    /**
     * An id of -1 marks "no device"; summaryLine treats any negative id this way.
     */
    public CanDevice() {
        this.nodeId = -1;
        this.deviceName = "Unknown";
        this.firmwareVersion = "Unknown";
        this.hardwareVersion = "Unknown";
        this.health = "Unknown";
        this.mode = "Unknown";
        this.online = false;
    }

    /**
     * Chains to the no-arg constructor, so the version, health and mode fields still read
     * "Unknown" and online stays false.
     */
    public CanDevice(int nodeId, String deviceName) {
        this();
        this.nodeId = nodeId;
        this.deviceName = deviceName;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public String getHealth() {
        return health;
    }

    public void setHealth(String health) {
        this.health = health;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    /**
     * Any negative id, not only -1, gives the placeholder. Otherwise node 12 named "Pump" with
     * default health gives "Node 12  |  Pump  |  Unknown".
     */
    public String summaryLine() {
        if (nodeId < 0) {
            return "No device selected";
        }

        return "Node " + nodeId + "  |  " + deviceName + "  |  " + health;
    }
}
