package com.telmeno.helpers;

import java.net.URI;

/**
 * Factory Class to build different configurations for mqtt. SSL and its sibling (HTTPS Encrypted WebSocket)
 * Presigned Aws Iot Endpoints can also be used (AWS temporary credentials over HTTPS).
 * Simple TCP and Web Socket connection without authentication or encryption.
 */
public class SocketConfigFactory {

    /**
     * Both branches apply the same options. The single-argument calls on a.a.a.a.a.k receive
     * values 60, 60 and 3. login and password must be non-null, since isEmpty() is called
     * directly.
     */
    public static a.a.a.a.a.k buildConnectionOptions(String uri, String login, String password) {
        URI brokerUri = URI.create(uri);
        a.a.a.a.a.k connOpts = new a.a.a.a.a.k();
        if (!login.isEmpty()) connOpts.a(login);
        if (!password.isEmpty()) connOpts.a(password.toCharArray());
        // getScheme() is null for a URI without a scheme, and switching on null throws
        // NullPointerException.
        switch (brokerUri.getScheme()) {
            case "ssl":
            case "wss": {
                connOpts.a(true);
                connOpts.a(60);
                connOpts.b(60);
                connOpts.c(3);
                if (uri.contains("X-Amz-")) {
                    //For Pre Sign URL
                    return connOpts;
                }
                return connOpts;
            }
            case "tcp":
            case "ws":
            default: {
                connOpts.a(true);
                connOpts.a(60);
                connOpts.b(60);
                connOpts.c(3);
                return connOpts;
            }
        }
    }

}
