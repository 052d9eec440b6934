/*
 * Starts a TmsServerStandIn and an MqttBrokerStandIn keyed by app-key-1, turns the MQTT flag on
 * and points the SDK at the broker URL before each test. The test first runs device registration,
 * which returns 000, sets the private flag to Y and stops MQTTService. A wake-up push then leads
 * the SDK to connect and subscribe, and a message published to the broker under app-key-1 ends as
 * one notification.
 */
package com.tms.sdk.push.mqtt;

import static com.tms.sdk.PushTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tms.sdk.PushTestSupport;
import com.tms.sdk.api.request.DeviceCertRequest;
import com.tms.sdk.popup.SdkSettings;
import com.tms.sdk.push.PushReceiver;
import com.tms.sdk.stub.MqttBrokerStandIn;
import com.tms.sdk.stub.TmsServerStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 10: a wake-up push (not a showable message) makes the SDK connect to the MQTT broker; the push
 * published there is shown. The refused licence stops MQTTService, as DeviceCertRequest says.
 */
@RunWith(RobolectricTestRunner.class)
public class PushPrivateMqttTest {
    private TmsServerStandIn server;
    private MqttBrokerStandIn broker;

    @Before
    public void setUp() throws Exception {
        server = PushTestSupport.startServer();
        broker = new MqttBrokerStandIn("app-key-1");
        SdkSettings.setMqttFlag(app(), true);
        // Only the second of the two URL arguments points at the broker.
        SdkSettings.setMqttServerUrls(app(), "", broker.url());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        broker.stop();
    }

    @Test
    public void wakeUpPushConnectsToTheBrokerAndItsPushIsShown() throws Exception {
        PushTestSupport.Result cert = new PushTestSupport.Result();
        new DeviceCertRequest(app()).requestDeviceCert(cert);
        // Unlike the member calls, registration here succeeds with 000.
        assertEquals("000", cert.await());
        assertEquals("Y", SdkSettings.getPrivateFlag(app()));
        // Registration stopped MQTTService, the first stopped-service intent recorded.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(MQTTService.class.getName(), stopped.getComponent().getClassName());

        // The payload holds only wake, with no message id or title, so it leads to a broker
        // connection rather than a shown message.
        new PushReceiver().onReceive(app(), new Intent("com.google.android.fcm.intent.RECEIVE")
                .putExtra("org.mosquitto.android.mqtt.MSG", "{\"wake\":\"1\"}"));
        // Connecting and subscribing happen asynchronously, so the test polls the broker for the
        // app-key-1 subscription.
        PushTestSupport.await(() -> broker.isSubscribed("app-key-1"));
        // The first connection to the broker identifies itself with the SDK's app user id.
        assertEquals(SdkSettings.getAppUserId(app()), broker.connects.get(0));

        // The published message has the same shape as an FCM push: id, title, text and type N.
        broker.publish("app-key-1", new JSONObject().put("i", "q1").put("notiTitle", "Private")
                .put("notiMsg", "Only for you").put("t", "N").toString());
        android.app.NotificationManager nm = (android.app.NotificationManager)
                app().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Delivery through the broker is asynchronous, so the test waits for exactly one
        // notification.
        PushTestSupport.await(() -> shadowOf(nm).size() == 1);
    }
}
