package com.calnelio.gtoaccess;

import org.junit.rules.ExternalResource;
import standin.cloud.CloudServer;
import standin.host.Host;

/** The stand-in cloud server with a fresh state and the program started on the host, for one test; both ended after it. */
public final class RunningApp extends ExternalResource {
    public CloudServer server;
    public Host host;

    @Override
    protected void before() throws Throwable {
        server = CloudServer.launch();
        host = Host.start();
    }

    @Override
    protected void after() {
        try {
            host.end();
            server.shutdown();
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }
}
