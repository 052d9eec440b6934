package sk.com.talsavia;

import sk.com.talsavia.Api.ApiResponseLoginStatus;

/**
 * State of the running app shared by its screens, web clients and API calls (one copy per process).
 */
public class AppSession {
    /** Last login status from the shop server (NetworkUtil.getLoginStatus), or null. */
    public static ApiResponseLoginStatus loginStatus;
    /** The login status has been synced once after the first page load. */
    public static boolean loginChecked;
    public static boolean isLoggedIn;
    public static String loginId;

    /** tel: URL waiting for the CALL_PHONE permission (request 208). */
    public static String pendingDialUrl;

    /** Download waiting for the storage permission (request 206). */
    public static String pendingUrl;
    public static String pendingUserAgent;
    public static String pendingContentDisposition;
    public static String pendingMimeType;
    public static long pendingContentLength;

    /** Share scheme handed to the live video player. */
    public static String shareScheme;
    /** Authentication mode handed to the sign-in SDK's password screen. */
    public static String authMode;

    /** Latest app version from the server and the installed one (VersionCheckUtil). */
    public static String latestVersion;
    public static String currentVersion;

    /** The web view's User-Agent, sent with the API calls too. */
    public static String userAgent;
}
