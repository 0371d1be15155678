package com.jalvabex.odin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Android's USB host service under Robolectric: keeps the permission requests that
 * the app makes and answers them when the user (a test or the launcher) grants or denies, as the
 * system dialog would. Devices and their connections come from Robolectric's ShadowUsbManager;
 * each connection gets a real file descriptor from StubUsbDeviceConnection, and a DFU device's
 * connection is answered by its StubDfuBootloader.
 */
@Implements(UsbManager.class)
public class StubUsbManager extends ShadowUsbManager {

    public static final int RTL8812AU_VENDOR = 0x0BDA;
    public static final int RTL8812AU_PRODUCT = 0x8812;
    public static final int STM_VENDOR = 0x0483;
    public static final int STM_JOYSTICK_PRODUCT = 0x572B;
    public static final int STM_DFU_PRODUCT = 0xDF11;

    private static final Map<String, PendingIntent> permissionRequests = new HashMap<>();
    private static final Map<String, StubDfuBootloader> bootloaders = new HashMap<>();

    @Resetter
    public static void reset() {
        ShadowUsbManager.reset();
        permissionRequests.clear();
        bootloaders.clear();
    }

    /** An STM32 in DFU mode (0x0483:0xDF11) with its DFU interface; its bootloader answers on open. */
    public static UsbDevice dfuDevice(String name, StubDfuBootloader bootloader) {
        UsbConfiguration configuration = new UsbConfiguration(1, "DFU", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{new UsbInterface(0, 0, "@Internal Flash", 0xFE, 0x01, 0x02)});
        bootloaders.put(name, bootloader);
        return device(name, STM_VENDOR, STM_DFU_PRODUCT, new UsbConfiguration[]{configuration});
    }

    /** A USB device as the kernel would list it; the serial number is readable. */
    public static UsbDevice device(String name, int vendorId, int productId) {
        return device(name, vendorId, productId, new UsbConfiguration[0]);
    }

    private static UsbDevice device(String name, int vendorId, int productId, UsbConfiguration[] configurations) {
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Stand-in", "Stand-in device",
                "1.0", configurations, "SN-" + name.hashCode(), false, false, false, false, false)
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

    @Implementation
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        UsbDeviceConnection connection = super.openDevice(device);
        ((StubUsbDeviceConnection) Shadow.extract(connection)).bootloader = bootloaders.get(device.getDeviceName());
        return connection;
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
