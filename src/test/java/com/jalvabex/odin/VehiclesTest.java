/*
 * Exercises the vehicles page against a socket bound to the app's MAVLink transmit port on
 * loopback, so each frame the app sends can be caught and decoded with Udp. The parameter tests
 * reach their controls by child position within the section the page builds. The motor test drives
 * timed sequences by advancing the main looper clock, and the maintenance test hands a picked file
 * back through Robolectric's activity result.
 */
package com.jalvabex.odin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VehiclesTest extends AppTestBase {

    /** The parameters section that the page makes: name, value, buttons, result, list. */
    private ViewGroup paramSection() {
        // The indexes follow the order of the page's views: the section is child 4 of the page's
        // first child, and a change in that order breaks every helper below.
        ViewGroup page = (ViewGroup) ((ViewGroup) host.activity.findViewById(R.id.panel_vehicles)).getChildAt(0);
        return (ViewGroup) page.getChildAt(4);
    }

    private void pressParamButton(String label) {
        ViewGroup buttons = (ViewGroup) paramSection().getChildAt(3);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            // Each button whose label matches is clicked; with no match nothing happens and the
            // failure shows at the next receive or assertion.
            if (((Button) buttons.getChildAt(i)).getText().toString().equals(label)) buttons.getChildAt(i).performClick();
        }
    }

    private void enterParam(String name, String value) {
        ((EditText) paramSection().getChildAt(1)).setText(name);
        ((EditText) paramSection().getChildAt(2)).setText(value);
    }

    private String paramResult() {
        return ((TextView) paramSection().getChildAt(4)).getText().toString();
    }

    private String paramList() {
        return ((TextView) paramSection().getChildAt(5)).getText().toString();
    }

    @Test
    public void parametersAreWrittenReadSavedAndLoaded() throws Exception {
        host = OdinHost.start();
        host.activity.findViewById(R.id.btn_menu_vehicles).performClick();
        // Binding the transmit port puts the test in the drone's place, so receive returns what
        // the app sent.
        try (DatagramSocket tx = Udp.bind("127.0.0.1", CommsLinkManager.MAVLINK_TX_PORT)) {
            enterParam("WPNAV_SPEED", "750");
            pressParamButton("Write");
            byte[] frame = Udp.receive(tx, 2000);
            // Besides the checksum with 168 as CRC_EXTRA, the frame's layout is checked: the value
            // float at the payload start, an 11-character name at frame byte 16 and 9 at payload
            // byte 22.
            assertEquals(23, Udp.checkedMessageId(frame, 168));
            ByteBuffer p = ByteBuffer.wrap(frame, 10, frame[1]).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals(750f, p.getFloat(), 0f);
            assertEquals("WPNAV_SPEED", new String(frame, 16, 11, StandardCharsets.US_ASCII));
            assertEquals(9, frame[10 + 22]);
            assertEquals("WPNAV_SPEED = 750", paramList());

            enterParam("WPNAV_ACCEL", "abc");
            pressParamButton("Write");
            assertEquals("WPNAV_ACCEL: Invalid numeric value: abc", paramResult());
            // The bad value must be refused before sending, so no frame arrives within 300 ms.
            assertNull(Udp.receive(tx, 300));

            pressParamButton("Read all");
            assertEquals(21, Udp.checkedMessageId(Udp.receive(tx, 2000), 159));
            pressParamButton("Save to file");
        }
        host.stop();
        host = OdinHost.start();
        // After the restart the list shows the placeholder again, so only the load can bring back
        // the written parameter from the saved file.
        assertEquals(host.activity.getString(R.string.vehicle_params_list_placeholder), paramList());
        pressParamButton("Load from file");
        assertEquals("WPNAV_SPEED = 750", paramList());
    }

    @Test
    public void motorTestClampsThrottleStepsThroughAllAndStops() throws Exception {
        host = OdinHost.start();
        host.activity.findViewById(R.id.btn_menu_vehicles).performClick();
        Spinner count = host.activity.findViewById(R.id.spinner_motor_test_count);
        assertEquals(View.GONE, host.activity.findViewById(R.id.ll_motor_test_row2).getVisibility());
        // Selection 1 shows the second row of motor buttons but keeps motor 7 hidden; selection 0
        // returns to the four-motor count used below.
        count.setSelection(1);
        host.idle();
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.ll_motor_test_row2).getVisibility());
        assertEquals(View.GONE, host.activity.findViewById(R.id.btn_motor_test_7).getVisibility());
        count.setSelection(0);
        host.idle();
        try (DatagramSocket tx = Udp.bind("127.0.0.1", CommsLinkManager.MAVLINK_TX_PORT)) {
            ((EditText) host.activity.findViewById(R.id.et_motor_test_throttle)).setText("40");
            ((EditText) host.activity.findViewById(R.id.et_motor_test_duration)).setText("1");
            host.activity.findViewById(R.id.btn_motor_test_3).performClick();
            // The entered throttle of 40 is clamped to 15, as the status text shows; param 1
            // carries the motor, param 3 the throttle and param 4 the duration.
            float[] cmd = Udp.commandLong(Udp.receive(tx, 2000));
            assertEquals(209f, cmd[7], 0f);
            assertEquals(3f, cmd[0], 0f);
            assertEquals(15f, cmd[2], 0f);
            assertEquals(1f, cmd[3], 0f);
            assertEquals("Motor 3: 15% (15% max) for 1.0 s sent", text(R.id.tv_motor_test_status));

            host.activity.findViewById(R.id.btn_motor_test_all).performClick();
            assertEquals(1f, Udp.commandLong(Udp.receive(tx, 2000))[0], 0f);
            // The all-motors sequence steps on the main looper, so advancing its clock by 2000 ms
            // sends motor 2.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            assertEquals(2f, Udp.commandLong(Udp.receive(tx, 2000))[0], 0f);
            assertEquals("Sequence: motor 2 of 4", text(R.id.tv_motor_test_status));
            host.activity.findViewById(R.id.btn_motor_test_stop).performClick();
            float[] stop = Udp.commandLong(Udp.receive(tx, 2000));
            assertEquals(0f, stop[0], 0f);
            assertEquals(0f, stop[2], 0f);
            assertEquals("Motor test stopped", text(R.id.tv_motor_test_status));
            // No frame arrives during another 5000 ms, which shows stop also cancelled the queued
            // sequence steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
            assertNull(Udp.receive(tx, 300));
        }
    }

    @Test
    public void maintenancePageShowsSimulatedStatusAndPickedFiles() {
        host = OdinHost.start();
        // A long click on the vehicles menu button opens the maintenance panel.
        host.activity.findViewById(R.id.btn_menu_vehicles).performLongClick();
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.panel_maintenance).getVisibility());
        assertEquals("Drone link: Disconnected", text(R.id.tv_maintenance_drone_link));
        // Switching simulation on marks every status line connected; switching it off returns node
        // 2 to Unknown.
        host.activity.findViewById(R.id.switch_maintenance_simulate_connected).performClick();
        assertEquals("Drone link: Connected", text(R.id.tv_maintenance_drone_link));
        assertEquals("CAN bus: Detected", text(R.id.tv_maintenance_can_bus));
        assertEquals("Node 1: Online", text(R.id.tv_maintenance_node1_status));
        assertEquals("Node 2: Online", text(R.id.tv_maintenance_node2_status));
        host.activity.findViewById(R.id.switch_maintenance_simulate_connected).performClick();
        assertEquals("Node 2: Unknown", text(R.id.tv_maintenance_node2_status));

        host.activity.findViewById(R.id.btn_maintenance_node2_firmware).performClick();
        Intent pick = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // The last path segment of the returned URI becomes the shown file name.
        shadowOf(host.activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///sdcard/Download/gimbal_v2.bin")));
        assertEquals("gimbal_v2.bin", text(R.id.tv_maintenance_node2_selected_file));
        assertEquals(host.activity.getString(R.string.maintenance_not_implemented), text(R.id.tv_maintenance_node2_action_status));
        host.activity.findViewById(R.id.btn_maintenance_back).performClick();
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.panel_vehicles).getVisibility());
        assertEquals(View.GONE, host.activity.findViewById(R.id.panel_maintenance).getVisibility());
    }
}
