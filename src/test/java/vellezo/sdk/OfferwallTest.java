/*
 * Runs the offerwall SDK end to end, started as MainApplication.onCreate starts it, against a
 * local OfferwallServerStandIn shared by all tests. setUp clears the SDK's static application
 * context by reflection so that onCreate initialises it again for each test's new Application.
 * tearDown drops the spinner property and the listener so they don't leak into later tests. Each
 * test first fills the server with ads, tabs and reward types. It then drives SDK calls or
 * Robolectric activities and uses await to wait for replies that come from background threads.
 * Finally it checks started intents, visible views, and the requests and postbacks the server
 * recorded.
 */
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
import co.vellezo.offerwall.ui.activity.OfwDetailWebViewActivity;
import co.vellezo.offerwall.ui.activity.OfwListActivity;
import co.vellezo.offerwall.ui.activity.OfwSupportActivity;
import co.vellezo.offerwall.ui.adlist.TabPagerFragment;
import co.vellezo.offerwall.utils.RewardTypes;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
        // The server is shared across tests, so reset runs before anything is put into it.
        server = OfferwallServerStandIn.shared();
        server.reset();
        app = RuntimeEnvironment.getApplication();
        // the SDK is a process-wide object: forget the start of an earlier test's application
        Field context = VellezoSdk.class.getDeclaredField("applicationContext");
        context.setAccessible(true);
        // The target is null because applicationContext is a static field.
        context.set(null, null);
        ((MainApplication) app).onCreate();
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
        VellezoSdk.INSTANCE.setListener(null);
    }

    /**
     * Unlike the sign-in helper, this returns null after 500 rounds of idle plus a 10 ms sleep,
     * about 5 s, instead of throwing. Callers assert non-null, so a timeout shows up as that
     * assertion's message.
     */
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
        // Writing through the static PreferenceStore and reading the value back checks that app
        // start left it usable.
        storage.prefs.core.lib.PreferenceStore.putString("videoState", "set at start");
        assertEquals("set at start", storage.prefs.core.lib.PreferenceStore.getString("videoState", null));
        assertNotNull(VellezoSdk.getInitializedInstance());
        android.content.SharedPreferences cores = app.getSharedPreferences("co.vellezo.cores", Context.MODE_PRIVATE);
        // Both the install time and the launch time must already be stored in the cores
        // preferences after onCreate.
        assertNotNull(cores.getString("first_install_time", null));
        assertNotNull(cores.getString("first_launch_time", null));
        // A device info other than the null implementation shows that the attribution library was
        // started.
        assertFalse(Airbridge.getDeviceInfo() instanceof AirbridgeDeviceInfoNullImpl);
    }

    @Test
    public void profileAsTheBridgeSetsItIsStoredAndReported() {
        AtomicReference<Boolean> changed = new AtomicReference<>(false);
        // The flag is only checked after all three setters, so any one of them firing the event
        // listener is enough to pass.
        VellezoSdk.INSTANCE.setEventListener(() -> changed.set(true));
        VellezoSdk.setUserId("member-7");
        VellezoSdk.setBirthYear(1990);
        VellezoSdk.setGender(Gender.FEMALE);
        assertTrue(changed.get());
        assertEquals("member-7", VellezoSdk.INSTANCE.getUid());
        assertEquals(1990, VellezoSdk.params.getBirthYear());
        android.content.SharedPreferences prefs = app.getSharedPreferences("co.vellezo.prefs", Context.MODE_PRIVATE);
        // The profile is persisted as well: the birth year as an int, and Gender.FEMALE as the
        // string woman.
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
        // The user was born in 1990 and is male. Ad 2 needs a birth year of 2000 or later, and
        // 1990 < 2000. Ad 3 is aimed at woman. So only ad 1, which sets no target, is kept.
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
        // Puts the server clock 3,600,000 ms, one hour, ahead. Later, now() must run ahead of the
        // device clock by an amount between 3,500,000 and 3,700,000 ms.
        server.setServerTimeOffset(3_600_000);

        AtomicReference<List<Ad>> loaded = new AtomicReference<>();
        VellezoSdk.INSTANCE.getRepository().getAdList("ad_list", new AdDataSource.LoadAdListCallback() {
            @Override public void onAdListLoaded(List<Ad> ads, List<co.vellezo.offerwall.data.Tab> tabs) { loaded.set(ads); }
            @Override public void onDataNotAvailable(Throwable t) { loaded.set(Collections.emptyList()); }
        });
        List<Ad> ads = await(loaded::get);
        assertNotNull(ads);
        // Both ads come back even though ad 12 sits on tab 2, so this call does no filtering by
        // tab.
        assertEquals(2, ads.size());
        // The largest priority number wins, so priority 5 beats 1.
        assertEquals("캐시", RewardTypes.INSTANCE.getHighestPriority().getName());
        long gap = VellezoSdk.INSTANCE.now() - System.currentTimeMillis();
        assertTrue("server clock gap applied: " + gap, gap > 3_500_000 && gap < 3_700_000);
        // Requests are found by path prefix. The from parameter must carry the source name given
        // to getAdList, and the first-install header comes from the time stored at app start.
        RecordedRequest request = server.requests("/api/ads?").get(0);
        assertEquals("ad_list", request.getRequestUrl().queryParameter("from"));
        assertNotNull(request.getHeader("X-First-Install-Time"));
    }

    /** The titles of the ads the list page at this tab position shows. */
    private static List<android.widget.TextView> shownAds(OfwListActivity list, int page) {
        // The tab pager fragment sits in contentFrame. Its presenter holds one fragment per tab
        // position.
        TabPagerFragment pager = (TabPagerFragment) list.getSupportFragmentManager().findFragmentById(sk.com.talsavia.R.id.contentFrame);
        List<android.view.View> titles = new java.util.ArrayList<>();
        androidx.viewpager.widget.ViewPager pages = list.findViewById(sk.com.talsavia.R.id.pager);
        // Returns an empty list while the pager has fewer pages than asked for or that page's
        // fragment has no view yet. Callers then keep polling instead of getting a
        // NullPointerException.
        if (pages.getAdapter().getCount() <= page || pager.getPresenter().getFragment(page).getView() == null) return new java.util.ArrayList<>();
        collect(pager.getPresenter().getFragment(page).requireView(), titles);
        List<android.widget.TextView> out = new java.util.ArrayList<>();
        // Every view with the title id is taken to be a TextView.
        for (android.view.View v : titles) out.add((android.widget.TextView) v);
        return out;
    }

    private static void collect(android.view.View v, List<android.view.View> titles) {
        // Walks depth first in child order, so the returned titles follow the order of the views
        // on screen.
        if (v.getId() == sk.com.talsavia.R.id.lbl_title) titles.add(v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), titles);
        }
    }

    /** Opens the list screen the way the bridge's openOfferwall does, with an "all" and an "app" tab. */
    private ActivityController<OfwListActivity> openList() throws Exception {
        // a device reports the sort spinner's first selection after the list's layout pass, not inside it
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The all tab carries one tag, game with id 7. Only ad 51 lists that tag.
        server.putTab(new JSONObject().put("id", 1).put("name", "전체").put("slug", "all").put("selected", true)
                .put("tag_list", new JSONArray().put(new JSONObject().put("id", 7).put("name", "게임").put("slug", "game"))));
        server.putTab(new JSONObject().put("id", 2).put("name", "앱").put("slug", "app"));
        server.putRewardType(new JSONObject().put("id", 1).put("name", "포인트").put("unit", "P").put("priority", 1));
        server.putAd(ad(51, "vellezo://offerwall/ads/51").put("show_on_all_tab", true).put("tag_ids", new JSONArray().put(7))
                .put("thumb_image", server.url() + "img/51.png"));
        // Ad 53 has priority 9 while ad 51 sets none, which decides the order checked on the all
        // tab.
        server.putAd(ad(53, "vellezo://offerwall/ads/53").put("show_on_all_tab", true).put("priority", 9)
                .put("thumb_image", server.url() + "img/53.png"));
        server.putAd(ad(52, "https://web.example/52").put("tab_id", 2).put("thumb_image", server.url() + "img/52.png"));
        // openOfferWall only starts an intent. Building the activity from that intent and calling
        // setup creates, starts and resumes the list.
        VellezoSdk.openOfferWall();
        return Robolectric.buildActivity(OfwListActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    @Test
    public void listScreenShowsEachTabsAdsWithThumbnailsAndTagsAndOpensAnAdsDetail() throws Exception {
        ActivityController<OfwListActivity> controller = openList();
        OfwListActivity list = controller.get();
        // Waits until at least two titles show, because an early layout pass may show fewer.
        List<android.widget.TextView> all = await(() -> shownAds(list, 0).size() < 2 ? null : shownAds(list, 0));
        assertNotNull("the all tab shows its ads", all);
        assertEquals("ad 53", all.get(0).getText().toString());   // the higher priority first
        list.findViewById(sk.com.talsavia.R.id.tagListView).findViewWithTag("game").performClick();
        // After the tag click the all tab must settle on exactly one ad, 51.
        all = await(() -> shownAds(list, 0).size() != 1 ? null : shownAds(list, 0));
        assertNotNull("the game tag keeps only its ads", all);
        assertEquals("ad 51", all.get(0).getText().toString());
        // The title sits three levels inside the list item's view, so this relies on the item
        // layout's nesting.
        android.view.View item = (android.view.View) all.get(0).getParent().getParent().getParent();
        android.widget.ImageView thumb = item.findViewById(sk.com.talsavia.R.id.thumbnail);
        // The drawable stays null until the image is fetched from the server's img path.
        assertNotNull("the thumbnail arrives from the image URL", await(thumb::getDrawable));

        android.view.View tabBar = list.findViewById(sk.com.talsavia.R.id.tabBar);
        assertEquals(android.view.View.VISIBLE, tabBar.getVisibility());
        tabBar.findViewWithTag("app").performClick();
        // Clicking the app tab must move the pager to position 1.
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) list.findViewById(sk.com.talsavia.R.id.pager)).getCurrentItem());
        List<android.widget.TextView> appTab = await(() -> shownAds(list, 1).isEmpty() ? null : shownAds(list, 1));
        assertEquals("ad 52", appTab.get(0).getText().toString());

        // The item is still ad 51's row from the all tab, so the detail intent carries AD_ID 51.
        item.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(OfwDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(51, detail.getIntExtra("AD_ID", 0));

        // help opens the support page once; back on the list it stays closed, and a second tap opens it again
        VellezoSdk.setUserId("member-8");
        list.findViewById(sk.com.talsavia.R.id.btn_help).performClick();
        assertEquals(OfwSupportActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Sends the list through a stop and restart. Idling for 1 s lets any delayed posts run, so
        // a page reopened on return would show up in the next check.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertNull(shadowOf(app).getNextStartedActivity());
        list.findViewById(sk.com.talsavia.R.id.btn_help).performClick();
        assertEquals(OfwSupportActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A second check right after the tap catches a double start.
        assertNull("one page per tap", shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void adsShownInTheListAreReportedAsImpressionsWhenItCloses() throws Exception {
        ActivityController<OfwListActivity> list = openList();
        // true is just a non-null marker for await.
        assertNotNull(await(() -> shownAds(list.get(), 0).isEmpty() ? null : true));
        // Destroying the list is what triggers the impressions post.
        list.pause().stop().destroy();
        RecordedRequest sent = await(() -> server.requests("/api/ads/impression").isEmpty() ? null : server.requests("/api/ads/impression").get(0));
        assertNotNull("impressions posted", sent);
        String ads = new JSONObject(sent.getBody().readUtf8()).getJSONArray("ads").toString();
        // No tag was picked in this test, so ad 51 carries all as both its tab slug and its tag
        // slug.
        assertTrue(ads, ads.contains("{\"id\":51,\"tab_slug\":\"all\",\"tag_slug\":\"all\"}"));
        assertTrue(ads, ads.contains("\"id\":53"));
    }

    @Test
    public void listThatFailsToLoadShowsTheErrorViewAndRetries() throws Exception {
        // The first load fails, so the list shows its error view.
        server.setDown(true);
        OfwListActivity list = openList().get();
        // findViewById gives null until the error view is added, so await polls until the retry
        // button exists.
        android.view.View retry = await(() -> list.findViewById(sk.com.talsavia.R.id.btn_retry));
        assertNotNull("the error view offers a retry", retry);
        server.setDown(false);
        retry.performClick();
        // With the server back, the retry alone must fill the all tab.
        assertNotNull(await(() -> shownAds(list, 0).isEmpty() ? null : true));
    }

    @Test
    public void detailScreenAsksTheHostToLogInThenParticipatesOpensTheLandingAndHelp() throws Exception {
        // The view_items_info block supplies the detail screen's title and its call-to-action
        // text.
        server.putAd(ad(61, "vellezo://offerwall/ads/61").put("landing_url", "https://landing.example/61").put("view_items_info",
                new JSONObject().put("title", "참여 이벤트").put("call_to_action", "참여하기")));
        AtomicReference<android.app.Activity> askedToLogIn = new AtomicReference<>();
        AtomicReference<Boolean> completed = new AtomicReference<>();
        VellezoSdk.INSTANCE.setListener(new Listener() {
            @Override public void requestUid(android.app.Activity activity) { askedToLogIn.set(activity); }
            @Override public void onComplete() { completed.set(true); }
        });
        // The detail intent comes from the router, so this also checks that the ad link resolves
        // to this screen.
        OfwDetailActivity detail = Robolectric.buildActivity(OfwDetailActivity.class,
                DeepLinkRouter.createIntent(app, Uri.parse("vellezo://offerwall/ads/61"))).setup().get();
        android.widget.TextView title = detail.findViewById(sk.com.talsavia.R.id.title);
        assertEquals("참여 이벤트", await(() -> title.getText().length() == 0 ? null : title.getText().toString()));

        // No user ID is set in this test, so the click asks the host to log in through requestUid,
        // passing the detail activity.
        detail.findViewById(sk.com.talsavia.R.id.btn_call_to_action).performClick();
        assertEquals(detail, await(askedToLogIn::get));
        // Setting the user ID is what lets the pending participation go on to open the landing
        // page.
        VellezoSdk.setUserId("member-6");   // the host's login ends
        Intent landing = await(() -> shadowOf(detail).getNextStartedActivity());
        // the detail screen adds the user's parameters to the landing URL's query
        assertEquals("landing.example", landing.getData().getHost());
        assertEquals("member-6", landing.getData().getQueryParameter("uid"));
        assertEquals(Boolean.TRUE, completed.get());
        // The participation also reaches the server as a recorded postback.
        assertNotNull(await(() -> server.postbacks().contains("ck-61-1") ? true : null));
        // the toolbar's help button opens the support page for the logged-in user
        detail.findViewById(sk.com.talsavia.R.id.btn_help).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OfwSupportActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openingOneCampaignShowsItsWebPageThroughTheListAndItsBridgeParticipates() throws Exception {
        // This ad's view link is an in-app browser link with the target URL encoded in its url
        // parameter.
        server.putAd(ad(62, "vellezo://inappbrowser?url=" + Uri.encode("https://web.example/62"))
                .put("view_items_info", new JSONObject().put("title_bar", "웹 이벤트")));
        VellezoSdk.setUserId("member-8");
        // The false argument is the keep-parent flag. The isFinishing check below shows the list
        // closes itself once it has routed.
        VellezoSdk.openOfferWall(62, false, null, null, null, null);
        Intent opened = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(OfwListActivity.class.getName(), opened.getComponent().getClassName());
        // Opening a single campaign fetches that ad with from=deeplink.
        assertEquals("deeplink", server.requests("/api/ads/62").get(0).getRequestUrl().queryParameter("from"));
        // create alone is enough, because the list routes and finishes during creation.
        ActivityController<OfwListActivity> list = Robolectric.buildActivity(OfwListActivity.class, opened).create();
        assertTrue("without keep-parent the list closes", list.get().isFinishing());
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(OfwDetailWebViewActivity.class.getName(), web.getComponent().getClassName());
        // The ad's title_bar value becomes the web page's title extra.
        assertEquals("웹 이벤트", web.getStringExtra("title"));

        OfwDetailWebViewActivity page =
                Robolectric.buildActivity(OfwDetailWebViewActivity.class, web).setup().get();
        android.webkit.WebView webView = findWebView(page.getWindow().getDecorView());
        assertEquals("https://web.example/62", shadowOf(webView).getLastLoadedUrl());
        Object bridge = shadowOf(webView).getJavascriptInterface("SharedWeb");
        // The bridge object's class is not visible to the test, so participate is found and called
        // by reflection.
        java.lang.reflect.Method participate = bridge.getClass().getMethod("participate", int.class, String.class);
        participate.setAccessible(true);
        // the bridge ignores a second call within 1 s of the device's uptime; the emulated clock starts near 0
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        participate.invoke(bridge, 62, "{\"ch\":\"app\"}");
        Intent landing = await(() -> shadowOf(app).getNextStartedActivity());
        // The ch field from the bridge's JSON argument is added after the uid filled in from the
        // landing template.
        assertEquals("https://landing.example/62?uid=member-8&ch=app", landing.getDataString());
    }

    /**
     * Returns the first WebView found depth first, or null if the tree holds none.
     */
    private static android.webkit.WebView findWebView(android.view.View v) {
        if (v instanceof android.webkit.WebView) return (android.webkit.WebView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.webkit.WebView w = findWebView(((android.view.ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    @Test
    public void participateOpensTheLandingPageAndTracksTheClick() throws Exception {
        server.putAd(ad(31, "vellezo://offerwall/ads/31"));
        VellezoSdk.setUserId("member-9");
        AtomicReference<String> landing = new AtomicReference<>();
        VellezoSdk.INSTANCE.participate(31, new OfferwallCallback() {
            // Returning true takes over the landing URL, so the test receives it instead of a
            // started activity.
            @Override public boolean handleUrl(String url) { landing.set(url); return true; }
            @Override public void onError(Throwable throwable) { landing.set("error " + throwable); }
            @Override public void onApiError(VellezoError error) { landing.set("api error " + error.getMessage()); }
        });
        assertEquals("https://landing.example/31?uid=member-9", await(landing::get));
        List<String> postbacks = await(() -> server.postbacks().isEmpty() ? null : server.postbacks());
        // Exactly one postback is recorded for the click on ad 31.
        assertEquals(Collections.singletonList("ck-31-1"), postbacks);
    }

    @Test
    public void participateRefusedByTheServerReachesTheApiErrorCallback() throws Exception {
        // An ad marked is_completed makes the server refuse the participation.
        server.putAd(ad(32, "vellezo://offerwall/ads/32").put("is_completed", true));
        AtomicReference<String> result = new AtomicReference<>();
        VellezoSdk.INSTANCE.participate(32, new OfferwallCallback() {
            @Override public boolean handleUrl(String url) { result.set("landing"); return false; }
            @Override public void onError(Throwable throwable) { result.set("error"); }
            @Override public void onApiError(VellezoError error) { result.set(error.getCode() + " " + error.getMessage()); }
        });
        // The error's code and message are joined, so 409 and already participated arrive as one
        // string.
        assertEquals("409 already participated", await(result::get));
    }

    @Test
    public void supportPageOpensTheContactUrl() {
        // With false, the support page is opened at a URL on the local server.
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
        // The tab slug comes from the query. The tag slug is not in the link and defaults to all.
        Intent list = DeepLinkRouter.createIntent(app, Uri.parse("vellezo://offerwall/ads?tab_slug=app"));
        assertEquals(OfwListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("app", list.getStringExtra("EXTRA_TAB_SLUG"));
        assertEquals("all", list.getStringExtra("EXTRA_TAG_SLUG"));
        // Merging the map into the query replaces b=2 with b=9 and keeps a=1 and the parameter
        // order.
        Intent web = DeepLinkRouter.Companion.buildIntent(app, Uri.parse("https://shop.example/p?a=1&b=2"), null,
                Collections.singletonMap("b", "9"));
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://shop.example/p?a=1&b=9", web.getDataString());
    }

    @Test
    public void anAdLinkWhoseIdIsNotANumberRoutesNowhere() {
        // A non-numeric ad ID yields no intent at all rather than a detail screen.
        assertNull(DeepLinkRouter.createIntent(app, Uri.parse("vellezo://offerwall/ads/new")));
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
        // Stores the click key for the package so that a later install of that package can be
        // matched to ad 41.
        InstallPackages.INSTANCE.insertPackageInfo(app, 41, "com.game.example", "ck-41-1");
        // The package: URI names the installed app, and the receiver looks up the stored click key
        // under that name.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.game.example")));
        assertNotNull(await(() -> server.postbacks().contains("ck-41-1") ? true : null));
        assertNotNull("the stored click is dropped once posted",
                await(() -> InstallPackages.INSTANCE.getClickKey(app, "com.game.example") == null ? true : null));
    }

    @Test
    public void installWithAClickKeyTheServerRefusesDropsTheStoredClick() throws Exception {
        // The server never issued this key, so it must refuse the postback.
        InstallPackages.INSTANCE.insertPackageInfo(app, 42, "com.other.example", "never-issued");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other.example")));
        // The stored click is dropped even though the post failed, and no postback is recorded.
        assertNotNull(await(() -> InstallPackages.INSTANCE.getClickKey(app, "com.other.example") == null ? true : null));
        assertTrue(server.postbacks().isEmpty());
    }
}
