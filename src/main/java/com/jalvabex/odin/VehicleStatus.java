/*
 * Holds the vehicle's connection, autopilot identity, airframe, parameter-sync and flight-mode
 * state as plain fields, each with one getter and one setter, and builds two display labels from
 * them. Strings start as "Unknown", flags as false and counts as 0, so a page can show it before
 * any data arrives. Setters store values as given, with no checks. The setup manager writes
 * connected and sysId on every connection change, clears paramsSynced on disconnect, and then
 * passes this same instance to its listener.
 */
package com.jalvabex.odin;

/**
 * Mutable status for the vehicle-setup data model.
 *
 * VehicleStatus does no synchronization of its own.
 */
public class VehicleStatus {

    // ── Connection ──────────────────────────────────────────────────────────
    private boolean connected      = false;
    /**
     * Stays 0 until a connection update sets it, and connectionLabel shows it only while connected
     * is true.
     */
    private int     sysId          = 0;
    private int     compId         = 0;

    // ── Autopilot identity ──────────────────────────────────────────────────
    private String autopilotType   = "Unknown";
    private String firmwareVersion = "Unknown";
    private String vehicleType     = "Unknown";

    // ── Airframe ─────────────────────────────────────────────────────────────
    private String airframeName    = "Unknown";
    private String frameClass      = "Unknown";
    private String frameType       = "Unknown";

    // ── Parameter sync state ─────────────────────────────────────────────────
    private boolean paramsSynced   = false;
    /**
     * Kept separate from paramsSynced: a disconnect clears the flag but leaves this count, and
     * paramSyncLabel then hides the old count because it prints it only while synced.
     */
    private int     paramCount     = 0;

    // ── Flight mode ──────────────────────────────────────────────────────────
    private String currentMode     = "Unknown";

    // ── Getters ──────────────────────────────────────────────────────────────
    public boolean isConnected()        { return connected;       }
    public int     getSysId()           { return sysId;           }
    public int     getCompId()          { return compId;          }
    public String  getAutopilotType()   { return autopilotType;   }
    public String  getFirmwareVersion() { return firmwareVersion; }
    public String  getVehicleType()     { return vehicleType;     }
    public String  getAirframeName()    { return airframeName;    }
    public String  getFrameClass()      { return frameClass;      }
    public String  getFrameType()       { return frameType;       }
    public boolean isParamsSynced()     { return paramsSynced;    }
    public int     getParamCount()      { return paramCount;      }
    public String  getCurrentMode()     { return currentMode;     }

    // ── Setters ──────────────────────────────────────────────────────────────
    public void setConnected(boolean connected)       { this.connected       = connected;       }
    /**
     * Called together with setConnected on each connection change, so even a disconnect replaces
     * the stored ID with the one passed in.
     */
    public void setSysId(int sysId)                   { this.sysId           = sysId;           }
    public void setCompId(int compId)                 { this.compId          = compId;          }
    public void setAutopilotType(String t)            { this.autopilotType   = t;               }
    public void setFirmwareVersion(String v)          { this.firmwareVersion = v;               }
    public void setVehicleType(String t)              { this.vehicleType     = t;               }
    public void setAirframeName(String n)             { this.airframeName    = n;               }
    public void setFrameClass(String c)               { this.frameClass      = c;               }
    public void setFrameType(String t)                { this.frameType       = t;               }
    public void setParamsSynced(boolean synced)       { this.paramsSynced    = synced;          }
    public void setParamCount(int count)              { this.paramCount      = count;           }
    public void setCurrentMode(String mode)           { this.currentMode     = mode;            }

    // ── Formatted labels ─────────────────────────────────────────────────────

    /** Example: "Connected  SYSID:1" or "Not connected" */
    public String connectionLabel() {
        // sysId is read only in the connected branch, so a disconnected status with sysId 3 still
        // gives "Not connected".
        return connected ? ("Connected  SYSID:" + sysId) : "Not connected";
    }

    /** Example: "Synced  (42 params)" or "Not synced" */
    public String paramSyncLabel() {
        // A synced status with paramCount 0 still reads "Synced  (0 params)", because the count is
        // not checked.
        return paramsSynced ? ("Synced  (" + paramCount + " params)") : "Not synced";
    }
}
