/*
 * Runs UDP device discovery: callers queue probe requests, and one daemon sender thread takes them
 * in order and runs each until its time budget is spent, it is cancelled, or the user is no longer
 * logged in. For each round it opens a datagram socket, starts a receiver thread on that same
 * socket, broadcasts a probe packet every 3 seconds and, for a targeted probe, also asks for
 * device details. Replies are handed to DeviceChannel and the connection manager. The ProbeRequest
 * object is shared between threads: the sender lowers its budget while cancelCurrentProbe sets its
 * cancelled flag.
 */
package api.callback;

import android.util.Log;
import app.api.site.EntityId;
import app.api.site.RecordFormat;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Manages sending and receiving device probes over UDP broadcast.
 */
class ProbeManager {
    /**
     * Unbounded FIFO queue, so offer always succeeds and requests are never merged; the sender
     * runs each one to completion before taking the next.
     */
    private final BlockingQueue<ProbeRequest> probeQueue = new LinkedBlockingQueue<>();
    private final ProbeSenderThread senderThread;
    /**
     * Volatile because the sender thread writes it while cancelCurrentProbe reads it on the
     * caller's thread.
     */
    private volatile ProbeRequest currentProbe; // current active probe

    /**
     * Starts the probe sender thread.
     */
    public ProbeManager() {
        senderThread = new ProbeSenderThread();
        senderThread.start(); // runs the run() method async
    }

    /**
     * Queue a probe request to be handled by the sender thread.
     * @param timeoutSeconds probe timeout in seconds.
     * @param targetDeviceID target device to contact, or null for all devices.
     */
    public void enqueueProbe(int timeoutSeconds, String targetDeviceID) {
        // Duplicate requests are not filtered: two calls for the same device run two full probes
        // back to back.
        probeQueue.offer(new ProbeRequest(timeoutSeconds, targetDeviceID));
    }

    /**
     * Mark the currently-running probe to be cancelled, if it is probing for
     * a specific target device. The sender thread stops at its next check.
     */
    public void cancelCurrentProbe() {
        ProbeRequest current = currentProbe;
        // Only targeted probes can be cancelled; a probe for all devices (null target) runs until
        // its budget ends or the user logs out.
        if (current != null && current.targetDevice != null) {
            current.cancelled = true;
        }
    }

    // ----- ProbeSenderThread -----

    /**
     * Thread that sends device probe requests.
     */
    private class ProbeSenderThread extends Thread {
        public ProbeSenderThread() {
            super("ProbeSender");
            // Daemon, so this endless loop does not keep the process alive.
            setDaemon(true);
        }

        /**
         * Ticks every 100 ms and charges each tick to the budget; for example, a 10-second probe
         * gives about 100 ticks with probes sent near 0, 3, 6 and 9 seconds.
         */
        private void sendProbes(DatagramSocket socket, ProbeRequest probe) throws IOException, InterruptedException {
            InetAddress broadcastAddr = InetAddress.getByName(System.getProperty("gto.probe.address", "255.255.255.255"));
            byte[] data = new byte[40];
            // The packet object is reused for every send; its destination comes from system
            // properties.
            final DatagramPacket probePacket = new DatagramPacket(data, data.length,
                    broadcastAddr, Integer.getInteger("gto.probe.port", 8080));
            // Both timers start at now, so the first probe goes out on the first pass and the
            // first details request about 3 seconds later.
            long nextProbeTime = System.nanoTime(); // as now
            long nextDeviceDetailsRequestTime = System.nanoTime();

            while (true) {
                long deviceDetailsRequestInterval = 3000L * 1000000L; // 3 seconds between device detail requests
                // get now and add the interval
                long nextDeviceDetailsRequestTimeCalculated = (nextDeviceDetailsRequestTime + deviceDetailsRequestInterval);

                // The budget lives in the shared request, so the grace wait in runProbe and the
                // retry loop in run see the same remaining time.
                if (probe.timeoutMs <= 0 || probe.cancelled) {
                    break;
                }

                if (System.nanoTime() >= nextProbeTime) {
                    // Stops on logout even with budget left; run then also stops looping on this
                    // request.
                    if (!isActive()) {
                        Log2.log("PROBE-TX: Shouldn't be probing, stop sending probes");
                        break;
                    }
                    // send the data inside the Datagrampacket through socket.
                    Log2.log("PROBE-TX: Sending probe packet");
                    socket.send(probePacket);
                    nextProbeTime = System.nanoTime() + 3000L * 1000000L; // plus 3 sec
                }

                Thread.sleep(100L);
                // The budget counts sleep ticks rather than wall-clock time, so time spent in send
                // or in the details request is not charged.
                probe.timeoutMs -= 100L;

                // request device details for a specific target at most every 3 seconds
                if (probe.targetDevice != null && isActive() && !probe.cancelled) {
                    // current system time must be greater than the end of the interval
                    if (System.nanoTime() >= nextDeviceDetailsRequestTimeCalculated) {
                        Log2.log("PROBE-TX: Sending probe device details request for:" + probe.targetDevice);
                        ChannelRegistry.getSmpProtocol().requestDeviceDetails(probe.targetDevice);
                        nextDeviceDetailsRequestTime = System.nanoTime();
                    }
                }
            }

        }

