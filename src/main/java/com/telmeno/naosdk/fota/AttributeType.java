package com.telmeno.naosdk.fota;

/**
 * Type of the value of a beacon attribute.
 */
public enum AttributeType {
    /**
     * Ordinals follow declaration order: INTEGER 0, STRING 1, BYTES 2.
     */
    INTEGER,
    STRING,
    BYTES
}
