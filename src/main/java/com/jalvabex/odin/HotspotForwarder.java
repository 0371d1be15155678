/*
 * Relays UDP packets handed in by callers to devices that announce themselves on the tethering
 * interface, and tracks which of them are still live. The hs-poll thread detects the tethered IPv4
 * address, publishes it and its subnet through volatile fields and rebinds the registration
 * socket; the hs-reg thread reads that socket and records in-subnet senders in a concurrent map;
 * caller threads read both and fan packets out through one shared send socket. Clients expire
 * after ten seconds without a hello, checked per packet and per poll tick. start must precede
 * forwarding; stop tears everything down and clears the map.
 */
package com.jalvabex.odin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.TetheringInterface;
import android.net.TetheringManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Forwards video and MAVLink UDP packets to clients connected to the
 * device's Wi-Fi hotspot.
 *
 * OVERVIEW
 * ────────
 * Forwarded packets are delivered directly to the hotspot client's IP at a
 * fixed destination port:
 *   video   →  hotspot-client:5600
 *   mavlink →  hotspot-client:14550
 *
 * CLIENT REGISTRATION
 * ───────────────────
 * Clients self-register by sending one of these payloads to UDP port 5800
 * on the hotspot address. The forwarder stores the sender IP.
 *
 *   ODIN_HELLO          — register for both video and mavlink
 *   ODIN_HELLO_VIDEO    — register for video only
 *   ODIN_HELLO_MAVLINK  — register for mavlink only
 *
 * Any other payload registers for both streams.
 * If no hello is received within CLIENT_TIMEOUT_MS (10 s) the IP is
 * automatically removed.
 *
 * CLIENT-SIDE INSTRUCTIONS
 * ─────────────────────────
 * A client on the hotspot should send a UDP hello every ~5 s:
 *
 *   UDP host: <hotspot IP> port 5800
 *   Payload:  "ODIN_HELLO" (UTF-8)
 *
 * Python example:
 *   while True:
 *       sock.sendto(b"ODIN_HELLO", (hotspot_ip, 5800))
 *       time.sleep(5)
 *
 * Receive video at:   udp://0.0.0.0:5600
 * Receive MAVLink at: udp://0.0.0.0:14550
 *
 * SAFETY CONSTRAINTS
 * ──────────────────
 * - Forwarding is ONLY active when the hotspot is detected to be running.
 * - Hello packets are accepted only from senders on the hotspot subnet.
 */
public class HotspotForwarder {

    private static final String TAG = "odin-hotspot";

    // ── Ports ─────────────────────────────────────────────────────────────────
    /** UDP port on which clients send their hello registration (bound to the hotspot address). */
    static final int REGISTER_PORT = 5800;
    /** Destination port for forwarded video packets. */
    static final int CLIENT_VIDEO_PORT = 5600;
    /** Destination port for forwarded MAVLink packets. */
    static final int CLIENT_MAVLINK_PORT = 14550;

    // ── Registration payloads ─────────────────────────────────────────────────
    static final String HELLO_ANY = "ODIN_HELLO";
    /**
     * These two are the only payloads regListenLoop compares against; every other payload,
     * HELLO_ANY included, falls through to both streams.
     */
    static final String HELLO_VIDEO = "ODIN_HELLO_VIDEO";
    static final String HELLO_MAVLINK = "ODIN_HELLO_MAVLINK";

    // ── Timing ────────────────────────────────────────────────────────────────
    /** How often the hotspot interface is polled for presence. */
    private static final long HOTSPOT_POLL_MS = 5_000L;
    /** A registered client times out after this long without a new hello. */
    private static final long CLIENT_TIMEOUT_MS = 10_000L;
    /** SO_TIMEOUT on the registration socket; enables clean shutdown checks. */
    private static final int SOCKET_TIMEOUT_MS = 2_000;

    /** Value returned by WifiManager.getWifiApState() when the Wi-Fi AP is enabled. */
    private static final int WIFI_AP_STATE_ENABLED = 13; // WifiManager.WIFI_AP_STATE_ENABLED

    // ── Record types ──────────────────────────────────────────────────────────

