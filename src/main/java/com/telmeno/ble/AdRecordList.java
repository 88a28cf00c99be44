package com.telmeno.ble;

import java.util.ArrayList;

/**
 * The AD structures of an advertisement, in the order they were sent.
 */
public class AdRecordList extends ArrayList<AdRecord> {
}
