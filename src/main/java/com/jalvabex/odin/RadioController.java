/*
 * Manages the lifecycle of a USB radio whose packet work runs in a native library on a dedicated
 * thread. USB callbacks record the open fd and move the state toward USB_READY. tryStartIfReady
 * checks the permission, joystick, fd and state gates, then startWfbNative spawns the native
 * thread and sets STARTING. Native callbacks (init complete, first RX or TX) promote STARTING to
 * RUNNING. A watchdog thread polls checkHealth every second: it restarts a dead native thread
 * under exponential backoff and soft-restarts startups that make no progress. Stops go through a
 * flag that startWfbNative waits on, plus a cooldown between a stop and the next start, so native
 * sessions never overlap.
 */
package com.jalvabex.odin;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.util.Log;

import java.io.File;

public class RadioController {

    private static final String TAG = "RadioController";

    // Watchdog
    public static final long WATCHDOG_INTERVAL_MS = 1000;
    /**
     * handleStartupStuck fires when more than 5000 ms pass since the later of the last progress
     * mark and the last native start attempt, while the radio sits in a startup state.
     */
    static final long STARTUP_STUCK_TIMEOUT_MS = 5000;
    /**
     * Minimum gap between two soft startup restarts; the soft-restart counter goes back to zero
     * only when the radio reaches RUNNING.
     */
    static final long SOFT_RESTART_COOLDOWN_MS = 5000;
    static final int MAX_SOFT_STARTUP_RESTARTS = 5;
    /**
     * Only produces a diagnostic: checkHealth logs, sets lastError and reports health, but never
     * restarts on RX silence.
     */
    static final long RX_STALE_TIMEOUT_MS = 15000;
    static final int MAX_USB_REOPEN_FAILURES = 5;
    /**
     * Each native start doubles the backoff: 1000, 2000, 4000, 8000, 16000 ms, then capped at
     * 30000 ms.
     */
    static final long RESTART_BACKOFF_BASE_MS = 1000;
    static final long RESTART_BACKOFF_MAX_MS = 30000;
    /**
     * Also bounds how long startWfbNative waits for a stop in progress before giving up with
     * ERROR.
     */
    static final long NATIVE_JOIN_TIMEOUT_MS = 5000;
    /**
     * Gap enforced between native cleanup and the next start; with cleanup at t and a start at
     * t+1000 ms, startWfbNative sleeps the remaining 1500 ms.
     */
    static final long HARDWARE_COOLDOWN_MS = 2500;
    // Grace window after nativeStart() — suppresses hardReset and watchdog checks during startup
    static final long STARTUP_GRACE_MS = 15000;

    // Restart limit — prevents infinite restart loops on native crashes
    static final int MAX_NATIVE_RESTARTS = 10;

    private final Context context;
    private final Handler mainHandler;
    private volatile RadioEventListener listener;

    // State
    private volatile RadioState state = RadioState.OFFLINE;
    /**
     * Replaced, not mutated, by the setters here. startWfbNative copies its fields into locals
     * before spawning the thread, so a change reaches the native layer only on the next native
     * start.
     */
    private volatile RadioConfig config = new RadioConfig();

    // USB resources
    private volatile int usbFd = -1;
    private volatile UsbDevice radioDevice = null;
    private volatile boolean waitingForUsbPermission = false;

    // Joystick fd injected into the native layer before start
    private volatile int joystickFd = -1;
    /**
     * While true, tryStartIfReady refuses to start and handleStartupStuck does not treat the wait
     * as a stuck startup.
     */
    private volatile boolean joystickBlocked = false;

    // Native thread
    private Thread wfbThread = null;
    /**
     * Zeroed by every stop and by hardReset, which ends the window checked in
     * isStartupGraceActive.
     */
    private volatile long nativeStartedAtMs = 0;       // timestamp of last nativeStart() call
    /**
     * Set on each native start and never cleared here, so the watchdog skips all checks for 15 s
     * after every start, even if the session has been stopped.
     */
    private volatile long hardwareStartBeganAtMs = 0;
    /**
     * Read by waitForHardwareCooldownLocked to space the next start after a stop.
     */
    private volatile long nativeCleanupCompletedAtMs = 0;
    /**
     * Stop barrier: true while a stop is joining the native thread; startWfbNative waits on the
     * monitor until it clears.
     */
    private volatile boolean nativeStopInProgress = false;
    /**
     * Compared with usbFd in tryStartIfReady to detect a reopened device that needs the native
     * layer restarted on the new fd.
     */
    private int lastStartedUsbFd = -1; // tracks which fd was used — detect changes

    // Watchdog state
    private volatile int restartCount = 0;
    private volatile int usbReopenFailureCount = 0;
    private volatile String lastError = null;
    private volatile String lastRestartReason = null;
    private volatile long lastRxTimeMs = 0;
    private volatile long lastTxTimeMs = 0;
    private volatile long rxPackets = 0;
    private volatile long txPackets = 0;
    /**
     * Ensures the "armed" message is logged once per native session; reset in startWfbNative.
     */
    private volatile boolean rxStaleWatchdogArmedLogged = false;
    /**
     * Zero disables stuck-startup detection; performSoftStartupRestart clears it, and the next
     * native start sets it again.
     */
    private volatile long lastNativeStartAttemptMs = 0;
    private volatile long lastStartupProgressMs = 0;
    private volatile long lastSoftRestartMs = 0;
    private volatile int softRestartCount = 0;
    /**
     * Lets markStartupProgressLocked tell a real state change from a repeated call.
     */
    private volatile RadioState lastObservedRadioState = RadioState.OFFLINE;
    /**
     * Set by restartRadioOnly and soft restarts and consumed by markRunningReadyLocked, so
     * onRadioRecovered fires once per recovery. Cleared on OFFLINE, ERROR and STOPPING so an
     * abandoned recovery never reports success.
     */
    private volatile boolean pendingRecoveryNotification = false;
    private volatile boolean tunlessModeLogged = false;

