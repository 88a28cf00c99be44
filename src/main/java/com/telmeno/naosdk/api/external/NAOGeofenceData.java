package com.telmeno.naosdk.api.external;

/**
 * Class defining available data related to geofence regions.
 */
public final class NAOGeofenceData
{
	//#region Fields
	final int regionId;
	/**
	 * Code, name and category are stored unchecked and may be null; toString then prints "null".
	 */
	final String code;
	final int siteId;
	final int buildingId;
	final String name;
	final String category;
	//#endregion

	//#region Constructors

	/**
	 * NAOGeofenceData Constructor.
	 * @param regionId the region id.
	 * @param code the geofence code as configured in the NAO Admin Tool.
	 * @param siteId the ID of the concerned site, as configured in the NAO Admin Tool.
	 * @param buildingId the ID of the concerned building, as configured in the NAO Admin Tool.
	 * @param name the geofence name as configured in the NAO Admin Tool.
	 * @param category the geofence category as configured in the NAO Admin Tool.
	 */
	public NAOGeofenceData(int regionId, String code, int siteId, int buildingId, String name, String category) {
		// Field values are kept exactly as passed; none of them is checked or normalized.
		this.regionId = regionId;
		this.code = code;
		this.siteId = siteId;
		this.buildingId = buildingId;
		this.name = name;
		this.category = category;
	}
	//#endregion

	//#region Methods
	/**
	 * Returns the region id of this geofence.
	 * @return the geofence region id.
	 */
	public int getRegionId() {
		return regionId;
	}

	/**
	 * Returns the code of this geofence.
	 * This is the alphanumerical code as configured in the NAO Admin Tool.
	 * @return the geofence code.
	 */
	public String getCode() {
		return code;
	}

	/**
	 * Returns the id of the site attached to this geofence.
	 * This is the Id as configured in the NAO Admin Tool.
	 * @return the site Id.
	 */
	public int getSiteId() {
		return siteId;
	}

	/**
	 * Returns the id of the building attached to this geofence.
	 * @return the building Id.
	 */
	public int getBuildingId() {
		return buildingId;
	}

	/**
	 * Returns the name of this geofence.
	 * This is the name as configured in the NAO Admin Tool.
	 * @return the geofence name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the category of this geofence.
	 * This is the category label as configured in the NAO Admin Tool.
	 * @return the geofence category.
	 */
	public String getCategory() {
		return category;
	}

	@Override
	public String toString() {
		// Builds the full field dump for logs. A null string field prints "null" and never throws.
		return "NAOGeofenceData{" +
				"regionId=" + regionId +
				",code=" + code +
				",siteId=" + siteId +
				",buildingId=" + buildingId +
				",name=" + name +
				",category=" + category +
				'}';
	}
	//#endregion
}
