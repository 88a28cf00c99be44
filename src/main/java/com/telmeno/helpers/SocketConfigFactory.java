package com.telmeno.helpers;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

import java.net.URI;

/**
 * Factory Class to build different configurations for mqtt. SSL and its sibling (HTTPS Encrypted WebSocket)
 * Presigned Aws Iot Endpoints can also be used (AWS temporary credentials over HTTPS).
 * Simple TCP and Web Socket connection without authentication or encryption.
 */
public class SocketConfigFactory {

    /**
     * Both branches apply the same options: automatic reconnect, a keep-alive interval and a
     * connection timeout of 60 s, and at most 3 messages in flight. login and password must be
     * non-null, since isEmpty() is called directly.
     */
    public static MqttConnectOptions buildConnectionOptions(String uri, String login, String password) {
        URI brokerUri = URI.create(uri);
        MqttConnectOptions connOpts = new MqttConnectOptions();
        if (!login.isEmpty()) connOpts.setUserName(login);
        if (!password.isEmpty()) connOpts.setPassword(password.toCharArray());
        // getScheme() is null for a URI without a scheme, and switching on null throws
        // NullPointerException.
        switch (brokerUri.getScheme()) {
            case "ssl":
            case "wss": {
                connOpts.setAutomaticReconnect(true);
                connOpts.setKeepAliveInterval(60);
                connOpts.setConnectionTimeout(60);
                connOpts.setMaxInflight(3);
                if (uri.contains("X-Amz-")) {
                    //For Pre Sign URL
                    return connOpts;
                }
                return connOpts;
            }
            case "tcp":
            case "ws":
            default: {
                connOpts.setAutomaticReconnect(true);
                connOpts.setKeepAliveInterval(60);
                connOpts.setConnectionTimeout(60);
                connOpts.setMaxInflight(3);
                return connOpts;
            }
        }
    }

}
