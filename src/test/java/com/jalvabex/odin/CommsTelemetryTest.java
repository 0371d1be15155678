/*
 * Drives the app end to end over loopback UDP. Each test types an endpoint into the output form,
 * sends packets built with Udp to the relay ports, and checks what the HUD, diagnostics, alerts
 * feed and endpoint sockets receive. Telemetry flows from the relay port both to the endpoint and
 * into the views. Uplink flows from the endpoint back to the TX port, and video is forwarded
 * unchanged. The last test builds MavlinkCommandManager on its own, with no host, and checks the
 * frames it sends.
 */
package com.jalvabex.odin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CommsTelemetryTest extends AppTestBase {

    static final String ENDPOINT_IP = "127.0.0.2";
    static final int ENDPOINT_MAVLINK_PORT = 24550;
    static final int ENDPOINT_VIDEO_PORT = 25600;

    /**
     * Fills the four output fields and clicks Add without idling, so callers idle or run the host
     * before reading anything posted to the main looper. Ports go in as text, the way the form
     * takes them; other test classes call this with their own port numbers.
     */
    static void addEndpoint(OdinHost host, String ip, String mavlinkPort, String videoPort) {
        ((EditText) host.activity.findViewById(R.id.et_output_name)).setText("GCS laptop");
        ((EditText) host.activity.findViewById(R.id.et_output_ip)).setText(ip);
        ((EditText) host.activity.findViewById(R.id.et_output_mavlink_port)).setText(mavlinkPort);
        ((EditText) host.activity.findViewById(R.id.et_output_video_port)).setText(videoPort);
        host.activity.findViewById(R.id.btn_add_output).performClick();
    }

    @Test
    public void endpointFormRefusesEmptyIpAndDuplicates() {
        host = OdinHost.start();
        // An empty IP is refused with a toast and adds no row, which the count of 1 after the
        // next, valid add confirms.
        addEndpoint(host, "", "14550", "5600");
        assertEquals("IP address is required", ShadowToast.getTextOfLatestToast());
        addEndpoint(host, "192.0.2.10", "14550", "5600");
        LinearLayout list = host.activity.findViewById(R.id.ll_outputs_list);
        assertEquals(1, list.getChildCount());
        // The same IP and ports a second time are refused as a duplicate, and the list keeps its
        // single row.
        addEndpoint(host, "192.0.2.10", "14550", "5600");
        assertEquals("Endpoint already exists", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getChildCount());
        assertEquals("Active outputs: 1 of 1", text(R.id.tv_active_outputs_summary));
        // The alerts feed is filled through the main looper, so the looper is idled before the
        // feed is read.
        host.idle();
        assertTrue(text(R.id.tv_home_alerts_feed).contains("Endpoint added: 192.0.2.10"));
    }

    @Test
    public void telemetryReachesHudAndEndpointAndUplinkReachesTxPort() throws Exception {
        host = OdinHost.start();
        addEndpoint(host, ENDPOINT_IP, "" + ENDPOINT_MAVLINK_PORT, "" + ENDPOINT_VIDEO_PORT);
        // The sockets are bound before the host runs, so the first relayed packets have a
        // receiver; try-with-resources closes them even when an assertion fails.
        try (DatagramSocket endpointMav = Udp.bind(ENDPOINT_IP, ENDPOINT_MAVLINK_PORT);
             DatagramSocket endpointVideo = Udp.bind(ENDPOINT_IP, ENDPOINT_VIDEO_PORT);
             DatagramSocket tx = Udp.bind("127.0.0.1", CommsLinkManager.MAVLINK_TX_PORT)) {
            host.run(300);
            // In these tests the first argument shows as the HUD mode (5 as LOITER here, 11 as
            // DRIFT later) and true shows as ARMED.
            byte[] heartbeat = Udp.heartbeat(5, true);
            // A leading int, then 10° and −5° as float radians and four zero floats: 4 + 6 × 4 =
            // 28 bytes.
            ByteBuffer attitude = Udp.payload(28).putInt(0).putFloat((float) Math.toRadians(10))
                    .putFloat((float) Math.toRadians(-5)).putFloat(0f).putFloat(0f).putFloat(0f).putFloat(0f);
            // Three ints and a zero short fill offsets 0 to 13, so 12600 sits at offset 14 and
            // shows below as 12.6 V, that is 12600 / 1000.
            ByteBuffer sysStatus = Udp.payload(31).putInt(0).putInt(0).putInt(0).putShort((short) 0)
                    .putShort((short) 12600).putShort((short) 150).putShort((short) 40);
            // Offset 30 is the last byte of the 31-byte payload; the 76 written there shows as BAT
            // 76%, and offsets 20 to 29 stay zero.
            sysStatus.position(30);
            sysStatus.put((byte) 76);
            Udp.send(heartbeat, "127.0.0.1", CommsLinkManager.MAVLINK_RELAY_PORT);
            Udp.send(Udp.mavlink(30, attitude), "127.0.0.1", CommsLinkManager.MAVLINK_RELAY_PORT);
            Udp.send(Udp.globalPositionInt(47.3977, 8.5456, 12300), "127.0.0.1", CommsLinkManager.MAVLINK_RELAY_PORT);
            Udp.send(Udp.mavlink(1, sysStatus), "127.0.0.1", CommsLinkManager.MAVLINK_RELAY_PORT);

            assertArrayEquals(heartbeat, Udp.receive(endpointMav, 3000));
            // The HUD updates asynchronously, so the host runs until the battery text appears, for
            // up to 3 s, before the exact strings are compared.
            host.runUntil(() -> text(R.id.tv_hud_item_battery).startsWith("BAT 76%"), 3000);
            assertEquals("BAT 76% 12.6V", text(R.id.tv_hud_item_battery));
            assertEquals("MODE LOITER", text(R.id.tv_hud_item_flight_mode));
            assertEquals("ARMED", text(R.id.tv_hud_item_armed_state));
            // The 12300 passed to globalPositionInt shows as 12.3 m, which is 12300 / 1000.
            assertEquals("ALT 12.3 m", text(R.id.tv_hud_item_altitude));
            assertEquals(true, ReflectionHelpers.getField(host.activity.findViewById(R.id.view_attitude_horizon), "hasData"));
            // the roll arc spans the roll ticks, -60 to +60 from the top, and no further
            AttitudeHorizonView horizon = host.activity.findViewById(R.id.view_attitude_horizon);
            // The view is laid out at 300 × 300 by hand, so its centre is (150, 150), as arcAlpha
            // assumes.
            horizon.layout(0, 0, 300, 300);
            Bitmap shot = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
            horizon.draw(new Canvas(shot));
            // drawArc angles run clockwise from 3 o'clock, so −90 is the top. −140 lies 50° left
            // of the top, inside ±60, and must be painted; 30 lies 120° right of the top and must
            // not be.
            assertTrue(arcAlpha(shot, -140) > 0);
            assertEquals(0, arcAlpha(shot, 30));
            assertEquals("Connected  SYSID:1", text(R.id.vehicle_summary_connection_value));
            assertEquals(host.activity.getString(R.string.home_state_connected), text(R.id.tv_home_aircraft_state));

            byte[] video = {(byte) 0x80, 0x60, 0, 1};
            Udp.send(video, "127.0.0.1", CommsLinkManager.VIDEO_RELAY_PORT);
            assertArrayEquals(video, Udp.receive(endpointVideo, 3000));

            byte[] uplink = {(byte) 0xFD, 9, 0, 0, 0, (byte) 255, (byte) 190, 0, 0, 0};
            Udp.send(endpointMav, uplink, "127.0.0.1", ENDPOINT_MAVLINK_PORT);
            assertArrayEquals(uplink, Udp.receive(tx, 3000));
            // The host runs for 1.1 s before the diagnostics are read; they must then count
            // exactly this one packet as received, accepted and passed to TX.
            host.run(1100);
            assertTrue(text(R.id.tv_diag_uplink_packets), text(R.id.tv_diag_uplink_packets).startsWith("Uplink: rx 1, accepted 1,"));
            assertTrue(text(R.id.tv_diag_endpoint_status).contains("Port " + ENDPOINT_MAVLINK_PORT + ": rx 1, to TX 1"));
        }
    }

    /** The most opaque pixel of a 300 px horizon's roll arc (radius 134) at a drawArc angle. */
    private static int arcAlpha(Bitmap shot, double angleDeg) {
        // Samples radii 131 to 137, three pixels either side of 134, and keeps the highest alpha,
        // so a stroke a few pixels wide is still found after rounding. For example, angle 30 at
        // radius 134 reads pixel (266, 217), from 150 + 134·cos 30° ≈ 266.0 and 150 + 134·sin 30°
        // = 217.
        int max = 0;
        for (int radius = 131; radius <= 137; radius++) {
            double rad = Math.toRadians(angleDeg);
            max = Math.max(max, Color.alpha(shot.getPixel((int) Math.round(150 + radius * Math.cos(rad)),
                    (int) Math.round(150 + radius * Math.sin(rad)))));
        }
        return max;
    }

    @Test
    public void trimmedMavlink2PayloadsReadTheMissingBytesAsZeros() throws Exception {
        host = OdinHost.start();
        addEndpoint(host, ENDPOINT_IP, "" + ENDPOINT_MAVLINK_PORT, "" + ENDPOINT_VIDEO_PORT);
        host.run(300);
        // MAVLink 2 senders cut trailing zeros: heading 0 and 0 % battery leave shorter payloads
        ByteBuffer position = Udp.payload(20).putInt(0).putInt(473977000).putInt(85456000).putInt(0).putInt(4500);
        // The status payload stops after 11100 at offset 14, which shows as 11.1 V; the percentage
        // byte at offset 30 is absent, so it reads as 0.
        ByteBuffer sysStatus = Udp.payload(16).putInt(0).putInt(0).putInt(0).putShort((short) 0).putShort((short) 11100);
        Udp.send(Udp.heartbeat(5, true), "127.0.0.1", CommsLinkManager.MAVLINK_RELAY_PORT);
        Udp.send(Udp.mavlink(33, position), "127.0.0.1", CommsLinkManager.MAVLINK_RELAY_PORT);
        Udp.send(Udp.mavlink(1, sysStatus), "127.0.0.1", CommsLinkManager.MAVLINK_RELAY_PORT);
        // runUntil returns whether its condition came true in time, so its result is asserted.
        assertTrue(host.runUntil(() -> text(R.id.tv_hud_item_battery).equals("BAT 0% 11.1V"), 3000));
        assertEquals("ALT 4.5 m", text(R.id.tv_hud_item_altitude));
    }

    @Test
    public void noHeartbeatForTheLinkLossThresholdMeansNotConnected() throws Exception {
        host = OdinHost.start();
        addEndpoint(host, ENDPOINT_IP, "" + ENDPOINT_MAVLINK_PORT, "" + ENDPOINT_VIDEO_PORT);
        host.run(300);
        Udp.send(Udp.heartbeat(11, false), "127.0.0.1", CommsLinkManager.MAVLINK_RELAY_PORT);
        assertTrue(host.runUntil(() -> text(R.id.vehicle_summary_connection_value).startsWith("Connected"), 3000));
        assertEquals("MODE DRIFT", text(R.id.tv_hud_item_flight_mode));
        // Only the main looper's clock moves, by 7 s with no further heartbeat, which is past the
        // link-loss threshold, so the summary falls back to Not connected.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals("Not connected", text(R.id.vehicle_summary_connection_value));
        assertTrue(text(R.id.tv_home_alerts_feed).contains("Vehicle link lost"));
    }

    @Test
    public void commandFramesCarryValidChecksums() throws Exception {
        try (DatagramSocket tx = Udp.bind("127.0.0.1", CommsLinkManager.MAVLINK_TX_PORT)) {
            MavlinkCommandManager commands = new MavlinkCommandManager();
            assertTrue(commands.sendParamRequestList());
            byte[] frame = Udp.receive(tx, 2000);
            assertNotNull(frame);
            // checkedMessageId gets a per-message value (159 here, 152 for the motor frame) and
            // returns the message id: 21 here and 76 below.
            assertEquals(21, Udp.checkedMessageId(frame, 159));
            // Bytes 5 and 6 carry 255 and 190, the same values as the uplink frame in the
            // telemetry test.
            assertEquals(255, frame[5] & 0xFF);
            assertEquals(190, frame[6] & 0xFF);
            assertTrue(commands.sendMotorTestCommand(2, 5f, 2f));
            byte[] motor = Udp.receive(tx, 2000);
            assertEquals(76, Udp.checkedMessageId(motor, 152));
            // Byte 4 rises by exactly one between the two frames sent one after the other.
            assertEquals(1, (motor[4] & 0xFF) - (frame[4] & 0xFF));
            assertEquals(209f, Udp.commandLong(motor)[7], 0f);
        }
        // the checksum itself: CRC-16/MCRF4XX check value of "123456789"
        int crc = 0xFFFF;
        // Folds the nine ASCII bytes into the running value one at a time, starting from 0xFFFF.
        for (byte b : "123456789".getBytes()) crc = Udp.x25(crc, b);
        assertEquals(0x6F91, crc);
    }
}
