/*
 * Immutable snapshot of communication-link counters. It holds packet and byte totals for the
 * downlink, uplink and forwarding paths, the time of the latest event on each path, and the last
 * error text. Every field is final and set once by the constructor, so a reader never sees values
 * change after it gets the object.
 */
package com.jalvabex.odin;

public class CommsLinkStats {

    public final long mavDownlinkPackets;
    public final long videoDownlinkPackets;
    public final long uplinkRxPackets;
    public final long endpointRxBytes;
    /**
     * The accepted, rejected and injected counts are kept apart from uplinkRxPackets, and no
     * arithmetic relation between them is enforced here.
     */
    public final long uplinkAcceptedPackets;
    public final long uplinkRejectedPackets;
    public final long uplinkInjectedPackets;
    public final long forwardedToTxBytes;
    /**
     * These four fields are millisecond timestamps of the latest event on each path. Their clock
     * base, and the value used before any event, are chosen by whoever builds the snapshot.
     */
    public final long lastMavDownlinkTimeMs;
    public final long lastVideoDownlinkTimeMs;
    public final long lastUplinkRxTimeMs;
    public final long lastUplinkInjectedTimeMs;
    /**
     * May be null; nothing here checks or replaces it.
     */
    public final String lastError;

    /**
     * The parameters follow the field order. Twelve long parameters in a row can be swapped
     * without any compile error, so callers must pass them in exactly this sequence.
     */
    public CommsLinkStats(
            long mavDownlinkPackets,
            long videoDownlinkPackets,
            long uplinkRxPackets,
            long endpointRxBytes,
            long uplinkAcceptedPackets,
            long uplinkRejectedPackets,
            long uplinkInjectedPackets,
            long forwardedToTxBytes,
            long lastMavDownlinkTimeMs,
            long lastVideoDownlinkTimeMs,
            long lastUplinkRxTimeMs,
            long lastUplinkInjectedTimeMs,
            String lastError
    ) {
        this.mavDownlinkPackets = mavDownlinkPackets;
        this.videoDownlinkPackets = videoDownlinkPackets;
        this.uplinkRxPackets = uplinkRxPackets;
        this.endpointRxBytes = endpointRxBytes;
        this.uplinkAcceptedPackets = uplinkAcceptedPackets;
        this.uplinkRejectedPackets = uplinkRejectedPackets;
        this.uplinkInjectedPackets = uplinkInjectedPackets;
        this.forwardedToTxBytes = forwardedToTxBytes;
        this.lastMavDownlinkTimeMs = lastMavDownlinkTimeMs;
        this.lastVideoDownlinkTimeMs = lastVideoDownlinkTimeMs;
        this.lastUplinkRxTimeMs = lastUplinkRxTimeMs;
        this.lastUplinkInjectedTimeMs = lastUplinkInjectedTimeMs;
        this.lastError = lastError;
    }
}
