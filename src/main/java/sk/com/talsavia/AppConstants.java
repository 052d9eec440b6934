package sk.com.talsavia;

/**
 * App-wide constants and build switches of the shop app.
 */
public class AppConstants {
    /** Debug build: SDK logging and the non-production SDK keys. */
    public static boolean isDebug = false;

    /**
     * Use ServerUrls.getAlternateServerUrl() as it is for API calls and the server check, instead of
     * the shop host forced to https.
     */
    public static boolean useAlternateServer = false;

    /** Path (appended to the server host) that answers 200 while the shop server is up. */
    public static String serverCheckPath = "/common/serverCheck";

    /** Path of the main (home) page; the main web view's URL contains it while the home page shows. */
    public static final String MAIN_PAGE_URL = "/index";

    /** Path prefix of the goods-detail pages, which open in the goods overlay. */
    public static final String GOODS_VIEW_PATH = "/goods/view";

    /** Pages that carry out the settings screen's account answers. */
    public static final String LOGIN_PATH = "/member/login";
    public static final String LOGOUT_PATH = "/member/logout";
    public static final String AUTO_LOGIN_OFF_PATH = "/member/autoLogin/off";
    public static final String SNS_LOGIN_PATH = "/member/snsLogin";
    public static final String CARD_PUSH_PATH = "/event/cardPush";
}