    // Backoff
    private long restartBackoffMs = RESTART_BACKOFF_BASE_MS;
    private long nextRestartAllowedMs = 0;

    // Watchdog thread
    private volatile boolean watchdogRunning = false;
    private Thread watchdogThread = null;

    // ── Construction ─────────────────────────────────────────────────

    public RadioController(Context context, Handler mainHandler, RadioEventListener listener) {
        this.context = context;
        this.mainHandler = mainHandler;
        this.listener = listener;
        // Routes native-layer events into this instance: init complete and packet counts drive the
        // STARTING→RUNNING promotion, and USB fatal errors are passed on to the listener.
        OdinJni.setRadioEventListener(new OdinJni.RadioEventListener() {
            @Override
            public void onNativeInitComplete() {
                RadioController.this.onNativeInitComplete();
            }

            @Override
            public void onRxPacket() {
                RadioController.this.onRxPacket();
            }

            @Override
            public void onTxPacket() {
                RadioController.this.onTxPacket();
            }

            @Override
            public void onNativeUsbFatal(String errorType) {
                RadioController.this.onNativeUsbFatal(errorType);
            }
        });
    }

    public void setListener(RadioEventListener listener) {
        this.listener = listener;
    }

    // ── Public control API ────────────────────────────────────────────

    public void start() {
        logTunlessStartupMode();
        tryStartIfReady();
    }

    public void stop() {
        stop(StopReason.USER_STOP);
    }

    /**
     * Throws IllegalArgumentException before any state change if the reason does not allow a final
     * native stop. Leaves usbFd open, so a later start() can run again on the same device.
     */
    public synchronized void stop(StopReason reason) {
        validateFinalNativeStopReason(reason);
        setState(RadioState.STOPPING);
        stopNativeOnly(reason);
        stopWatchdog();
        setState(RadioState.OFFLINE);
    }

    public void restart(String reason) {
        // Reasons that name a failed component, such as "video decoder failed", are logged and
        // consumed here without restarting the radio.
        if (handleComponentScopedRecovery(reason)) return;
        Log.i(TAG, "RADIO_RESTART_REQUEST reason=" + reason + " source=api");
        // Guard: reject if already restarting or starting
        synchronized (this) {
            // The check and the recording of lastRestartReason share one lock. restartRadioOnly
            // repeats the check because the lock is released before the listener call.
            if (state == RadioState.STARTING || state == RadioState.RESTARTING) {
                Log.w(TAG, "RADIO_RESTART_IGNORED reason=" + reason + " state=" + state);
                return;
            }
            lastRestartReason = reason;
        }
        if (listener != null) listener.onRadioRestarting(reason);
        restartRadioOnly(reason);
    }

    /**
     * Matches case-insensitively on substrings; for example "Endpoint bind error" contains
     * "endpoint" and "bind", so it returns true. A true result means the caller does nothing more.
     */
    private boolean handleComponentScopedRecovery(String reason) {
        if (reason == null) return false;
        String normalized = reason.trim().toLowerCase();
        if (normalized.contains("video") && normalized.contains("fail")) {
            Log.w(TAG, "COMPONENT_RESTART name=video_decoder reason=" + reason);
            return true;
        }
        if (normalized.contains("comms") && normalized.contains("fail")) {
            Log.w(TAG, "COMPONENT_RESTART name=comms_link_manager reason=" + reason);
            return true;
        }
        if (normalized.contains("hotspot") && normalized.contains("fail")) {
            Log.w(TAG, "COMPONENT_RESTART name=hotspot_forwarder reason=" + reason);
            return true;
        }
        if ((normalized.contains("endpoint") || normalized.contains("uplink"))
                && (normalized.contains("bind") || normalized.contains("fail"))) {
            Log.w(TAG, "COMPONENT_RESTART name=endpoint_uplink_listener reason=" + reason);
            return true;
        }
        if (normalized.contains("mavlink") && normalized.contains("fail")) {
            Log.w(TAG, "COMPONENT_RESTART name=mavlink_relay reason=" + reason);
            return true;
        }
        return false;
    }

    /**
     * Honors the startup grace window; forceHardReset skips only that check, not the
     * STARTING/RESTARTING guard.
     */
    public synchronized void hardReset(String reason) {
        hardResetInternal(reason, false);
    }

    // Forced hard reset — bypasses the startup grace guard.
    public synchronized void forceHardReset(String reason) {
        hardResetInternal(reason, true);
    }

