package com.jalvabex.odin;

/**
 * VehicleSetupManager — central hub for the vehicle setup pages.
 *
 * Owns VehicleStatus, VehicleParameterManager, MavlinkCommandManager,
 * and CanDeviceManager.  Callers feed connection state in; UI pages read
 * state and observe changes via SetupListener.
 */
public class VehicleSetupManager {

    // ── Models / managers ────────────────────────────────────────────────────
    private final VehicleStatus           vehicleStatus  = new VehicleStatus();
    private final VehicleParameterManager parameterManager;
    private final MavlinkCommandManager   mavlinkCommandManager;
    private final CanDeviceManager        canDeviceManager;

    // ── Listener ─────────────────────────────────────────────────────────────
    public interface SetupListener {
        /** Called when vehicleStatus changes. */
        void onVehicleStatusChanged(VehicleStatus status);
    }
    private SetupListener listener;

    // ── Constructor ──────────────────────────────────────────────────────────
    public VehicleSetupManager() {
        // Built first because it is passed into the parameter manager's constructor.
        mavlinkCommandManager = new MavlinkCommandManager();
        parameterManager      = new VehicleParameterManager(mavlinkCommandManager);
        canDeviceManager      = new CanDeviceManager();
    }

    // ── Listener ─────────────────────────────────────────────────────────────
    public void setListener(SetupListener listener) { this.listener = listener; }

    // ── Accessors ────────────────────────────────────────────────────────────
    public VehicleStatus           getVehicleStatus()      { return vehicleStatus;      }
    public VehicleParameterManager getParameterManager()   { return parameterManager;   }
    public MavlinkCommandManager   getMavlinkCommandManager(){ return mavlinkCommandManager; }
    public CanDeviceManager        getCanDeviceManager()   { return canDeviceManager;   }

    // ── Lifecycle hooks ──────────────────────────────────────────────────────

    /** Call when a setup page becomes visible. */
    public void onPageVisible() {
        // Re-sends the current status so a page that just appeared can draw it without waiting for
        // a real change.
        notifyStatusChanged();
    }

    // ── Data feeds ───────────────────────────────────────────────────────────

    /**
     * Update connection state.
     *
     * @param connected true when the vehicle is connected
     * @param sysId     system ID of the vehicle
     */
    public void onConnectionChanged(boolean connected, int sysId) {
        // sysId is stored even when disconnected, but connectionLabel hides it then.
        vehicleStatus.setConnected(connected);
        vehicleStatus.setSysId(sysId);
        // Only a disconnect clears the synced flag. A reconnect leaves it false until something
        // sets it again.
        if (!connected) {
            vehicleStatus.setParamsSynced(false);
        }
        notifyStatusChanged();
    }

    // ── Internal ─────────────────────────────────────────────────────────────

    private void notifyStatusChanged() {
        // The listener is optional. With none set, changes are only stored. It is called on the
        // caller's thread, synchronously.
        if (listener != null) {
            listener.onVehicleStatusChanged(vehicleStatus);
        }
    }
}
