/*
 * Robolectric tests of the token store from SSOInterface.getDBHandler and of PrefsStore's
 * encrypted values. They cover separate normal and auto-login tokens, the count and deletion,
 * writing into an old-layout database, keeping the newer of two tokens, the dump format, access
 * tokens and encrypted round trips.
 */
package app.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tid.sktelecom.ssolib.SSOInterface;

/** The token store and the encrypted preferences. */
@RunWith(RobolectricTestRunner.class)
public class SsoTokenStoreTest {
    private Application app;
    private SsoTokenStore store;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A fixed android_id is written to the emulated secure settings before getDBHandler runs,
        // so each test sees the same device id.
        Settings.Secure.putString(app.getContentResolver(), "android_id", "0123456789abcdef");
        SSOInterface.context = app;
        store = SSOInterface.getDBHandler(app);
    }

    @Test
    public void tokens_saveGetDelete_perAutoLoginTable() {
        store.saveToken("id1", "s1", "tok1", "Y", 1000L, false, "", "N", "N");
        // The same user saved with auto-login true is kept apart from the normal token: neither
        // save replaces the other, as the two reads below show.
        store.saveToken("id1", "s9", "auto1", "N", 1000L, true, "", "N", "N");

        assertEquals("tok1", store.getToken("id1", false).getSSOToken());
        assertEquals("auto1", store.getToken("id1", true).getSSOToken());
        // Two saved rows for one user still count as 1.
        assertEquals(1, store.getTokenCount());

        store.deleteToken("id1", false);
        assertNull(store.getToken("id1", false));
        assertEquals("auto1", store.getToken("id1", true).getSSOToken());
    }

    @Test
    public void tokens_saveGet_afterUpgradingTheOldestDatabase() {
        // Creates the database file by hand with the old TokenTank and Packages tables and an old
        // version number, so the store must upgrade it before the save below.
        SQLiteDatabase old = app.openOrCreateDatabase("_SSO.db", 0, null);
        old.execSQL("CREATE TABLE TokenTank (_ID INTEGER PRIMARY KEY AUTOINCREMENT, userID VARCHAR(200) NOT NULL UNIQUE, sessionID VARCHAR(100) NOT NULL, token VARCHAR(300) NOT NULL, realYn VARCHAR(5) NOT NULL, createDate INTEGER);");
        old.execSQL("CREATE TABLE Packages (_ID INTEGER PRIMARY KEY AUTOINCREMENT, version VARCHAR(20), name VARCHAR(100) NOT NULL UNIQUE);");
        old.setVersion(20150912);
        old.close();

        store.saveToken("id1", "s1", "tok1", "Y", 1000L, false, "", "N", "N");
        assertEquals("tok1", store.getToken("id1", false).getSSOToken());
    }

    @Test
    public void olderToken_doesNotReplaceNewerOne() {
        store.saveToken("id1", "s2", "newer", "Y", 2000L, false, "", "N", "N");
        // Saved second but with time 1000 against the stored 2000, so the store keeps the token
        // saved first.
        store.saveToken("id1", "s1", "older", "Y", 1000L, false, "", "N", "N");
        assertEquals("newer", store.getToken("id1", false).getSSOToken());
    }

    @Test
    public void tokenDump_isTheSyncFormat() {
        store.saveToken("id1", "s1", "tok1", "Y", 1000L, false, "010", "N", "Y");
        // The dump begins with the id, session, token, real flag and time from saveToken, joined
        // by colons in that order.
        assertTrue(store.getTokenDump(), store.getTokenDump().startsWith("id1:s1:tok1:Y:1000"));
    }

    @Test
    public void accessTokens_saveGetDelete() {
        store.saveAccessToken("id1", "at-1");
        assertEquals("at-1", store.getAccessToken("id1"));
        store.deleteAccessToken("id1");
        assertNull(store.getAccessToken("id1"));
    }

    @Test
    public void encryptedPrefs_roundTrip_andAreNotStoredInPlainText() {
        PrefsStore prefs = new PrefsStore(app);
        prefs.putEncrypted("PREF_RSA_KID", "kid-1");
        assertEquals("kid-1", prefs.getDecrypted("PREF_RSA_KID", null));
        // The raw value under the same key differs from the plain text, so the value is stored
        // encrypted.
        assertNotEquals("kid-1", prefs.getString("PREF_RSA_KID", null));
        assertEquals("", prefs.getDecrypted("PREF_MISSING", ""));
    }
}
