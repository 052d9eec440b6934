/*
 * Keeps single sign-on tokens, access tokens, package names and a unified device id in a local
 * SQLite file, encrypting identifying values with AesCrypto before writing them and decrypting
 * them on read. Each public operation opens the shared static database handle, works on it and
 * closes it again, all under the static dbLock. Schema creation and upgrades live in the inner
 * SQLiteOpenHelper. An upgrade can set a preference flag that makes upgradeIfNeeded re-encrypt
 * rows written under a legacy key, using the key from DeviceUtils.deriveDeviceKey instead.
 * Failures are logged through SsoLog and turned into null, false, zero or empty results rather
 * than thrown.
 */
package app.prefs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

import app.security.AesCrypto;
import app.security.DeviceUtils;
import app.security.SsoLog;

import tid.sktelecom.ssolib.model.AccessTokenSet;
import tid.sktelecom.ssolib.model.SSOToken;

/**
 * Locks are taken in the order upgradeLock, then the instance monitor, then dbLock. Only
 * upgradeIfNeeded holds upgradeLock, and it reaches the synchronized methods only through
 * migrateLegacyData, so no path in this class takes them in reverse.
 */
public class SsoTokenStore {
    /**
     * Handed to the helper, PrefsStore and DeviceUtils on every operation; it is kept as given.
     */
    private Context context;
    /**
     * Static, so one handle is shared by every instance. openDatabase overwrites it and
     * closeDatabase closes whatever it points at, which is why both happen only while dbLock is
     * held.
     */
    private static SQLiteDatabase database;
    /**
     * Serialises upgradeIfNeeded across all instances, so two callers cannot run the legacy
     * migration at the same time.
     */
    private static Object upgradeLock = new Object();
    /**
     * Static guard for the shared handle. The instance monitor alone would not stop two separate
     * instances from opening and closing the same static field concurrently.
     */
    private static Object dbLock = new Object();

    /**
     * No database work happens here; each operation opens the file itself when it runs.
     */
    public SsoTokenStore(Context context) {
        this.context = context;
    }

    /**
     * Reads every Packages row with the legacy key from deriveKey and returns them as
     * "name:version|" pairs, so two rows give "a.b:1|c.d:2|". A row that fails to decrypt is
     * logged and left out. If the legacy cipher cannot be built, the database is still opened and
     * closed but the result is empty. Only migrateLegacyData consumes this string, splitting it on
     * "|" and ":".
     */
    private synchronized String readLegacyPackages() {
        StringBuilder packageList = new StringBuilder();
        String decryptedPackageName = null;
        AesCrypto aesForHidden = null;

        // The cipher is built before dbLock is taken, so key derivation does not happen while the
        // database lock is held.
        try {
            String strHiddenKey = deriveKey(context);
            aesForHidden = new AesCrypto(strHiddenKey);
        } catch (Exception e) {
            SsoLog.error(e.getMessage());
        }

        // dbLock is held across open, query and close so no other instance replaces or closes the
        // shared handle in the middle of the read.
        synchronized (dbLock) {
            try {
                openDatabase();

                if (aesForHidden != null) {
                    try {
                        Cursor cursor = database.query("Packages", new String[]{"name", "version"}, null, null, null, null, null);
                        if (cursor.moveToFirst()) {
                            do {
                                try {
                                    String encryptedPackageName = cursor.getString(cursor.getColumnIndex("name"));
                                    // The name is decrypted, but version is copied as stored,
                                    // since only the name column is encrypted.
                                    decryptedPackageName = aesForHidden.decrypt(encryptedPackageName) + ":" + cursor.getString(cursor.getColumnIndex("version"));
                                    packageList.append(decryptedPackageName);
                                    packageList.append("|");
                                    SsoLog.debug("_SSO_MIG_, result=" + packageList);
                                } catch (Exception e) {
                                    SsoLog.error(e.getMessage());
                                    SsoLog.debug("_SSO_MIG_, exception=" + e.getMessage());
                                }
                            } while (cursor.moveToNext());
                        }
                        // The cursor is closed before closeDatabase, so no cursor outlives the
                        // handle it reads from.
                        cursor.close();
                    } catch (Exception e) {
                        SsoLog.error(e.getMessage());
                    }
                }
                closeDatabase();
            } catch (Exception e) {
                SsoLog.error(e.getMessage());
            }
        }
        return packageList.toString();
    }

