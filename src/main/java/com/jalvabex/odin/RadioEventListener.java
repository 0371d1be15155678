package com.jalvabex.odin;

import android.hardware.usb.UsbDevice;

/**
 * Callbacks for radio and USB events.
 */
public interface RadioEventListener {

    /** USB device events. */
    void onUsbDetached(UsbDevice device);
    /**
     * Carries only a reason string, while the other USB callbacks pass the UsbDevice.
     */
    void onUsbFatal(String reason);
    void onUsbReattached(UsbDevice device);
    void onUsbPermissionRequired(UsbDevice device);

    /** State machine transitions. */
    void onRadioStateChanged(RadioState from, RadioState to);

    /** Health snapshot updated. */
    void onRadioHealthChanged(RadioHealth health);

    /** Packet statistics (rx, tx). */
    void onPacketStats(long rxPps, long txPps);

    /** A restart is about to be attempted. */
    void onRadioRestarting(String reason);

    /** The radio has recovered after a restart. */
    void onRadioRecovered();

    /** A radio error occurred. */
    void onRadioError(String message);

    /** Radio configuration has changed. */
    void onRadioConfigChanged(RadioConfig config);
}
