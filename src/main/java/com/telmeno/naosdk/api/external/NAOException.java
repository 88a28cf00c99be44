package com.telmeno.naosdk.api.external;

/**
 * Exception thrown by the services configuration.
 */
public class NAOException extends Exception {
    public NAOException(String message) {
        // Checked: callers must catch it or declare it.
        super(message);
    }
}
