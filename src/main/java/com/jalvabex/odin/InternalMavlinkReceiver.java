package com.jalvabex.odin;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Parses the ArduPilot MAVLink telemetry stream arriving on port 14651.
 *
 *  - Parser supports MAVLink v1 (0xFE) and v2 (0xFD), with magic-byte resync.
 *  - Logs:
 *      * "INTERNAL_MAVLINK_RX_STARTED port=14651" on start
 *      * "INTERNAL_MAVLINK_PACKET msgid=<id> sysid=<sys> compid=<comp> v=<1|2>" per packet
 *      * "INTERNAL_MAVLINK_HEARTBEAT ..." on heartbeat
 *      * "INTERNAL_MAVLINK_BATTERY voltage=<voltage> current=<current> pct=<pct>" on battery
 *      * "INTERNAL_MAVLINK_POSITION lat=<lat> lon=<lon> alt=<alt>" on position
 *
 * Supported message IDs:
 *     0   HEARTBEAT
 *     1   SYS_STATUS           (battery)
 *    24   GPS_RAW_INT
 *    30   ATTITUDE
 *    33   GLOBAL_POSITION_INT
 *    35   RC_CHANNELS_RAW
 *    65   RC_CHANNELS
 *    74   VFR_HUD
 *   147   BATTERY_STATUS
 */
public class InternalMavlinkReceiver implements CommsLinkManager.PacketListener {

    private static final String TAG = "odin-mavlink-rx";

    private static final int STX_V1 = 0xFE;
    private static final int STX_V2 = 0xFD;

    // MAVLink v1 header: STX, len, seq, sysid, compid, msgid
    private static final int V1_HEADER_LEN = 6;
    private static final int V1_CHECKSUM_LEN = 2;

    // MAVLink v2 header: STX, len, incompat, compat, seq, sysid, compid, msgid(24-bit)
    private static final int V2_HEADER_LEN = 10;
    private static final int V2_CHECKSUM_LEN = 2;

    // ArduCopter uses autopilot id 3 (MAV_AUTOPILOT_ARDUPILOTMEGA)
    private static final int AUTOPILOT_ARDUPILOTMEGA = 3;

    // Message IDs we care about
    private static final int MSG_HEARTBEAT          = 0;
    private static final int MSG_SYS_STATUS         = 1;
    private static final int MSG_GPS_RAW_INT        = 24;
    private static final int MSG_ATTITUDE           = 30;
    private static final int MSG_GLOBAL_POSITION_INT = 33;
    private static final int MSG_RC_CHANNELS_RAW    = 35;
    private static final int MSG_RC_CHANNELS        = 65;
    private static final int MSG_VFR_HUD            = 74;
    private static final int MSG_BATTERY_STATUS     = 147;

    // VFR_HUD field offsets: groundspeed f32 @4, heading i16 @16.
    private static final int VFR_HUD_GROUNDSPEED_OFFSET = 4;
    private static final int VFR_HUD_HEADING_OFFSET     = 16;

    private final TelemetryManager telemetryManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * This flag is set by either onStarted or the first onPacket, so the start line normally logs
     * once. It is volatile because the two calls may come from different threads.
     */
    private volatile boolean started = false;

    public InternalMavlinkReceiver(TelemetryManager telemetryManager) {
        this.telemetryManager = telemetryManager;
    }

    /** Logs the startup line once. */
    public void onStarted() {
        if (!started) {
            started = true;
            Log.i(TAG, "INTERNAL_MAVLINK_RX_STARTED port=14651");
        }
    }

    /**
     * Entry point from CommsLinkManager's inbound listener.
     * Any MAVLink-shaped packet is parsed.
     */
    @Override
    public void onPacket(byte[] data, int length) {
        if (!started) {
            // Allow late-listen scenario in case onStarted() wasn't called.
            started = true;
            Log.i(TAG, "INTERNAL_MAVLINK_RX_STARTED port=14651");
        }
        try {
            parsePacket(data, length);
        } catch (Exception e) {
            Log.w(TAG, "INTERNAL_MAVLINK_RX_ERROR " + e.getMessage());
        }
    }

    // -----------------------------------------------------------------------
    // Framer
    // -----------------------------------------------------------------------

