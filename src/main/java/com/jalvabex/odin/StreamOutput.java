package com.jalvabex.odin;

/**
 * Immutable data model for a single output endpoint:
 * an IP address with a MAVLink port and a video port.
 */
public class StreamOutput {

    public final String  id;
    public final String  name;        // optional display label
    public final String  ip;
    public final int     mavlinkPort;
    public final int     videoPort;
    /**
     * Disabled outputs stay in the saved list with this flag false rather than being removed.
     */
    public final boolean enabled;     // false = persisted but shown as disabled

    public StreamOutput(String id, String name, String ip, int mavlinkPort, int videoPort,
                        boolean enabled) {
        this.id          = id;
        this.name        = name;
        this.ip          = ip;
        this.mavlinkPort = mavlinkPort;
        this.videoPort   = videoPort;
        this.enabled     = enabled;
    }

    /** Returns a copy of this output with the enabled flag changed. */
    public StreamOutput withEnabled(boolean enabled) {
        // Keeps the same id, so lookups and updates by id still find the copy.
        return new StreamOutput(id, name, ip, mavlinkPort, videoPort, enabled);
    }

    @Override
    public String toString() {
        // Falls back to the IP when the name is null or empty.
        String label = (name != null && !name.isEmpty()) ? name : ip;
        return label + "  MAV:" + mavlinkPort + "  VID:" + videoPort
               + (enabled ? "" : "  [disabled]");
    }
}