    /** Callback interface for hotspot-forwarded UDP packets. */
    public interface PacketListener {
        /**
         * Called on the thread that invoked the matching forward method, before clients are sent
         * the packet; data is a fresh array whose length equals length.
         */
        void onPacket(byte[] data, int length);
    }

    /**
     * Result of one detection pass: the first qualifying IPv4 address on a tethered interface, its
     * prefix length and the interface name; built only by ipv4FromIface.
     */
    private static final class HotspotInfo {
        final InetAddress ip;
        final int prefixLen;
        final String ifaceName;
        HotspotInfo(InetAddress ip, int prefixLen, String ifaceName) {
            this.ip = ip;
            this.prefixLen = prefixLen;
            this.ifaceName = ifaceName;
        }
    }

    /**
     * Immutable per-client record; every accepted hello replaces the whole map entry, so a newer
     * hello also replaces the stream choice, and lastSeenMs is the wall-clock time of the latest
     * one.
     */
    static final class ClientInfo {
        final long lastSeenMs;
        final boolean wantsVideo;
        final boolean wantsMavlink;
        ClientInfo(long lastSeenMs, boolean wantsVideo, boolean wantsMavlink) {
            this.lastSeenMs = lastSeenMs;
            this.wantsVideo = wantsVideo;
            this.wantsMavlink = wantsMavlink;
        }
    }

    // ── Fields ────────────────────────────────────────────────────────────────

    private final Context context;

    /**
     * Written under the object lock by start and stop, read without it by both loops, which exit
     * at their next check after it turns false.
     */
    private volatile boolean running = false;

    // Hotspot state (updated by hotspot-poll thread, read by all others).
    private volatile InetAddress hotspotIp = null;
    /**
     * A non-null hotspotIp is what forwardToClients treats as the hotspot being on; the interface
     * name is kept only for log messages.
     */
    private volatile String hotspotIfaceName = null;
    /**
     * Derived from the detected address by computeNetworkAddress; while it is null
     * isOnHotspotSubnet rejects every sender.
     */
    private volatile InetAddress hotspotNet = null;
    private volatile int hotspotPrefix = 0;
    /** Tethered interface names reported by TetheringManager (API 30+). */
    private volatile List<String> tetheredIfaceNames = Collections.emptyList();
    /** API-30 tethering event callback; null on older APIs or when not registered. */
    private TetherCallbackHelper tetherCallbackHelper = null;

    /** Registered hotspot clients keyed by IP address. */
    private final ConcurrentHashMap<InetAddress, ClientInfo> registeredClients = new ConcurrentHashMap<>();

    // Background threads.
    private Thread hotspotPollThread = null;
    /**
     * Both thread references are kept so stop can join them; the threads are daemons, so one that
     * outlives the bounded join does not keep the process alive.
     */
    private Thread regListenThread = null;

    // Sockets — volatile so background threads see them after a reopen.
    private volatile DatagramSocket regSocket = null;
    /**
     * Created lazily by getSendSocket on an ephemeral local port and shared by the video and
     * MAVLink paths; closed and nulled by stop.
     */
    private volatile DatagramSocket sendSocket = null;

    // Optional listeners that receive a copy of each forwarded packet.
    private volatile PacketListener mavlinkPacketListener = null;
    /**
     * Read once per packet into a local, so a listener swapped concurrently is either fully used
     * or not used for that packet.
     */
    private volatile PacketListener videoPacketListener = null;

    // ── Public API ────────────────────────────────────────────────────────────

    public HotspotForwarder(Context context) {
        // Holding the application context keeps the forwarder from retaining a shorter-lived
        // caller context across its threads and system-service lookups.
        this.context = context.getApplicationContext();
    }

    /**
     * Starts the two background threads (hs-poll and hs-reg).
     * No-op if already running.
     */
    public synchronized void start() {
        // A second start returns here; since start and stop share the object lock, running and the
        // thread fields change together.
        if (running) return;
        running = true;
        Log.i(TAG, "HotspotForwarder starting");

        // Register API-30 tethering callback for accurate hotspot detection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Registering before the poll thread starts lets the callback fill tetheredIfaceNames
            // early; until it first runs on the main executor the list is empty and poll ticks
            // report no hotspot.
            tetherCallbackHelper = new TetherCallbackHelper();
            tetherCallbackHelper.register();
        }

