package com.calnelio.gtoaccess;

import java.util.ArrayList;
import java.util.List;
import org.junit.rules.ExternalResource;
import standin.cloud.CloudServer;
import standin.cloud.LocalDevice;
import standin.host.Host;

/** The stand-in cloud server with a fresh state and the program started on the host, for one test; both ended after it. */
public final class RunningApp extends ExternalResource {
    public CloudServer server;
    public Host host;
    private final List<LocalDevice> devices = new ArrayList<>();

    @Override
    protected void before() throws Throwable {
        server = CloudServer.launch();
        host = Host.start();
    }

    /** A device of the seed as the phone reaches it on the local network (LocalDevice), until the test ends. */
    public LocalDevice device(String guid) throws Exception {
        LocalDevice device = new LocalDevice(server, guid);
        devices.add(device);
        return device;
    }

    @Override
    protected void after() {
        try {
            for (LocalDevice device : devices) {
                device.stop();
            }
            host.end();
            server.shutdown();
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }
}
