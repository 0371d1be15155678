/*
 * Lets tests act as the drone over loopback UDP. bind opens listening sockets with a short
 * timeout, send and receive move single datagrams, and mavlink with its builders wraps payloads
 * into MAVLink 2 frames. Frames sent by the app are checked with checkedMessageId, which
 * recomputes the checksum through x25, and commandLong splits such a frame's payload into numbers.
 */
package com.jalvabex.odin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** Test helper: UDP peers on loopback and MAVLink 2 frames as a drone would send them. */
final class Udp {

    private Udp() {
    }

    /**
     * Created unbound so SO_REUSEADDR can be set before bind, where it takes effect; the 200 ms
     * timeout keeps each receive call short so receive can poll until its own deadline.
     */
    static DatagramSocket bind(String ip, int port) throws Exception {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName(ip), port));
        socket.setSoTimeout(200);
        return socket;
    }

    static void send(DatagramSocket from, byte[] data, String ip, int port) throws Exception {
        from.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), port));
    }

    static void send(byte[] data, String ip, int port) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            send(socket, data, ip, port);
        }
    }

    /** The next datagram within about timeoutMs, or null. */
    static byte[] receive(DatagramSocket socket, long timeoutMs) throws Exception {
        // 65535 bytes holds any UDP datagram, and only the received length is copied out. The wait
        // can overrun timeoutMs by up to one socket timeout, and a timeoutMs of zero or less
        // returns null at once.
        byte[] buf = new byte[65535];
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
                return Arrays.copyOf(buf, packet.getLength());
            } catch (SocketTimeoutException ignored) {
            }
        }
        return null;
    }

    /** A MAVLink 2 frame from system 1, component 1 (the receiver does not check the CRC). */
    static byte[] mavlink(int msgId, ByteBuffer payload) {
        // Only the bytes written so far, up to the buffer's position, go into the frame; payload
        // gives a heap buffer, so array() works.
        byte[] body = Arrays.copyOf(payload.array(), payload.position());
        // 10 header bytes (start byte, length, two flag bytes, sequence, system id, component id,
        // three-byte little-endian message id), then the body and a zero two-byte checksum.
        ByteBuffer frame = ByteBuffer.allocate(12 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.put((byte) 0xFD).put((byte) body.length).put((byte) 0).put((byte) 0).put((byte) 0)
                .put((byte) 1).put((byte) 1).put((byte) msgId).put((byte) (msgId >> 8)).put((byte) (msgId >> 16))
                .put(body).putShort((short) 0);
        return frame.array();
    }

    static ByteBuffer payload(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    static byte[] heartbeat(int customMode, boolean armed) {
        return mavlink(0, payload(9).putInt(customMode).put((byte) 2).put((byte) 3)
                .put((byte) (armed ? 0x80 | 0x01 : 0x01)).put((byte) 4).put((byte) 3));
    }

    static byte[] globalPositionInt(double lat, double lon, int relAltMm) {
        // Coordinates are scaled by 1e7 and rounded, so a latitude of 47.5 is sent as 475000000.
        return mavlink(33, payload(28).putInt(0).putInt((int) Math.round(lat * 1e7)).putInt((int) Math.round(lon * 1e7))
                .putInt(relAltMm + 100000).putInt(relAltMm).putShort((short) 0).putShort((short) 0)
                .putShort((short) 0).putShort((short) 9000));
    }

    /** A MAVLink 2 frame's message id, after checking its X.25 checksum with CRC_EXTRA. */
    static int checkedMessageId(byte[] frame, int crcExtra) {
        int len = frame[1] & 0xFF;
        int crc = 0xFFFF;
        // The checksum covers every byte after the start byte through the payload, then the
        // CRC_EXTRA byte, and is stored low byte first right after the payload.
        for (int i = 1; i < 10 + len; i++) crc = x25(crc, frame[i] & 0xFF);
        crc = x25(crc, crcExtra);
        int got = (frame[10 + len] & 0xFF) | ((frame[11 + len] & 0xFF) << 8);
        if (got != crc) throw new AssertionError("bad MAVLink checksum");
        return (frame[7] & 0xFF) | ((frame[8] & 0xFF) << 8) | ((frame[9] & 0xFF) << 16);
    }

    static int x25(int crc, int b) {
        // One step of the X.25 CRC-16 that MAVLink uses, folding a single byte into a running
        // value that starts at 0xFFFF.
        int tmp = b ^ (crc & 0xFF);
        tmp = (tmp ^ (tmp << 4)) & 0xFF;
        return ((crc >> 8) ^ (tmp << 8) ^ (tmp << 3) ^ (tmp >> 4)) & 0xFFFF;
    }

    /** COMMAND_LONG fields: param1..7 then the command number. */
    static float[] commandLong(byte[] frame) {
        ByteBuffer p = ByteBuffer.wrap(frame, 10, frame[1] & 0xFF).order(ByteOrder.LITTLE_ENDIAN);
        float[] out = new float[8];
        for (int i = 0; i < 7; i++) out[i] = p.getFloat();
        // Read as an unsigned 16-bit value after the seven floats.
        out[7] = p.getShort() & 0xFFFF;
        return out;
    }
}
