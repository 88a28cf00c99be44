/*
 * Callback pair reporting whether a data synchronization succeeded or failed, with an error code
 * and details.
 */
package com.telmeno.naosdk.api;

public abstract class INAOSyncListener {

public abstract void onSyncSuccess();
public abstract void onSyncFailure(com.telmeno.naosdk.api.external.NAOERRORCODE error, String details);

}
