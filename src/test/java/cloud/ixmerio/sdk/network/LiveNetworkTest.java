/*
 * Exercises the SDK's network layer against IxmeRioStandInServer.shared(): live-campaign lookup,
 * config fetches, the cached host config and the event and conversion posts. setUp routes the
 * SDK's HTTP through the server's interceptor, sets the access key and registers a hosts.json
 * whose trace and conversion hosts point back at the server under /trace and /conv. Because of
 * that, outgoing events can be read back from server.posts(). Suspend functions are called from
 * Java through BuildersKt.runBlocking, with the lambda passing its continuation as the last
 * argument.
 */
package cloud.ixmerio.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloud.ixmerio.sdk.IxmeRioStandInServer;
import cloud.ixmerio.sdk.common.IxmeRioCommon;
import cloud.ixmerio.sdk.common.IxmeRioCommonError;
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData;
import cloud.ixmerio.sdk.exoplayer.utils.StethoModuleKt;
import cloud.ixmerio.sdk.network.request.IxmeRioPlayerCampaignEventTraceInfo;
import cloud.ixmerio.sdk.network.request.IxmeRioPlayerEventTraceRequest;
import cloud.ixmerio.sdk.network.response.IxmeRioHostConfig;
import cloud.ixmerio.sdk.network.response.IxmeRioPlayerCampaignStatus;
import cloud.ixmerio.sdk.network.response.IxmeRioPlayerLiveOrientation;
import cloud.ixmerio.sdk.network.response.IxmeRioPlayerLiveResponse;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

