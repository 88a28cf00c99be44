package com.telmeno.naosdk.api.external;

import android.location.Location;

/**
 * Listener interface for application components (like Activities)
 * intending to listen for location data.
 */
public interface NAOLocationListener extends NAOErrorListener
{
    //#region Methods
    /**
     * Invoked each time the indoor/outdoor status of the device is made available/updated.
     * @param locationFixType the result of type {@link TNAOFIXSTATUS}.
     */
    void onLocationStatusChanged(TNAOFIXSTATUS locationFixType);

    /**
     * Invoked each time the NAO location service has new location data.
     *
     * @param locationFix the location data.
     */
    void onLocationChanged(Location locationFix);
    
    /**
     * Invoked each time the NAO user enters in a site coverage.
     *
     * @param siteCode The code of this site, as set in the NAO Admin Tool.
     */
    void onEnterSite(String siteCode);

    /**
     * Invoked each time the NAO user exits a site coverage.
     *
     * @param siteCode The code of this site, as set in the NAO Admin Tool.
     */
    void onExitSite(String siteCode);
    //#endregion
}
