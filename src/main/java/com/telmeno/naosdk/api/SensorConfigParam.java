/*
 * Immutable-field sensor configuration entry that pairs a long id and a TSENSORTYPE with two int
 * delays, delayUp and delayDown. All four are set once in the constructor, read through getters
 * and listed by toString.
 */
package com.telmeno.naosdk.api;

public final class SensorConfigParam {
    /**
     * Package-private final fields are readable within the package and fixed after construction.
     */
    final long id;
    final TSENSORTYPE type;
    final int delayUp;
    final int delayDown;

    public SensorConfigParam(long id,
                             TSENSORTYPE type,
                             int delayUp,
                             int delayDown) {
        this.id = id;
        this.type = type;
        this.delayUp = delayUp;
        this.delayDown = delayDown;
    }

    public long getId() {
        return id;
    }

    public TSENSORTYPE getType() {
        return type;
    }

    public int getDelayUp() {
        return delayUp;
    }

    public int getDelayDown() {
        return delayDown;
    }

    @Override
    public String toString() {
        return "SensorConfigParam{" +
                "id=" + id +
                ",type=" + type +
                ",delayUp=" + delayUp +
                ",delayDown=" + delayDown +
        "}";
    }
}