    /**
     * Same pattern as readLegacyPackages, for TokenTank. Each row becomes
     * "loginId:sessionId:token:realYn:createDate|", newest createDate first, with the first three
     * fields decrypted by the legacy key and the last two copied raw. Rows whose decryption throws
     * are skipped, so there can be fewer entries than rows.
     */
    private synchronized String readLegacyTokens() {
        StringBuilder tokenList = new StringBuilder();
        String decryptedToken = null;
        AesCrypto aesForHidden = null;

        try {
            String strHiddenKey = deriveKey(context);
            aesForHidden = new AesCrypto(strHiddenKey);
        } catch (Exception e) {
            SsoLog.error(e.getMessage());
        }

        synchronized (dbLock) {
            try {
                openDatabase();

                if (aesForHidden != null) {
                    String encryptedLoginId;
                    String encryptedSessionId;
                    String encryptedSsoToken;
                    // Only the five columns present in every schema version are read, so each
                    // entry carries five fields and never the ssoMdnId or verification values.
                    Cursor cursor = database.query("TokenTank", new String[]{"userID", "sessionID", "token", "realYn", "createDate"}, null, null, null, null, "createDate DESC");
                    if (cursor.moveToFirst()) {
                        do {
                            try {
                                encryptedLoginId = cursor.getString(cursor.getColumnIndex("userID"));
                                encryptedSessionId = cursor.getString(cursor.getColumnIndex("sessionID"));
                                encryptedSsoToken = cursor.getString(cursor.getColumnIndex("token"));

                                decryptedToken = aesForHidden.decrypt(encryptedLoginId) + ":" + aesForHidden.decrypt(encryptedSessionId) + ":" + aesForHidden.decrypt(encryptedSsoToken) + ":" + cursor.getString(cursor.getColumnIndex("realYn")) + ":" + cursor.getString(cursor.getColumnIndex("createDate"));
                                tokenList.append(decryptedToken);
                                tokenList.append("|");
                            } catch (Exception e) {
                                SsoLog.error(e.getMessage());
                                SsoLog.debug("_SSO_MIG_, excption=" + e.getMessage());
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
                closeDatabase();
            } catch (Exception e) {
                SsoLog.error(e.getMessage());
            }
        }
        return tokenList.toString();
    }

    /**
     * Creates or upgrades the schema when openDatabase asks for version 20190630. As an inner
     * class it uses the outer context to reach PrefsStore during upgrades.
     */
    private class SsoDbHelper extends SQLiteOpenHelper {
        public SsoDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        /**
         * Runs only for a new file and builds four tables with their full column sets;
         * UnifiedDeviceTank is not among them and is created on demand by the methods that use it.
         * userID is UNIQUE in the token and access-token tables, and name is UNIQUE in Packages.
         * That uniqueness is what lets the replace calls elsewhere overwrite an existing row for
         * the same encrypted key.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            SsoLog.debug("_SSO_MIG_, " + "DB Create");
            db.execSQL("CREATE TABLE TokenTank (_ID INTEGER PRIMARY KEY AUTOINCREMENT, userID VARCHAR(200) NOT NULL UNIQUE, sessionID VARCHAR(100) NOT NULL, token VARCHAR(300) NOT NULL, realYn VARCHAR(5) NOT NULL, encryptedType INTEGER DEFAULT 0, createDate INTEGER, ssoMdnId VARCHAR(20), mdnVerifiedYn VARCHAR(1), emailVerifiedYn VARCHAR(1));");
            db.execSQL("CREATE TABLE LocalTokenTank (_ID INTEGER PRIMARY KEY AUTOINCREMENT, userID VARCHAR(200) NOT NULL UNIQUE, sessionID VARCHAR(100) NOT NULL, token VARCHAR(300) NOT NULL, realYn VARCHAR(5) NOT NULL, encryptedType INTEGER DEFAULT 0, createDate INTEGER, ssoMdnId VARCHAR(20), mdnVerifiedYn VARCHAR(1), emailVerifiedYn VARCHAR(1));");
            db.execSQL("CREATE TABLE Packages (_ID INTEGER PRIMARY KEY AUTOINCREMENT, version VARCHAR(20), encryptedType INTEGER DEFAULT 0, name VARCHAR(100) NOT NULL UNIQUE);");
            db.execSQL("CREATE TABLE AccessTokenTank (_ID INTEGER PRIMARY KEY AUTOINCREMENT, userID VARCHAR(200) NOT NULL UNIQUE, accessToken VARCHAR(300) NOT NULL, createDate INTEGER );");
        }

        /**
         * Handles two exact starting versions and ignores any other, except that every upgrade
         * sets PREF_IS_FIRST_TIME_V4 to "true". Each branch runs in its own transaction that is
         * marked successful only if all its ALTER groups succeed. Otherwise endTransaction rolls
         * the branch back and PREF_IS_DB_UPGRADE is left as it was.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            boolean result_table_token = true;
            boolean result_table_packages = true;
            SsoLog.debug("_SSO_MIG_, " + "DB Upgrade, old=" + oldVersion + ", new=" + newVersion);

            // Adds the encryptedType marker and three extra columns to TokenTank, adds the marker
            // to Packages, and creates LocalTokenTank. PREF_IS_DB_UPGRADE becomes "true" only when
            // this branch is marked successful, and that flag is what later makes upgradeIfNeeded
            // run migrateLegacyData.
            if (oldVersion == 20150912) {
                try {
                    db.beginTransaction();

                    // The four ALTERs share one try, so a failure on any of them skips the rest of
                    // the group and blocks the commit.
                    try {
                        db.execSQL("ALTER TABLE TokenTank ADD COLUMN encryptedType INTEGER DEFAULT 0;");
                        db.execSQL("ALTER TABLE TokenTank ADD COLUMN ssoMdnId VARCHAR(20); ");
                        db.execSQL("ALTER TABLE TokenTank ADD COLUMN mdnVerifiedYn VARCHAR(1); ");
                        db.execSQL("ALTER TABLE TokenTank ADD COLUMN emailVerifiedYn VARCHAR(1); ");
                    } catch (Exception e) {
                        SsoLog.warn(e.getMessage());
                        result_table_token = false;
                    }

                    try {
                        db.execSQL("ALTER TABLE Packages ADD COLUMN encryptedType INTEGER DEFAULT 0;");
                    } catch (Exception e) {
                        SsoLog.warn(e.getMessage());
                        result_table_packages = false;
                    }

                    // A failure here is only logged and does not block the commit. If the branch
                    // rolls back, the new table is undone along with the column changes.
                    try {
                        db.execSQL("CREATE TABLE LocalTokenTank (_ID INTEGER PRIMARY KEY AUTOINCREMENT, userID VARCHAR(200) NOT NULL UNIQUE, sessionID VARCHAR(100) NOT NULL, token VARCHAR(300) NOT NULL, realYn VARCHAR(5) NOT NULL, encryptedType INTEGER DEFAULT 0, createDate INTEGER, ssoMdnId VARCHAR(20), mdnVerifiedYn VARCHAR(1), emailVerifiedYn VARCHAR(1));");
                    } catch (Exception e) {
                        SsoLog.warn(e.getMessage());
                    }

                    // The preference is written through PrefsStore, which sits outside this SQLite
                    // transaction; it is written just before endTransaction applies the commit.
                    if (result_table_token && result_table_packages) {
                        db.setTransactionSuccessful();
                        PrefsStore prefs = new PrefsStore(context);
                        prefs.putString("PREF_IS_DB_UPGRADE", "true");
                        SsoLog.debug("_SSO_MIG_, " + "upgradeDB");
                    }
                    db.endTransaction();
                    SsoLog.debug("_SSO_MIG_, " + "ALTER Table OK");
                } catch (Exception e) {
                    SsoLog.warn(e.getMessage());
                    SsoLog.debug("_SSO_MIG_, " + e.getMessage());
                }
            }

            // Runs for every upgrade whatever the old version, and a failure here is logged
            // without touching the schema steps.
            try {
                PrefsStore prefs = new PrefsStore(context);
                prefs.putString("PREF_IS_FIRST_TIME_V4", "true");
            } catch (Exception e) {
                SsoLog.warn(e.getMessage());
            }

            // A file at this version already has encryptedType, so only the three extra columns
            // are added, to both token tables. On success PREF_IS_DB_UPGRADE is set to "false", so
            // no legacy migration follows. The two branches test different exact values, so at
            // most one of them runs per upgrade.
            if (oldVersion == 20160130) {
                result_table_token = true;
                result_table_packages = true;

                try {
                    db.beginTransaction();

                    try {
                        db.execSQL("ALTER TABLE TokenTank ADD COLUMN ssoMdnId VARCHAR(20); ");
                        db.execSQL("ALTER TABLE TokenTank ADD COLUMN mdnVerifiedYn VARCHAR(1); ");
                        db.execSQL("ALTER TABLE TokenTank ADD COLUMN emailVerifiedYn VARCHAR(1); ");
                    } catch (Exception e) {
                        SsoLog.warn(e.getMessage());
                        result_table_token = false;
                    }

                    // Failure of the LocalTokenTank group is recorded in result_table_packages,
                    // reused here as the second success flag.
                    try {
                        db.execSQL("ALTER TABLE LocalTokenTank ADD COLUMN ssoMdnId VARCHAR(20); ");
                        db.execSQL("ALTER TABLE LocalTokenTank ADD COLUMN mdnVerifiedYn VARCHAR(1); ");
                        db.execSQL("ALTER TABLE LocalTokenTank ADD COLUMN emailVerifiedYn VARCHAR(1); ");
                    } catch (Exception e) {
                        SsoLog.warn(e.getMessage());
                        result_table_packages = false;
                    }

                    if (result_table_token && result_table_packages) {
                        db.setTransactionSuccessful();
                        PrefsStore prefs = new PrefsStore(context);
                        prefs.putString("PREF_IS_DB_UPGRADE", "false");
                        SsoLog.debug("_SSO_MIG_2, " + "upgradeDB");
                    }
                    db.endTransaction();
                    SsoLog.debug("_SSO_MIG_2, " + "ALTER Table OK");
                } catch (Exception e) {
                    SsoLog.warn(e.getMessage());
                    SsoLog.debug("_SSO_MIG_2, " + e.getMessage());
                }
            }
        }
    }

    /**
     * Builds a new helper on every call and stores its writable handle in the static field.
     * getWritableDatabase is where onCreate or onUpgrade run, when the file is absent or below
     * version 20190630. Callers must hold dbLock and pair each call with closeDatabase.
     */
    private SsoTokenStore openDatabase() {
        database = new SsoDbHelper(context, "_SSO.db", null, 20190630).getWritableDatabase();
        return this;
    }

    /**
     * Re-encrypts legacy rows under the current key and returns 0. It returns -1 when DeviceUtils
     * reports the phone-state permission as denied, and -2 when getPlaceholder returns null; in
     * both cases nothing is touched and the flag stays set. Packages move first, then TokenTank
     * rows. For each entry, the row stored under the legacy ciphertext is deleted and a new one is
     * written through the public save methods.
     */
    private int migrateLegacyData() {
        SsoLog.debug("_SSO_MIG_");
        String[] arrayAllPackage = null;
        String allPackageList = null;
        String allTokenList = null;

        if (DeviceUtils.isPhoneStateDenied(context)) {
            SsoLog.debug("_SSO_MIG_, needReadPhoneStatePermission");
            return -1;
        }

        // deriveKey builds the legacy key from this same value, so without it the old rows could
        // not be decrypted.
        String imei = DeviceUtils.getPlaceholder(context);
        if (imei == null) {
            SsoLog.debug("_SSO_MIG_, imei is null");
            return -2;
        }

        allPackageList = readLegacyPackages();
        if (allPackageList != null && allPackageList.length() > 0) {
            // The pattern is escaped because split takes a regular expression, and a bare "|"
            // matches the empty string everywhere. Trailing empty strings are dropped, so
            // "a:1|b:2|" yields exactly two entries.
            arrayAllPackage = allPackageList.split("\\|");
        }

        String[] arrayTmp = null;
        if (arrayAllPackage != null) {
            for (String tmp : arrayAllPackage) {
                // For "a.b:1" this gives ["a.b", "1"]; entries with fewer than two parts are
                // ignored.
                arrayTmp = tmp.split(":");
                if (arrayTmp.length >= 2) {
                    SsoLog.debug("_SSO_MIG_, delete old=" + arrayTmp[0]);
                    // deletePackage encrypts the name with the legacy key, so it removes the old
                    // row. savePackage then writes the same name under the current key.
                    deletePackage(arrayTmp[0]);

                    SsoLog.debug("_SSO_MIG_, put=" + arrayTmp[0] + ", " + arrayTmp[1]);
                    savePackage(arrayTmp[0], arrayTmp[1]);
                }
            }
        }

        allTokenList = readLegacyTokens();
        String[] arrayAllToken = null;
        if (allTokenList != null && allTokenList.length() > 0) {
            arrayAllToken = allTokenList.split("\\|");
        }

        if (arrayAllToken != null) {
            for (String tmp : arrayAllToken) {
                try {
                    // readLegacyTokens yields five fields, so "u:s:t:Y:1500" splits into five
                    // parts and takes the else branch, with empty ssoMdnId and verification
                    // values. The eight-field branch handles entries that carry those extras.
                    arrayTmp = tmp.split(":");
                    if (arrayTmp != null && arrayTmp.length > 0) {
                        // The delete runs before the new row is parsed. If, say, createDate is not
                        // numeric, Long.parseLong throws below and that user's row is removed
                        // without being rewritten.
                        deleteTokensByUser(arrayTmp[0]);
                        SsoLog.debug("_SSO_MIG_, delete old=" + arrayTmp[0]);

                        if (arrayTmp.length == 8) {
                            try {
                                // Passing false targets TokenTank, the table the entry came from.
                                // saveToken still skips the write if a token with a larger
                                // createDate already exists for that id under the current key.
                                saveToken(arrayTmp[0], arrayTmp[1], arrayTmp[2], arrayTmp[3], Long.parseLong(arrayTmp[4]), false, arrayTmp[5], arrayTmp[6], arrayTmp[7]);
                                SsoLog.debug("_SSO_MIG_, put new=" + arrayTmp[0] + ", " +
                                        arrayTmp[3] + ", " + arrayTmp[4] + ", " + arrayTmp[5] + ", " + arrayTmp[6] + ", " + arrayTmp[7]);
                            } catch (Exception e) {
                                // malformed entry is skipped
                            }
                        } else {
                            try {
                                saveToken(arrayTmp[0], arrayTmp[1], arrayTmp[2], arrayTmp[3], Long.parseLong(arrayTmp[4]), false, "", "", "");
                                SsoLog.debug("_SSO_MIG_, put new=" + arrayTmp[0] + ", " +
                                        arrayTmp[3] + ", " + arrayTmp[4]);
                            } catch (Exception e) {
                                // malformed entry is skipped
                            }
                        }
                    }
                } catch (Exception e) {
                    // malformed entry is skipped
                }
            }
        }

        // Reached whenever the permission and placeholder checks pass, even if some entries were
        // skipped. Clearing the flag stops later upgradeIfNeeded calls from repeating the
        // migration.
        PrefsStore prefs = new PrefsStore(context);
        prefs.putString("PREF_IS_DB_UPGRADE", "false");

        return 0;
    }

    // Legacy key: device IMEI padded to 32 characters and encoded
    private String deriveKey(Context context) {
        // With a 15-character value, the key text is those 15 characters followed by
        // "12345678901234567", exactly 32 characters. A null value becomes the four characters
        // "null" through string concatenation.
        String imei = DeviceUtils.getPlaceholder(context);
        String strHiddenKey = imei + "123456789012345678901234567890";

        // substring needs at least 32 characters, which the 30-digit suffix provides only when the
        // value has two or more. A shorter value throws, and callers catch that as a failed
        // cipher.
        strHiddenKey = strHiddenKey.substring(0, 32);
        // getBytes uses the platform default charset. For 32 ASCII characters that is 32 bytes,
        // which Base64 turns into 44 characters, the string given to AesCrypto.
        byte byteForm[] = org.apache.commons.codec.binary.Base64.encodeBase64(strHiddenKey.getBytes());
        return new String(byteForm);
    }

    /**
     * Removes the Packages row whose name equals the legacy-key ciphertext of packageName, so it
     * only matches rows written under that key. Returns true when at least one row went, and false
     * on a cipher failure or error. Only migrateLegacyData calls it.
     */
    private boolean deletePackage(String packageName) {
        int n = 0;

        // Holding the instance monitor here puts this method under the same lock order as the
        // synchronized public methods: instance first, then dbLock.
        synchronized (SsoTokenStore.this) {
            String encryptedPackageName = null;
            AesCrypto aesForHidden = null;

            try {
                String strHiddenKey = deriveKey(context);
                aesForHidden = new AesCrypto(strHiddenKey);
            } catch (Exception e) {
                SsoLog.error(e.getMessage());
            }

            if (aesForHidden != null) {
                synchronized (dbLock) {
                    try {
                        openDatabase();
                        try {
                            encryptedPackageName = aesForHidden.encryptString(packageName);
                            n = database.delete("Packages", "name=?", new String[]{encryptedPackageName});
                        } catch (Exception e) {
                            SsoLog.error(e.getMessage());
                        }
                        closeDatabase();
                    } catch (Exception e) {
                        SsoLog.error(e.getMessage());
                    }
                }
            }
        }
        return (n > 0);
    }

    /**
     * Closes whatever handle the static field holds, so it must run inside the same dbLock hold as
     * the matching openDatabase.
     */
    private void closeDatabase() {
        database.close();
    }

    /**
     * Legacy-key counterpart of deleteToken, for TokenTank only; returns true if a row matched.
     * The id is encrypted as passed, without trimming.
     */
    private boolean deleteTokensByUser(String loginId) {
        int n = 0;

        synchronized (SsoTokenStore.this) {
            String encryptedLoginId = null;
            AesCrypto aesForHidden = null;

            try {
                String strHiddenKey = deriveKey(context);
                aesForHidden = new AesCrypto(strHiddenKey);
            } catch (Exception e) {
                SsoLog.error(e.getMessage());
            }

            if (aesForHidden != null) {
                synchronized (dbLock) {
                    try {
                        openDatabase();
                        try {
                            encryptedLoginId = aesForHidden.encryptString(loginId);
                            n = database.delete("TokenTank", "userID=?", new String[]{encryptedLoginId});
                        } catch (Exception e) {
                            SsoLog.error(e.getMessage());
                        }
                        closeDatabase();
                    } catch (Exception e) {
                        SsoLog.error(e.getMessage());
                    }
                }
            }
        }
        return (n > 0);
    }

    /**
     * Builds the current cipher from DeviceUtils.deriveDeviceKey and returns null if construction
     * throws. A fresh instance is made on each call, and most callers treat null as a reason to
     * skip the encrypted work.
     */
    private AesCrypto newCipher() {
        AesCrypto aesForRealUsedKey = null;

        try {
            aesForRealUsedKey = new AesCrypto(DeviceUtils.deriveDeviceKey(context));
        } catch (Exception e) {
            SsoLog.error(e.getMessage());
        }
        return aesForRealUsedKey;
    }

    /**
     * Returns the decrypted names of all Packages rows under the current key. It returns null when
     * the table is empty, the cipher could not be built or an error escapes. Rows that throw or
     * decrypt to null are left out, so three rows with one bad entry give a two-element array.
     */
    public synchronized String[] getPackageNames() {
        String[] arrayPackageName = null;

        synchronized (dbLock) {
            try {
                openDatabase();
                // Here the cipher is built after openDatabase, so key derivation runs while dbLock
                // is held.
                AesCrypto aesForRealUsedKey = newCipher();

                if (aesForRealUsedKey != null) {
                    Cursor cursor = database.query("Packages", new String[]{"name"}, null, null, null, null, null);
                    if (cursor.moveToFirst()) {
                        // Sized from the row count before filling; slots for skipped rows stay
                        // null until the copy below.
                        arrayPackageName = new String[cursor.getCount()];
                        int i = 0;
                        do {
                            String encryptedPackageName = null;
                            try {
                                encryptedPackageName = cursor.getString(cursor.getColumnIndex("name"));
                                String decryptedPackageName = aesForRealUsedKey.decrypt(encryptedPackageName);
                                if (decryptedPackageName != null) {
                                    arrayPackageName[i++] = decryptedPackageName;
                                }
                            } catch (Exception e) {
                                SsoLog.error("encryptedPackageName=" + encryptedPackageName + ":" + e.getMessage());
                            }
                        } while (cursor.moveToNext());
                        // Trims the array to the number of slots actually filled, so callers never
                        // see trailing nulls.
                        arrayPackageName = Arrays.copyOf(arrayPackageName, i);
                    }
                    cursor.close();
                }
                closeDatabase();
            } catch (Exception e) {
                SsoLog.error(e.getMessage());
            }
        }
        return arrayPackageName;
    }

    /**
     * Counts TokenTank rows only, not LocalTokenTank. Any failure yields 0, the same as an empty
     * table.
     */
    public synchronized int getTokenCount() {
        int count = 0;
        synchronized (dbLock) {
            try {
                openDatabase();
                // COUNT(*) as the only column gives exactly one row, so getInt(0) on it is the
                // total.
                Cursor cursor = database.query("TokenTank", new String[]{"COUNT(*)"}, null, null, null, null, null);
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
                cursor.close();
                closeDatabase();
            } catch (Exception e) {
                SsoLog.error(e.getMessage());
            }
        }
        return count;
    }

    /**
     * Returns every TokenTank row, newest createDate first, decrypted with the current key and
     * marked as not local auto-login. A row that throws while decrypting is logged and left out.
     * The result is an empty list, never null, on error or when the cipher could not be built.
     */
    public synchronized ArrayList<SSOToken> getTokens() {
        ArrayList<SSOToken> ssoTokenList = new ArrayList<SSOToken>();

        AesCrypto aes = newCipher();
        synchronized (dbLock) {
            try {
                openDatabase();
                if (aes != null) {
                    String encryptedLoginId;
                    String encryptedSessionId;
                    String encryptedSsoToken;
                    Cursor cursor = database.query("TokenTank", new String[]{"userID", "sessionID", "token", "realYn", "createDate", "ssoMdnId", "mdnVerifiedYn", "emailVerifiedYn"}, null, null, null, null, "createDate DESC");
                    if (cursor.moveToFirst()) {
                        do {
                            try {
                                encryptedLoginId = cursor.getString(cursor.getColumnIndex("userID"));
                                encryptedSessionId = cursor.getString(cursor.getColumnIndex("sessionID"));
                                encryptedSsoToken = cursor.getString(cursor.getColumnIndex("token"));

                                SSOToken ssoToken = new SSOToken();
                                ssoToken.setLoginID(aes.decrypt(encryptedLoginId));
                                ssoToken.setSessionID(aes.decrypt(encryptedSessionId));
                                ssoToken.setSSOToken(aes.decrypt(encryptedSsoToken));
                                ssoToken.setRealYN(cursor.getString(cursor.getColumnIndex("realYn")));
                                ssoToken.setLocalAutoLoginYn("N");
                                ssoToken.setCreateDate(cursor.getString(cursor.getColumnIndex("createDate")));
                                // ssoMdnId is stored encrypted like the ids, while the two
                                // verification flags are stored as plain text.
                                ssoToken.setSsoMdnId(aes.decrypt(cursor.getString(cursor.getColumnIndex("ssoMdnId"))));
                                ssoToken.setMdnVerifiedYn(cursor.getString(cursor.getColumnIndex("mdnVerifiedYn")));
                                ssoToken.setEmailVerifiedYn(cursor.getString(cursor.getColumnIndex("emailVerifiedYn")));
                                ssoTokenList.add(ssoToken);
                            } catch (Exception e) {
                                SsoLog.error(e.getMessage());
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
                closeDatabase();
            } catch (Exception e) {
                SsoLog.error(e.getMessage());
            }
        }
        return ssoTokenList;
    }

    /**
     * Serialises every TokenTank row as
     * "loginId:sessionId:token:realYn:createDate:ssoMdnId:emailVerifiedYn:mdnVerifiedYn|", newest
     * first, with the encrypted fields decrypted. This field order matches what insertTokens
     * parses, so splitting the result on "|" gives entries insertTokens can store again. Rows that
     * fail are skipped, and an empty string comes back when nothing is read.
     */
    public synchronized String getTokenDump() {
        String decryptedToken = null;
        StringBuilder buf = new StringBuilder();

        AesCrypto aes = newCipher();
        synchronized (dbLock) {
            try {
                openDatabase();
                if (aes != null) {
                    String encryptedLoginId;
                    String encryptedSessionId;
                    String encryptedSsoToken;
                    Cursor cursor = database.query("TokenTank", new String[]{"userID", "sessionID", "token", "realYn", "encryptedType", "createDate", "ssoMdnId", "emailVerifiedYn", "mdnVerifiedYn"}, null, null, null, null, "createDate DESC");
                    if (cursor.moveToFirst()) {
                        do {
                            try {
                                encryptedLoginId = cursor.getString(cursor.getColumnIndex("userID"));
                                encryptedSessionId = cursor.getString(cursor.getColumnIndex("sessionID"));
                                encryptedSsoToken = cursor.getString(cursor.getColumnIndex("token"));

                                decryptedToken = aes.decrypt(encryptedLoginId) + ":" +
                                        aes.decrypt(encryptedSessionId) + ":" +
                                        aes.decrypt(encryptedSsoToken) + ":" +
                                        cursor.getString(cursor.getColumnIndex("realYn")) + ":" +
                                        cursor.getString(cursor.getColumnIndex("createDate")) + ":" +
                                        aes.decrypt(cursor.getString(cursor.getColumnIndex("ssoMdnId"))) + ":" +
                                        cursor.getString(cursor.getColumnIndex("emailVerifiedYn"))
                                        + ":" + cursor.getString(cursor.getColumnIndex("mdnVerifiedYn"));
                                buf.append(decryptedToken).append("|");
                            } catch (Exception e) {
                                SsoLog.error(e.getMessage());
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
                closeDatabase();
            } catch (Exception e) {
                SsoLog.error(e.getMessage());
            }
        }
        return buf.toString();
    }

    /**
     * Returns the decrypted id from the newest UnifiedDeviceTank row, or null when there is none
     * or decryption fails. The table is created here if absent because onCreate does not build it.
     */
    public synchronized String getUnifiedDeviceId() {
        String unifiedDeviceId = null;
        String sql;
        AesCrypto aes = newCipher();
        synchronized (dbLock) {
            try {
                openDatabase();
                sql = "CREATE TABLE IF NOT EXISTS UnifiedDeviceTank (_ID INTEGER PRIMARY KEY AUTOINCREMENT, unifiedDeviceId VARCHAR(50) NOT NULL, createDate INTEGER);";
                database.execSQL(sql);

                if (aes != null) {
                    try {
                        // Ordering by createDate with limit "1" picks the latest row, although
                        // saveUnifiedDeviceId keeps the table at the single row with _ID 1.
                        Cursor cursor = database.query("UnifiedDeviceTank", new String[]{"unifiedDeviceId"}, null, null, null, null, "createDate DESC", "1");
                        try {
                            if (cursor.moveToFirst()) {
                                String id = cursor.getString(cursor.getColumnIndex("unifiedDeviceId"));
                                unifiedDeviceId = aes.decrypt(id);
                            }
                        } finally {
                            cursor.close();
                        }
                    } catch (Exception e) {
                        SsoLog.error(e.getMessage());
                    }
                }
                closeDatabase();
            } catch (Exception e) {
                SsoLog.error(e.getMessage());
            }
        }
        return unifiedDeviceId;
    }

    /**
     * Stores entries in the getTokenDump format into TokenTank and returns how many replace calls
     * succeeded. Each entry needs at least five colon-separated fields. With exactly eight, the
     * last three fill ssoMdnId, emailVerifiedYn and mdnVerifiedYn; with six or seven, the extras
     * are ignored. An entry that is too short throws inside its own try and is skipped without
     * affecting the rest.
     */
    public synchronized int insertTokens(String[] tokens) {
        int dbSuccessCount = 0;

        AesCrypto aes = newCipher();
        synchronized (dbLock) {
            try {
                openDatabase();
                if (aes != null) {
                    // A null tokens array throws here and is caught by the outer try, so the
                    // method returns 0.
                    for (String tokenStr : tokens) {
                        try {
                            String[] tkn = tokenStr.split(":");

                            ContentValues values = new ContentValues();
                            values.put("userID", aes.encryptString(tkn[0].trim()));
                            values.put("sessionID", aes.encryptString(tkn[1].trim()));
                            values.put("token", aes.encryptString(tkn[2].trim()));
                            values.put("realYn", tkn[3].trim());
                            // createDate is stored untrimmed. Unlike saveToken, this path makes no
                            // newer-token check, so an entry with an older createDate replaces the
                            // stored row for the same id.
                            values.put("createDate", tkn[4]);
                            values.put("encryptedType", 1001);

                            if (tkn.length == 8) {
                                values.put("ssoMdnId", aes.encryptString(tkn[5].trim()));
                                values.put("emailVerifiedYn", tkn[6].trim());
                                values.put("mdnVerifiedYn", tkn[7].trim());
                            }

                            // replace deletes any row with the same encrypted userID before
                            // inserting, so importing a user twice keeps one row. It returns -1 on
                            // failure, and that is not counted.
                            if (database.replace("TokenTank", null, values) > -1) {
                                dbSuccessCount++;
                            }

                        } catch (Exception e) {
                            SsoLog.error(e.getMessage());
                        }
                    }
                }
                closeDatabase();
            } catch (Exception e) {
                SsoLog.error(e.getMessage());
            }
        }
        return dbSuccessCount;
    }

    /**
     * Deletes the AccessTokenTank row matching the current-key ciphertext of loginId and returns
     * true if one existed. The table is not created first, so if it does not exist the delete
     * throws, the exception is logged and false comes back.
     */
    public boolean deleteAccessToken(String loginId) {
        int n = 0;
        synchronized (SsoTokenStore.this) {
            AesCrypto aesForRealUsedKey = newCipher();

            if (aesForRealUsedKey != null) {
                synchronized (dbLock) {
                    try {
                        openDatabase();
                        try {
                            n = database.delete("AccessTokenTank", "userID=?", new String[]{aesForRealUsedKey.encryptString(loginId)});
                        } catch (Exception e) {
                            SsoLog.error(e.getMessage());
                        }
                        closeDatabase();
                    } catch (Exception e) {
                        SsoLog.error(e.getMessage());
                    }
                }
            }
        }
        return (n > 0);
    }

    /**
     * Writes one access token for userID, encrypted with the current key and stamped with the
     * current time in milliseconds. Fixing _ID at 1 makes replace overwrite the existing row
     * whatever its user, so saving for user A and then user B leaves only B's row. Returns true
     * when replace did not return -1.
     */
    public synchronized boolean saveAccessToken(String userID, String accessToken) {
        boolean result = false;

        SsoLog.debug("_DASTI_TOKEN_, userID=" + userID);

        String sql = null;
        AesCrypto aesForRealUsedKey = newCipher();
        synchronized (dbLock) {
            try {
                openDatabase();
                // Created here if absent, since neither upgrade branch adds this table.
                sql = "CREATE TABLE IF NOT EXISTS AccessTokenTank (_ID INTEGER PRIMARY KEY AUTOINCREMENT, userID VARCHAR(200) NOT NULL UNIQUE, accessToken VARCHAR(300) NOT NULL, createDate INTEGER );";
                database.execSQL(sql);
                if (aesForRealUsedKey != null) {
                    try {
                        ContentValues values = new ContentValues();
                        values.put("userID", aesForRealUsedKey.encryptString(userID.trim()));
                        values.put("_ID", "1");

                        values.put("accessToken", aesForRealUsedKey.encryptString(accessToken.trim()));
                        values.put("createDate", System.currentTimeMillis());

                        if (database.replace("AccessTokenTank", null, values) > -1) {
                            result = true;
                        }
                        values.clear();
                    } catch (Exception e) {
                        SsoLog.error(e.getMessage());
                    }
                }
                closeDatabase();
            } catch (Exception e) {
                SsoLog.error(e.getMessage());
            }
        }
        return result;
    }

    /**
     * Writes one token row to TokenTank, or to LocalTokenTank when isLocalAutoLogin is true,
     * encrypting the id, session, token and ssoMdnId with the current key. If the stored row for
     * the same id has a larger createDate, the write is skipped and true is still returned. For
     * example, a stored 2000 against an incoming 1500 keeps 2000, while an equal value is
     * overwritten. Every string argument is trimmed, so a null one throws inside the write and
     * false is returned.
     */
    public synchronized boolean saveToken(String loginID, String sessionID, String ssoToken, String realYN, long createDate, boolean isLocalAutoLogin, String ssoMdnId, String emailVerifiedYn, String mdnVerifiedYn) {
        boolean result = false;

        SsoLog.debug("_DASTI_TOKEN_, userID=" + loginID + ", realYn=" + realYN + ", createDate=" + createDate + ", isLocalAutoLogin=" + (isLocalAutoLogin ? "Y" : "N, ssoMdnId=" + ssoMdnId +
                ", emailVerifiedYn=" + emailVerifiedYn + ", mdnVerifiedYn=" + mdnVerifiedYn));

        String sessionTableName = "TokenTank";
        if (isLocalAutoLogin) {
            sessionTableName = "LocalTokenTank";
        }

        try {
            // getToken takes the instance monitor again, which Java allows because monitors are
            // reentrant. It releases dbLock before this method acquires it below. A failure
            // reading or parsing the old createDate is only logged, and the write goes ahead.
            SSOToken old_token = getToken(loginID, isLocalAutoLogin);

            // a newer token already stored is kept
            if (old_token != null && old_token.getCreateDate() != null) {
                if (Long.parseLong(old_token.getCreateDate()) > createDate) {
                    return true;
                }
            }

        } catch (Exception e) {
            SsoLog.debug(e.getMessage());
        }

        AesCrypto aes = newCipher();
        synchronized (dbLock) {
            try {
                openDatabase();
                if (aes != null) {
                    try {
                        ContentValues values = new ContentValues();
                        values.put("userID", aes.encryptString(loginID.trim()));
                        values.put("sessionID", aes.encryptString(sessionID.trim()));
                        values.put("token", aes.encryptString(ssoToken.trim()));
                        values.put("realYn", realYN.trim());
                        values.put("createDate", createDate);
                        values.put("encryptedType", 1001);
                        values.put("ssoMdnId", aes.encryptString(ssoMdnId.trim()));
                        values.put("emailVerifiedYn", emailVerifiedYn.trim());
                        values.put("mdnVerifiedYn", mdnVerifiedYn.trim());
                        // The UNIQUE userID makes replace keep one row per encrypted id, swapping
                        // the old row out instead of failing on the conflict.
                        if (database.replace(sessionTableName, null, values) > -1) {
                            result = true;
                        }
                        values.clear();
                    } catch (Exception e) {
                        SsoLog.error(e.getMessage());
                    }
                }
                closeDatabase();
            } catch (Exception e) {
                SsoLog.error(e.getMessage());
            }
        }
        return result;
    }

    /**
     * Removes the row for loginId from TokenTank or LocalTokenTank using the current key, and
     * returns true if one was removed. The id is encrypted exactly as passed, while saveToken
     * trims before encrypting. The two ciphertexts match only when the caller passes the trimmed
     * id.
     */
    public boolean deleteToken(String loginId, boolean isLocalAutoLogin) {
        int n = 0;

        synchronized (SsoTokenStore.this) {
            String sessionTableName = "TokenTank";
            if (isLocalAutoLogin) {
                sessionTableName = "LocalTokenTank";
            }

            AesCrypto aesForRealUsedKey = newCipher();
            if (aesForRealUsedKey != null) {
                synchronized (dbLock) {
                    try {
                        openDatabase();
                        try {
                            n = database.delete(sessionTableName, "userID=?", new String[]{aesForRealUsedKey.encryptString(loginId)});
                        } catch (Exception e) {
                            SsoLog.error(e.getMessage());
                        }
                        closeDatabase();
                    } catch (Exception e) {
                        SsoLog.error(e.getMessage());
                    }
                }
            }
        }
        return (n > 0);
    }

    /**
     * Stores each non-empty name in arrayPackages with the shared version, encrypting the trimmed
     * name with the current key. It stops at the first replace that returns -1 or throws, and
     * returns false. Rows already written stay, because no transaction wraps the loop. A null
     * array or a cipher that could not be built writes nothing and still returns true.
     */
    public synchronized boolean savePackages(String version, String[] arrayPackages) {
        boolean result = false;

        synchronized (dbLock) {
            try {
                String encryptedPackageName = null;
                openDatabase();
                AesCrypto aesForRealUsedKey = newCipher();
                if (arrayPackages != null) {
                    if (aesForRealUsedKey != null) {
                        for (int i = 0; i < arrayPackages.length; ++i) {
                            if (arrayPackages[i] != null) {
                                if (arrayPackages[i].length() > 0) {
                                    try {
                                        encryptedPackageName = aesForRealUsedKey.encryptString(arrayPackages[i].trim());
                                        ContentValues cvs = new ContentValues();

                                        cvs.put("version", version.trim());
                                        cvs.put("name", encryptedPackageName);
                                        cvs.put("encryptedType", 1001);

                                        long lastRowId = database.replace("Packages", null, cvs);
                                        // The database is closed before this early return to keep
                                        // each open paired with a close.
                                        if (lastRowId == -1) {
                                            closeDatabase();
                                            return result;
                                        }
                                        cvs.clear();
                                    } catch (Exception e) {
                                        return result;
                                    }
                                }
                            }
                        }
                    }
                }
                closeDatabase();
                result = true;
            } catch (Exception e) {
                SsoLog.error(e.getMessage());
            }
        }
        return result;
    }

    /**
     * Deletes every row in the chosen token table. It returns true only when at least one row was
     * removed, so clearing an empty table reports false.
     */
    public synchronized boolean clearTokens(boolean isLocalAutoLogin) {
        int n = 0;

        String sessionTableName = "TokenTank";
        if (isLocalAutoLogin) {
            sessionTableName = "LocalTokenTank";
        }

        synchronized (dbLock) {
            try {
                openDatabase();
                try {
                    n = database.delete(sessionTableName, null, null);
                } catch (Exception e) {
                    SsoLog.error(e.getMessage());
                }
                closeDatabase();
            } catch (Exception e) {
                SsoLog.error(e.getMessage());
            }
        }
        return (n > 0);
    }

    /**
     * Opening and closing the database lets the helper apply any schema upgrade; then
     * PREF_IS_DB_UPGRADE decides whether migrateLegacyData runs. The method returns
     * migrateLegacyData's code when it runs, and 0 otherwise, including when an exception escapes.
     */
    public int upgradeIfNeeded() {
        boolean mUpgradeDB = false;
        SsoLog.debug("_SSO_MIG_, " + "checkUpgradeDB()");
        synchronized (upgradeLock) {
            try {
                // opening the database runs onUpgrade if the schema is outdated
                synchronized (dbLock) {
                    openDatabase();
                    closeDatabase();
                }

                PrefsStore prefs = new PrefsStore(context);
                // Calling equalsIgnoreCase on the literal needs no null check and accepts any
                // casing. An unset preference defaults to "false", and onCreate never sets it, so
                // a file built from scratch does not migrate.
                mUpgradeDB = "true".equalsIgnoreCase(prefs.getString("PREF_IS_DB_UPGRADE", "false"));
                SsoLog.debug("_SSO_MIG_, " + "mUpgradeDB=" + mUpgradeDB);

                if (!mUpgradeDB) {
                    return 0;
                }
                return migrateLegacyData();
            } catch (Exception e) {
                SsoLog.error(e.getMessage());
            }
        }
        return 0;
    }

    /**
     * Looks up one token by id in the chosen table and returns it decrypted. It returns null when
     * no row matches, the cipher could not be built or decryption throws. The match compares
     * against encryptString of the trimmed id, so it relies on that call giving the same
     * ciphertext every time for the same input and key.
     */
    public synchronized SSOToken getToken(String loginId, boolean isLocalAutoLogin) {
        SSOToken ssoToken = null;

        String sessionTableName = "TokenTank";
        if (isLocalAutoLogin) {
            sessionTableName = "LocalTokenTank";
        }

        AesCrypto aesForRealUsedKey = newCipher();
        synchronized (dbLock) {
            try {
                openDatabase();
                if (aesForRealUsedKey != null) {
                    try {
                        String encryptedLoginId;
                        String encryptedSessionId;
                        String encryptedSsoToken;

                        // Only the first matching row is read; the UNIQUE userID allows at most
                        // one.
                        Cursor cursor = database.query(sessionTableName, new String[]{"userID", "sessionID", "token", "realYn", "createDate", "ssoMdnId", "mdnVerifiedYn", "emailVerifiedYn"}, "userID=?", new String[]{aesForRealUsedKey.encryptString(loginId.trim())}, null, null, null);
                        try {
                            if (cursor.moveToFirst()) {
                                ssoToken = new SSOToken();
                                encryptedLoginId = cursor.getString(cursor.getColumnIndex("userID"));
                                encryptedSessionId = cursor.getString(cursor.getColumnIndex("sessionID"));
                                encryptedSsoToken = cursor.getString(cursor.getColumnIndex("token"));
                                ssoToken.setLoginID(aesForRealUsedKey.decrypt(encryptedLoginId));
                                ssoToken.setSessionID(aesForRealUsedKey.decrypt(encryptedSessionId));
                                ssoToken.setSSOToken(aesForRealUsedKey.decrypt(encryptedSsoToken));
                                ssoToken.setRealYN(cursor.getString(cursor.getColumnIndex("realYn")));
                                ssoToken.setCreateDate(cursor.getString(cursor.getColumnIndex("createDate")));
                                ssoToken.setSsoMdnId(aesForRealUsedKey.decrypt(cursor.getString(cursor.getColumnIndex("ssoMdnId"))));
                                ssoToken.setMdnVerifiedYn(cursor.getString(cursor.getColumnIndex("mdnVerifiedYn")));
                                ssoToken.setEmailVerifiedYn(cursor.getString(cursor.getColumnIndex("emailVerifiedYn")));
                            }
                        } finally {
                            cursor.close();
                        }
                    } catch (Exception e) {
                        SsoLog.error(e.getMessage());
                    }
                }
                closeDatabase();
            } catch (Exception e) {
                SsoLog.error(e.getMessage());
            }
        }
        return ssoToken;
    }

    /**
     * Stores one package name and version under the current key, replacing any row with the same
     * encrypted name. A null cipher or null argument throws on the first line of the try, before
     * openDatabase. In that case the method returns false without touching the file.
     */
    public synchronized boolean savePackage(String packageName, String version) {
        boolean result = false;

        synchronized (dbLock) {
            AesCrypto aesForRealUsedKey = newCipher();
            try {
                String encryptedPackageName = aesForRealUsedKey.encryptString(packageName.trim());

                openDatabase();
                ContentValues cvs = new ContentValues();

                cvs.put("name", encryptedPackageName);
                cvs.put("version", version.trim());
                cvs.put("encryptedType", 1001);

                long lastRowId = database.replace("Packages", null, cvs);
                if (lastRowId > -1) {
                    result = true;
                }
                closeDatabase();
            } catch (Exception e) {
                SsoLog.error(e.getMessage());
            }
        }
        return result;
    }

    /**
     * Returns the decrypted access token stored for loginId, or null. The createDate ordering with
     * limit "1" picks the newest match, though the UNIQUE userID allows only one. The table is not
     * created here, so on a file without it the query throws and null is returned.
     */
    public synchronized String getAccessToken(String loginId) {
        String retValue = null;

        String decryptedAccessToken = null;

        AesCrypto aesForRealUsedKey = newCipher();
        synchronized (dbLock) {
            try {
                openDatabase();
                if (aesForRealUsedKey != null) {
                    try {
                        String encryptedAccessToken;
                        Cursor cursor = database.query("AccessTokenTank", new String[]{"accessToken"}, "userID=?", new String[]{aesForRealUsedKey.encryptString(loginId.trim())}, null, null, "createDate DESC", "1");
                        try {
                            if (cursor.moveToFirst()) {
                                encryptedAccessToken = cursor.getString(cursor.getColumnIndex("accessToken"));
                                decryptedAccessToken = aesForRealUsedKey.decrypt(encryptedAccessToken);
                                retValue = decryptedAccessToken;
                            }
                        } finally {
                            cursor.close();
                        }
                    } catch (Exception e) {
                        SsoLog.error(e.getMessage());
                    }
                }
                closeDatabase();
            } catch (Exception e) {
                SsoLog.error(e.getMessage());
            }
        }
        return retValue;
    }

    /**
     * Creates AccessTokenTank if absent so the delete cannot fail on a nonexistent table, then
     * removes all rows. Returns true only if something was deleted.
     */
    public synchronized boolean clearAccessTokens() {
        int n = 0;
        synchronized (dbLock) {
            try {
                String sql = null;

                openDatabase();
                try {
                    sql = "CREATE TABLE IF NOT EXISTS AccessTokenTank (_ID INTEGER PRIMARY KEY AUTOINCREMENT, userID VARCHAR(200) NOT NULL UNIQUE, accessToken VARCHAR(300) NOT NULL, createDate INTEGER );";
                    database.execSQL(sql);
                    n = database.delete("AccessTokenTank", null, null);
                } catch (Exception e) {
                    SsoLog.error(e.getMessage());
                }
                closeDatabase();
            } catch (Exception e) {
                SsoLog.error(e.getMessage());
            }
        }
        return (n > 0);
    }

    /**
     * Returns only the decrypted token field for loginId from TokenTank; LocalTokenTank is not
     * consulted. Null comes back when nothing matches or on error.
     */
    public synchronized String getSsoToken(String loginId) {
        String decryptedToken = null;

        AesCrypto aesForRealUsedKey = newCipher();

        synchronized (dbLock) {
            try {
                openDatabase();
                if (aesForRealUsedKey != null) {
                    try {
                        String encryptedToken;
                        Cursor cursor = database.query("TokenTank", new String[]{"token"}, "userID=?", new String[]{aesForRealUsedKey.encryptString(loginId.trim())}, null, null, null);
                        try {
                            if (cursor.moveToFirst()) {
                                encryptedToken = cursor.getString(cursor.getColumnIndex("token"));
                                decryptedToken = aesForRealUsedKey.decrypt(encryptedToken);
                            }
                        } finally {
                            cursor.close();
                        }
                    } catch (Exception e) {
                        SsoLog.error(e.getMessage());
                    }
                }
                closeDatabase();
            } catch (Exception e) {
                SsoLog.error(e.getMessage());
            }
        }
        return decryptedToken;
    }

    /**
     * Uses the same create-then-delete pattern as clearAccessTokens, applied to UnifiedDeviceTank.
     */
    public synchronized boolean clearUnifiedDeviceIds() {
        int n = 0;
        synchronized (dbLock) {
            try {
                String sql = null;

                openDatabase();
                try {
                    sql = "CREATE TABLE IF NOT EXISTS UnifiedDeviceTank (_ID INTEGER PRIMARY KEY AUTOINCREMENT, unifiedDeviceId VARCHAR(50) NOT NULL, createDate INTEGER);";
                    database.execSQL(sql);
                    n = database.delete("UnifiedDeviceTank", null, null);
                } catch (Exception e) {
                    SsoLog.error(e.getMessage());
                }
                closeDatabase();
            } catch (Exception e) {
                SsoLog.error(e.getMessage());
            }
        }
        return (n > 0);
    }

    /**
     * Keeps at most one row: _ID fixed at 1 makes replace overwrite the previous id, and
     * createDate is set to the current time in milliseconds. The id is trimmed and encrypted with
     * the current key. A null id throws, the exception is logged, and false is returned.
     */
    public synchronized boolean saveUnifiedDeviceId(String unifiedDeviceId) {
        boolean result = false;

        SsoLog.debug("_DASTI_TOKEN_, unifiedDeviceId=" + unifiedDeviceId);

        String sql = null;
        AesCrypto aesForRealUsedKey = newCipher();
        synchronized (dbLock) {
            try {
                openDatabase();
                sql = "CREATE TABLE IF NOT EXISTS UnifiedDeviceTank (_ID INTEGER PRIMARY KEY AUTOINCREMENT, unifiedDeviceId VARCHAR(50) NOT NULL, createDate INTEGER);";
                database.execSQL(sql);
                if (aesForRealUsedKey != null) {
                    try {
                        ContentValues values = new ContentValues();
                        values.put("_ID", "1");
                        values.put("unifiedDeviceId", aesForRealUsedKey.encryptString(unifiedDeviceId.trim()));
                        values.put("createDate", System.currentTimeMillis());

                        if (database.replace("UnifiedDeviceTank", null, values) > -1) {
                            result = true;
                        }
                        values.clear();
                    } catch (Exception e) {
                        SsoLog.error(e.getMessage());
                    }
                }
                closeDatabase();
            } catch (Exception e) {
                SsoLog.error(e.getMessage());
            }
        }
        return result;
    }

    /**
     * Returns the decrypted token from the first row the query yields, with no user filter and no
     * ordering. Since saveAccessToken keeps only the row with _ID 1, that is the token saved last.
     * Null comes back when the table is empty or absent, or when decryption fails.
     */
    public synchronized String getLatestAccessToken() {
        String retValue = null;

        String decryptedAccessToken = null;

        AesCrypto aesForRealUsedKey = newCipher();
        synchronized (dbLock) {
            try {
                openDatabase();
                if (aesForRealUsedKey != null) {
                    try {
                        String encryptedAccessToken;
                        Cursor cursor = database.query("AccessTokenTank", new String[]{"accessToken"}, null, null, null, null, null, "1");
                        try {
                            if (cursor.moveToFirst()) {
                                encryptedAccessToken = cursor.getString(cursor.getColumnIndex("accessToken"));
                                decryptedAccessToken = aesForRealUsedKey.decrypt(encryptedAccessToken);
                                retValue = decryptedAccessToken;
                            }
                        } finally {
                            cursor.close();
                        }
                    } catch (Exception e) {
                        SsoLog.error(e.getMessage());
                    }
                }
                closeDatabase();
            } catch (Exception e) {
                SsoLog.error(e.getMessage());
            }
        }
        return retValue;
    }

    /**
     * The query is limited to one row, so the result is a single decrypted token or an empty
     * string. The comma appended after that token is removed by the final substring, so "abc,"
     * becomes "abc".
     */
    public synchronized String getAccessTokenList() {
        StringBuilder accessTokenList = new StringBuilder();

        AesCrypto aesForRealUsedKey = newCipher();
        synchronized (dbLock) {
            try {
                String encryptedAccessToken;
                String decryptedAccessToken;

                String sql = null;
                openDatabase();
                sql = "CREATE TABLE IF NOT EXISTS AccessTokenTank (_ID INTEGER PRIMARY KEY AUTOINCREMENT, userID VARCHAR(200) NOT NULL UNIQUE, accessToken VARCHAR(300) NOT NULL, createDate INTEGER );";
                database.execSQL(sql);

                if (aesForRealUsedKey != null) {
                    try {
                        Cursor cursor = database.query("AccessTokenTank", new String[]{"accessToken", "userID", "createDate"}, null, null, null, null, null, "1");
                        try {
                            if (cursor.moveToFirst()) {
                                encryptedAccessToken = cursor.getString(cursor.getColumnIndex("accessToken"));
                                decryptedAccessToken = aesForRealUsedKey.decrypt(encryptedAccessToken);
                                accessTokenList.append(decryptedAccessToken).append(",");
                            }
                        } finally {
                            cursor.close();
                        }
                    } catch (Exception e) {
                        SsoLog.error(e.getMessage());
                    }
                }
                closeDatabase();
            } catch (Exception e) {
                SsoLog.error(e.getMessage());
            }
        }
        // TextUtils.isEmpty accepts the builder as a CharSequence, so an empty builder returns ""
        // instead of calling substring with an end of -1.
        return TextUtils.isEmpty(accessTokenList) ? "" : accessTokenList.substring(0, accessTokenList.length() - 1);
    }

    /**
     * Returns the stored access token, its decrypted login id and its raw createDate as one
     * AccessTokenSet. It returns null when the table is empty or decryption throws. The table is
     * created first if absent, so a file without it yields null without a logged query error.
     */
    public synchronized AccessTokenSet getAccessTokenSet() {
        String decryptedAccessToken = null;
        String loginId = null;
        String createDate = null;
        AccessTokenSet retValue = null;

        AesCrypto aesForRealUsedKey = newCipher();
        synchronized (dbLock) {
            try {
                openDatabase();
                String sql = "CREATE TABLE IF NOT EXISTS AccessTokenTank (_ID INTEGER PRIMARY KEY AUTOINCREMENT, userID VARCHAR(200) NOT NULL UNIQUE, accessToken VARCHAR(300) NOT NULL, createDate INTEGER );";
                database.execSQL(sql);

                if (aesForRealUsedKey != null) {
                    try {
                        Cursor cursor = database.query("AccessTokenTank", new String[]{"accessToken", "userID", "createDate"}, null, null, null, null, null, "1");
                        try {
                            if (cursor.moveToFirst()) {
                                retValue = new AccessTokenSet();
                                decryptedAccessToken = aesForRealUsedKey.decrypt(cursor.getString(cursor.getColumnIndex("accessToken")));
                                loginId = aesForRealUsedKey.decrypt(cursor.getString(cursor.getColumnIndex("userID")));
                                createDate = cursor.getString(cursor.getColumnIndex("createDate"));

                                retValue.setAccessToken(decryptedAccessToken);
                                retValue.setLoginId(loginId);
                                retValue.setCreateDate(createDate);
                            }
                        } finally {
                            cursor.close();
                        }
                    } catch (Exception e) {
                        SsoLog.error(e.getMessage());
                    }
                }
                closeDatabase();
            } catch (Exception e) {
                SsoLog.error(e.getMessage());
            }
        }
        return retValue;
    }

    /**
     * Reads LocalTokenTank newest first, decrypting id, session and token and marking each token
     * as local auto-login. The ssoMdnId and verification columns are not read, so those fields
     * stay unset. Returns an empty list, never null.
     */
    public synchronized ArrayList<SSOToken> getLocalTokens() {
        ArrayList<SSOToken> ssoTokenList = new ArrayList<SSOToken>();

        AesCrypto aes = newCipher();
        synchronized (dbLock) {
            try {
                openDatabase();
                if (aes != null) {
                    String encryptedLoginId;
                    String encryptedSessionId;
                    String encryptedSsoToken;
                    Cursor cursor = database.query("LocalTokenTank", new String[]{"userID", "sessionID", "token", "realYn", "createDate"}, null, null, null, null, "createDate DESC");
                    if (cursor.moveToFirst()) {
                        do {
                            try {
                                encryptedLoginId = cursor.getString(cursor.getColumnIndex("userID"));
                                encryptedSessionId = cursor.getString(cursor.getColumnIndex("sessionID"));
                                encryptedSsoToken = cursor.getString(cursor.getColumnIndex("token"));

                                SSOToken ssoToken = new SSOToken();
                                ssoToken.setLoginID(aes.decrypt(encryptedLoginId));
                                ssoToken.setSessionID(aes.decrypt(encryptedSessionId));
                                ssoToken.setSSOToken(aes.decrypt(encryptedSsoToken));
                                ssoToken.setRealYN(cursor.getString(cursor.getColumnIndex("realYn")));
                                ssoToken.setLocalAutoLoginYn("Y");
                                ssoToken.setCreateDate(cursor.getString(cursor.getColumnIndex("createDate")));
                                ssoTokenList.add(ssoToken);
                            } catch (Exception e) {
                                SsoLog.error(e.getMessage());
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
                closeDatabase();
            } catch (Exception e) {
                SsoLog.error(e.getMessage());
            }
        }
        return ssoTokenList;
    }
}