    private synchronized void hardResetInternal(String reason, boolean bypassStartupGrace) {
        // Applies even to a forced reset, so a reset can never interrupt a start or restart
        // already under way.
        if (state == RadioState.STARTING || state == RadioState.RESTARTING) {
            Log.w(TAG, "hardReset ignored: state=" + state + " reason=" + reason);
            return;
        }
        if (!bypassStartupGrace && isStartupGraceActive()) {
            Log.w(TAG, "hardReset suppressed — startup grace active ("
                    + (System.currentTimeMillis() - nativeStartedAtMs) + "ms since start)");
            return;
        }
        Log.i(TAG, "hardReset: " + reason);
        lastRestartReason = reason;
        if (listener != null) listener.onRadioRestarting(reason);
        setState(RadioState.RESTARTING);
        // stopNativeOnly returns silently if HARD_RESET does not allow a lifecycle stop; the
        // resets below still happen.
        stopNativeOnly(StopReason.HARD_RESET);
        // Reset state so tryStartIfReady/startWfbNative don't skip the re-start
        nativeStartedAtMs = 0;
        // A value no real fd equals, so tryStartIfReady never takes its "already running" shortcut
        // and always reaches startWfbNative.
        lastStartedUsbFd = -1; // force startWfbNative path in tryStartIfReady
        restartCount = 0;
        if (usbFd == -1) {
            Log.w(TAG, "hardReset: radio fd unavailable — offline");
            setState(RadioState.OFFLINE);
            return;
        }
        // If a gate such as USB permission or joystick blocks the start, the state stays
        // RESTARTING.
        tryStartIfReady();
        Log.i(TAG, "hardReset: complete — state=" + state);
    }

    // ── USB state machine ────────────────────────────────────────────

    public synchronized void onRadioUsbPermissionPending(UsbDevice device) {
        waitingForUsbPermission = true;
        radioDevice = device;
        // While waitingForUsbPermission is true, tryStartIfReady refuses to start and stuck
        // detection is suppressed.
        setState(RadioState.WAITING_USB_PERMISSION);
        if (listener != null) listener.onUsbPermissionRequired(device);
    }

    public synchronized void onRadioUsbOpened(UsbDevice device, int fd) {
        // Same fd and same device: a repeat notification. It only clears the permission wait and
        // promotes WAITING_USB_PERMISSION or OFFLINE to USB_READY, keeping the counters and
        // backoff. Neither path starts the native layer.
        if (usbFd == fd && sameRadioIdentity(radioDevice, device)) {
            waitingForUsbPermission = false;
            radioDevice = device;
            if (state == RadioState.WAITING_USB_PERMISSION || state == RadioState.OFFLINE) {
                setState(RadioState.USB_READY);
            }
            return;
        }
        waitingForUsbPermission = false;
        radioDevice = device;
        // A new fd resets the reopen, restart and backoff bookkeeping, so an earlier device's
        // failures do not count against this one.
        usbFd = fd; // take ownership immediately
        usbReopenFailureCount = 0;
        restartCount = 0;
        resetRestartBackoff();
        lastError = null;
        // device must be non-null on this path because its name is read here.
        Log.i(TAG, "USB_READY: fd=" + usbFd + " device=" + device.getDeviceName());
        setState(RadioState.USB_READY);
    }

    public synchronized void onRadioUsbClosed(UsbDevice device, StopReason reason, String fatalType) {
        // Ignores a close for a different radio; a null device or no tracked device lets the close
        // through.
        if (device != null && radioDevice != null && !sameRadioIdentity(radioDevice, device)) {
            return;
        }
        // Only detach and native-fatal closes stop the native thread; other reasons just drop the
        // fd and go OFFLINE.
        if (reason == StopReason.USB_DETACH || reason == StopReason.NATIVE_FATAL) {
            stopNativeOnly(reason);
        }
        usbFd = -1;
        waitingForUsbPermission = false;
        radioDevice = null;
        setState(RadioState.OFFLINE);
        if (reason == StopReason.USB_DETACH && listener != null && device != null) {
            listener.onUsbDetached(device);
        }
    }

    public synchronized boolean isSameOpenRadioDevice(UsbDevice device) {
        return usbFd != -1 && sameRadioIdentity(radioDevice, device);
    }

    // Called by native layer when a fatal USB IO error is detected
    private void onNativeUsbFatal(String errorType) {
        // A fatal error reported after the fd is closed is dropped. Otherwise the type is
        // lowercased, defaulting to "io"; for example "EPIPE" becomes "usb_fatal_epipe".
        synchronized (this) {
            if (usbFd == -1) return; // already closed, ignore
            lastError = "usb_fatal_" + (errorType != null ? errorType.toLowerCase() : "io");
        }
        // Called outside the lock; the listener receives the original type, or "IO" when none is
        // given.
        if (listener != null) listener.onUsbFatal(errorType != null ? errorType : "IO");
    }

    /**
     * Each setter swaps in a new config and notifies the listener; none of them touch the running
     * native session.
     */
    public synchronized void setChannel(int channel) {
        config = config.withChannel(channel);
        if (listener != null) listener.onRadioConfigChanged(config);
    }

    public synchronized void setFrequencyMhz(int freqMhz) {
        config = config.withFrequencyMhz(freqMhz);
        if (listener != null) listener.onRadioConfigChanged(config);
    }

    public synchronized void setBandwidthMhz(int bandwidthMhz) {
        config = config.withBandwidthMhz(bandwidthMhz);
        if (listener != null) listener.onRadioConfigChanged(config);
    }

    public synchronized void setTxPower(int txPower) {
        config = config.withTxPower(txPower);
        if (listener != null) listener.onRadioConfigChanged(config);
    }

