package com.telmeno.naosdk.gatt;

public final class GATTERRORCONST {
    /**
     * A GATT operation completed successfully
     */
    public static final int GATT_SUCCESS = 0x00;

    /**
     * A GATT operation failed, errors other than the above
     */
    public static final int GATT_FAILURE = 0x101;
    /**
     * Generic error code that a platform stack may report for a failed GATT operation. It is kept
     * separate from GATT_FAILURE because the two values differ.
     */
    public static final int GATT_ERROR = 0x85;



    @Override
    public String toString() {
        // The class holds only constants, so the braces are always empty.
        return "GATTERRORCONST" +
                "{" +
                "}";
    }
}
