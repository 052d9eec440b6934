/*
 * Tests the bound ReceiverService through its binder stub, as a partner app would call it to share
 * sign-in tokens. setUp gives this app's package a known certificate and maps this process's uid
 * to it, so the service's caller check sees this app as the caller. Each test decides who counts
 * as a partner through the sso.partners system property, a comma list of package=SHA-256-hex
 * pairs. tearDown clears that property so it doesn't reach the next test. The last test runs a
 * full sync from ServiceConnectionManager into a partner's service and then reads the stored token
 * from the database.
 */
package tid.sktelecom.ssolib.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.Process;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicReference;

import tid.sktelecom.ssolib.BindService;
import tid.sktelecom.ssolib.SSOInterface;
import tid.sktelecom.ssolib.manager.ServiceConnectionManager;
import tid.sktelecom.ssolib.model.SSOToken;

/** Token sharing with partner apps: the service's caller check, and a sync through the binder. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverServiceTest {
    private static final byte[] OWN_CERT = {1, 2, 3, 4};
    private static final String PARTNER = "com.partner.shop";
    private static final byte[] PARTNER_CERT = {9, 8, 7};
    /**
     * A colon-separated token record. The sync test finds it under shopper2 and expects st-abc as
     * its SSO token.
     */
    private static final String TOKEN = "shopper2:sess-2:st-abc:Y:1765900000000:010:N:Y";

    private Application app;
    private BindService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SSOInterface.context = app;
        // The digest of this certificate is what sso.partners must list for this app's own calls
        // to pass.
        PackageInfo own = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        own.signatures = new Signature[]{new Signature(OWN_CERT)};
        // Maps the calling uid to this package, which is the package the service sees for binder
        // calls made from the test.
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        service = BindService.Stub.asInterface(
                Robolectric.setupService(ReceiverService.class).onBind(new Intent()));
    }

    @After
    public void tearDown() {
        System.clearProperty("sso.partners");
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Lower-case hex with two digits per byte, the same form that is written into
        // sso.partners.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** The native library's partner-app setting: "pkg=sha256hex,…". */
    private static void setPartners(String list) {
        System.setProperty("sso.partners", list);
    }

    @Test
    public void unknownCaller_isRefused() throws Exception {
        // revokeAccess is the call that stores a token, as the partner test shows. Refused here,
        // it leaves nothing saved under shopper2.
        assertFalse(service.revokeAccess(TOKEN, "1.1.50552"));
        assertNull(service.listTokens("1.1.50552"));
        assertNull(SSOInterface.getDBHandler(app).getToken("shopper2", false));
    }

    @Test
    public void callerWithOtherSignature_isRefused() throws Exception {
        // The package matches but the listed digest is that of the partner certificate, so only
        // the signature check can refuse this call.
        setPartners(app.getPackageName() + "=" + sha256(PARTNER_CERT));
        assertFalse(service.revokeAccess(TOKEN, "1.1.50552"));
    }

    @Test
    public void partnerCaller_putsAndListsTokens() throws Exception {
        setPartners(app.getPackageName() + "=" + sha256(OWN_CERT));
        // Once the caller is accepted, the token is stored and listed back unchanged. getVersion
        // must equal the version string sent in the calls.
        assertTrue(service.revokeAccess(TOKEN, "1.1.50552"));
        assertArrayEquals(new String[]{TOKEN}, service.listTokens("1.1.50552"));
        assertEquals("1.1.50552", service.getVersion());
    }

    @Test
    public void savedToken_isSyncedToPartnerApp() throws Exception {
        PackageInfo partner = new PackageInfo();
        partner.packageName = PARTNER;
        partner.applicationInfo = new ApplicationInfo();
        partner.applicationInfo.packageName = PARTNER;
        partner.signatures = new Signature[]{new Signature(PARTNER_CERT)};
        // The installed partner app's certificate matches the PARTNER entry in sso.partners.
        shadowOf(app.getPackageManager()).installPackage(partner);
        // Both entries are needed. The PARTNER entry covers the target of the sync, and this app's
        // own entry covers the bound service, which runs in this process and sees this app as the
        // caller.
        setPartners(PARTNER + "=" + sha256(PARTNER_CERT) + "," + app.getPackageName() + "=" + sha256(OWN_CERT));
        // the partner's ReceiverService answers through this process's service
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(PARTNER, ReceiverService.class.getName()),
                Robolectric.setupService(ReceiverService.class).onBind(new Intent()));

        AtomicReference<Boolean> status = new AtomicReference<>();
        // Only reports of type 1, the same type passed first to StartSync, set the status. Reports
        // of other types are ignored.
        ServiceConnectionManager manager = new ServiceConnectionManager(app, (type, ok, values) -> {
            if (type == 1) status.set(ok);
        });
        manager.loadPackageName();
        manager.StartSync(new Object[]{1, TOKEN});

        // Waits at most 400 rounds of 25 ms, since the bind and its reply come back through the
        // main looper.
        for (int i = 0; i < 400 && status.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(Boolean.TRUE, status.get());
        // A token found here proves the partner-side service wrote it into the shared database.
        SSOToken synced = SSOInterface.getDBHandler(app).getToken("shopper2", false);
        assertNotNull("the partner's service stored the token", synced);
        assertEquals("st-abc", synced.getSSOToken());
    }
}