    public synchronized void setKeyPath(String keyPath) {
        config = config.withKeyPath(keyPath);
        if (listener != null) listener.onRadioConfigChanged(config);
    }

    /**
     * Replaces the whole config, including a null keyPath, which startWfbNative turns into the
     * default key file.
     */
    public synchronized void applyConfig(RadioConfig newConfig) {
        this.config = newConfig;
        Log.i(TAG, "applyConfig: " + newConfig);
        if (listener != null) listener.onRadioConfigChanged(this.config);
    }

    // ── Getters ───────────────────────────────────────────────────────

    public RadioState getState() { return state; }

    public RadioConfig getConfig() { return config; }

    /**
     * Reads the volatile fields without the lock, so the snapshot may mix values from slightly
     * different moments.
     */
    public RadioHealth getHealth() {
        return new RadioHealth(state, wfbThread != null && wfbThread.isAlive(),
                usbFd != -1, rxPackets, txPackets, lastRxTimeMs, lastTxTimeMs,
                restartCount, lastError, lastRestartReason);
    }

    public boolean isNativeAlive() {
        return wfbThread != null && wfbThread.isAlive();
    }

    public boolean isUsbOpen() {
        return usbFd != -1;
    }

    // Returns true if the native layer is alive AND we are still inside the startup
    // grace window.
    public boolean isStartupGraceActive() {
        // For example, with a start at t=0 this is true at 14,999 ms and false at 15,000 ms. It is
        // also false once the native thread has died or a stop has zeroed nativeStartedAtMs.
        long ts = nativeStartedAtMs;
        if (!isNativeAlive()) return false;
        return ts > 0 && (System.currentTimeMillis() - ts) < STARTUP_GRACE_MS;
    }

    // ── Joystick fd ───────────────────────────────────────────────────

    public void setJoystickFd(int fd) {
        this.joystickFd = fd;
    }

    public void setJoystickBlocked(boolean blocked) {
        this.joystickBlocked = blocked;
    }

    // Called by native layer when packets arrive

    public void onRxPacket() {
        // Runs on the native thread; the counter is bumped outside the lock, and only the RUNNING
        // promotion below takes it.
        rxPackets++;
        lastRxTimeMs = System.currentTimeMillis();
        // Logged once per native session, because startWfbNative zeroes the counter.
        if (rxPackets == 1) {
            Log.i(TAG, "RADIO_FIRST_RX ts_ms=" + lastRxTimeMs);
        }
        synchronized (this) { markRunningReadyLocked("rx_ready"); }
    }

    public void onTxPacket() {
        txPackets++;
        lastTxTimeMs = System.currentTimeMillis();
        if (txPackets == 1) {
            Log.i(TAG, "RADIO_FIRST_TX ts_ms=" + lastTxTimeMs);
        }
        synchronized (this) { markRunningReadyLocked("tx_ready"); }
    }

    /**
     * One of three signals, along with the first RX and TX packets, that can promote STARTING to
     * RUNNING.
     */
    public synchronized void onNativeInitComplete() {
        Log.i(TAG, "RADIO_NATIVE_READY");
        lastStartupProgressMs = System.currentTimeMillis();
        markRunningReadyLocked("native_init_complete");
    }

    // ── Watchdog ──────────────────────────────────────────────────────

