package com.jalvabex.odin;

import android.util.Log;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Receiver for the Android-native internal video path.
 *
 * <p>Counts incoming video packets, guesses their format from the first
 * packet's leading bytes, and forwards every packet to an optional
 * {@link InternalVideoDecodeManager}.
 *
 * <h3>Format detection</h3>
 * <ul>
 *   <li>0x47 ('G') → MPEG-TS</li>
 *   <li>0x00 0x00 0x00 0x01 or 0x00 0x00 0x01 → H.264 Annex B</li>
 *   <li>Top two bits of first byte == 0b10 → RTP</li>
 *   <li>Anything else → UNKNOWN (shown as a diagnostic string)</li>
 * </ul>
 */
public class InternalVideoReceiver implements CommsLinkManager.PacketListener {

    private static final String TAG = "odin-video-rx";

    // Rate-measurement window: compute packets/sec over 2-second windows.
    private static final long RATE_WINDOW_MS = 2000L;

    /**
     * Lightweight callback interface for packet status updates.
     */
    public interface StatusListener {
        /**
         * Called from the receive thread on every packet.  Implementations
         * MUST NOT block.
         *
         * @param totalPackets cumulative packet count (monotonically increasing).
         * @param isReceiving  true if at least one packet has been received.
         */
        void onVideoStatus(long totalPackets, boolean isReceiving);
    }

    private volatile StatusListener statusListener = null;

    private volatile boolean started = false;
    private final AtomicLong packetCount = new AtomicLong(0);
    private final AtomicLong bytesReceived = new AtomicLong(0);

    // Forwarding target — the decode manager that feeds the hardware H.264 decoder.
    private volatile InternalVideoDecodeManager decodeManager = null;

    // Observable state for debug UI.
    private volatile boolean receiving = false;
    private volatile long    lastPacketTimeMs = 0L;
    private volatile String  detectedFormat   = "UNKNOWN";
    private volatile boolean formatProbed     = false;
    private volatile float   packetsPerSecond = 0f;

    // Rate window bookkeeping — only touched from the receive thread.
    private long rateWindowStartMs = 0L;
    private long rateWindowCount   = 0L;

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Set the listener that will be notified on every received packet.
     * Pass {@code null} to clear.
     */
    public void setStatusListener(StatusListener listener) {
        this.statusListener = listener;
    }

    /**
     * Wire a {@link InternalVideoDecodeManager} so every received packet is also
     * forwarded into the H.264 hardware decoder pipeline.  Pass {@code null} to
     * disconnect the decoder (receiver continues counting packets without decoding).
     */
    public void setDecodeManager(InternalVideoDecodeManager dm) {
        this.decodeManager = dm;
    }

    /**
     * Marks the receiver as started and prints the startup log line once.
     */
    public void onStarted() {
        if (!started) {
            started = true;
            Log.i(TAG, "INTERNAL_VIDEO_RX_STARTED port=5600");
        }
    }

    /**
     * Return the cumulative number of packets received.
     */
    public long getPacketCount() {
        return packetCount.get();
    }

    /**
     * Return the cumulative number of bytes received across all packets.
     */
    public long getBytesReceived() {
        return bytesReceived.get();
    }

    /**
     * Return {@code true} if at least one packet has been received.
     */
    public boolean isReceiving() {
        return receiving;
    }

    /**
     * Return the {@link System#currentTimeMillis()} of the last received packet,
     * or {@code 0} if no packet has arrived.
     */
    public long getLastPacketTimeMs() {
        return lastPacketTimeMs;
    }

    /**
     * Return a short human-readable string describing the packet format seen
     * on the first received packet.  Examples: {@code "MPEG_TS"},
     * {@code "ANNEXB_H264"}, {@code "RTP_H264"}, {@code "UNKNOWN"}.
     */
    public String getDetectedFormat() {
        return detectedFormat;
    }

    /**
     * Return the incoming packet rate in packets/second measured over the
     * last completed {@link #RATE_WINDOW_MS} window.
     */
    public float getPacketsPerSecond() {
        return packetsPerSecond;
    }

    // ── PacketListener ────────────────────────────────────────────────────────

