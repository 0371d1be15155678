/*
 * Filters USB attach broadcasts down to two kinds of device and passes each match to OdinService
 * by starting it as a foreground service. onReceive checks the action, reads the UsbDevice extra,
 * and forwards it only if isRtl8812au (a set of packed vendor/product keys) or isStmJoystick (one
 * fixed pair) accepts it. The two checks are static and hold no state.
 */
package com.jalvabex.odin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class UsbReceiver extends BroadcastReceiver {
    private static final String TAG = "OdinUSB";
    // Keys are (vendorId << 16) | productId
    private static final Set<Long> RTL8812AU_IDS = new HashSet<>(Arrays.asList(
        0x0BDA8812L, 0x0BDA881AL, 0x0BDA881BL, 0x0BDA881CL,
        0x23570101L, 0x23570103L, 0x2357010DL, 0x23570115L,
        0x0B0517D2L, 0x7392A822L,
        0x08469052L,
        0x0411025DL,
        0x13D1803BL,
        0x056E4007L,
        0x04BB0952L,
        0x20F4805BL,
        0x2001330EL, 0x20013313L, 0x20013315L, 0x20013316L,
        0x1EDA2520L, 0x1EDA2525L,
        0x26040012L,
        0x08C40115L,
        0x08469051L
    ));

    @Override
    public void onReceive(Context context, Intent intent) {
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            // Without a device extra there is nothing to match, so no service start is made.
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            // Any other attached device is ignored.
            if (!isRtl8812au(device) && !isStmJoystick(device)) {
                return;
            }
            Log.i(TAG, "USB_ATTACH_RECEIVED device=" + device.getDeviceName()
                    + " vendor=" + device.getVendorId() + " product=" + device.getProductId());
            // Send attach notification to OdinService.
            Log.i(TAG, "USB_DEVICE_ATTACHED received in UsbReceiver — notifying OdinService");
            Intent notifyIntent = new Intent(context, OdinService.class);
            notifyIntent.setAction("com.jalvabex.odin.USB_NOTIFY_ATTACHED");
            // The device travels under the same EXTRA_DEVICE key, so the service reads it back the
            // same way.
            notifyIntent.putExtra(UsbManager.EXTRA_DEVICE, device);
            context.startForegroundService(notifyIntent);
        }
    }

    static boolean isRtl8812au(UsbDevice device) {
        long vid = device.getVendorId();
        // Masking keeps the product ID to 16 bits before packing. Vendor 0x0BDA, product 0x8812
        // gives 0x0BDA0000 | 0x8812 = 0x0BDA8812, which the set holds.
        long pid = device.getProductId() & 0xFFFFL;
        long key = (vid << 16) | pid;
        return RTL8812AU_IDS.contains(key);
    }

    private static final int STM_JOYSTICK_VID = 0x0483;
    private static final int STM_JOYSTICK_PID = 0x572B;

    static boolean isStmJoystick(UsbDevice device) {
        // Vendor and product IDs must both match.
        return device.getVendorId() == STM_JOYSTICK_VID && device.getProductId() == STM_JOYSTICK_PID;
    }
}
