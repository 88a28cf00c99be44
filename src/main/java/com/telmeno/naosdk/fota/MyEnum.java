/*
 * Declares a three-constant enumeration with no fields or behaviour.
 */
package com.telmeno.naosdk.fota;

public enum MyEnum {
    OPTION1,
    OPTION2,
    OPTION3
}
