package com.tms.sdk;

import static com.tms.sdk.PushTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tms.sdk.api.request.DeviceCertRequest;
import com.tms.sdk.api.request.SetConfigRequest;
import com.tms.sdk.popup.AppPrefs;
import com.tms.sdk.popup.SdkSettings;
import com.tms.sdk.stub.TmsServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: device registration (deviceCert.m) stores what the server answers, the refused licence too. */
@RunWith(RobolectricTestRunner.class)
public class PushDeviceCertTest {
    private TmsServerStandIn server;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so each one starts with fresh singletons and an empty server.
        server = PushTestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void deviceCertStoresIdsAndTheRefusedLicence() throws Exception {
        PushTestSupport.Result r = new PushTestSupport.Result();
        new DeviceCertRequest(app()).requestDeviceCert(r);

        assertEquals("000", r.await());
        // Only one device has registered, so the first entry is this one.
        TmsServerStandIn.Device dev = server.devices.values().iterator().next();
        assertEquals("fcm-token-1", dev.cert.getString("pushToken"));
        assertEquals(SdkSettings.getUuid(app()), dev.cert.getString("uuid"));
        assertEquals(dev.appUserId, SdkSettings.getAppUserId(app()));
        assertEquals(dev.encKey, SdkSettings.getDecryptedEncKey(app()));
        // The licence flag "E" that the server returns is stored, even though the call itself
        // reports "000".
        assertEquals("E", SdkSettings.getLicenseFlag(app()));
        assertEquals("devicecert_complete", SdkSettings.getDeviceCertStatus(app()));
    }

    @Test
    public void code901ReRegistersThenTheLicenceCheckEndsTheCall() throws Exception {
        // a device registered before (ids stored, session fresh) that this server no longer knows
        SdkSettings.setAppUserId(app(), "Ugone");
        SdkSettings.saveEncryptedKey(app(), "old-key");
        SdkSettings.setDeviceCertStatus(app(), "devicecert_complete");
        new com.tms.sdk.popup.JsonPrefs(app()).putString("pref_last_api_time", "" + System.currentTimeMillis());

        PushTestSupport.Result r = new PushTestSupport.Result();
        new SetConfigRequest(app()).setConfig("Y", "N", "N", r);

        // The call ends with 907 after two server calls: setConfig, then deviceCert.
        assertEquals("907", r.await());
        assertEquals("[setConfig.m, deviceCert.m]", server.calls.toString());
        // The app user id that deviceCert returned replaced "Ugone", and the server now knows it.
        assertTrue(server.devices.containsKey(SdkSettings.getAppUserId(app())));
        assertEquals("E", AppPrefs.get(app(), "license_flag"));
    }
}