    private void parsePacket(byte[] data, int length) {
        int i = 0;
        while (i < length) {
            // Java bytes are signed, so the mask is needed. Without it 0xFE would read as -2 and
            // never match STX_V1.
            int stx = data[i] & 0xFF;
            if (stx == STX_V1) {
                // The whole header and checksum must be present before len is read. A short tail
                // ends the parse without resyncing, and nothing carries over to the next call, so
                // the partial frame is dropped.
                if (i + V1_HEADER_LEN + V1_CHECKSUM_LEN > length) return;
                int payloadLen = data[i + 1] & 0xFF;
                int frameLen = V1_HEADER_LEN + payloadLen + V1_CHECKSUM_LEN;
                // A frame whose declared length runs past the buffer also ends the parse, which
                // drops the rest of this datagram.
                if (i + frameLen > length) return;

                int sysid  = data[i + 3] & 0xFF;
                int compid = data[i + 4] & 0xFF;
                int msgid  = data[i + 5] & 0xFF;
                // The payload is copied out so handlers index from 0, whatever the frame's
                // position in the buffer.
                byte[] payload = new byte[payloadLen];
                System.arraycopy(data, i + V1_HEADER_LEN, payload, 0, payloadLen);

                Log.v(TAG, "INTERNAL_MAVLINK_PACKET msgid=" + msgid
                        + " sysid=" + sysid + " compid=" + compid + " v=1");
                dispatchMessage(msgid, sysid, compid, payload);
                i += frameLen;

            } else if (stx == STX_V2) {
                if (i + V2_HEADER_LEN + V2_CHECKSUM_LEN > length) return;
                int payloadLen = data[i + 1] & 0xFF;
                int incompatFlags = data[i + 2] & 0xFF;
                boolean signed = (incompatFlags & 0x01) != 0;
                // A set bit 0 of incompat_flags means a 13-byte signature follows the checksum.
                // For example, a 9-byte payload gives a 10+9+2 = 21 byte frame unsigned, or 34
                // bytes when signed.
                int frameLen = V2_HEADER_LEN + payloadLen + V2_CHECKSUM_LEN + (signed ? 13 : 0);
                if (i + frameLen > length) return;

                int sysid  = data[i + 5] & 0xFF;
                int compid = data[i + 6] & 0xFF;
                // 24-bit message id, little endian
                int msgid  = (data[i + 7] & 0xFF)
                           | ((data[i + 8] & 0xFF) << 8)
                           | ((data[i + 9] & 0xFF) << 16);
                // MAVLink 2 senders trim trailing zero bytes, so the payload is zero-filled to the
                // largest v2 length (255) and every field past the received bytes reads as 0.
                byte[] payload = new byte[255];
                System.arraycopy(data, i + V2_HEADER_LEN, payload, 0, payloadLen);

                Log.v(TAG, "INTERNAL_MAVLINK_PACKET msgid=" + msgid
                        + " sysid=" + sysid + " compid=" + compid + " v=2");
                dispatchMessage(msgid, sysid, compid, payload);
                i += frameLen;

            } else {
                // Magic byte resync — slide forward one byte
                i++;
            }
        }
    }

    // -----------------------------------------------------------------------
    // Message dispatch
    // -----------------------------------------------------------------------

    private void dispatchMessage(int msgid, int sysid, int compid, byte[] p) {
        // Unknown ids still get the per-packet verbose log before being ignored here.
        switch (msgid) {
            case MSG_HEARTBEAT:            handleHeartbeat(sysid, compid, p); break;
            case MSG_SYS_STATUS:           handleSysStatus(p); break;
            case MSG_GPS_RAW_INT:          handleGpsRawInt(p); break;
            case MSG_ATTITUDE:             handleAttitude(p); break;
            case MSG_GLOBAL_POSITION_INT:  handleGlobalPositionInt(p); break;
            case MSG_RC_CHANNELS:          handleRcChannels(p); break;
            case MSG_RC_CHANNELS_RAW:      handleRcChannelsRaw(p); break;
            case MSG_VFR_HUD:              handleVfrHud(p); break;
            case MSG_BATTERY_STATUS:       handleBatteryStatus(p); break;
            default:                       /* unknown message — ignore */ break;
        }
    }

    // -----------------------------------------------------------------------
    // Per-message handlers
    // -----------------------------------------------------------------------

