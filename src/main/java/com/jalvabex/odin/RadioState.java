package com.jalvabex.odin;

/**
 * Streaming/radio state.
 */
public enum RadioState {
    /** USB device not present. */
    OFFLINE,
    /** USB device present; awaiting USB permission. */
    WAITING_USB_PERMISSION,
    /** USB permission granted; ready to start. */
    USB_READY,
    /** Starting up. */
    STARTING,
    /** Streaming is active. */
    RUNNING,
    /** Recoverable issue detected. */
    DEGRADED,
    /** A restart is in progress. */
    RESTARTING,
    /** Shutdown in progress. */
    STOPPING,
    /** Unrecoverable fault. */
    ERROR
}
