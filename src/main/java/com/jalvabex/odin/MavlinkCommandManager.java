/*
 * Builds MAVLink 2 frames for COMMAND_LONG, PARAM_SET and PARAM_REQUEST_LIST and sends each one as
 * a UDP datagram to the local TX port. Each public send method builds a little-endian payload.
 * frame() wraps it with header, sequence and checksum under the object's lock, and send() hands
 * the bytes to one daemon thread and waits for the result. The sequence counter is the only state
 * shared between callers, which is why frame() is synchronized.
 */
package com.jalvabex.odin;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Encodes the ground station's MAVLink 2 commands and sends each frame as one UDP datagram to
 * the radio's TX port on 127.0.0.1 (CommsLinkManager.MAVLINK_TX_PORT).
 *
 * Frames come from system 255, component 190, to target system 1, component 1, with a running
 * sequence number and the X.25 (CRC-16/MCRF4XX) checksum over the frame and the message's
 * CRC_EXTRA. Every send method returns whether the datagram was sent.
 */
public class MavlinkCommandManager {

    private static final String TAG = "MavlinkCmd";

    static final int GCS_SYSTEM_ID = 255;
    static final int GCS_COMPONENT_ID = 190;
    static final int TARGET_SYSTEM = 1;
    static final int TARGET_COMPONENT = 1;

    private static final int STX_V2 = 0xFD;
    private static final int MSG_PARAM_REQUEST_LIST = 21;
    private static final int MSG_PARAM_SET = 23;
    private static final int MSG_COMMAND_LONG = 76;
    private static final int CRC_EXTRA_PARAM_REQUEST_LIST = 159;
    private static final int CRC_EXTRA_PARAM_SET = 168;
    private static final int CRC_EXTRA_COMMAND_LONG = 152;
    private static final int MAV_PARAM_TYPE_REAL32 = 9;
    static final int MAV_CMD_DO_SET_HOME = 179;
    static final int MAV_CMD_DO_REPOSITION = 192;
    static final int MAV_CMD_DO_SET_ROI_LOCATION = 195;
    private static final int PARAM_ID_LEN = 16;
    /**
     * How long send() waits for the datagram to go out; a later finish counts as a failure.
     */
    private static final long SEND_TIMEOUT_MS = 1000;

