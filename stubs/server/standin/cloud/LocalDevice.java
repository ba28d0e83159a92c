/*
 * Stand-in for a device (a door or gate controller) as the phone reaches it without the cloud: not
 * a real device. Any device of the seed (stubs/cloud-seed.txt) can be one; a [device] block with no
 * DeviceSSID is a new device, still on no network.
 * - Its Wi-Fi access point, open while the device is in pairing mode (a new device, or after its
 *   pair button was pressed): the TLS WebSocket that the app's AccessPointChannel opens on
 *   gto.accessPoint.host/port, path /Connection. It answers HELLO with WELCOME and the networks it
 *   sees, and CONNECT_TO_AP with WILL_CONNECT_TO_AP; then it joins that network if it sees it and
 *   the password is the network's, and closes its access point.
 * - On a network: its answer to the LAN probe (UDP, gto.probe.port) and the app's direct channel
 *   (gto.device.port), where it answers as the cloud server does for it (CloudServer). It is then
 *   online at the stand-in cloud server, which reaches it for the members of the site that holds it.
 * Everything listens on the stand-in's loopback address, CloudServer.ADDRESS.
 */
package standin.cloud;

import api.callback.Message2;
import app.api.site.RecordFormat;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public final class LocalDevice {
    /** A Wi-Fi network in the device's reach: name, security (Open, WEP, WPA2), signal in dBm, password. */
    private static final class Network {
        final String ssid, security, password;
        final int rssi;

        Network(String ssid, String security, int rssi, String password) {
            this.ssid = ssid;
            this.security = security;
            this.rssi = rssi;
            this.password = password;
        }
    }

    private final CloudServer server;
    private final SimulatedDevice device;
    private final List<Network> networks = new ArrayList<>();
    private volatile boolean pairing;
    private final List<WebSocketServer> sockets = new ArrayList<>();
    private final DatagramSocket probe;

    /** The seed's device, listening; a device on no network starts in pairing mode. */
    public LocalDevice(CloudServer server, String guid) throws Exception {
        this.server = server;
        synchronized (server) {
            device = server.state.devices.get(guid.toUpperCase());
        }
        pairing = network().isEmpty();
        Set<Integer> ports = new LinkedHashSet<>();
        ports.add(Integer.getInteger("gto.accessPoint.port", 443));
        ports.add(Integer.getInteger("gto.device.port", 443));
        for (int port : ports) {
            StandInSocket socket = new StandInSocket(port, "/Connection") {
                @Override
                public void onOpen(WebSocket conn, ClientHandshake handshake) {
                }

                @Override
                public void onMessage(WebSocket conn, String text) {
                    LocalDevice.this.onMessage(conn, text);
                }
            };
            socket.listen(server.tls);
            sockets.add(socket);
        }
        probe = new DatagramSocket(new InetSocketAddress(CloudServer.ADDRESS, Integer.getInteger("gto.probe.port", 8080)));
        Thread t = new Thread(this::answerProbes, "LocalDevice-probe");
        t.setDaemon(true);
        t.start();
    }

    /** A network that the device sees, with its signal at the device (dBm) and its password. */
    public LocalDevice sees(String ssid, String security, int rssi, String password) {
        networks.add(new Network(ssid, security, rssi, password));
        return this;
    }

    /** The pair button: the device opens its access point. */
    public void pressPairButton() {
        pairing = true;
    }

    /** The SSID of the network it is on, "" for none. */
    public String network() {
        synchronized (server) {
            return device.details.getOrDefault("DeviceSSID", "");
        }
    }

    public void stop() throws InterruptedException {
        probe.close();
        for (WebSocketServer socket : sockets) {
            socket.stop(1000);
        }
    }

    private void answerProbes() {
        byte[] buffer = new byte[40];
        while (!probe.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                probe.receive(in);
                String member;
                synchronized (server) {
                    member = server.state.siteOfDevice(device.guid) != null ? "1" : "0";
                }
                if (!network().isEmpty()) {
                    byte[] answer = RecordFormat.joinFields(new String[] {device.guid, member, "0"}).getBytes(StandardCharsets.US_ASCII);
                    probe.send(new DatagramPacket(answer, answer.length, in.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void onMessage(WebSocket conn, String text) {
        Message2 in;
        try {
            in = Message2.parse(text);
        } catch (IllegalArgumentException e) {
            return;
        }
        String call = in.getProtocol() + " " + in.getArguments();
        synchronized (server) {
            if (in.getHeader("Targets").equals("A/*")) {
                accessPoint(conn, in, call);
            } else if (!network().isEmpty()) {
                server.fromLan(conn, in, call, device.guid);
            }
        }
    }

    /** The access point's side of pairing. */
    private void accessPoint(WebSocket conn, Message2 in, String call) {
        if (!pairing) {
            conn.close(CloseFrame.NORMAL);
            return;
        }
        if (call.equals("CMP HELLO")) {
            Message2 w = server.fromDevice(device, "CMP", "WELCOME", in);
            w.getHeaders().put("TargetsHere", "H/" + device.guid);
            w.getHeaders().put("ProfileID", device.details.get("ProfileID"));
            for (int i = 0; i < networks.size() && i < 20; i++) {
                Network n = networks.get(i);
                w.getHeaders().put(String.format("Net-%02d", i),
                        RecordFormat.joinFields(new String[] {n.ssid, n.security, Integer.toString(n.rssi)}));
            }
            server.send(conn, w);
        } else if (call.equals("CMP CONNECT_TO_AP")) {
            server.willConnect(conn, device, in);
            conn.close(CloseFrame.NORMAL);
            join(in.getHeader("SSID"), in.getHeader("Password"));
        }
    }

    /** Joins the network if it is in reach and the password fits (an open network takes none). */
    private void join(String ssid, String password) {
        for (Network n : networks) {
            if (n.ssid.equals(ssid) && (n.security.equals("Open") || n.password.equals(password))) {
                device.details.put("DeviceSSID", ssid);
                device.details.put("DeviceIP", CloudServer.ADDRESS);
                pairing = false;
            }
        }
    }
}
