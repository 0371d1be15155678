/*
 * Covers the joystick page and USB joystick handling. One test saves and loads named profiles
 * whose button and axis assignments are kept separately per stick mode. Another attaches stub USB
 * devices and shows that the radio stays at USB_READY until the joystick's permission is granted,
 * after which the radio runs and holds an opened joystick descriptor. The last flashes firmware
 * through a stub DFU bootloader, first successfully and then with a corrupted read-back that
 * verification must catch.
 */
package com.jalvabex.odin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class JoystickTest extends AppTestBase {

    @Test
    public void profilesAreSavedAndLoadedWithTheirModeAssignments() {
        host = OdinHost.start();
        // A fresh install starts with a profile named Default.
        assertEquals("Default", text(R.id.et_joystick_config_name));
        host.activity.findViewById(R.id.btn_joystick_mode_2).performClick();
        assertTrue(host.activity.findViewById(R.id.btn_joystick_mode_2).isSelected());
        // These assignments are made while mode 2 is selected, so they belong to mode 2.
        select(R.id.spinner_assign_l1, "RTL");
        select(R.id.spinner_assign_right_y, "Camera tilt");
        ((TextView) host.activity.findViewById(R.id.et_joystick_config_name)).setText("Racer");
        host.activity.findViewById(R.id.btn_joystick_save).performClick();
        // Saving does not apply the profile; the toast says so, and the saved list now holds
        // Default and Racer.
        assertEquals(host.activity.getString(R.string.joystick_config_saved_apply_required), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ((Spinner) host.activity.findViewById(R.id.spinner_joystick_saved_configs)).getCount());

        select(R.id.spinner_joystick_saved_configs, "Default");
        host.activity.findViewById(R.id.btn_joystick_load).performClick();
        // After a load, mode 2 is clicked again so the spinners show that mode's assignments;
        // Default keeps L1 unassigned and the right Y axis on Pitch.
        host.activity.findViewById(R.id.btn_joystick_mode_2).performClick();
        assertEquals("Unassigned", selected(R.id.spinner_assign_l1));
        assertEquals("Pitch", selected(R.id.spinner_assign_right_y));

        select(R.id.spinner_joystick_saved_configs, "Racer");
        host.activity.findViewById(R.id.btn_joystick_load).performClick();
        assertEquals(host.activity.getString(R.string.joystick_config_loaded), ShadowToast.getTextOfLatestToast());
        host.activity.findViewById(R.id.btn_joystick_mode_2).performClick();
        assertEquals("RTL", selected(R.id.spinner_assign_l1));
        // Mode 1 of Racer keeps L1 unassigned, so the RTL assignment belongs to mode 2 only.
        host.activity.findViewById(R.id.btn_joystick_mode_1).performClick();
        assertEquals("Unassigned", selected(R.id.spinner_assign_l1));
        // Loading also stores Racer as the active profile, which a new manager reads back.
        assertEquals("Racer", new JoystickConfigManager(host.activity).loadActiveConfig().name);
    }

    @Test
    public void joystickPermissionHoldsTheRadioStartThenItsFdIsInjected() throws Exception {
        UsbDevice joystick = StubUsbManager.device("/dev/bus/usb/001/003", StubUsbManager.STM_VENDOR, StubUsbManager.STM_JOYSTICK_PRODUCT);
        UsbDevice radio = StubUsbManager.device("/dev/bus/usb/001/002", StubUsbManager.RTL8812AU_VENDOR, StubUsbManager.RTL8812AU_PRODUCT);
        host = OdinHost.start();
        // The joystick is attached without permission and the radio with it; after 1.5 s the radio
        // is still at USB_READY, held back by the joystick.
        host.attach(joystick, false);
        host.attach(radio, true);
        host.run(1500);
        assertEquals("USB_READY", text(R.id.tv_radio_state));
        host.grant(joystick);
        // Granting the joystick lets the radio start; it must reach RUNNING within 8 s.
        assertTrue(host.runUntil(() -> text(R.id.tv_radio_state).equals("RUNNING"), 8000));
        RadioController radioController = ((OdinService.LocalBinder) host.service.get().onBind(null)).getRadioController();
        int fd = ReflectionHelpers.getField(radioController, "joystickFd");
        // Descriptors 0 to 2 are the standard streams, so a value above 2 means a descriptor was
        // really opened and handed to the controller.
        assertTrue(fd > 2);

        // Button names reach the activity through the JNI callback; "fly" opens the fly panel.
        OdinJni.onJoystickActionButton("fly");
        host.idle();
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.panel_fly).getVisibility());
        // ARM leaves the fly panel showing and is recorded in the alerts feed.
        OdinJni.onJoystickActionButton("ARM");
        host.idle();
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.panel_fly).getVisibility());
        assertTrue(text(R.id.tv_home_alerts_feed).contains("Joystick action: ARM"));
    }

    @Test
    public void firmwareIsFlashedThroughTheDfuBootloaderAndVerified() throws Exception {
        StubDfuBootloader bootloader = new StubDfuBootloader();
        UsbDevice dfu = StubUsbManager.dfuDevice("/dev/bus/usb/001/009", bootloader);
        host = OdinHost.start();
        host.attach(dfu, false);
        TextView status = flash(dfu, true);
        assertTrue(status.getText().toString(), host.runUntil(
                () -> status.getText().toString().equals("Joystick firmware flashed successfully."), 10000));
        byte[] firmware;
        try (InputStream in = host.activity.getAssets().open("joystick_firmware.bin")) {
            firmware = in.readAllBytes();
        }
        // Only the first firmware.length bytes of the stub's flash are compared, since the stub's
        // flash array may be larger than the image.
        assertArrayEquals(firmware, Arrays.copyOf(bootloader.flash, firmware.length));

        // The stub returns wrong data from byte 1500 on read-back, so verification must fail there
        // with that offset.
        bootloader.corruptReadAt = 1500;
        // Permission was already granted during the first flash, so none is asked for this time.
        flash(dfu, false);
        assertTrue(status.getText().toString(), host.runUntil(
                () -> status.getText().toString().equals("Failed to flash joystick firmware: Verification failed at byte 1500"), 10000));
    }

    /**
     * Takes the flash button and status text by their position, second to last and last child of
     * the joystick page's first child, so this depends on that layout order.
     */
    private TextView flash(UsbDevice dfu, boolean askPermission) throws Exception {
        ViewGroup page = (ViewGroup) ((ViewGroup) host.activity.findViewById(R.id.panel_joystick)).getChildAt(0);
        page.getChildAt(page.getChildCount() - 2).performClick();
        if (askPermission) host.grant(dfu);
        return (TextView) page.getChildAt(page.getChildCount() - 1);
    }
}