    // Sends run off the caller's thread (Android forbids network I/O on the main thread)
    private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        // A daemon thread does not keep the process alive, and a single thread sends frames in the
        // order they were submitted.
        Thread t = new Thread(r, "mavlink-cmd-tx");
        t.setDaemon(true);
        return t;
    });
    /**
     * MAVLink sequence byte, 0..255, read and advanced only inside frame(); after 255 it wraps to
     * 0.
     */
    private int sequence = 0;

    public boolean sendMotorTestCommand(int motorNumber, float throttlePercent, float durationSeconds) {
        // Fills the motor test's first four params with motor number, throttle type, throttle
        // value and duration; the last three are 0.
        return sendCommandLong(MotorTestManager.MAV_CMD_DO_MOTOR_TEST, motorNumber,
                MotorTestManager.MOTOR_TEST_THROTTLE_TYPE_PERCENT, throttlePercent, durationSeconds, 0, 0, 0);
    }

    /** MAV_CMD_DO_SET_HOME at the given position (param1 0: use the position given). */
    public boolean sendSetHome(double lat, double lon, double alt) {
        return sendCommandLong(MAV_CMD_DO_SET_HOME, 0, 0, 0, 0, (float) lat, (float) lon, (float) alt);
    }

    /** MAV_CMD_DO_REPOSITION: fly to the position at the default speed. */
    public boolean sendReposition(double lat, double lon, double alt) {
        return sendCommandLong(MAV_CMD_DO_REPOSITION, -1, 0, 0, 0, (float) lat, (float) lon, (float) alt);
    }

    /** MAV_CMD_DO_SET_ROI_LOCATION: point the camera at the position. */
    public boolean sendSetRoiLocation(double lat, double lon, double alt) {
        return sendCommandLong(MAV_CMD_DO_SET_ROI_LOCATION, 0, 0, 0, 0, (float) lat, (float) lon, (float) alt);
    }

    public boolean sendParamRequestList() {
        // PARAM_REQUEST_LIST carries only the target system and component, a 2-byte payload.
        byte[] payload = {(byte) TARGET_SYSTEM, (byte) TARGET_COMPONENT};
        return send(frame(MSG_PARAM_REQUEST_LIST, CRC_EXTRA_PARAM_REQUEST_LIST, payload));
    }

    public boolean sendParamSet(String name, float value) {
        // PARAM_SET layout: float value at 0, target system at 4, component at 5, 16-byte name at
        // 6..21 and type at 22, 23 bytes in all.
        ByteBuffer payload = ByteBuffer.allocate(23).order(ByteOrder.LITTLE_ENDIAN);
        payload.putFloat(value);
        payload.put((byte) TARGET_SYSTEM).put((byte) TARGET_COMPONENT);
        byte[] id = name.getBytes(StandardCharsets.US_ASCII);
        // Names longer than 16 bytes are cut to 16; shorter ones leave the remaining bytes zero,
        // because allocate() zero-fills the buffer.
        payload.put(id, 0, Math.min(id.length, PARAM_ID_LEN));
        // Skips any unused name bytes so the type always lands at offset 22.
        payload.position(22);
        payload.put((byte) MAV_PARAM_TYPE_REAL32);
        return send(frame(MSG_PARAM_SET, CRC_EXTRA_PARAM_SET, payload.array()));
    }

    private boolean sendCommandLong(int command, float... params) {
        // COMMAND_LONG layout: seven floats at 0..27, command as uint16 at 28, target system at
        // 30, component at 31 and confirmation 0 at 32, 33 bytes in all; every caller here passes
        // exactly seven params.
        ByteBuffer payload = ByteBuffer.allocate(33).order(ByteOrder.LITTLE_ENDIAN);
        for (float p : params) payload.putFloat(p);
        payload.putShort((short) command);
        payload.put((byte) TARGET_SYSTEM).put((byte) TARGET_COMPONENT).put((byte) 0);
        return send(frame(MSG_COMMAND_LONG, CRC_EXTRA_COMMAND_LONG, payload.array()));
    }

    private synchronized byte[] frame(int msgId, int crcExtra, byte[] payload) {
        // 10-byte header, then the payload, then 2 CRC bytes, so a COMMAND_LONG frame is 10 + 33 +
        // 2 = 45 bytes. Bytes 2 and 3 (incompat and compat flags) stay zero, so no signature
        // follows.
        byte[] frame = new byte[10 + payload.length + 2];
        frame[0] = (byte) STX_V2;
        frame[1] = (byte) payload.length;
        frame[4] = (byte) sequence;
        sequence = (sequence + 1) & 0xFF;
        frame[5] = (byte) GCS_SYSTEM_ID;
        frame[6] = (byte) GCS_COMPONENT_ID;
        // The message id is 24-bit little-endian, so 76 is written as 76, 0, 0.
        frame[7] = (byte) msgId;
        frame[8] = (byte) (msgId >> 8);
        frame[9] = (byte) (msgId >> 16);
        System.arraycopy(payload, 0, frame, 10, payload.length);
        // The checksum skips the start byte: it covers 9 + payload.length bytes from offset 1, and
        // the result is stored low byte first.
        int crc = crc(frame, 1, 9 + payload.length, crcExtra);
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) (crc >> 8);
        return frame;
    }

    /** CRC-16/MCRF4XX (MAVLink's X.25) over data[offset, offset+length), then CRC_EXTRA. */
    private static int crc(byte[] data, int offset, int length, int crcExtra) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) crc = crcAccumulate(crc, data[i]);
        return crcAccumulate(crc, (byte) crcExtra);
    }

    private static int crcAccumulate(int crc, byte b) {
        // Folds one byte into the running 16-bit checksum with the per-byte step of MAVLink's X.25
        // checksum; the final mask keeps 16 bits.
        int tmp = (b & 0xFF) ^ (crc & 0xFF);
        tmp = (tmp ^ (tmp << 4)) & 0xFF;
        return ((crc >> 8) ^ (tmp << 8) ^ (tmp << 3) ^ (tmp >> 4)) & 0xFFFF;
    }

    private boolean send(byte[] frame) {
        try {
            // Opens a socket on an ephemeral local port for each datagram and closes it with
            // try-with-resources. A failure inside the task reaches the caller as an
            // ExecutionException from get().
            return sender.submit(() -> {
                try (DatagramSocket socket = new DatagramSocket()) {
                    socket.send(new DatagramPacket(frame, frame.length,
                            InetAddress.getByName("127.0.0.1"), CommsLinkManager.MAVLINK_TX_PORT));
                }
                return true;
            }).get(SEND_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // A timeout, an interruption and a socket error all end here and return false.
            Log.w(TAG, "MAVLINK_CMD_SEND_FAILED " + e.getMessage());
            return false;
        }
    }
}