        private void runProbe(ProbeRequest probe) {
            // Recorded so cancelCurrentProbe can reach the request now running.
            currentProbe = probe;
            DatagramSocket socket;
            try {
                socket = new DatagramSocket();
                // the receiver thread listens for the responses on the same socket.
                ProbeReceiverThread receiver = new ProbeReceiverThread(socket, probe);
                CloudCallbackAdapter callback = new CloudCallbackAdapter() {
                    @Override
                    public void deviceDetails(String siteMemberID, String roleID, String deviceGuid, String deviceModelID,
                                              String deviceType, String status, String accessViaCloud, String alarmsSuspended,
                                              String clockIsLocal, String iso8601time, String deviceAddress,
                                              String placeID, String info) {
                        // Details replies count as a probe result only for the targeted device;
                        // the OTA state is assumed idle since details carry none.
                        if (probe.targetDevice != null) {
                            if (EntityId.isSameEntity(probe.targetDevice, deviceGuid, EntityId.EntityType.HomeDevice)) {
                                Log2.log("PROBE-TX: Specified device (" + probe.targetDevice + ") responded with device details");
                                boolean isSiteMember = siteMemberID != null && siteMemberID.length() > 0;
                                DeviceListener.OtaState otaState = DeviceListener.OtaState.OTA_STATE_IDLE; // assume online
                                ChannelRegistry.getCmpProtocol().notifyDeviceProbeResult(deviceAddress, deviceGuid, isSiteMember, otaState);
                            }
                        }
                    }
                };
                // Registered before the first details request is sent so no reply is missed;
                // removed again at 1011 whatever way sendProbes ended.
                ChannelRegistry.getSmpProtocol().registerListener(callback);
                Log2.log("PROBE-TX: Device probes begin for " + (probe.timeoutMs / 1000) + " seconds for: " +
                        (probe.targetDevice == null ? "any device" : probe.targetDevice));
                receiver.start();
                try {
                    sendProbes(socket, probe);
                } catch (UnknownHostException e) {
                    Log2.log("PROBE-TX: UnknownHostException: " + e);

                } catch (IOException e) {
                    Log2.log("PROBE-TX: IOException: " + e);

                } catch (InterruptedException e) {
                    Log2.log("PROBE-TX: InterruptedException: " + e);
                }
                // give late responses time to arrive
                if (probe.timeoutMs > 0 && !probe.cancelled) {
                    try {
                        Thread.sleep(3000L);
                        probe.timeoutMs -= 3000L;
                    } catch (InterruptedException e) {
                        // ignored
                    }
                }
                Log2.log("PROBE-TX: Device probes stopping");
                ChannelRegistry.getSmpProtocol().unregisterListener(callback);
                // Closing the socket is what ends the receiver, whose blocking receive then
                // throws; the interrupt is sent after it.
                socket.close();
                receiver.interrupt(); // probe receiver stopped.
            } catch (SocketException e) {
                Log2.log("PROBE-TX: runOneProbe setup failed: " + e);
            }
        }

        private boolean isActive() {
            // Being logged in is the only gate on whether probing continues.
            return ChannelRegistry.getCmpProtocol().isLoggedIn();
        }

