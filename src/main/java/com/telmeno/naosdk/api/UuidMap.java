/*
 * Holds two maps in final fields, one from string keys to TSENSORBLEUUID values and one of string
 * options. ISensorProxyFactory.setUuidMap accepts it.
 */
package com.telmeno.naosdk.api;

import java.util.HashMap;

public final class UuidMap {
    final HashMap<String,TSENSORBLEUUID> uuids;
    final HashMap<String,String> options;

    public UuidMap(HashMap<String,TSENSORBLEUUID> uuids,
                   HashMap<String,String> options) {
        this.uuids = uuids;
        this.options = options;
    }

    /**
     * The getters return the stored HashMap objects themselves, so edits made through them change
     * what this object holds.
     */
    public HashMap<String,TSENSORBLEUUID> getUuids() {
        return uuids;
    }

    public HashMap<String,String> getOptions() {
        return options;
    }

    @Override
    public String toString() {
        return "UuidMap{" +
                "uuids=" + uuids +
                ",options=" + options +
        "}";
    }
}