    public void startWatchdog() {
        if (watchdogRunning) return;
        watchdogRunning = true;
        // The watchdog is a daemon thread, so it never keeps the process alive; it runs
        // checkHealth after each 1000 ms sleep.
        watchdogThread = new Thread(() -> {
            while (watchdogRunning) {
                try {
                    Thread.sleep(WATCHDOG_INTERVAL_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
                // Checked again after the sleep so a stopWatchdog during the sleep does not cause
                // one more health check.
                if (!watchdogRunning) return;
                checkHealth();
            }
            Log.i(TAG, "Watchdog exiting");
        }, "radio-watchdog");
        watchdogThread.setDaemon(true);
        watchdogThread.start();
        Log.i(TAG, "Watchdog started (interval=" + WATCHDOG_INTERVAL_MS + "ms)");
    }

    private void stopWatchdog() {
        watchdogRunning = false;
        if (watchdogThread != null) {
            // The interrupt cuts the sleep short; the thread then exits through the
            // InterruptedException path.
            watchdogThread.interrupt();
            watchdogThread = null;
        }
    }

    // Watchdog does NOT mutate usbFd — it only LOGS stale USB condition.
    private void checkHealth() {
        RadioState currentState = state;
        long now = System.currentTimeMillis();

        // Whole pass skipped for 15 s after each native start. With a start at t=0, stuck
        // detection can fire no earlier than the first tick at or after 15 s, although its own
        // timeout is 5 s.
        if (isWatchdogStartupGraceActive(now)) return;

        if (handleStartupStuck(now, currentState)) return;

        // Skip checks that are not meaningful in certain states
        if (currentState == RadioState.OFFLINE ||
                currentState == RadioState.ERROR ||
                currentState == RadioState.STOPPING ||
                currentState == RadioState.WAITING_USB_PERMISSION ||
                currentState == RadioState.RESTARTING ||
                currentState == RadioState.STARTING ||
                currentState == RadioState.USB_READY) {
            return;
        }

        boolean nativeAlive = isNativeAlive();
        boolean usbValid = (usbFd != -1);

        // CASE 1 — native thread dead but USB fd alive → restart native only
        if (wfbThread != null && !wfbThread.isAlive() && usbValid) {
            if (!canRestart()) {
                Log.w(TAG, "RADIO_RESTART_IGNORED reason=native_thread_dead_backoff");
                return;
            }
            Log.w(TAG, "RADIO_NATIVE_THREAD_DEAD_CONFIRMED restarting_native_session");
            if (listener != null) listener.onRadioRestarting("native_thread_dead");
            tryStartIfReady();
            return;
        }

        // CASE 2 — USB/bulk stale. Prolonged RX silence is diagnostic only; no restart.
        if (nativeAlive && rxPackets == 0 && !rxStaleWatchdogArmedLogged) {
            Log.i(TAG, "RX_STALE_WATCHDOG_ARMED only after first RX packet");
            rxStaleWatchdogArmedLogged = true;
        }
        // rxPackets > 0 keeps the seeded lastRxTimeMs from startWfbNative from counting before any
        // real packet has arrived.
        if (nativeAlive && rxPackets > 0 && lastRxTimeMs > 0) {
            long rxAgeMs = System.currentTimeMillis() - lastRxTimeMs;
            if (rxAgeMs > RX_STALE_TIMEOUT_MS) {
                Log.w(TAG, "RADIO_STALE_NOT_USB_RESET last_rx_ms=" + lastRxTimeMs);
                lastError = "rx_stale_diagnostic_no_restart";
                if (listener != null) listener.onRadioHealthChanged(getHealth());
                return;
            }
        }

        if (listener != null) {
            listener.onRadioHealthChanged(getHealth());
            // Packet stats are sent only after at least one RX or TX packet in the session.
            if (rxPackets > 0 || txPackets > 0) {
                listener.onPacketStats(rxPackets, txPackets);
            }
        }
    }

    private boolean handleStartupStuck(long nowMs, RadioState currentState) {
        long ageMs;
        // Reads the gates under the lock. The restart runs after the lock is released, and
        // performSoftStartupRestart takes the lock again.
        synchronized (this) {
            if (state == RadioState.STOPPING || state == RadioState.ERROR || state == RadioState.OFFLINE) return false;
            if (waitingForUsbPermission || joystickBlocked || usbFd == -1) return false;
            if (!isNoProgressStartupState(currentState)) return false;
            if (lastNativeStartAttemptMs <= 0) return false;
            // For example, a start attempt at 100000 ms, last progress at 103000 ms and now 109000
            // ms give ageMs 6000, which is over 5000, so a soft restart follows.
            ageMs = nowMs - Math.max(lastStartupProgressMs, lastNativeStartAttemptMs);
            if (ageMs <= STARTUP_STUCK_TIMEOUT_MS) return false;
        }
        Log.w(TAG, "STARTUP_STUCK_DETECTED state=" + currentState + " ageMs=" + ageMs);
        performSoftStartupRestart("startup stuck in " + currentState);
        // Returns true even when the soft restart is refused by its cooldown or limit, which still
        // skips the rest of checkHealth for this tick.
        return true;
    }

    // ── Private: native start/stop ────────────────────────────────────

    private synchronized void startWfbNative(int fd) {
        // Must come first: a start that overlapped a stop still joining the old thread would run
        // two native sessions on one fd.
        if (!waitForNativeStopBarrierLocked()) return;

        if (wfbThread != null && wfbThread.isAlive()) {
            Log.w(TAG, "RADIO_NATIVE_START_BLOCKED_ALREADY_RUNNING");
            return;
        }

        // Sleeps with the monitor held, so other synchronized calls also wait until the cooldown
        // ends.
        waitForHardwareCooldownLocked("native_start");
        markStartupProgressLocked("startWfbNative");

        // The count is checked before it is bumped: starts seen at counts 0 through 9 proceed, and
        // the eleventh start without a reset ends in ERROR.
        if (restartCount >= MAX_NATIVE_RESTARTS) {
            Log.e(TAG, "startWfbNative: restart limit (" + MAX_NATIVE_RESTARTS + ") reached");
            setState(RadioState.ERROR);
            notifyError("Radio restart limit reached (" + MAX_NATIVE_RESTARTS + ")");
            return;
        }

        if (joystickFd != -1) {
            Log.i(TAG, "startWfbNative: injecting joystick fd=" + joystickFd);
            // Must reach the native layer before nativeStart, which is why it runs before the
            // thread is created.
            OdinJni.nativeSetJoystickFd(joystickFd);
        }

        // With no configured key, falls back to keys/gs.key under the app files directory.
        String resolvedKeyPath = config.keyPath != null ? config.keyPath : new File(context.getFilesDir(), "keys/gs.key").getAbsolutePath();
        String filesDir = context.getFilesDir().getAbsolutePath();
        lastStartedUsbFd = fd;
        restartCount++;
        // Each start pushes back the next time the watchdog's dead-thread case may restart and
        // doubles the backoff.
        scheduleNextRestart();
        // Reset RX/TX packet counters so the health watchdog doesn't immediately
        // misread the old session's stale rxPackets > 0 / lastRxTimeMs as a dead link.
        rxPackets = 0;
        txPackets = 0;
        rxStaleWatchdogArmedLogged = false;
        // Set lastRxTimeMs to now so the watchdog's stale-RX path
        // doesn't trigger on the first WATCHDOG_INTERVAL after a restart.
        lastRxTimeMs = System.currentTimeMillis();
        lastTxTimeMs = 0;

        // Tunless mode: nativeStart receives tun_fd=-1.
        final int finalUsbFd = fd;
        final int finalChannel = config.channel;
        final int finalBandwidth = config.bandwidthMhz;
        final String finalKeyPath = resolvedKeyPath;
        final int finalTxPower = config.txPower;
        final String finalFilesDir = filesDir;

        lastNativeStartAttemptMs = System.currentTimeMillis();
        lastStartupProgressMs = lastNativeStartAttemptMs;
        Log.i(TAG, "RADIO_START: usb_fd=" + finalUsbFd + " tun_fd=-1"
                + " ch=" + finalChannel + " bw=" + finalBandwidth
                + " tx_power=" + finalTxPower);

        // An exception from nativeStart is logged and swallowed; the thread ends when nativeStart
        // returns, and the watchdog sees it as dead.
        wfbThread = new Thread(() -> {
            Log.i(TAG, "Native start: usb_fd=" + finalUsbFd + " tun_fd=-1"
                    + " ch=" + finalChannel + " bw=" + finalBandwidth
                    + " pwr=" + finalTxPower + " key=" + finalKeyPath);
            try {
                OdinJni.nativeStart(finalUsbFd, -1, finalChannel, finalBandwidth,
                        finalKeyPath, finalTxPower, finalFilesDir);
            } catch (Exception e) {
                Log.e(TAG, "nativeStart threw: " + e.getMessage());
            }
            Log.i(TAG, "Native thread exited");
        }, "odin-wfb-native");
        wfbThread.setDaemon(true);
        wfbThread.start();

        hardwareStartBeganAtMs = System.currentTimeMillis();
        // Both grace timestamps are set only after the thread has started, so the grace windows
        // count from the real launch.
        nativeStartedAtMs = System.currentTimeMillis();
        setState(RadioState.STARTING);
    }

    /**
     * Returns false only when the thread outlived the join timeout. A blocked reason returns true
     * without stopping anything.
     */
    private synchronized boolean stopNativeAndWait(StopReason reason) {
        if (reason == null || !reason.allowsRadioLifecycleStop()) {
            Log.w(TAG, "RF_STOP_BLOCKED reason=" + reason);
            return true;
        }
        nativeStopInProgress = true;
        boolean graceful = true;
        try {
            // Reset so startup grace window doesn't carry over to the new session
            nativeStartedAtMs = 0;
            Log.i(TAG, "RADIO_NATIVE_STOP_BEGIN reason=" + reason);
            // Ask the native layer to stop.
            requestNativeStop(reason);
            if (wfbThread != null) {
                // wfbThread is nulled even if the thread is still alive, so isNativeAlive reports
                // false for a thread that may still be running.
                try { wfbThread.join(NATIVE_JOIN_TIMEOUT_MS); } catch (InterruptedException ignored) {}
                if (wfbThread.isAlive()) {
                    graceful = false;
                    Log.e(TAG, "stopNativeAndWait: thread alive after " + NATIVE_JOIN_TIMEOUT_MS + "ms — interrupting");
                    wfbThread.interrupt();
                }
                wfbThread = null;
            }
            nativeCleanupCompletedAtMs = System.currentTimeMillis();
            Log.i(TAG, "RADIO_NATIVE_STOP_COMPLETE graceful=" + graceful);
            return graceful;
        } finally {
            nativeStopInProgress = false;
            // Wakes startWfbNative waiting in waitForNativeStopBarrierLocked; it is in finally so
            // the barrier clears even if the native stop throws.
            notifyAll();
        }
    }

    private synchronized void stopNativeOnly(StopReason reason) {
        // Stop reasons that do not allow a lifecycle stop are logged and ignored; no exception is
        // thrown, unlike stop(StopReason).
        if (reason == null || !reason.allowsRadioLifecycleStop()) {
            Log.w(TAG, "RF_STOP_BLOCKED reason=" + reason);
            return;
        }
        nativeStopInProgress = true;
        boolean graceful = true;
        try {
            // Reset so startup grace window doesn't carry over to the next native start
            nativeStartedAtMs = 0;
            Log.i(TAG, "RADIO_NATIVE_STOP_BEGIN reason=" + reason);
            // Run the native stop path, then wait for the RF thread to exit.
            requestNativeStop(reason);
            if (wfbThread != null) {
                try { wfbThread.join(NATIVE_JOIN_TIMEOUT_MS); } catch (InterruptedException ignored) {}
                if (wfbThread.isAlive()) {
                    graceful = false;
                    Log.w(TAG, "stopNativeOnly: thread alive after timeout — interrupting");
                    wfbThread.interrupt();
                }
                wfbThread = null;
            }
            nativeCleanupCompletedAtMs = System.currentTimeMillis();
            Log.i(TAG, "RADIO_NATIVE_STOP_COMPLETE graceful=" + graceful);
        } finally {
            nativeStopInProgress = false;
            notifyAll();
        }
    }

    /**
     * Gates are checked in order: USB permission, joystick, an open fd, then not STOPPING or
     * ERROR. Any failing gate returns with the state unchanged.
     */
    private synchronized void tryStartIfReady() {
        logTunlessStartupMode();
        // Step 1: don't start while waiting for USB permission
        if (waitingForUsbPermission) {
            Log.w(TAG, "tryStartIfReady: blocked — waiting for USB permission");
            return;
        }

        // Step 2: joystick permission required before radio can start
        if (joystickBlocked) {
            Log.w(TAG, "tryStartIfReady: blocked — joystick permission pending");
            return;
        }

        if (usbFd == -1) {
            return;
        }

        if (state == RadioState.STOPPING || state == RadioState.ERROR) {
            return;
        }

        // Same fd + already running → skip
        boolean nativeAlive = isNativeAlive();

        // Only a RUNNING session is skipped. A live thread in STARTING with the same fd falls
        // through and is rejected inside startWfbNative.
        if (nativeAlive && state == RadioState.RUNNING && usbFd == lastStartedUsbFd) {
            Log.i(TAG, "tryStartIfReady: already running, no change");
            return;
        }

        // fd changed (reopen) → stop native and restart with new fd
        if (nativeAlive && usbFd != lastStartedUsbFd) {
            Log.i(TAG, "tryStartIfReady: USB fd changed (" + lastStartedUsbFd + "→" + usbFd + ") — restarting");
            // The old session must be stopped before the new fd is used; startWfbNative refuses to
            // start while the old thread is alive.
            stopNativeOnly(StopReason.USB_FD_CHANGED);
        }

        // Mark as STARTING before calling native start so watchdog/health checks
        // skip the RUNNING-state checks during startup.
        setState(RadioState.STARTING);
        Log.i(TAG, "tryStartIfReady: starting native fd=" + usbFd);
        startWfbNative(usbFd);
    }

    private void restartRadioOnly(String reason) {
        synchronized (this) {
            // The stop happens under the lock. The fd check and the restart run after the lock is
            // released.
            if (state == RadioState.STARTING || state == RadioState.RESTARTING) {
                Log.w(TAG, "RADIO_RESTART_IGNORED reason=" + reason + " state=" + state);
                return;
            }
            Log.i(TAG, "RADIO_RESTART_REQUEST reason=" + reason + " source=watchdog_or_recovery");
            pendingRecoveryNotification = true;
            setState(RadioState.RESTARTING);
            stopNativeOnly(StopReason.RADIO_RESTART);
        }

        if (usbFd == -1) {
            Log.w(TAG, "restartRadioOnly: USB fd gone — offline");
            // Without an fd there is nothing to start, so the recovery ends OFFLINE, which also
            // clears pendingRecoveryNotification.
            setState(RadioState.OFFLINE);
            return;
        }

        tryStartIfReady();
    }


    private synchronized void closeRadioConnection() {
        usbFd = -1;
    }

    // ── Private helpers ───────────────────────────────────────────────

    private void setState(RadioState newState) {
        // The state is written before the lock is taken. Callers that already hold the monitor run
        // the listener callback with it held.
        RadioState oldState = this.state;
        if (oldState == newState) return;
        this.state = newState;
        synchronized (this) {
            markStartupProgressLocked("state_" + newState.name().toLowerCase());
            // Reaching RUNNING re-arms the soft-restart budget; leaving toward OFFLINE, ERROR or
            // STOPPING drops any pending recovery notice.
            if (newState == RadioState.RUNNING) softRestartCount = 0;
            else if (newState == RadioState.OFFLINE || newState == RadioState.ERROR || newState == RadioState.STOPPING) pendingRecoveryNotification = false;
        }
        Log.i(TAG, "State: " + oldState + " → " + newState);
        if (listener != null) listener.onRadioStateChanged(oldState, newState);
    }

    /**
     * A new state stamps progress. A repeated STARTING or RESTARTING does not, so stuck-startup
     * age keeps growing until the state actually changes.
     */
    private synchronized void markStartupProgressLocked(String source) {
        long now = System.currentTimeMillis();
        if (lastObservedRadioState != state) {
            lastObservedRadioState = state;
            lastStartupProgressMs = now;
            Log.i(TAG, "STARTUP_PROGRESS source=" + source + " state=" + state);
            return;
        }
        if (state == RadioState.RUNNING || state == RadioState.OFFLINE || state == RadioState.ERROR) {
            lastStartupProgressMs = now;
        }
    }

    private void notifyError(String reason) {
        lastError = reason;
        Log.e(TAG, "RadioError: " + reason);
        if (listener != null) listener.onRadioError(reason);
    }

    private void requestNativeStop(StopReason reason) {
        // Stop reasons allowed as final go to the full native stop; others only stop the radio
        // lifecycle.
        if (reason.allowsFinalNativeStop()) {
            OdinJni.nativeStop(reason);
        } else {
            OdinJni.nativeStopRadioLifecycle(reason);
        }
    }

    private static void validateFinalNativeStopReason(StopReason reason) {
        // Only stop(StopReason) calls this, so a non-final reason there fails fast with
        // IllegalArgumentException.
        if (reason == null || !reason.allowsFinalNativeStop()) {
            throw new IllegalArgumentException("Final native stop requires RF shutdown reason: " + reason);
        }
    }

    private static void validateRadioLifecycleStopReason(StopReason reason) {
        if (reason == null || !reason.allowsRadioLifecycleStop()) {
            throw new IllegalArgumentException("Blocked radio lifecycle stop reason: " + reason);
        }
    }

    private boolean canRestart() {
        // False until the time set by scheduleNextRestart; zero after resetRestartBackoff, so it
        // is true then.
        return System.currentTimeMillis() >= nextRestartAllowedMs;
    }

    private void scheduleNextRestart() {
        nextRestartAllowedMs = System.currentTimeMillis() + restartBackoffMs;
        restartBackoffMs = Math.min(restartBackoffMs * 2, RESTART_BACKOFF_MAX_MS);
    }

    private void resetRestartBackoff() {
        restartBackoffMs = RESTART_BACKOFF_BASE_MS;
        nextRestartAllowedMs = 0;
    }

    private boolean waitForNativeStopBarrierLocked() {
        // Waits in 100 ms slices up to 5000 ms. Each wait releases the monitor so the stopping
        // thread can finish and notifyAll.
        long deadline = System.currentTimeMillis() + NATIVE_JOIN_TIMEOUT_MS;
        while (nativeStopInProgress) {
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) {
                Log.e(TAG, "startWfbNative: native stop barrier timed out");
                setState(RadioState.ERROR);
                notifyError("Native stop barrier timeout");
                return false;
            }
            try {
                wait(Math.min(remaining, 100));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                setState(RadioState.ERROR);
                notifyError("Interrupted waiting for native stop barrier");
                return false;
            }
        }
        return true;
    }

    private void waitForHardwareCooldownLocked(String source) {
        long cleanedAt = nativeCleanupCompletedAtMs;
        // Zero means no stop has completed yet, so the first start does not wait.
        if (cleanedAt <= 0) return;
        long elapsed = System.currentTimeMillis() - cleanedAt;
        long remaining = HARDWARE_COOLDOWN_MS - elapsed;
        if (remaining <= 0) return;
        Log.i(TAG, "hardware cooldown: source=" + source + " wait_ms=" + remaining);
        try {
            Thread.sleep(remaining);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Uses the start timestamp, which stops never clear, unlike isStartupGraceActive.
     */
    private synchronized boolean isWatchdogStartupGraceActive(long nowMs) {
        return hardwareStartBeganAtMs > 0 && (nowMs - hardwareStartBeganAtMs) < STARTUP_GRACE_MS;
    }

    /**
     * Callers hold the monitor. Only the first signal in STARTING with a live thread promotes to
     * RUNNING; later packets return early.
     */
    private void markRunningReadyLocked(String source) {
        if (state != RadioState.STARTING || !isNativeAlive()) return;
        Log.i(TAG, "RADIO_SET_RUNNING source=" + source);
        lastStartupProgressMs = System.currentTimeMillis();
        restartCount = 0;
        setState(RadioState.RUNNING);
        // restartCount is cleared before this, so a session that reaches RUNNING no longer counts
        // toward MAX_NATIVE_RESTARTS.
        if (pendingRecoveryNotification && listener != null) listener.onRadioRecovered();
        pendingRecoveryNotification = false;
    }

    private synchronized boolean isNoProgressStartupState(RadioState s) {
        // USB_READY and WAITING_USB_PERMISSION count as stalled startup only after some native
        // start attempt, since handleStartupStuck requires lastNativeStartAttemptMs > 0.
        return s == RadioState.STARTING || s == RadioState.RESTARTING || s == RadioState.USB_READY || s == RadioState.WAITING_USB_PERMISSION;
    }

    private synchronized void performSoftStartupRestart(String reason) {
        long now = System.currentTimeMillis();
        // Cooldown first, then the limit: at most five soft restarts, at least 5000 ms apart,
        // until RUNNING resets the count.
        if ((now - lastSoftRestartMs) < SOFT_RESTART_COOLDOWN_MS) return;
        if (softRestartCount >= MAX_SOFT_STARTUP_RESTARTS) {
            Log.e(TAG, "STARTUP_SOFT_RESTART_LIMIT_REACHED reason=" + reason);
            return;
        }
        softRestartCount++;
        lastSoftRestartMs = now;
        pendingRecoveryNotification = true;
        Log.w(TAG, "STARTUP_SOFT_RESTART reason=" + reason + " count=" + softRestartCount);
        setState(RadioState.RESTARTING);
        stopNativeOnly(StopReason.STARTUP_RECOVERY);
        // Cleared so that if tryStartIfReady is blocked, stuck detection does not fire again; a
        // successful start sets it anew.
        lastNativeStartAttemptMs = 0;
        lastStartupProgressMs = now;
        tryStartIfReady();
    }

    private synchronized void logTunlessStartupMode() {
        // Logs the no-VPN, TUN-disabled mode once per controller.
        if (tunlessModeLogged) return;
        tunlessModeLogged = true;
        Log.i(TAG, "NO_VPN_REQUIRED");
        Log.i(TAG, "TUN_DISABLED");
    }

    private static String safeSerial(UsbDevice device) {
        if (device == null) return null;
        try {
            // Reading the serial can throw SecurityException without USB permission; it is then
            // treated as unknown.
            return device.getSerialNumber();
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Vendor id, product id and device name must match. Serials are compared only when both are
     * readable, so two devices with unreadable serials count as the same when the other three
     * match.
     */
    private static boolean sameRadioIdentity(UsbDevice a, UsbDevice b) {
        if (a == null || b == null) return false;
        if (a.getVendorId() != b.getVendorId()) return false;
        if (a.getProductId() != b.getProductId()) return false;
        if (!a.getDeviceName().equals(b.getDeviceName())) return false;
        String as = safeSerial(a);
        String bs = safeSerial(b);
        return as == null || bs == null || as.equals(bs);
    }
}
