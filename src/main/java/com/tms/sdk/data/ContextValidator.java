/*
 * Process-wide SQLite helper over two tables: TB_MSG, where MSG_ID is unique, and TB_LOG, which is
 * read and deleted by day. Inserts, read marks and clears go through the writable database, and
 * queries go through the readable one. Each cursor is closed by try-with-resources. The schema is
 * at version 1, and onCreate alone builds it.
 */
package com.tms.sdk.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tms.sdk.model.InboxMessage;
import com.tms.sdk.model.LogEntry;
import com.tms.sdk.popup.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's local database: the inbox (one row per shown push, with its read state) and the log
 * table that collectLog.m uploads.
 */
public class ContextValidator extends SQLiteOpenHelper {
    private static ContextValidator instance;

    private ContextValidator(Context context) {
        // Only the application context is kept, so the singleton does not keep an Activity alive.
        super(context.getApplicationContext(), "tms_sdk.db", null, 1);
    }

    /**
     * Synchronized so that concurrent first calls build a single instance. Context arguments on
     * later calls are ignored.
     */
    public static synchronized ContextValidator getInstance(Context context) {
        if (instance == null) {
            instance = new ContextValidator(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // MSG_ID UNIQUE is what lets insert drop duplicates. READ_YN is flipped to "Y" by
        // setReadStatus.
        db.execSQL("CREATE TABLE TB_MSG (_ID INTEGER PRIMARY KEY AUTOINCREMENT, USER_MSG_ID TEXT, MSG_GRP_NM TEXT,"
                + " APP_LINK TEXT, ICON_NAME TEXT, MSG_ID TEXT UNIQUE, PUSH_TITLE TEXT, PUSH_MSG TEXT, PUSH_IMG TEXT,"
                + " MSG_TEXT TEXT, MAP1 TEXT, MAP2 TEXT, MAP3 TEXT, MSG_TYPE TEXT, READ_YN TEXT, DEL_YN TEXT,"
                + " EXPIRE_DATE TEXT, REG_DATE TEXT, MSG_GRP_CD TEXT)");
        db.execSQL("CREATE TABLE TB_LOG (_ID INTEGER PRIMARY KEY AUTOINCREMENT, LOG_TYPE_FLAG TEXT, _DATE TEXT,"
                + " _TIME TEXT, API TEXT, PARAM TEXT, RESULT TEXT, PRIVATELOG TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insert(InboxMessage m) {
        ContentValues v = new ContentValues();
        v.put("USER_MSG_ID", m.userMsgId);
        v.put("MSG_GRP_NM", m.msgGrpNm);
        v.put("APP_LINK", m.appLink);
        v.put("ICON_NAME", m.iconName);
        v.put("MSG_ID", m.msgId);
        v.put("PUSH_TITLE", m.pushTitle);
        v.put("PUSH_MSG", m.pushMsg);
        v.put("PUSH_IMG", m.pushImg);
        v.put("MSG_TEXT", m.msgText);
        v.put("MAP1", m.map1);
        v.put("MAP2", m.map2);
        v.put("MAP3", m.map3);
        v.put("MSG_TYPE", m.msgType);
        v.put("READ_YN", m.readYn);
        v.put("DEL_YN", m.delYn);
        v.put("EXPIRE_DATE", m.expireDate);
        // REG_DATE is always the insert time, not a value taken from the message.
        v.put("REG_DATE", TimeUtils.getCurrentTime());
        v.put("MSG_GRP_CD", m.msgGrpCd);
        // With CONFLICT_IGNORE, a second push with an existing MSG_ID is skipped. The first row
        // stays, with its read state and REG_DATE.
        getWritableDatabase().insertWithOnConflict("TB_MSG", null, v, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public boolean hasMessage(String msgId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM TB_MSG WHERE MSG_ID = ?", new String[]{msgId})) {
            // Returns whether any row matches, and the cursor is closed on return.
            return c.moveToFirst();
        }
    }

    /** The inbox row of msgId, or null. */
    public InboxMessage getMessage(String msgId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM TB_MSG WHERE MSG_ID = ?", new String[]{msgId})) {
            if (!c.moveToFirst()) return null;
            // Only id, the read and delete flags, the group code and the reg date are filled; the
            // other fields keep their defaults.
            InboxMessage m = new InboxMessage();
            m.id = c.getString(c.getColumnIndexOrThrow("_ID"));
            m.msgId = msgId;
            m.readYn = c.getString(c.getColumnIndexOrThrow("READ_YN"));
            m.delYn = c.getString(c.getColumnIndexOrThrow("DEL_YN"));
            m.msgGrpCd = c.getString(c.getColumnIndexOrThrow("MSG_GRP_CD"));
            m.regDate = c.getString(c.getColumnIndexOrThrow("REG_DATE"));
            return m;
        }
    }

    public void setReadStatus(String msgId) {
        ContentValues v = new ContentValues();
        v.put("READ_YN", "Y");
        // Updating an unknown msgId changes no row and raises nothing.
        getWritableDatabase().update("TB_MSG", v, "MSG_ID = ?", new String[]{msgId});
    }

    /** Drops the inbox of the user who was signed in (a user change or a logout). */
    public void clearUserData() {
        // Deletes every inbox row and leaves TB_LOG alone.
        getWritableDatabase().delete("TB_MSG", null, null);
    }

    public void insertLog(LogEntry e) {
        ContentValues v = new ContentValues();
        v.put("LOG_TYPE_FLAG", e.logType);
        v.put("_DATE", e.date);
        v.put("_TIME", e.time);
        v.put("API", e.api);
        v.put("PARAM", e.param);
        v.put("RESULT", e.result);
        v.put("PRIVATELOG", e.privateLog);
        getWritableDatabase().insert("TB_LOG", null, v);
    }

    /** Log rows up to and including the given day (yyyyMMdd). */
    public List<LogEntry> getLogs(String untilDate) {
        List<LogEntry> list = new ArrayList<>();
        // _DATE is compared as text, which matches day order only for fixed-width yyyyMMdd. ORDER
        // BY _ID returns the rows in insert order.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM TB_LOG WHERE _DATE <= ? ORDER BY _ID", new String[]{untilDate})) {
            while (c.moveToNext()) list.add(new LogEntry(c));
        }
        return list;
    }

    public void deleteLogs(String untilDate) {
        // Uses the same _DATE <= bound as getLogs.
        getWritableDatabase().delete("TB_LOG", "_DATE <= ?", new String[]{untilDate});
    }
}