    /**
     * Called for each received UDP video packet.  Counts the packet, logs
     * diagnostics on the first packet, forwards it to the decode manager,
     * and notifies the optional {@link StatusListener}.
     */
    @Override
    public void onPacket(byte[] data, int length) {
        try {
            // Lazy start if onStarted() was not called.
            if (!started) {
                started = true;
                Log.i(TAG, "INTERNAL_VIDEO_RX_STARTED port=5600");
            }

            long total = packetCount.incrementAndGet();
            bytesReceived.addAndGet(length);
            lastPacketTimeMs = System.currentTimeMillis();
            Log.v(TAG, "INTERNAL_VIDEO_PACKET bytes=" + length + " total=" + total);

            // Update packets-per-second rate (measured over 2 s windows).
            long nowMs = lastPacketTimeMs;
            // 0 marks "no window yet". The first packet opens the window and is counted in it.
            if (rateWindowStartMs == 0L) rateWindowStartMs = nowMs;
            rateWindowCount++;
            long elapsed = nowMs - rateWindowStartMs;
            if (elapsed >= RATE_WINDOW_MS) {
                // Example: 120 packets in a 2000 ms window give 60.0 packets/s. The value is
                // updated only when a packet arrives after the window ends, so it stays at its
                // last value once traffic stops.
                packetsPerSecond = (float) (rateWindowCount * 1000L) / (float) elapsed;
                rateWindowStartMs = nowMs;
                rateWindowCount   = 0;
            }

            // Probe format from the very first packet so the startup log
            // line is immediately useful for diagnosing the stream type.
            if (!formatProbed) {
                // Set before probing, so a probe that throws is not retried on later packets. Only
                // the first packet is ever probed.
                formatProbed = true;
                probePacketFormat(data, length);
            }

            if (!receiving) {
                receiving = true;
                Log.i(TAG, "INTERNAL_VIDEO_RX_RECEIVING first_packet bytes=" + length);
            }

            // Feed the hardware H.264 decoder if one is wired up.
            InternalVideoDecodeManager dm = decodeManager;
            // Every packet is forwarded whatever format was detected. The decode manager itself
            // drops anything shorter than 12 bytes.
            if (dm != null) dm.onRtpPacket(data, length);

            // Notify UI listener (if set).  Must not block.
            StatusListener listener = statusListener;
            if (listener != null) {
                // Runs on the receive thread for every packet, so a slow listener delays packet
                // reception.
                listener.onVideoStatus(total, true);
            }
        } catch (Exception e) {
            // Safety net — packet callbacks must never propagate exceptions.
            Log.w(TAG, "INTERNAL_VIDEO_ERROR " + e.getMessage());
        }
    }

    // ── Format detection ──────────────────────────────────────────────────────

    /**
     * Probe the first bytes of the packet to determine the video format and
     * log it.  Called once on the very first received packet.
     *
     * @param data   raw packet bytes.
     * @param length number of valid bytes (always {@code <= data.length}).
     */
    private void probePacketFormat(byte[] data, int length) {
        if (length < 1) {
            Log.i(TAG, "INTERNAL_VIDEO_PROBE length=0 — cannot determine format");
            return;
        }

        // Build a hex dump of the first 16 bytes for diagnostics.
        int showBytes = Math.min(16, length);
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < showBytes; i++) {
            if (i > 0) hex.append(' ');
            hex.append(String.format("%02x", data[i] & 0xFF));
        }
        Log.i(TAG, "INTERNAL_VIDEO_PROBE length=" + length + " first16=" + hex);

        // Guess the format from the first byte / magic bytes.
        String fmt;
        // A leading 0x47 is matched first. Its top bits are 01, so it can never be mistaken for
        // RTP.
        if ((data[0] & 0xFF) == 0x47) {
            // MPEG-TS sync byte (188-byte packets start with 0x47 = 'G').
            fmt = "MPEG_TS";
        } else if (length >= 4
                && (data[0] & 0xFF) == 0x00
                && (data[1] & 0xFF) == 0x00
                && (data[2] & 0xFF) == 0x00
                && (data[3] & 0xFF) == 0x01) {
            // H.264 Annex B — 4-byte start code (NAL unit).
            fmt = "ANNEXB_H264";
        } else if (length >= 3
                && (data[0] & 0xFF) == 0x00
                && (data[1] & 0xFF) == 0x00
                && (data[2] & 0xFF) == 0x01) {
            // H.264 Annex B — 3-byte start code.
            fmt = "ANNEXB_H264";
        } else if (length >= 2
                && ((data[0] & 0xC0) == 0x80)) {
            // RTP version 2 (top two bits of the first byte are 0b10).
            // Extract the payload type from the low 7 bits of byte 1.
            int pt = data[1] & 0x7F;
            // Any payload type from 96 to 99 is labelled RTP_H264 without checking the payload.
            // Other types show as, for example, "RTP_PT33".
            if (pt >= 96 && pt <= 99) {
                // Dynamic payload types commonly used for H.264.
                fmt = "RTP_H264";
            } else {
                fmt = "RTP_PT" + pt;
            }
        } else {
            fmt = "UNKNOWN";
        }

        detectedFormat = fmt;
        Log.i(TAG, "INTERNAL_VIDEO_FORMAT_GUESS " + fmt);
    }

}
