package com.jalvabex.odin;

/**
 * One mission waypoint: its sequence number and position (degrees, metres).
 */
public class MissionItem {
    public final int sequence;
    public final double lat;
    public final double lon;
    public final double alt;

    public MissionItem(int sequence, double lat, double lon, double alt) {
        this.sequence = sequence;
        this.lat = lat;
        this.lon = lon;
        this.alt = alt;
    }
}
