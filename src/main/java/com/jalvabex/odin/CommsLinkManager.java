package com.jalvabex.odin;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommsLinkManager {

    /**
     * Loopback port the video relay loop binds; each datagram here goes to the listener, the
     * hotspot forwarder and every enabled output's videoPort.
     */
    static final int VIDEO_RELAY_PORT  = 5701;
    /**
     * Loopback port the MAVLink relay loop binds; its datagrams go to each enabled output's
     * mavlinkPort through that port's bridge socket.
     */
    static final int MAVLINK_RELAY_PORT = 14651;

    static final int MAVLINK_TX_PORT    = 14600;
    private static final String TAG             = "odin-comms";

    /**
     * Receive timeout for relay and bridge sockets, so a blocked receive wakes at least every two
     * seconds and the loop re-checks running and active even if nobody closes the socket.
     */
    private static final int SOCKET_TIMEOUT_MS = 2000;

    // ── State ────────────────────────────────────────────────────────────────

    private volatile boolean running = false;

    /**
     * Replaced as a whole and never mutated: setOutputs stores an unmodifiable copy, so a loop
     * that reads it once per packet iterates a stable list.
     */
    private volatile List<StreamOutput> outputs = Collections.emptyList();

    /**
     * Maps each output ip string to its resolved address; ips that failed to resolve are absent,
     * which makes forwarding skip those outputs and the bridge reject their traffic.
     */
    private volatile Map<String, InetAddress> outputAddresses = Collections.emptyMap();

    // ── Relay threads ────────────────────────────────────────────────────────

    private Thread videoRelayThread  = null;
    /**
     * Written only from start, stop and setOutputs while holding the instance monitor; the relay
     * threads themselves never assign these fields.
     */
    private Thread mavlinkRelayThread = null;

    // Closed by stopRelayThreads() to unblock the receive() call in the relay loops
    private volatile DatagramSocket videoRelaySocket  = null;
    private volatile DatagramSocket mavlinkRelaySocket = null;

    // Unbound UDP socket used to forward video datagrams to output endpoints
    private volatile DatagramSocket sendSocket = null;

    // ── MAV Bridge ───────────────────────────────────────────────────────────
    /** Per-port bound sockets on 0.0.0.0: listener:port. */
    private static final class MavBridgeSocket {
        /**
         * Listener port of this bridge; it is also the destination port used when MAVLink is sent
         * to its endpoints, so endpoints see the same source port they reply to.
         */
        final int port;
        volatile DatagramSocket socket         = null;
        /**
         * Enabled outputs whose mavlinkPort equals port; swapped wholesale by
         * rebuildMavBridgeSockets and read by isEndpointSource to decide which sources may inject.
         */
        volatile List<StreamOutput> endpoints  = Collections.emptyList();
        /**
         * Cleared before the socket is closed, so the receive loop treats the resulting
         * SocketException as a normal exit and records no error.
         */
        volatile boolean active                = true;
        Thread receiveThread                   = null;

        // Per-endpoint port diagnostics
        volatile boolean rxFailed             = false;   // true if bind/setup failed
        /**
         * rxPackets and rxBytes count datagrams that passed the loopback and source checks; the
         * fwdToTx pair counts those then sent to the TX port, so the gap between them is injection
         * failures.
         */
        volatile long    rxPackets            = 0;
        volatile long    rxBytes              = 0;
        volatile long    fwdToTxPackets       = 0;
        volatile long    fwdToTxBytes         = 0;
        /**
         * Source of the most recent accepted datagram; stays null and -1 until one arrives.
         */
        volatile String  lastRxIp             = null;
        volatile int     lastRxPort           = -1;
        volatile long    lastRxTimeMs         = 0;

        MavBridgeSocket(int port) { this.port = port; }
    }

    /** One bridge socket per unique listener port. Key = listener port. */
    private final ConcurrentHashMap<Integer, MavBridgeSocket> mavBridgeSockets =
            new ConcurrentHashMap<Integer, MavBridgeSocket>();

    /** Lock for mutating and iterating the mavBridgeSockets map. */
    private final Object mavBridgeLock = new Object();

    /**
     * Listeners get a fresh copy trimmed to the datagram length, so they may keep the array; they
     * run on the relay thread, so a slow listener delays forwarding of that packet.
     */
    private volatile PacketListener mavlinkPacketListener = null;
    private volatile PacketListener videoPacketListener   = null;

    // ── Hotspot forwarding ───────────────────────────────────────────────────

    private volatile HotspotForwarder hotspotForwarder = null;

    // ── Stats ────────────────────────────────────────────────────────────────

    private volatile long mavDownlinkPackets   = 0;
    /**
     * Downlink counters are bumped on receipt, before listeners or forwarding run, so they count
     * datagrams even if every send later fails.
     */
    private volatile long videoDownlinkPackets = 0;
    private volatile long uplinkRxPackets      = 0;
    private volatile long uplinkRxBytes        = 0;
    /**
     * Rejected counts loopback-sourced and non-endpoint datagrams on bridge sockets; accepted
     * rises together with uplinkRxPackets.
     */
    private volatile long uplinkAcceptedPackets = 0;
    private volatile long uplinkRejectedPackets = 0;
    private volatile long uplinkInjectedPackets = 0;
    /**
     * Bytes successfully injected into the TX port, excluding datagrams whose send threw.
     */
    private volatile long forwardedToTxBytes   = 0;
    /**
     * Throttles info logging in forwardMavlinkToOutputs; getStats does not report it.
     */
    private volatile long mavExtForwardPackets = 0;  // cumulative external MAVLink forward counter
    private volatile long lastMavDownlinkTimeMs = 0;
    private volatile long lastVideoDownlinkTimeMs = 0;
    private volatile long lastUplinkRxTimeMs   = 0;
    private volatile long lastUplinkInjectedTimeMs = 0;
    /**
     * Holds only the newest message from any thread and may be null when an exception carries no
     * message.
     */
    private volatile String lastError = null;

    // ── Interfaces ───────────────────────────────────────────────────────────

    public interface PacketListener {
        /**
         * Invoked on a relay thread; data holds exactly length bytes.
         */
        void onPacket(byte[] data, int length);
    }

    // ── Public API ───────────────────────────────────────────────────────────

    public synchronized void start() {
        // Repeated calls are no-ops; the monitor keeps this from interleaving with stop or the
        // rebuild block in setOutputs.
        if (running) return;
        running = true;
        Log.i(TAG, "COMMS_LINK_START");
        // Relay ports are bound only when some output is enabled; with none, downlink datagrams
        // are not read at all.
        int enabledCount = countEnabledOutputs(outputs);
        updateNativeEndpointOutputState(enabledCount > 0);
        if (enabledCount > 0) {
            startRelayThreadsIfNeeded();
        } else {
            Log.i(TAG, "ENDPOINT_OUTPUT_DISABLED count=0");
        }

        // Bind one MAV bridge socket per unique output port
        rebuildMavBridgeSockets(outputs);
    }

    public synchronized void stop() {
        // running is cleared first so relay loops, bridge loops and getSendSocket all see shutdown
        // before sockets start closing.
        if (!running) return;
        running = false;
        Log.i(TAG, "COMMS_LINK_STOP");
        updateNativeEndpointOutputState(false);

        // Stop relay sockets/threads FIRST so their loops exit cleanly.
        stopRelayThreads();

        // Closed after the relay threads are joined; getSendSocket now returns null, so no new
        // send socket appears.
        closeSocket(sendSocket);
        sendSocket = null;

        // Deactivate and close MavBridge sockets BEFORE joining threads so their
        // receive() calls unblock with SocketException (isClosed() → clean exit).
        synchronized (mavBridgeLock) {
            // Every bridge is deactivated and closed before any join, so all receive loops unblock
            // together and the joins overlap instead of each waiting out its own timeout.
            for (MavBridgeSocket bridge : mavBridgeSockets.values()) {
                bridge.active = false;
                closeSocket(bridge.socket);
            }
        }
        synchronized (mavBridgeLock) {
            for (MavBridgeSocket bridge : mavBridgeSockets.values()) {
                // Each join waits at most 3 s, then stop moves on.
                joinThread(bridge.receiveThread);
            }
            // Emptied so the next start binds a fresh socket for every port, including ports whose
            // bind failed earlier.
            mavBridgeSockets.clear();
        }
    }

    /** Set the active output list. Takes effect immediately on running threads. */
    public void setOutputs(List<StreamOutput> newOutputs) {
        // The caller's list is copied, so later changes to it do not reach the loops; a null
        // argument becomes an empty list.
        List<StreamOutput> snapshot = Collections.unmodifiableList(
                new ArrayList<StreamOutput>(newOutputs != null ? newOutputs
                        : Collections.<StreamOutput>emptyList()));
        // Host names are resolved here on the caller's thread, so getByName may block the caller;
        // loops only read the finished map.
        Map<String, InetAddress> nextAddresses = new HashMap<String, InetAddress>();
        for (StreamOutput out : snapshot) {
            if (out.enabled) {
                Log.i(TAG, "COMMS_OUTPUT_ENABLED ip=" + out.ip);
            }
            // Each distinct ip is looked up once, disabled outputs included; two outputs on the
            // same ip share one entry, while an ip that failed is tried again for its next
            // duplicate.
            if (nextAddresses.containsKey(out.ip)) continue;
            try {
                nextAddresses.put(out.ip, InetAddress.getByName(out.ip));
            } catch (Exception e) {
                setLastError(e.getMessage());
                Log.w(TAG, "COMMS_OUTPUT_RESOLVE_FAILED ip=" + out.ip + " error=" + e.getMessage());
            }
        }
        // Addresses are published before the list, and loops read the list first, so a loop that
        // sees the new outputs also sees their addresses.
        outputAddresses = Collections.unmodifiableMap(nextAddresses);
        outputs = snapshot;
        int enabledCount = countEnabledOutputs(snapshot);
        Log.i(TAG, "COMMS_OUTPUTS_APPLIED count=" + enabledCount);
        // Gate the native endpoint output when no endpoint is enabled.
        updateNativeEndpointOutputState(enabledCount > 0);
        // Bridges and relay threads are changed under this monitor, so stop() cannot run between
        // the running check and the rebuild and leave bridges bound after it.
        synchronized (this) {
            // When the link is stopped nothing is bound here; a later start builds from the stored
            // outputs.
            if (running) {
                // Example: enabled A and B on 14550 plus disabled C on 14560 give one bridge on
                // 14550 with endpoints A and B, and any bridge left on 14560 is closed.
                rebuildMavBridgeSockets(snapshot);
                if (enabledCount > 0) {
                    startRelayThreadsIfNeeded();
                } else {
                    Log.i(TAG, "ENDPOINT_OUTPUT_DISABLED count=0");
                    // With nothing enabled the rebuild above has already closed every bridge, so
                    // this leaves no relay or bridge socket bound.
                    stopRelayThreads();
                }
            }
        }
    }

    /** Set the forwarder that relays packets to hotspot clients. */
    public void setHotspotForwarder(HotspotForwarder forwarder) {
        // Read once per packet by the relay loops, so it may be swapped or set to null at any
        // time.
        this.hotspotForwarder = forwarder;
    }

    public void setMavlinkPacketListener(PacketListener l) { mavlinkPacketListener = l; }
    public void setVideoPacketListener(PacketListener l)   { videoPacketListener = l; }

    /**
     * Each field is read on its own, so the snapshot may mix values from slightly different
     * moments.
     */
    public CommsLinkStats getStats() {
        return new CommsLinkStats(
                mavDownlinkPackets,
                videoDownlinkPackets,
                uplinkRxPackets,
                uplinkRxBytes,
                uplinkAcceptedPackets,
                uplinkRejectedPackets,
                uplinkInjectedPackets,
                forwardedToTxBytes,
                lastMavDownlinkTimeMs,
                lastVideoDownlinkTimeMs,
                lastUplinkRxTimeMs,
                lastUplinkInjectedTimeMs,
                lastError);
    }

    // ── Video Relay ──────────────────────────────────────────────────────────

    private void videoRelayLoop() {
        // 65535 bytes fits the largest UDP payload; the buffer is reused for every datagram.
        byte[] buf = new byte[65535];
        DatagramSocket sock = openLocalRelaySocket("video", VIDEO_RELAY_PORT);
        // On bind failure the thread ends with lastError set; since it is no longer alive, the
        // next start or setOutputs with enabled outputs starts a new one.
        if (sock == null) return;
        // Store so stopRelayThreads() can close it to unblock receive()
        videoRelaySocket = sock;
        try {
            while (running) {
                try {
                    // A new packet for each receive keeps the usable length at the full buffer,
                    // because receive shrinks a packet's length to the datagram it got.
                    DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                    sock.receive(pkt);
                    final int len = pkt.getLength();
                    videoDownlinkPackets++;
                    lastVideoDownlinkTimeMs = System.currentTimeMillis();
                    Log.v(TAG, "COMMS_VIDEO_DOWNLINK_RX bytes=" + len);
                    PacketListener vl = videoPacketListener;
                    // Listeners need a copy because buf is overwritten by the next receive.
                    if (vl != null) { byte[] copy = Arrays.copyOf(buf, len); vl.onPacket(copy, len); }

                    // Forward to hotspot clients
                    HotspotForwarder hf = hotspotForwarder;
                    // The forwarder and the output sends use buf directly, and they run before the
                    // next receive reuses it.
                    if (hf != null) hf.forwardVideoPacketToClients(buf, len);

                    forwardVideoToOutputs(buf, len);
                } catch (SocketTimeoutException ignored) {
                } catch (java.net.SocketException e) {
                    // Socket closed by stopRelayThreads() — exit cleanly.
                    if (running) {
                        setLastError(e.getMessage());
                        Log.w(TAG, "videoRelayLoop socket: " + e.getMessage());
                    }
                    // Any SocketException ends the loop, which is how a closed socket stops the
                    // thread.
                    break;
                } catch (Exception e) {
                    // Other failures, such as a listener throwing, are logged and the loop
                    // continues with the next datagram.
                    if (running) {
                        setLastError(e.getMessage());
                        Log.w(TAG, "videoRelayLoop: " + e.getMessage());
                    }
                }
            }
        } finally {
            // Runs on every exit path, so the port is released and the field no longer points at a
            // dead socket.
            closeSocket(sock);
            videoRelaySocket = null;
        }
    }

    // ── MAVLink Relay ────────────────────────────────────────────────────────

    private void mavlinkRelayLoop() {
        // Same structure as videoRelayLoop, but on the MAVLink port and with MAVLink forwarding.
        byte[] buf = new byte[65535];
        DatagramSocket sock = openLocalRelaySocket("mavlink", MAVLINK_RELAY_PORT);
        if (sock == null) return;
        // Store so stopRelayThreads() can close it to unblock receive()
        mavlinkRelaySocket = sock;
        try {
            while (running) {
                try {
                    DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                    sock.receive(pkt);
                    final int len = pkt.getLength();
                    mavDownlinkPackets++;
                    lastMavDownlinkTimeMs = System.currentTimeMillis();
                    Log.v(TAG, "COMMS_MAV_DOWNLINK_RX bytes=" + len);
                    PacketListener ml = mavlinkPacketListener;
                    if (ml != null) { byte[] copy = Arrays.copyOf(buf, len); ml.onPacket(copy, len); }

                    HotspotForwarder hf = hotspotForwarder;
                    if (hf != null) hf.forwardMavlinkPacketToClients(buf, len);

                    // Sent through each port's bridge socket rather than sendSocket, so endpoint
                    // replies come back to the bridge that accepts uplink.
                    forwardMavlinkToOutputs(buf, len);
                } catch (SocketTimeoutException ignored) {
                } catch (java.net.SocketException e) {
                    // Socket closed by stopRelayThreads() — exit cleanly.
                    if (running) {
                        setLastError(e.getMessage());
                        Log.w(TAG, "mavlinkRelayLoop socket: " + e.getMessage());
                    }
                    break;
                } catch (Exception e) {
                    if (running) {
                        setLastError(e.getMessage());
                        Log.w(TAG, "mavlinkRelayLoop: " + e.getMessage());
                    }
                }
            }
        } finally {
            closeSocket(sock);
            mavlinkRelaySocket = null;
        }
    }

    // ── Output forwarding ────────────────────────────────────────────────────

    private void forwardVideoToOutputs(byte[] data, int len) {
        // Read once, so one datagram is sent against a single consistent snapshot.
        List<StreamOutput> outs = outputs;
        if (outs.isEmpty()) return;
        // Null while stopped or after socket creation failed; the datagram is then dropped for all
        // outputs.
        DatagramSocket out = getSendSocket();
        if (out == null) return;

        Map<String, InetAddress> addrs = outputAddresses;
        for (StreamOutput o : outs) {
            if (!o.enabled) continue;
            InetAddress addr = addrs.get(o.ip);
            // A missing address means resolution failed in setOutputs, so that output is skipped.
            if (addr == null) continue;
            try {
                // Each enabled output gets its own send, so two outputs with the same ip and port
                // receive duplicates.
                DatagramPacket pkt = new DatagramPacket(data, len, addr, o.videoPort);
                out.send(pkt);
                Log.v(TAG, "COMMS_VIDEO_SEND ip=" + o.ip + " port=" + o.videoPort
                        + " bytes=" + len);
            } catch (Exception e) {
                setLastError(e.getMessage());
                Log.w(TAG, "forwardVideoToOutputs " + o.ip + ":" + o.videoPort
                        + " error=" + e.getMessage());
            }
        }
    }

    // Relayed MAVLink packets are sent directly to each enabled endpoint.
    private void forwardMavlinkToOutputs(byte[] data, int len) {
        List<StreamOutput> outs = outputs;
        if (outs.isEmpty()) return;

        Map<String, InetAddress> addrs = outputAddresses;
        for (StreamOutput o : outs) {
            if (!o.enabled) continue;
            InetAddress addr = addrs.get(o.ip);
            if (addr == null) continue;

            // Send from the bridge socket bound to this listener port.
            MavBridgeSocket bridge = mavBridgeSockets.get(o.mavlinkPort);
            // Outputs whose bridge failed to bind or is already closed are skipped, so they get no
            // MAVLink.
            if (bridge == null || bridge.socket == null || bridge.socket.isClosed() || bridge.rxFailed) continue;
            try {
                // The destination port equals the bridge's own listener port.
                DatagramPacket pkt = new DatagramPacket(data, len, addr, o.mavlinkPort);
                bridge.socket.send(pkt);
                mavExtForwardPackets++;
                // Info level on the 1st, 100th, 200th and later hundredth sends, verbose
                // otherwise.
                if (mavExtForwardPackets == 1 || mavExtForwardPackets % 100 == 0) {
                    Log.i(TAG, "COMMS_MAV_EXT_SEND ip=" + o.ip + " port=" + o.mavlinkPort
                            + " bytes=" + len + " total=" + mavExtForwardPackets);
                } else {
                    Log.v(TAG, "COMMS_MAV_EXT_SEND ip=" + o.ip + " port=" + o.mavlinkPort
                            + " bytes=" + len);
                }
            } catch (Exception e) {
                setLastError(e.getMessage());
                Log.w(TAG, "COMMS_MAV_EXT_SEND_ERR ip=" + o.ip + " port=" + o.mavlinkPort
                        + " bytes=" + len + " error=" + e.getMessage());
            }
        }
    }

    // ── MAV Bridge ───────────────────────────────────────────────────────────

    /**
     * Rebuild bridge sockets from the current output list.
     * Creates one socket per unique listener port; destroys sockets for removed ports.
     */
    private void rebuildMavBridgeSockets(List<StreamOutput> newOuts) {
        // Build the desired set: one socket per unique
        // listener port, grouped endpoints.
        Map<Integer, List<StreamOutput>> desired = new HashMap<Integer, List<StreamOutput>>();
        // Disabled outputs are left out, so their port gets a bridge only if an enabled output
        // shares it.
        for (StreamOutput o : newOuts) {
            if (!o.enabled) continue;
            List<StreamOutput> group = desired.get(o.mavlinkPort);
            if (group == null) {
                group = new ArrayList<StreamOutput>();
                desired.put(o.mavlinkPort, group);
            }
            group.add(o);
        }

        // Taken for the whole swap and bind, so stop and getEndpointPortStats never see a
        // half-updated map.
        synchronized (mavBridgeLock) {
            // Remove sockets whose port is no longer needed
            Iterator<Map.Entry<Integer, MavBridgeSocket>> it =
                    mavBridgeSockets.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, MavBridgeSocket> e = it.next();
                // A bridge whose port is no longer wanted is closed and removed; its thread is not
                // joined here and exits on the closed socket.
                if (!desired.containsKey(e.getKey())) {
                    closeMavBridgeSocket(e.getValue());
                    it.remove();
                }
            }

            // Add or update sockets for desired ports
            for (Map.Entry<Integer, List<StreamOutput>> e : desired.entrySet()) {
                final int port = e.getKey();
                // Each bridge gets its own read-only copy of its group.
                List<StreamOutput> portOutputs = Collections.unmodifiableList(
                        new ArrayList<StreamOutput>(e.getValue()));

                MavBridgeSocket existing = mavBridgeSockets.get(port);
                // Existing bridges are kept as they are, failed ones too, so a port whose bind
                // failed is not retried until it leaves the desired set or stop clears the map.
                if (existing != null) {
                    // Update endpoints without recreating socket
                    existing.endpoints = portOutputs;
                    continue;
                }

                // Bind a new socket on 0.0.0.0 and start its receive loop.
                MavBridgeSocket bridge = new MavBridgeSocket(port);
                try {
                    // Bound on all interfaces so remote endpoints can reach it; address reuse is
                    // applied before binding.
                    DatagramSocket sock = openReusableBoundSocket(
                            new InetSocketAddress("0.0.0.0", port));
                    sock.setSoTimeout(SOCKET_TIMEOUT_MS);
                    bridge.socket = sock;
                    bridge.endpoints = portOutputs;
                    bridge.active = true;
                    final MavBridgeSocket b = bridge;
                    // The thread starts before the put, but it reads only the bridge object it was
                    // given, which is fully set up by now.
                    bridge.receiveThread = startThread(
                            "comms-mav-bridge-" + port,
                            new Runnable() { @Override public void run() { mavBridgeReceiveLoop(b); } });
                    mavBridgeSockets.put(port, bridge);
                    Log.i(TAG, "endpoint listener bound: 0.0.0.0:" + port);
                } catch (Exception ex) {
                    // Mark as failed but still register so getEndpointPortStats()
                    // reports the failure instead of silently omitting the port.
                    bridge.rxFailed = true;
                    // Failed bridges keep their endpoints and stay in the map.
                    bridge.endpoints = portOutputs;
                    mavBridgeSockets.put(port, bridge);
                    setLastError(ex.getMessage());
                    Log.e(TAG, "ENDPOINT_LISTENER_BIND_FAILED 0.0.0.0:" + port
                            + " error=" + ex.getMessage() + " \u2013 endpoint RX failed");
                }
            }
        }
    }

    /** Returns true if the address belongs to an endpoint configured for this bridge port. */
    private boolean isEndpointSource(MavBridgeSocket bridge, InetAddress src) {
        // A null source is never treated as an endpoint.
        if (src == null) return false;
        Map<String, InetAddress> addrs = outputAddresses;
        // Compares resolved addresses, not strings, and ignores ports, so any source port from a
        // listed host is accepted.
        for (StreamOutput o : bridge.endpoints) {
            InetAddress addr = addrs.get(o.ip);
            if (addr != null && addr.equals(src)) return true;
        }
        return false;
    }

    /** Deactivate and close a single bridge socket. */
    private void closeMavBridgeSocket(MavBridgeSocket bridge) {
        // active is cleared before closing so the loop exits without recording an error.
        bridge.active = false;
        closeSocket(bridge.socket);
    }

    /**
     * Continuous receive loop for one bridge socket (unique output port).
     * Forwards received packets to 127.0.0.1:14600.
     * Packets from 127.0.0.1 and from addresses other than the configured
     * endpoints for this port are dropped; there is no sender-port filter.
     * Exits when the socket is closed or the bridge is deactivated.
     */
    private void mavBridgeReceiveLoop(MavBridgeSocket bridge) {
        InetAddress localhost;
        // Separate socket for injecting to the local TX port, not bridge.socket.
        DatagramSocket injectSock;
        try {
            localhost = InetAddress.getByName("127.0.0.1");
            // Unbound, so it gets an ephemeral port and does not compete with bridge.socket for
            // receives.
            injectSock = new DatagramSocket();
        } catch (Exception e) {
            setLastError(e.getMessage());
            Log.e(TAG, "mavBridgeReceiveLoop setup failed: " + e.getMessage());
            return;
        }

        Log.i(TAG, "ENDPOINT_RX_LISTEN_START port=" + bridge.port);
        // Each bridge thread owns its own buffer.
        byte[] buf = new byte[65535];
        try {
            // Checked after every receive or timeout, so a cleared flag or closed socket ends the
            // loop within about one timeout.
            while (running && bridge.active && !bridge.socket.isClosed()) {
                try {
                    DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                    bridge.socket.receive(pkt);
                    // Sender port is intentionally NOT filtered here.
                    // Packets from 127.0.0.1 are rejected to prevent loopback.
                    final String rxIp = pkt.getAddress().getHostAddress();
                    final int rxPort = pkt.getPort();
                    final int rxLen = pkt.getLength();

                    if ("127.0.0.1".equals(rxIp)) {
                        uplinkRejectedPackets++;
                        Log.v(TAG, "ENDPOINT_RX_LOOP_DROP src=" + rxIp + ":" + rxPort
                                + " bytes=" + rxLen);
                        continue;
                    }

                    // Only endpoints configured for this port may feed the TX uplink.
                    if (!isEndpointSource(bridge, pkt.getAddress())) {
                        // Datagrams from hosts not configured on this port are dropped.
                        uplinkRejectedPackets++;
                        Log.v(TAG, "ENDPOINT_RX_SRC_DROP src=" + rxIp + ":" + rxPort
                                + " bytes=" + rxLen);
                        continue;
                    }

                    // Link-wide and per-bridge counters change only for datagrams that passed both
                    // checks.
                    uplinkRxPackets++;
                    uplinkAcceptedPackets++;
                    uplinkRxBytes += rxLen;
                    lastUplinkRxTimeMs = System.currentTimeMillis();
                    bridge.rxPackets++;
                    bridge.rxBytes += rxLen;
                    bridge.lastRxIp = rxIp;
                    bridge.lastRxPort = rxPort;
                    bridge.lastRxTimeMs = System.currentTimeMillis();

                    Log.i(TAG, "ENDPOINT_RX port=" + bridge.port
                            + " src=" + rxIp + ":" + rxPort
                            + " bytes=" + rxLen);

                    try {
                        // Sends from buf with the received length before the next receive
                        // overwrites it.
                        DatagramPacket fwdPkt = new DatagramPacket(buf, rxLen, localhost, MAVLINK_TX_PORT);
                        injectSock.send(fwdPkt);
                        uplinkInjectedPackets++;
                        forwardedToTxBytes += rxLen;
                        lastUplinkInjectedTimeMs = System.currentTimeMillis();
                        bridge.fwdToTxPackets++;
                        bridge.fwdToTxBytes += rxLen;

                        // Same throttle as the MAVLink send log: the first and every hundredth
                        // injection at info level.
                        if (uplinkInjectedPackets == 1 || uplinkInjectedPackets % 100 == 0) {
                            Log.i(TAG, "FORWARD_TO_TX 127.0.0.1:" + MAVLINK_TX_PORT
                                    + " bytes=" + rxLen + " total=" + uplinkInjectedPackets);
                        } else {
                            Log.v(TAG, "FORWARD_TO_TX 127.0.0.1:" + MAVLINK_TX_PORT
                                    + " bytes=" + rxLen);
                        }
                    } catch (Exception e) {
                        setLastError(e.getMessage());
                        Log.w(TAG, "FORWARD_TO_TX_ERR 127.0.0.1:" + MAVLINK_TX_PORT
                                + " bytes=" + rxLen + " error=" + e.getMessage());
                    }
                } catch (SocketTimeoutException ignored) {
                } catch (SocketException e) {
                    // Socket closed — exit cleanly.
                    if (running && bridge.active) {
                        // An error is recorded only when the close was unexpected, meaning the
                        // link is still running and the bridge is still active.
                        setLastError(e.getMessage());
                        Log.w(TAG, "mavBridgeReceiveLoop socket: " + e.getMessage());
                    }
                    break;
                } catch (Exception e) {
                    // Other failures are logged and the loop keeps receiving.
                    if (running && bridge.active) {
                        setLastError(e.getMessage());
                        Log.w(TAG, "mavBridgeReceiveLoop: " + e.getMessage());
                    }
                }
            }
        } finally {
            // Only the inject socket is closed here; bridge.socket is closed by whoever
            // deactivates the bridge.
            closeSocket(injectSock);
        }
    }

    // ── Socket factories ─────────────────────────────────────────────────────

    private DatagramSocket openLocalRelaySocket(String label, int port) {
        // Relay sockets bind to loopback only, so just local senders can reach them.
        try {
            DatagramSocket sock = openReusableBoundSocket(
                    new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
            sock.setSoTimeout(SOCKET_TIMEOUT_MS);
            Log.i(TAG, "RELAY_LISTEN " + label + " 127.0.0.1:" + port);
            return sock;
        } catch (Exception e) {
            setLastError(e.getMessage());
            Log.e(TAG, "RELAY_BIND_FAILED " + label + " 127.0.0.1:" + port + " " + e.getMessage());
            // Null tells the relay loop to end its thread.
            return null;
        }
    }

    private DatagramSocket openReusableBoundSocket(InetSocketAddress bindAddress) throws SocketException {
        // Created unbound so setReuseAddress takes effect before bind.
        DatagramSocket sock = new DatagramSocket(null);
        sock.setReuseAddress(true);
        sock.bind(bindAddress);
        return sock;
    }

    /**
     * Synchronized so two relay threads cannot each create a socket. After stop() has closed it,
     * it is recreated once the link runs again.
     */
    private synchronized DatagramSocket getSendSocket() {
        // None is made once stop() has run, since nothing would close it.
        if (!running) return null;
        // A closed socket is replaced, so sends resume after stop and a later start.
        if (sendSocket == null || sendSocket.isClosed()) {
            try {
                // Unbound, so the system picks an ephemeral source port for video sends.
                sendSocket = new DatagramSocket();
            } catch (Exception e) {
                setLastError(e.getMessage());
                Log.w(TAG, "getSendSocket: " + e.getMessage());
                return null;
            }
        }
        return sendSocket;
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private void setLastError(String error) {
        // A plain overwrite: the last writer from any thread wins.
        lastError = error;
    }

    private Thread startThread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        // Daemon threads do not keep the process alive if stop is never called.
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void joinThread(Thread thread) {
        if (thread == null) return;
        try {
            // Bounded wait; if the thread is still running after 3 s the caller continues anyway.
            thread.join(3000);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    private static void closeSocket(DatagramSocket socket) {
        // Accepts null and already-closed sockets, so double closes from stop and the loop's
        // finally are harmless.
        if (socket == null || socket.isClosed()) return;
        try { socket.close(); } catch (Exception ignored) {}
    }

    private static int countEnabledOutputs(List<StreamOutput> streamOutputs) {
        int count = 0;
        // A null list counts as zero, and null entries are not counted.
        if (streamOutputs == null) return 0;
        for (StreamOutput output : streamOutputs) {
            if (output != null && output.enabled) count++;
        }
        return count;
    }

    private void startRelayThreadsIfNeeded() {
        // A new thread is started only when none is alive, so a thread that ended after a bind
        // failure is replaced.
        if (videoRelayThread == null || !videoRelayThread.isAlive()) {
            videoRelayThread = startThread("comms-vid", new Runnable() {
                @Override public void run() { videoRelayLoop(); }
            });
        }
        if (mavlinkRelayThread == null || !mavlinkRelayThread.isAlive()) {
            mavlinkRelayThread = startThread("comms-mav", new Runnable() {
                @Override public void run() { mavlinkRelayLoop(); }
            });
        }
    }

    private void stopRelayThreads() {
        // Local copies are closed before joining so blocked receives unblock; the loops also clear
        // these fields in their finally blocks.
        DatagramSocket vr = videoRelaySocket;
        DatagramSocket mr = mavlinkRelaySocket;
        closeSocket(vr);
        closeSocket(mr);
        videoRelaySocket = null;
        mavlinkRelaySocket = null;
        // Each join waits at most 3 s.
        joinThread(videoRelayThread);
        joinThread(mavlinkRelayThread);
        videoRelayThread = null;
        mavlinkRelayThread = null;
    }

    private void updateNativeEndpointOutputState(boolean enabled) {
        try {
            // Catching Throwable also covers errors raised by the native call, so Java relaying
            // continues even if the native side cannot be updated.
            OdinJni.nativeSetEndpointOutputsEnabled(enabled);
        } catch (Throwable t) {
            Log.w(TAG, "NATIVE_ENDPOINT_OUTPUT_STATE_FAILED enabled=" + enabled
                    + " error=" + t.getMessage());
        }
    }

    // ── Per-endpoint port diagnostics ────────────────────────────────────────

    /** Returns a snapshot of per-endpoint MAV bridge socket diagnostics. */
    public List<EndpointPortStats> getEndpointPortStats() {
        // A new list each call; bridge counters are read without bridge-level locking, so values
        // may be mid-update.
        List<EndpointPortStats> result = new ArrayList<EndpointPortStats>();
        synchronized (mavBridgeLock) {
            for (MavBridgeSocket bridge : mavBridgeSockets.values()) {
                result.add(new EndpointPortStats(
                        bridge.port,
                        bridge.rxFailed,
                        bridge.rxPackets,
                        bridge.rxBytes,
                        bridge.fwdToTxPackets,
                        bridge.fwdToTxBytes,
                        bridge.lastRxIp,
                        bridge.lastRxPort,
                        bridge.lastRxTimeMs));
            }
        }
        return result;
    }
}