    // HEARTBEAT payload layout (little-endian):
    //   uint32 custom_mode  @0
    //   uint8  type         @4
    //   uint8  autopilot    @5
    //   uint8  base_mode    @6
    //   uint8  system_status@7
    //   uint8  mavlink_ver  @8
    private void handleHeartbeat(int sysid, int compid, byte[] p) {
        // The payload must reach byte 8 or the heartbeat is dropped without a log. Every handler
        // applies the same length gate, so shorter payloads are ignored.
        if (p.length < 9) return;
        int customMode = readInt32LE(p, 0);
        int type       = p[4] & 0xFF;
        int autopilot  = p[5] & 0xFF;
        int baseMode   = p[6] & 0xFF;
        int status     = p[7] & 0xFF;
        // Bit 0x80 of base_mode is the armed flag.
        boolean armed  = (baseMode & 0x80) != 0; // MAV_MODE_FLAG_SAFETY_ARMED

        Log.i(TAG, "INTERNAL_MAVLINK_HEARTBEAT sysid=" + sysid
                + " type=" + type
                + " armed=" + armed
                + " customMode=" + customMode);

        final int fSysId = sysid, fType = type, fAutopilot = autopilot,
                  fBaseMode = baseMode, fCustomMode = customMode, fStatus = status;
        // TelemetryManager callbacks always run on the main looper, after this method returns,
        // never on the receiving thread.
        mainHandler.post(() -> {
            if (telemetryManager != null) {
                telemetryManager.onHeartbeat(fSysId, fType, fAutopilot,
                        fBaseMode, fCustomMode, fStatus);
                // decodeFlightMode returns null for non-ArduPilot autopilots, so the stored flight
                // mode is left unchanged for them.
                String mode = decodeFlightMode(fAutopilot, fCustomMode);
                if (mode != null) telemetryManager.setFlightMode(mode);
            }
        });
    }

    // SYS_STATUS payload:
    //   uint32 onboard_control_sensors_present  @0
    //   uint32 onboard_control_sensors_enabled  @4
    //   uint32 onboard_control_sensors_health   @8
    //   uint16 load                             @12
    //   uint16 voltage_battery  (mV)            @14
    //   int16  current_battery  (cA, -1 unknown)@16
    //   uint16 drop_rate_comm                   @18
    //   uint16 errors_comm, errors_count1..4    @20..28
    //   int8   battery_remaining(%, -1 unknown) @30
    private void handleSysStatus(byte[] p) {
        if (p.length < 31) return;
        int voltageMv  = readUint16LE(p, 14);
        int currentCa  = readInt16LE(p, 16);
        // No mask is applied, so the sign is kept and 0xFF reads as -1 (unknown).
        int battPct    = p[30]; // signed, -1 = unknown

        // For example, 12600 mV gives 12.6 V and 1530 cA gives 15.3 A.
        float voltage = voltageMv / 1000f;
        // Any negative current becomes NaN, not only -1.
        float current = currentCa < 0 ? Float.NaN : currentCa / 100f;
        int pct       = battPct < 0 ? -1 : battPct;

        Log.v(TAG, "INTERNAL_MAVLINK_BATTERY voltage=" + voltage
                + " current=" + current + " pct=" + pct);

        final float fV = voltage, fA = current;
        final int fPct = pct;
        mainHandler.post(() -> {
            if (telemetryManager != null) telemetryManager.onBatteryStatus(fV, fA, fPct);
        });
    }

    // GPS_RAW_INT payload:
    //   uint64 time_usec       @0
    //   int32  lat             @8
    //   int32  lon             @12
    //   int32  alt             @16
    //   uint16 eph             @20
    //   uint16 epv             @22
    //   uint16 vel             @24
    //   uint16 cog             @26
    //   uint8  fix_type        @28
    //   uint8  satellites      @29
    private void handleGpsRawInt(byte[] p) {
        if (p.length < 30) return;
        int fixType = p[28] & 0xFF;
        int satellites = p[29] & 0xFF;
        // eph is passed on unscaled. For example, 121 means 1.21, and 65535 stays 65535.
        int eph = readUint16LE(p, 20); // HDOP in 0.01 steps; 65535 = unknown

        Log.v(TAG, "INTERNAL_MAVLINK_GPS fix=" + fixType + " sat=" + satellites);

        final int fFix = fixType, fSat = satellites, fHdop = eph;
        mainHandler.post(() -> {
            if (telemetryManager != null) telemetryManager.onGpsRawInt(fFix, fSat, fHdop);
        });
    }

