package com.jalvabex.odin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Android's USB host service under Robolectric: keeps the permission requests that
 * the app makes and answers them when the user (a test or the launcher) grants or denies, as the
 * system dialog would. Devices and their connections come from Robolectric's ShadowUsbManager;
 * each connection gets a real file descriptor from StubUsbDeviceConnection.
 */
@Implements(UsbManager.class)
public class StubUsbManager extends ShadowUsbManager {

    public static final int RTL8812AU_VENDOR = 0x0BDA;
    public static final int RTL8812AU_PRODUCT = 0x8812;
    public static final int STM_VENDOR = 0x0483;
    public static final int STM_JOYSTICK_PRODUCT = 0x572B;
    public static final int STM_DFU_PRODUCT = 0xDF11;

    private static final Map<String, PendingIntent> permissionRequests = new HashMap<>();

    @Resetter
    public static void reset() {
        ShadowUsbManager.reset();
        permissionRequests.clear();
    }

    /** A USB device as the kernel would list it; the serial number is readable. */
    public static UsbDevice device(String name, int vendorId, int productId) {
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Stand-in", "Stand-in device",
                "1.0", new UsbConfiguration[0], "SN-" + name.hashCode(), false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN-" + name.hashCode();
                    }
                });
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        permissionRequests.put(device.getDeviceName(), pi);
    }

    public boolean hasPendingPermissionRequest(UsbDevice device) {
        return permissionRequests.containsKey(device.getDeviceName());
    }

    /** The user's answer in the permission dialog, delivered through the app's PendingIntent. */
    public void answerPermission(UsbDevice device, boolean granted) throws PendingIntent.CanceledException {
        PendingIntent pi = permissionRequests.remove(device.getDeviceName());
        if (granted) grantPermission(device);
        if (pi == null) return;
        Context context = RuntimeEnvironment.getApplication();
        pi.send(context, 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }
}
