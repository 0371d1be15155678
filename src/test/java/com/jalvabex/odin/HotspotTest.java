/*
 * Checks the hotspot forwarder. A client on the hotspot address sends a hello datagram to the
 * registration port and then gets relayed MAVLink and video on fixed client ports. The forwarder
 * first has to find the hotspot address and then bind its registration port, which the test keeps
 * busy at first so that binding has to be retried. A hello from an address outside the hotspot
 * gets nothing back, and a video-only hello stops MAVLink for that client.
 */
package com.jalvabex.odin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Runs inside the network namespace that stubs/netns/bin/java-in-netns makes (see pom.xml). */
@RunWith(RobolectricTestRunner.class)
public class HotspotTest extends AppTestBase {

    private static final String HOTSPOT_IP = "192.168.43.1";

    @Test
    public void tetheredClientsGetTheStreamsTheyAskFor() throws Exception {
        // the registration port is busy when the hotspot comes up, and is bound on a later tick
        DatagramSocket busy = new DatagramSocket(new InetSocketAddress(HOTSPOT_IP, HotspotForwarder.REGISTER_PORT));
        // The busy socket is opened before the host starts, so the forwarder's first attempt to
        // bind the registration port fails.
        host = OdinHost.start();
        // Adds an endpoint as the telemetry tests do, on port numbers of its own.
        CommsTelemetryTest.addEndpoint(host, "127.0.0.2", "24554", "25604");
        HotspotForwarder forwarder = ReflectionHelpers.getField(host.activity, "hotspotForwarder");
        // Finding the hotspot address can take several seconds, hence the 12 s limit.
        assertTrue(host.runUntil(() -> ReflectionHelpers.getField(forwarder, "hotspotIp") != null, 12000));
        busy.close();
        // Once the port is freed, a later attempt binds it within 7 s; regSocket stays null until
        // then.
        assertTrue(host.runUntil(() -> ReflectionHelpers.getField(forwarder, "regSocket") != null, 7000));

        try (DatagramSocket video = Udp.bind(HOTSPOT_IP, HotspotForwarder.CLIENT_VIDEO_PORT);
             DatagramSocket mavlink = Udp.bind(HOTSPOT_IP, HotspotForwarder.CLIENT_MAVLINK_PORT);
             DatagramSocket outsideVideo = Udp.bind("127.0.0.2", HotspotForwarder.CLIENT_VIDEO_PORT)) {
            Udp.send(outsideVideo, hello("ODIN_HELLO"), HOTSPOT_IP, HotspotForwarder.REGISTER_PORT);
            // A plain hello from the hotspot address registers this client for both streams,
            // MAVLink as well as video.
            Udp.send(video, hello("ODIN_HELLO"), HOTSPOT_IP, HotspotForwarder.REGISTER_PORT);
            // Gives the forwarder 500 ms to handle both hellos before traffic is relayed.
            host.run(500);
            byte[] frame = Udp.heartbeat(0, false);
            byte[] rtp = {(byte) 0x80, 96, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0x67};
            Udp.send(frame, "127.0.0.1", CommsLinkManager.MAVLINK_RELAY_PORT);
            Udp.send(rtp, "127.0.0.1", CommsLinkManager.VIDEO_RELAY_PORT);
            assertArrayEquals(frame, Udp.receive(mavlink, 3000));
            assertArrayEquals(rtp, Udp.receive(video, 3000));
            assertNull(Udp.receive(outsideVideo, 300));

            // A second hello from the same client asks for video only; afterwards MAVLink no
            // longer reaches it within 500 ms, while video still does.
            Udp.send(video, hello("ODIN_HELLO_VIDEO"), HOTSPOT_IP, HotspotForwarder.REGISTER_PORT);
            host.run(500);
            Udp.send(frame, "127.0.0.1", CommsLinkManager.MAVLINK_RELAY_PORT);
            Udp.send(rtp, "127.0.0.1", CommsLinkManager.VIDEO_RELAY_PORT);
            assertArrayEquals(rtp, Udp.receive(video, 3000));
            assertNull(Udp.receive(mavlink, 500));
        }
    }

    private static byte[] hello(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