    // GLOBAL_POSITION_INT payload:
    //   uint32 time_boot_ms     @0
    //   int32  lat              @4
    //   int32  lon              @8
    //   int32  alt              @12  (millimetres AMSL)
    //   int32  relative_alt     @16  (millimetres AGL)
    //   int16  vx               @20
    //   int16  vy               @22
    //   int16  vz               @24
    //   uint16 hdg              @26
    private void handleGlobalPositionInt(byte[] p) {
        if (p.length < 28) return;
        int lat = readInt32LE(p, 4);
        int lon = readInt32LE(p, 8);
        int alt = readInt32LE(p, 12);
        int relAlt = readInt32LE(p, 16);
        int hdg = readUint16LE(p, 26);

        // lat and lon are degrees times 1e7, so 473977418 logs as 47.3977418. The logged altitude
        // is the relative one in metres, while TelemetryManager receives both raw millimetre
        // values.
        Log.i(TAG, "INTERNAL_MAVLINK_POSITION lat=" + (lat / 1e7)
                + " lon=" + (lon / 1e7)
                + " alt=" + (relAlt / 1000.0) + "m");

        final int fLat = lat, fLon = lon, fAlt = alt, fRelAlt = relAlt, fHdg = hdg;
        mainHandler.post(() -> {
            if (telemetryManager != null) {
                telemetryManager.onGlobalPositionInt(fLat, fLon, fAlt, fRelAlt, fHdg);
            }
        });
    }

    // ATTITUDE payload:
    //   uint32 time_boot_ms @0
    //   float  roll         @4   (rad)
    //   float  pitch        @8   (rad)
    //   float  yaw          @12  (rad)
    //   float  rollspeed    @16
    //   float  pitchspeed   @20
    //   float  yawspeed     @24
    private void handleAttitude(byte[] p) {
        if (p.length < 28) return;
        float rollRad  = readFloat32LE(p, 4);
        float pitchRad = readFloat32LE(p, 8);
        float yawRad   = readFloat32LE(p, 12);

        float roll  = (float) Math.toDegrees(rollRad);
        float pitch = (float) Math.toDegrees(pitchRad);
        float yaw   = (float) Math.toDegrees(yawRad);
        // Wraps negative yaw into 0..360, so -90 degrees becomes 270. Roll and pitch keep their
        // sign.
        if (yaw < 0) yaw += 360f;

        Log.v(TAG, "INTERNAL_MAVLINK_ATTITUDE roll=" + roll + " pitch=" + pitch + " yaw=" + yaw);

        final float fR = roll, fP = pitch, fY = yaw;
        mainHandler.post(() -> {
            if (telemetryManager != null) telemetryManager.onAttitude(fR, fP, fY);
        });
    }

    // VFR_HUD payload:
    //   float  airspeed     @0
    //   float  groundspeed  @4
    //   float  alt          @8
    //   float  climb        @12
    //   int16  heading      @16
    //   uint16 throttle     @18
    private void handleVfrHud(byte[] p) {
        // Eighteen bytes cover heading at offsets 16 and 17. The heading is only logged, and only
        // groundspeed is forwarded.
        if (p.length < 18) return;
        float groundspeed = readFloat32LE(p, VFR_HUD_GROUNDSPEED_OFFSET);
        int heading = readInt16LE(p, VFR_HUD_HEADING_OFFSET);

        Log.v(TAG, "INTERNAL_MAVLINK_VFR_HUD gs=" + groundspeed + " hdg=" + heading);

        final float fGs = groundspeed;
        mainHandler.post(() -> {
            if (telemetryManager != null) telemetryManager.onVfrHud(fGs);
        });
    }

    // RC_CHANNELS payload:
    //   uint32 time_boot_ms @0
    //   uint16 chan1..chan18 @4..39
    //   uint8  chancount    @40
    //   uint8  rssi         @41 (0-254, 255=invalid)
    private void handleRcChannels(byte[] p) {
        if (p.length < 42) return;
        int chanCount = p[40] & 0xFF;
        int rssi = p[41] & 0xFF;
        final int fRssi = rssi, fChan = chanCount;
        mainHandler.post(() -> {
            if (telemetryManager != null) telemetryManager.onRcChannels(fRssi, fChan);
        });
    }

