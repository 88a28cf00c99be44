package com.telmeno.naosdk.api.external;

/**
 * Base listener interface for the errors of a service.
 */
public interface NAOErrorListener
{
    /**
     * Invoked when the service meets an error.
     * @param errCode the error code.
     * @param message the error message.
     */
    void onError(NAOERRORCODE errCode, String message);
}
