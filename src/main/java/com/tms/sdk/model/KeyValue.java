/*
 * A key/value pair, filled by hand or from a database row.
 */
package com.tms.sdk.model;

import android.database.Cursor;

public class KeyValue {
    public String key = "";
    public String value = "";

    public KeyValue() {
    }

    /**
     * Reads the KEY and VALUE columns of the cursor's current row; a missing column throws
     * IllegalArgumentException.
     */
    public KeyValue(Cursor c) {
        key = c.getString(c.getColumnIndexOrThrow("KEY"));
        value = c.getString(c.getColumnIndexOrThrow("VALUE"));
    }
}
