package com.telmeno.naosdk.api.external;

/**
 * Class defining an alert rule instance.
 */
public final class NAOAlertRule
{
	//#region Fields
	final int id;
	/**
	 * Stored as given; nothing here checks it for null, so getType and toString may see null.
	 */
	final TALERTRULE type;
	final int regionId;
	//#endregion

	//#region Constructors

	/**
	 * Constructor.
	 * @param id the alert rule Id, as configured in the NAO Admin Tool.
	 * @param type the alert rule type.
	 * @param regionId the ID of the region attached to this alert rule, as configured in the NAO Admin Tool.
	 */
	public NAOAlertRule(int id, TALERTRULE type, int regionId) {
		// No validation of ids: any int, including zero or negative, is kept as passed.
		this.id = id;
		this.type = type;
		this.regionId = regionId;
	}
	//#endregion

	//#region Methods
	/**
	 * Returns the id of this alert rule.
	 * @return the rule id.
	 */
	public int getId() {
		return id;
	}

	/**
	 * the alert rule type.
	 * @return the alert rule Type.
	 */
	public TALERTRULE getType() {
		return type;
	}

	/**
	 * Returns the id of the region attached to this alert rule.
	 * @return the region id.
	 */
	public int getRegionId() {
		return regionId;
	}

	@Override
	public String toString() {
		// Debug text only; type is printed through its own toString, or as "null".
		return "NAOAlertRule{" +
				"id=" + id +
				",type=" + type +
				",regionId=" + regionId +
				'}';
	}
	//#endregion
}
