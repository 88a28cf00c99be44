/*
 * Groups a configuration's id, name and firmware id with the list of BeaconAttribute entries that
 * make up its attribute set.
 */
package com.telmeno.naosdk.fota;

import java.util.ArrayList;

public final class BeaconConfiguration {
    final int id;
    final String name;
    final int firmwareId;
    final ArrayList<BeaconAttribute> attributeSet;

    public BeaconConfiguration(int id, String name, int firmwareId, ArrayList<BeaconAttribute> attributeSet) {
        this.id = id;
        this.name = name;
        this.firmwareId = firmwareId;
        this.attributeSet = attributeSet;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getFirmwareId() {
        return firmwareId;
    }

    /**
     * The list passed to the constructor is returned itself, so adding or removing entries through
     * any reference changes this configuration's attribute set.
     */
    public ArrayList<BeaconAttribute> getAttributeSet() {
        return attributeSet;
    }

    @Override
    public String toString() {
        return "BeaconConfiguration{" +
        "id=" + id + "," +
        "name=" + name + "," +
        "firmwareId=" + firmwareId + "," +
        "attributeSet=" + attributeSet +
        "}";
    }
}