        @Override
        public void run() {
            while (true) {
                try {
                    // Blocks until a request arrives; interrupts are swallowed, so this thread
                    // never ends.
                    ProbeRequest probeRequest = probeQueue.take();  // blocks until a request is available.
                    Log.i("PROBE", "DeviceProbeSenderThread took " + probeRequest.targetDevice);
                    // One request may take several rounds, each with its own socket and receiver,
                    // until its budget runs out, it is cancelled, or the user logs out.
                    while (isActive() && probeRequest.timeoutMs > 0 && !probeRequest.cancelled) {
                        runProbe(probeRequest);
                    }
                } catch (InterruptedException e) {
                    // ignored
                }
            }
        }
    }

    // ----- ProbeReceiverThread -----

    private class ProbeReceiverThread extends Thread {
        private final DatagramSocket socket;
        private final ProbeRequest probe;

        public ProbeReceiverThread(DatagramSocket socket, ProbeRequest probe) {
            super("ProbeReceiver");
            this.socket = socket;
            this.probe = probe;
            setDaemon(true);
        }

        @Override
        public void run() {
            DatagramPacket responsePacket;
            byte[] data;
            try {
                InetAddress broadcastAddr = InetAddress.getByAddress(new byte[]{(byte) 255, (byte) 255, -1, -1});
                data = new byte[40];
                // The address and port given here are not used for receiving; receive overwrites
                // them with the sender's.
                responsePacket = new DatagramPacket(data, data.length, broadcastAddr, 8080);

                while (true) {
                    socket.receive(responsePacket);
                    // A reply is ASCII text split into fields: the member ID, then a site-member
                    // flag, then an OTA state code.
                    String response = new String(responsePacket.getData(), 0, responsePacket.getLength(), "US-ASCII");
                    String[] parts = RecordFormat.splitFields(response);
                    if (parts.length == 0) {
                        Log2.log("PROBE-RX: Invalid probe response: " + response);
                        continue;
                    }

                    String memberId = parts[0];

                    // Only a second field starting with '1' means site member; a missing or empty
                    // field means not a member.
                    boolean isSiteMember = (parts.length > 1 && parts[1].length() > 0 && parts[1].charAt(0) == '1');
                    DeviceListener.OtaState otaState = DeviceListener.OtaState.OTA_STATE_IDLE;
                    // A missing or empty third field keeps the idle state.
                    if (parts.length > 2 && parts[2].length() > 0) {
                        otaState = DeviceListener.OtaState.fromCode(parts[2].charAt(0));
                    }
                    SocketAddress sourceAddress = responsePacket.getSocketAddress();
                    if (sourceAddress instanceof InetSocketAddress) {
                        InetSocketAddress inetSA = (InetSocketAddress) sourceAddress;
                        String ip4Address = inetSA.getAddress().toString();
                        if (ip4Address.startsWith("/")) {
                            ip4Address = ip4Address.substring(1);
                        }
                        Log2.log("PROBE-RX: Received probe response from: " + ip4Address + " / " + memberId + " site member: " + isSiteMember);
                        // Every reply updates the channel cache, even from devices other than the
                        // target; only the notification below is filtered by target.
                        DeviceChannel.handleProbeResponse(ip4Address, memberId, isSiteMember, otaState);
                        if (probe.targetDevice == null || EntityId.isSameEntity(probe.targetDevice, memberId, EntityId.EntityType.HomeDevice)) {
                            ChannelRegistry.getCmpProtocol().notifyDeviceProbeResult(ip4Address, memberId, isSiteMember, otaState);
                        }
                    }
                }
            } catch (Exception e) {
                // Normal termination is by socket exception,
                // since the socket is closed by the sender thread.
            }
        }
    }

    // ----- ProbeRequest inner class -----

    private class ProbeRequest {
        /**
         * Remaining budget in milliseconds; only the sender thread changes it.
         */
        public long timeoutMs;
        public String targetDevice;
        /**
         * Volatile because cancelCurrentProbe sets it from another thread while the sender polls
         * it.
         */
        public volatile boolean cancelled;

        public ProbeRequest(int timeoutSeconds, String targetDeviceID) {
            // For example, 3 seconds gives 3000 ms; zero or a negative value makes the request
            // finish without sending any probe.
            timeoutMs = timeoutSeconds * 1000;
            targetDevice = targetDeviceID;
        }
    }
}
