package com.jalvabex.odin;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Android-native H.264 RTP decode path.
 *
 * <p>Lifecycle: {@code INTERNAL_VIDEO_DECODER_START} → packets arrive via
 * {@link #onRtpPacket} → feeds a {@link MediaCodec} H.264 decoder →
 * {@code INTERNAL_VIDEO_DECODER_STOP}.
 *
 * <p>{@link #onRtpPacket} copies the packet bytes and offers them to a
 * bounded queue, then returns so the caller's receive loop is never blocked.
 * A dedicated decode background thread dequeues packets and drives
 * {@link MediaCodec}.
 */
public class InternalVideoDecodeManager {

    private static final String TAG = "odin-video-dec";

    // H.264 NAL unit type constants (decoded from the first payload byte).
    private static final int NAL_TYPE_IDR      = 5;
    private static final int NAL_TYPE_SPS      = 7;
    private static final int NAL_TYPE_PPS      = 8;
    private static final int NAL_TYPE_STAP_A   = 24;
    private static final int NAL_TYPE_FU_A     = 28;

    // Annex-B 4-byte start code prepended to each NAL unit before feeding
    // MediaCodec.
    private static final byte[] START_CODE = {0, 0, 0, 1};

    // Log interval: log every N packets at VERBOSE to avoid flooding logcat.
    private static final long PACKET_LOG_INTERVAL = 300;

    // Default resolution used to configure the codec.
    private static final int DEFAULT_WIDTH  = 1280;
    private static final int DEFAULT_HEIGHT = 720;

    // Bounded queue depth. If the decoder falls behind, the oldest packet is
    // dropped (poll()) and the new one inserted (offer()) to bound queue
    // semantics without blocking the receive thread.
    private static final int QUEUE_CAPACITY = 512;

    public interface SourceResolutionListener {
        void onSourceResolutionChanged(int width, int height);
    }

    private final AtomicBoolean running      = new AtomicBoolean(false);
    private final AtomicLong    frameCount   = new AtomicLong(0);
    private final AtomicLong    packetCount  = new AtomicLong(0);

    // Fired by decodeLoop (background thread) whenever the codec reports an
    // actual output-format change (real H.264 resolution parsed from the SPS).
    // volatile so the write is visible across threads without a lock.
    private volatile SourceResolutionListener sourceResolutionListener;

    // Observability fields — written by the decode thread, read by other
    // threads. volatile for cross-thread visibility.
    private volatile boolean seenSps       = false;
    private volatile boolean seenPps       = false;
    private volatile boolean seenIdr       = false;
    private volatile String  status        = "Idle";

    // Bounded packet queue: receive thread (producer) → decode thread (consumer).
    private final BlockingQueue<RtpBuf> rtpQueue =
            new ArrayBlockingQueue<>(QUEUE_CAPACITY);

    private Thread decodeThread = null;

    // FU-A reassembly buffer. Only accessed from the decode background thread.
    private final ByteArrayOutputStream fuaBuffer = new ByteArrayOutputStream(65536);
    private boolean fuaActive = false;

    // MediaCodec — only touched from the decode background thread.
    private MediaCodec codec = null;
    private Surface renderSurface = null;

    private int videoWidth  = DEFAULT_WIDTH;
    private int videoHeight = DEFAULT_HEIGHT;

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    /**
     * Start the decode session with the {@link Surface} that will receive
     * decoded frames. No-op if already running or if the surface is null.
     *
     * @param s the rendering target surface; must be non-null.
     */
    public void start(Surface s) {
        if (running.get()) {
            Log.w(TAG, "INTERNAL_VIDEO_DECODER_START already running — ignored");
            return;
        }
        if (s == null) {
            Log.w(TAG, "INTERNAL_VIDEO_DECODER_START surface=null — ignored");
            return;
        }
        renderSurface = s;
        // A new session waits for its own SPS/PPS and starts with no FU-A unit half assembled.
        seenSps = seenPps = seenIdr = false;
        fuaActive = false;
        running.set(true);
        status = "Starting";
        Log.i(TAG, "INTERNAL_VIDEO_DECODER_START resolution=" + videoWidth + "x" + videoHeight);
        decodeThread = new Thread(this::decodeLoop, "odin-h264-decode");
        decodeThread.setDaemon(true);
        decodeThread.start();
    }

    /**
     * Stop the decode session and join the decode background thread.
     * No-op if not running.
     */
    public void stop() {
        // compareAndSet lets only one caller go through the shutdown steps, so a repeated or
        // concurrent stop() does nothing.
        if (!running.compareAndSet(true, false)) return;
        Log.i(TAG, "INTERNAL_VIDEO_DECODER_STOP");
        status = "Stopped";
        if (decodeThread != null) {
            // The interrupt wakes the decode thread out of its queue poll. Its finally block then
            // releases the codec on that thread.
            decodeThread.interrupt();
            // The join is capped at 2 s so the caller is never blocked for long by a stuck codec
            // call.
            try { decodeThread.join(2_000); } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            decodeThread = null;
        }
        // Cleared after the join so leftover packets are not fed to the codec of a later session.
        rtpQueue.clear();
    }

    /**
     * Set the expected incoming resolution. Takes effect on the next
     * {@link #start} call. Non-positive values are ignored.
     */
    public void setResolution(int w, int h) {
        if (w > 0 && h > 0) { videoWidth = w; videoHeight = h; }
    }

    /** Set the listener notified when the decoder reports the source resolution. */
    public void setSourceResolutionListener(SourceResolutionListener listener) {
        sourceResolutionListener = listener;
    }

    // ── Packet ingestion ──────────────────────────────────────────────────────

    /**
     * Called for each received video packet. Copies the bytes and enqueues
     * them for the decode background thread; returns immediately.
     *
     * @param data   packet buffer (caller retains ownership; reused after return)
     * @param length number of valid bytes in {@code data}
     */
    public void onRtpPacket(byte[] data, int length) {
        // Checked before copying so packets that arrive while stopped, or after stop() has cleared
        // the queue, are not queued.
        if (!running.get()) return;
        if (length < 12) return;  // too short for any RTP header

        // Copy so the shared receive buffer can be reused immediately.
        if (!rtpQueue.offer(new RtpBuf(data, length))) {
            // Queue full: evict the oldest entry and retry (bounded lag behavior).
            rtpQueue.poll();
            rtpQueue.offer(new RtpBuf(data, length));
        }
    }

    /** Returns {@code true} while the decode session is running. */
    public boolean isRunning() { return running.get(); }

    /** Human-readable status string for the debug UI. */
    public String getStatus() { return status; }

    /** Total decoded frames rendered to the surface. */
    public long getFrameCount() { return frameCount.get(); }

    /** Total RTP packets with a valid header and payload. */
    public long getPacketCount() { return packetCount.get(); }

    /** {@code true} once the first SPS NAL unit has been seen. */
    public boolean hasSeenSps() { return seenSps; }

    /** {@code true} once the first PPS NAL unit has been seen. */
    public boolean hasSeenPps() { return seenPps; }

    /** {@code true} once the first IDR (keyframe) NAL unit has been seen. */
    public boolean hasSeenIdr() { return seenIdr; }

    // ── Decode background thread ──────────────────────────────────────────────

    /**
     * Dequeues RTP buffers and drives {@link MediaCodec}.
     * Runs on the "odin-h264-decode" background thread.
     */
    private void decodeLoop() {
        Log.i(TAG, "INTERNAL_VIDEO_FORMAT_RTP_H264 decode thread started");
        status = "Waiting for SPS/PPS";
        try {
            initCodec();
            Log.i(TAG, "INTERNAL_VIDEO_DECODER_SURFACE_READY");
            while (running.get()) {
                RtpBuf buf;
                try {
                    // The 200 ms timeout lets the loop see running=false within about 200 ms even
                    // when no packets arrive.
                    buf = rtpQueue.poll(200, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before leaving the loop so the finally block
                    // runs with the thread's state intact.
                    Thread.currentThread().interrupt();
                    break;
                }
                if (buf == null) continue;  // timeout — check running flag and loop
                processRtpPacket(buf.data, buf.length);
            }
        } catch (Exception e) {
            Log.e(TAG, "INTERNAL_VIDEO_DECODER_ERROR message=" + e.getMessage(), e);
            status = "Video decoder error";
            // The session has ended: isRunning() says so, and start() can begin a new one.
            running.set(false);
        } finally {
            // The codec is released on the thread that created it, both on a normal exit and after
            // an error.
            releaseCodec();
            Log.i(TAG, "INTERNAL_VIDEO_FORMAT_RTP_H264 decode thread exited");
        }
    }

    /**
     * Create and configure the H.264 decoder. Runs on the decode background
     * thread.
     */
    private void initCodec() throws IOException {
        // The width and height are only the configured starting size. The real size comes from the
        // SPS and is reported through INFO_OUTPUT_FORMAT_CHANGED.
        MediaFormat format = MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight);
        // KEY_LOW_LATENCY (API 30+) hints that we want frames rendered as
        // quickly as possible — avoids adding extra buffering latency.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
        }
        codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        codec.configure(format, renderSurface, null, 0);
        codec.start();
        Log.i(TAG, "INTERNAL_VIDEO_DECODER_START codec=" + MediaFormat.MIMETYPE_VIDEO_AVC
                + " " + videoWidth + "x" + videoHeight);
    }

    private void releaseCodec() {
        if (codec != null) {
            try { codec.stop(); }    catch (Exception ignored) {}
            try { codec.release(); } catch (Exception ignored) {}
            codec = null;
        }
    }

    // ── RTP header parsing ────────────────────────────────────────────────────

    private void processRtpPacket(byte[] data, int length) {
        if (length < 12) {
            Log.d(TAG, "RTP_H264_DROP reason=too_short length=" + length);
            return;
        }

        // Example: 0x90 gives version 2, extension bit set and CSRC count 0.
        int v0            = data[0] & 0xFF;
        boolean version2  = ((v0 >> 6) & 0x3) == 2;
        if (!version2) {
            Log.d(TAG, "RTP_H264_DROP reason=bad_version v=" + ((v0 >> 6) & 0x3));
            return;
        }
        boolean hasExt    = (v0 & 0x10) != 0;
        int cc            = v0 & 0x0F;
        boolean marker    = (data[1] & 0x80) != 0;
        int payloadType   = data[1] & 0x7F;
        int sequence      = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
        long timestamp    = ((long)(data[4] & 0xFF) << 24)
                          | ((long)(data[5] & 0xFF) << 16)
                          | ((long)(data[6] & 0xFF) <<  8)
                          |  (long)(data[7] & 0xFF);

        // Fixed 12-byte header plus 4 bytes per CSRC. Example: cc=2 gives offset 20.
        int payloadOffset = 12 + (cc * 4);

        if (hasExt) {
            if (payloadOffset + 4 > length) {
                Log.d(TAG, "RTP_H264_DROP reason=extension_truncated");
                return;
            }
            // The extension header is 4 bytes, and its bytes 2-3 give its length in 32-bit words.
            // Example: extWords=1 moves the offset by 4 + 4 = 8.
            int extWords   = ((data[payloadOffset + 2] & 0xFF) << 8)
                           |  (data[payloadOffset + 3] & 0xFF);
            payloadOffset += 4 + (extWords * 4);
        }

        // Rejecting offset == length guarantees at least one payload byte, which
        // processH264Payload reads as the NAL header.
        if (payloadOffset >= length) {
            Log.d(TAG, "RTP_H264_DROP reason=no_payload offset=" + payloadOffset);
            return;
        }

        // Only packets that pass header parsing are counted. Logging fires on packets 1, 301, 601
        // and so on.
        long pkt = packetCount.incrementAndGet();
        if (pkt % PACKET_LOG_INTERVAL == 1) {
            Log.v(TAG, "RTP_H264_PACKET seq=" + sequence + " ts=" + timestamp
                    + " marker=" + marker + " payloadType=" + payloadType);
        }

        processH264Payload(data, payloadOffset, length - payloadOffset, marker, timestamp);
    }

    // ── H.264 NAL unit extraction ─────────────────────────────────────────────

    private void processH264Payload(byte[] data, int offset, int payloadLen,
                                    boolean marker, long rtpTs) {
        if (payloadLen < 1) {
            Log.d(TAG, "RTP_H264_DROP reason=empty_h264_payload");
            return;
        }

        int nal0    = data[offset] & 0xFF;
        // The low 5 bits are the NAL type. Values 0, 25-27 and 29-31 fall through to the drop
        // branch.
        int nalType = nal0 & 0x1F;

        if (nalType >= 1 && nalType <= 23) {
            handleSingleNal(data, offset, payloadLen, nalType, rtpTs, marker);
        } else if (nalType == NAL_TYPE_FU_A) {
            handleFuA(data, offset, payloadLen, nal0, rtpTs, marker);
        } else if (nalType == NAL_TYPE_STAP_A) {
            handleStapA(data, offset, payloadLen, rtpTs);
        } else {
            // count() was already incremented for this packet, so this logs only when the total is
            // a multiple of 300.
            if (count() % PACKET_LOG_INTERVAL == 0) {
                Log.d(TAG, "RTP_H264_DROP reason=unsupported_nal_type nal_type=" + nalType);
            }
        }
    }

    /**
     * Single-NAL-unit packet: whole payload is one NAL unit.
     * Drop non-parameter-set NAL units until both SPS and PPS have been seen.
     */
    private void handleSingleNal(byte[] data, int offset, int payloadLen,
                                 int nalType, long rtpTs, boolean marker) {
        // Tracked before the readiness gate, so an SPS or PPS can satisfy decoderReady() for the
        // packets that follow.
        trackNalType(nalType);
        boolean isParamSet = (nalType == NAL_TYPE_SPS || nalType == NAL_TYPE_PPS);
        // An IDR is not required here. Slices after SPS and PPS are fed even before the first
        // keyframe.
        if (!isParamSet && !decoderReady()) return;

        byte[] annexB = new byte[START_CODE.length + payloadLen];
        System.arraycopy(START_CODE, 0, annexB, 0, START_CODE.length);
        System.arraycopy(data, offset, annexB, START_CODE.length, payloadLen);
        feedToCodec(annexB, rtpTs, marker);
    }

    /**
     * STAP-A (RFC 6184 §5.7.1): one RTP packet may carry multiple NAL units.
     * Layout: [STAP-A hdr 1B] [NAL size 2B] [NAL 1] [NAL size 2B] [NAL 2] …
     */
    private void handleStapA(byte[] data, int offset, int payloadLen, long rtpTs) {
        int end = offset + payloadLen;
        int pos = offset + 1;  // skip the STAP-A NAL header byte
        // pos + 2 <= end ensures the 2-byte size field can be read. Trailing padding shorter than
        // that is ignored.
        while (pos + 2 <= end) {
            int nalSize = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
            pos += 2;
            // A zero or overrunning size makes the remaining offsets meaningless, so the rest of
            // the packet is dropped.
            if (nalSize <= 0 || pos + nalSize > end) {
                Log.d(TAG, "RTP_H264_DROP reason=stap_a_malformed nalSize=" + nalSize);
                break;
            }
            int nType = data[pos] & 0x1F;
            trackNalType(nType);
            // NAL units that must wait for SPS/PPS are skipped one by one. Later units in the same
            // aggregate are still processed.
            if (!decoderReady() && nType != NAL_TYPE_SPS && nType != NAL_TYPE_PPS) {
                pos += nalSize;
                continue;
            }
            byte[] annexB = new byte[START_CODE.length + nalSize];
            System.arraycopy(START_CODE, 0, annexB, 0, START_CODE.length);
            System.arraycopy(data, pos, annexB, START_CODE.length, nalSize);
            feedToCodec(annexB, rtpTs, false);
            pos += nalSize;
        }
    }

    /**
     * FU-A fragmentation (RFC 6184 §5.8): one NAL unit split across multiple
     * RTP packets. Layout: [FU indicator 1B] [FU header 1B] [fragment data …]
     *
     * <p>On START fragment: begin buffering (with the synthesized start code +
     * reconstructed NAL header). On MIDDLE/END fragments: append payload only.
     * On END fragment or RTP marker bit: feed the fully reassembled NAL unit.
     */
    private void handleFuA(byte[] data, int offset, int payloadLen,
                           int fuIndicator, long rtpTs, boolean marker) {
        if (payloadLen < 2) {
            Log.d(TAG, "RTP_H264_DROP reason=fua_too_short payloadLen=" + payloadLen);
            return;
        }
        int fuHeader  = data[offset + 1] & 0xFF;
        boolean start = (fuHeader & 0x80) != 0;
        boolean end   = (fuHeader & 0x40) != 0;
        int nalType   = fuHeader & 0x1F;

        // Reconstruct the NAL header byte: fuIndicator top 3 bits + fuHeader bottom 5 bits.
        int reconNalHdr = (fuIndicator & 0xE0) | nalType;
        int fragOffset  = offset + 2;
        int fragLen     = payloadLen - 2;

        if (start) {
            Log.v(TAG, "RTP_H264_FUA_START nal_type=" + nalType);
            // A new start fragment discards any NAL unit still being assembled whose end fragment
            // never arrived.
            fuaBuffer.reset();
            fuaActive = true;
            fuaBuffer.write(START_CODE, 0, START_CODE.length);
            fuaBuffer.write(reconNalHdr);
            fuaBuffer.write(data, fragOffset, fragLen);
            // Tracked at the start fragment, so a fragmented SPS or PPS has already set its flag
            // by the time the readiness check runs at the end.
            trackNalType(nalType);
        } else if (fuaActive) {
            fuaBuffer.write(data, fragOffset, fragLen);
            // The RTP marker also closes the unit, so a lost end fragment does not leave the
            // buffer open until the next start.
            if (end || marker) {
                Log.v(TAG, "RTP_H264_FUA_END nal_type=" + nalType
                        + " size=" + fuaBuffer.size());
                // An incomplete parameter-set state discards the assembled unit, but the buffer is
                // still reset below.
                if (decoderReady()) {
                    feedToCodec(fuaBuffer.toByteArray(), rtpTs, true);
                }
                fuaBuffer.reset();
                fuaActive = false;
            }
        } else {
            // Middle or end fragment with no preceding start fragment.
            Log.d(TAG, "RTP_H264_DROP reason=fua_no_start nal_type=" + nalType);
        }
    }

    private void trackNalType(int nalType) {
        if (nalType == NAL_TYPE_SPS && !seenSps) {
            seenSps = true;
            Log.i(TAG, "RTP_H264_SPS_SEEN");
            // Status changes to "Waiting for IDR" only once both parameter sets have been seen,
            // whichever came first. The flags are reset only when a new session starts.
            status = seenPps ? "Waiting for IDR" : "Waiting for SPS/PPS";
        } else if (nalType == NAL_TYPE_PPS && !seenPps) {
            seenPps = true;
            Log.i(TAG, "RTP_H264_PPS_SEEN");
            status = seenSps ? "Waiting for IDR" : "Waiting for SPS/PPS";
        } else if (nalType == NAL_TYPE_IDR && !seenIdr) {
            seenIdr = true;
            Log.i(TAG, "RTP_H264_IDR_SEEN");
        }
    }

    private boolean decoderReady() { return seenSps && seenPps; }

    private long count() { return packetCount.get(); }

    // ── MediaCodec feeding ────────────────────────────────────────────────────

    /**
     * Submit one Annex-B framed NAL unit to the decoder's input queue.
     * If no codec input buffer becomes available within the timeout, the
     * NAL unit is dropped. Runs on the decode background thread.
     */
    private void feedToCodec(byte[] annexB, long rtpTs, boolean isEnd) {
        if (codec == null) return;
        try {
            // If no input buffer frees up within 10 ms, the NAL unit is dropped rather than
            // stalling the queue.
            int inputIdx = codec.dequeueInputBuffer(10_000);  // 10 ms timeout
            if (inputIdx >= 0) {
                ByteBuffer inputBuf = codec.getInputBuffer(inputIdx);
                if (inputBuf != null) {
                    inputBuf.clear();
                    int copyLen = Math.min(annexB.length, inputBuf.remaining());
                    inputBuf.put(annexB, 0, copyLen);
                    // RTP 90 kHz timestamp → microseconds for MediaCodec PTS.
                    long ptsUs = rtpTs * 1_000L / 90L;
                    // No buffer flags are set, SPS/PPS included.
                    codec.queueInputBuffer(inputIdx, 0, copyLen, ptsUs, 0);
                }
            }
            // Draining runs even when no input buffer was free. Releasing output buffers is what
            // lets the codec free its input buffers.
            drainOutput();
        } catch (Exception e) {
            // Non-fatal: a single codec error should not kill the session.
            Log.w(TAG, "INTERNAL_VIDEO_DECODER_ERROR message=" + e.getMessage());
            // The exception is caught per NAL unit, so the decode loop keeps running and later NAL
            // units are still fed.
            status = "Video decoder error";
        }
    }

    /**
     * Drain all ready output buffers from the decoder.
     * On {@link MediaCodec#INFO_OUTPUT_FORMAT_CHANGED}, updates the status,
     * logs the new format and reports the decoded resolution to the listener.
     * Runs on the decode background thread.
     */
    private void drainOutput() {
        if (codec == null) return;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            // Timeout 0 makes the drain non-blocking. Only frames that are already ready are
            // taken.
            int outIdx = codec.dequeueOutputBuffer(info, 0);
            if (outIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            } else if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat fmt = codec.getOutputFormat();
                Log.i(TAG, "INTERNAL_VIDEO_FORMAT_RTP_H264 format_changed: " + fmt);
                status = "Video RTP/H264";
                // Extract real H.264 resolution from the codec (parsed from SPS).
                if (fmt.containsKey(MediaFormat.KEY_WIDTH)
                        && fmt.containsKey(MediaFormat.KEY_HEIGHT)) {
                    int w = fmt.getInteger(MediaFormat.KEY_WIDTH);
                    int h = fmt.getInteger(MediaFormat.KEY_HEIGHT);
                    // Copied to a local so a concurrent setSourceResolutionListener(null) cannot
                    // cause a null dereference between the check and the call. The callback runs
                    // on the decode thread.
                    SourceResolutionListener srl = sourceResolutionListener;
                    if (srl != null) srl.onSourceResolutionChanged(w, h);
                }
            } else if (outIdx >= 0) {
                // Render the frame; the codec composites it onto the Surface.
                codec.releaseOutputBuffer(outIdx, true);
                long fc = frameCount.incrementAndGet();
                if (fc % 60 == 1) {  // log every ~2 s at 30 fps
                    Log.i(TAG, "INTERNAL_VIDEO_FRAME_DECODED count=" + fc);
                }
                status = "Video RTP/H264 frames=" + fc + " pkts=" + packetCount.get();
            } else {
                // Any other negative info code ends this drain. The remaining output is picked up
                // after the next feed.
                break;
            }
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /** One copied RTP buffer for the decode queue. */
    private static final class RtpBuf {
        final byte[] data;
        final int    length;
        RtpBuf(byte[] src, int len) {
            // Only the first len bytes are copied, always starting at index 0 of the source.
            this.data   = new byte[len];
            System.arraycopy(src, 0, this.data, 0, len);
            this.length = len;
        }
    }

}
