/*
 * Carries the description of one GATT operation: the target device id, the characteristic UUID,
 * the payload bytes and the action kind. All four are set once by the constructor and read back
 * through getters.
 */
package com.telmeno.naosdk.gatt;

public final class GattAction {
    final String deviceId;
    final String characteristicUUID;
    final byte[] value;
    final TGATTACTION type;

    public GattAction(String deviceId, String characteristicUUID, byte[] value, TGATTACTION type) {
        this.deviceId = deviceId;
        this.characteristicUUID = characteristicUUID;
        // The array is stored by reference, so later changes by the caller show through getValue.
        this.value = value;
        this.type = type;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getCharacteristicUUID() {
        return characteristicUUID;
    }

    public byte[] getValue() {
        return value;
    }

    public TGATTACTION getType() {
        return type;
    }

    @Override
    public String toString() {
        return "GattAction" +
                "{" +
                "deviceId=" + deviceId +
                ",characteristicUUID=" + characteristicUUID +
                ",value=" + value +
                ",type=" + type +
                "}";
    }
}
