package com.jalvabex.odin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Stand-in for the phone: the host launcher. Robolectric plays the Android device; this starts
 * MainActivity and OdinService (OdinHost, which points the map's tiles at StubTileServer),
 * attaches the stand-in USB devices named by
 * -Dodin.devices (comma list of radio, joystick, dfu; default "radio"; "none" for none), adds the output endpoint
 * -Dodin.endpoint=ip:mavlinkPort:videoPort through the comms form if given, presses the menu
 * button of -Dodin.page,
 * runs the app for -Dodin.run.seconds (default 10) printing the radio state each second, prints
 * the texts of the visible page and saves a PNG of the window to target/odin-screen.png.
 * Run it with: mvn test -Dtest=OdinLauncher
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class OdinLauncher {

    @Test
    public void run() throws Exception {
        OdinHost host = OdinHost.start();
        MainActivity activity = host.activity;
        for (String device : System.getProperty("odin.devices", "radio").split(",")) {
            if (device.equals("radio")) {
                host.attach(StubUsbManager.device("/dev/bus/usb/001/002",
                        StubUsbManager.RTL8812AU_VENDOR, StubUsbManager.RTL8812AU_PRODUCT), true);
            } else if (device.equals("joystick")) {
                host.attach(StubUsbManager.device("/dev/bus/usb/001/003",
                        StubUsbManager.STM_VENDOR, StubUsbManager.STM_JOYSTICK_PRODUCT), true);
            } else if (device.equals("dfu")) {
                host.attach(StubUsbManager.dfuDevice("/dev/bus/usb/001/009", new StubDfuBootloader()), true);
            }
        }
        String endpoint = System.getProperty("odin.endpoint", "");
        if (!endpoint.isEmpty()) {
            String[] parts = endpoint.split(":");
            ((TextView) activity.findViewById(R.id.et_output_ip)).setText(parts[0]);
            ((TextView) activity.findViewById(R.id.et_output_mavlink_port)).setText(parts[1]);
            ((TextView) activity.findViewById(R.id.et_output_video_port)).setText(parts[2]);
            activity.findViewById(R.id.btn_add_output).performClick();
        }
        String page = System.getProperty("odin.page", "");
        if (!page.isEmpty()) {
            activity.findViewById(R.id.class.getField("btn_menu_" + page).getInt(null)).performClick();
        }
        long seconds = Long.getLong("odin.run.seconds", 10);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (long s = 0; s < seconds; s++) {
            host.run(1000);
            // The screen is drawn each second, as a display would, so views such as the map load
            // what they draw
            root.draw(new Canvas(bitmap));
            System.out.println("[" + (s + 1) + " s] radio: " + textOf(activity, R.id.tv_radio_state)
                    + " | vehicle: " + textOf(activity, R.id.vehicle_summary_connection_value)
                    + " | " + textOf(activity, R.id.tv_fly_status_strip)
                    + " | " + textOf(activity, R.id.tv_diag_downlink_packets));
        }
        View content = activity.findViewById(android.R.id.content);
        System.out.println("---- visible page ----");
        printTexts(content);
        root.draw(new Canvas(bitmap));
        File png = new File("target/odin-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- screen saved to " + png.getAbsolutePath());
    }

    private static CharSequence textOf(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