        hotspotPollThread = startThread("hs-poll", this::pollHotspotLoop);
        regListenThread = startThread("hs-reg", this::regListenLoop);
    }

    /**
     * Stops the background threads, closes sockets and clears all state.
     */
    public synchronized void stop() {
        if (!running) return;
        // Cleared before the sockets are closed, so the SocketException that the close raises in a
        // blocked receive is treated as shutdown and not logged.
        running = false;
        Log.i(TAG, "HotspotForwarder stopping");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && tetherCallbackHelper != null) {
            tetherCallbackHelper.unregister();
            tetherCallbackHelper = null;
        }

        // Closing regSocket unblocks hs-reg's receive at once instead of after its 2 s timeout;
        // hs-poll is woken from its 5 s sleep by the interrupt, and each join waits at most 3 s.
        if (hotspotPollThread != null) hotspotPollThread.interrupt();
        closeSocket(regSocket);
        closeSocket(sendSocket);
        regSocket = null;
        sendSocket = null;

        // Wait (bounded) for both threads to finish.
        joinThread(hotspotPollThread);
        joinThread(regListenThread);
        hotspotPollThread = null;
        regListenThread = null;

        // Clear state.
        hotspotIp = null;
        hotspotNet = null;
        hotspotIfaceName = null;
        hotspotPrefix = 0;
        tetheredIfaceNames = Collections.emptyList();
        // Clearing the map means every client must send a fresh hello after the next start.
        registeredClients.clear();

        Log.i(TAG, "HotspotForwarder stopped");
    }

    /**
     * Passes a copy of the packet to the video listener, if any, and forwards
     * the bytes to all registered hotspot clients that have opted in to video.
     *
     * Forwarding is a no-op when the hotspot is not detected.
     */
    public void forwardVideoPacketToClients(byte[] data, int len) {
        PacketListener listener = videoPacketListener;
        if (listener != null) {
            // The listener gets its own array of exactly len bytes; an exception it throws
            // propagates to the caller and the packet is then not forwarded to clients.
            byte[] copy = Arrays.copyOf(data, len);
            listener.onPacket(copy, len);
        }
        forwardToClients(data, len, CLIENT_VIDEO_PORT, "video", /*isVideo=*/true);
    }

    /**
     * Passes a copy of the packet to the MAVLink listener, if any, and forwards
     * the bytes to all registered hotspot clients that have opted in to MAVLink.
     *
     * Forwarding is a no-op when the hotspot is not detected.
     */
    public void forwardMavlinkPacketToClients(byte[] data, int len) {
        PacketListener listener = mavlinkPacketListener;
        if (listener != null) {
            // Same order as the video path: listener first, then hotspot clients.
            byte[] copy = Arrays.copyOf(data, len);
            listener.onPacket(copy, len);
        }
        forwardToClients(data, len, CLIENT_MAVLINK_PORT, "mavlink", /*isVideo=*/false);
    }

    /**
     * May be replaced or cleared with null at any time; the change applies from the next packet.
     */
    public void setMavlinkPacketListener(PacketListener listener) {
        mavlinkPacketListener = listener;
    }

    public void setVideoPacketListener(PacketListener listener) {
        videoPacketListener = listener;
    }

    /**
     * Forwards one received packet to all registered clients that have opted in
     * to the given stream type (video vs. MAVLink).
     *
     * @param data        packet bytes to send
     * @param len         valid byte count within {@code data}
     * @param clientPort  destination UDP port on the client
     * @param label       human-readable stream name for log messages
     * @param isVideo     true → send to video clients; false → send to mavlink clients
     */
    private void forwardToClients(byte[] data, int len, int clientPort, String label, boolean isVideo) {
        if (hotspotIp == null) return;           // hotspot not active
        if (registeredClients.isEmpty()) return; // no clients

        // The send socket is fetched only after both checks pass, so none is created while nothing
        // can be sent; null means creation failed and the packet is dropped for every client.
        DatagramSocket out = getSendSocket();
        if (out == null) return;

        // Allocated only when some client has expired, so packets where nobody expired skip the
        // extra list.
        List<Map.Entry<InetAddress, ClientInfo>> stale = null;
        long now = System.currentTimeMillis();

        for (Map.Entry<InetAddress, ClientInfo> entry : registeredClients.entrySet()) {
            ClientInfo ci = entry.getValue();

            // Collect expired entries instead of sending to them.
            if (now - ci.lastSeenMs > CLIENT_TIMEOUT_MS) {
                // Example: last hello at 1000 ms; a packet at 11001 ms sees 10001 > 10000 and
                // queues the client for removal, while a packet at exactly 11000 ms is still sent
                // to it.
                if (stale == null) stale = new ArrayList<>();
                stale.add(entry);
                continue;
            }

            // Skip clients that did not request this stream type.
            if (isVideo && !ci.wantsVideo) continue;
            if (!isVideo && !ci.wantsMavlink) continue;

            try {
                // The same data array is wrapped for every client and only its first len bytes go
                // out; a failure for one address is logged and delivery to the rest continues.
                DatagramPacket fwd = new DatagramPacket(data, len, entry.getKey(), clientPort);
                out.send(fwd);
                Log.d(TAG, "FORWARD: " + label + " → " + entry.getKey().getHostAddress() + ":" + clientPort + " (" + len + " bytes)");
            } catch (Exception e) {
                Log.w(TAG, "forwardToClients " + label + " → " + entry.getKey().getHostAddress() + ": " + e.getMessage());
            }
        }

        // Remove any client IPs that have expired.
        if (stale != null) {
            for (Map.Entry<InetAddress, ClientInfo> e : stale) {
                // Removed only if still the entry checked, so a hello stored since the scan keeps
                // the client, as in expireClients.
                registeredClients.remove(e.getKey(), e.getValue());
                Log.i(TAG, "CLIENT_EXPIRED: " + e.getKey().getHostAddress());
            }
        }
    }

    // ── Hotspot polling ───────────────────────────────────────────────────────

    /** Runs on the {@code hs-poll} thread; checks hotspot state and manages the registration socket. */
    private void pollHotspotLoop() {
        // Each tick detects, updates shared state, expires clients, then sleeps 5 s; an interrupt
        // ends the loop with the interrupt flag kept set.
        while (running) {
            HotspotInfo detected = detectHotspotInterface();
            InetAddress current = hotspotIp;

            if (detected == null) {
                // Teardown runs only on the on-to-off transition, so repeated ticks without a
                // hotspot do nothing beyond detection.
                if (current != null) {
                    Log.i(TAG, "HOTSPOT_OFF: was iface=" + hotspotIfaceName
                            + " ip=" + current.getHostAddress() + " — stopping forwarding");
                    // Clear state so forwardToClients becomes a no-op immediately.
                    hotspotIp = null;
                    hotspotNet = null;
                    hotspotPrefix = 0;
                    hotspotIfaceName = null;
                    registeredClients.clear();
                    // Close the registration socket bound to the old hotspot address.
                    closeSocket(regSocket);
                    regSocket = null;
                }
            } else {
                // Only a change of address triggers reconfiguration; an unchanged address leaves
                // subnet, socket and clients as they are, except that a socket whose bind failed
                // is bound again.
                boolean ipChanged = current == null || !detected.ip.equals(current);
                if (ipChanged) {
                    try {
                        // computeNetworkAddress runs first so that, if it throws, no field is
                        // updated, hotspotIp keeps its old value and the next tick tries again.
                        InetAddress net = computeNetworkAddress(detected.ip, detected.prefixLen);
                        // Subnet and prefix are published before hotspotIp and before the socket
                        // is bound, so hellos arriving on the new socket are checked against the
                        // new subnet.
                        hotspotNet = net;
                        hotspotPrefix = detected.prefixLen;
                        hotspotIp = detected.ip;
                        hotspotIfaceName = detected.ifaceName;
                        Log.i(TAG, "HOTSPOT_ON: iface=" + detected.ifaceName
                                + " ip=" + detected.ip.getHostAddress()
                                + " subnet=" + net.getHostAddress() + "/" + detected.prefixLen);
                        reopenRegSocket(detected.ip);
                    } catch (Exception e) {
                        Log.w(TAG, "HOTSPOT_ON: error computing subnet: " + e.getMessage());
                    }
                } else if (regSocket == null) {
                    reopenRegSocket(detected.ip);
                }
            }

            // Expire timed-out clients on every poll tick (safety net in addition to
            // the per-packet check inside forwardToClients).
            expireClients();

            try { Thread.sleep(HOTSPOT_POLL_MS); }
            catch (InterruptedException ignored) { Thread.currentThread().interrupt(); break; }
        }
    }

    /**
     * Closes any existing registration socket and opens a new one bound to
     * {@code bindAddr}:REGISTER_PORT. On failure the socket stays null.
     * Hello packets are additionally filtered in regListenLoop to accept only
     * hotspot-subnet senders.
     * Must be called on the poll thread (after setting {@link #hotspotIp}).
     */
    private void reopenRegSocket(InetAddress bindAddr) {
        // Closing first frees port 5800 on the old address; hs-reg, if blocked on the old socket,
        // gets a SocketException and picks up the new one on a later pass.
        closeSocket(regSocket);
        regSocket = null;
        try {
            // Binding to the hotspot address rather than the wildcard admits only datagrams sent
            // to that address; the 2 s timeout bounds each receive so hs-reg rechecks running.
            DatagramSocket s = new DatagramSocket(REGISTER_PORT, bindAddr);
            s.setSoTimeout(SOCKET_TIMEOUT_MS);
            regSocket = s;
            Log.i(TAG, "REG_SOCKET: bound to " + bindAddr.getHostAddress() + ":" + REGISTER_PORT);
        } catch (Exception e) {
            Log.w(TAG, "REG_SOCKET: failed to bind to " + bindAddr.getHostAddress()
                    + ":" + REGISTER_PORT + ": " + e.getMessage());
        }
    }

    // ── Registration listener ─────────────────────────────────────────────────

    /** Runs on the {@code hs-reg} thread; waits for hello packets from clients. */
    private void regListenLoop() {
        // One buffer serves every receive; the payload string is built before the next receive
        // overwrites it, and a datagram longer than 256 bytes is cut to 256.
        byte[] buf = new byte[256]; // hello payloads are short strings
        while (running) {
            // Read once per pass so a concurrent reopen or close cannot swap the socket between
            // the check and the receive.
            DatagramSocket sock = regSocket;
            if (sock == null || sock.isClosed()) {
                // Socket not available yet; wait for pollHotspotLoop to reopen it.
                sleepMs(500);
                continue;
            }
            try {
                DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                sock.receive(pkt); // blocks up to SOCKET_TIMEOUT_MS

                InetAddress sender = pkt.getAddress();
                if (!isOnHotspotSubnet(sender)) {
                    // Drop hellos from outside the hotspot subnet.
                    Log.w(TAG, "CLIENT_REJECTED: sender=" + sender.getHostAddress()
                            + " not on hotspot subnet " + hotspotNet + "/" + hotspotPrefix);
                    continue;
                }

                // Trimming keeps a trailing newline or space from turning a specific hello into
                // the both-streams default.
                String payload = new String(buf, 0, pkt.getLength(), StandardCharsets.UTF_8).trim();
                // Examples: ODIN_HELLO_VIDEO gives video only, ODIN_HELLO_MAVLINK gives MAVLink
                // only, and ODIN_HELLO or any other text gives both.
                boolean wantsVideo = !HELLO_MAVLINK.equals(payload);     // all except MAVLink-only
                boolean wantsMavlink = !HELLO_VIDEO.equals(payload);     // all except Video-only
                String services = (wantsVideo && wantsMavlink) ? "video+mavlink"
                        : wantsVideo ? "video" : "mavlink";

                long now = System.currentTimeMillis();
                // put refreshes lastSeenMs and the stream choice on every hello; only a null
                // previous value, meaning a new or already expired client, is logged.
                ClientInfo prev = registeredClients.put(sender, new ClientInfo(now, wantsVideo, wantsMavlink));
                if (prev == null) {
                    Log.i(TAG, "CLIENT_REGISTERED: ip=" + sender.getHostAddress()
                            + " port=" + pkt.getPort()
                            + " services=" + services);
                }

            } catch (SocketTimeoutException ignored) {
                // Normal timeout — loop re-checks `running` each SOCKET_TIMEOUT_MS.
            } catch (SocketException e) {
                // Closing the socket under a blocked receive raises SocketException; while running
                // that is a rebind by hs-poll, so the loop pauses 1 s and then picks up the new
                // socket.
                if (running) {
                    Log.w(TAG, "REG_SOCKET: exception: " + e.getMessage());
                    sleepMs(1_000);
                }
            } catch (Exception e) {
                // Any other failure is logged and the loop goes on to the next receive.
                if (running) {
                    Log.w(TAG, "regListenLoop: " + e.getMessage());
                }
            }
        }
    }

    // ── Internal helpers ──────────────────────────────────────────────────────

    private void expireClients() {
        // Same 10 s rule as forwardToClients, so clients expire even when no packets flow; with 5
        // s ticks a silent client is gone about 15 s after its last hello at the latest.
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<InetAddress, ClientInfo>> it = registeredClients.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<InetAddress, ClientInfo> e = it.next();
            if (now - e.getValue().lastSeenMs > CLIENT_TIMEOUT_MS) {
                Log.i(TAG, "CLIENT_EXPIRED (poll): " + e.getKey().getHostAddress());
                // Removes the entry only if it is still the one checked, so a hello that hs-reg
                // stored since then keeps the client.
                registeredClients.remove(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Returns hotspot interface info if the Wi-Fi AP is currently running, or null.
     *
     * <p>Detection:
     * <ol>
     *   <li><b>API 30+</b> — use {@link #tetheredIfaceNames} (updated via
     *       {@link TetherCallbackHelper}) and resolve the first tethered interface
     *       that has a usable IPv4 address.</li>
     *   <li><b>Older APIs</b> — check {@link #isWifiApEnabled} and then
     *       {@code getTetheredIfaces()} via reflection.</li>
     * </ol>
     */
    private HotspotInfo detectHotspotInterface() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return detectFromTetheringManager();
        }
        return detectByReflection();
    }

    /**
     * API-30+ detection.
     * Resolves the first tether interface with an IPv4 address from
     * {@link #tetheredIfaceNames}. Returns null if no tethering is active.
     */
    private HotspotInfo detectFromTetheringManager() {
        // One volatile read gives a single list for the whole scan even if the callback publishes
        // a new one meanwhile.
        List<String> ifaces = tetheredIfaceNames; // snapshot
        if (ifaces.isEmpty()) {
            Log.d(TAG, "HOTSPOT_UNCONFIRMED: TetheringManager reports no tethered interfaces "
                    + "— hotspot forwarding disabled");
            return null;
        }
        // Names are tried in the order the callback stored them; the first with a qualifying IPv4
        // address wins.
        for (String ifName : ifaces) {
            HotspotInfo info = ipv4FromIface(ifName);
            if (info != null) {
                Log.d(TAG, "DETECT: tether iface=" + ifName
                        + " ip=" + info.ip.getHostAddress() + " (TetheringManager)");
                return info;
            }
        }
        Log.d(TAG, "HOTSPOT_UNCONFIRMED: tethered interfaces reported but no IPv4 found: "
                + ifaces + " — hotspot forwarding disabled");
        return null;
    }

    /** Detection for API < 30, where TetheringManager is unavailable. */
    private HotspotInfo detectByReflection() {
        // Reflection runs only after the AP state check passes; getTetheredIfaces is looked up by
        // name and supplies the candidate interface names.
        if (!isWifiApEnabled()) return null;

        Log.d(TAG, "DETECT: WifiAP state confirmed enabled (reflection fallback)");
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            String[] tethered = (String[])
                    ConnectivityManager.class.getMethod("getTetheredIfaces").invoke(cm);
            if (tethered != null && tethered.length > 0) {
                for (String ifName : tethered) {
                    HotspotInfo info = ipv4FromIface(ifName);
                    if (info != null) {
                        Log.d(TAG, "DETECT: tether iface=" + ifName
                                + " ip=" + info.ip.getHostAddress() + " (reflection fallback)");
                        return info;
                    }
                }
            }
            Log.d(TAG, "HOTSPOT_UNCONFIRMED: getTetheredIfaces returned empty list "
                    + "— hotspot forwarding disabled");
            return null;
        } catch (Exception reflectErr) {
            Log.w(TAG, "HOTSPOT_UNCONFIRMED: reflection unavailable — failing closed ("
                    + reflectErr.getClass().getSimpleName() + ": " + reflectErr.getMessage() + ")");
            return null;
        }
    }

    /** Returns true if the Android Wi-Fi AP is currently in ENABLED state. */
    private boolean isWifiApEnabled() {
        try {
            WifiManager wm = (WifiManager)
                    context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return false;
            // A null WifiManager or any reflection failure counts as disabled, so detection never
            // reports a hotspot it could not confirm.
            int state = (int) WifiManager.class.getMethod("getWifiApState").invoke(wm);
            return state == WIFI_AP_STATE_ENABLED;
        } catch (Exception e) {
            Log.d(TAG, "isWifiApEnabled: reflection failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns a {@link HotspotInfo} for the first non-loopback IPv4 address on
     * {@code ifaceName} outside 10.5.0.0/24, or null if the interface is down
     * or has no such address.
     */
    private static HotspotInfo ipv4FromIface(String ifaceName) {
        try {
            NetworkInterface iface = NetworkInterface.getByName(ifaceName);
            // A missing or down interface yields null so the caller moves on to the next name.
            if (iface == null || !iface.isUp()) return null;

            for (InterfaceAddress ia : iface.getInterfaceAddresses()) {
                InetAddress addr = ia.getAddress();
                if (!(addr instanceof Inet4Address)) continue;
                if (addr.isLoopbackAddress()) continue;
                // Skip 10.5.0.x addresses; they are not treated as hotspot addresses.
                byte[] b = addr.getAddress();
                if (b[0] == 10 && b[1] == 5 && b[2] == 0) {
                    continue;
                }
                // The prefix length of this same address entry is used, so later subnet checks
                // follow this interface's own netmask.
                return new HotspotInfo(addr, ia.getNetworkPrefixLength(), ifaceName);
            }
        } catch (SocketException e) {
            Log.d(TAG, "ipv4FromIface(" + ifaceName + "): " + e.getMessage());
        }
        return null;
    }

    // ── Interface name helpers ────────────────────────────────────────────────

    /** True if the interface name is common on Android 4G/5G mobile data. */
    private static boolean isMobileIface(String name) {
        // Prefix-only matching, so rmnet0 and rmnet_data1 both count.
        return name.startsWith("rmnet") || name.startsWith("ccmni")
                || name.startsWith("pdp")   || name.startsWith("radio")
                || name.startsWith("qmi")   || name.startsWith("data");
    }

    /** True if the interface name indicates a VPN tunnel. */
    private static boolean isVpnIface(String name) {
        // Prefix-only matching, so tun0 and ppp0 both count.
        return name.startsWith("tun") || name.startsWith("tap") || name.startsWith("ppp");
    }

    // ── TetheringManager callback (API 30+) ───────────────────────────────────

    /**
     * Registers a {@link TetheringManager.TetheringEventCallback} and stores
     * the reported tethered interface names in {@link #tetheredIfaceNames}.
     * Instantiated only on API 30+.
     *
     * <p>Lifecycle is managed by the enclosing {@link HotspotForwarder}:
     * {@link #register} in {@link HotspotForwarder#start},
     * {@link #unregister} in {@link HotspotForwarder#stop}.
     */
    private final class TetherCallbackHelper {

        /**
         * Null when the system service is unavailable; register and unregister then do nothing.
         */
        private final TetheringManager tm;

        private final TetheringManager.TetheringEventCallback callback =
                new TetheringManager.TetheringEventCallback() {
                    @Override
                    public void onTetheredInterfacesChanged(Set<TetheringInterface> interfaces) {
                        // A new list is built on every change and published as an unmodifiable
                        // view through the volatile field, so the poll thread never sees a
                        // half-filled list.
                        List<String> names = new ArrayList<>(interfaces.size());
                        for (TetheringInterface ti : interfaces) {
                            names.add(ti.getInterface());
                        }
                        // Store atomically; consumed by pollHotspotLoop thread.
                        tetheredIfaceNames = Collections.unmodifiableList(names);
                        Log.i(TAG, "TETHER_CALLBACK: tethered ifaces → " + names);
                    }
                };

        TetherCallbackHelper() {
            tm = context.getSystemService(TetheringManager.class);
        }

        void register() {
            if (tm == null) {
                Log.w(TAG, "TETHER_CALLBACK: TetheringManager unavailable on this device");
                return;
            }
            try {
                // Events are delivered on the main thread through the main executor; if
                // registration fails tetheredIfaceNames stays empty and detection stays off.
                tm.registerTetheringEventCallback(context.getMainExecutor(), callback);
                Log.i(TAG, "TETHER_CALLBACK: registered TetheringManager event callback");
            } catch (Exception e) {
                Log.w(TAG, "TETHER_CALLBACK: register failed: " + e.getMessage());
            }
        }

        void unregister() {
            if (tm == null) return;
            try {
                // Failures here are only logged, so stop always continues with its own teardown.
                tm.unregisterTetheringEventCallback(callback);
                Log.d(TAG, "TETHER_CALLBACK: unregistered");
            } catch (Exception e) {
                Log.d(TAG, "TETHER_CALLBACK: unregister: " + e.getMessage());
            }
        }
    }

    private static InetAddress computeNetworkAddress(InetAddress addr, int prefixLen) throws Exception {
        byte[] b = addr.getAddress().clone();
        int fullBytes = prefixLen / 8;
        int partial = prefixLen % 8;
        for (int i = fullBytes; i < b.length; i++) {
            if (i == fullBytes && partial > 0) {
                // The int mask is wider than a byte, but the cast back to byte drops the extra
                // bits, so an octet such as 192 keeps its value despite sign extension.
                b[i] = (byte) (b[i] & (0xFF << (8 - partial)));
            } else {
                b[i] = 0;
            }
        }
        // Four bytes yield an Inet4Address; an illegal array length makes getByAddress throw,
        // which the throws clause passes on.
        return InetAddress.getByAddress(b);
    }

    /**
     * Bytes before fullBytes must match exactly and the next byte is compared under the partial
     * mask; both sides are sign-extended alike, so the signed comparison agrees with an unsigned
     * one.
     */
    private boolean isOnHotspotSubnet(InetAddress addr) {
        // Each shared field is read once into a local, so the comparison uses one value of each
        // even if hs-poll writes them during the check.
        InetAddress net = hotspotNet;
        int prefix = hotspotPrefix;
        // If the subnet is not computed yet, fail CLOSED (reject). No wildcard allow.
        if (net == null || !(addr instanceof Inet4Address)) return false;
        byte[] a = addr.getAddress();
        byte[] n = net.getAddress();
        int fullBytes = prefix / 8;
        int partial = prefix % 8;
        for (int i = 0; i < fullBytes && i < a.length; i++) {
            if (a[i] != n[i]) return false;
        }
        if (partial > 0 && fullBytes < a.length) {
            int mask = 0xFF << (8 - partial);
            if ((a[fullBytes] & mask) != (n[fullBytes] & mask)) return false;
        }
        return true;
    }

    // ── Thread / socket helpers ───────────────────────────────────────────────

    /** Returns the shared send socket, creating a new one if needed. */
    private synchronized DatagramSocket getSendSocket() {
        // Synchronized on the forwarder, the same lock as start and stop, so concurrent video and
        // MAVLink callers create at most one socket; a caller can wait here while stop is joining
        // threads, and gets no socket once stop has run.
        if (!running) return null;
        if (sendSocket == null || sendSocket.isClosed()) {
            try {
                sendSocket = new DatagramSocket();
            } catch (Exception e) {
                Log.w(TAG, "getSendSocket: " + e.getMessage());
                return null;
            }
        }
        return sendSocket;
    }

    private static void closeSocket(DatagramSocket socket) {
        // Close errors are swallowed so the teardown steps that follow always run.
        if (socket != null && !socket.isClosed()) {
            try { socket.close(); } catch (Exception ignored) {}
        }
    }

    private Thread startThread(String name, Runnable runnable) {
        Thread t = new Thread(runnable, name);
        // Daemon threads do not keep the JVM alive if stop is never called or a join times out.
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void joinThread(Thread thread) {
        if (thread == null) return;
        // Restoring the interrupt flag lets the code that called stop still observe the interrupt.
        try { thread.join(3_000); }
        catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
    }

    private static void sleepMs(long ms) {
        // Used by hs-reg; the interrupt flag is restored, and that loop keeps going until running
        // turns false.
        try { Thread.sleep(ms); }
        catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
    }
}
