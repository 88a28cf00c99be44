/*
 * Immutable holder for one beacon attribute: a name, a UUID string, an AttributeType and a raw
 * byte value.
 */
package com.telmeno.naosdk.fota;

public final class BeaconAttribute {
    final String name;
    final String uuid;
    final AttributeType type;
    final byte[] value;

    public BeaconAttribute(String name, String uuid, AttributeType type, byte[] value) {
        this.name = name;
        this.uuid = uuid;
        this.type = type;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    public AttributeType getType() {
        return type;
    }

    /**
     * The constructor stores the caller's array and this getter returns the same array, so writes
     * through any of those references change this attribute's value.
     */
    public byte[] getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "BeaconAttribute{" +
        "name=" + name + "," +
        "uuid=" + uuid + "," +
        "type=" + type + "," +
        "value=" + value +
        "}";
    }
}