    private void handleRcChannelsRaw(byte[] p) {
        if (p.length < 22) return;
        // chan1..chan8 raw at @4..19, port @20, rssi @21
        int rssi = p[21] & 0xFF;
        final int fRssi = rssi;
        mainHandler.post(() -> {
            // RC_CHANNELS_RAW carries no channel count, so 8 is always reported.
            if (telemetryManager != null) telemetryManager.onRcChannels(fRssi, 8);
        });
    }

    // BATTERY_STATUS payload:
    //   int32  current_consumed   @0
    //   int32  energy_consumed    @4
    //   int16  temperature        @8
    //   uint16 voltages[10]       @10  (mV, UINT16_MAX = unused cell)
    //   int16  current_battery    @30  (cA, -1 unknown)
    //   uint8  id                 @32
    //   uint8  battery_function   @33
    //   uint8  type               @34
    //   int8   battery_remaining  @35  (-1 unknown)
    private void handleBatteryStatus(byte[] p) {
        if (p.length < 36) return;
        // Only the first cell slot of voltages[] is read. 0xFFFF there becomes NaN.
        int voltageMv = readUint16LE(p, 10);
        int currentCa = readInt16LE(p, 30);
        // This is a signed read, so 0xFF gives -1 (unknown).
        int remaining = p[35];

        float voltage = (voltageMv == 0xFFFF) ? Float.NaN : voltageMv / 1000f;
        float current = (currentCa < 0) ? Float.NaN : currentCa / 100f;
        int pct = (remaining < 0) ? -1 : remaining;

        Log.i(TAG, "INTERNAL_MAVLINK_BATTERY voltage=" + voltage
                + " current=" + current + " pct=" + pct);

        final float fV = voltage, fA = current;
        final int fPct = pct;
        mainHandler.post(() -> {
            if (telemetryManager != null) telemetryManager.onBatteryStatus(fV, fA, fPct);
        });
    }

    // -----------------------------------------------------------------------
    // ArduCopter custom_mode → human readable
    // -----------------------------------------------------------------------
    private static String decodeFlightMode(int autopilot, int customMode) {
        // Only autopilot id 3 is decoded. Unlisted custom modes map to "MODE_" plus the number,
        // for example "MODE_8".
        if (autopilot != AUTOPILOT_ARDUPILOTMEGA) return null;
        switch (customMode) {
            case 0:  return "STABILIZE";
            case 1:  return "ACRO";
            case 2:  return "ALT_HOLD";
            case 3:  return "AUTO";
            case 4:  return "GUIDED";
            case 5:  return "LOITER";
            case 6:  return "RTL";
            case 7:  return "CIRCLE";
            case 9:  return "LAND";
            case 11: return "DRIFT";
            case 13: return "SPORT";
            case 14: return "FLIP";
            case 15: return "AUTOTUNE";
            case 16: return "POSHOLD";
            case 17: return "BRAKE";
            case 18: return "THROW";
            case 19: return "AVOID_ADSB";
            case 20: return "GUIDED_NOGPS";
            default: return "MODE_" + customMode;
        }
    }

    // -----------------------------------------------------------------------
    // Little-endian decoders (MAVLink wire order)
    // -----------------------------------------------------------------------

    private static int readInt32LE(byte[] b, int off) {
        // The top byte lands in the sign bit, so values with a high byte of 0x80 or more come out
        // negative, matching int32.
        return  (b[off]     & 0xFF)
              | ((b[off + 1] & 0xFF) << 8)
              | ((b[off + 2] & 0xFF) << 16)
              | ((b[off + 3] & 0xFF) << 24);
    }

    private static int readUint16LE(byte[] b, int off) {
        return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8);
    }

    private static int readInt16LE(byte[] b, int off) {
        int u = readUint16LE(b, off);
        // For example, 0xFFFF gives -1 and 0x8000 gives -32768.
        return u > 0x7FFF ? u - 0x10000 : u;
    }

    private static float readFloat32LE(byte[] b, int off) {
        // This reinterprets the raw IEEE 754 bits. For example, 0x3F800000 gives 1.0f.
        return Float.intBitsToFloat(readInt32LE(b, off));
    }
}
