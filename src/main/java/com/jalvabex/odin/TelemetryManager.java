/*
 * Caches the latest state of one vehicle as fed by MAVLink message handlers: each on* method
 * overwrites its own fields and then synchronously calls the single listener, which reads the
 * values back through the getters. Unknown values are marked by sentinels, -1 for counters and
 * codes, NaN for floats and null for boxed values and the flight mode. The flight mode is never
 * derived from heartbeats and only changes through setFlightMode or a timeout. onVehicleTimeout
 * clears connection, arming, mode and attitude but leaves position, GPS, battery, speed and RC
 * values at their last readings.
 */
package com.jalvabex.odin;

import android.util.Log;

/**
 * Holds the latest MAVLink vehicle state and notifies a listener
 * on every update.
 */
public class TelemetryManager {

    private static final String TAG = "TelemetryMgr";

    /**
     * Receives the manager itself rather than changed values, so a listener reads whatever state
     * it needs through the getters.
     */
    public interface TelemetryListener {
        void onTelemetryUpdated(TelemetryManager t);
    }

    // ── Vehicle identity ────────────────────────────────────────────────────
    private boolean vehicleConnected = false;
    /**
     * Stays 0 until the first heartbeat; a timeout keeps the last system id for logging.
     */
    private int     vehicleSysId     = 0;
    private int     vehicleType      = -1;
    private int     autopilotType    = -1;

    // ── Flight state ────────────────────────────────────────────────────────
    private String  flightMode       = null;   // set externally
    /**
     * Boxed so null can mean unknown: set by every heartbeat, cleared back to null by a timeout.
     */
    private Boolean armed            = null;

    // ── Position / navigation ───────────────────────────────────────────────
    private Double  vehicleLat       = null;
    private Double  vehicleLon       = null;
    /**
     * Holds relative altitude only; the absolute altitude passed to onGlobalPositionInt is
     * ignored.
     */
    private Double  vehicleAlt       = null;   // metres, relative altitude
    private Double  vehicleHeading   = null;   // degrees
    private Double  groundSpeedMs    = null;

    // ── GPS ─────────────────────────────────────────────────────────────────
    private int     gpsSatellites    = -1;
    private int     gpsFixType       = -1;
    /**
     * -1 when no GPS message has arrived or the message reported 0xFFFF.
     */
    private int     gpsHdop          = -1;     // HDOP×100, e.g. 150 = 1.50

    // ── Battery ─────────────────────────────────────────────────────────────
    private float   batteryVoltage   = Float.NaN;  // volts
    private int     batteryRemaining = -1;          // 0–100 %
    private float   batteryCurrent   = Float.NaN;  // amps

    // ── RC link ─────────────────────────────────────────────────────────────
    private int     rcRssi           = -1;
    /**
     * 0 until the first RC channels update.
     */
    private int     rcChannelCount   = 0;

    // ── Attitude ────────────────────────────────────────────────────────────
    private float   rollDeg          = Float.NaN;
    private float   pitchDeg         = Float.NaN;
    private float   yawDeg           = Float.NaN;

    /**
     * Only one listener is held; setListener replaces any previous one and null silences
     * notifications.
     */
    private TelemetryListener listener;

    // ── Listener ────────────────────────────────────────────────────────────

    public void setListener(TelemetryListener l) { listener = l; }

    // ── Getters ─────────────────────────────────────────────────────────────

    public boolean  isVehicleConnected() { return vehicleConnected; }
    public int      getVehicleSysId()    { return vehicleSysId;     }
    public int      getVehicleType()     { return vehicleType;      }
    public int      getAutopilotType()   { return autopilotType;    }
    public String   getFlightMode()      { return flightMode;       }
    /**
     * May return null, so callers must test before unboxing to a boolean.
     */
    public Boolean  isArmed()            { return armed;            }

    /**
     * All position values are null until the first global position message.
     */
    public Double   getVehicleLat()     { return vehicleLat;     }
    public Double   getVehicleLon()     { return vehicleLon;     }
    public Double   getVehicleAlt()     { return vehicleAlt;     }
    public Double   getVehicleHeading() { return vehicleHeading; }
    public Double   getGroundSpeedMs()  { return groundSpeedMs;  }

    public int      getGpsSatellites()  { return gpsSatellites;  }
    public int      getGpsFixType()     { return gpsFixType;     }
    public int      getGpsHdop()        { return gpsHdop;        }

