/*
 * Carries one immutable reading of streaming health for the UI. It holds the radio state, whether
 * the native thread and the USB file descriptor are up, packet counts, and the last receive and
 * send times. It also holds the restart count and the latest error and restart reason, which may
 * be null.
 */
package com.jalvabex.odin;

/** Snapshot of streaming health passed to the UI. */
public final class RadioHealth {
    public final RadioState state;
    public final boolean    nativeThreadAlive;
    public final boolean    usbFdValid;
    public final long       rxPackets;
    public final long       txPackets;
    public final long       lastRxTimeMs;
    public final long       lastTxTimeMs;
    public final int        restartCount;
    /** Most recent error message, if any. */
    public final String     lastError;
    /** Reason for the most recent restart, if any. */
    public final String     lastRestartReason;

    public RadioHealth(RadioState state, boolean nativeThreadAlive, boolean usbFdValid,
                       long rxPackets, long txPackets,
                       long lastRxTimeMs, long lastTxTimeMs,
                       int restartCount, String lastError, String lastRestartReason) {
        this.state             = state;
        this.nativeThreadAlive = nativeThreadAlive;
        this.usbFdValid        = usbFdValid;
        this.rxPackets         = rxPackets;
        this.txPackets         = txPackets;
        this.lastRxTimeMs      = lastRxTimeMs;
        this.lastTxTimeMs      = lastTxTimeMs;
        this.restartCount      = restartCount;
        this.lastError         = lastError;
        this.lastRestartReason = lastRestartReason;
    }

    @Override
    public String toString() {
        // Leaves out both last-activity times and lastRestartReason, so log lines built from it do
        // not show them; a null lastError prints as "null".
        return "RadioHealth{state=" + state
                + " native=" + nativeThreadAlive
                + " usb=" + usbFdValid
                + " rx=" + rxPackets
                + " tx=" + txPackets
                + " restarts=" + restartCount
                + " err=" + lastError + "}";
    }
}
