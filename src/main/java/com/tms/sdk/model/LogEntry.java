/*
 * One log record: an API call entry of type "A" or a "P" entry with privateLog text, built in code
 * or read back from a database row.
 */
package com.tms.sdk.model;

import android.database.Cursor;

public class LogEntry {

    public String date = "";
    public String time = "";
    public String logType = "";
    public String api = "";
    public String param = "";
    public String result = "";
    public String privateLog = "";

    public LogEntry() {
    }

    public LogEntry(Cursor c) {
        String rowid;

        rowid = c.getString(c.getColumnIndexOrThrow("_ID"));

        logType = c.getString(c.getColumnIndexOrThrow("LOG_TYPE_FLAG"));

        // Only "A" rows fill api, param and result, and only "P" rows fill privateLog; any other
        // LOG_TYPE_FLAG leaves every field except logType empty.
        if ("A".equals(logType)) {
            date = c.getString(c.getColumnIndexOrThrow("_DATE"));
            time = c.getString(c.getColumnIndexOrThrow("_TIME"));
            api = c.getString(c.getColumnIndexOrThrow("API"));
            param = c.getString(c.getColumnIndexOrThrow("PARAM"));
            result = c.getString(c.getColumnIndexOrThrow("RESULT"));
        } else if ("P".equals(logType)) {
            date = c.getString(c.getColumnIndexOrThrow("_DATE"));
            time = c.getString(c.getColumnIndexOrThrow("_TIME"));
            privateLog = c.getString(c.getColumnIndexOrThrow("PRIVATELOG"));
        }
    }
}
