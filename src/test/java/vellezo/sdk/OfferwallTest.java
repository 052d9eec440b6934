package vellezo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import co.ab180.airbridge.Airbridge;
import co.ab180.airbridge.AirbridgeDeviceInfoNullImpl;
import co.vellezo.offerwall.data.Ad;
import co.vellezo.offerwall.data.VellezoError;
import co.vellezo.offerwall.data.source.AdDataSource;
import co.vellezo.offerwall.data.source.local.InstallPackages;
import co.vellezo.offerwall.data.source.local.MemoryCacheAdDataSource;
import co.vellezo.offerwall.ui.activity.OfwDetailActivity;
import co.vellezo.offerwall.ui.activity.OfwListActivity;
import co.vellezo.offerwall.ui.activity.OfwSupportActivity;
import co.vellezo.offerwall.utils.RewardTypes;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import sk.com.talsavia.MainApplication;

/** The offerwall SDK as MainApplication starts it, against the loopback stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class OfferwallTest {
    private OfferwallServerStandIn server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = OfferwallServerStandIn.shared();
        server.reset();
        app = RuntimeEnvironment.getApplication();
        // the SDK is a process-wide object: forget the start of an earlier test's application
        Field context = VellezoSdk.class.getDeclaredField("applicationContext");
        context.setAccessible(true);
        context.set(null, null);
        ((MainApplication) app).onCreate();
    }

    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null) return v;
            Thread.sleep(10);
        }
        return null;
    }

    private static JSONObject ad(int id, String viewUrl) throws Exception {
        return new JSONObject().put("id", id).put("title", "ad " + id).put("view_url", viewUrl)
                .put("tab_id", 1).put("reward", 100).put("reward_type_id", 1)
                .put("landing_url", "https://landing.example/" + id + "?uid={UID}")
                .put("complete_delay_time", 0);
    }

    @Test
    public void appStartSetsUpPreferencesAttributionAndTheOfferwall() {
        storage.prefs.core.lib.PreferenceStore.putString("videoState", "set at start");
        assertEquals("set at start", storage.prefs.core.lib.PreferenceStore.getString("videoState", null));
        assertNotNull(VellezoSdk.getInitializedInstance());
        android.content.SharedPreferences cores = app.getSharedPreferences("co.vellezo.cores", Context.MODE_PRIVATE);
        assertNotNull(cores.getString("first_install_time", null));
        assertNotNull(cores.getString("first_launch_time", null));
        assertFalse(Airbridge.getDeviceInfo() instanceof AirbridgeDeviceInfoNullImpl);
    }

    @Test
    public void profileAsTheBridgeSetsItIsStoredAndReported() {
        AtomicReference<Boolean> changed = new AtomicReference<>(false);
        VellezoSdk.INSTANCE.setEventListener(() -> changed.set(true));
        VellezoSdk.setUserId("member-7");
        VellezoSdk.setBirthYear(1990);
        VellezoSdk.setGender(Gender.FEMALE);
        assertTrue(changed.get());
        assertEquals("member-7", VellezoSdk.INSTANCE.getUid());
        assertEquals(1990, VellezoSdk.params.getBirthYear());
        android.content.SharedPreferences prefs = app.getSharedPreferences("co.vellezo.prefs", Context.MODE_PRIVATE);
        assertEquals(1990, prefs.getInt("birth_year", 0));
        assertEquals("woman", prefs.getString("gender", null));
    }

    @Test
    public void cacheKeepsOnlyAdsAimedAtTheUsersBirthYearAndGender() throws Exception {
        VellezoSdk.setBirthYear(1990);
        VellezoSdk.setGender(Gender.MALE);
        com.google.gson.Gson gson = new com.google.gson.GsonBuilder()
                .setFieldNamingPolicy(com.google.gson.FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        Ad open = gson.fromJson(ad(1, "vellezo://offerwall/ads/1").toString(), Ad.class);
        Ad young = gson.fromJson(ad(2, "vellezo://offerwall/ads/2").put("target_min_birth_year", 2000).toString(), Ad.class);
        Ad women = gson.fromJson(ad(3, "vellezo://offerwall/ads/3").put("target_gender", "woman").toString(), Ad.class);
        MemoryCacheAdDataSource cache = new MemoryCacheAdDataSource();
        cache.saveAdList(java.util.Arrays.asList(open, young, women));
        List<Ad> kept = cache.getAdListWithSync();
        assertEquals(1, kept.size());
        assertEquals(1, kept.get(0).getId());
    }

    @Test
    public void listLoadsFromTheServerWithTabsRewardTypesAndServerTime() throws Exception {
        server.putAd(ad(11, "vellezo://offerwall/ads/11").put("show_on_all_tab", true));
        server.putAd(ad(12, "https://web.example/12").put("tab_id", 2));
        server.putTab(new JSONObject().put("id", 1).put("name", "전체").put("slug", "all").put("selected", true));
        server.putTab(new JSONObject().put("id", 2).put("name", "앱").put("slug", "app"));
        server.putRewardType(new JSONObject().put("id", 1).put("name", "포인트").put("unit", "P").put("priority", 1));
        server.putRewardType(new JSONObject().put("id", 2).put("name", "캐시").put("unit", "C").put("priority", 5));
        server.setServerTimeOffset(3_600_000);

        AtomicReference<List<Ad>> loaded = new AtomicReference<>();
        VellezoSdk.INSTANCE.getRepository().getAdList("ad_list", new AdDataSource.LoadAdListCallback() {
            @Override public void onAdListLoaded(List<Ad> ads, List<co.vellezo.offerwall.data.Tab> tabs) { loaded.set(ads); }
            @Override public void onDataNotAvailable(Throwable t) { loaded.set(Collections.emptyList()); }
        });
        List<Ad> ads = await(loaded::get);
        assertNotNull(ads);
        assertEquals(2, ads.size());
        assertEquals("캐시", RewardTypes.INSTANCE.getHighestPriority().getName());
        long gap = VellezoSdk.INSTANCE.now() - System.currentTimeMillis();
        assertTrue("server clock gap applied: " + gap, gap > 3_500_000 && gap < 3_700_000);
        RecordedRequest request = server.requests("/api/ads?").get(0);
        assertEquals("ad_list", request.getRequestUrl().queryParameter("from"));
        assertNotNull(request.getHeader("X-First-Install-Time"));
    }

    @Test
    public void openingOneCampaignLaunchesTheListWithItsDetail() throws Exception {
        server.putAd(ad(21, "https://web.example/21").put("title_bar", "이벤트"));
        VellezoSdk.openOfferWall(21, false, null, null, null, null);
        Intent started = await(() -> shadowOf(app).getNextStartedActivity());
        assertNotNull(started);
        assertEquals(OfwListActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://web.example/21", started.getStringExtra("EXTRA_VIEW_URL"));
        assertFalse(started.getBooleanExtra("EXTRA_KEEP_PARENT", true));
        assertEquals("deeplink", server.requests("/api/ads/21").get(0).getRequestUrl().queryParameter("from"));
    }

    @Test
    public void participateOpensTheLandingPageAndTracksTheClick() throws Exception {
        server.putAd(ad(31, "vellezo://offerwall/ads/31"));
        VellezoSdk.setUserId("member-9");
        AtomicReference<String> landing = new AtomicReference<>();
        VellezoSdk.INSTANCE.participate(31, new OfferwallCallback() {
            @Override public boolean handleUrl(String url) { landing.set(url); return true; }
            @Override public void onError(Throwable throwable) { landing.set("error " + throwable); }
            @Override public void onApiError(VellezoError error) { landing.set("api error " + error.getMessage()); }
        });
        assertEquals("https://landing.example/31?uid=member-9", await(landing::get));
        List<String> postbacks = await(() -> server.postbacks().isEmpty() ? null : server.postbacks());
        assertEquals(Collections.singletonList("ck-31-1"), postbacks);
    }

    @Test
    public void participateRefusedByTheServerReachesTheApiErrorCallback() throws Exception {
        server.putAd(ad(32, "vellezo://offerwall/ads/32").put("is_completed", true));
        AtomicReference<String> result = new AtomicReference<>();
        VellezoSdk.INSTANCE.participate(32, new OfferwallCallback() {
            @Override public boolean handleUrl(String url) { result.set("landing"); return false; }
            @Override public void onError(Throwable throwable) { result.set("error"); }
            @Override public void onApiError(VellezoError error) { result.set(error.getCode() + " " + error.getMessage()); }
        });
        assertEquals("409 already participated", await(result::get));
    }

    @Test
    public void supportPageOpensTheContactUrl() {
        VellezoSdk.INSTANCE.openInAppBrowser(false);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(OfwSupportActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getStringExtra("url").startsWith(server.url()));
    }

    @Test
    public void deepLinksRouteToTheirScreens() {
        Intent detail = DeepLinkRouter.createIntent(app, Uri.parse("vellezo://offerwall/ads/7"));
        assertEquals(OfwDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(7, detail.getIntExtra("AD_ID", 0));
        Intent list = DeepLinkRouter.createIntent(app, Uri.parse("vellezo://offerwall/ads?tab_slug=app"));
        assertEquals(OfwListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("app", list.getStringExtra("EXTRA_TAB_SLUG"));
        assertEquals("all", list.getStringExtra("EXTRA_TAG_SLUG"));
        Intent web = DeepLinkRouter.Companion.buildIntent(app, Uri.parse("https://shop.example/p?a=1&b=2"), null,
                Collections.singletonMap("b", "9"));
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://shop.example/p?a=1&b=9", web.getDataString());
    }

    @Test
    public void installOfAParticipatedAppSendsItsPostback() throws Exception {
        server.putAd(ad(41, "vellezo://offerwall/ads/41"));
        AtomicReference<String> landing = new AtomicReference<>();
        VellezoSdk.INSTANCE.participate(41, new OfferwallCallback() {
            @Override public boolean handleUrl(String url) { landing.set(url); return false; }
            @Override public void onError(Throwable throwable) { }
            @Override public void onApiError(VellezoError error) { }
        });
        assertNotNull(await(landing::get));
        InstallPackages.INSTANCE.insertPackageInfo(app, 41, "com.game.example", "ck-41-1");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.game.example")));
        assertNotNull(await(() -> server.postbacks().contains("ck-41-1") ? true : null));
        assertNotNull("the stored click is dropped once posted",
                await(() -> InstallPackages.INSTANCE.getClickKey(app, "com.game.example") == null ? true : null));
    }

    @Test
    public void installWithAClickKeyTheServerRefusesDropsTheStoredClick() throws Exception {
        InstallPackages.INSTANCE.insertPackageInfo(app, 42, "com.other.example", "never-issued");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other.example")));
        assertNotNull(await(() -> InstallPackages.INSTANCE.getClickKey(app, "com.other.example") == null ? true : null));
        assertTrue(server.postbacks().isEmpty());
    }
}