    public float    getBatteryVoltage()   { return batteryVoltage;   }
    public int      getBatteryRemaining() { return batteryRemaining; }
    public float    getBatteryCurrent()   { return batteryCurrent;   }

    public int      getRcRssi()         { return rcRssi;         }
    public int      getRcChannelCount() { return rcChannelCount; }

    public float    getRollDeg()        { return rollDeg;        }
    public float    getPitchDeg()       { return pitchDeg;       }
    public float    getYawDeg()         { return yawDeg;         }

    // ── Update methods ──────────────────────────────────────────────────────

    public void onHeartbeat(int sysId, int mavType, int autopilot,
                             int baseMode, int customMode, int sysStatus) {
        vehicleSysId  = sysId;
        vehicleType   = mavType;
        autopilotType = autopilot;
        vehicleConnected = true;
        // Bit 0x80 of baseMode decides arming: baseMode 0x81 gives true, 0x01 gives false;
        // customMode is only logged and sysStatus is unused.
        armed = (baseMode & 0x80) != 0;
        Log.v(TAG, "HEARTBEAT sysId=" + sysId + " type=" + mavType
                + " armed=" + armed + " customMode=" + customMode);
        notifyListener();
    }

    public void onGlobalPositionInt(int latE7, int lonE7, int altMm,
                                     int relAltMm, int hdgCdeg) {
        // Dividing by the double 1e7 gives degrees, e.g. latE7 473977418 becomes 47.3977418.
        vehicleLat     = latE7  / 1e7;
        vehicleLon     = lonE7  / 1e7;
        // Millimetres to metres: relAltMm 12500 gives 12.5.
        vehicleAlt     = relAltMm / 1000.0;
        // 0xFFFF (65535) becomes null; otherwise centidegrees become degrees, so 9050 gives 90.5.
        vehicleHeading = (hdgCdeg == 0xFFFF) ? null : hdgCdeg / 100.0;
        notifyListener();
    }

    public void onGpsRawInt(int fixType, int sats, int hdopCm) {
        gpsFixType    = fixType;
        gpsSatellites = sats;
        // 0xFFFF is stored as the -1 sentinel; other values are kept in hundredths, so 150 stays
        // 150 for an HDOP of 1.50.
        gpsHdop       = (hdopCm == 0xFFFF) ? -1 : hdopCm;
        notifyListener();
    }

    public void onBatteryStatus(float voltageV, float currentA, int remaining) {
        // Stored exactly as given with no sentinel check, so a caller's NaN or -1 passes straight
        // through.
        batteryVoltage   = voltageV;
        batteryCurrent   = currentA;
        batteryRemaining = remaining;
        notifyListener();
    }

    public void onRcChannels(int rssi, int chanCount) {
        rcRssi        = rssi;
        rcChannelCount = chanCount;
        notifyListener();
    }

    public void onAttitude(float rollDeg, float pitchDeg, float yawDeg) {
        this.rollDeg  = rollDeg;
        this.pitchDeg = pitchDeg;
        this.yawDeg   = yawDeg;
        Log.v(TAG, "ATTITUDE roll=" + rollDeg + " pitch=" + pitchDeg + " yaw=" + yawDeg);
        notifyListener();
    }

    public void onVfrHud(float groundspeedMs) {
        // Widened to Double so the field can also be null before the first VFR_HUD update.
        this.groundSpeedMs = (double) groundspeedMs;
        notifyListener();
    }

    public void onVehicleTimeout() {
        Log.i(TAG, "VEHICLE_TIMEOUT sysId=" + vehicleSysId);
        // Only connection, arming, mode and attitude are reset; system id, vehicle type, position,
        // GPS, battery, speed and RC keep their last values.
        vehicleConnected = false;
        armed      = null;
        flightMode = null;
        rollDeg    = Float.NaN;
        pitchDeg   = Float.NaN;
        yawDeg     = Float.NaN;
        notifyListener();
    }

    /** Called externally to set the flight mode. */
    public void setFlightMode(String mode) {
        // Accepts null, which reads back the same as the unknown mode after a timeout.
        flightMode = mode;
        notifyListener();
    }

    // ── Internal ─────────────────────────────────────────────────────────────

    private void notifyListener() {
        // Runs the callback on the calling thread before the update method returns; with no
        // listener the update is silent.
        if (listener != null) listener.onTelemetryUpdated(this);
    }
}
