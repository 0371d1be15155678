/*
 * Carries one port's statistics: a failure flag, received packet and byte totals, forwarded packet
 * and byte totals, and the source IP, port and millisecond time of the last receipt. Every field
 * is final and assigned once by the constructor without validation, so an instance is a fixed
 * snapshot; nothing rejects a null lastRxIp.
 */
package com.jalvabex.odin;

public class EndpointPortStats {
    public final int port;
    public final boolean rxFailed;
    public final long rxPackets;
    public final long rxBytes;
    public final long forwardedToTxPackets;
    public final long forwardedToTxBytes;
    public final String lastRxIp;
    public final int lastRxPort;
    public final long lastRxTimeMs;

    public EndpointPortStats(int port,
                             boolean rxFailed,
                             long rxPackets,
                             long rxBytes,
                             long forwardedToTxPackets,
                             long forwardedToTxBytes,
                             String lastRxIp,
                             int lastRxPort,
                             long lastRxTimeMs) {
        this.port = port;
        this.rxFailed = rxFailed;
        this.rxPackets = rxPackets;
        this.rxBytes = rxBytes;
        this.forwardedToTxPackets = forwardedToTxPackets;
        this.forwardedToTxBytes = forwardedToTxBytes;
        this.lastRxIp = lastRxIp;
        this.lastRxPort = lastRxPort;
        this.lastRxTimeMs = lastRxTimeMs;
    }
}
