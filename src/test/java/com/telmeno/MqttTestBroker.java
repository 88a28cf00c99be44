/*
 * Construction starts the broker right away, so url() works as soon as the object exists and
 * close() must follow to stop it. Anonymous clients are let in and nothing is persisted, so each
 * broker starts empty.
 */
package com.telmeno;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.Closeable;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;

/**
 * Moquette, the MQTT broker of the tests, in-process on a free localhost port.
 */
public class MqttTestBroker implements Closeable {
    private final Server server = new Server();
    public final int port;

    public MqttTestBroker() throws IOException {
        // Binding port 0 makes the OS choose an unused port. The socket is closed again so that
        // the broker can bind that port next.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Properties properties = new Properties();
        properties.setProperty("host", "localhost");
        properties.setProperty("port", Integer.toString(port));
        properties.setProperty("allow_anonymous", "true");
        properties.setProperty("persistence_enabled", "false");
        server.startServer(new MemoryConfig(properties));
    }

    public String url() {
        return "tcp://localhost:" + port;
    }

    @Override
    public void close() {
        server.stopServer();
    }
}