/** Config fetch and cache, live-campaign lookup, conversion events and traces, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveNetworkTest {
    static final String AK = "ak-net";
    IxmeRioStandInServer server;

    @Before
    public void setUp() throws Exception {
        server = IxmeRioStandInServer.shared();
        // Requests only reach the server's registered answers once its interceptor is installed
        // here, ahead of any test call.
        StethoModuleKt.setDebugInterceptor(server.interceptor());
        IxmeRioCommon.setAccessKey(AK);
        String base = server.baseUrl();
        // The campaign and shortform sections name the same two hosts, so either path posts back
        // into this server.
        server.put("config.ixmerio.cloud", "/" + AK + "/hosts.json",
                "{\"campaign\":{\"conversionTrackingHost\":\"" + base + "/conv\",\"eventTraceHost\":\"" + base + "/trace\"},"
                        + "\"shortform\":{\"conversionTrackingHost\":\"" + base + "/conv\",\"eventTraceHost\":\"" + base + "/trace\"}}");
    }

    private IxmeRioStandInServer.Post awaitPost(String path) throws InterruptedException {
        // Polls for up to 100 rounds of 50 ms and returns the first POST whose path matches
        // exactly; on timeout it fails with the GETs seen so far, so the null return is never
        // reached.
        for (int i = 0; i < 100; i++) {
            for (IxmeRioStandInServer.Post p : server.posts()) if (p.path.equals(path)) return p;
            Thread.sleep(50);
        }
        fail("no POST to " + path + " in " + server.gets());
        return null;
    }

    @Test
    public void liveCampaignLookupReadsTheCampaignTheHostHolds() throws Exception {
        // The JSON has no orientation field, but the test expects LANDSCAPE for videoAspectRatio
        // 16:9.
        server.put("config.service.example", "/" + AK + "/live/ck1.json",
                "{\"campaignId\":7,\"campaignStatus\":\"ONAIR\",\"activityType\":\"LIVE\",\"liveUrl\":\"http://127.0.0.1/a.m3u8\","
                        + "\"videoAspectRatio\":\"16:9\"}");
        IxmeRioPlayerLiveResponse live = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> new IxmeRioPlayerServiceImpl().live(AK, "ck1", cont));
        assertEquals(Integer.valueOf(7), live.getCampaignId());
        assertEquals(IxmeRioPlayerCampaignStatus.ONAIR, live.getCampaignStatus());
        assertEquals(IxmeRioPlayerLiveOrientation.LANDSCAPE, live.getOrientation());
    }

    @Test
    public void unknownCampaignFailsWithTheHostsStatus() throws Exception {
        try {
            BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                    (scope, cont) -> new IxmeRioPlayerServiceImpl().live(AK, "missing", cont));
            fail();
        } catch (Exception e) {
            // "missing" was never registered, so the lookup should fail with 404; any other
            // exception type fails the test through the cast.
            assertEquals(404, ((IxmeRioCommonError) e).getCode());
        }
    }

    @Test
    public void emptyRepliesFailAsUnreadableInsteadOfReturningNothing() throws Exception {
        // Uses a separate key, ak-empty, so the hosts.json that setUp registered for ak-net stays
        // intact for the other tests.
        server.put("config.ixmerio.cloud", "/ak-empty/hosts.json", "");
        server.put("config.ixmerio.cloud", "/ak-empty/sdk_shorts_settings.json", "");
        server.put("config.service.example", "/" + AK + "/live/ck-empty.json", "");
        // Each call sits in its own try, so all three empty replies are checked even when an
        // earlier one behaves.
        try {
            BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                    (scope, cont) -> new IxmeRioConfigServiceImpl().host("ak-empty", cont));
            fail("empty host config was returned");
        } catch (Exception e) {
            assertEquals(IxmeRioCommonErrorData.FAILED_JSON_PARSING.getCode(), ((IxmeRioCommonError) e).getCode());
        }
        try {
            BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                    (scope, cont) -> new IxmeRioConfigServiceImpl().shortsConfig("ak-empty", cont));
            fail("empty short-form settings were returned");
        } catch (Exception e) {
            assertEquals(IxmeRioCommonErrorData.FAILED_JSON_PARSING.getCode(), ((IxmeRioCommonError) e).getCode());
        }
        try {
            BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                    (scope, cont) -> new IxmeRioPlayerServiceImpl().live(AK, "ck-empty", cont));
            fail("empty live answer was returned");
        } catch (Exception e) {
            assertEquals(IxmeRioCommonErrorData.FAILED_JSON_PARSING.getCode(), ((IxmeRioCommonError) e).getCode());
        }
    }

    @Test
    public void hostConfigIsFetchedOnceAndTracesGoToItsTraceHost() throws Exception {
        IxmeRioHostConfig first = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> IxmeRioNetwork.Companion.getSafeHostConfig(cont));
        // The count is taken after the first call, so fetches left by earlier tests on the shared
        // server don't matter; the second call must add none.
        int fetches = Collections.frequency(server.gets(), "/config.ixmerio.cloud/" + AK + "/hosts.json");
        IxmeRioHostConfig second = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> IxmeRioNetwork.Companion.getSafeHostConfig(cont));
        // Reference equality shows the second call returned the cached object itself, not a fresh
        // parse.
        assertTrue(first == second);
        assertEquals(fetches, Collections.frequency(server.gets(), "/config.ixmerio.cloud/" + AK + "/hosts.json"));

        IxmeRioEvent.sendPlayerEventTrace(new IxmeRioPlayerEventTraceRequest(
                Collections.singletonList(new IxmeRioPlayerCampaignEventTraceInfo("DETAIL_PLAYER", "DETAIL_ON_SDK_PLAYER_SHOW", "SYSTEM", null)),
                7, "session-1", "LIVE", null));
        // The expected path joins the /trace host from hosts.json with
        // /v2/<key>/campaign/eventTrace.
        IxmeRioStandInServer.Post trace = awaitPost("/trace/v2/" + AK + "/campaign/eventTrace");
        assertTrue(trace.body, trace.body.contains("DETAIL_ON_SDK_PLAYER_SHOW") && trace.body.contains("session-1"));
    }

    @Test
    public void conversionEventReachesTheConversionHost() throws Exception {
        IxmeRioEvent.sendConversionEvent(new IxmeRioConversionData("purchase",
                Collections.singletonList(new IxmeRioConversionProductData("p1", null, "sku1", null, 2, 9.5)),
                "order-9", null, null));
        IxmeRioStandInServer.Post post = awaitPost("/conv/v2/" + AK + "/conversion/event");
        // The request never sets a platform, so "platform":"SDK" in the body must be added on the
        // way out.
        assertTrue(post.body, post.body.contains("order-9") && post.body.contains("sku1") && post.body.contains("\"platform\":\"SDK\""));
    }
}
