/*
 * Stores ASM registrations as one Gson JSON list under a single key in private preferences. Every
 * operation reads the whole list, changes it in memory and writes it back. The methods are
 * synchronized on the instance, so read-modify-write cycles on one instance never interleave.
 * Records are matched by authenticator index, narrowed by appID, AAID, keyID or user name.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The ASM's registration database, kept as JSON in the private preferences
 * "com.skplanet.fido.uaf.combo.asm.records". removeRecords / removeRecordsFor remove records (the callers
 * use them to drop registrations whose key is gone) and tell whether any was removed.
 */
public class RecordStore {
    private static final String PREFS = "com.skplanet.fido.uaf.combo.asm.records";
    private static final String KEY = "records";
    private static RecordStore instance;

    private final Context appContext;
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    private RecordStore(Context context) {
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized RecordStore getInstance(Context context) {
        // Application contexts are compared by reference; a different one replaces the singleton
        // with a fresh instance over the same preferences name.
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new RecordStore(context);
        }
        return instance;
    }

    public synchronized List<AuthRecord> getAllRecords() {
        // A missing key reads as "[]", giving an empty list. Gson yields null for an empty stored
        // string, which the next line turns into a new list.
        List<AuthRecord> records = gson.fromJson(prefs.getString(KEY, "[]"), new TypeToken<List<AuthRecord>>() { }.getType());
        return records == null ? new ArrayList<AuthRecord>() : records;
    }

    private void save(List<AuthRecord> records) {
        // commit writes synchronously, so the data is persisted before the synchronized caller
        // returns.
        prefs.edit().putString(KEY, gson.toJson(records)).commit();
    }

    public synchronized void addRecord(AuthRecord record) {
        List<AuthRecord> records = getAllRecords();
        // No duplicate check is made; containsRecord can be called first.
        records.add(record);
        save(records);
    }

    public synchronized boolean containsRecord(int index, String appId, String aaid, String keyId) {
        for (AuthRecord r : getAllRecords()) {
            // TextUtils.equals treats two nulls as equal, so records stored with null fields still
            // match null arguments.
            if (r.getId() == index && TextUtils.equals(r.getAppId(), appId)
                    && TextUtils.equals(r.getAaid(), aaid) && TextUtils.equals(r.getKeyId(), keyId)) {
                return true;
            }
        }
        return false;
    }

    public synchronized List<AuthRecord> getRecords(int index) {
        List<AuthRecord> out = new ArrayList<>();
        for (AuthRecord r : getAllRecords()) {
            if (r.getId() == index) {
                out.add(r);
            }
        }
        return out;
    }

    /** Removes every record of the authenticator index. */
    public synchronized boolean removeRecords(int index) {
        return removeWhere(index, null, null);
    }

    /** Removes the records of the authenticator index registered for the user name. */
    public synchronized boolean removeRecordsFor(int index, String userName) {
        return removeWhere(index, userName, null);
    }

    /** Removes the record of the authenticator index with the keyID. */
    public synchronized boolean removeRecord(int index, String keyId) {
        return removeWhere(index, null, keyId);
    }

    private boolean removeWhere(int index, String userName, String keyId) {
        List<AuthRecord> records = getAllRecords();
        boolean removed = false;
        for (Iterator<AuthRecord> it = records.iterator(); it.hasNext(); ) {
            AuthRecord r = it.next();
            // A null filter matches any value. For example, removeRecordsFor(2, "bob") drops every
            // index-2 record of bob, whatever its keyID.
            if (r.getId() == index
                    && (userName == null || TextUtils.equals(userName, r.getUserName()))
                    && (keyId == null || TextUtils.equals(keyId, r.getKeyId()))) {
                it.remove();
                removed = true;
            }
        }
        // The preferences are rewritten only when a record actually went.
        if (removed) {
            save(records);
        }
        return removed;
    }
}
