package com.telmeno.naosdk.api.external;

/**
 * Listener interface for application components (like Activities)
 * intending to listen for beacon proximity events.
 */
public interface NAOBeaconProximityListener extends NAOErrorListener
{
	//#region Methods
	/**
	 * Invoked each time the nearest beacon proximity changes.
	 *
	 * @param state the {@link TBEACONSTATE} of the signal emitted by the nearest beacon.
	 * @param regionCode the beacon region code, to be used as an ID to differentiate beacons
	 *                   and identify the nearest one.
	 */
	void onProximityChange(TBEACONSTATE state,String regionCode);

	/**
	 * Invoked with the range of a beacon.
	 *
	 * @param state the range state of the beacon signal, as an integer.
	 * @param beaconRegionCode the beacon region code, to be used as an ID to differentiate beacons.
	 */
	void onBeaconRange(int state, String beaconRegionCode);
	//#endregion
}
